/*
 * Builds the salary detail result view over the calculated-person list (hsas_calperson), with
 * columns and fields shaped by a salary result template whose ID is read from an app cache keyed
 * by page ID. getEntityType clones the person entity type and adds one property per template item
 * plus a currency property. createBillList builds a list control on that type and swaps it into
 * the form's control tree. The inner data provider then adds the same properties to each loaded
 * page and fills their values through SalaryDetailResultListService. getEntityType stores the
 * template map, task ID and view in instance fields that the provider and the currency toggle read
 * later, so it must run before data is loaded. Switching templates opens a lookup and reopens the
 * page, and a page-cache flag turns currency display on and off.
 */
package kd.swc.hsas.formplugin.web.salarydetailresult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.SummaryToField;
import kd.bos.entity.Tips;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.ListField;
import kd.bos.entity.list.SummaryResult;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.BillStatusProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.CurrencyProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.TextProp;
import kd.bos.filter.FilterContainer;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operatecol.OperationColItem;
import kd.bos.list.BillList;
import kd.bos.list.DecimalListColumn;
import kd.bos.list.IListColumn;
import kd.bos.list.ListColumn;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListOperationColumn;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.business.cal.helper.HSASCalListFilterParser;
import kd.swc.hsas.business.salarydeatilresult.SalaryDetailResultEntityTypeBillList;
import kd.swc.hsas.business.salarydeatilresult.helper.SalaryDetailResultListHelper;
import kd.swc.hsas.business.salarydeatilresult.service.SalaryDetailResultListService;
import kd.swc.hsas.common.vo.CalPersonStatusDefault;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.business.taxservice.TaxCalServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.hsbp.common.enums.CalStateEnum;
import kd.swc.hsbp.common.enums.SWCShowType;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.apache.commons.collections.MapUtils;

public class AbstractCalPersonListViewBasePlugin extends AbstractListPlugin {
	/**
	 * Public instance logger, also used by the inner data provider class.
	 */
	public final Log log = LogFactory.getLog(AbstractCalPersonListViewBasePlugin.class);

	protected static final String OP_SWITCHTPL = "donothing_switchtpl";

	/*
	 * 显示币别按钮
	 */
	protected static final String SHOW_CURRENCY = "showcurrency";

	/**
	 * 缓存当前的薪资项目
	 */
	private Map<String, Map<String, Object>> calResultTplMap;

	/**
	 * 缓存当前的视图
	 *
	 * **/
	private IFormView pageView;

	/**
	 * 自定义字段 币别
	 */
	private static final String CURRENCY_KEY = "salarydetailcurrency_c";

	/**
	 * 核算任务ID
	 **/
	private Long calTaskId;

	/**
	 * 汇总方式
	 */
	private static final int summaryType = 1;

	/**
	 * 缓存汇总结果
	 */
	private List<SummaryResult> cacheSummaryResultList;

	/**
	 * Applies the same visibility to each control key in btnStr, one call per key.
	 */
	protected void hideOrShowOptionBtn(String[] btnStr, Boolean isShow) {
		for (String btn : btnStr) {
			this.getView().setVisible(isShow, new String[]{btn});
		}
	}

	public static final String SMALL_K = "smallk";
	public static final String SMALL_K_CALLBACK = "smallk_callback";

