/*
 * Sets the export file name for the trial-run person list to a localized title ending in the
 * current month and day as four digits (MMdd).
 */
package kd.swc.hsas.formplugin.web.basedata.personrule;

import java.util.Date;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.BeforeExportFileEvent;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.formplugin.web.SWCDataBaseList;

public class PreRunList extends SWCDataBaseList {

    @Override
    public void beforeExportFile(BeforeExportFileEvent e) {
        // 当前时间
        String s = SWCDateTimeUtils.format(new Date(), "MMdd");
        // 覆写导出文件文件名默认取值
        e.setFileName(ResManager.loadKDString("引出列表_名单试运行_{0}", "PreRunList_0", "swc-hsas-formplugin", new Object[] {s}));
    }
}
