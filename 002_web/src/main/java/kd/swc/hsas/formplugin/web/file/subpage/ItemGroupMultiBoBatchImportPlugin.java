/*
 * Imports batches of item-group qualification rows for salary files. save first drops rows that
 * already carry logged errors and collects file numbers and group names. It then loads current
 * salary files, their current item-group settings and audited current item groups into maps keyed
 * by number, file id and name. Rows are assembled into entity objects, filtered, and checked by
 * verifyNewAddImport, which links each row to its file and group and marks it "save" or
 * "donothing_confirmchange". dealImportableData then saves the first kind row by row and writes
 * the second kind as new time versions in one call.
 */
package kd.swc.hsas.formplugin.web.file.subpage;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.swc.hsas.business.salaryfile.ImportRowEntity;
import kd.swc.hsas.business.salaryfile.SalaryFileImportDataConvert2DyObj;
import kd.swc.hsas.business.salaryfile.SalaryFileImportDataOperate;
import kd.swc.hsbp.business.historynew.BaseDataHisHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCHisBaseDataHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 项目资格分配高级导入插件
 *
 */
/**
 * 新增导入实现逻辑
 * 1.根据编码查询，若未查询到，提示无效。
 *  若最新版本为作废，提示作废的不能导入
 *  获取salaryfile
 * 2.校验当前人员是否匹配，若不匹配，提示无效
 * 3.校验项目资格组/适用人员--资格组类型
 *  若选择指定项目资格组，获取fgroup及其 firstbsed,areatype,if (country不为空  && payrollregion.country不为空) || （country不为空&&payrollregion.id！=country.id） 提示无效
 *  若 1 && 生效日期 < fgroup.firstbsed 无效
 *
 *
 * 4.校验备注>120 无效
 */
public class ItemGroupMultiBoBatchImportPlugin extends BatchImportPlugin {

	private static final Log LOGGER = LogFactory.getLog(ItemGroupMultiBoBatchImportPlugin.class);
	/**
	 * Values compared with an item group's areatype in verifyNewAddImport. With "1", a group that
	 * has a country fails when the file also has a pay region. With "2", the group's country id
	 * must equal the file's pay region id.
	 */
	private static final String ARAREA_TYPE_COMMON = "1";
	private static final String ARAREA_TYPE_APPOINT = "2";
	/**
	 * Row type meaning no group restriction. save clears itemgrp for such rows, and
	 * verifyNewAddImport skips every group check for them.
	 */
	private static final String TYPE_NOT_LIMIT = "0";
	/**
	 * The only importtype option value for which verifyAddOrUpdateImport validates rows.
	 */
	private static final String IMPORT_TYPE_NEW = "new";
	private static final String IMPORTTYPE = "importtype";
	/**
	 * Returned by getBatchImportSize.
	 */
	private static final int BATCH_IMPORT_SIZE = 500;

	@Override
	public String getBillFormId() {
		return super.getBillFormId();
	}

	/**
	 * Fixed answers to the BatchImportPlugin hooks: forced batching is always on, with a batch
	 * size of BATCH_IMPORT_SIZE (500).
	 */
	protected boolean isForceBatch() {
		return true;
	}

	protected int getBatchImportSize() {
		return BATCH_IMPORT_SIZE;
	}

	/**
	 * 覆写模板生成时的字段配置
	 *
	 * @return
	 */
	public List<ComboItem> getOverrideFieldsConfig() {
		// Builds a single override entry for the "number" field. The localized group-code caption
		// is used only when the bill form is hsas_itemgrpcfg; otherwise the caption is an empty
		// LocaleString.
		String billFormId = getBillFormId();
		String displayName = "";
		if (SWCStringUtils.equals("hsas_itemgrpcfg", billFormId)) {
			displayName = ResManager.loadKDString("项目资格组编码", "ItemGroupMultiBoBatchImportPlugin_0", "swc-hsas-formplugin");
		}
		return Collections.singletonList(new ComboItem(new LocaleString(displayName),"number"));
	}