	/**
	 * 薪资明细结果表 页面加载，组装固定字段的列表列和show型的列表列
	 **/
	protected List<IListColumn> loadCalResultDetailInfo(List<IListColumn> columns) {
		// The result follows a fixed order: the original first column, the template's fixed
		// columns, the two operation columns, the remaining template list items, the dynamic
		// salary item columns, the hidden currency column, and the hidden calculation status
		// column.
		List<IListColumn> newColumns = new ArrayList(10);

		// 保留原列表的第一列
		newColumns.add(columns.get(0));
		// 从缓存中取模板
		ISWCAppCache appCache = SWCAppCache.get("hsas_calresulttpl_appcache");
		// The template ID is read from an app-level cache keyed by this page's ID; doSwitchTpl
		// writes that entry for a newly opened page before showing it.
		String pageId = getView().getPageId();
		String calResultTplId = appCache.get(pageId + "_calResultTplCache", String.class);

		// Without a template, the list shows only its original first column.
		if (SWCStringUtils.isEmpty(calResultTplId)) {
			return newColumns;
		}
		SalaryDetailResultListHelper helper = new SalaryDetailResultListHelper();

		// 根据模板的ID，获取当前模板中固定显示项
		Map<String, String> calPersonListInfo = helper.getCalPersonListInfo(Long.valueOf(calResultTplId), getView());

		// 2.添加模板中的固定列
		Map<String, String> fixedCloumMap = helper.getFixedCloum();
		String columnKey = null;
		String columnName = null;
		String columnAlias = null;
		// seq is the display position handed to createListColumn and starts at 1 for the first
		// fixed column.
		int seq = 1;
		for (Map.Entry<String, String> entry : fixedCloumMap.entrySet()) {
			columnKey = entry.getKey();
			columnName = entry.getValue();
			// An alias set in the template replaces the helper's default caption. For example, an
			// alias "Staff No." for a fixed key shows "Staff No." in place of the default name.
			columnAlias = calPersonListInfo.get(columnKey);
			if (!SWCStringUtils.isEmpty(columnAlias)) {
				columnName = columnAlias;
			}
			ListColumn newColumn = helper.createListColumn(columnKey, columnName, seq);
			newColumn.setFixed(true);
			newColumns.add(newColumn);
			seq++;
		}


		// 3.添加固定列 详细结果和标记
		// --固定设置 详细结果
		String caption = ResManager.loadKDString("详细结果", "AbstractCalPersonListViewBasePlugin_11", "swc-hsas-formplugin", new Object[0]);
		// The operation key must exist as an operation on the hsas_calperson form, because
		// createOpreationColum reads its name from the form metadata.
		IListColumn viewDetailColumn = this.createOpreationColum("viewdetailresult", caption, "donothing_viewcalresultform");
		viewDetailColumn.setFixed(true);
		newColumns.add(viewDetailColumn);

		// seq also advances past each operation column even though they take no seq, so later
		// template columns are numbered after them. With three fixed columns, seq goes 4, then 5,
		// then 6 before the item loop.
		++seq;

		caption = ResManager.loadKDString("标记", "AbstractCalPersonListViewBasePlugin_12", "swc-hsas-formplugin", new Object[0]);
		viewDetailColumn = this.createOpreationColum("calpersonmark", caption, "viewcalpersonmark");
		viewDetailColumn.setFixed(true);
		newColumns.add(viewDetailColumn);

		++seq;

		// 4.添加薪资项目列
		for (Map.Entry<String, String> entry : calPersonListInfo.entrySet()) {
			String fieldId = (String) entry.getKey();
			// Template list items that are also fixed columns are already present, so they are
			// skipped to avoid a duplicate column.
			if (fixedCloumMap.containsKey(fieldId)) {
				continue;
			}
			String fieldName = (String) entry.getValue();
			ListColumn newColumn = helper.createListColumn(fieldId, fieldName, seq);
			newColumn.setFixed(false);
			newColumns.add(newColumn);
			seq++;
		}

		// 5.动态添加模板中薪资项目的列
		Long calTaskId = (Long) getView().getFormShowParameter().getCustomParam("payrolltaskdataid");
		Map<String, Map<String, Object>> calResultTplInfo = helper.getCalResultTplInfo(Long.valueOf(calResultTplId), getView(), calTaskId);

		// With no salary items, the method returns before the currency and status columns are
		// added.
		if (calResultTplInfo == null || calResultTplInfo.size() == 0) {
			return newColumns;
		}
		addItemColum(calResultTplInfo, newColumns);

		// 6.添加币别
		log.info("loadCalResultDetailInfo add currency!!!!");
		// The currency column is hidden; it exists so that the currency property added in
		// addCurrencyProp has a bound column.
		this.addCurrencyColum(newColumns);

		// 7.追加隐藏的计算状态列
		if (columns.size() >= 5) {
			IListColumn calStatusColumn = columns.get(4);
			calStatusColumn.setVisible(0);
			newColumns.add(calStatusColumn);
		}

		return newColumns;

	}

	/**
	 * 动态添加币别的薪资项目列
	 *
	 * @param columns
	 */
	private void addCurrencyColum(List<IListColumn> columns) {
		// The key and list field key both equal CURRENCY_KEY so the column binds to the property
		// of the same name.
		ListColumn currencyColumn = new ListColumn();
		String currencyName = ResManager.loadKDString("薪资明细结果表_币别", "AbstractCalPersonListViewBasePlugin_9", "swc-hsas-formplugin", new Object[0]);
		currencyColumn.setCaption(new LocaleString(currencyName));
		currencyColumn.setKey(CURRENCY_KEY);
		currencyColumn.setListFieldKey(CURRENCY_KEY);

		// A visibility value of 0 hides the column while keeping it bound.
		currencyColumn.setVisible(0);
		columns.add(currencyColumn);
	}

	/**
	 * 动态添加模板中薪资项目展示列
	 *
	 * @param calResultTplInfo
	 * @param columns
	 */
	private void addItemColum(Map<String, Map<String, Object>> calResultTplInfo, List<IListColumn> columns) {

		// The map values are copied into a list so they can be sorted by the template's "seq".
		List<Map<String, Object>> calResultTplList = new ArrayList<>(10);
		for (Map<String, Object> calResultTplObj : calResultTplInfo.values()) {
			calResultTplList.add(calResultTplObj);
		}
		Collections.sort(calResultTplList, new Comparator<Map<String, Object>>() {
			//按照模板顺序排序
			@Override
			public int compare(Map<String, Object> o1, Map<String, Object> o2) {
				// "seq" must be an Integer in every item map; a missing value fails on unboxing.
				int seq1 = (int) o1.get("seq");
				int seq2 = (int) o2.get("seq");
				return seq1 - seq2;
			}
		});


		String name = "";
		String columnKey = "";

		for (Map<String, Object> itemMap : calResultTplList) {
			String uniqueCode = (String) itemMap.get("uniquecode");
			name = (String) itemMap.get("name");
			String dataType = (String) itemMap.get("dataType");
			// The column key is the unique code with underscores removed and lowercased; for
			// example "SI_Abc_1" becomes "siabc1". addItemProp and getSummaryFieldList derive keys
			// the same way, which is what binds each column to its property.
			columnKey = uniqueCode.replace("_", "").toLowerCase();
			// The column type is chosen from the item's "dataType" entry. NUM and AMOUNT become
			// decimal columns that show zeros and carry the summary type. Every other value
			// becomes a plain text column.
			if (SWCShowType.NUM.getCode().equals(dataType)) {
				DecimalListColumn decimalCol = new DecimalListColumn();
				decimalCol.setCaption(new LocaleString(name));
				decimalCol.setKey(columnKey);
				decimalCol.setListFieldKey(columnKey);
				decimalCol.setZeroShow(true);
				decimalCol.setSummary(summaryType);
				// Only items whose unique code starts with "SI_" or "SL_", ignoring case, get a
				// tooltip.
				if (SWCStringUtils.startsWithIgnoreCase(uniqueCode, "SI_") || SWCStringUtils.startsWithIgnoreCase(uniqueCode, "SL_")) {
					Tips ctlTips = new Tips();
					setSalaryTips(ctlTips, name, itemMap);
					decimalCol.setCtlTips(ctlTips);
				}
				columns.add(decimalCol);
			} else if (SWCShowType.AMOUNT.getCode().equals(dataType)) {
				DecimalListColumn decimalCol = new DecimalListColumn();
				decimalCol.setCaption(new LocaleString(name));
				decimalCol.setKey(columnKey);
				decimalCol.setListFieldKey(columnKey);
				decimalCol.setZeroShow(true);
				decimalCol.setSummary(summaryType);
				if (SWCStringUtils.startsWithIgnoreCase(uniqueCode, "SI_") || SWCStringUtils.startsWithIgnoreCase(uniqueCode, "SL_")) {
					Tips ctlTips = new Tips();
					setSalaryTips(ctlTips, name, itemMap);
					decimalCol.setCtlTips(ctlTips);
				}
				columns.add(decimalCol);
			} else {
				ListColumn column = new ListColumn();
				column.setCaption(new LocaleString(name));
				column.setKey(columnKey);
				column.setListFieldKey(columnKey);
				if (SWCStringUtils.startsWithIgnoreCase(uniqueCode, "SI_") || SWCStringUtils.startsWithIgnoreCase(uniqueCode, "SL_")) {
					Tips ctlTips = new Tips();
					setSalaryTips(ctlTips, name, itemMap);
					column.setCtlTips(ctlTips);
				}
				columns.add(column);
			}
		}

	}

