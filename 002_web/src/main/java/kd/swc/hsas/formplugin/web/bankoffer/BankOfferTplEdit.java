/*
 * Drives the edit form for a bank offer template. It reacts to form lifecycle events, field
 * changes, clicks, operations and modal-form closes, and keeps control visibility, the Excel title
 * and detail grids, and the stored fields consistent with each other. On load, init() reads the
 * data entity to show or hide controls. It also turns the stored expressions in txthead and
 * filename into display text through BankOfferHelper.extractMessage with false as second argument.
 * Before save-type operations, validateBeforeSave checks the template and changeNameToField
 * converts the display text back with true; afterDoOperation converts it to display text again.
 * Popups opened here return through closedCallBack keyed by the action id given to each
 * CloseCallBack.
 */
package kd.swc.hsas.formplugin.web.bankoffer;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.IEntryOperate;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.CodeEdit;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.DecimalEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.operate.FormOperate;
import kd.swc.hsas.business.bankoffer.BankOfferHelper;
import kd.swc.hsbp.business.historynew.BaseDataHisHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.formplugin.web.SWCDataBaseEdit;

import org.apache.commons.lang.StringUtils;

/**
 * 银行报盘模板模型
 */
public class BankOfferTplEdit extends SWCDataBaseEdit implements TreeNodeClickListener {


    /** 可选参数数组 */
    private static final String[] OPTIONAL_PARAMETER_ARRAY = new String[] {"filetotalnum", "filepaycurrency", "filecountry", "filepayrolldate", "filebankcgsettingid", "filebankcgsettingnum", "fileexportdate", "fileagentpayaccount", "fileagentpaybank",
            "headtotalnum", "headpaycurrency", "headtotalamount", "headpaysubjecthis", "headpaysubjecthisnum", "headpayrolldate", "headbankcgsettingid", "headbankcgsettingnum", "headexportdate", "headagentpayaccount", "headagentpaybank" };
    /** 左拼接符 */
    private static final String LEFT_SEPERATE = "{";
    /** 右拼接符 */
    private static final String RIGHT_SEPERATE = "}";
    /** 文件名正则表达式 */
    private static final String FILENAME_REGULAR = "[\\\\/:\\*\\?\\\"<>\\|=\\+%&#]";
    /** 空格字符 */
    private static final String BLANK_STRING = " ";
    /** 表头明细内容列序号 */
    private static final int COL_HEASCONTENT = 3;
    /** 补齐内容列序号 */
    private static final int COL_FIXCONTENT = 6;
    /** 删除报盘明细 */
    private static final String DELETEDETAILENTRY = "deletedetailentry";
    /**增加报盘明细*/
    private static final String ADDDETAILENTRY = "adddetailentry";
    /**不处理已生效报盘模板，允许修改*/
    public static final String MODIFYAFTERAUDIT="donothing_modifyafteraudit";

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // init ends by clearing the data-changed flag, so the display conversions and default
        // values it writes during binding do not count as user edits.
        init();
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // 新历史数据维护页面禁止修改编码
        if (BaseDataHisHelper.isHisPage(this.getView())) {
            // Only the number field is locked on history pages; all other fields follow the normal
            // visibility rules set by init.
            this.getView().setEnable(false, "number");
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Seeds the default detail rows for a new template. setDetailEntDefaultData repeats its
        // own status and page checks, so both guards must pass before any rows are added.
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String formId = formShowParameter.getFormId();
        // Any form id containing the substring his returns before seeding, so history forms never
        // get default detail rows.
        if (formId.contains("his")) {
            return;
        }
        setDetailEntDefaultData();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);


        // Each key registered here needs a matching case in click(); a key without one falls into
        // the default branch and the click does nothing.
        addClickListeners(OPTIONAL_PARAMETER_ARRAY);