	/**
	 * Every path returns null, so results are reported only through the logger. The three batch
	 * lookups happen once per batch, and the per-row checks read only these maps rather than
	 * querying again.
	 */
	@Override
	protected ApiResult save(List<ImportBillData> bills, ImportLogger logger) {
		List<ImportRowEntity> rowInfoList = new ArrayList<>(bills.size());

		List<String> numberList = new ArrayList<>(bills.size());
		List<String> itemgrpNameList = new ArrayList<>(bills.size());
		//  数据封装
		for (ImportBillData rowData : bills) {

			// A row whose start index already has log entries failed an earlier check. It is
			// counted as processed and failed and is not passed on to assembly.
			Map<Integer, List<ImportLogger.ImportLog>> logCache = logger.getLogCache();
			List<ImportLogger.ImportLog> logList = logCache.get(rowData.getStartIndex());
			if (logList != null && logList.size() > 0) {
				// 行失败统计
				logger.tick();
				logger.fail();
			} else {
				JSONObject data = rowData.getData();
				String number = data.getString("number");
				// id为空且number为空的校验在组装的时候校验
				if (SWCStringUtils.isNotEmpty(number)) {
					numberList.add(number);
				}
				// For any type other than "0", the group name is collected for the batch lookup.
				// For "0", itemgrp is nulled so no group is assembled for the row.
				String type = data.getString("type");
				if (!SWCStringUtils.equals(TYPE_NOT_LIMIT, type)) {
					JSONObject itemgrp = (JSONObject) data.get("itemgrp");
					if (!SWCObjectUtils.isEmpty(itemgrp)) {
						String itemgrpNameStr = itemgrp.getString("name");
						if (SWCStringUtils.isNotEmpty(itemgrpNameStr)) {
							itemgrpNameList.add(itemgrpNameStr);
						}
					}
				}else {
					data.put("itemgrp",null);
				}

				rowInfoList.add(new ImportRowEntity(rowData.getStartIndex(), rowData.getEndIndex(), data));
			}

		}

		//获取薪资档案
		QFilter filter = new QFilter("number", "in", numberList);
		// Only current versions of salary files are loaded. The toMap below has no merge function,
		// so two returned files sharing a number would raise IllegalStateException.
		filter.and(new QFilter("iscurrentversion", "=", "1"));
		SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_salaryfile");
		DynamicObject[] salaryFileObjs = helper.query("id,number,employee.empnumber,employee.showname,status,firstbsed,bsed,payrollregion,payrollregion.id,org", new QFilter[]{filter});

		Map<String, DynamicObject> salaryFileMap = Arrays.stream(salaryFileObjs).collect(Collectors.toMap(key -> key.getString("number"), value -> value));

		// 获取薪资档案目前的项目资格组配置
		List<Long> salaryIdList = Arrays.stream(salaryFileObjs).map(param -> param.getLong("id")).collect(Collectors.toList());
		// Settings are looked up by the ids of the files just found, narrowed by
		// BaseDataHisHelper.addHisCurrFilter. If one file has several settings, the first returned
		// is kept.
		QFilter itemGroupSettingFilter = new QFilter("salaryfile", "in", salaryIdList);
		BaseDataHisHelper.addHisCurrFilter(itemGroupSettingFilter);

		SWCDataServiceHelper itemGrpSettingHelper = new SWCDataServiceHelper("hsas_itemgrpcfg");
        DynamicObject[] itemGrpSettings = itemGrpSettingHelper.query(SWCHisBaseDataHelper.getSelectProperties("hsas_itemgrpcfg"),
                new QFilter[]{itemGroupSettingFilter}
        );
        Map<Long, DynamicObject> itemGrpSettingMap = Arrays.stream(itemGrpSettings).collect(Collectors.toMap(key -> key.getLong("salaryfile.id"), value -> value, (oldValue, newValue) -> oldValue));

		// 获取项目资格组
		DynamicObject[] itemGroupObjs = new DynamicObject[0];
		// The group query runs only when some row named a group. Otherwise itemGroupMap stays
		// empty, and any row that needs a group fails its lookup later.
		if (!SWCListUtils.isEmpty(itemgrpNameList)) {
			QFilter itemgrpFilter = new QFilter("name", "in", itemgrpNameList);
			// Groups must have status "C" and be the current version. A name that matches only
			// another status or an older version is reported as not found.
			itemgrpFilter.and(new QFilter("status", "=", "C"));
			itemgrpFilter.and(new QFilter("iscurrentversion", "=", "1"));
			SWCDataServiceHelper itemgrpHelper = new SWCDataServiceHelper("hsas_itemgroup");
			itemGroupObjs = itemgrpHelper.query("id,name,firstbsed,status,areatype,country,org", new QFilter[]{itemgrpFilter});
		}
		// Names are the lookup key; when two audited current item groups share a name,
		// the first one returned is kept.
		Map<String, DynamicObject> itemGroupMap = Arrays.stream(itemGroupObjs).collect(Collectors.toMap(key -> key.getString("name"), value -> value, (oldValue, newValue) -> oldValue));

		// 主数据实体
		MainEntityType mainEntityType = super.buildMainEntityType(null);
		// The lookups above run even when every row was dropped. Returning here skips assembly
		// when nothing is left.
		if (rowInfoList.isEmpty()) {
			return null;
		}
		//  组装数据并根据提示进行初步校验
		SalaryFileImportDataConvert2DyObj.assembleImportData(mainEntityType, rowInfoList, logger);

		// 过滤掉校验失败的记录，将可导入的重新加入到集合中
		rowInfoList = SalaryFileImportDataOperate.filterImportableData(mainEntityType, rowInfoList, logger);

		// 校验可以导入的数据，根据不同的上传类型进行校验
		rowInfoList = verifyAddOrUpdateImport(rowInfoList, mainEntityType, logger, salaryFileMap, itemGroupMap, itemGrpSettingMap);

		// Assembly, filtering and verification must run before this call. Verification sets the
		// operation that dealImportableData dispatches on, and it swaps in existing setting
		// objects.
		dealImportableData(rowInfoList, mainEntityType, logger);

		return null;

	}