	/**
	 * Fills a text tooltip titled with the item name. The content lists the data type and the
	 * payout flag, then extra lines for the total-salary and net-salary flags only when those
	 * flags are set.
	 */
	private void setSalaryTips(Tips ctlTips, String tipTitle, Map<String, Object> itemMap) {
		ctlTips.setType("text");
		ctlTips.setTitle(new LocaleString(tipTitle));
		// "ispayoutitem", "istotalsalary" and "isnetsalary" must be present in itemMap;
		// MapUtils.getBoolean returns null for a missing key, and unboxing that null fails.
		boolean ispayoutitem = MapUtils.getBoolean(itemMap, "ispayoutitem");
		String dataTypeName = MapUtils.getString(itemMap, "dataTypeName");
		boolean isTotalSalaryItem = MapUtils.getBoolean(itemMap, "istotalsalary");
		boolean isNetSalaryItem = MapUtils.getBoolean(itemMap, "isnetsalary");
		MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType("hsbs_salaryitem");
		MainEntityType calRuleEntityType = EntityMetadataCache.getDataEntityType("hsas_calrule");

		// The labels come from the display names of properties on hsbs_salaryitem, so they follow
		// the metadata's language. A payout item of type Amount yields "<datatype
		// label>:Amount\n<payout label>:是".
		String tipsContent = String.format("%s:%s\n%s:%s"
				, mainEntityType.getProperty("datatype").getDisplayName().getLocaleValue()
				, dataTypeName
				, mainEntityType.getProperty("ispayoutitem").getDisplayName().getLocaleValue()
				, ispayoutitem ? ResManager.loadKDString("是", "AbstractCalPersonListViewBasePlugin_1", "swc-hsas-formplugin", new Object[0]) : ResManager.loadKDString("否", "AbstractCalPersonListViewBasePlugin_2", "swc-hsas-formplugin", new Object[0]));
		// The total-salary and net-salary lines take their labels from hsas_calrule properties and
		// are appended only for "是", with no "否" line.
		if (isTotalSalaryItem) {

			tipsContent += String.format(
					"\n%s:%s"
					, calRuleEntityType.getProperty("totalsalary").getDisplayName().getLocaleValue()
					, ResManager.loadKDString("是", "AbstractCalPersonListViewBasePlugin_1", "swc-hsas-formplugin", new Object[0]));
		}

		if (isNetSalaryItem) {
			tipsContent += String.format(
					"\n%s:%s"
					, calRuleEntityType.getProperty("netsalary").getDisplayName().getLocaleValue()
					, ResManager.loadKDString("是", "AbstractCalPersonListViewBasePlugin_1", "swc-hsas-formplugin", new Object[0]));

		}
		ctlTips.setContent(new LocaleString(tipsContent));
	}


	/**
	 * Returns a clone of the cached hsas_calperson type with dynamic properties added to the
	 * clone. It also stores the template map, task ID and view for the data provider.
	 */
	protected MainEntityType getEntityType() {

		MainEntityType mainType = EntityMetadataCache.getDataEntityType("hsas_calperson");
		MainEntityType mainEntityType = null;
		try {
			mainEntityType = (MainEntityType) mainType.clone();
		} catch (CloneNotSupportedException e) {
			log.error("getNewEntityType: ", e);
		}

		// If cloning fails, the cached type is returned as is, with no dynamic properties.
		if (mainEntityType == null) {
			return mainType;
		}


		// 1.获取动态属性

		ISWCAppCache appCache = SWCAppCache.get("hsas_calresulttpl_appcache");
		String pageId = getView().getPageId();
		String calResultTplId = appCache.get(pageId + "_calResultTplCache", String.class);
		// Without a template, the only change is to the calculation status combo items.
		if (SWCStringUtils.isEmpty(calResultTplId)) {
			calStatusComboProp(mainEntityType);
			return mainEntityType;
		}


		// The task ID is saved in a field so that the data provider, which has no view access of
		// its own, can pass it to the service.
		Long calTaskId = (Long) getView().getFormShowParameter().getCustomParam("payrolltaskdataid");
		this.calTaskId = calTaskId;
		long startTime = System.currentTimeMillis();
		SalaryDetailResultListHelper helper = new SalaryDetailResultListHelper();
		Map<String, Map<String, Object>> calResultTplInfo = helper.getCalResultTplInfo(Long.valueOf(calResultTplId), getView(), calTaskId);

		long endTime = System.currentTimeMillis();
		log.info("0511 getEntityType getCalResultTplInfo use time:" + (endTime - startTime));
		// An empty template returns before the shared fields are set, so the data provider then
		// passes rows through unchanged.
		if (calResultTplInfo == null || calResultTplInfo.size() == 0) {
			return mainEntityType;
		}
		this.calResultTplMap = calResultTplInfo;
		this.pageView = getView();

		startTime = System.currentTimeMillis();
		// The property names added here must match the column keys built in addItemColum.
		this.addItemProp(calResultTplInfo, mainEntityType); // 动态添加薪资项目
		endTime = System.currentTimeMillis();
		log.info("0511 getEntityType addItemProp use time:" + (endTime - startTime));

		// 2.获取币别
		log.info("getEntityType add currency!");
		this.addCurrencyProp(mainEntityType); // 动态添加币别
		return mainEntityType;
	}

