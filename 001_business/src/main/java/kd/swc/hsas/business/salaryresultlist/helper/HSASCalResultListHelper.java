/*
 * Maps a payroll group version id to its payroll group id through the version's boid, returning 0
 * when no hsas_payrollgrp row has that id.
 */
package kd.swc.hsas.business.salaryresultlist.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 薪资核算结果列表
 */
public class HSASCalResultListHelper {

    /**
     * 薪资核算组版本所属的薪资核算组
     */
    public static long getPayGroupIdByVid(long payRollGroupVid) {
        DynamicObject version = new SWCDataServiceHelper("hsas_payrollgrp").queryOriginalOne("boid", payRollGroupVid);
        return version == null ? 0L : version.getLong("boid");
    }
}
