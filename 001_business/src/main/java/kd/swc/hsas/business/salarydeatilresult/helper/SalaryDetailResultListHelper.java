package kd.swc.hsas.business.salarydeatilresult.helper;

import java.util.Collections;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.business.calresulttpl.helper.CalResultTplAddItemServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * 计算结果明细页
 */
public class SalaryDetailResultListHelper {
    /**
     * 打开核算任务按计算结果模板展示的明细页，核算任务不存在时返回null
     */
    public static FormShowParameter openCalResultDetailPage(Long calResultTplId, Long calTaskId, String pageId) {
        if (!new SWCDataServiceHelper("hsas_calpayrolltask").isExists(calTaskId)) {
            return null;
        }
        FormShowParameter show = new FormShowParameter();
        show.setFormId("hsas_calresultdetail");
        show.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        show.setCustomParam("calResultTplId", calResultTplId);
        show.setCustomParam("calTaskId", calTaskId);
        show.setPageId(pageId + "_" + calTaskId + "_" + calResultTplId);
        return show;
    }

    /**
     * 核算任务所在薪资核算组下已审核、已启用且已生效的薪资明细结果模板
     */
    public static DynamicObjectCollection getCalResultTplInfo(Long calTaskId) {
        DynamicObject task = new SWCDataServiceHelper("hsas_calpayrolltask").queryOne(calTaskId);
        if (task == null || task.getDynamicObject("payrollgroup") == null) {
            return null;
        }
        return new CalResultTplAddItemServiceHelper().getCalResultTpl(task.getDynamicObject("payrollgroup").getLong("id"));
    }

    private static QFilter getCalResultTplFilter(long payRollGroupId) {
        QFilter filter = new QFilter("payrollgroups.fbasedataid_id", "=", payRollGroupId);
        filter.and("bsed", "<=", SWCDateTimeUtils.getDateWithoutMinTs(new Date()));
        filter.and("status", "=", "C");
        filter.and("enable", "=", "1");
        return filter;
    }

    /**
     * 选择薪资明细结果模板的F7，默认模板预先选中
     */
    public static ListShowParameter openCalResultTplPage(Long calTaskId, DynamicObjectCollection calResultTplInfos) {
        DynamicObject task = new SWCDataServiceHelper("hsas_calpayrolltask").queryOne(calTaskId);
        if (task == null || task.getDynamicObject("payrollgroup") == null) {
            return null;
        }
        ListShowParameter showParameter = new ListShowParameter();
        for (DynamicObject tpl : calResultTplInfos) {
            if (SWCStringUtils.isNotEmpty(tpl.getString("isdefault"))) {
                showParameter.setSelectedRow(tpl.getLong("id"));
                break;
            }
        }
        showParameter.setBillFormId("hsas_calresulttpl");
        showParameter.setFormId("bos_listf7");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCaption(ResManager.loadKDString("选择模板", "SalaryDetailResultListHelper_0", "swc-hsas-business"));
        showParameter.setListFilterParameter(new ListFilterParameter(
            Collections.singletonList(getCalResultTplFilter(task.getDynamicObject("payrollgroup").getLong("id"))), null));
        showParameter.setLookUp(true);
        showParameter.setMultiSelect(false);
        return showParameter;
    }

    /**
     * 按计算结果模板查看核算任务的核算名单列表
     */
    public FormShowParameter getCalTableListForm(String parentPageId, Long calTaskId, Long calResultTplId) {
        FormShowParameter showParameter = openCalResultDetailPage(calResultTplId, calTaskId, parentPageId);
        if (showParameter != null) {
            showParameter.setParentPageId(parentPageId);
        }
        return showParameter;
    }
}
