/*
 * Form plugin for editing an employee's position entries, where each row of "entryentity" links a
 * workrole with a pay start date, a pay end date and an ismainworkrole flag. Operation keys are
 * routed in beforeDoOperation: add-new opens a position picker whose closed callback appends rows,
 * and modify, cancel and a successful save switch the form status and refresh it. Date edits and
 * save run shared validators that raise error notifications. Save and workrole changes each use a
 * confirm dialog: state is parked in the page cache before the dialog, and confirmCallBack reads
 * it back to re-run save or to apply or revert the change.
 */
package kd.swc.hsas.formplugin.web.salaryfile;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Save;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCJSONUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * @Description   员工任职信息编辑
 *
 */
public class EmpPosOrgRelEdit extends AbstractFormPlugin implements BeforeF7SelectListener{
	
	/**
	 * Used only to log JSON failures while caching or reading the pending workrole change.
	 */
	private static final Log LOGGER = LogFactory.getLog(EmpPosOrgRelEdit.class);

	
	//回调标识-beforeEmpStartDate保存字段
	private static final String CALLBACKID_BEFOREEMPSTARTDATE = "callback_beforeEmpStartDate_save";
	
	
	
	/**
	 * Registers this plugin as the F7 listener of the workrole field, so beforeF7Select can give
	 * that picker the same filter the add-new list uses.
	 */
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		BasedataEdit workrole = (BasedataEdit)this.getView().getControl("workrole");
		workrole.addBeforeF7SelectListener(this);
	}

	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		// Both custom params are read as strings; a missing status counts as not "C", so the
		// modify button is hidden unless status is "C" (any case) and isOnlyView is not "true".
		String status = (String)getView().getFormShowParameter().getCustomParam("status");
		String isOnlyView = (String)getView().getFormShowParameter().getCustomParam("isOnlyView");
		if("true".equals(isOnlyView) || !"C".equalsIgnoreCase(status)) { 
			getView().setVisible(Boolean.FALSE, new String[] { "modify" }); 
		}
		
		// Main-role rows are locked before data is bound.
		updateEntryEntityView();
	}

	/**
	 * Disables workrole and paystartdate on each row whose ismainworkrole is "1". It never
	 * re-enables a cell, so it is called again after every rebuild of the entry view to keep main
	 * rows locked.
	 */
	private void updateEntryEntityView() {
		DynamicObjectCollection entryEntity = getModel().getEntryEntity("entryentity");
		if(CollectionUtils.isEmpty(entryEntity)) {
			return;
		}
		
		for(int i = 0 ; i < entryEntity.size() ; i++) {
			DynamicObject dynamicObject = entryEntity.get(i);
			String isMainWorkRole = dynamicObject.getString("ismainworkrole");
			if("1".equals(isMainWorkRole)) {
				//主要岗位的"任职组织"与"开始日期"不可编辑
				getView().setEnable(Boolean.FALSE, i, new String[] {"workrole","paystartdate"});
			}
		}
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		// Keys not listed here pass through with no extra handling.
		FormOperate source = (FormOperate)args.getSource();
		String operateKey = source.getOperateKey();
		switch(operateKey) {
			case "donothing_modifyentry":
				modifyEntry(args);
				break;
			case "donothing_cancel":
				cancelEntry(args);
				break;
			case "donothing_addnew":
				showAddNewF7(args);
				break;
			case "save":
				onBeforeSave(args);
				break;
			default:
				break;		
		}
	}

	private void onBeforeSave(BeforeDoOperationEventArgs args) {
		Save source = (Save)args.getSource();
		OperateOption option = source.getOption();
		//手动的事后校验
		option.setVariableValue("isValidate", "false");
		DynamicObjectCollection dynamicObjectCollection = this.getModel().getEntryEntity("entryentity");
		Boolean validate = Boolean.TRUE;
		// Every row's start and end dates are checked, and each failure shows its own
		// notification.
		for (int i = 0; i < dynamicObjectCollection.size(); i++) {
			DynamicObject dynamicObject = dynamicObjectCollection.get(i);
			Date payStartDate = dynamicObject.getDate("paystartdate");
			Date payEndDate = dynamicObject.getDate("payenddate");
			
			// The validator call sits left of the && so it still runs after an earlier row failed;
			// with row 0 failing, row 1 is still checked and reported.
			validate = validatePayStartDate(payStartDate,i) && validate;
			validate = validatePayEndDate(payEndDate,i) && validate;
		}
		// A single failing check on any row cancels the save.
		args.setCancel(!validate);
		
		if(args.isCancel()) {
			return;
		}
		
		SWCPageCache pageCache = new SWCPageCache(getView());
		// The flag is set only after the user answers Yes to the range warning. It is removed once
		// read, so the re-invoked save skips the warning a single time and any later save checks
		// again.
		Boolean isContinue = (Boolean) pageCache.get(CALLBACKID_BEFOREEMPSTARTDATE,Boolean.class);
		if(isContinue != null && isContinue) {
			pageCache.remove(CALLBACKID_BEFOREEMPSTARTDATE);
			return;
		}
		
		//校验是否岗位日期超出所选岗位的日期范围
		StringBuilder sb = new StringBuilder();
		String confirmMsgTpl = ResManager.loadKDString("{0}: 算薪开始日期超出所选岗位的日期范围，请确认是否继续？", "EmpPosOrgRelEdit_5", "swc-hsas-formplugin", new Object[0]);
		for(int i = 0 ; i < dynamicObjectCollection.size() ; i++) {
			DynamicObject dynamicObject = dynamicObjectCollection.get(i);
			// Main-role rows are skipped here, and rows with no workrole are skipped just below.
			if (!"1".equals(dynamicObject.getString("ismainworkrole"))) {
				Date payStartDate = dynamicObject.getDate("paystartdate");
				DynamicObject workRole = (DynamicObject)this.getModel().getValue("workrole",i);
				if(workRole == null) {
					continue;
				}
				Date startDate = workRole.getDate("startdate");
				Date endDate = workRole.getDate("enddate");
				// Position dates are cut to the day so a time part cannot push a date out of
				// range.
				startDate = startDate != null ? SWCDateTimeUtils.getDayDate(startDate) : startDate;
				endDate = endDate != null ? SWCDateTimeUtils.getDayDate(endDate) : endDate;
				Boolean b = Boolean.FALSE;
				// A row is flagged only when all three dates are present and the pay start falls
				// before the position start or after the position end. For example, a pay start
				// one day before the position start is flagged.
				if(payStartDate != null && startDate != null && endDate != null) {
					if(SWCDateTimeUtils.dayBefore(payStartDate, startDate) || SWCDateTimeUtils.dayAfter(payStartDate, endDate)) {
						b = Boolean.TRUE;
					}
				}
				
				if(b) {
					// The separator goes only between numbers, so two flagged positions read as
					// "A、B".
					if (sb.length() >= 1) {
						sb.append(ResManager.loadKDString("、", "PersonImportEntityMapping_8", "swc-hsas-business", new Object[0]));
					}
					sb.append(workRole.getString("number"));
				}
			}
		}
		
		//提示
		if(sb.length() >= 1) {
			String confirmMsg = MessageFormat.format(confirmMsgTpl, sb.toString());
			// The save is cancelled while the warning is open; a Yes reply re-invokes save through
			// confirmCallBack.
			this.getView().showConfirm(confirmMsg,MessageBoxOptions.OKCancel,new ConfirmCallBackListener(CALLBACKID_BEFOREEMPSTARTDATE, this));
			args.setCancel(true);
			return;
		}
		
	}
	
	
	@Override
	public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
		
		super.beforeDeleteRow(e);
		EntryProp entryProp = e.getEntryProp();
		// Only deletions from entryentity are checked.
		if("entryentity".equals(entryProp.getName())) {
			onBeforeEntryEntityDeleteRow(e);
		}
		
	}

	private void onBeforeEntryEntityDeleteRow(BeforeDeleteRowEventArgs e) {
		int[] rowIndexs = e.getRowIndexs();
		DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
		
		// One main-role row among the selected rows cancels the whole deletion, not just that row,
		// and only one notification is shown.
		for(int rowIndex : rowIndexs) {
			DynamicObject dynamicObject = entryEntity.get(rowIndex);
			if("1".equals(dynamicObject.getString("ismainworkrole"))) {
				//主要岗位
				this.getView().showErrorNotification(ResManager.loadKDString("该行政组织为主要岗位，不能删除；若需要删除，请修改薪资档案基础信息。", "EmpPosOrgRelEdit_7", "swc-hsas-formplugin", new Object[0]));
				e.setCancel(true);
				break;
			}
		}
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent event) {
		super.closedCallBack(event);
		String actionId = event.getActionId();
		switch (actionId) {
		// This id is set by showAddNewF7 on the position picker.
		case "CALLBACK_ADD_NEW_DEPEMP_ENTRY":
			onDepempF7Closed(event);
			break;

		default:
			break;
		}
	}
	
	

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		IDataEntityProperty property = e.getProperty();
		String name = property.getName();
		
		switch(name) {
			case "paystartdate": 
				onPayStartDateChanged(e);
				break;
			case "payenddate":
				onPayEndDateChanged(e);
				break;
			case "workrole":
				onWorkRoleChanged(e);
				break;
			default:
				break;
		}
	}
	
	/**
	 * Only the first entry of the change set is handled. When the row had no workrole, the
	 * position start date is copied into the pay start with no prompt. Otherwise the model already
	 * holds the new value, and whether it is kept or rolled back is decided in
	 * onWorkRoleConfirmCallBack.
	 */
	private void onWorkRoleChanged(PropertyChangedArgs e) {
		
		ChangeData[] changeSet = e.getChangeSet();
		ChangeData changeData = changeSet[0];
		DynamicObject newValue = (DynamicObject)changeData.getNewValue();
		DynamicObject oldValue = (DynamicObject)changeData.getOldValue();
		
		//第一次编辑
		if(oldValue == null) {
			getModel().setValue("paystartdate", newValue.getDate("startdate"));
			return;
		}
		
		//缓存修改数据
		Map<String, Object> data = new HashMap<>();
		data.put("oldValue",oldValue);
		data.put("newValue",newValue);
		// The start date is stored separately because the callback rebuilds the data from JSON and
		// reads it back as a Long.
		data.put("newStartDateValue", newValue == null ? null : newValue.getDate("startdate"));
		data.put("rowIndex", changeData.getRowIndex());
		try {
			this.getView().getPageCache().put("CACHE_CALLBACK_WORK_ROLE_CHANGED_DATA", SWCJSONUtils.toString(data));
		}catch(IOException e1) {
			// If serialization fails, no confirm is shown and the new workrole stays with its old
			// dates.
			LOGGER.info("parse json error.", e1);
			return;
		}
		
		
		//confirm提示
		this.getView().showConfirm(
			ResManager.loadKDString("更改岗位，会更新“算薪开始日期”和“算薪结束日期”，是否继续？", "EmpPosOrgRelEdit_9", "swc-hsas-formplugin", new Object[0]),
			MessageBoxOptions.YesNo,
			new ConfirmCallBackListener("CALLBACK_WORK_ROLE_CHANGED")
		);
		
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		super.confirmCallBack(messageBoxClosedEvent);
		String callBackId = messageBoxClosedEvent.getCallBackId();
		// Two confirm ids are handled: the workrole change and the pay-start range warning from
		// save.
		if("CALLBACK_WORK_ROLE_CHANGED".equals(callBackId)) {
			onWorkRoleConfirmCallBack(messageBoxClosedEvent);
		}
		
		//beforeEmpStartDate校验-confirmCallBack
		if(CALLBACKID_BEFOREEMPSTARTDATE.equals(callBackId)) {
			confirmAfterBeforeEmpStartDate(messageBoxClosedEvent);
		}
	}

	private void confirmAfterBeforeEmpStartDate(MessageBoxClosedEvent messageBoxClosedEvent) {
		// On Yes, the page-cache flag lets onBeforeSave pass the range check, and save is then
		// invoked again.
		if(messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
			SWCPageCache pageCache = new SWCPageCache(getView());
			pageCache.put(CALLBACKID_BEFOREEMPSTARTDATE, Boolean.TRUE);
			
			String callBackId = messageBoxClosedEvent.getCallBackId();
			if(CALLBACKID_BEFOREEMPSTARTDATE.equals(callBackId)){
				getView().invokeOperation("save");
			}
		}
			
	}

	private void onWorkRoleConfirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		MessageBoxResult result = messageBoxClosedEvent.getResult();
		
		Map<String, Object> cast = null;
		try {
			// The finally block always removes the cache entry, so a later callback cannot replay
			// stale data. Missing or unreadable data ends the method with the model unchanged.
			String workRoleDataStr = (String) this.getView().getPageCache().get("CACHE_CALLBACK_WORK_ROLE_CHANGED_DATA");
			if(SWCStringUtils.isEmpty(workRoleDataStr)) {
				return;
			}
			cast = (Map<String, Object>) SWCJSONUtils.cast(workRoleDataStr, Map.class);
		}catch(IOException e) {
			LOGGER.info("parse json error.");
		}finally {
			this.getView().getPageCache().remove("CACHE_CALLBACK_WORK_ROLE_CHANGED_DATA");
		}
		
		if(CollectionUtils.isEmpty(cast)) {
			return;
		}
		
		// After the JSON round trip the cached values come back as maps, the row index as an
		// Integer and the date as epoch milliseconds.
		Integer rowIndex = (Integer) cast.get("rowIndex");
		
		if(MessageBoxResult.Yes.equals(result)) {
			Map<String, Object> newValue = (Map<String, Object>)cast.get("newValue");
			// The flag is written inside beginInit/endInit so no change event fires for it. Pay
			// start and end are set outside, so onPayStartDateChanged and onPayEndDateChanged
			// validate the new values.
			this.getModel().beginInit();
			if(newValue == null) {
				this.getModel().setValue("ismainworkrole", null, rowIndex);
			}else {
				this.getModel().setValue("ismainworkrole", Character.valueOf('0'), rowIndex);
			}
			this.getModel().endInit();
			Long newStartDateValue = (Long) cast.get("newStartDateValue");
			this.getModel().setValue("paystartdate", newStartDateValue == null ? null : new Date(newStartDateValue),rowIndex);
			this.getModel().setValue("payenddate", null,rowIndex);
		}else {
			Map<String, Object> oldValue = (Map<String, Object>)cast.get("oldValue");
			// The old workrole is restored by id inside init, so onWorkRoleChanged does not fire
			// again and open a second confirm.
			this.getModel().beginInit();
			if(oldValue == null) {
				this.getModel().setValue("workrole", null, rowIndex);
			}else {
				this.getModel().setValue("workrole", oldValue.get("id"), rowIndex);
			}
			this.getModel().endInit();
		}
		// The row is redrawn and main-role locks are reapplied after either branch.
		this.getView().updateView("entryentity");
		updateEntryEntityView();
		
	}

	public void beforeF7Select(BeforeF7SelectEvent event) {
		IDataEntityProperty property = event.getProperty();
		String name = property.getName();

		switch(name) {
		case "workrole": 
			// The picker is limited in the same way as the add-new list: this employee's positions
			// not already in the entry.
			List<QFilter> customQFilters = event.getCustomQFilters();
			customQFilters.add(getAddNewQfilter());
			break;
		}
	}
	
	private void onPayEndDateChanged(PropertyChangedArgs e) {
		ChangeData[] changeSet = e.getChangeSet();
		Date oldValue = (Date)changeSet[0].getOldValue();
		Date newValue = (Date)changeSet[0].getNewValue();
		int rowIndex = changeSet[0].getRowIndex();
		// The result is used only to notify; the entered date stays in the model even when
		// invalid.
		validatePayEndDate(newValue, rowIndex);
		return;
	}

	/**
	 *	 校验算薪结束日期是否合法
	 * @param newValue
	 * @param rowIndex
	 * @return   检验通过-true ；    校验不通过-false
	 */
	private Boolean validatePayEndDate(Date newValue, int rowIndex) {
		// A row with no workrole always passes. Each check runs, is cut to the day, and is ANDed
		// after its call, so one edit can show several notifications.
		Date payStartDate = (Date) this.getModel().getValue("paystartdate", rowIndex);
		DynamicObject workRole = (DynamicObject)this.getModel().getValue("workrole",rowIndex);
		Boolean result = Boolean.TRUE;
		if(workRole == null) {
			return result;
		}
		
		newValue = newValue != null ? SWCDateTimeUtils.getDayDate(newValue) : null;
		payStartDate = payStartDate != null ? SWCDateTimeUtils.getDayDate(payStartDate) : null;
		
		//算薪结束日期<开始日期
		result = validateBeforeAndNotify(newValue,payStartDate,
				"payenddate",
				ResManager.loadKDString("{0}:算薪开始日期不允许晚于算薪结束日期，请重新选择。", "EmpPosOrgRelEdit_0", "swc-hsas-formplugin", new Object[] {
						workRole.getString("number")
				}))
			&&result;
		
		//算薪结束日期<岗位的开始日期
		Date startDate = workRole.getDate("startdate");
		startDate = startDate != null ? SWCDateTimeUtils.getDayDate(startDate) : null;
		result = validateBeforeAndNotify(newValue,startDate,
				"payenddate",
				ResManager.loadKDString("{0}:算薪结束日期不允许早于开始日期，请重新选择。", "EmpPosOrgRelEdit_1", "swc-hsas-formplugin", new Object[] {
						workRole.getString("number")
				}))
			&&result;
		
		//算薪结束日期<薪资档案最早生效日期
		Date earliestBsedDate = getEarliestBsedDate();
		result = validateBeforeAndNotify(newValue,earliestBsedDate,"payenddate",
				ResManager.loadKDString("{0}:算薪结束日期不允许早于薪资档案的最早生效日期，请重新选择。", "EmpPosOrgRelEdit_2", "swc-hsas-formplugin", new Object[] {
						workRole.getString("number")
				}))
			&&result;
		
		//主要岗位判断
		String isMainWorkRole = (String)this.getModel().getValue("ismainworkrole",rowIndex);
		if("1".equals(isMainWorkRole)) {
			// For a main-role row, the salary file versions of this file (boid) with this
			// position, the listed data statuses and pay status '1' are queried. Sorting by bsled
			// descending makes queryOne return the latest bsled, and the pay end may not fall
			// before it.
			SWCDataServiceHelper swcDataServiceHelper = new SWCDataServiceHelper("hsas_salaryfile");
			// boid = 当前薪资档案id
			QFilter idFilter = new QFilter("boid", "=", this.getModel().getDataEntity().getLong("salaryfile.id"));
			// dataStatus in （0,1,2）
			QFilter dataStatusFilter = new QFilter("datastatus", "in", new String[]{"0","1","2"});
			// 岗位id = 当前选择岗位id
			QFilter workRoleFilter = new QFilter("depemp.id", "=", workRole.getLong("id"));
			// 算薪状态为正常算薪
			QFilter payStatus = new QFilter("paystatus","=",'1');
			
			DynamicObject querySalaryFiles = swcDataServiceHelper.queryOne("id,number,depemp,bsed,bsled", new QFilter[] {idFilter,dataStatusFilter,workRoleFilter,payStatus},"bsled DESC");
			if(querySalaryFiles != null) {
				Date bsled = querySalaryFiles.getDate("bsled");
				//算薪结束日期不能早于岗位所在薪资档案中的最大bsled
				result = validateBeforeAndNotify(newValue,bsled,
						"payenddate",
						ResManager.loadKDString("{0}:所选择的数据为薪资档案基础信息的主要岗位，在{1}前为正常算薪，不允许结束。", "EmpPosOrgRelEdit_8", "swc-hsas-formplugin", new Object[] {
								workRole.getString("number"),
								SWCDateTimeUtils.formatDate(bsled)
						}))
					&&result;
			}
		}
		
		return result;
		
	}

	private void onPayStartDateChanged(PropertyChangedArgs e) {
		ChangeData[] changeSet = e.getChangeSet();
		Date oldValue = (Date)changeSet[0].getOldValue();
		Date newValue = (Date)changeSet[0].getNewValue();
		int rowIndex = changeSet[0].getRowIndex();
		validatePayStartDate(newValue,rowIndex);
		return;
	}

	private Boolean validatePayStartDate(Date newValue, int rowIndex) {
		// A row with no workrole passes. The pay start is checked only against the pay end and the
		// file's first effective date; its position range is checked at save through the confirm
		// dialog.
		Boolean result = Boolean.TRUE;
		DynamicObject workRole = (DynamicObject)this.getModel().getValue("workrole",rowIndex);
		if(workRole == null) {
			return result;
		}
		newValue = newValue != null ? SWCDateTimeUtils.getDayDate(newValue) : null;
		Date payEndDate = (Date)this.getModel().getValue("payenddate",rowIndex);
		payEndDate = payEndDate != null ? SWCDateTimeUtils.getDayDate(payEndDate) : null;
		
		
		//算薪开始日期<算薪结束日期
		result = validateAfterAndNotify(newValue,payEndDate,"paystartdate",
				ResManager.loadKDString("{0}:算薪开始日期不允许晚于算薪结束日期，请重新选择。", "EmpPosOrgRelEdit_3", "swc-hsas-formplugin", new Object[] {
						workRole.getString("number")
				}))
			&&result;
		
		//算薪开始日期<薪资档案最早生效日期
		Date earliestBsedDate = getEarliestBsedDate();
		result = validateBeforeAndNotify(newValue,earliestBsedDate,"paystartdate",
				ResManager.loadKDString("{0}:算薪开始日期不允许早于薪资档案的最早生效日期，请重新选择。", "EmpPosOrgRelEdit_4", "swc-hsas-formplugin", new Object[] {
						workRole.getString("number")
				}))
			&&result;
		
		return result;
	}

	private Boolean validateBeforeAndNotify(Date first, Date second,String fieldName,String msg) {
		// A null on either side passes. Only a strictly earlier first date fails, so equal days
		// are valid.
		if(first == null || second == null) {
			return Boolean.TRUE;
		}
		
		if(first.before(second)) {
			this.getView().showErrorNotification(msg);
			return Boolean.FALSE;
		}
		return Boolean.TRUE;
	}
	
	private Boolean validateAfterAndNotify(Date first, Date second,String fieldName,String msg) {
		// Mirror of validateBeforeAndNotify: it fails only when first is strictly after second,
		// and a null on either side passes.
		if(first == null || second == null) {
			return Boolean.TRUE;
		}
		
		if(first.after(second)) {
			this.getView().showErrorNotification(msg);
			return Boolean.FALSE;
		}
		return Boolean.TRUE;
	}

	
	private Date getEarliestBsedDate() {
		// Read from the salaryfile reference on the data entity, not from a query.
		Date date = this.getModel().getDataEntity().getDate("salaryfile.firstbsed");
		return date;
	}

	/**
	 * 
	 * @return  根据传入的薪资档案id查询薪资档案
	 */
	private DynamicObject[] getSalaryFiles() {
		// Returns null when the salaryfileid param is absent or empty; a non-numeric id makes
		// Long.valueOf throw.
		Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
		String salaryFileId = (String)customParams.get("salaryfileid");
		if(SWCStringUtils.isEmpty(salaryFileId)) {
			return null;
		}
		SWCDataServiceHelper swcDataServiceHelper = new SWCDataServiceHelper("hsas_salaryfile");
		DynamicObject[] query = swcDataServiceHelper.query("id,name,number,bsed",new QFilter[] {new QFilter("id","=",Long.valueOf(salaryFileId))},"bsed asc");
		return query;
	}

	private void onDepempF7Closed(ClosedCallBackEvent event) {
		// A null or empty selection leaves the entry unchanged.
		ListSelectedRowCollection returnDatas = (ListSelectedRowCollection)event.getReturnData();
		if(CollectionUtils.isEmpty(returnDatas)) {
			return;
		}
		
		List<Long> selectIds = returnDatas.stream().map(item -> (Long)item.getPrimaryKeyValue()).collect(Collectors.toList());
		addSubEntryEntity(selectIds);
	}

	private void addSubEntryEntity(List<Long> selectIds) {
		AbstractFormDataModel model = (AbstractFormDataModel)getModel();
		// Rows are created inside init so onWorkRoleChanged does not fire for each new workrole,
		// and each row is tagged '0' as not main.
		model.beginInit();
		TableValueSetter setter = new TableValueSetter(new String[0]);
		setter.addField("workrole", new Object[0]);
		setter.addField("ismainworkrole", new Object[0]);
		for(Long selectId : selectIds) {
			setter.addRow(new Object[] {
				selectId,
				'0'
			});
		}
		model.batchCreateNewEntryRow("entryentity", setter);
		model.endInit();
		getView().updateView("entryentity");
		updateEntryEntityView();
		
		//算薪开始日期=任职组织开始日期
		DynamicObjectCollection entryEntity = getModel().getDataEntity().getDynamicObjectCollection("entryentity");
		if(CollectionUtils.isEmpty(entryEntity)) {
			return;
		}
		
		// Pay start is set outside init so each new row's date goes through onPayStartDateChanged
		// validation. Rows are matched by workrole id, which works because the picker filter
		// excludes ids already in the entry.
		for(int i = 0 ;i < entryEntity.size() ; i++) {
			DynamicObject dynamicObject = entryEntity.get(i);
			if(selectIds.contains(dynamicObject.getLong("workrole.id"))) {
				//新增行
				Date date = dynamicObject.getDate("workrole.startdate");
				getModel().setValue("paystartdate", date, i);
			}
		}
	}

	private void showAddNewF7(BeforeDoOperationEventArgs args) {
		// The close callback id must match the case in closedCallBack, or selected rows are never
		// added.
		ListShowParameter showParameter = ShowFormHelper.createShowListForm("hsas_depemp", true, 2, true);
		showParameter.setCloseCallBack(new CloseCallBack(this, "CALLBACK_ADD_NEW_DEPEMP_ENTRY"));
		ListFilterParameter listFilterParameter = showParameter.getListFilterParameter();
		listFilterParameter.getQFilters().add(getAddNewQfilter());
		getView().showForm(showParameter);
	}

	private QFilter getAddNewQfilter() {
		// Returns null when the personid param is absent. Otherwise the filter requires
		// classification 1010, this employee, an id not already in the entry, and istimeremained
		// not "0".
		String employeeIdStr = (String)getView().getFormShowParameter().getCustomParam("personid");
		if(SWCStringUtils.isEmpty(employeeIdStr)) {
			return null;
		}
		//新增岗位过滤条件：分类id为1010且属于当前员工
		QFilter classifyNumberFilter = new QFilter("otclassify.id", "in", new Long[] {
			1010L
		});
		QFilter personIdQFilter = new QFilter("employee.id", "=", Long.valueOf(employeeIdStr));
		
		//当前页面的岗位过滤掉，只能选择没有维护的岗位
		DynamicObjectCollection entryEntity = getModel().getEntryEntity("entryentity");
		if(!CollectionUtils.isEmpty(entryEntity)) {
			List<Long> workRoleIds = entryEntity.stream().map(item -> item.getLong("workrole.id")).collect(Collectors.toList());
			personIdQFilter.and(new QFilter("id","not in",workRoleIds));
		}
		
		return classifyNumberFilter.and(personIdQFilter).and(new QFilter("istimeremained", "!=", "0"));
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		
		FormOperate source = (FormOperate)args.getSource();
		String operateKey = source.getOperateKey();
		switch (operateKey) {
			case "save":
				// Only a successful save switches back to view; a failed save stays editable.
				saveEntry(args);
				break;
			default:
				break;
		}
	}

	private void modifyEntry(BeforeDoOperationEventArgs args) {
		setStatusEdit();
	}
	
	private void saveEntry(AfterDoOperationEventArgs args) {
		if(args.getOperationResult().isSuccess()) {
			setStatusView();
		}
	}
	
	private void cancelEntry(BeforeDoOperationEventArgs args) {
		setStatusView();
	}

	private void setStatusView() {
		setStatus(OperationStatus.VIEW);
	}

	private void setStatusEdit() {
		setStatus(OperationStatus.EDIT);
	}

	private void setStatus(OperationStatus view) {
		// The new status is set on the show parameter and takes effect through the refresh
		// operation.
		getView().getFormShowParameter().setStatus(view);
		getView().invokeOperation("refresh");
	}
	
}
