/*
 * Builds and checks the display scheme of the salary summary report. buildLeftTree takes the
 * dimension group nodes from RptDisplayService and sorts the report's selectable items by storage
 * type. Non-numeric items become children of the first dimension node, and numeric items go under
 * an appended summary data node. beforeAddColumns counts leaf dimensions across the incoming
 * columns and the rows already in the entryentity grid, capping them at 10. beforeDoSaveOperation
 * asks for confirmation before saving when the employee number or name is selected.
 * afterDeleteDisplaySchema sends a message with the deleted schema's id.
 */
package kd.swc.hsas.formplugin.web.report;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.orm.util.StringUtils;
import kd.swc.hsas.business.approve.ApproveBillTplService;
import kd.swc.hsas.business.salaryrpt.SalaryRptItemService;
import kd.swc.hsas.business.salaryrpt.SalaryRptService;
import kd.swc.hsbp.business.report.RptDisplayService;
import kd.swc.hsbp.common.constants.RptDisplayConstants;
import kd.swc.hsbp.common.entity.RptDisplayColumnEntity;
import kd.swc.hsbp.formplugin.report.AbstractRptDisplayPlugin;

/**
 * 薪酬汇总表显示方案处理器
 * 用于构建左侧字段树并校验、保存薪酬汇总表显示方案
 */
public class SalarySummaryReportSchemeHandler extends SalaryReportSchemeBaseHandler implements RptDisplayConstants {

	/**
	 * Sets the inherited view, plugin and service fields that the other methods read, such as
	 * formView in the checks and formPlugin in the confirm callback.
	 */
	public SalarySummaryReportSchemeHandler(IFormView formView, AbstractRptDisplayPlugin formPlugin,
			SalaryRptService salaryRptService) {
		super.formView = formView;
		super.formPlugin = formPlugin;
		super.salaryRptService = salaryRptService;
	}

	@Override
	public List<RptDisplayColumnEntity> getLeftTreeDataList() {
		return buildLeftTree();
	}

	@Override
	public Map<String, Object> getExtendFieldValue(RptDisplayColumnEntity rowData) {
		return rowData.getCustomParams();
	}

	@Override
	public boolean beforeAddColumns(List<RptDisplayColumnEntity> entities) {
		if (CollectionUtils.isEmpty(entities)) {
			return true;
		}
		Set<String> countSet = new HashSet<>();
		for (RptDisplayColumnEntity entity : entities) {
			// Only leaf entries flagged "1" count, so a group node that still has children is not
			// counted as a dimension.
			if ("1".equals(entity.getCustomParamValue("isdimension"))
					&& CollectionUtils.isEmpty(entity.getChildren())) {
				countSet.add(entity.getFieldValue());
			}
		}
		// Merges in the grid's existing dimensions, and the set drops duplicates. For example, 8
		// in the grid plus 3 incoming with one repeat gives 10, which is allowed; 11 is rejected.
		getIsDimensionCount(countSet);
		if (countSet.size() > 10) {
			formView.showTipNotification(
					String.format(ResManager.loadKDString("最多存在%d个汇总维度。", "SalarySummaryReportSchemeHandler_0", 
							"swc-hsas-formplugin", new Object[0]),
							10));
			return false;
		}
		return true;
	}

	@Override
	public List<RptDisplayColumnEntity> getDefaultColumns() {
		return RptDisplayService.getFixColumns(getReportFormId());
	}

	private void getIsDimensionCount(Set<String> countSet) {
		DynamicObjectCollection entryEntity = formView.getModel().getEntryEntity("entryentity");
		if (CollectionUtils.isEmpty(entryEntity)) {
			return;
		}
		for (DynamicObject dynamicObject : entryEntity) {
			if ("1".equals(dynamicObject.getString("isdimension"))) {
				countSet.add(dynamicObject.getString("fieldvalue"));
			}
		}
	}

	/**
	 * 构建左侧树
	 */
	private List<RptDisplayColumnEntity> buildLeftTree() {
		// 获取维度分组项
		List<RptDisplayColumnEntity> treeList = new ArrayList<>();
		// The list must hold at least one node, since its first node receives the non-numeric item
		// children.
		List<RptDisplayColumnEntity> groupDimNodes = RptDisplayService.getRptDisplayColumnEntity(getReportFormId());

		// 组装汇总数据字段
		RptDisplayColumnEntity groupDataNode = assembleSammaryData(groupDimNodes.get(0));

		// Dimension nodes come first and the summary data node is always last.
		treeList.addAll(groupDimNodes);
		treeList.add(groupDataNode);
		return treeList;
	}