	/**
	 * 处理可导入的数据
	 *
	 * @param importableRowInfos
	 * @param mainEntityType
	 * @param logger
	 */
	private void dealImportableData(List<ImportRowEntity> importableRowInfos, MainEntityType mainEntityType, ImportLogger logger) {
		// Rows whose operation is neither "save" nor "donothing_confirmchange" are left untouched.
		if (CollectionUtils.isEmpty(importableRowInfos)) {
			return;
		}
		String currEntity = mainEntityType.getName();
		SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper(currEntity);
		List<DynamicObject> newHisDys = new ArrayList<>(10);
		List<ImportRowEntity> waitChangeRowInfo = new ArrayList<>(10);
		DynamicObject hisDyn = null;
		for (ImportRowEntity importableRowInfo : importableRowInfos) {
			DynamicObject currEntityDyObj = importableRowInfo.getEntityDyobj(currEntity);
			String operation = importableRowInfo.getOperation();
			// Each "save" row goes through its own executeOp call, which is passed the status
			// copied from the salary file.
			if ("save".equals(operation)) {
				SalaryFileImportDataOperate.executeOp("save",currEntityDyObj, importableRowInfo, logger, currEntityDyObj.getString("status"));

			} else if ("donothing_confirmchange".equals(operation)) {
				// For a setting whose salary file has status "C", a fresh object receives all
				// copied fields. It then gets status "C" and the original boid, so it is stored as
				// a time version of the same business object.
				hisDyn = serviceHelper.generateEmptyDynamicObject();

				// 先将字段赋值给dy，特殊字段在后面赋值
				SWCHisBaseDataHelper.transferDynamicObject(currEntityDyObj, hisDyn, null, null);
				hisDyn.set("status", "C");
				hisDyn.set("boid", currEntityDyObj.get("boid"));
				newHisDys.add(hisDyn);
				LOGGER.info("dealImportableData id={} boid={}", hisDyn.get("id"), hisDyn.get("boid"));

				waitChangeRowInfo.add(importableRowInfo);
			}
		}

		// 批量创建历史版本数据
		if (!newHisDys.isEmpty()) {

			// All new versions are written in one saveTimeVersion call after the loop. Only after
			// that call returns are the rows' start and end indexes appended to the logger's
			// delRows.
			BaseDataHisHelper.saveTimeVersion(newHisDys.toArray(new DynamicObject[]{}), true);
			for (ImportRowEntity rowEntity : waitChangeRowInfo) {
				List<int[]> delRows = logger.getDelRows();
				delRows.add(new int[]{rowEntity.getRowIndex(), rowEntity.getEndRowIndex()});
				logger.setDelRows(delRows);
			}
		}
	}

