/*
 * Hooks the list's platform events. Most behaviour applies only when the pageType param is
 * salaryDetailResultPage: it then supplies a custom bill list control, template-driven columns,
 * its own data provider and the currency display. The filter by calculation task, template
 * switching and the refresh callback run on every page. createBillList, loadCalResultDetailInfo,
 * getQueryFilters and the currency helpers come from the base class.
 */
package kd.swc.hsas.formplugin.web.calpersonlist;

import java.util.EventObject;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.IListView;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.formplugin.web.salarydetailresult.AbstractCalPersonListViewBasePlugin;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * 核算名单列表：薪资明细结果表页面按模板显示薪资项目列、合计、币别，切换模板；更新核算人员后刷新
 */
public class CalPersonListViewPlugin extends AbstractCalPersonListViewBasePlugin {

    private static final String BILL_LIST = "billlistap";

    private boolean isSalaryDetailResultPage() {
        // True only when the pageType custom param exactly equals salaryDetailResultPage.
        return SWCStringUtils.equals("salaryDetailResultPage", (String) getView().getFormShowParameter().getCustomParam("pageType"));
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners(SHOW_CURRENCY);
    }

    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {
        // The entity type is replaced by the base class's getEntityType on every page, not only
        // the detail result page.
        e.setNewEntityType(getEntityType());
    }

    @Override
    public void onGetControl(OnGetControlArgs e) {
        if (BILL_LIST.equals(e.getKey()) && isSalaryDetailResultPage()) {
            // Only the billlistap control is swapped for the bill list built by the base class;
            // other keys keep the platform default.
            e.setControl(createBillList(BILL_LIST));
        }
    }

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        if (isSalaryDetailResultPage()) {
            args.setListColumns(loadCalResultDetailInfo(args.getListColumns()));
        }
    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        if (isSalaryDetailResultPage()) {
            args.setListDataProvider(new CalDetailResultLoadDataImpl());
        }
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        // The calculation task id comes from the payrolltaskdataid param as a Long, and null is
        // passed as the second argument to getQueryFilters.
        Long calTaskId = (Long) getView().getFormShowParameter().getCustomParam("payrolltaskdataid");
        for (QFilter filter : getQueryFilters(calTaskId, null)) {
            e.addCustomQFilter(filter);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        if (isSalaryDetailResultPage()) {
            showCurrency();
        }
    }

    @Override
    public void click(EventObject evt) {
        // A click on the currency toggle first updates the stored choice, then redraws, so
        // showCurrency sees the new value.
        if (SHOW_CURRENCY.equals(((Control) evt.getSource()).getKey())) {
            setShowCurrencyVal();
            showCurrency();
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // If the task check fails, nothing else runs, including template switching.
        if (!checkCalTaskExists(args)) {
            return;
        }
        if (OP_SWITCHTPL.equals(((FormOperate) args.getSource()).getOperateKey())) {
            switchTemplete(args);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        if ("closeSwitchTpl".equals(e.getActionId())) {
            // When the template picker closes, the first selected row's primary key is the new
            // template; a null or empty selection changes nothing.
            ListSelectedRowCollection rows = (ListSelectedRowCollection) e.getReturnData();
            if (rows != null && !rows.isEmpty()) {
                doSwitchTpl((Long) rows.get(0).getPrimaryKeyValue());
            }
        } else if ("doRefreshBack".equals(e.getActionId())) {
            // Triggered when the refresh job's form closes back to this list.
            doRefreshBack();
        }
    }

    /**
     * 更新核算人员的后台任务结束：清除缓存的核算人员并重新加载列表
     */
    private void doRefreshBack() {
        // The cached person ids are cleared before the refresh, so the reload does not reuse the
        // old set.
        delCacheCalPersonIds();
        ((IListView) getView()).refresh();
    }
}
