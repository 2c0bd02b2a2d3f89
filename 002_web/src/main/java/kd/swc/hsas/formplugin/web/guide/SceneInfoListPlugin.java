/*
 * Restricts a list to the rows of one payroll group version and to the payroll scenes the current
 * user's data rule allows, and reapplies that restriction whenever the effect date changes. A
 * click on the effectdate control, or a new non-null effectdate value, calls updateView, which
 * makes the list run setFilter again. setFilter reads the date from the model and the group ID
 * from the form's custom parameters. It then resolves the group version valid on that date,
 * rewrites or adds the version filter, and appends the scene filter.
 */
package kd.swc.hsas.formplugin.web.guide;

import java.util.Date;
import java.util.EventObject;
import java.util.List;

import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.business.payrolltask.helper.PayRollTaskHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.util.SWCArrayUtils;
import kd.swc.hsbp.common.util.SWCListUtils;

/**
 * This class is used to setFilter.
 */
public class SceneInfoListPlugin extends AbstractListPlugin {

    private static final Log logger = LogFactory.getLog(SceneInfoListPlugin.class);

    /**
     * 核算组版本字段.
     */
    private static final String PAYROLL_GROUPV = "payrollgroupv";

    /**
     * 生效日期.
     */
    private static final String BTN_EFFECT_DATE = "effectdate";

    /**
     * Subscribes to clicks on the effectdate control so that beforeClick is called for it.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(BTN_EFFECT_DATE);
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        String clkKey = ((Control) evt.getSource()).getKey();
        if (BTN_EFFECT_DATE.equals(clkKey)) {
            getView().updateView();
        }
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        // Declared outside the condition so the else branch can log it. It stays null when the
        // date is null, because the short-circuit never reaches the custom parameter lookup.
        Object payRollGrpIdObj = null;
        List<QFilter> qFilterList = e.getQFilters();
        Date effectDate;
        // All three must hold: a date, a payRollGrpId parameter and a non-empty filter list.
        // Otherwise no filter is changed and only the inputs are logged.
        if ((effectDate = (Date) this.getModel().getValue(BTN_EFFECT_DATE)) != null
                && (payRollGrpIdObj = getView().getFormShowParameter().getCustomParam("payRollGrpId")) != null
                && !SWCListUtils.isEmpty(qFilterList)) {

            // The parameter may arrive boxed as Integer or Long; an Integer 42 is unboxed and
            // widened to 42L.
            long payRollGrpId = payRollGrpIdObj instanceof Integer ? (int)payRollGrpIdObj : (long)payRollGrpIdObj;
            Long payRollGrpVid = PayRollTaskHelper.queryCurrentTimePayRollGrpVId(payRollGrpId, effectDate);

            // 1. 已有核算组版本过滤则替换其值，否则新增该过滤
            boolean payrollgroupvFilterNotExists = true;
            for (QFilter filter : qFilterList) {
                // Matching uses contains, so a property such as payrollgroupv.id also counts, and
                // only the first match gets the new version ID.
                if (filter.getProperty().contains(PAYROLL_GROUPV)) {
                    filter.__setValue(payRollGrpVid);
                    payrollgroupvFilterNotExists = false;
                    break;
                }
            }
            List<QFilter> qFilters = e.getQFilters();
            if (payrollgroupvFilterNotExists) {
                QFilter payRollGrpVidFilter = new QFilter(PAYROLL_GROUPV, "=", payRollGrpVid);
                qFilters.add(payRollGrpVidFilter);
            }

            // 2. 权限过滤
            // 2.1 参数1
            String entityNumber = "/UHMBBGZQ65X";

            // 2.2 参数2： 当前表名
            String bos_calpayrolltask = "hsas_calpayrolltask";

            // 2.3 参数3：权限字段：薪酬核算场景
            String payrollscene = "payrollscene";

            // 调用SWCPermissionServiceHelper权限服务
            QFilter dataRuleForBdPropFilter =
                SWCPermissionServiceHelper.getDataRuleForBdProp(entityNumber, bos_calpayrolltask, payrollscene);
            // When no data rule is returned, no scene restriction is added.
            if (dataRuleForBdPropFilter != null) {
                List<Long> pkIds =
                    PayRollTaskHelper.queryPkIdsByAuthorizedFilter("hsas_payrollscene", dataRuleForBdPropFilter);
                logger.info("SceneInfoListPlugin.setFilter: dataRuleForBdPropFilter = {}, pkIds = {}",
                    dataRuleForBdPropFilter.toString(), pkIds.toString());
                qFilters.add(new QFilter("payrollscene", "in", pkIds));
            }

            logger.info("SceneInfoListPlugin.setFilter: qFilters = {}, payRollGrpId = {}",
                qFilters != null ? qFilters.toString() : null, payRollGrpIdObj);
        } else {
            logger.info("SceneInfoListPlugin.setFilter: effectDate = {}, payRollGrpId = {}",
                effectDate, payRollGrpIdObj);
        }

    }

    /**
     * propertyChanged, 生效日期变更后刷新视图.
     *
     * @param e event
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Only a change to a non-null date refreshes the view; clearing the date leaves the list
        // as it was.
        if (BTN_EFFECT_DATE.equals(e.getProperty().getName()) && !SWCArrayUtils.isEmpty(e.getChangeSet())
            && e.getChangeSet()[0].getNewValue() != null) {
            getView().updateView();
        }
    }

}
