/*
 * Drives the non-recurring business data list. An id list passed in by the opener is moved into
 * the page cache when the list is initialized. It restricts the first setFilter call only; that
 * call, and every later one, also adds the non-record, data-rule and organization permission
 * filters. Reject and abandon run in two passes. The first pass cancels the operation, keeps only
 * the eligible selected ids in an app cache keyed by page id, and opens a confirmation dialog.
 * When that dialog returns "ok", closedCallBack re-invokes the operation with the callback marker
 * set, so beforeDoOperation lets it through. After a successful reject, abandon or
 * "donothing_updatebsled", the list is allowed to refresh.
 */
package kd.swc.hsas.formplugin.web.bizdatatpl;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.IEntityOperate;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.util.JSONUtils;
import kd.swc.hsas.business.bizdata.BizDataHelper;
import kd.swc.hsas.common.utils.GlobalParam;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.formplugin.web.SWCDataBaseList;

import org.apache.commons.collections.CollectionUtils;

/**
 * 非周期性业务数据列表界面
 */
public class NonRecurBizDataListPlugin extends SWCDataBaseList {

	/**
	 * This option variable marks an operation re-invoked from closedCallBack; beforeDoOperation
	 * lets such an operation run unchanged.
	 */
	private static final String CALLBACK_INVOKE = "callback_invoke";

	private static final Log LOGGER = LogFactory.getLog(NonRecurBizDataListPlugin.class);

	/**
	 * The page id is appended to this prefix, so each open list page has its own cache for the
	 * rejectIdList and abandonIdList.
	 */
	private static final String HSAS_BIZDATA_CACHE_KEY = "hsas_bizdata_cache_key";
	@Override
	public void initialize(){
		super.initialize();
		// An optional list of record ids supplied by the opening page, read with an unchecked
		// cast.
		List<Long> filterIdList = (List)getView().getFormShowParameter().getCustomParam("filterIdList");
		if(filterIdList != null){
			try{
				// 主动传参序列化存入页面缓存,防止参数丢失
				getPageCache().put("filterIdList", JSONUtils.toString(filterIdList));
			}catch (IOException e){
				LOGGER.error("filterIdList序列化失败",e);
			}
		}
		// 清空主动传参
		getView().getFormShowParameter().setCustomParam("filterIdList",null);
	}
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		FormOperate source = (FormOperate) args.getSource();
		String operateKey = source.getOperateKey();
		RefObject<String> reObj = new RefObject<>();
		// Only the presence of the variable matters, not its value: on the second pass, after the
		// dialog is confirmed, the dialog is skipped.
		if(source.getOption().tryGetVariableValue(CALLBACK_INVOKE,reObj)){
			return;
		}
		switch (operateKey) {
			case "donothing_reject":
				// Cancelling stops the first pass; the real operation runs later from
				// closedCallBack with the entered reason.
				args.setCancel(true);
				doReject();
				break;
			case "donothing_abandon":
				args.setCancel(true);
				doAbandon();
				break;
			case "submit":
			case "save":
				source.getOption().setVariableValue("isImport", Boolean.FALSE.toString());
				break;
			default:
				break;
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		String operateKey;
		// Nothing happens when there is no result or no record succeeded, so a fully failed
		// operation leaves the refresh behaviour untouched.
		if (args.getOperationResult() == null
				|| args.getOperationResult().getSuccessPkIds().isEmpty()) {
			return;
		} else {
			operateKey = args.getOperateKey();
			FormOperate op = (FormOperate) args.getSource();

			switch (operateKey) {
				case "donothing_abandon":
				case "donothing_reject":
				case "donothing_updatebsled":
					((IEntityOperate)op).setCancelRefresh(false);
					break;
				default:
					break;
			}
		}
	}