	/**
	 * Sets the calstatus combo items from a shared default list and fills that list from uncached
	 * metadata the first time it is empty. When tax calculation is off for the task, the four
	 * tax-related states are then removed.
	 */
	private void calStatusComboProp(MainEntityType mainEntityType) {
		// 计算状态下拉项取缓存的默认值，缓存为空时从元数据初始化
		List<ValueMapItem> calStatusDefault = CalPersonStatusDefault.getCalStatusValueMapItems();
		ComboProp comboProp = (BillStatusProp) mainEntityType.getProperty("calstatus");
		if (calStatusDefault == null || calStatusDefault.isEmpty()) {
			ComboProp property = (ComboProp) EntityMetadataCache.getDataEntityTypeNoCache("hsas_calperson").getProperty("calstatus");
			List<ValueMapItem> getCalStatusValueMapItems = property.getComboItems();
			List<ValueMapItem> defaultItems = new ArrayList<>(getCalStatusValueMapItems);
			CalPersonStatusDefault.setCalStatusValueMapItems(defaultItems);
		}
		// The items are copied into a new list so that the removeIf below changes only this
		// property's items, not the shared default list.
		List<ValueMapItem> valueMapItems = new ArrayList<>(CalPersonStatusDefault.getCalStatusValueMapItems());

		comboProp.setComboItems(valueMapItems);
		Long calTaskId = (Long) getView().getFormShowParameter().getCustomParam("payrolltaskdataid");
		boolean enableTax = TaxCalServiceHelper.getTaxCalEnableStatusByTaskId(calTaskId);
		if (!enableTax) {
			// Removes the PUSHTAX_ERROR, PRECAL_CALED, TAXCAL_ERROR and PULLTAX_ERROR states by
			// value.
			comboProp.getComboItems().removeIf(item -> SWCStringUtils.equals(item.getValue(), CalStateEnum.PUSHTAX_ERROR.getCode()) || SWCStringUtils.equals(item.getValue(), CalStateEnum.PRECAL_CALED.getCode())
					|| SWCStringUtils.equals(item.getValue(), CalStateEnum.TAXCAL_ERROR.getCode()) || SWCStringUtils.equals(item.getValue(), CalStateEnum.PULLTAX_ERROR.getCode()));

		}
	}

	/**
	 * 动态添加币别属性
	 *
	 * @param mainEntityType
	 */
	protected void addCurrencyProp(DynamicObjectType mainEntityType) {
		// 2.添加币别
		int index = mainEntityType.getProperties().size();
		// The currency property refers to bd_currency base data, and its name is the CURRENCY_KEY
		// that amount fields name as their control property.
		CurrencyProp currencyProp = new CurrencyProp();
		currencyProp.setName(CURRENCY_KEY);
		String currencyName = ResManager.loadKDString("薪资明细结果表_币别", "AbstractCalPersonListViewBasePlugin_9", "swc-hsas-formplugin", new Object[0]);
		currencyProp.setDisplayName(new LocaleString(currencyName));
		currencyProp.setBaseEntityId("bd_currency");
		currencyProp.setComplexType(EntityMetadataCache.getDataEntityType("bd_currency"));
		// The reference ID property gets an ordinal one past the property count read beforehand.
		// With 40 properties, the ordinal is 41.
		index++;
		LongProp longProp = new LongProp();

		// The ID property is named CURRENCY_KEY + "_id" and aliased to the "Fid" column.
		longProp.setName(CURRENCY_KEY + "_id");
		LocaleString displayName = new LocaleString();
		displayName.setLocaleValue(currencyName);
		longProp.setDisplayName(displayName);
		longProp.setAlias("Fid");
		longProp.setOrdinal(index);

		currencyProp.setRefIdProp(longProp);

		mainEntityType.addProperty(currencyProp);
	}