        // headcontent opens the Excel header-content form and fieldvalue opens the field or
        // fixed-value form. Both handlers use the current row of their entry.
        addClickListeners("headcontent", "fieldvalue");
        Label texPreviewLabel = this.getView().getControl("txtpreview");
        texPreviewLabel.addClickListener(this);

    }

    @Override
    public void propertyChanged(final PropertyChangedArgs args) {
        // Every handler below tests the field key itself and returns at once for other keys. Each
        // key appears in exactly one handler, so a single change is acted on by at most one of
        // them.
        final String fieldKey = args.getProperty().getName();
        // Handlers read only changeData[0], the first changed row, and use the entry's current row
        // index to locate the row.
        final ChangeData[] changeData = args.getChangeSet();

        currencyChange(fieldKey);

        countryTypeChange(fieldKey, changeData);

        bankTypeChange(fieldKey, changeData);

        fileTypeChange(fieldKey, changeData);

        limitContentChange(fieldKey, changeData);

        separateWaysChange(fieldKey, changeData);

        // 表头是否空行
        headRowIsEmptyChange(fieldKey, changeData);

        // 表头内容清空行
        headContentChange(fieldKey, changeData);

        // 见表 明细数据源
        headSourceChange(fieldKey);

        // 固定值/见表字段
        fieldValueChange(fieldKey, changeData);

        // 是否显示表头内容
        showHeadChange(fieldKey, changeData);

        // 字段不足补齐方式
        fixWayChange(fieldKey, changeData);

        // 字段不足补齐内容
        fixContentChange(fieldKey, changeData);

    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control sControl = (Control) evt.getSource();

        // Dispatches on control key: the preview label, the two popup cells, parameter labels
        // prefixed with file (file name tokens) and labels prefixed with head (text header
        // tokens).
        switch (sControl.getKey()) {
            case "txtpreview":
                txtPreview();
                break;
            case "headcontent":
                editHeadContent();
                break;
            case "fieldvalue":
                editFieldValue();
                break;
            case "filetotalnum":
            case "filepaycurrency":
            case "filecountry":
            case "filepayrolldate":
            case "filebankcgsettingid":
            case "filebankcgsettingnum":
            case "fileexportdate":
            case "fileagentpayaccount":
            case "fileagentpaybank":
                // Example: clicking fileexportdate appends a braced token built from the suffix
                // exportdate to the file name.
                setArgToFileName(sControl.getKey());
                break;
            case "headtotalnum":
            case "headpaycurrency":
            case "headtotalamount":
            case "headpaysubjecthis":
            case "headpaysubjecthisnum":
            case "headpayrolldate":
            case "headbankcgsettingid":
            case "headbankcgsettingnum":
            case "headexportdate":
            case "headagentpayaccount":
            case "headagentpaybank":
                // Example: clicking headtotalnum appends a braced token built from the suffix
                // totalnum to the text in the header code editor.
                setArgToHeadContent(sControl.getKey());
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String key = formOperate.getOperateKey();
        // Runs before the operation executes, so cancelling args here stops it. Only save-type
        // operations and auditconfirmchange validate.
        switch (key) {
            case "excelpreview":
                excelPreview();
                break;
            case "save":
            case "submit":
            case "audit":
            case "changesave":
                // validateBeforeSave cancels the operation itself on any failure.
                // changeNameToField therefore runs only when every check passed, and the
                // conversion is never applied to a save that will not happen.
                boolean isSaveAllRight = validateBeforeSave(args);
                if (isSaveAllRight) {
                    changeNameToField();
                }
                break;
            case "auditconfirmchange":
                // auditconfirmchange goes through confirmChangeBeforeDo, which repeats the same
                // validation and conversion.
                confirmChangeBeforeDo(args,formOperate);
                break;
            case "refresh":
                // refresh is also raised from this class by invokeRefreshOperation to clear a
                // single detail cell; refreshValue tells the two cases apart by an operation
                // option.
                refreshValue(args, formOperate);
                break;
            case "viewheadcontent":
                editHeadContent();
                break;
            case "viewdemo":
                viewDemo();
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeDeleteRow(BeforeDeleteRowEventArgs args) {
        // The row indexes are used only for their count; a count equal to or above the entry size
        // means every row would go.
        int[] rowIndexs = args.getRowIndexs();
        String name = args.getEntryProp().getName();
        if (StringUtils.equals(name, "exceltitleent")) {
            DynamicObjectCollection excelEntry = this.getModel().getEntryEntity("exceltitleent");
            // Example: with 3 title rows and 3 selected, 3 <= 3, so a tip is shown and the delete
            // is cancelled; with 2 selected, 1 row remains and the delete proceeds.
            if (excelEntry.size() <= rowIndexs.length) {
                this.getView().showTipNotification(ResManager.loadKDString("请至少保留一行表头信息。", "BankOfferTplTips_10", "swc-hsas-formplugin", new Object[0]));
                args.setCancel(true);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);

        String key = args.getOperateKey();

        // updateSeq tests the key itself and renumbers only for the add, delete and move-up/down
        // operations on title rows.
        updateSeq(key);

        switch (key) {
            case "save":
            case "submit":
            case "audit":
            case "changesave":
                // Save-type operations stored the converted field expressions through
                // changeNameToField, so they are turned back into display text here. The
                // data-changed flag is then cleared because this conversion is not a user edit.
                setTxtTitle();
                setFileName();
                getModel().setDataChanged(false);
                break;
            case "auditconfirmchange":
                // Only a successful confirm-change converts back; a failed one leaves the fields
                // as they were.
                if (args.getOperationResult().isSuccess()) {
                    setTxtTitle();
                    setFileName();
                    getModel().setDataChanged(false);
                }
                break;
            case DELETEDETAILENTRY:
            case ADDDETAILENTRY:
                // Adding or removing detail rows re-runs the thousandth-separator lock so new rows
                // without an amount field are locked too.
                setIsShowThousandthEnable();
                break;
            default:
                break;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        String actionId = event.getActionId();
        // Each action id matches one CloseCallBack created in this class: the header-content form,
        // the field picker, the fixed-value text form and the custom separator form.
        switch (actionId) {
            case "headcontent":
                setHeadContent(event);
                break;
            case "hsas_bankofferdselectcon":
                setSelectBySelectField(event);
                break;
            case "hsas_bankofferdtextcon":
                setSelectByInputText(event);
                break;
            case "hsas_bankoffertplseparate":
                setSeparateToText(event);
                break;
            default:
                break;
        }

    }

    private void init() {

        // Visibility steps run first from the loaded data; the display conversions and default
        // texts follow; the cell locks come last, once the row values are final.
        countryTypeInit();

        bankTypeInit();

        fileTypeInit();

        limitContentInit();

        isShowHeadInit();

        setSeparateWaysStyle();

        setTxtTitle();

        // 设置Excel表头的默认表头内容
        setExcelTitleDefaultHeadContent();

        // 设置明细记录的默认固定值
        setDetailEntDefaultFieldValue();

        initFileName();

        // 是否显示千分位 只有被勾选是的时候，才能被修改
        setIsShowThousandthEnable();

        // 编辑页时补齐内容根据补齐方式动态设置是否可编辑
        fixContentEnable();

        setLabValue();

        // Clears the modified flag after all the writes above, including the hidden limit fields
        // set to 1 and cleared bank or country values.
        getModel().setDataChanged(false);
    }

    /**
     * 设置Excel表头的默认表头内容
     */
    private void setExcelTitleDefaultHeadContent() {
        // Rebuilds the headcontent text of every Excel title row from its sub-entries, which are
        // the stored form of the header content.
        DynamicObject dataEntity = this.getModel().getDataEntity();
        DynamicObjectCollection excelTitleEntries = dataEntity.getDynamicObjectCollection("exceltitleent");
        Map<String, String> contentFieldToNameMap = BankOfferHelper.getContentFieldToNameMap();
        AbstractFormDataModel model = (AbstractFormDataModel) getModel();
        // The writes for all rows happen between beginInit and endInit on the model.
        model.beginInit();
        for (int i = 0; i < excelTitleEntries.size(); i++) {
            DynamicObject excelTitleEntry = (DynamicObject) excelTitleEntries.get(i);
            DynamicObjectCollection headContentEntries = excelTitleEntry.getDynamicObjectCollection("headcontententity");
            // Sub-entries are joined with a full-width comma; e.g. a typed text A followed by a
            // selected field whose mapped name is B gives A，B, and a row with no sub-entries gets
            // an empty string.
            StringJoiner headContent = new StringJoiner("，");
            for (DynamicObject headContentEntry : headContentEntries) {
                String headtype = headContentEntry.getString("headtype");
                // 表头类型为1时取所选字段的名称，否则取录入的表头内容
                if (SWCStringUtils.equals(headtype, "1")) {
                    String selectField = headContentEntry.getString("selectfield");
                    String headContentName = contentFieldToNameMap.get(selectField);
                    headContent.add(headContentName);
                } else {
                    String headContentText = headContentEntry.getString("subheadcontent");
                    headContent.add(headContentText);
                }
            }
            // Row i here is the position in the data entity's collection, which is the same order
            // the grid shows.
            this.getModel().setValue("headcontent", headContent.toString(), i);
        }
        model.endInit();
    }

    /**
     * 设置明细记录的默认固定值
     */
    private void setDetailEntDefaultFieldValue() {
        // Restores the display text of fieldvalue for each detail row from what was stored.
        DynamicObject dataEntity = this.getModel().getDataEntity();
        DynamicObjectCollection detailEntries = dataEntity.getDynamicObjectCollection("detailent");
        Map<String, String> detailFieldToNameMap = BankOfferHelper.getPayDetailFieldMap();
        AbstractFormDataModel model = (AbstractFormDataModel) getModel();
        model.beginInit();
        for (int i = 0; i < detailEntries.size(); i++) {
            DynamicObject detailEntry = (DynamicObject) detailEntries.get(i);
            String fieldSource = detailEntry.getString("fieldsource");
            String fieldValueName = detailEntry.getString("fieldvalue");
            // For fieldsource 2 the display text is the name mapped from fieldselect through
            // BankOfferHelper.getPayDetailFieldMap; other sources keep the stored fieldvalue as
            // the text.
            if (SWCStringUtils.equals(fieldSource, "2")) {
                String fieldSelect = detailEntry.getString("fieldselect");
                fieldValueName = detailFieldToNameMap.get(fieldSelect);
            }
            this.getModel().setValue("fieldvalue", fieldValueName, i);
        }
        model.endInit();
    }

    /**
     * 增加银行报盘模板明细默认数据
     */
    private void setDetailEntDefaultData() {
        // Only a new record opened on the current (non-history) page gets default rows; editing an
        // existing template or any history page skips this.
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        // 历史数据维护页面、历史数据查看页面、编辑时、不执行如下逻辑
        if(OperationStatus.ADDNEW.equals(status) && BaseDataHisHelper.isCurrPage(getView()))
        {
            // The fields registered on the setter define the column order that every row array
            // from BankOfferHelper.getBankOfferTplDetailEntData must follow.
            TableValueSetter setter = new TableValueSetter();
            AbstractFormDataModel model = (AbstractFormDataModel) getModel();
            //新增表格列
            createTableSetter(setter);
            model.beginInit();
            //填充数据
            setTableSetterData(setter);
            //新增表格行
            model.batchCreateNewEntryRow("detailent", setter);
            model.endInit();
            this.getView().updateView("detailent");
            //非业务操作
            getModel().setDataChanged(false);

        }
    }

    /**
     * 新增表格列
     * @param setter TableValueSetter
     */
    private void createTableSetter(TableValueSetter setter) {
        //功能点对应字段
        setter.addField("fieldname");
        // Nine columns in total, starting with fieldname above. Element k of each Object[] row
        // fills the k-th field added here, so adding or reordering a field needs the same change
        // in the helper's row data.
        setter.addField("fieldsource");
        setter.addField("fieldvalue");
        setter.addField("fieldselect");
        setter.addField("fieldlength");
        setter.addField("fixway");
        setter.addField("fixcontent");
        setter.addField("isshowthousandth");
        setter.addField("isnull");
    }

    /**
     * 填充数据
     * @param setter TableValueSetter
     */
    private void setTableSetterData(TableValueSetter setter) {
        // Each Object[] becomes one detail row, in the order the helper returns them.
        List<Object[]> bankOfferTplDetailEntData = BankOfferHelper.getBankOfferTplDetailEntData();
        for (Object[] ent : bankOfferTplDetailEntData) {
            setter.addRow(ent);
        }
    }

    /**
     * 编辑页时补齐内容根据补齐方式动态设置是否可编辑
     */
    private void fixContentEnable() {
        // Locks fixcontent on every detail row whose fixway is 3 or 4, the same rule fixWayChange
        // applies when the value is edited. Rows with other values are left as they are; nothing
        // here unlocks a cell.
        DynamicObjectCollection detailEntry = this.getView().getModel().getDataEntity(true).getDynamicObjectCollection("detailent");
        // i follows the row position because setEnable addresses grid cells by row index.
        int i=0;
        for (DynamicObject detailDy : detailEntry) {
            String fixWay = detailDy.getString("fixway");
            if("3".equals(fixWay) || "4".equals(fixWay) )
            {
                this.getView().setEnable(Boolean.FALSE,i,"fixcontent");
            }
            i++;
        }

    }

    /**
     * 设置左侧描述
     */
    private void setLabValue() {
        // Gives each parameter label its braced display text, e.g. filecountry strips the file
        // prefix to country and shows {name} using the name from
        // BankOfferHelper.getFileFieldToNameMap.
        for (String labKey : OPTIONAL_PARAMETER_ARRAY) {
            Control control = this.getView().getControl(labKey);
            if (control instanceof Label) {
                String name = "";
                // replaceFirst removes only the leading prefix; keys starting with head use
                // BankOfferHelper.getContentFieldToNameMap instead. Controls that are not labels
                // are skipped.
                if (labKey.startsWith("file")) {
                    labKey = labKey.replaceFirst("file", "");
                    name = LEFT_SEPERATE + BankOfferHelper.getFileFieldToNameMap().get(labKey) + RIGHT_SEPERATE;
                } else if (labKey.startsWith("head")) {
                    labKey = labKey.replaceFirst("head", "");
                    name = LEFT_SEPERATE + BankOfferHelper.getContentFieldToNameMap().get(labKey) + RIGHT_SEPERATE;
                }
                ((Label) control).setText(name);
            }
        }
    }

    /**
     * 银行报盘信息初始化
     */
    private void limitContentInit() {
        String limitContent = this.getModel().getDataEntity().getString("limitcontent");
        // limitcontent 1 shows limitline, 3 shows limitamount and refreshes its currency caption,
        // and any other value hides both.
        if ("1".equals(limitContent)) {
            showLimitContent("limitline");
            // hideLimitContent also writes 1 into each field it hides, so the hidden limit field
            // never stays empty.
            hideLimitContent("limitamount");
        } else if ("3".equals(limitContent)) {
            showLimitContent("limitamount");
            hideLimitContent("limitline");
            setLimitAmountTitle();
        } else {
            hideLimitContent("limitline", "limitamount");
        }
    }

    /**
     * 表头相关控件是否显示初始化
     */
    private void isShowHeadInit() {
        // Only the outer header panel is handled here; the inner Excel and text header panels are
        // set by fileTypeInit through hideTxtHead or showTxtHead.
        boolean isShowHead = this.getModel().getDataEntity().getBoolean("isshowhead");
        if (isShowHead) {
            // 存在表头
            this.getView().setVisible(Boolean.TRUE, "headcontentap");
        } else {
            this.getView().setVisible(Boolean.FALSE, "headcontentap");
        }
    }

    /**
     * 文件类型初始化
     */
    private void fileTypeInit() {
        String fileType = this.getModel().getDataEntity().getString("filetype");
        // filetype 1 takes the Excel path and hides the separator and text header controls; every
        // other value shows them and restores the separator dropdown from the stored separateways.
        if ("1".equals(fileType)) {
            hideTxtHead();
        } else {
            showTxtHead();
        }
    }

    /**
     * 银行类型初始化
     */
    private void bankTypeInit() {
        String bankType = this.getModel().getDataEntity().getString("banktype");
        // banktype 1 hides the bank field and also clears its value; any other value shows it with
        // its value kept.
        if ("1".equals(bankType)) {
            hideBank();
        } else {
            showBank();
        }
    }

    /**
     * 国家类型初始化
     */
    private void countryTypeInit() {
        String countryType = this.getModel().getDataEntity().getString("countrytype");
        // Same pattern as the bank field: countrytype 1 hides and clears countryid, other values
        // show it.
        if ("1".equals(countryType)) {
            hideCountry();
        } else {
            showCountry();
        }
    }

    /**
     * 保存前校验模板信息，校验不通过时取消操作
     *
     * @return true/false
     */
    private boolean validateBeforeSave(BeforeDoOperationEventArgs args) {

        // Every check runs instead of stopping at the first failure, so the user sees all messages
        // at once; any failure sets isAllRight to false and the operation is cancelled at the end.
        boolean isAllRight = true;

        String limitContent = this.getModel().getDataEntity().getString("limitcontent");

        String fileName = this.getModel().getDataEntity().getString("filename");

        String txtHead = this.getModel().getDataEntity().getString("txthead");

        if (StringUtils.isNotBlank(fileName)) {
            // Only the counts of opening and closing braces are compared, not their nesting.
            // Example: {a}{b} has 2 and 2 and passes, while {a{b} has 2 and 1 and fails.
            int leftCount = getCount(fileName, LEFT_SEPERATE);
            int rightCount = getCount(fileName, RIGHT_SEPERATE);
            if (leftCount != rightCount) {
                this.getView().showTipNotification(ResManager.loadKDString("文件名：检测到括号不完整，可能导致参数识别失败。", "BankOfferTplTips_12", "swc-hsas-formplugin", new Object[0]));
                isAllRight = false;
            }

            // The pattern is a character class, so one occurrence of any listed character anywhere
            // in the file name fails the check.
            Pattern pattern = Pattern.compile(FILENAME_REGULAR);
            Matcher matcher = pattern.matcher(fileName);
            if (matcher.find()) {
                this.getView().showErrorNotification(ResManager.loadKDString("文件名不能包含下列字符：\\ /:*?\"<>|=+%&#，请调整。", "BankOfferTplTips_26", "swc-hsas-formplugin", new Object[0]));
                isAllRight = false;
            }
        }


        if (SWCStringUtils.equals(limitContent, "1")) {
            int limitLine = this.getModel().getDataEntity().getInt("limitline");
            // When limitcontent is 1, the line limit must be 1 to 1000000 inclusive; e.g. 0 and
            // 1000001 both fail.
            if (limitLine <= 0 || limitLine > 1000000) {
                this.getView().showTipNotification(ResManager.loadKDString("单个文件行数上限应在1-1000000之间。", "BankOfferTplTips_11", "swc-hsas-formplugin", new Object[0]));
                isAllRight = false;
            }
        }

        if (StringUtils.isNotBlank(txtHead)) {
            int leftCount = getCount(txtHead, LEFT_SEPERATE);
            int rightCount = getCount(txtHead, RIGHT_SEPERATE);
            if (leftCount != rightCount) {
                this.getView().showTipNotification(ResManager.loadKDString("表头内容设置：检测到括号不完整，可能导致参数识别失败。", "BankOfferTplTips_13", "swc-hsas-formplugin", new Object[0]));
                isAllRight = false;
            }
        }

        // 验证Excel表头明细
        DynamicObjectCollection excelTitleEntry = this.getModel().getDataEntity(true).getDynamicObjectCollection("exceltitleent");

        // i is incremented before use, so messages show a 1-based row number; the column number
        // shown is always COL_HEASCONTENT.
        int i = 0;
        for (DynamicObject excelTitleDy : excelTitleEntry) {
            i++;
            boolean isEmpty = excelTitleDy.getBoolean("isempty");
            // Rows marked isempty need no header content; every other row must have a non-empty
            // headcontent.
            if (!isEmpty) {
                String headContent = excelTitleDy.getString("headcontent");
                if(StringUtils.isEmpty(headContent)) {
                    this.getView().showErrorNotification(MessageFormat.format(ResManager.loadKDString("请填写“表头内容”（第{0}行，第{1}列）。", "BankOfferTplTips_15", "swc-hsas-formplugin", new Object[0]), i, COL_HEASCONTENT));
                    isAllRight = false;
                }
            }
        }

        // 验证报盘明细
        DynamicObjectCollection detailCollection = this.getModel().getDataEntity(true).getDynamicObjectCollection("detailent");
        int j = 0;
        // Set when any detail row selects payamount; it is checked further down only when the
        // limit mode is 3.
        boolean isHavePayAmount = false;
        for (DynamicObject detailDy : detailCollection) {
            String fixContent = detailDy.getString("fixcontent");
            String fieldSelect = detailDy.getString("fieldselect");

            if("payamount".equals(fieldSelect)) {
                isHavePayAmount = true;
            }

            if (null != fixContent) {
                // The fill content is measured with BankOfferHelper.length. A value longer than 1,
                // or a single space, is cleared in the model and reported with the 1-based row j +
                // 1 and column COL_FIXCONTENT.
                int length = BankOfferHelper.length(fixContent);
                if (length > 1 || BLANK_STRING.equals(fixContent)) {
                    this.getModel().setValue("fixcontent", null, j);
                    this.getView().showErrorNotification(MessageFormat.format(ResManager.loadKDString("报盘明细字段设置第{0}行第{1}列：补齐内容仅允许输入1个英文、数字、或英文符号，请调整。", "BankOfferTplTips_16", "swc-hsas-formplugin", new Object[0]), j + 1, COL_FIXCONTENT));
                    isAllRight = false;
                }
            }
            // 验证《字段长度》有没有填写，没填写的话，字段不足补齐方式、字段不足补齐内容不让录入
            String fixWay = detailDy.getString("fixway");
            int fixLength = detailDy.getInt("fieldlength");
            // A field length of 0 with any fill way or fill content is rejected; e.g. length 0
            // with a fixway chosen fails, while length 0 with both blank passes.
            if (fixLength == 0 && (StringUtils.isNotBlank(fixWay) || StringUtils.isNotBlank(fixContent))) {
                this.getView().showTipNotification(MessageFormat.format(ResManager.loadKDString("请先输入字段长度（第{0}行）。", "BankOfferTplTips_23", "swc-hsas-formplugin", new Object[0]), j + 1));
                isAllRight = false;
            }
            // 验证《字段不足补齐方式》有没有录入，没录入的话，《字段不足补齐内容》不让录入
            if (StringUtils.isBlank(fixWay) && StringUtils.isNotBlank(fixContent)) {
                this.getView().showTipNotification(MessageFormat.format(ResManager.loadKDString("请先输入字段长度不足补齐方式（第{0}行）。", "BankOfferTplTips_24", "swc-hsas-formplugin", new Object[0]), j + 1));
                isAllRight = false;
            }

            // 报盘明细字段长度：大于银行报盘模板对应的字段长度
            String fieldName = detailDy.getString("fieldname");
            // Applies only when a length is set: the field name must not be longer than it.
            // Example: a 6-character name with length 4 fails; length 0 skips the check.
            if(fixLength != 0 && fieldName.length() > fixLength)
            {
                this.getView().showErrorNotification(MessageFormat.format(ResManager.loadKDString("报盘明细字段设置第{0}行：字段名称长度大于设置的字段长度，将导致银行报盘引出失败，请调整。", "BankOfferTplTips_27", "swc-hsas-formplugin", new Object[0]), j + 1 ));
                isAllRight = false;
            }


            j++;
        }

        if(SWCStringUtils.equals(limitContent, "3"))
        {
            BigDecimal limitAmount = this.getModel().getDataEntity().getBigDecimal("limitamount");
            // compareTo returns 0 or more when zero is greater or equal, so an amount of 0 or -5
            // fails and 0.01 passes.
            if(BigDecimal.ZERO.compareTo(limitAmount) >= 0)
            {
                this.getView().showTipNotification(ResManager.loadKDString("单个金额上限应在1-9999999999999.9999999999之间。",
                        "BankOfferTpl_22", "swc-hsas-formplugin",
                        new Object[0]));
                isAllRight = false;
            }

            // An amount-based limit needs at least one detail row that selects payamount.
            if(!isHavePayAmount)
            {
                this.getView().showErrorNotification(ResManager.loadKDString("当前文件大小限制方式为金额，请在报盘明细字段中添加收款金额。", "BankOfferTpl_23", "swc-hsas-formplugin",
                        new Object[0]));
                isAllRight = false;
            }

        }

        // This single cancel covers every failed check above; confirmChangeBeforeDo cancels again
        // on false, which changes nothing further.
        if (!isAllRight) {
            args.setCancel(true);
        }

        return isAllRight;
    }


    /**
     * 获取某个字符串中出现的次数
     */
    private int getCount(String source, String target) {
        // Returns 0 for null or blank input; otherwise counts occurrences by searching again after
        // the end of each match. Example: {a}{b} with target { gives 2.
        if (source == null || target == null || "".equals(source.trim()) || "".equals(target.trim())) {
            return 0;
        }
        int count = 0, index = 0;
        while ((index = source.indexOf(target, index)) != -1) {
            // Moving the index past the whole match keeps matches from overlapping; e.g. aaa with
            // target aa counts 1, not 2.
            index = index + target.length();
            count++;
        }
        return count;
    }

    /**
     * 将分隔符、定长、国家地区、银行、上限及分隔方式等控件设置为必录
     */
    private void setSeparateWaysStyle() {
        TextEdit separator = this.getView().getControl("separator");
        TextEdit fixLength = this.getView().getControl("fixlength");

        BasedataEdit country = this.getView().getControl("countryid");

        BasedataEdit bank = this.getView().getControl("bankcgsettingid");

        TextEdit limitLine = this.getView().getControl("limitline");

        DecimalEdit limitAmount = this.getView().getControl("limitamount");

        ComboEdit separateDropDown = this.getView().getControl("separatedropdown");

        // Only the must-input flag of each control is set; no values are written. Controls hidden
        // by other init steps still carry the flag.
        separator.setMustInput(true);
        fixLength.setMustInput(true);
        country.setMustInput(true);
        bank.setMustInput(true);
        limitLine.setMustInput(true);
        limitAmount.setMustInput(true);
        separateDropDown.setMustInput(true);
    }

    /**
     * 表头内容清空后，联动删除当前行的表头内容明细
     */
    private void headContentChange(String fieldKey, ChangeData[] changeData) {
        if (StringUtils.equals("headcontent", fieldKey)) {
            // Acts only when the header content of the current Excel title row is cleared; a
            // non-blank value leaves the sub-entries alone.
            String newValue = (String) changeData[0].getNewValue();
            if (StringUtils.isBlank(newValue)) {
                int entryIndex = this.getModel().getEntryCurrentRowIndex("exceltitleent");
                IEntryOperate entryOperate = this.getModel();
                // The current row is set explicitly before deleting, so deleteEntryData removes
                // the sub-entries of that title row, not of another one.
                entryOperate.setEntryCurrentRowIndex("exceltitleent", entryIndex);
                entryOperate.deleteEntryData("headcontententity");
            }
        }
    }

    /**
     * 明细数据源变更时清空当前行的字段设置
     */
    private void headSourceChange(String fieldKey) {
        if (StringUtils.equals("fieldsource", fieldKey)) {

            // A new data source makes the old selection meaningless, so fieldvalue, fieldselect,
            // length, fill settings and the thousandth flag of the current row are all reset;
            // length becomes 0 and the others null.
            int entryIndex = this.getModel().getEntryCurrentRowIndex("detailent");
            // 数据源来源改为固定值或者见表时清除已选字段
            this.getModel().setValue("fieldvalue", null, entryIndex);
            this.getModel().setValue("fieldselect", null, entryIndex);
            // 数据源来源改为固定值或者见表时清默认默认数据值
            this.getModel().setValue("fieldlength", 0, entryIndex);
            this.getModel().setValue("fixway", null, entryIndex);
            this.getModel().setValue("fixcontent", null, entryIndex);
            this.getModel().setValue("isshowthousandth", null, entryIndex);
            // After the reset, the thousandth lock is re-evaluated for every row, not only the
            // current one.
            setIsShowThousandthEnable();
        }
    }

    /**
     * 设置是否千分位是否可编辑
     * 当报盘明细选择的字段是收款金额或者实发金额，是否千分位：默认勾选是，可修改为否
     * 报盘明细选择的字段不是收款金额和实发金额，没有是否千分位这个字段：设置为不可修改否
     */
    private void setIsShowThousandthEnable() {
        // Locks the thousandth cell of each detail row whose fieldvalue has no entry in
        // BankOfferHelper.getAmountTypeMap. Rows with a mapped value keep their current lock
        // state, because nothing here unlocks a cell.
        DynamicObjectCollection detailEntry = this.getView().getModel().getDataEntity(true).getDynamicObjectCollection("detailent");
        int i=0;
        for(DynamicObject detailDy : detailEntry) {
            String filedValue = detailDy.getString("fieldvalue");
            String filedAmount = BankOfferHelper.getAmountTypeMap().get(filedValue);
            if(StringUtils.isEmpty(filedAmount))
            {
                this.getView().setEnable(Boolean.FALSE,i,"isshowthousandth");
            }
            i++;
        }

    }

    /**
     * 固定值/见表：见表--字段选择
     */
    private void fieldValueChange(String fieldKey, ChangeData[] changeData) {
        if (StringUtils.equals("fieldvalue", fieldKey)) {
            // Updates the thousandth flag of the current detail row from the new fieldvalue.
            String newValue = (String) changeData[0].getNewValue();

            int entryIndex = this.getModel().getEntryCurrentRowIndex("detailent");

            // 固定值可输入，没有选择字段，是否千分位不勾选，且不可编辑
            if(StringUtils.isBlank(newValue))
            {
                this.getModel().setValue("fieldselect", null, entryIndex);
                this.getModel().setValue("isshowthousandth", Boolean.FALSE, entryIndex);
                this.getView().setEnable(Boolean.FALSE,entryIndex,"isshowthousandth");
            }
            else
            {
                // 报盘明细选择的字段是收款金额或者实发金额，是否千分位：默认勾选是，可修改为否
                // 报盘明细选择的字段不是收款金额和实发金额，没有是否千分位这个字段：设置为不可修改否
                 String amountFiled = BankOfferHelper.getAmountTypeMap().get(newValue);
                 // A value found in the amount type map turns the flag on and unlocks it; any
                 // other value forces it false and locked.
                 if(StringUtils.isNotBlank(amountFiled))
                 {
                     this.getModel().setValue("isshowthousandth", Boolean.TRUE );
                     this.getView().setEnable(Boolean.TRUE,entryIndex,"isshowthousandth");
                 }
                 else
                 {
                     this.getModel().setValue("isshowthousandth", Boolean.FALSE, entryIndex);
                     this.getView().setEnable(Boolean.FALSE,entryIndex,"isshowthousandth");
                 }
                 // After the current row is updated, every row is re-evaluated for thousandth and
                 // fill-content locks.
                 setIsShowThousandthEnable();
                 fixContentEnable();
            }
        }
    }

    /**
     * 是否显示表头内容改为是后的逻辑：添加空白行，切换不同的表头控件；为否后删除空白行，切换不同的表头控件。
     */
    private void showHeadChange(String fieldKey, ChangeData[] changeData) {
        if (!StringUtils.equals("isshowhead", fieldKey)) {
            return;
        }

        // A null new value is ignored, so clearing the flag (as fileTypeChange does) leaves the
        // header rows and text untouched.
        Boolean newValue = (Boolean) changeData[0].getNewValue();

        if(null == newValue)
        {
            return ;
        }

        if (Boolean.TRUE.equals(newValue)) {
            // 修改控件展示
            this.getView().setVisible(Boolean.TRUE, "headcontentap");
            String fileType = this.getModel().getDataEntity().getString("filetype");
            // filetype 1 resets the Excel title entry to a single fresh row through the newentry
            // operation, which afterDoOperation then renumbers through updateSeq; the text header
            // is also cleared.
            if ("1".equals(fileType)) {
                this.getView().setVisible(Boolean.TRUE, "excelheadcontentap");
                // 删除excel表头信息
                this.getModel().deleteEntryData("exceltitleent");
                // 增加一行数据
                this.getView().invokeOperation("newentry");
                // 清空CodeEdit值
                this.getModel().setValue("txthead", null);
                // Both the model field and the editor text are cleared because changeNameToField
                // reads the editor text, not txthead, when saving.
                CodeEdit codeTextEditor = this.getView().getControl("codeeditap");
                codeTextEditor.setText("");
                this.getView().updateView("codeeditap");

                this.getView().updateView("txthead");
            } else {
                // 清空CodeEdit值
                this.getModel().setValue("txthead", null);
                CodeEdit codeTextEditor = this.getView().getControl("codeeditap");
                codeTextEditor.setText("");
                this.getView().updateView("codeeditap");

                this.getView().updateView("txthead");

                // Text file types show the text header panel with an empty editor instead of
                // adding title rows.
                this.getView().setVisible(Boolean.TRUE, "textheadcontentap");

            }
        } else {
            // 删除excel表头信息
            this.getModel().deleteEntryData("exceltitleent");
            // 修改控件展示
            // 清空CodeEdit值
            this.getModel().setValue("txthead", null);
            CodeEdit codeTextEditor = this.getView().getControl("codeeditap");
            codeTextEditor.setText("");
            this.getView().updateView("codeeditap");

            this.getView().updateView("txthead");
            // Turning the flag off removes the Excel title rows and the text header together, so
            // neither kind of header remains.
            this.getView().setVisible(Boolean.FALSE, "headcontentap");
        }
    }

    /**
     * 字段长度未设置时选择字段不足补齐方式，还原补齐方式并提示先输入字段长度；
     * 补齐方式为3、4时清空字段不足补齐内容并置灰，其他方式下补齐内容可编辑
     */
    private void fixWayChange(String fieldKey, ChangeData[] changeData) {
        if (!StringUtils.equals("fixway", fieldKey)) {
            return;
        }

        int entryIndex = this.getModel().getEntryCurrentRowIndex("detailent");

        String newValue = (String) changeData[0].getNewValue();

        DynamicObjectCollection detailEntry = this.getView().getModel().getDataEntity(true).getDynamicObjectCollection("detailent");

        // The row is read through the data entity at the current row index; a length of 0 means no
        // length has been entered for that row.
        int fieldLength = detailEntry.get(entryIndex).getInt("fieldlength");

        // 当模板中字段长度设置为空时且字段不足补齐方式为未录入，选择字段不足补齐方式时需要弹出错误提示：状态为“字段长度为必录项”，字段不足补齐方式单元格被还原为空，同时要求用户先输入字段长度
        if (StringUtils.isNotBlank(newValue) && fieldLength == 0) {
            // invokeRefreshOperation raises a refresh that refreshValue cancels after setting
            // fixway on the current row to null, which undoes the choice. The fill-content cell is
            // then unlocked and the tip shown.
            invokeRefreshOperation("fixway");
            //需要放开
            this.getView().setEnable(true, entryIndex, "fixcontent");
            this.getView().updateView("fixcontent", entryIndex);
            this.getView().showTipNotification(ResManager.loadKDString("请先输入字段长度。", "BankOfferTplTips_21", "swc-hsas-formplugin", new Object[0]));
        }

        // 补齐方式不是3、4时，字段不足补齐内容可编辑
        if (!"3".equals(newValue) && !"4".equals(newValue)) {
            this.getView().setEnable(true, entryIndex, "fixcontent");
            this.getView().updateView("fixcontent", entryIndex);
        }
        // 补齐方式为3、4时，字段不足补齐内容清空，并置灰不可录入
        else {
            // For fill ways 3 and 4 the fill content is cleared and locked; fixContentEnable
            // applies the same rule to saved rows when the form loads.
            this.getModel().setValue("fixcontent", null, entryIndex);
            this.getView().setEnable(false, entryIndex, "fixcontent");
            this.getView().updateView("fixcontent", entryIndex);
        }
    }

    /**
     * 当模板中字段长度设置为空时且字段不足补齐方式为未录入，录入字段不足补齐内容时需要弹出错误提示：
     * 状态为“字段长度不足补齐方式录入后，字段不足补齐方式才可填写”，字段不足补齐内容单元格被还原为空
     */
    private void fixContentChange(String fieldKey, ChangeData[] changeData) {
        if (!StringUtils.equals("fixcontent", fieldKey)) {
            return;
        }

        int entryIndex = this.getModel().getEntryCurrentRowIndex("detailent");

        // Reverts the fill content of the current row when the row has no length or no fill way,
        // using the same refresh mechanism as fixWayChange.
        String newValue = (String) changeData[0].getNewValue();

        DynamicObjectCollection detailEntry = this.getView().getModel().getDataEntity(true).getDynamicObjectCollection("detailent");

        int fieldLength = detailEntry.get(entryIndex).getInt("fieldlength");

        String fixWay = detailEntry.get(entryIndex).getString("fixway");

        // 当模板中字段长度设置为空时且字段不足补齐方式为未录入，录入字段不足补齐内容时需要弹出错误提示：状态为“字段长度不足补齐方式录入后，字段不足补齐方式才可填写”，字段不足补齐内容单元格被还原为空，同时要求用户先输入字段长度
        if (null != newValue && (fieldLength == 0 || StringUtils.isBlank(fixWay))) {
            invokeRefreshOperation("fixcontent");
            this.getView().showTipNotification(ResManager.loadKDString("请先输入字段长度和字段长度不足补齐方式。", "BankOfferTplTips_22", "swc-hsas-formplugin", new Object[0]));
        }
    }

    /**
     * 文件固定行是否空行改为是时, 表头内容清空，置灰不可编辑; 改为否, 表头内容置灰可编辑.
     */
    private void headRowIsEmptyChange(String fieldKey, ChangeData[] changeData) {
        if (StringUtils.equals("isempty", fieldKey)) {
            // isempty true clears headcontent and locks it on the current title row; false unlocks
            // that row.
            Boolean newValue = (Boolean) changeData[0].getNewValue();
            int entryIndex = this.getModel().getEntryCurrentRowIndex("exceltitleent");
            if (Boolean.TRUE.equals(newValue)) {
                this.getModel().setValue("headcontent", null);
                this.getView().setEnable(Boolean.FALSE, entryIndex, "headcontent");
            } else {
                this.getView().setEnable(Boolean.TRUE, entryIndex, "headcontent");
            }
            DynamicObjectCollection excelEntry = this.getView().getModel().getDataEntity(true).getDynamicObjectCollection("exceltitleent");
            // Every row flagged empty is locked again afterwards, so the locks of rows other than
            // the current one are kept.
            int i = 0;
            for (DynamicObject excelDy : excelEntry) {
                boolean isEmpty = excelDy.getBoolean("isempty");
                if (isEmpty) {
                    this.getView().setEnable(Boolean.FALSE, i, "headcontent");
                }
                i++;
            }
            this.getView().updateView("headcontententity");
            this.getView().updateView("exceltitleent");
        }
    }

    /**
     * 分隔方式变更：定长时显示字段长度；其他分隔符时弹出自定义分隔符界面；否则填入对应的分隔符。
     */
    private void separateWaysChange(String fieldKey, ChangeData[] changeData) {

        if (StringUtils.equals("separatedropdown", fieldKey)) {

            // Maps the dropdown to stored fields. Value 4 (fixed length) clears separator and
            // shows fixlength; value 5 (other separator) opens the custom separator form; any
            // other value sets fixlength to 1 and copies the separator text from
            // BankOfferHelper.getSeparateDropDownMap.
            String newValue = (String) changeData[0].getNewValue();
            // 生成定长
            if ("4".equals(newValue)) {
                this.getModel().setValue("separator", null);
                showFixLengthType(Boolean.TRUE);
                this.getModel().setValue("fixlength", null);
            }
            // 其他分隔符
            else if ("5".equals(newValue)) {
                FormShowParameter para = new FormShowParameter();
                para.setFormId("hsas_bankoffertplseparate");
                para.getOpenStyle().setShowType(ShowType.Modal);
                CloseCallBack closeCallBack = new CloseCallBack(this, "hsas_bankoffertplseparate");
                // fixlength is set to 1 before the popup opens; the chosen separator arrives later
                // in setSeparateToText under the action id hsas_bankoffertplseparate.
                this.getModel().setValue("fixlength", 1);
                para.setCloseCallBack(closeCallBack);
                this.getView().showForm(para);
                showFixLengthType(Boolean.FALSE);
            }
            else {
                showFixLengthType(Boolean.FALSE);
                // 当选择的是其他类型时，字段长度固定为1
                this.getModel().setValue("fixlength", 1);
                this.getModel().setValue("separator", BankOfferHelper.getSeparateDropDownMap().get(newValue));
            }
            // separateways keeps the raw dropdown value; showTxtHead reads it on load to restore
            // the dropdown and the fixlength visibility.
            this.getModel().setValue("separateways", newValue);
        }
    }

    /**
     * 新增表头设置：文件模板类型=文本类型，隐藏 Excel表头信息；文件模板类型=excel类型，隐藏 文本表头内容
     */
    private void fileTypeChange(String fieldKey, ChangeData[] changeData) {
        if (StringUtils.equals("filetype", fieldKey)) {
            // Any file type change clears isshowhead, so header settings must be entered again for
            // the new type.
            String newValue = (String) changeData[0].getNewValue();
            // 当模板文件类型切换后，清空是否显示表头内容
            this.getModel().setValue("isshowhead", null);

            // 当模板类型为Excel时，清空文本相关设置并隐藏文本表头
            if ("1".equals(newValue)) {
                // Switching to Excel clears every text-only setting: separator, dropdown,
                // separateways and txthead; fixlength is reset to 1.
                this.getModel().setValue("separator", null);
                this.getModel().setValue("fixlength", 1);
                this.getModel().setValue("separatedropdown", null);
                this.getModel().setValue("separateways", null);
                // 当隐藏表头，文件类型切换时，删除表头内容信息
                this.getModel().setValue("txthead", null);
                hideTxtHead();
            } else {
                // 当隐藏表头，文件类型切换时，删除表头内容信息
                this.getModel().deleteEntryData("exceltitleent");

                showTxtHead();
            }
        }
    }

    /**
     * 文件大小限制方式变更时切换行数上限/金额上限控件
     */
    private void limitContentChange(String fieldKey, ChangeData[] changeData) {
        if (StringUtils.equals("limitcontent", fieldKey)) {
            // Switching the limit mode shows the matching field and sets it to null, so a new
            // limit has to be entered; the hidden field gets 1 from hideLimitContent. Any other
            // mode hides both.
            String newValue = (String) changeData[0].getNewValue();
            if ("1".equals(newValue)) {
                showLimitContent("limitline");
                hideLimitContent("limitamount");
                this.getModel().setValue("limitline", null);
            } else if ("3".equals(newValue)) {
                // The caption is refreshed before the field is shown so it carries the current
                // currency name.
                setLimitAmountTitle();
                showLimitContent("limitamount");
                hideLimitContent("limitline");
                this.getModel().setValue("limitamount", null);
            } else {
                hideLimitContent("limitline", "limitamount");
            }
        }
    }

    /**
     * 银行类型:指定改为是后显示银行资料,改为否后隐藏银行资料
     */
    private void bankTypeChange(String fieldKey, ChangeData[] changeData) {
        if (StringUtils.equals("banktype", fieldKey)) {
            String newValue = (String) changeData[0].getNewValue();
            // banktype 1 hides and clears the bank field; any other value shows it again with
            // whatever value it holds.
            if ("1".equals(newValue)) {
                hideBank();
            } else {
                showBank();
            }
        }
    }

    /**
     * 国家地区类型:指定国家地区改为是后显示国家地区,改为否后隐藏国家地区
     */
    private void countryTypeChange(String fieldKey, ChangeData[] changeData) {
        if (StringUtils.equals("countrytype", fieldKey)) {
            String newValue = (String) changeData[0].getNewValue();
            // countrytype 1 hides and clears countryid; any other value shows it again.
            if ("1".equals(newValue)) {
                hideCountry();
            } else {
                showCountry();
            }
        }
    }

    /**
     * 单个金额上限作为币别改变后 改变对应的标题
     *
     * @param fieldKey
     */
    private void currencyChange(String fieldKey) {
        if (StringUtils.equals("currencyid", fieldKey)) {
            // The limitamount caption includes the currency name, so it is rebuilt on every
            // currencyid change; setLimitAmountTitle leaves the caption as it is when no name is
            // set.
            setLimitAmountTitle();
        }
    }

    /**
     * Converts the user-facing text back to stored form through BankOfferHelper.extractMessage
     * with true as second argument; setTxtTitle, setFileName and setArgToHeadContent do the
     * reverse with false.
     */
    private void changeNameToField() {
        // 将显示在界面的汉字转换成字段保存
        boolean isShowHead = this.getModel().getDataEntity().getBoolean("isshowhead");

        CodeEdit codeTextEditor = this.getView().getControl("codeeditap");
        String text = codeTextEditor.getText();

        // The source is the code editor text, not txthead; headers shown with a blank editor leave
        // txthead unchanged.
        if (isShowHead && StringUtils.isNotBlank(text)) {
            this.getModel().setValue("txthead", BankOfferHelper.extractMessage(text, true, false));
        }

        // With headers off, both the text header and the Excel title rows are removed, so no
        // header data is saved.
        if (!isShowHead) {
            this.getModel().setValue("txthead", null);
            this.getModel().deleteEntryData("exceltitleent");
        }


        String fileName = this.getModel().getDataEntity().getString("filename");

        if (StringUtils.isNotBlank(fileName)) {
            // The third argument is true for the file name and false for the text header in every
            // extractMessage call in this class.
            this.getModel().setValue("filename", BankOfferHelper.extractMessage(fileName, true, true));
        }

    }

    /**
     * 显示国家/地区
     */
    private void showCountry() {
        // Showing does not restore a value; hideCountry already cleared it.
        this.getView().setVisible(Boolean.TRUE, "countryid");
    }

    /**
     * 隐藏国家/地区
     */
    private void hideCountry() {

        // 隐藏国家地区控件
        this.getView().setVisible(Boolean.FALSE, "countryid");

        // 清空国家地区数据
        this.getModel().setValue("countryid", null);

        // 重新打开加载数据源
        this.getView().updateView("countryid");
    }

    /**
     * 显示银行
     */
    private void showBank() {
        this.getView().setVisible(Boolean.TRUE, "bankcgsettingid");
    }

    /**
     * 隐藏银行
     */
    private void hideBank() {
        // 隐藏银行控件
        this.getView().setVisible(Boolean.FALSE, "bankcgsettingid");

        // 清空银行数据
        this.getModel().setValue("bankcgsettingid", null);

        // 重新打开加载数据源
        this.getView().updateView("bankcgsettingid");
    }

    /**
     * 显示指定控件
     */
    private void showLimitContent(String key) {
        // updateView sends the new visibility of the control to the client.
        this.getView().setVisible(Boolean.TRUE, key);

        this.getView().updateView(key);
    }

    /**
     * 隐藏指定控件
     */
    private void hideLimitContent(String... keys) {

        // 隐藏限制类型的控件
        this.getView().setVisible(Boolean.FALSE, keys);

        // Each hidden field is given the value 1 and refreshed; e.g. hiding limitline leaves
        // limitline = 1 in the model.
        for (String key : keys) {
            // 设置1
            this.getModel().setValue(key, 1);

            // 重新打开加载数据源
            this.getView().updateView(key);
        }
    }

    /**
     * 设置单个金额上限标题
     */
    private void setLimitAmountTitle() {
        // Reads the currency name through the currencyid.name property path; an empty name leaves
        // the caption unchanged.
        String currencyName = this.getModel().getDataEntity().getString("currencyid.name");

        if (SWCStringUtils.isNotEmpty(currencyName)) {
            // The localized template has one %s placeholder, which receives the currency name
            // through String.format.
            String title = String.format(ResManager.loadKDString("单个文件金额上限(%s)", "BankOfferTpl_18", "swc-hsas-formplugin", new Object[0]), currencyName);

            DecimalEdit decimalEdit = this.getView().getControl("limitamount");

            decimalEdit.setCaption(new LocaleString(title));

            this.getView().updateView("limitamount");
        }
    }

    /**
     * 显示文本表头相关控件
     */
    private void showTxtHead() {

        // getBoolean yields a primitive boolean here, so isShowHead is never null and only true or
        // false reach the branch below.
        Boolean isShowHead = this.getModel().getDataEntity().getBoolean("isshowhead");

        // Text file types never show the Excel header panel or the raw separator field; the
        // dropdown takes the place of the separator field.
        this.getView().setVisible(Boolean.FALSE, "excelheadcontentap");

        this.getView().setVisible(Boolean.FALSE, "separator");
        this.getView().setVisible(Boolean.TRUE, "separatewayap");
        String separateWays = this.getModel().getDataEntity().getString("separateways");

        // 按照字符分隔符
        if ("5".equals(separateWays)) {
            String separate = this.getModel().getDataEntity().getString("separator");

            // 用新的自定义ID替换下拉项，并绑定已保存的自定义分隔符
            this.getModel().beginInit();
            ComboEdit comboEdit = this.getView().getControl("separatedropdown");
            String separateId = UUID.randomUUID().toString();
            comboEdit.setComboItems(getSeparateComboItem(separate, separateId));
            this.getModel().setValue("separatedropdown", separateId);
            this.getModel().endInit();
            this.getView().updateView("separatedropdown");
        } else {
            this.getModel().beginInit();
            // For fixed modes the stored separateways value is selected directly.
            this.getModel().setValue("separatedropdown", separateWays);
            this.getModel().endInit();
            this.getView().updateView("separatedropdown");
        }

        // 生成定长字段显示
        if ("4".equals(separateWays)) {
            showFixLengthType(Boolean.TRUE);
        } else {
            showFixLengthType(Boolean.FALSE);
        }

        // The text header panel follows isshowhead: false hides it, true shows it.
        if (Boolean.FALSE.equals(isShowHead)) {
            this.getView().setVisible(Boolean.FALSE, "textheadcontentap");
        } else {
            this.getView().setVisible(Boolean.TRUE, "textheadcontentap");
        }
    }

    /**
     * 隐藏表头内容
     */
    private void hideTxtHead() {
        // Hides the separator and text header panels; the Excel header panel is shown only when
        // isshowhead is true and is not hidden here when it is false.
        this.getView().setVisible(Boolean.FALSE, "separatewayap", "textheadcontentap");

        Boolean isShowHead = this.getModel().getDataEntity().getBoolean("isshowhead");

        if (Boolean.TRUE.equals(isShowHead)) {
            this.getView().setVisible(Boolean.TRUE, "excelheadcontentap");
        }
    }

    /**
     * 显示定长字段类型
     */
    private void showFixLengthType(Boolean isVisible) {
        this.getView().setVisible(isVisible, "fixlength");
    }

    /**
     * 将表头标题显示
     */
    private void setTxtTitle() {
        // 将字段保存转成表达式显示
        String txtContent = this.getModel().getDataEntity().getString("txthead");
        // Converts the stored txthead into display text for the code editor; a blank txthead
        // leaves the editor untouched.
        if (StringUtils.isNotBlank(txtContent)) {
            CodeEdit codeTextEditor = this.getView().getControl("codeeditap");
            codeTextEditor.setText(BankOfferHelper.extractMessage(txtContent, false, false));
            this.getView().updateView("codeeditap");
        }
    }

    private void setFileName() {
        // 将字段保存转换成表达式显示
        String fileName = this.getModel().getDataEntity().getString("filename");
        // The converted display text is written back into the model field itself, so filename
        // holds display form until changeNameToField converts it again before saving.
        if (StringUtils.isNotBlank(fileName)) {
            this.getModel().setValue("filename", BankOfferHelper.extractMessage(fileName, false, true));
            this.getView().updateView("filename");
        }
    }

    private void initFileName() {
        // 将字段保存转成表达式显示
        String fileName = this.getModel().getDataEntity().getString("filename");

        // A blank file name gets a localized default pattern already in display form; a non-blank
        // one is converted by setFileName.
        if (StringUtils.isBlank(fileName)) {
            this.getModel().setValue("filename", ResManager.loadKDString("{付款银行.银行类别.名称}薪资报盘表{引出报盘日期}", "BankOfferTpl_14", "swc-hsas-formplugin", new Object[0]));
            this.getView().updateView("filename");
        } else {
            setFileName();
        }
    }

    private void setArgToFileName(String key) {
        // split on file gives e.g. ["", "exportdate"] for fileexportdate, so index 1 is the suffix
        // passed to BankOfferHelper.getLabelValue with true.
        String[] textValueArr = key.split("file");
        key = textValueArr[1];

        String labelArg = LEFT_SEPERATE + BankOfferHelper.getLabelValue(key, true) + RIGHT_SEPERATE;
        String oldFileNameValue = this.getModel().getDataEntity().getString("filename");
        if (StringUtils.isNotEmpty(oldFileNameValue)) {
            // The current name is trimmed before the token is appended, so trailing spaces are
            // lost; focus then returns to the file-name box.
            oldFileNameValue = oldFileNameValue.trim() + labelArg;
            this.getModel().setValue("filename", oldFileNameValue);
        } else {
            this.getModel().setValue("filename", labelArg);
        }
        TextEdit textEdit = (TextEdit) this.getControl("filename");
        textEdit.setFocus(true);
    }

    private void setArgToHeadContent(String key) {
        // split on head gives e.g. ["", "totalnum"] for headtotalnum; the suffix goes to
        // BankOfferHelper.getLabelValue with false.
        String[] textValueArr = key.split("head");
        key = textValueArr[1];

        String labelArg = LEFT_SEPERATE + BankOfferHelper.getLabelValue(key, false) + RIGHT_SEPERATE;
        CodeEdit codeTextEditor = this.getView().getControl("codeeditap");
        String oldHeadContentValue = codeTextEditor.getText();
        if (StringUtils.isNotEmpty(oldHeadContentValue)) {
            oldHeadContentValue = oldHeadContentValue + labelArg;
            codeTextEditor.setText(oldHeadContentValue);
        } else {
            // With an empty editor, the stored txthead is converted to display text first, so the
            // token is appended to the saved header instead of replacing it.
            String txtHead = this.getModel().getDataEntity().getString("txthead");
            if (StringUtils.isNotEmpty(txtHead)) {
                labelArg = BankOfferHelper.extractMessage(txtHead, false, false) + labelArg;
            }
            codeTextEditor.setText(labelArg);
        }
        this.getView().updateView("codeeditap");
    }

    /**
     * 编辑表头内容
     */
    private void editHeadContent() {
        // 获取当前行数据
        int entryIndex = this.getModel().getEntryCurrentRowIndex("exceltitleent");
        // Rows flagged isempty only get a tip and no form opens; other rows pass their 1-based
        // number as headContentRow.
        DynamicObject excelTitleDy = this.getModel().getEntryRowEntity("exceltitleent", entryIndex);
        boolean isEmpty = excelTitleDy.getBoolean("isempty");
        // 空行，表头内容置灰
        if (isEmpty) {
            this.getView().showTipNotification(ResManager.loadKDString("表头内容为空。", "BankOfferTplTips_25", "swc-hsas-formplugin", new Object[0]));
            return;
        }

        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("hsas_bankofferheadcontent");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        // The action id headcontent routes the result to setHeadContent through closedCallBack.
        parameter.setCloseCallBack(new CloseCallBack(this, "headcontent"));
        parameter.setCustomParam("headContentRow", entryIndex + 1);
        this.getView().showForm(parameter);
    }

    /**
     * 弹出文本表头预览
     */
    private void txtPreview() {
        CodeEdit codeTextEditor = this.getView().getControl("codeeditap");
        String txtContent = codeTextEditor.getText();
        // A blank editor falls back to the stored txthead converted to display text, so saved
        // headers can be previewed without editing.
        if (StringUtils.isBlank(txtContent)) {
            String txtHead = this.getModel().getDataEntity().getString("txthead");
            txtContent = BankOfferHelper.extractMessage(txtHead, false, false);
        }
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("hsas_bankoffertxtpre");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("textcontent", txtContent);
        this.getView().showForm(parameter);
    }

    /**
     * 弹出Excel表头预览
     */
    private void excelPreview() {
        // The highest column number of the Excel header layout goes to the preview form as the
        // custom parameter maxCol.
        String maxCol = getMaxCol();
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("hsas_bankofferexcelpre");
        parameter.setCustomParam("maxCol", maxCol);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(parameter);
    }

    /**
     * 查看Demo
     */
    private void viewDemo() {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("hsas_bankofferviewdemo");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(parameter);
    }

    private String getMaxCol() {
        DynamicObjectCollection excelCollection = this.getModel().getEntryEntity("exceltitleent");
        // Scans all sub-entries of all title rows for the rightmost column code; with no
        // sub-entries the default A is used.
        String maxLetter = "A";
        for (DynamicObject excelDy : excelCollection) {
            DynamicObjectCollection headContentCollection = excelDy.getDynamicObjectCollection("headcontententity");
            for (DynamicObject headContentDy : headContentCollection) {
                String col = headContentDy.getString("collocation");
                // 长度大于最大值，该列最大
                if (col.length() > maxLetter.length()) {
                    maxLetter = col;
                }
                // 长度等于最大值，根据字母顺序，二次判断
                else if (col.length() == maxLetter.length() && col.compareToIgnoreCase(maxLetter) > 0) {
                    maxLetter = col;
                }
            }
        }
        maxLetter = maxLetter.toUpperCase();
        char[] arr = maxLetter.toCharArray();
        int colMax = 0;
        // Converts letters to a 1-based number in base 26 where A is 1. Example: AB gives 1, then
        // 1*26 + 2 = 28; Z gives 26 and the default A gives 1.
        for (int i = 0; i < arr.length; i++) {
            int temp = arr[i] - 'A';
            colMax = colMax * 26 + temp + 1;
        }

        return String.valueOf(colMax);
    }

    /**
     * 编辑明细固定值/见表字段
     */
    private void editFieldValue() {
        // 获取当前的行数据
        int entryIndex = this.getModel().getEntryCurrentRowIndex("detailent");
        DynamicObjectCollection headContentCollection = this.getModel().getEntryEntity("detailent");

        // The current row is read from the entry collection at the current row index.
        DynamicObject detailDy = (DynamicObject) headContentCollection.get(entryIndex);
        String fieldSource = detailDy.getString("fieldsource");
        String fieldValue = detailDy.getString("fieldvalue");

        FormShowParameter parameter = new FormShowParameter();
        // fieldsource 2 opens the field picker form, any other source the fixed-value text form;
        // each passes the current fieldvalue and returns under its own form id as action id.
        if ("2".equals(fieldSource)) {
            // 可弹出工资项、数据源、业务字段查询界面
            parameter.setFormId("hsas_bankofferdselectcon");
            parameter.setCloseCallBack(new CloseCallBack(this, "hsas_bankofferdselectcon"));
        } else {
            // 固定值界面
            parameter.setFormId("hsas_bankofferdtextcon");
            parameter.setCloseCallBack(new CloseCallBack(this, "hsas_bankofferdtextcon"));
        }
        parameter.setCustomParam("fieldvalue", fieldValue);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(parameter);
    }

    /**
     * 设置表头内容返回信息
     */
    private void setHeadContent(ClosedCallBackEvent event) {

        Map<String, Object> data = (Map<String, Object>) event.getReturnData();

        // A null or empty result means the form was closed without data, and nothing changes.
        if (data == null || data.isEmpty()) {
            return;
        }

        // 重新获取当前的行数据
        int entryIndex = this.getModel().getEntryCurrentRowIndex("exceltitleent");
        DynamicObjectCollection headContentCollection = (DynamicObjectCollection) data.get("headcontententity");
        // Here headcontent is joined from subheadcontent of every returned row, using the same
        // full-width comma as setExcelTitleDefaultHeadContent.
        StringJoiner headContent = new StringJoiner("，");
        for (DynamicObject headContentDy : headContentCollection) {
            headContent.add(headContentDy.getString("subheadcontent"));
        }

        IDataModel model = this.getModel();
        model.beginInit();
        this.getModel().setValue("headcontent", headContent.toString());

        IEntryOperate entryOperate = model;
        // The current title row is set before the delete, so only that row's sub-entries are
        // replaced by the returned ones.
        entryOperate.setEntryCurrentRowIndex("exceltitleent", entryIndex);
        entryOperate.deleteEntryData("headcontententity");
        AbstractFormDataModel abstractFormDataModel = (AbstractFormDataModel) model;

        TableValueSetter headContentSetter = BankOfferHelper.createHeadContentTableSetter();

        for (DynamicObject headContentDy : headContentCollection) {
            // Each returned row supplies six values in the order headtype, subheadcontent,
            // selectfield, fieldshowtype, alignment, collocation; this order must match the
            // columns of BankOfferHelper.createHeadContentTableSetter.
            headContentSetter.addRow(new Object[] {headContentDy.getString("headtype"), headContentDy.getString("subheadcontent"), headContentDy.getString("selectfield"), headContentDy.getString("fieldshowtype"), headContentDy.getString("alignment"), headContentDy.getString("collocation") });
        }

        abstractFormDataModel.batchCreateNewEntryRow("headcontententity", headContentSetter);
        model.endInit();
        this.getView().updateView("exceltitleent");
        this.getView().updateView("headcontententity");
    }

    /**
     * 设置从数据源返回信息
     */
    private void setSelectBySelectField(ClosedCallBackEvent event) {
        Map<String, String> fieldMap = (Map<String, String>) event.getReturnData();

        // A null or empty map means the picker was closed without a choice.
        if (fieldMap == null || fieldMap.isEmpty()) {
            return;
        }

        String fieldValue = null;
        String fieldSelect = null;
        // The map is expected to hold one field key to display name pair; with several, the last
        // one iterated is kept.
        for (Map.Entry<String, String> entry : fieldMap.entrySet()) {
            fieldSelect = entry.getKey();
            fieldValue = entry.getValue();
        }

        IDataModel model = this.getModel();
        model.beginInit();
        // fieldselect is written inside beginInit/endInit and fieldvalue outside it, followed by a
        // refresh of the whole detail grid.
        this.getModel().setValue("fieldselect", fieldSelect);
        model.endInit();

        this.getModel().setValue("fieldvalue", fieldValue);
        this.getView().updateView("detailent");

    }

    /**
     * 设置其他分隔符信息
     */
    private void setSeparateToText(ClosedCallBackEvent event) {

        Map<String, Object> returnData = (Map<String, Object>) event.getReturnData();

        // On confirmation the custom separator becomes a hidden dropdown item with a new random
        // UUID value, is selected and is stored in separator; on cancel or a null result the
        // dropdown is cleared.
        if (returnData != null && (Boolean) returnData.get("isOk")) {
            String separate = (String) returnData.get("separate");
            this.getModel().beginInit();
            ComboEdit comboEdit = this.getView().getControl("separatedropdown");
            String separateId = UUID.randomUUID().toString();
            comboEdit.setComboItems(getSeparateComboItem(separate, separateId));
            this.getModel().setValue("separatedropdown", separateId);
            this.getModel().setValue("separator", separate);
            this.getModel().endInit();
            this.getView().updateView("separatedropdown");
        } else {
            this.getModel().beginInit();
            this.getModel().setValue("separatedropdown", null);
            this.getModel().endInit();
            this.getView().updateView("separatedropdown");
        }
    }


    /**
     * 设置下拉框
     */
    private List<ComboItem> getSeparateComboItem(String separate, String separateId) {
        // Builds six visible fixed items whose values are their positions 0 to 5 as strings, then
        // one hidden item that carries the custom separator under the generated id.
        List<String> comboItemValues = Lists.newArrayList("|", ",", ";", ResManager.loadKDString("Tab(制表符)", "BankOfferTpl_19", "swc-hsas-formplugin", new Object[0]), ResManager.loadKDString("空格", "BankOfferTpl_20", "swc-hsas-formplugin", new Object[0]), ResManager.loadKDString("自定义", "BankOfferTpl_21", "swc-hsas-formplugin", new Object[0]));
        List<ComboItem> comboItems = new ArrayList<>(7);
        for (int index = 0; index < comboItemValues.size(); index++) {
            comboItems.add(getComboItem(comboItemValues.get(index), String.valueOf(index), true));
        }
        // The hidden item lets the dropdown display the selected custom separator while the user
        // can only pick from the six fixed items.
        comboItems.add(getComboItem(separate, separateId, false));
        return comboItems;
    }

    private ComboItem getComboItem(String caption, String value, boolean isVisible) {
        ComboItem comboItem = new ComboItem(new LocaleString(caption), value);
        comboItem.setItemVisible(isVisible);
        return comboItem;
    }

    /**
     * 设置从输入框返回信息
     */
    private void setSelectByInputText(ClosedCallBackEvent event) {
        String fieldValue = (String) event.getReturnData();
        // A null result means the text form was closed without a value; an empty string is still
        // written as the new fieldvalue.
        if (null == fieldValue) {
            return;
        }
        this.getModel().setValue("fieldvalue", fieldValue);
        this.getView().updateView("detailent");

    }

    /**
     * 更新Excel表头序号
     */
    private void updateSeq(String key) {
        // Only row add, delete and move operations on title rows renumber; other operation keys
        // return without changes.
        if (StringUtils.equals("newentry", key) || StringUtils.equals("deleteentry", key) || StringUtils.equals("moveexceltitleentryup", key) || StringUtils.equals("moveexceltitleentrydown", key)) {
            // 重新排列序号
            DynamicObjectCollection entryEntity = this.getModel().getDataEntity(true).getDynamicObjectCollection("exceltitleent");
            for (DynamicObject dynamicObject : entryEntity) {
                int seq = dynamicObject.getInt("seq");
                // headrow is set directly on each row entity from its seq, so the visible row
                // numbers follow the new order; the loop below refreshes each row's cell.
                dynamicObject.set("headrow", seq);
            }

            int size = entryEntity.size();
            for (int i = 0; i < entryEntity.size(); i++) {
                this.getView().updateView("headrow", i);
            }
        }
    }

    /**
     * 审核确认变更前校验，通过后将界面内容转换成字段
     * @param args
     * @param formOperate
     */
    private void confirmChangeBeforeDo(BeforeDoOperationEventArgs args,FormOperate formOperate) {
        // Same validation and conversion as the save-type operations; the cancel here repeats the
        // one validateBeforeSave already made.
        boolean isRight = validateBeforeSave(args);
        if (!isRight) {
            args.setCancel(true);
        } else {
            changeNameToField();
        }
    }

    protected void invokeRefreshOperation(String opKey) {
        // The two option variables mark this refresh as a single-field revert and name the field;
        // refreshValue reads both.
        OperateOption operateOption = OperateOption.create();
        operateOption.setVariableValue("ispropertyrefresh", "true");
        operateOption.setVariableValue("refreshfield", opKey);
        getView().invokeOperation("refresh", operateOption);
    }


    private void refreshValue(BeforeDoOperationEventArgs args, FormOperate formOperate) {
        // Refreshes without the ispropertyrefresh option default to false and run as a normal
        // refresh.
        boolean isPropertyRefresh = Boolean.parseBoolean(formOperate.getOption().getVariableValue("ispropertyrefresh", String.valueOf(false)));
        if (isPropertyRefresh) {
            // The real refresh is cancelled; only the named field of the current detail row is set
            // to null, directly on the row entity, and then that cell is redrawn.
            args.setCancel(true);
            int entryIndex = this.getModel().getEntryCurrentRowIndex("detailent");
            DynamicObject detailEntry = (DynamicObject) this.getModel().getEntryEntity("detailent").get(entryIndex);
            String refreshField = formOperate.getOption().getVariableValue("refreshfield");
            detailEntry.set(refreshField, null);
            // 用于传递数据到前台 设置刚刷新的位置
            if ("fixway".equals(refreshField)) {
                // Only fixway reverts set this page cache flag; this class writes it but never
                // reads it.
                this.getView().getPageCache().put("isFixWayRefresh", "true");
            }
            this.getView().updateView(refreshField, entryIndex);
        }
    }

}