	/**
	 * 关闭窗口回调
	 *
	 * @param closedCallBackEvent
	 *            事件
	 */
	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		String actionId = closedCallBackEvent.getActionId();
		Map<String, String> rsMap = (Map<String, String>) closedCallBackEvent.getReturnData();
		// Only a dialog that returns a map with operate "ok" triggers the operation; closing it
		// any other way does nothing.
		if (rsMap != null && "ok".equals(rsMap.get("operate"))) {
			OperateOption option = OperateOption.create();
			option.setVariableValue("userId", String.valueOf(RequestContext.get().getCurrUserId()));
			// The page id is the same one that doReject and doAbandon appended to the cache key
			// for the stored id lists.
			option.setVariableValue("pageId", getView().getPageId());
			option.setVariableValue("isRecur","N");
			option.setVariableValue("callback_invoke","true");
			if (SWCStringUtils.equals(actionId, "donothing_reject")) {
				option.setVariableValue("opreason", rsMap.get("opreason"));
				getView().invokeOperation("donothing_reject", option);
			} else if (SWCStringUtils.equals(actionId, "donothing_abandon")) {
				option.setVariableValue("opreason", rsMap.get("opreason"));
				getView().invokeOperation("donothing_abandon", option);
			}
		}
	}

	@Override
	public void setFilter(SetFilterEvent event){
		String filterIdListStr = getView().getPageCache().get("filterIdList");
		if(SWCStringUtils.isNotEmpty(filterIdListStr)){
			// When an id list was passed in, the filters already on the event are dropped, so only
			// those ids plus the filters below apply.
			event.getQFilters().clear();
			// Clearing the cache entry makes the id restriction apply to the first setFilter call
			// only; later refreshes use normal filtering.
			getPageCache().put("filterIdList",null);
			List<Long> filterIdList = null;
			try{
				// 反序列化id列表
				filterIdList = JSONUtils.cast(filterIdListStr,List.class);
			}catch (IOException ioException){
				LOGGER.error("filterIdList反序列化失败",ioException);
			}
			// If deserialization fails or the list is empty, no id filter is added, but the
			// earlier filters have already been cleared.
			if(CollectionUtils.isNotEmpty(filterIdList)){
				event.getQFilters().add(new QFilter("id", "in",filterIdList));
			}
		}
		List<QFilter> qFilterList = event.getQFilters();
		// 不展示普通业务数据
		QFilter filter = new QFilter("bizdatarecord", "<=", 0);
		qFilterList.add(filter);
		long startTime = System.currentTimeMillis();
		// 数据行权限过滤
		List<QFilter> permissionFilterList = SWCPermissionServiceHelper
				.getAuthorizedDataRuleQFilter("/UHMBBGZQ65X","hsas_nonrecurbizdata","47150e89000000ac");
		// A null result means the user has no data permission; "1 != 1" matches no row, so the
		// list comes back empty.
		if (permissionFilterList == null){
			// 没有数据权限
			permissionFilterList = new ArrayList<QFilter>(1);
			permissionFilterList.add(new QFilter("1","!=",1));
		}
		// 数据行权限和标准过滤生效
		qFilterList.addAll(permissionFilterList);
		// 有权限的组织
		HasPermOrgResult hasPermOrgResult = SWCPermissionServiceHelper
				.getPermOrgs("29", "/UHMBBGZQ65X","hsas_nonrecurbizdata", "47150e89000000ac");
		// 没有全部组织权限时按有权限的组织过滤
		if (!hasPermOrgResult.hasAllOrgPerm()){
			qFilterList.add(new QFilter("salaryfile.org", "in", hasPermOrgResult.getHasPermOrgs()));
		}

		long endTime = System.currentTimeMillis();//程序结束记录时间
		long exeTime = endTime - startTime;
		LOGGER.info(String.valueOf(exeTime));
	}

	private void doReject() {
		ListSelectedRowCollection selectedRows = this.getSelectedRows();
		SWCDataServiceHelper nonRecurHelper = new SWCDataServiceHelper("hsas_nonrecurbizdata");
		BizDataHelper helper = new BizDataHelper();
		// 对驳回数据进行过滤
		List<Long> rejectIdList = helper.filterRejectIdList(selectedRows,nonRecurHelper);
		// When no selected row qualifies, only a tip is shown and no dialog opens.
		if (rejectIdList.size() == 0 || rejectIdList.isEmpty()) {
			getView().showTipNotification(ResManager.loadKDString("请选择数据来源为“前端提报”且使用次数=0，数据状态为“已审核”的数据。",
					"BizDataTplListPlugin_0", "swc-hsas-formplugin",new Object[0]));
			return;
		}
		// 存入缓存
		ISWCAppCache appCache = SWCAppCache.get(HSAS_BIZDATA_CACHE_KEY + getView().getPageId());
		// The ids are kept in the app cache instead of the dialog parameters and are looked up
		// through the page-scoped key.
		appCache.put("rejectIdList", rejectIdList);

		// 打开驳回原因输入页面
		int rejectCount = rejectIdList.size();
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId("hsas_bizdataopconfirm");
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		// Passing both counts lets the dialog compare eligible rows with selected rows, for
		// example 3 eligible out of 5 selected.
		showParameter.setCustomParam("rejectCount", rejectCount);
		showParameter.setCustomParam("totalCount", selectedRows.size());
		showParameter.setCustomParam("operate", "reject");
		StyleCss css = new StyleCss();
		css.setWidth("870px");
		css.setHeight("534px");
		showParameter.getOpenStyle().setInlineStyleCss(css);
		showParameter.setCaption(ResManager.loadKDString("驳回确认", "BizDataTplListPlugin_1",
				"swc-hsas-formplugin", new Object[0]));
		// The action id returned here picks the reject branch in closedCallBack.
		showParameter.setCloseCallBack(new CloseCallBack(this, "donothing_reject"));
		getView().showForm(showParameter);
	}

	private void doAbandon() {
		ListSelectedRowCollection selectedRows = this.getSelectedRows();
		List<Long> abandonIdList = filterAbandonIdList(selectedRows);
		// Same rule as in doReject: with no audited rows selected, the tip is shown and nothing is
		// cached.
		if (abandonIdList.size() == 0 || abandonIdList.isEmpty()) {
			getView().showTipNotification(ResManager.loadKDString("请选择数据状态为“已审核”的数据。",
					"BizDataTplListPlugin_3", "swc-hsas-formplugin", new Object[0]));
			return;
		}
		// 存入缓存
		ISWCAppCache appCache = SWCAppCache.get(HSAS_BIZDATA_CACHE_KEY + getView().getPageId());
		appCache.put("abandonIdList", abandonIdList);

		// 打开废弃原因输入页面
		int abandonCount = abandonIdList.size();
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId("hsas_bizdataopconfirm");
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		showParameter.setCustomParam("abandonCount", abandonCount);
		showParameter.setCustomParam("totalCount", selectedRows.size());
		showParameter.setCustomParam("operate", "abandon");
		StyleCss css = new StyleCss();
		css.setWidth("870px");
		css.setHeight("534px");
		showParameter.getOpenStyle().setInlineStyleCss(css);
		showParameter.setCaption(ResManager.loadKDString("废弃确认", "BizDataTplListPlugin_4",
				"swc-hsas-formplugin", new Object[0]));
		// The action id returned here picks the abandon branch in closedCallBack.
		showParameter.setCloseCallBack(new CloseCallBack(this, "donothing_abandon"));
		getView().showForm(showParameter);
	}

	private List<Long> filterAbandonIdList(ListSelectedRowCollection selectedRows) {
		List<Long> bizDataIdList = new ArrayList<>(selectedRows.size());
		for (ListSelectedRow row : selectedRows) {
			bizDataIdList.add((Long)row.getPrimaryKeyValue());
		}
		QFilter filter = new QFilter("id", "in", bizDataIdList);
		// Only ids with auditstatus "C" are kept; the tip in doAbandon asks the user to select
		// audited data.
		filter.and("auditstatus", "=", "C");

		SWCDataServiceHelper recurHelper = new SWCDataServiceHelper("hsas_nonrecurbizdata");
		BizDataHelper bizDataHelper = new BizDataHelper();

		// 选中数据进行过滤
		List<Long> abandonIdList = bizDataHelper.getBizDataIdList(recurHelper, filter);
		return abandonIdList;
	}

	@Override
	public void destory() {
		super.destory();
		// GlobalParam is cleared after the base class teardown, when the page is destroyed.
		GlobalParam.remove();
	}
}