	/**
	 * 动态添加薪资项目属性
	 */
	protected void addItemProp(Map<String, Map<String, Object>> calResultTplInfo, DynamicObjectType mainEntityType) {


		// Items are added in template "seq" order, the same order addItemColum uses for columns.
		List<Map<String, Object>> calResultTplList = new ArrayList<>(10);
		for (Map<String, Object> calResultTplObj : calResultTplInfo.values()) {
			calResultTplList.add(calResultTplObj);
		}
		Collections.sort(calResultTplList, new Comparator<Map<String, Object>>() {
			//按照模板顺序排序
			@Override
			public int compare(Map<String, Object> o1, Map<String, Object> o2) {
				int seq1 = (int) o1.get("seq");
				int seq2 = (int) o2.get("seq");
				return seq1 - seq2;
			}
		});
		String uniqueCode;
		for (Map<String, Object> itemMap : calResultTplList) {
			// Length and scale default to 0 when the template gives none, so a text item without
			// "dataLength" gets a maximum length of 0.
			int dataLength = 0;
			int scale = 0;
			uniqueCode = (String) itemMap.get("uniquecode");
			String name = (String) itemMap.get("name");
			String showType = (String) itemMap.get("showType");
			if (itemMap.get("dataLength") != null) {
				dataLength = (Integer) itemMap.get("dataLength");
			}
			if (itemMap.get("scale") != null) {
				scale = (Integer) itemMap.get("scale");
			}

			String columnKey = uniqueCode.replace("_", "").toLowerCase();
			// The property type is chosen from "showType": TEXT, NUM, DATE or AMOUNT. Any other
			// value adds no property.
			if (SWCShowType.TEXT.getCode().equals(showType)) {
				TextProp property = new TextProp();
				property.setName(columnKey);
				property.setDisplayName(new LocaleString(name));
				property.setMaxLenth(dataLength);
				mainEntityType.addProperty(property);
			} else if (SWCShowType.NUM.getCode().equals(showType)) {
				DecimalProp property = new DecimalProp();
				property.setName(columnKey);
				property.setDisplayName(new LocaleString(name));
				// Precision 23 with the template's scale. For example, scale 2 allows values up to
				// 21 integer digits.
				property.setPrecision(23);
				property.setScale(scale);
				property.setZeroShow(true);
				property.setEnableNull(true);
				// The summary setting on the property uses the column key as both field ID and
				// key, so list totals line up with the column.
				SummaryToField summaryToField = new SummaryToField();
				summaryToField.setFieldId(columnKey);
				summaryToField.setFieldKey(columnKey);
				summaryToField.setFieldName(name);
				summaryToField.setSumType(summaryType);
				property.setSummaryToField(summaryToField);
				mainEntityType.addProperty(property);
			} else if (SWCShowType.DATE.getCode().equals(showType)) {
				DateProp property = new DateProp();
				property.setName(columnKey);
				property.setDisplayName(new LocaleString(name));

				mainEntityType.addProperty(property);
			} else if (SWCShowType.AMOUNT.getCode().equals(showType)) {

				AmountProp property = new AmountProp();
				property.setName(columnKey);
				property.setDisplayName(new LocaleString(name));
				property.setPrecision(23);
				property.setScale(scale);
				property.setZeroShow(true);
				property.setEnableNull(true);
				// Amount values are formatted by the currency held in the CURRENCY_KEY property of
				// the same row.
				property.setControlPropName(CURRENCY_KEY);
				property.setSysField(true);
				SummaryToField summaryToField = new SummaryToField();
				summaryToField.setFieldId(columnKey);
				summaryToField.setFieldKey(columnKey);
				summaryToField.setFieldName(name);
				summaryToField.setSumType(summaryType);
				property.setSummaryToField(summaryToField);
				mainEntityType.addProperty(property);

			}
		}
	}

	/**
	 * Created once per plugin instance; later createBillList calls return this same control.
	 */
	private SalaryDetailResultEntityTypeBillList billList;

	/**
	 * 创建Billist,并替换底座上的BillList
	 *
	 * @return
	 */
	protected BillList createBillList(String key) {

		// The first call builds the entity type, which also sets the shared template fields; later
		// calls reuse the existing control and key.
		if (billList != null) {
			return billList;
		}
		long startTime = System.currentTimeMillis();
		billList = new SalaryDetailResultEntityTypeBillList(getEntityType());
		billList.setKey(key);

		billList.setEntityId("hsas_calperson");
		long endTime = System.currentTimeMillis();
		log.info("0511 createBillList getEntityType use time:" + (endTime - startTime));


		// The view must be a ListView, because its bill form ID and the view itself are handed to
		// the new control.
		ListView listView = (ListView) getView();
		billList.setBillFormId(listView.getBillFormId());
		billList.setView(listView);

		startTime = System.currentTimeMillis();
		ListView view = (ListView) getView();
		Container rootControl = (Container) view.getRootControl();
		// The new control has to sit in the control tree under the key so that the form routes
		// list events to it.
		replaceBillList(rootControl.getItems(), billList);
		endTime = System.currentTimeMillis();
		log.info("0511 createBillList replaceBillList use time:" + (endTime - startTime));
		return billList;
	}

	/**
	 * 将底座的list List控件替换成页面的List控件
	 *
	 * @param items
	 * @param billList
	 */
	private void replaceBillList(List<Control> items, Control billList) {
		// 递归查找同key控件并替换
		for (int i = 0; i < items.size(); i++) {
			// Controls match by key. Containers are searched recursively; a match stops the loop
			// at its own level, while enclosing levels keep scanning their remaining items.
			Control control = items.get(i);
			if (control.getKey().equals(billList.getKey())) {
				items.set(i, billList);
				return;
			} else if (control instanceof Container) {
				replaceBillList(((Container) control).getItems(), billList);
			}
		}
	}

