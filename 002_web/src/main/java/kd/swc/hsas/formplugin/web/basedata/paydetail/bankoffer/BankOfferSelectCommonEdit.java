/*
 * Backs the bank-offer template selection dialogs with shared logic. Before export it blocks the
 * operation if any required field is empty, on the header or in any entry row. If the window
 * closes without a finished export, it sends the parent a result with isOk false. It also counts
 * the templates that can be picked and stores the current user's choice as a usage record.
 * Subclasses call checkHasTpl before opening a template picker and saveDataValueIfUsed after
 * export, and they put "1" under the page cache key "isClose" before closing so that beforeClosed
 * skips the cancel reply.
 */
package kd.swc.hsas.formplugin.web.basedata.paydetail.bankoffer;

import com.google.common.collect.Maps;

import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.common.dto.BankOfferSelectTplDTO;
import kd.swc.hsas.formplugin.web.AbstractDyFormPlugin;
import kd.swc.hsbp.business.historynew.BaseDataHisHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * Description : 工资发放_报盘模板选择表单插件（公共类）
 *
 */
public class BankOfferSelectCommonEdit extends AbstractDyFormPlugin {

    /**
     * Operation key of the export action; beforeDoOperation here and afterDoOperation in the
     * subclasses react only to this key.
     */
    protected static final String EXPORT = "donothing_export";

    /**
     * 银行
     */
    protected static final String BANKCGSETTING = "bankcgsetting";
    /**
     * 报盘模板
     */
    protected static final String BANKOFFERTPL = "bankoffertpl";
    /**
     * 扣款备注
     */
    protected static final String BANKOFFERDESC = "bankofferdesc";
    /**
     * 未维护银行账户的是否导出
     */
    protected static final String NOACCOUNTEXPORT = "noaccountexport";

    /**
     * Written to the page cache under "isClose" after export; the same "1" is compared with string
     * flags such as noaccountexport and the enable columns.
     */
    protected static final String CLOSE_TRUE = "1";

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();

        if (SWCStringUtils.equals(EXPORT, operateKey)) {
            // Being a set, it keeps each field label once, even when several entry rows miss the
            // same field.
            Set<String> error = new HashSet<>(16);
            DynamicObject dataEntity = this.getModel().getDataEntity(true);
            // 校验页面是否有必录项
            checkMustInput(dataEntity, error);
            if (!error.isEmpty()) {
                // Joins the missing labels into one quoted list that fills the %s of the tip; for
                // example, labels A and B give “A” 、“B”.
                StringJoiner joiner = new StringJoiner("” 、“", "“", "”");
                error.forEach(joiner::add);
                this.getView()
                    .showTipNotification(String.format(ResManager.loadKDString("请按要求填写%s。", "BankOfferSelectCommonEdit_0",
                        "swc-hsas-formplugin", new Object[0]), joiner.toString()));
                // Cancelling keeps the export from running, so the subclasses never return data
                // for a form with missing required fields.
                args.setCancel(true);
            }
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        // Only the subclasses' export path sets this key; an empty value means the dialog is
        // closing without a completed export.
        String closeTrue = this.getPageCache().get("isClose");

        if (SWCStringUtils.isEmpty(closeTrue)) {
            // 点击关闭时返回值信息
            Map<String, Object> returnData = Maps.newHashMapWithExpectedSize(16);
            // Tells the parent that no selection was made, unlike the isOk true result sent on
            // export.
            returnData.put("isOk", Boolean.FALSE);
            this.getView().returnDataToParent(returnData);
        }
    }

