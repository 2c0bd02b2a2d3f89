/*
 * Runs a trial data grade match in a pop-up form. It turns the parent form's condition and result
 * entry rows into typed fields, checks that the user filled every condition, and sends the values
 * to a remote calculation service together with grade rows and the parent's policies. Each dynamic
 * field key has the form condition-<type desc>-<item id> or result-<type desc>-<item id>. The same
 * key is rebuilt when registering model properties, laying out client and server controls,
 * creating edit controls and reading values, so every one of these steps must produce identical
 * keys. getEntityType registers the properties, loadCustomControlMetas and beforeBindData add the
 * controls, onGetControl binds the edits, and the calculate button fills the results.
 */
package kd.swc.hsas.formplugin.web.datagrade;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.TextProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.FieldTip;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.AmountEdit;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.DecimalEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.IntegerEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.commonfield.DateField;
import kd.bos.metadata.entity.commonfield.DecimalField;
import kd.bos.metadata.entity.commonfield.IntegerField;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.FieldAp;
import kd.swc.hsbp.business.datagrade.enums.DataGradeValueTypeEnum;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.hsbp.common.util.SWCMServiceUtils;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.formplugin.web.SWCDataBaseEdit;

/**
 * 数据匹配档案模拟试算插件
 *
 */
public class DataGradeCalPlugin extends SWCDataBaseEdit {

    /**
     * Key of the container that receives one generated input field per condition row. It is used
     * both as the id of the layout item sent to the client and when looking up the server-side
     * container.
     */
    private static final String CONDITION_AREA = "conditionarea";

    /**
     * Key of the container that receives one generated field per result row. createFieldAp locks
     * these fields, so the user cannot edit them and only setCalResult fills them.
     */
    private static final String RESULT_AREA = "resultarea";

    /**
     * Clicking this button runs simulationCal, which validates, calls the service and writes
     * results.
     */
    private static final String BTN_CAL = "btncal";