	/**
	 * 切换模板按钮
	 */
	public void switchTemplete(BeforeDoOperationEventArgs args) {

		// 获取表单传入的参数 核算任务数据ID
		Long calTaskId = (Long) getView().getFormShowParameter().getCustomParam("payrolltaskdataid");

		// The template count for the task decides the path. None or exactly one shows a tip and
		// cancels the operation. Only two or more lead to the lookup.
		DynamicObjectCollection calResultTplInfos = SalaryDetailResultListHelper.getCalResultTplInfo(calTaskId);
		if (calResultTplInfos == null || calResultTplInfos.size() == 0) {
			String msg = ResManager.loadKDString("当前薪资核算组未设置薪资明细结果模板！", "AbstractCalPersonListViewBasePlugin_3", "swc-hsas-formplugin", new Object[0]);
			this.getView().showTipNotification(msg);
			args.setCancel(true);
			return;
		}
		if (calResultTplInfos.size() == 1) {
			String msg = ResManager.loadKDString("该模板为当前薪资核算组唯一模板。", "AbstractCalPersonListViewBasePlugin_10", "swc-hsas-formplugin", new Object[0]);
			this.getView().showTipNotification(msg);
			args.setCancel(true);
			return;
		}


		SalaryDetailResultListHelper helper = new SalaryDetailResultListHelper();
		DynamicObject taskInfo = helper.getTaskInfo(calTaskId);
		// The payroll group is resolved from the group version on the task, and its templates are
		// checked again before the lookup opens.
		long payRollGroupVid = taskInfo.getLong("payrollgroupv.id");
		long payRollGroupId = helper.getPayGroupIdByVid(payRollGroupVid);
		DynamicObjectCollection calResultTpls = helper.getCalResultTpl(payRollGroupId);
		if (calResultTpls == null || calResultTpls.size() == 0) {
			String msg = ResManager.loadKDString("当前薪资核算组未设置薪资明细结果模板!", "AbstractCalPersonListViewBasePlugin_3", "swc-hsas-formplugin", new Object[0]);
			this.getView().showTipNotification(msg);
			args.setCancel(true);
			return;
		}

		// 选择模板显示F7
		QFilter filter = new QFilter("payrollgroups.fbasedataid_id", "=", payRollGroupId);
		filter.and("bsed", "<=", SWCDateTimeUtils.getDateWithoutMinTs(new Date()));// 生效日期不晚于今天
		filter.and("status", "=", "C");// 已审核
		filter.and("enable", "=", "1");// 已启用

		List<QFilter> filters = new ArrayList<>();

		filters.add(filter);

		ListShowParameter showParameter = new ListShowParameter();
		showParameter.setBillFormId("hsas_calresulttpl");
		showParameter.setFormId("bos_listf7");
		showParameter.getOpenStyle().setShowType(ShowType.Modal);

		showParameter.setCaption(ResManager.loadKDString("选择模板", "AbstractCalPersonListViewBasePlugin_4", "swc-hsas-formplugin", new Object[0]));
		showParameter.setListFilterParameter(new ListFilterParameter(filters, null));
		showParameter.setHasRight(true);

		StyleCss styleCss = new StyleCss();
		styleCss.setWidth("960px");
		styleCss.setHeight("580px");
		showParameter.getOpenStyle().setInlineStyleCss(styleCss);
		showParameter.setLookUp(true);
		// 不允许多选
		showParameter.setMultiSelect(false);
		showParameter.setShowTitle(false);

		// The selected template comes back through a close callback named "closeSwitchTpl" on this
		// plugin.
		showParameter.setCloseCallBack(new CloseCallBack(this, "closeSwitchTpl"));

		// 获取到cacha 中记录的模板id
		ISWCAppCache appCache = SWCAppCache.get("hsas_calresulttpl_appcache");
		String pageId = this.getView().getPageId();
		// The template cached for this page is preselected in the lookup.
		Long selectedId = appCache.get(pageId + "_calResultTplCache", Long.class);
		showParameter.setSelectedRow(selectedId);
		getView().showForm(showParameter);
	}

	/**
	 * 模板切换后的回调函数，打开新的明细结果页面并且缓存模板id
	 *
	 * @param calResultTplId
	 */
	public void doSwitchTpl(Long calResultTplId) {
		// Opens a new detail result page for the chosen template and closes the current one.
		// Nothing happens if the helper returns no show parameter.
		Long calTaskId = (Long) getView().getFormShowParameter().getCustomParam("payrolltaskdataid");
		SalaryDetailResultListHelper helper = new SalaryDetailResultListHelper();
		FormShowParameter showParameter = helper.getCalTableListForm(getView().getPageId(), calTaskId, calResultTplId);

		if (showParameter == null) {
			return;
		}
		// 在cache中记录新页面的模板id
		ISWCAppCache appCache = SWCAppCache.get("hsas_calresulttpl_appcache");
		// The template ID is cached under the new page's ID before the form is shown, so that
		// page's getEntityType and column loading can find it.
		String pageId = showParameter.getPageId();
		appCache.put(pageId + "_calResultTplCache", calResultTplId);
		showParameter.setCaption(ResManager.loadKDString("薪资明细结果", "AbstractCalPersonListViewBasePlugin_5", "swc-hsas-formplugin", new Object[0]));
		showParameter.setCustomParam("pageType", "salaryDetailResultPage");// 薪资明细结果表页面
		getView().showForm(showParameter);
		//  关闭原来的页面
		getView().close();

	}

	/**
	 * 自定义的加载数据类
	 */
	public class CalDetailResultLoadDataImpl extends ListDataProvider {

		/**
		 * Created by the plugin; it reads the outer instance's template map, task ID and view.
		 */
		public CalDetailResultLoadDataImpl() {
		}