    /**
     * 查看是否有报盘模板可选
     *
     * @param filter 过滤项
     * @return 是否有报盘模板可选
     */
    protected boolean checkHasTpl(QFilter filter) {
        // 查询报盘模板
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_bankoffertpl");
        // Counts only templates that are enabled, audited (status C) and current by the history
        // filter; the caller's filter narrows the count further, and BankOfferSelectEdit passes
        // null here.
        QFilter enableFilter = new QFilter("enable", "=", "1");
        QFilter auditFilter = new QFilter("status", "=", "C");
        QFilter hisCurrFilter = BaseDataHisHelper.getHisCurrFilter();
        return helper.count(new QFilter[] {filter, enableFilter, auditFilter, hisCurrFilter}) > 0;
    }

    /**
     * 保存本次使用过的数据
     *
     * @param selectBankList 选择的银行报盘模板集合
     * @param isMul 是否是多单
     */
    protected void saveDataValueIfUsed(List<BankOfferSelectTplDTO> selectBankList, Boolean isMul) {

        // Each call inserts a new record instead of updating one; readers take the newest by
        // createtime for the current user and the given ismul flag.
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_bankoffertplrec");
        Long userId = RequestContext.get().getCurrUserId();
        Date nowDate = new Date();

        DynamicObject dynamicObject = helper.generateEmptyDynamicObject();
        // ismul separates single-form records (false) from multi-bank ones (true), so each dialog
        // restores only its own kind.
        dynamicObject.set("ismul", isMul);
        dynamicObject.set("createtime", nowDate);
        dynamicObject.set("modifytime", nowDate);
        dynamicObject.set("creator", userId);
        dynamicObject.set("modifier", userId);
        dynamicObject.set("modifier", userId);

        DynamicObjectCollection entryDyCollection = dynamicObject.getDynamicObjectCollection("entryentity");
        // Adds one entry row per DTO, in list order; an empty list saves a header with no rows.
        selectBankList.forEach(data -> {
            DynamicObject entry = helper.generateEmptyEntryDynamicObject("entryentity");
            entry.set("bankcgsetting", data.getBankCgSettingId());
            entry.set("bankoffertpl", data.getBankOfferTplId());
            entry.set("bankofferdesc", data.getBankOfferDesc());
            entry.set("noaccountexport", data.getNoAcctExport());
            entryDyCollection.add(entry);
        });

        helper.saveOne(dynamicObject);
    }

    /**
     * 校验页面是否有必录项
     *
     * @param dataEntity 数据包
     * @param error 必录项设置集合
     */
    private void checkMustInput(DynamicObject dataEntity, Set<String> error) {
        // Walks every property of the entity type and recurses into each entry row, so required
        // fields inside rows are reported too.
        DataEntityPropertyCollection properties = dataEntity.getDataEntityType().getProperties();
        properties.forEach(property -> {
            // 获取字段标识
            String name = property.getName();
            boolean isMustInput = false;

            // Only a null value is treated as missing by these field checks.
            if (dataEntity.get(name) == null) {
                if (property instanceof FieldProp) {
                    FieldProp fieldProp = (FieldProp) property;
                    isMustInput = fieldProp.isMustInput();
                }

                // When a property passes both instanceof tests, the result of this later test is
                // the one kept.
                if (property instanceof BasedataProp) {
                    BasedataProp basedataProp = (BasedataProp) property;
                    isMustInput = basedataProp.isMustInput();
                }
            }

            // 判断是否是分录,如果是，找到分录子项的必录项
            if (property instanceof EntryProp) {
                EntryProp entryProp = (EntryProp) property;
                DynamicObjectCollection collection = (DynamicObjectCollection) dataEntity.get(name);
                // An entry counts as missing only when it is marked required and has no rows; this
                // result replaces any set by the checks above.
                isMustInput = entryProp.isEntryMustInput() && (collection == null || collection.isEmpty());

                // 循环明细行,将符合条件的行(必填且为空)添加到集合中
                for (DynamicObject data : collection) {
                    checkMustInput(data, error);
                }
            }

            if (isMustInput) {
                // Adds the label in the current locale, which is the text the tip shows.
                error.add(property.getDisplayName().getLocaleValue());
            }
        });
    }
}
