/*
 * Configures the business data list: it pins a fixed set of columns, swaps the "usagecountoption"
 * filter for one built by BizDataHelper, and limits the "bizdataaccesstpl.name" F7 in the filter
 * panel to organizations the user may access. The view-detail operation opens a modal lookup list
 * of the calculation task and period relations for the focused row. When this list closes, it also
 * closes its parent view, unless the parent is the salary file list or the calculation result
 * detail page.
 */
package kd.swc.hsas.formplugin.web.bizdatatpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.IListColumn;
import kd.bos.list.IListView;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.swc.hsas.business.bizdata.BizDataHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.formplugin.web.SWCDataBaseList;

public class BizDataTplListPlugin extends SWCDataBaseList {

	private static final String DONOTHING_VIEWDETAIL = "donothing_viewdetail";

	/**
	 * Columns whose list field key matches one of these keys exactly are pinned when the list
	 * columns are built; any other column keeps its default.
	 */
	private static final String[] FREEZON_COLUMNS = {"fseq","salaryfile.name","salaryfile.employee.empnumber"
			, "salaryfile.number", "bizitem.name"};

	@Override
	public void beforeCreateListColumns(BeforeCreateListColumnsArgs arg){
		List<IListColumn> columns = arg.getListColumns();
		for(IListColumn listColumn : columns){
			String columnName = listColumn.getListFieldKey();
			Set<String> freezonSet = new HashSet<>(Arrays.asList(FREEZON_COLUMNS));
			if(freezonSet.contains(columnName)) {
				listColumn.setFixed(true);
			}
		}
	}
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		FormOperate source = (FormOperate) args.getSource();
		String operateKey = source.getOperateKey();
		switch (operateKey) {
			case DONOTHING_VIEWDETAIL:
				// The focus row is the row the operation was triggered on; its primary key drives
				// the usage detail dialog.
				ListSelectedRow listFocusRow = source.getListFocusRow();
				openCalTaskAndCalPeriodRel(listFocusRow);
				break;
			default:
				break;
		}
	}
	@Override
	public void setFilter(SetFilterEvent event){
		List<QFilter> qFilterList = event.getQFilters();
		Iterator<QFilter> iterator = qFilterList.iterator();
		QFilter newFilter = null;
		BizDataHelper helper = new BizDataHelper();
		// Removing through the iterator avoids a ConcurrentModificationException; if several
		// "usagecountoption" filters appear, each is removed but only the one built from the last
		// survives in newFilter.
		while(iterator.hasNext()) {
			QFilter filter = iterator.next();
			if(filter == null){
				continue;
			}
			String propertyName = filter.getProperty();
			if(SWCStringUtils.equals("usagecountoption",propertyName)){
				newFilter = helper.buildUsageCountOptionFilter(filter.getValue());
				iterator.remove();
			}
		}
		// The replacement is added after the loop so the list is not changed while it is being
		// iterated.
		if(newFilter != null){
			qFilterList.add(newFilter);
		}
	}

	@Override
	public void beforeClosed(BeforeClosedEvent event) {
		super.beforeClosed(event);
		// The parent view can be null, for example when this list is opened on its own; the second
		// check guards against that before invoking close.
		IFormView parentView = getView().getParentView();
		// 如果是从员工薪资档案界面过来，不关闭父页面
		if (parentView instanceof IListView){
			String billFormId = ((IListView)parentView).getBillFormId();
			if(SWCStringUtils.equals(billFormId,"hsas_salaryfile")) {
				return;
			}
		}

		// 父页面不是核算结果明细界面时，一并关闭父页面
		if (parentView != null && !SWCStringUtils.equals(parentView.getEntityId(), "hsas_caltabledetailresult")) {
			// 主动关闭页面
            parentView.invokeOperation("close");
			// 将操作发送到父页面
			getView().sendFormAction(parentView);
		}
	}

	/**
	 * @Description 查看业务数据使用情况,展示核算任务和核算期间的关联关系
	 */
	private void openCalTaskAndCalPeriodRel(ListSelectedRow listFocusRow) {
		// The focused row's primary key, cast to Long, becomes the "bizdataid" value, so only
		// relation rows that reference this record are listed.
		Long primaryKeyValue = (Long)listFocusRow.getPrimaryKeyValue();
		QFilter filter = new QFilter("bizdataid","=",primaryKeyValue);
		List<QFilter> filters = new ArrayList<>();
		filters.add(filter);
		ListShowParameter showParameter = new ListShowParameter();
		// The relation entity "hsas_calbizdatarel" is shown inside the generic "bos_listf7" list
		// form.
		showParameter.setBillFormId("hsas_calbizdatarel");
		showParameter.setFormId("bos_listf7");
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		showParameter.setCaption(ResManager.loadKDString("使用详情",
			"BizDataTplListPlugin_2", "swc-hsas-formplugin", new Object[0]));
		showParameter.setListFilterParameter(new ListFilterParameter(filters,null));
		StyleCss styleCss = new StyleCss();
		styleCss.setWidth("960px");
		styleCss.setHeight("580px");
		showParameter.getOpenStyle().setInlineStyleCss(styleCss);
		// 以查找方式打开
		showParameter.setLookUp(true);
		// 单选
		showParameter.setMultiSelect(false);
		// 不显示标题
		showParameter.setShowTitle(false);
		// 自定义基础列表插件
		showParameter.addCustPlugin(BizCalTaskCalPeriodRel.class.getName());
		// The dialog is modal at 960×580 px, in single-select lookup mode, with
		// BizCalTaskCalPeriodRel as its custom list plugin.
		getView().showForm(showParameter);
	}

	@Override
	public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
		super.filterContainerBeforeF7Select(args);
		String fieldName = args.getFieldName();
		List<QFilter> filters = args.getQfilters();
		// Only the "bizdataaccesstpl.name" field gets an extra filter; F7 lists for every other
		// field keep what the base class set.
		switch (fieldName) {
			case "bizdataaccesstpl.name":
				QFilter filter = bizDataAccessTplFilter();
				filters.add(filter);
				break;
			default:
				break;
		}
	}

	/**
	 * 获取有权限组织下对应的数据
	 */
	private QFilter bizDataAccessTplFilter(){
		// The permission query is made for the entity of the current list, so getView() must be an
		// IListView.
		String entityName = ((IListView)getView()).getBillFormId();
		HasPermOrgResult hasPermOrgResult = SWCPermissionServiceHelper.getPermOrgs("29", "/UHMBBGZQ65X",entityName, "47150e89000000ac");
		if (hasPermOrgResult.hasAllOrgPerm()) {
			// The condition "1 = 1" matches every row, so a user with all-org permission sees an
			// unrestricted F7 list.
			return new QFilter("1", "=", 1);
		}
		List<Long> allOrgList = hasPermOrgResult.getHasPermOrgs();
		// Without all-org permission, the base data filter for "hsbs_bizitemgroup" is built from
		// the ids of the organizations the user is permitted to access.
		QFilter orgFilter = SWCPermissionServiceHelper.getBaseDataFilter("hsbs_bizitemgroup", allOrgList, true);
		return orgFilter;
	}
}