		/**
		 * @param start
		 * @param limit
		 * @return
		 */
		public DynamicObjectCollection getData(int start, int limit) {
			// Loads the page of rows with the base query, then adds the template's dynamic fields
			// to them.
			DynamicObjectCollection calResultDatas = super.getData(start, limit);

			if (AbstractCalPersonListViewBasePlugin.this.calResultTplMap == null
					|| AbstractCalPersonListViewBasePlugin.this.calResultTplMap.size() == 0) {
				return calResultDatas;
			}

			// The item and currency properties are also added to the loaded collection's type, so
			// the rows can hold the values the service writes.
			AbstractCalPersonListViewBasePlugin.this.addItemProp(AbstractCalPersonListViewBasePlugin.this.calResultTplMap, calResultDatas.getDynamicObjectType());

			log.info("getData add currency!!");
			AbstractCalPersonListViewBasePlugin.this.addCurrencyProp(calResultDatas.getDynamicObjectType());

			SWCPageCache pageCache = new SWCPageCache(AbstractCalPersonListViewBasePlugin.this.pageView);
			// The flag may be null before the user first toggles currency; it is passed on
			// unchanged.
			Boolean showCurrency = pageCache.get(SHOW_CURRENCY, Boolean.class);

			SalaryDetailResultListService service = new SalaryDetailResultListService();
			service.getCalResultItemData(calResultDatas, AbstractCalPersonListViewBasePlugin.this.calResultTplMap,
					AbstractCalPersonListViewBasePlugin.this.calTaskId, CURRENCY_KEY, showCurrency);

			// After filling the values, only amount items are registered as sum fields on the
			// query.
			List<ListField> summaryFieldList = AbstractCalPersonListViewBasePlugin.this.getSummaryFieldList(AbstractCalPersonListViewBasePlugin.this.calResultTplMap);

			getQueryBuilder().setSumFields(summaryFieldList);

			return calResultDatas;
		}

		/**
		 * 获取汇总结果，首次计算后缓存
		 *
		 * @return
		 */
		public List<SummaryResult> getSummaryResults() {

			// Totals come from the base summary results, adjusted by the service from the
			// calculation results for the task and template.
			SalaryDetailResultListService service = new SalaryDetailResultListService();
			SWCPageCache pageCache = new SWCPageCache(AbstractCalPersonListViewBasePlugin.this.pageView);
			// Once cached, the list is returned without recomputing, even when filters change.
			if (AbstractCalPersonListViewBasePlugin.this.cacheSummaryResultList != null) {
				return AbstractCalPersonListViewBasePlugin.this.cacheSummaryResultList;
			}
			Boolean showCurrency = pageCache.get(SHOW_CURRENCY, Boolean.class);
			List<SummaryResult> summaryResultList = super.getSummaryResults();
			service.getAmountFieldTotalValueByCalResult(AbstractCalPersonListViewBasePlugin.this.calTaskId, AbstractCalPersonListViewBasePlugin.this.calResultTplMap, summaryResultList, showCurrency);
			AbstractCalPersonListViewBasePlugin.this.cacheSummaryResultList = summaryResultList;
			return summaryResultList;
		}

	}

	/**
	 * 根据模板，获取需要统计的薪资项
	 *
	 * @param calResultTplInfo
	 * @return
	 */
	protected List<ListField> getSummaryFieldList(Map<String, Map<String, Object>> calResultTplInfo) {

		// Returns one summary field per AMOUNT item, in template order, with keys derived like the
		// column keys. NUM items are not included.
		List<ListField> summaryFieldList = new ArrayList<>(10);
		List<Map<String, Object>> calResultTplList = new ArrayList<>(10);
		for (Map<String, Object> calResultTplObj : calResultTplInfo.values()) {
			calResultTplList.add(calResultTplObj);
		}
		Collections.sort(calResultTplList, new Comparator<Map<String, Object>>() {
			//按照模板中的顺序排序
			@Override
			public int compare(Map<String, Object> o1, Map<String, Object> o2) {
				int seq1 = (int) o1.get("seq");
				int seq2 = (int) o2.get("seq");
				return seq1 - seq2;
			}
		});
		for (Map<String, Object> itemMap : calResultTplList) {

			String uniqueCode = (String) itemMap.get("uniquecode");

			String showType = (String) itemMap.get("showType");

			String columnKey = uniqueCode.replace("_", "").toLowerCase();
			if (SWCShowType.AMOUNT.getCode().equals(showType)) {
				ListField field = new ListField();
				field.setKey(columnKey);
				field.setSummary(summaryType);
				summaryFieldList.add(field);
			}
		}

		return summaryFieldList;

	}

	/**
	 * 薪资核算人员 fastcal 过滤 查询参数
	 *
	 * @param calTaskId 核算任务ID
	 * @return 核算人员的过滤条件
	 */
	protected QFilter[] getQueryFilters(Long calTaskId, long[] selectRows) {
		// 获取过滤条件
		HSASCalListFilterParser parser = new HSASCalListFilterParser();
		// Reads the cached values of the filter container "filtercontainerap". Each of the scheme,
		// fast and custom groups defaults to an empty list when absent.
		FilterContainer filterContainer = (FilterContainer) this.getControl("filtercontainerap");
		Map<String, List<Map<String, List<Object>>>> filterValues = filterContainer.getCachedFilterValues().createMapFilterValues();
		// 获取常用过滤条件
		List<LinkedHashMap<String, List<Object>>> schemeFilter = new ArrayList<>();
		// 获取快速过滤条件
		List<LinkedHashMap<String, List<Object>>> fastFilter = new ArrayList<>();
		// 获取自定义过滤条件<常用+快速添加过滤共同构成自定义过滤>
		List<LinkedHashMap<String, List<Object>>> customFilter = new ArrayList<>();

		if (filterValues.get("schemefilter") != null) {
			// The cast goes through a raw List because the map's value type differs from what the
			// parser accepts.
			schemeFilter = (List<LinkedHashMap<String, List<Object>>>) (List) filterValues.get("schemefilter");
		}
		if (filterValues.get("fastfilter") != null) {
			fastFilter = (List<LinkedHashMap<String, List<Object>>>) (List) filterValues.get("fastfilter");
		}
		if (filterValues.get("customfilter") != null) {
			customFilter = (List<LinkedHashMap<String, List<Object>>>) (List) filterValues.get("customfilter");
		}
		QFilter[] sFilter = parser.parseSchemeFilter(schemeFilter);

		QFilter[] fFilter = parser.parseFastFilter(fastFilter);
		QFilter[] cFilter = parser.parseCustomFilter(customFilter);

		// Every filter starts from the task condition, so results never leave this task; data
		// permission rules are then added with and.
		QFilter filter = new QFilter("caltask.id", "=", calTaskId);
		//权限过滤
		List<QFilter> authorizedDataRuleQFilter = SWCPermissionServiceHelper.getAuthorizedDataRuleQFilter("/UHMBBGZQ65X", "hsas_calperson", "47150e89000000ac");
		if (authorizedDataRuleQFilter != null) {
			for (QFilter qFilter : authorizedDataRuleQFilter) {
				filter.and(qFilter);
			}
		}

		// The fast, custom and scheme conditions are combined onto the task filter in that order.
		filter = margeFilter(filter, fFilter);
		filter = margeFilter(filter, cFilter);
		filter = margeFilter(filter, sFilter);
		//选中行
		if (selectRows != null && selectRows.length > 0) {
			filter.and("id", "in", selectRows);
		}

		// Always returns a single combined filter.
		QFilter[] filters = {filter};
		return filters;
	}