    /**
     * Clicking this button closes the pop-up without calculating.
     */
    private static final String BTN_CANCLE = "btncancel";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Only these two buttons get listeners; click() dispatches on their keys and ignores any
        // other source.
        addClickListeners(BTN_CAL, BTN_CANCLE);
    }

    /**
     * 加载布局数据
     */
    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs e) {
        // Builds the client-side layout from the custom parameters "conditionDatas" and
        // "resultDatas" of the show parameter. beforeBindData reads the parent model's entries
        // instead, so both sources should list the same items, or the client fields will not match
        // the server controls.
        FormShowParameter formShow = (FormShowParameter) e.getSource();
        DynamicObjectCollection conditionDatas = (DynamicObjectCollection) formShow.getCustomParam("conditionDatas");

        // 创建布局AP，返回给UI容器
        EntityMetadata entityMetadata =
            (EntityMetadata) MetadataDao.readRuntimeMeta(MetadataDao.getIdByNumber("hsas_datagradesimulacal", MetaCategory.Entity), MetaCategory.Entity);
        FlexPanelAp conditionAp = createDynamicConditionPanel(conditionDatas, entityMetadata);
        Map<String, Object> mapCondition = new HashMap<>(16);
        mapCondition.put("id", CONDITION_AREA);
        // The generated panel itself is dropped; only its child items are sent, under the existing
        // container's id, so they appear inside conditionarea.
        mapCondition.put("items", conditionAp.createControl().get("items"));
        e.getItems().add(mapCondition);

        // Same steps as for conditions, placing the locked result fields inside resultarea.
        DynamicObjectCollection resultDatas = (DynamicObjectCollection) formShow.getCustomParam("resultDatas");
        FlexPanelAp resultAp = createDynamicResultPanel(resultDatas, entityMetadata);
        Map<String, Object> mapResult = new HashMap<>(16);
        mapResult.put("id", RESULT_AREA);
        mapResult.put("items", resultAp.createControl().get("items"));
        e.getItems().add(mapResult);
    }

    /**
     * 获取实体类型
     */
    public void getEntityType(GetEntityTypeEventArgs e) {
        // Works on a clone of the original entity type, so the dynamic properties registered below
        // go only into the copy handed back with setNewEntityType. A clone failure is rethrown as
        // a KDException with code "getEntityType".
        MainEntityType oldMainType = (MainEntityType) e.getOriginalEntityType();
        MainEntityType newMainType = null;
        try {
            newMainType = (MainEntityType) oldMainType.clone();
        } catch (CloneNotSupportedException ex) {
            throw new KDException(ex, new ErrorCode("getEntityType", ex.getMessage()));
        }
        // 注入条件动态属性、规则动态属性
        // 条件
        registConditionDynamicProps(newMainType);
        // 规则
        registResultDynamicProps(newMainType);
        // Set only after both condition and result properties are registered, so every dynamic key
        // has a property before the model binds data.
        e.setNewEntityType(newMainType);
    }

    /**
     * Builds the server-side controls from the parent model's two entries. It copies the children
     * of a temporary runtime container into the real container, then indexes them so later lookups
     * by key reach the new controls.
     */
    @Override
    public void beforeBindData(EventObject e) {
        EntityMetadata entityMetadata =
            (EntityMetadata) MetadataDao.readRuntimeMeta(MetadataDao.getIdByNumber("hsas_datagradesimulacal", MetaCategory.Entity), MetaCategory.Entity);
        IDataModel model = this.getView().getParentView().getModel();
        // Reads the parent model rather than this form's model, because the condition and result
        // definitions live on the form that opened this pop-up.
        DynamicObjectCollection conditionDatas = model.getEntryEntity("conditionentryidentify");
        // 条件
        FlexPanelAp conditionAp = createDynamicConditionPanel(conditionDatas, entityMetadata);
        Container conditionContainer = this.getView().getControl(CONDITION_AREA);
        Container conditionContainerTmp = (Container) conditionAp.buildRuntimeControl();
        // Only the children are kept; the temporary container built from the panel is not used
        // again.
        conditionContainer.getItems().addAll(conditionContainerTmp.getItems());
        // Indexing must follow addAll, because it indexes the items present in the container at
        // that moment.
        this.getView().createControlIndex(conditionContainer.getItems());
        // 结果
        DynamicObjectCollection resultDatas = model.getEntryEntity("resultentryidentify");
        FlexPanelAp resultAp = createDynamicResultPanel(resultDatas, entityMetadata);
        Container resultContainer = this.getView().getControl(RESULT_AREA);
        Container retContainerTmp = (Container) resultAp.buildRuntimeControl();
        resultContainer.getItems().addAll(retContainerTmp.getItems());
        this.getView().createControlIndex(resultContainer.getItems());
    }

    /**
     * Called when the view needs a control object for a key. Condition and result keys share one
     * handler; any other key is left to default handling.
     */
    public void onGetControl(OnGetControlArgs e) {
        String key = e.getKey();
        if (key.startsWith("condition-")) {
            createGetControlByType(e, key);
        }
        if (key.startsWith("result-")) {
            createGetControlByType(e, key);
        }
    }

    /**
     * 控件标识格式：condition-值类型-所属项id 或 result-值类型-所属项id
     */
    private void createGetControlByType(OnGetControlArgs e, String key) {
        // Takes the value type as the text between the first and the last dash. For
        // "condition-T-1001", indexOf gives 9 and lastIndexOf gives 11, so substring(10, 11) is
        // "T". The item id must therefore contain no dash. A type matching none of the five
        // branches leaves the control unset.
        int dashPos = key.indexOf('-');
        if (dashPos != -1) {
            String valueType = key.substring(dashPos + 1, key.lastIndexOf('-'));
            if (SWCStringUtils.equals(valueType, DataGradeValueTypeEnum.TEXT.getDesc())) {
                FieldEdit textEdit = new TextEdit();
                setFieldEditControl(key, e, textEdit);
            } else if (SWCStringUtils.equals(valueType, DataGradeValueTypeEnum.INTEGER.getDesc())) {
                FieldEdit integerEdit = new IntegerEdit();
                setFieldEditControl(key, e, integerEdit);
            } else if (SWCStringUtils.equals(valueType, DataGradeValueTypeEnum.DECIMAL.getDesc())) {
                FieldEdit decimalEdit = new DecimalEdit();
                setFieldEditControl(key, e, decimalEdit);
            } else if (SWCStringUtils.equals(valueType, DataGradeValueTypeEnum.DATE.getDesc())) {
                FieldEdit dateEdit = new DateEdit();
                setFieldEditControl(key, e, dateEdit);
            } else if (SWCStringUtils.equals(valueType, DataGradeValueTypeEnum.AMOUNT.getDesc())) {
                FieldEdit amountEdit = new AmountEdit();
                setFieldEditControl(key, e, amountEdit);
            }
        }
    }

    /**
     * Binds an edit to this view and model as a flat field. The control key keeps its case, while
     * the field key is lower-cased, so the model value is looked up under the lower-cased form of
     * the key.
     */
    private void setFieldEditControl(String key, OnGetControlArgs e, FieldEdit edit) {
        edit.setFlatField(true);
        edit.setKey(key);
        edit.setView(this.getView());
        edit.setFieldKey(key.toLowerCase());
        edit.setModel(this.getView().getModel());
        e.setControl(edit);
    }

    /**
     * Calls super first so base-class click handling still runs, then acts on the two buttons.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        String clickedKey = source.getKey();
        switch (clickedKey) {
            case BTN_CANCLE:
                this.getView().close();
                break;
            case BTN_CAL:
                simulationCal();
                break;
            default:
                break;
        }
    }

    /**
     * 匹配试算
     */
    public void simulationCal() {
        // ------------------校验必有项是否必录---------------------
        IDataModel model = this.getView().getParentView().getModel();
        // Definitions, policies and result rows come from the parent model. The entered condition
        // values come from this form's model through the dynamic keys.
        DynamicObjectCollection conditionEntity = model.getEntryEntity("conditionentryidentify");
        // 存条件项id
        List<String> fieldIds = new ArrayList<>(10);
        List<String> fieldNames = new ArrayList<>(10);
        // Rebuilds each condition key exactly as registConditionDynamicProps does. fieldIds and
        // fieldNames stay index-aligned, so position i in one matches position i in the other.
        for (DynamicObject obj : conditionEntity) {
            String id = obj.getString("conditionid");
            DynamicObject valTypeObj = obj.getDynamicObject("conditionvaltype");
            String number = valTypeObj.getString("number");
            String valueType = getValueTypeDesc(number);
            id = "condition-" + valueType + '-' + id;
            fieldIds.add(id);
            OrmLocaleValue localName = (OrmLocaleValue) obj.get("conditionitemname");
            String fieldName = localName.getLocaleValue();
            fieldNames.add(fieldName);
        }

        List<String> nullIds = new ArrayList<>(10);
        List<String> nullNames = new ArrayList<>(10);
        // Each cast below must match the property class registered for that type: text is a
        // String, integer an Integer, date a Date, and amount and decimal a BigDecimal. A filled
        // field gets a success tip, which clears an error tip left by an earlier failed attempt.
        for (int i = 0; i < fieldIds.size(); i++) {
            String key = fieldIds.get(i);
            int dashPos = key.indexOf('-');
            if (dashPos != -1) {
                String valueType = key.substring(dashPos + 1, key.lastIndexOf('-'));
                if (SWCStringUtils.equals(valueType, DataGradeValueTypeEnum.TEXT.getDesc())) {
                    String value = (String) this.getModel().getValue(key);
                    if (SWCStringUtils.isEmpty(value)) {
                        nullIds.add(key);
                        nullNames.add(fieldNames.get(i));
                    } else {
                        getView().showFieldTip(showValidateTip(true, null, key));
                    }
                } else if (SWCStringUtils.equals(valueType, DataGradeValueTypeEnum.INTEGER.getDesc())) {
                    Integer value = (Integer) this.getModel().getValue(key);
                    if (SWCObjectUtils.isEmpty(value)) {
                        nullIds.add(key);
                        nullNames.add(fieldNames.get(i));
                    } else {
                        getView().showFieldTip(showValidateTip(true, null, key));
                    }
                } else if (SWCStringUtils.equals(valueType, DataGradeValueTypeEnum.DATE.getDesc())) {
                    Date value = (Date) this.getModel().getValue(key);
                    if (SWCObjectUtils.isEmpty(value)) {
                        nullIds.add(key);
                        nullNames.add(fieldNames.get(i));
                    } else {
                        getView().showFieldTip(showValidateTip(true, null, key));
                    }
                } else if (SWCStringUtils.equals(valueType, DataGradeValueTypeEnum.AMOUNT.getDesc()) || SWCStringUtils.equals(valueType, DataGradeValueTypeEnum.DECIMAL.getDesc())) {
                    BigDecimal value = (BigDecimal) this.getModel().getValue(key);
                    if (SWCObjectUtils.isEmpty(value)) {
                        nullIds.add(key);
                        nullNames.add(fieldNames.get(i));
                    } else {
                        getView().showFieldTip(showValidateTip(true, null, key));
                    }
                }
            }
        }
        // Reaching here means at least one condition is empty. Each empty field gets an error tip,
        // and the calculation stops before any service call.
        if (nullIds != null && nullIds.size() > 0) {
            String nullMsg = ResManager.loadKDString("值不能为空", "DataGradeCalPlugin_4", "swc-hsas-formplugin");
            StringBuilder sb = new StringBuilder(ResManager.loadKDString("请按要求填写：", "DataGradeCalPlugin_4", "swc-hsas-formplugin"));
            int count = nullIds.size();
            // Builds one "%s" slot per empty field, separated by '、'. For two empty fields named A
            // and B, the prefix plus "%s、%s" is formatted into the prefix plus "A、B".
            for (int i = 0; i < count; i++) {
                String key = nullIds.get(i);
                FieldTip referReportFieldTip = showValidateTip(false, nullMsg, key);
                this.getView().showFieldTip(referReportFieldTip);
                sb.append("%s");
                if (i != count - 1) {
                    sb.append('、');
                }
            }
            String msg = "";
            // Each branch passes exactly as many names as there are slots in the format string.
            if (count == 1) {
                msg = String.format(sb.toString(), nullNames.get(0));
            } else if (count == 2) {
                msg = String.format(sb.toString(), nullNames.get(0), nullNames.get(1));
            } else if (count == 3) {
                msg = String.format(sb.toString(), nullNames.get(0), nullNames.get(1), nullNames.get(2));
            } else if (count == 4) {
                msg = String.format(sb.toString(), nullNames.get(0), nullNames.get(1), nullNames.get(2), nullNames.get(3));
            } else if (count == 5) {
                msg = String.format(sb.toString(), nullNames.get(0), nullNames.get(1), nullNames.get(2), nullNames.get(3), nullNames.get(4));
            }
            getView().showTipNotification(msg);
            return;
        }
        Map<String, Object> params = new HashMap<>(16);
        // 获取数据值
        // 档案维度值
        SWCPageCache pageCache = new SWCPageCache(getView().getParentView());
        // The parent's page cache stores, under the parent's page id, the page id of a sub view.
        // That sub view's "entryentity" rows supply the grade data to match against.
        String subPageId = (String) pageCache.get(getView().getParentView().getPageId(), String.class);
        IFormView childView = getView().getView(subPageId);
        DynamicObjectCollection subEntryColl = childView.getModel().getEntryEntity("entryentity");
        List<Map<String, Object>> gradeDatas = getGradeList(subEntryColl);
        params.put("gradeDatas", gradeDatas);
        // 取出页面控件id，如：condition-值类型-所属项id
        params.put("conditionIds", fieldIds);
        // 根据控件id取模拟试算条件值
        Map<String, Object> conditionMap = new HashMap<>(fieldIds.size());
        for (String conditionId : fieldIds) {
            conditionMap.put(conditionId, getModel().getValue(conditionId));
        }
        params.put("conditionMap", conditionMap);

        // 失败策略
        String failPolicy = (String) model.getValue("failpolice");
        params.put("failpolice", failPolicy);

        // 超范围策略
        String beyondPolicy = (String) model.getValue("beyondpolicy");
        params.put("beyondpolicy", beyondPolicy);

        // 匹配方式
        String matchMethod = (String) model.getValue("matchmethod");
        params.put("matchmethod", matchMethod);

        DynamicObjectCollection resultColl = model.getEntryEntity("resultentryidentify");
        List<Map<String, Object>> resultDatas = getResultList(resultColl);
        params.put("resultDatas", resultDatas);

        // Rounding is sent only when chosen on the parent; otherwise params has no "dataround"
        // key.
        DynamicObject dataRound = (DynamicObject) model.getValue("dataround");
        if (!SWCObjectUtils.isEmpty(dataRound)) {
            String number = dataRound.getString("number");
            params.put("dataround", number);
        }

        // Calls the remote "calculation" method of IDataGradeCalService in "hscs", with params as
        // its single argument. The returned map goes straight to setCalResult.
        Map<String, Object> calResult = (Map<String, Object>) SWCMServiceUtils.invokeSWCService("hscs", "IDataGradeCalService", "calculation", new Object[] {params});
        setCalResult(calResult);
    }

    /**
     * A null or empty map changes nothing. The "result" entry picks one font color for all result
     * fields. "continueCal" also shows a warning and "stopCal" shows an error. For an unrecognised
     * outcome, ctrl stays empty but the values are still written.
     */
    public void setCalResult(Map<String, Object> resultDatas) {
        if (SWCObjectUtils.isEmpty(resultDatas)) {
            return;
        }
        Map<String, Object> ctrl = new HashMap<>(16);
        String result = (String) resultDatas.get("result");
        if (SWCStringUtils.equals(result, "success")) {
            ctrl.put("fc", "#1BA854");
        } else if (SWCStringUtils.equals(result, "continueCal")) {
            ctrl.put("fc", "#FF991C");
            getView().showTipNotification(ResManager.loadKDString("匹配失败，返回默认值。", "DataGradeCalPlugin_5", "swc-hsas-formplugin"));
        } else if (SWCStringUtils.equals(result, "stopCal")) {
            ctrl.put("fc", "#FB2323");
            getView().showErrorNotification(ResManager.loadKDString("匹配失败，停止计算。", "DataGradeCalPlugin_2", "swc-hsas-formplugin"));
        }
        // Every entry except "result" is taken as a field key. Its control is recolored, the model
        // value is set, and the control is refreshed, in that order, so the new style and value
        // show together.
        for (Map.Entry<String, Object> entry : resultDatas.entrySet()) {
            String id = entry.getKey();
            if (SWCStringUtils.equals(id, "result")) {
                continue;
            }
            Object value = entry.getValue();
            this.getView().updateControlMetadata(id, ctrl);
            this.getModel().setValue(id, value);
            this.getView().updateView(id);
        }
    }

    /**
     * Builds one map per result row for the service. A key is added only when its source is
     * non-empty, so the service must treat every key as optional.
     */
    private List<Map<String, Object>> getResultList(DynamicObjectCollection resultDatas) {
        List<Map<String, Object>> retList = new ArrayList<>(resultDatas.size());
        for (DynamicObject resultObj : resultDatas) {
            Map<String, Object> retMap = new HashMap<>(16);
            // 名称
            Object nameObj = resultObj.get("resultitemname");
            if (!SWCObjectUtils.isEmpty(nameObj)) {
                OrmLocaleValue localObj = (OrmLocaleValue) nameObj;
                String resultName = localObj.getLocaleValue();
                retMap.put("resultitemname", resultName);
            }

            // 值类型
            DynamicObject valTypeObj = resultObj.getDynamicObject("resultvaltype");
            if (!SWCObjectUtils.isEmpty(valTypeObj)) {
                String number = valTypeObj.getString("number");
                retMap.put("number", number);
                String id = valTypeObj.getString("id");
                retMap.put("resultvaltype", id);
            }

            // 精度
            Object accuracyObj = resultObj.get("resultaccuracy");
            if (!SWCObjectUtils.isEmpty(accuracyObj)) {
                String accuracy = (String) accuracyObj;
                retMap.put("resultaccuracy", accuracy);
            }

            // 值长度
            Object lengthObj = resultObj.get("resultlength");
            if (!SWCObjectUtils.isEmpty(lengthObj)) {
                int length = (int) lengthObj;
                retMap.put("resultlength", length);
            }

            // 值币种
            DynamicObject currencyObj = resultObj.getDynamicObject("resultcurrency");
            if (!SWCObjectUtils.isEmpty(currencyObj)) {
                Integer amtPrecision = currencyObj.getInt("amtprecision");
                String id = currencyObj.getString("id");
                retMap.put("resultcurrency", id);
                retMap.put("amtPrecision", amtPrecision);
            }

            // 所属项id
            Object resultIdObj = resultObj.get("resultid");
            if (!SWCObjectUtils.isEmpty(resultIdObj)) {
                String resultId = (String) resultIdObj;
                retMap.put("resultid", resultId);
            }

            // 试算失败默认值
            Object defValObj = resultObj.get("resultdefaultval");
            if (!SWCObjectUtils.isEmpty(defValObj)) {
                String defVal = (String) defValObj;
                retMap.put("resultdefaultval", defVal);
            }
            retList.add(retMap);
        }
        return retList;
    }

    /**
     * 取匹配参照值，只收集以 condition- 或 result- 开头的字段
     */
    private List<Map<String, Object>> getGradeList(DynamicObjectCollection gradeDatas) {
        // Flattens every grade row into one map per condition or result field, holding rownum,
        // fieldid, fieldname and value. A row with seq 1 and three such fields gives three maps
        // with rownum 1. A null or empty input gives an empty list.
        List<Map<String, Object>> retList = new ArrayList<>(10);
        if (gradeDatas == null || gradeDatas.size() == 0) {
            return retList;
        }
        for (DynamicObject dataObj : gradeDatas) {
            DataEntityPropertyCollection propertyColl = dataObj.getDynamicObjectType().getProperties();
            // Reset for each row. rownum takes the seq read earlier in that row's property order,
            // so fields visited before the seq property get 0.
            int seq = 0;
            for (IDataEntityProperty iDataEntityProperty : propertyColl) {
                String fieldId = iDataEntityProperty.getName();
                if (SWCStringUtils.equals(fieldId, "seq")) {
                    seq = dataObj.getInt("seq");
                    continue;
                }
                // Skips every property outside the dynamic key formats, such as the row's own id.
                if (!fieldId.startsWith("condition-") && !fieldId.startsWith("result-")) {
                    continue;
                }
                LocaleString fieldNameLocal = iDataEntityProperty.getDisplayName();
                String fieldName = fieldNameLocal.toString();
                Object value = dataObj.get(fieldId);
                Map<String, Object> retMap = new HashMap<>(16);
                retMap.put("rownum", seq);
                retMap.put("fieldid", fieldId);
                retMap.put("fieldname", fieldName);
                retMap.put("value", value);
                retList.add(retMap);
            }
        }
        return retList;
    }

    /**
     * With isHide true, this builds a success tip with no text that clears the field's marker.
     * With false, it builds an error tip carrying msg.
     */
    private FieldTip showValidateTip(boolean isHide, String msg, String field) {
        FieldTip fieldTip = new FieldTip();
        fieldTip.setSuccess(isHide);
        fieldTip.setFieldKey(field);
        if (!isHide) {
            fieldTip.setTip(msg);
        }
        return fieldTip;
    }

    /**
     * datas分成每条规则
     */
    public List<DynamicObjectCollection> groupCollection(DynamicObjectCollection datas) {
        // Splits rows into one collection per rownum, from the first row's rownum to the last
        // row's, and requires at least one row. For rownums 1, 1, 2, 4 it returns four
        // collections: two rows, one row, an empty one for 3, and one row.
        List<DynamicObjectCollection> list = new ArrayList<>(10);
        DynamicObject firstObj = datas.get(0);
        DynamicObject lastObj = datas.get(datas.size() - 1);
        int lastIndex = lastObj.getInt("rownum");
        int index = firstObj.getInt("rownum");
        while (index <= lastIndex) {
            DynamicObjectCollection coll = new DynamicObjectCollection();
            for (DynamicObject obj : datas) {
                int rowNum = obj.getInt("rownum");
                if (rowNum == index) {
                    coll.add(obj);
                }
            }
            index++;
            list.add(coll);
        }
        return list;
    }

    /**
     * 注入条件动态属性
     */
    private void registConditionDynamicProps(MainEntityType newMainType) {
        // Registers one model property per condition row, under the same key that the layout and
        // validation use. Defaults are a length of 200, a scale of 2 and an amount scale of 2. A
        // non-numeric conditionaccuracy makes Integer.parseInt throw NumberFormatException.
        IDataModel model = this.getView().getParentView().getModel();
        DynamicObjectCollection conditionDatas = model.getEntryEntity("conditionentryidentify");
        for (DynamicObject obj : conditionDatas) {
            String id = obj.getString("conditionid");
            // 所属项值类型
            DynamicObject valTypeObj = obj.getDynamicObject("conditionvaltype");
            String number = valTypeObj.getString("number");
            String valueType = getValueTypeDesc(number);
            id = "condition-" + valueType + '-' + id;
            OrmLocaleValue localName = (OrmLocaleValue) obj.get("conditionitemname");
            String name = localName.getLocaleValue();
            int maxLength = 200;
            Object lengthObj = obj.get("conditionlength");
            if (lengthObj != null) {
                maxLength = (int) lengthObj;
            }
            int accuracy = 2;
            String fieldAccuracy = obj.getString("conditionaccuracy");
            if (SWCStringUtils.isNotEmpty(fieldAccuracy)) {
                accuracy = Integer.parseInt(fieldAccuracy);
            }
            // The currency's amtprecision becomes the scale used for amount-type fields.
            int currency = 2;
            DynamicObject currencyObj = obj.getDynamicObject("conditioncurrency");
            if (!SWCObjectUtils.isEmpty(currencyObj)) {
                int amtPrecision = currencyObj.getInt("amtprecision");
                currency = amtPrecision;
            }
            createPropertiesByType(newMainType, id, name, valueType, maxLength, accuracy, currency);
        }
    }

    /**
     * 注入规则动态属性
     */
    private void registResultDynamicProps(MainEntityType newMainType) {
        // Mirrors the condition registration for the result rows, using the "result-" prefix and
        // the result entry's length, accuracy and currency fields.
        IDataModel model = this.getView().getParentView().getModel();
        DynamicObjectCollection resultDatas = model.getEntryEntity("resultentryidentify");
        for (DynamicObject obj : resultDatas) {
            String id = obj.getString("resultid");
            // 所属项值类型
            DynamicObject valTypeObj = obj.getDynamicObject("resultvaltype");
            String number = valTypeObj.getString("number");
            String valueType = getValueTypeDesc(number);
            id = "result-" + valueType + '-' + id;
            OrmLocaleValue localName = (OrmLocaleValue) obj.get("resultitemname");
            String name = localName.getLocaleValue();
            int maxLength = 200;
            Integer length = obj.getInt("resultlength");
            if (length != null) {
                maxLength = length;
            }
            int accuracy = 2;
            String fieldAccuracy = obj.getString("resultaccuracy");
            if (SWCStringUtils.isNotEmpty(fieldAccuracy)) {
                accuracy = Integer.parseInt(fieldAccuracy);
            }
            int currency = 2;
            DynamicObject currencyObj = obj.getDynamicObject("resultcurrency");
            if (!SWCObjectUtils.isEmpty(currencyObj)) {
                int amtPrecision = currencyObj.getInt("amtprecision");
                currency = amtPrecision;
            }
            createPropertiesByType(newMainType, id, name, valueType, maxLength, accuracy, currency);
        }
    }

    /**
     * 通过数据类型动态创建和注册属性类型
     */
    private void createPropertiesByType(MainEntityType newMainType, String id, String name, String valueType, int maxLength, int accuracy, int currency) {
        // All properties are marked dbIgnore, so their values exist only in this form's model.
        // Decimal and amount differ only in where the scale comes from. With accuracy 4 and
        // currency precision 2, a decimal gets scale 4 and an amount gets scale 2. A type matching
        // no branch registers nothing.
        if (SWCStringUtils.equals(valueType, DataGradeValueTypeEnum.TEXT.getDesc())) {
            TextProp textProp = new TextProp();
            textProp.setName(id);
            textProp.setDisplayName(new LocaleString(name));
            textProp.setDefaultValue("");
            textProp.setDbIgnore(true);
            textProp.setDefValue("");
            textProp.setAlias(null);
            textProp.setMaxLenth(maxLength);
            newMainType.registerSimpleProperty(textProp);
        } else if (SWCStringUtils.equals(valueType, DataGradeValueTypeEnum.INTEGER.getDesc())) {
            IntegerProp prop = new IntegerProp();
            prop.setName(id);
            prop.setDisplayName(new LocaleString(name));
            prop.setControlPropName("integerfield");
            prop.setDbIgnore(true);
            prop.setDefValue(null);
            prop.setZeroShow(true);
            prop.setEnableNull(true);
            newMainType.registerSimpleProperty(prop);
        } else if (SWCStringUtils.equals(valueType, DataGradeValueTypeEnum.DECIMAL.getDesc())) {
            DecimalProp decimalProp = new DecimalProp();
            decimalProp.setName(id);
            decimalProp.setDisplayName(new LocaleString(name));
            decimalProp.setDbIgnore(true);
            decimalProp.setAlias("");
            // Precision 23 counts all digits, and the scale is taken from that total.
            decimalProp.setPrecision(23);
            decimalProp.setScale(accuracy);
            decimalProp.setZeroShow(true);
            decimalProp.setEnableNull(true);
            newMainType.registerSimpleProperty(decimalProp);
        } else if (SWCStringUtils.equals(valueType, DataGradeValueTypeEnum.AMOUNT.getDesc())) {
            DecimalProp decimalProp = new DecimalProp();
            decimalProp.setName(id);
            decimalProp.setDisplayName(new LocaleString(name));
            decimalProp.setDbIgnore(true);
            decimalProp.setAlias("");
            decimalProp.setPrecision(23);
            decimalProp.setScale(currency);
            decimalProp.setZeroShow(true);
            decimalProp.setEnableNull(true);
            newMainType.registerSimpleProperty(decimalProp);
        } else if (SWCStringUtils.equals(valueType, DataGradeValueTypeEnum.DATE.getDesc())) {
            DateProp dateProp = new DateProp();
            dateProp.setName(id);
            dateProp.setDisplayName(new LocaleString(name));
            dateProp.setDbIgnore(true);
            dateProp.setAlias("");
            newMainType.registerSimpleProperty(dateProp);
        }
    }

    /**
     * 已录入的匹配条件
     */
    private FlexPanelAp createDynamicConditionPanel(DynamicObjectCollection conditionDatas, EntityMetadata entityMetadata) {
        // Uses the same key format and defaults as registConditionDynamicProps, so each field
        // layout matches a registered property.
        FlexPanelAp headPanelAp = new FlexPanelAp();
        headPanelAp.setKey("conditionAp");
        for (DynamicObject obj : conditionDatas) {
            String id = obj.getString("conditionid");
            // 所属项值类型
            DynamicObject valTypeObj = obj.getDynamicObject("conditionvaltype");
            String number = valTypeObj.getString("number");
            String valueType = getValueTypeDesc(number);
            id = "condition-" + valueType + '-' + id;
            OrmLocaleValue localName = (OrmLocaleValue) obj.get("conditionitemname");
            String name = localName.getLocaleValue();
            int maxLength = 200;
            Object lengthObj = obj.get("conditionlength");
            if (lengthObj != null) {
                maxLength = (int) lengthObj;
            }
            int accuracy = 2;
            String fieldAccuracy = obj.getString("conditionaccuracy");
            if (SWCStringUtils.isNotEmpty(fieldAccuracy)) {
                accuracy = Integer.parseInt(fieldAccuracy);
            }
            int currency = 2;
            DynamicObject currencyObj = obj.getDynamicObject("conditioncurrency");
            if (!SWCObjectUtils.isEmpty(currencyObj)) {
                int amtPrecision = currencyObj.getInt("amtprecision");
                currency = amtPrecision;
            }
            FieldAp fieldAp = createFieldAp(id, name, entityMetadata, maxLength, accuracy, currency);
            headPanelAp.getItems().add(fieldAp);
        }
        return headPanelAp;
    }

    /**
     * Maps a value type's stored code to the description used inside dynamic keys. An unknown code
     * returns null, and string concatenation then yields keys like "condition-null-<id>", for
     * which no property, edit control or field is created.
     */
    private String getValueTypeDesc(String number) {
        if (SWCStringUtils.equals(number, DataGradeValueTypeEnum.DECIMAL.getCode())) {
            return DataGradeValueTypeEnum.DECIMAL.getDesc();
        }
        if (SWCStringUtils.equals(number, DataGradeValueTypeEnum.AMOUNT.getCode())) {
            return DataGradeValueTypeEnum.AMOUNT.getDesc();
        }
        if (SWCStringUtils.equals(number, DataGradeValueTypeEnum.TEXT.getCode())) {
            return DataGradeValueTypeEnum.TEXT.getDesc();
        }
        if (SWCStringUtils.equals(number, DataGradeValueTypeEnum.INTEGER.getCode())) {
            return DataGradeValueTypeEnum.INTEGER.getDesc();
        }
        if (SWCStringUtils.equals(number, DataGradeValueTypeEnum.DATE.getCode())) {
            return DataGradeValueTypeEnum.DATE.getDesc();
        }
        return null;
    }

    /**
     * 已录入的匹配规则
     */
    private FlexPanelAp createDynamicResultPanel(DynamicObjectCollection resultDatas, EntityMetadata entityMetadata) {
        // Uses the same key format and defaults as registResultDynamicProps. createFieldAp locks
        // every field it produces.
        FlexPanelAp headPanelAp = new FlexPanelAp();
        headPanelAp.setKey("resultAp");
        for (DynamicObject obj : resultDatas) {
            String id = obj.getString("resultid");
            // 所属项值类型
            DynamicObject valTypeObj = obj.getDynamicObject("resultvaltype");
            String number = valTypeObj.getString("number");
            String valueType = getValueTypeDesc(number);
            id = "result-" + valueType + '-' + id;
            OrmLocaleValue localName = (OrmLocaleValue) obj.get("resultitemname");
            String name = localName.getLocaleValue();
            int maxLength = 200;
            Integer length = obj.getInt("resultlength");
            if (length != null) {
                maxLength = length;
            }
            int accuracy = 2;
            String fieldAccuracy = obj.getString("resultaccuracy");
            if (SWCStringUtils.isNotEmpty(fieldAccuracy)) {
                accuracy = Integer.parseInt(fieldAccuracy);
            }
            int currency = 2;
            DynamicObject currencyObj = obj.getDynamicObject("resultcurrency");
            if (!SWCObjectUtils.isEmpty(currencyObj)) {
                int amtPrecision = currencyObj.getInt("amtprecision");
                currency = amtPrecision;
            }
            FieldAp fieldAp = createFieldAp(id, name, entityMetadata, maxLength, accuracy, currency);
            headPanelAp.getItems().add(fieldAp);
        }
        return headPanelAp;
    }

    /**
     * Builds the layout of one field. The type parsed from the key chooses the field class, and
     * accuracy or currency sets the decimal scale. The lock list makes result fields read-only in
     * every listed status, while condition fields stay editable.
     */
    private FieldAp createFieldAp(String fieldId, String fieldName, EntityMetadata entityMetadata, int maxLength, int accuracy, int currency) {
        FieldAp fieldAp = new FieldAp();
        fieldAp.setId(fieldId);
        fieldAp.setKey(fieldId);
        fieldAp.setName(new LocaleString(fieldName));
        fieldAp.setBackColor("#FFFFFF");
        fieldAp.setFontSize(14);
        if (fieldId.startsWith("result-")) {
            fieldAp.setLock("new,edit,view,submit,audit");
        }
        int dashPos = fieldId.indexOf('-');
        // Keys built by this class always contain a dash, so this early return yields a layout
        // without a field only for other keys.
        if (dashPos == -1) {
            return fieldAp;
        }
        String valueType = fieldId.substring(dashPos + 1, fieldId.lastIndexOf('-'));
        if (SWCStringUtils.equals(valueType, DataGradeValueTypeEnum.TEXT.getDesc())) {
            TextField field = new TextField();
            field.setId(fieldId);
            field.setKey(fieldId);
            // Text fields do not allow null and default to an empty string, which is why
            // validation checks text values with isEmpty.
            field.setEnableNull(false);
            field.setLockedEmptyTip(new LocaleString(""));
            field.setDefValue("");
            field.setEntityMetadata(entityMetadata);
            field.setMaxLength(maxLength);
            fieldAp.setField(field);
        } else if (SWCStringUtils.equals(valueType, DataGradeValueTypeEnum.INTEGER.getDesc())) {
            IntegerField field = new IntegerField();
            field.setKey(fieldId);
            field.setZeroShow(true);
            field.setEnableNull(true);
            fieldAp.setField(field);
        } else if (SWCStringUtils.equals(valueType, DataGradeValueTypeEnum.DECIMAL.getDesc())) {
            DecimalField decimalField = new DecimalField();
            decimalField.setKey(fieldId);
            decimalField.setScale(accuracy);
            decimalField.setPrecision(23);
            decimalField.setZeroShow(true);
            decimalField.setEnableNull(true);
            fieldAp.setField(decimalField);
        } else if (SWCStringUtils.equals(valueType, DataGradeValueTypeEnum.AMOUNT.getDesc())) {
            DecimalField decimalField = new DecimalField();
            decimalField.setKey(fieldId);
            decimalField.setScale(currency);
            decimalField.setPrecision(23);
            decimalField.setZeroShow(true);
            decimalField.setEnableNull(true);
            fieldAp.setField(decimalField);
        } else if (SWCStringUtils.equals(valueType, DataGradeValueTypeEnum.DATE.getDesc())) {
            DateField dateField = new DateField();
            dateField.setKey(fieldId);
            dateField.setDefValue(null);
            dateField.setEntityMetadata(entityMetadata);
            fieldAp.setField(dateField);
        }
        return fieldAp;
    }
}