	/**
	 *
	 * 先拆分成新增批量导入和获取id等相关信息
	 * 在分别处理
	 *
	 *
	 * @param rowInfos
	 * @param mainEntityType
	 * @param logger
	 * @param salaryFileMap
	 * @param itemGroupMap
	 * @param itemGrpSettingMap
	 * @return
	 */
	private List<ImportRowEntity> verifyAddOrUpdateImport(List<ImportRowEntity> rowInfos, MainEntityType mainEntityType, ImportLogger logger,
	                                                      Map<String, DynamicObject> salaryFileMap, Map<String, DynamicObject> itemGroupMap,
	                                                      Map<Long, DynamicObject> itemGrpSettingMap) {
		// Dispatches on the importtype option. Any value other than "new" returns the rows
		// unchanged and unvalidated.
		String importType = (String) ctx.getOption().get(IMPORTTYPE);
		switch (importType) {
			case IMPORT_TYPE_NEW:
				rowInfos = verifyNewAddImport(rowInfos, mainEntityType, logger, salaryFileMap, itemGroupMap, itemGrpSettingMap);
				break;
			default:
				break;
		}
		return rowInfos;

	}

	/**
	 * 校验新增导入
	 *
	 * @param rowInfos
	 * @param mainEntityType
	 * @param logger
	 * @param salaryFileMap
	 * @param itemGroupMap
	 * @param itemGrpSettingMap
	 * @return
	 */
	private List<ImportRowEntity> verifyNewAddImport(List<ImportRowEntity> rowInfos, MainEntityType mainEntityType, ImportLogger logger,
	                                                 Map<String, DynamicObject> salaryFileMap, Map<String, DynamicObject> itemGroupMap,
	                                                 Map<Long, DynamicObject> itemGrpSettingMap) {

		// Each row is checked in order and stops at its first failure, with one message logged at
		// its start index. The order is: file match, file status, employee match, file date, group
		// checks, permission, then description length. A row that passes has its status and
		// salaryfile set and gets an operation.
		String entityId = mainEntityType.getName();
		for (ImportRowEntity rowInfo : rowInfos) {
			DynamicObject data = rowInfo.getEntityDyobj(entityId);
			String empName = data.getString("empname");
			String empNumber = data.getString("empnumber");
			String number = data.getString("number");
			Date bsed = data.getDate("bsed");
			String type = data.getString("type");
			String itemgrpName = data.getString("itemgrp.name");

			if (salaryFileMap == null) {
				String errorMsg = ResManager.loadKDString("无法匹配到同一份档案", "ItemGroupMultiBoBatchImportPlugin_1", "swc-hsas-formplugin");
				SalaryFileImportDataOperate.log(rowInfo.getRowIndex(), errorMsg, logger);
				continue;
			} else {
				// The row number is the key into salaryFileMap. A number with no current file gets
				// the same message as a name or employee-number mismatch.
				DynamicObject dynamicObject = salaryFileMap.get(number);
				if (SWCObjectUtils.isEmpty(dynamicObject)) {
					String errorMsg = ResManager.loadKDString("无法匹配到同一份档案", "ItemGroupMultiBoBatchImportPlugin_1", "swc-hsas-formplugin");
					SalaryFileImportDataOperate.log(rowInfo.getRowIndex(), errorMsg, logger);
					continue;
				} else {
					// Files with status "E" or "B" are rejected with their own messages. Any other
					// status continues.
					String status = dynamicObject.getString("status");
					if (SWCStringUtils.equals("E", status)) {
						String errorMsg = ResManager.loadKDString("薪资档案已废弃，不允许修改", "ItemGroupMultiBoBatchImportPlugin_10", "swc-hsas-formplugin");
						SalaryFileImportDataOperate.log(rowInfo.getRowIndex(), errorMsg, logger);
						continue;
					}
					if (SWCStringUtils.equals("B", status)) {
						String errorMsg = ResManager.loadKDString("薪资档案已提交，不允许修改", "ItemGroupMultiBoBatchImportPlugin_13", "swc-hsas-formplugin");
						SalaryFileImportDataOperate.log(rowInfo.getRowIndex(), errorMsg, logger);
						continue;
					}
					// Employee name and number are compared only when the row fills them in, so
					// either may be left blank.
					if (SWCStringUtils.isNotEmpty(empName)) {
						if (!SWCStringUtils.equals(empName, dynamicObject.getString("employee.showname"))) {
							String errorMsg = ResManager.loadKDString("无法匹配到同一份档案", "ItemGroupMultiBoBatchImportPlugin_1", "swc-hsas-formplugin");
							SalaryFileImportDataOperate.log(rowInfo.getRowIndex(), errorMsg, logger);
							continue;
						}
					}
					if (SWCStringUtils.isNotEmpty(empNumber)) {
						if (!SWCStringUtils.equals(empNumber, dynamicObject.getString("employee.empnumber"))) {
							String errorMsg = ResManager.loadKDString("无法匹配到同一份档案", "ItemGroupMultiBoBatchImportPlugin_1", "swc-hsas-formplugin");
							SalaryFileImportDataOperate.log(rowInfo.getRowIndex(), errorMsg, logger);
							continue;
						}
					}
					Date salaryFileFirstbsed = dynamicObject.getDate("firstbsed");
					if (salaryFileFirstbsed != null) {
						// 生效日期需大于等于薪资档案最早生效日期
						if (SWCDateTimeUtils.dayBefore(bsed, salaryFileFirstbsed)) {
							String errorMsg = ResManager.loadKDString("生效日期需大于等于薪资档案最早生效日期", "ItemGroupMultiBoBatchImportPlugin_4", "swc-hsas-formplugin");
							SalaryFileImportDataOperate.log(rowInfo.getRowIndex(), errorMsg, logger);
							continue;
						}
					}

					//  不限类型-->不用校验项目资格组
					if (!SWCStringUtils.equals(TYPE_NOT_LIMIT, type)) {

						// 项目资格组
						if (SWCStringUtils.isEmpty(itemgrpName)) {
							// Any type other than "0" requires a group name.
							String errorMsg = ResManager.loadKDString("项目资格组类型为指定时，项目资格组为必填项。", "ItemGroupMultiBoBatchImportPlugin_11", "swc-hsas-formplugin");
							SalaryFileImportDataOperate.log(rowInfo.getRowIndex(), errorMsg, logger);
							continue;

						}

						if (itemGroupMap == null) {
							String errorMsg = ResManager.loadKDString("匹配不到已审核且可用的项目资格组", "ItemGroupMultiBoBatchImportPlugin_5", "swc-hsas-formplugin");
							SalaryFileImportDataOperate.log(rowInfo.getRowIndex(), errorMsg, logger);
							continue;
						} else {
							DynamicObject itemGroupObj = itemGroupMap.get(itemgrpName);
							if (SWCObjectUtils.isEmpty(itemGroupObj)) {
								String errorMsg = ResManager.loadKDString("匹配不到已审核且可用的项目资格组", "ItemGroupMultiBoBatchImportPlugin_5", "swc-hsas-formplugin");
								SalaryFileImportDataOperate.log(rowInfo.getRowIndex(), errorMsg, logger);
								continue;
							}
							// A matched group must have an earliest effective date, and the row's
							// bsed may not fall before it.
							Date firstbsed = itemGroupObj.getDate("firstbsed");
							if (firstbsed == null) {
								String errorMsg = ResManager.loadKDString("项目资格组最早生效日期不能为空", "ItemGroupMultiBoBatchImportPlugin_12", "swc-hsas-formplugin");
								SalaryFileImportDataOperate.log(rowInfo.getRowIndex(), errorMsg, logger);
								continue;
							}

							//  生效日期需大于等于项目资格组最早生效日期
							if (firstbsed != null) {
								if (SWCDateTimeUtils.dayBefore(bsed, firstbsed)) {
									String errorMsg = ResManager.loadKDString("生效日期需大于等于项目资格组最早生效日期", "ItemGroupMultiBoBatchImportPlugin_6", "swc-hsas-formplugin");
									SalaryFileImportDataOperate.log(rowInfo.getRowIndex(), errorMsg, logger);
									continue;
								}
							}

							// Because && binds tighter than ||, the condition reads as (group
							// country set, file region set, areatype "1") or (areatype "2" and
							// region differs from country). Example: areatype "2", group country
							// id 7, file region id 5 logs the message; region 7 passes.
							long payRegion = dynamicObject.getLong("payrollregion.id");
							String areatype = itemGroupObj.getString("areatype");
							long country = itemGroupObj.getLong("country.id");
							//  (项目资格组地区为国家，且薪资档案发薪地区不为空)  或者 (项目资格组地区为地区，但是发薪地区与国家不一致)  报错
							if (country != 0
									&& payRegion != 0
									&& SWCStringUtils.equals(ARAREA_TYPE_COMMON, areatype)
									|| (payRegion != country
									&& SWCStringUtils.equals(ARAREA_TYPE_APPOINT, areatype))) {
								String errorMsg = ResManager.loadKDString("项目资格组与薪资档案的国家/地区不一致", "ItemGroupMultiBoBatchImportPlugin_7", "swc-hsas-formplugin");
								SalaryFileImportDataOperate.log(rowInfo.getRowIndex(), errorMsg, logger);
							}

							// itemgrp first holds the group id. After the permission check passes,
							// it is replaced by the full group object.
							data.set("itemgrp", itemGroupObj.getLong("id"));

							//   校验数据权限,先获取当前用户有权限的组织
							long orgId = itemGroupObj.getLong("org.id");
							if (!validatePermOrg(orgId)) {
								String errorMsg = ResManager.loadKDString("当前用户没有该档案所在算发薪管理组织权限", "ItemGroupMultiBoBatchImportPlugin_9", "swc-hsas-formplugin");
								SalaryFileImportDataOperate.log(rowInfo.getRowIndex(), errorMsg, logger);
								continue;
							}
							data.set("itemgrp", itemGroupMap.get(itemgrpName));

						}

					}

					// 校验备注信息
					String description = data.getString("description");
					if (SWCStringUtils.isNotEmpty(description)) {
						// length() counts UTF-16 chars: 120 characters pass and 121 are rejected.
						if (description.length() > 120) {
							String errorMsg = ResManager.loadKDString("备注不能超过120字符", "ItemGroupMultiBoBatchImportPlugin_8", "swc-hsas-formplugin");
							SalaryFileImportDataOperate.log(rowInfo.getRowIndex(), errorMsg, logger);
							continue;
						}
					}
					// 赋值薪资档案
					data.set("status", status);
					data.set("salaryfile", dynamicObject);

					// 判断当前有没有项目资格组配置
					long salaryId = dynamicObject.getLong("id");
					// With no existing setting for this file, the row's own object is saved as a
					// new record carrying its bsed and description.
					DynamicObject itemGrpSettingObj = itemGrpSettingMap.get(salaryId);
					//  若无，新增保存  此时已经包含编码信息
					if (itemGrpSettingObj == null) {
						rowInfo.setOperation("save");
						//  生效日期和备注设置
						data.set("bsed", bsed);
						data.set("description", description);
					} else {

						// 有就需要对版本
						// 先将字段赋值给dy，特殊字段单独赋值
						Set<String> ignoreField = new HashSet<>(16);
						ignoreField.add("id");
						ignoreField.add("boid");
						ignoreField.add("status");
						ignoreField.add("salaryfile");
						SWCHisBaseDataHelper.transferDynamicObject(data, itemGrpSettingObj, ignoreField, null);
						rowInfo.putEntityDyobj(entityId, itemGrpSettingObj);

						if ("C".equals(status)) {
							rowInfo.setOperation("donothing_confirmchange");
						} else {
							rowInfo.setOperation("save");
						}
					}


				}
			}
		}

		// The checked rows pass through filterImportableData again, as they did after assembly.
		return SalaryFileImportDataOperate.filterImportableData(mainEntityType, rowInfos, logger);

	}

	/**
	 * 权限组织校验
	 *
	 * @param orgId 算发薪管理组织id
	 * @return
	 */
	boolean validatePermOrg(Long orgId) {
		// Super users always pass. Other users get their permitted orgs for the fixed codes below,
		// and the result is true when they have all-org permission or the list contains orgId.
		// Example: no all-org permission, list [10, 20], orgId 20 gives true; orgId 30 gives
		// false.
		boolean superUser = SWCPermissionServiceHelper.isSuperUser();
		if (superUser) {
			return true;
		}
		HasPermOrgResult permOrgs = SWCPermissionServiceHelper.getPermOrgs("29", "/UHMBBGZQ65X", "hsas_itemgrpcfg", "47150e89000000ac");
		boolean flag = permOrgs.hasAllOrgPerm();
		List<Long> hasPermOrgs = permOrgs.getHasPermOrgs();
		// A null or empty list falls back to the all-org flag.
		if(!flag && hasPermOrgs != null && hasPermOrgs.size() > 0){
			if(hasPermOrgs.contains(orgId)){
				return true;
			}

		}
		return flag;
	}


}