	/**
	 * Combines all filters with and; a null array leaves filter unchanged, and a null starting
	 * filter takes the first element.
	 */
	private QFilter margeFilter(QFilter filter, QFilter[] filters) {
		if (filters != null) {
			for (QFilter qFilter : filters) {
				if (filter == null) {
					filter = qFilter;
				} else {
					filter = filter.and(qFilter);
				}
			}
		}
		return filter;
	}

	/**
	 * Shows an error and cancels the operation when the task from "payrolltaskdataid" no longer
	 * has a record. Returns whether the operation may continue.
	 */
	public boolean checkCalTaskExists(BeforeDoOperationEventArgs args) {
		Long calTaskId = (Long) getView().getFormShowParameter().getCustomParam("payrolltaskdataid");
		SalaryDetailResultListHelper helper = new SalaryDetailResultListHelper();
		DynamicObject taskInfo = helper.getTaskInfo(calTaskId);
		if (SWCObjectUtils.isEmpty(taskInfo)) {
			getView().showErrorNotification(ResManager.loadKDString("当前薪资核算任务已被删除，操作无法被执行",
					"AbstractCalPersonListViewBasePlugin_6", "swc-hsas-formplugin", new Object[0]));
			args.setCancel(true);
			return false;
		}
		return true;
	}

	public void delCacheCalPersonIds() {
		// Removes this page's cached person IDs, stored under the page ID plus
		// "_cacheCalPersonIds".
		SWCPageCache pageCache = new SWCPageCache(this.getView());
		pageCache.remove(getView().getPageId() + "_cacheCalPersonIds");
	}

	/**
	 * Sets the toggle label text to match the flag: "隐藏币别" when currency is shown, and "显示币别" when
	 * it is hidden or not yet set. It reads the cache through pageView, so getEntityType must
	 * already have loaded a template.
	 */
	protected void showCurrency() {
		SWCPageCache pageCache = new SWCPageCache(pageView);
		Boolean showCurrency = pageCache.get(SHOW_CURRENCY, Boolean.class);

		Label label = this.getControl(SHOW_CURRENCY);
		if (showCurrency == null) {
			label.setText(ResManager.loadKDString("显示币别", "AbstractCalPersonListViewBasePlugin_7", "swc-hsas-formplugin", new Object[0]));
			return;
		}

		if (showCurrency) {
			label.setText(ResManager.loadKDString("隐藏币别", "AbstractCalPersonListViewBasePlugin_8", "swc-hsas-formplugin", new Object[0]));
		} else {
			label.setText(ResManager.loadKDString("显示币别", "AbstractCalPersonListViewBasePlugin_7", "swc-hsas-formplugin", new Object[0]));
		}

	}

	/**
	 * Flips the currency flag in the page cache, treating an unset flag as false so the first call
	 * stores true, then refreshes the view so data and labels reload.
	 */
	protected void setShowCurrencyVal() {

		SWCPageCache pageCache = new SWCPageCache(pageView);
		Boolean showCurrency = pageCache.get(SHOW_CURRENCY, Boolean.class);
		if (showCurrency == null) {
			// 初始值 true 显示币别
			pageCache.put(SHOW_CURRENCY, true);
			//标签切换后更新页面
			getView().updateView();
			return;
		}

		if (showCurrency) {
			pageCache.put(SHOW_CURRENCY, false);

		} else {
			pageCache.put(SHOW_CURRENCY, true);

		}
		//标签切换后更新页面
		getView().updateView();
	}


	/**
	 * 创建 详细结果 和 标记 操作列
	 */
	private ListOperationColumn createOpreationColum(String key, String caption, String operateStr) {
		// Builds an operation column with a single visible item. Its display name comes from the
		// hsas_calperson form operation named by operateStr, and that operation must exist, since
		// the name is read from it unchecked.
		ListOperationColumn column = new ListOperationColumn();
		List<OperationColItem> items = new ArrayList(10);
		OperationColItem copyItem = new OperationColItem();
		FormOperate op = (FormOperate) FormMetadataCache.getFormOperation("hsas_calperson", operateStr);
		copyItem.setOperationName(op.getOperateName());
		copyItem.setOperationKey(operateStr);
		copyItem.setVisible(true);
		items.add(copyItem);
		column.setOperationColItems(items);
		column.setName(new LocaleString(caption));
		column.setCaption(new LocaleString(caption));
		// The field name and key are the same, so the list can address the column by either.
		column.setFieldName(key);
		column.setKey(key);
		return column;
	}

}