	/**
	 * 组装汇总数据字段
	 *
	 * @param groupDimNode 汇总分组字段
	 */
	private RptDisplayColumnEntity assembleSammaryData(RptDisplayColumnEntity groupDimNode) {
		// 查询汇总表可选项目，按项目类型分组
		Map<String, DynamicObjectCollection> itemMap = SalaryRptItemService.queryItemMap("hsas_salarysumrptquery");
		// 数值数据类型的项目
		Map<String, DynamicObjectCollection> numItemMap = Maps.newLinkedHashMapWithExpectedSize(16);
		// 非数值数据类型的项目
		Map<String, DynamicObjectCollection> noNumItemMap = Maps.newLinkedHashMapWithExpectedSize(16);
		// A null item map leaves both split maps empty.
		if (itemMap != null) {
			for (Map.Entry<String, DynamicObjectCollection> itemTypeEntry : itemMap.entrySet()) {
				DynamicObjectCollection itemColl = itemTypeEntry.getValue();
				String itemType;
				// Empty type groups are skipped, so they create no key in either map.
				if (CollectionUtils.isEmpty(itemColl)) {
					continue;
				}
				itemType = itemTypeEntry.getKey();
				// Each non-empty type gets a key in both linked maps, even if one side ends up
				// empty, and the service's type order is kept.
				DynamicObjectCollection numItemColl = numItemMap.computeIfAbsent(itemType,
						(k) -> new DynamicObjectCollection());
				DynamicObjectCollection noNumItemColl = noNumItemMap.computeIfAbsent(itemType,
						(k) -> new DynamicObjectCollection());

				for (DynamicObject itemDyn : itemColl) {
					String dataType = itemDyn.getString("datatype.storagetype");
					// An item without a storage type aborts the whole tree build with this
					// exception.
					if (StringUtils.isEmpty(dataType)) {
						dataType = "";
						throw new KDBizException("Item( " + itemDyn.getString("name") 
						+ ") datatype.storagetype can not null");
					}
					// 数值金额
					if (dataType.equals("amount") || dataType.equals("num")) {
						numItemColl.add(itemDyn);
					} else {
						noNumItemColl.add(itemDyn);
					}
				}
			}
		}

		// 汇总分组字段
		groupDimNode.getChildren().addAll(buildItemTreeNode(noNumItemMap, true));

		// 汇总数值数据字段
		List<RptDisplayColumnEntity> numItemNodes = buildItemTreeNode(numItemMap, false);

		String salaryItemColumnRes = ResManager.loadKDString("汇总数据",
				"SalarySummaryReportSchemeHandler_7", "swc-hsas-formplugin", new Object[0]);

		RptDisplayColumnEntity salaryItemNode = new RptDisplayColumnEntity();
		// The summary node is flagged "0", so beforeAddColumns never counts it as a dimension.
		salaryItemNode.setFieldValue("groupdata");
		salaryItemNode.setFieldName(salaryItemColumnRes);
		salaryItemNode.setChildren(numItemNodes);
		salaryItemNode.addCustomParam("isdimension", "0");
		// Column width comes from the report's default for hsas_salarysumrpt.
		setDefaultFieldValue(salaryItemNode, RptDisplayService.getDefaultColWidth(getReportFormId()));
		return salaryItemNode;
	}

	@Override
	public boolean beforeDoSaveOperation() {
		DynamicObject dataEntity = formView.getModel().getDataEntity();
		DynamicObjectCollection columns = dataEntity.getDynamicObjectCollection("entryentity");
		// Grid rows are matched by alias, but the message shows each row's display name.
		Set<String> tipColumns = Sets.newHashSet(new String[] {"empnumber", "name"});
		StringBuilder msgBuilder = new StringBuilder();
		for (DynamicObject column : columns) {
			if (tipColumns.contains(column.getString("fieldalias"))) {
				// Each match is wrapped in 【】, and a row matched twice is listed twice.
				msgBuilder.append('【').append(column.getString("fieldname")).append('】');
			}
		}
		String msg = msgBuilder.toString();
		if (!StringUtils.isEmpty(msg)) {
			// Returning false stops this save, and the user's answer reaches formPlugin under this
			// callback id.
			ConfirmCallBackListener listener = new ConfirmCallBackListener("CONFIRM_CALLBACK_SUMRPT_SAVE", formPlugin);
			msg = String.format(ResManager.loadKDString(
					"显示方案中包含特殊维度%s可能导致汇总表维度拆分过细，影响查询性能，请谨慎使用，是否继续？",
					"SalarySummaryReportSchemeHandler_9", "swc-hsas-formplugin", new Object[0]), msg);
			formView.showConfirm(msg, MessageBoxOptions.YesNo, listener);
			return false;
		}
		return true;
	}

	@Override
	public String getReportFormId() {
		// The same form id drives the fixed default columns, the tree nodes and the default width.
		return "hsas_salarysumrpt";
	}

	@Override
	public void afterDeleteDisplaySchema(String schemaId) {
		// The schema id must be numeric text, because Long.parseLong throws NumberFormatException
		// otherwise.
		ApproveBillTplService.sendMsg(Long.parseLong(schemaId), "2");
	}

}
