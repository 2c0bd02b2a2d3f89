/*
 * Runs the multi-bank selection dialog. Each entry row pairs a bank setting with a template, and
 * an optional header template and description cover staff without a bank account. Those header
 * fields are shown and required only while noaccountexport is "1". Before binding, the entry rows
 * are rebuilt from the user's latest multi-bank record. The pickers offer common templates plus
 * those tied to the row's bank, and only banks not already in a row. On successful export the
 * rows, plus the optional no-account pair, become DTOs that are saved, flagged in the page cache
 * and returned to the parent.
 */
package kd.swc.hsas.formplugin.web.basedata.paydetail.bankoffer;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.common.dto.BankOfferSelectTplDTO;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * Description : 工资发放_报盘模板选择插件(多单)
 *
 */
public class BankOfferSelectMulEdit extends BankOfferSelectCommonEdit implements BeforeF7SelectListener {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Both pickers share this listener; beforeF7Select tells them apart by property name.
        BasedataEdit tpl = this.getControl(BANKOFFERTPL);
        tpl.addBeforeF7SelectListener(this);

        BasedataEdit setting = this.getControl(BANKCGSETTING);
        setting.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);

        setDataValueIfUsed();
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        String fieldKey = event.getProperty().getName();

        // 报盘模板进行过滤
        if (SWCStringUtils.equals(BANKOFFERTPL, fieldKey)) {
            // 获取分录选中行
            IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
            // The focused row is the one whose template is being picked, so its bank drives the
            // filter.
            int index = proxy.getEntryState("entryentity").getFocusRow();
            DynamicObject bankcgSetting =
                this.getModel().getEntryRowEntity("entryentity", index).getDynamicObject(BANKCGSETTING);
            if (bankcgSetting == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择报盘银行。",
                    "BankOfferSelectEdit_0", "swc-hsas-formplugin", new Object[0]));
                event.setCancel(true);
                return;
            }
            // 设置报盘模板过滤条件
            ListShowParameter param = (ListShowParameter)event.getFormShowParameter();
            // Type 1 templates fit any bank; type 2 ones fit only when bankcgsettingid equals the
            // row's bank. For a row with bank id 100, the list shows common templates plus type 2
            // templates linked to 100.
            QFilter commonFilter = new QFilter("banktype", "=", "1");
            QFilter allocateFilter = new QFilter("banktype", "=", "2");
            allocateFilter.and(new QFilter("bankcgsettingid", "=", bankcgSetting.getLong("id")));
            commonFilter.or(allocateFilter);
            // 判断是否有报盘模板可选
            if (!checkHasTpl(commonFilter)) {
                this.getView()
                    .showTipNotification(ResManager.loadKDString(
                        "无可选报盘模板，请先前往基础设置-银行报盘模板，或在发放明细表点击报盘模板配置进行模板配置。", "BankOfferSelectEdit_3",
                        "swc-hsas-formplugin", new Object[0]));
                event.setCancel(true);
                return;
            }
            param.getListFilterParameter().setFilter(commonFilter);
        }

        // 银行进行过滤
        if (SWCStringUtils.equals(BANKCGSETTING, fieldKey)) {
            ListShowParameter param = (ListShowParameter)event.getFormShowParameter();
            // Collects the bank ids already used in rows, including the focused row's own, so the
            // picker hides banks that are already chosen.
            List<Long> ids = this.getModel().getEntryEntity("entryentity").stream()
                .map(data -> data.getLong("bankcgsetting.id")).collect(Collectors.toList());
            param.getListFilterParameter().setFilter(new QFilter("id", "not in", ids));
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();

        if (NOACCOUNTEXPORT.equals(name)) {
            ChangeData[] datas = e.getChangeSet();
            // Only the first change entry is read; its new value is the string "1" or "0".
            String export = (String)datas[0].getNewValue();

            boolean isExport = CLOSE_TRUE.equals(export);
            // The no-account template is shown and required only for "1"; on "0" both fields are
            // cleared so no earlier value is left in the form.
            this.getView().setVisible(isExport, "bankoffertplnoaccount", "bankofferdescnoaccount");
            BasedataEdit tplnoaccount = this.getControl("bankoffertplnoaccount");
            tplnoaccount.setMustInput(isExport);
            if (!isExport) {
                this.getModel().setValue("bankoffertplnoaccount", null);
                this.getModel().setValue("bankofferdescnoaccount", null);
            }
        }

        // 银行修改值将报盘模板变为空
        if (BANKCGSETTING.equals(name)) {
            IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
            int index = proxy.getEntryState("entryentity").getFocusRow();
            DynamicObject tpl =
                this.getModel().getEntryRowEntity("entryentity", index).getDynamicObject(BANKOFFERTPL);
            // Only type 2 templates are tied to a bank, so only they are cleared when the bank
            // changes; common templates remain valid.
            if (tpl != null && "2".equals(tpl.getString("banktype"))) {
                this.getModel().setValue("bankoffertpl", null);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);

        FormOperate formOperate = (FormOperate)args.getSource();
        String operateKey = formOperate.getOperateKey();

        if (SWCStringUtils.equals(EXPORT, operateKey)) {
            DynamicObject dataEntity = this.getModel().getDataEntity();

            boolean isExport = CLOSE_TRUE.equals(dataEntity.getString(NOACCOUNTEXPORT));
            DynamicObjectCollection bankCol = dataEntity.getDynamicObjectCollection("entryentity");
            // Export needs at least one bank row unless no-account export is on; returning here
            // sends nothing, so the dialog stays open.
            if (!isExport && bankCol.isEmpty()) {
                this.getView().showTipNotification(ResManager.loadKDString("请至少为一个银行设置报盘模板。",
                    "BankOfferSelectMulEdit_0", "swc-hsas-formplugin", new Object[0]));
                return;
            }

            // 操作未成功则不返回数据
            if (!args.getOperationResult().isSuccess()) {
                return;
            }

            List<BankOfferSelectTplDTO> selectBankList = new ArrayList<>(bankCol.size());
            // Each row becomes a DTO carrying the bank id, name and type code, with the no-account
            // flag false and the last argument TRUE.
            bankCol.forEach(bankData -> {
                BankOfferSelectTplDTO bankDTO =
                    new BankOfferSelectTplDTO(bankData.getLong("bankcgsetting.id"),
                        bankData.getString("bankcgsetting.name"), bankData.getString(BANKOFFERDESC),
                        bankData.getLong("bankoffertpl.id"), bankData.getString("bankoffertpl.name"),
                        bankData.getString("bankcgsetting.type_code"), Boolean.FALSE, Boolean.TRUE);
                selectBankList.add(bankDTO);
            });

            if (isExport) {
                // Appends the no-account pair as an extra DTO with bank id 0 and the no-account
                // flag true, so the list holds the row count plus one.
                selectBankList.add(
                        new BankOfferSelectTplDTO(0L, "", dataEntity.getString("bankofferdescnoaccount"),
                                dataEntity.getLong("bankoffertplnoaccount.id"),
                                dataEntity.getString("bankoffertplnoaccount.name"), "", Boolean.TRUE,
                                Boolean.TRUE));
            }
            // 返回数据给发放表单
            Map<String, Object> returnData = Maps.newHashMapWithExpectedSize(16);
            returnData.put("isOk", Boolean.TRUE);
            returnData.put("bankOfferData", selectBankList);

            // 保存使用过的数据
            saveDataValueIfUsed(selectBankList, Boolean.TRUE);

            // 将是否保存标记写成1
            this.getPageCache().put("isClose", CLOSE_TRUE);
            this.getView().returnDataToParent(returnData);
            this.getView().close();
        }
    }

    /**
     * 设置使用过的数据值
     */
    private void setDataValueIfUsed() {

        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_bankoffertplrec");
        Long userid = RequestContext.get().getCurrUserId();

        QFilter creatorFilter = new QFilter("creator", "=", userid);
        // The ismul true condition keeps single-form records out of this dialog.
        creatorFilter.and(new QFilter("ismul", "=", Boolean.TRUE));

        // 查询我之前选择过哪些银行报盘模板，显示最近保存的一次
        DynamicObject selectObject =
                helper.queryOne("bankcgsetting.id,bankcgsetting.enable,bankoffertpl.enable,bankoffertpl.id,noaccountexport,bankofferdesc",
                        new QFilter[] {creatorFilter}, "createtime desc");
        Boolean isExport = Boolean.FALSE;
        if (selectObject != null) {
            DynamicObjectCollection dataCol = selectObject.getDynamicObjectCollection("entryentity");

            // 将银行报盘信息显示在明细中
            isExport = dataCol.stream().anyMatch(data -> data.getBoolean(NOACCOUNTEXPORT));

            this.getView().setVisible(isExport, "bankoffertplnoaccount", "bankofferdescnoaccount");
            BasedataEdit tplnoaccount = this.getControl("bankoffertplnoaccount");
            // 必录
            tplnoaccount.setMustInput(isExport);

            setDataEntry(dataCol);
        }

        // Also runs when no record exists, and then hides the no-account fields using the default
        // false.
        this.getView().setVisible(isExport, "bankoffertplnoaccount", "bankofferdescnoaccount");

    }

    /**
     * Rebuilds the entry rows from saved rows. The flagged row fills the header no-account fields,
     * and every other row becomes an entry row.
     */
    private void setDataEntry(DynamicObjectCollection dataCol) {
        TableValueSetter setter = new TableValueSetter();
        setter.addField(BANKCGSETTING);
        setter.addField(BANKOFFERTPL);
        setter.addField(BANKOFFERDESC);

        AbstractFormDataModel model = (AbstractFormDataModel)this.getModel();
        // Rows are deleted and recreated in bulk inside this init block, and the view is refreshed
        // explicitly afterwards.
        model.beginInit();
        model.deleteEntryData("entryentity");
        dataCol.forEach(data -> {
            if (data.getBoolean(NOACCOUNTEXPORT)) {
                this.getModel().setValue("noaccountexport", CLOSE_TRUE);
                this.getModel().setValue("bankofferdescnoaccount", data.get(BANKOFFERDESC));
                // A disabled saved template is skipped, so the no-account template stays empty.
                if (CLOSE_TRUE.equals(data.getString("bankoffertpl.enable"))) {
                    this.getModel().setValue("bankoffertplnoaccount", data.get("bankoffertpl.id"));
                }
            } else {
                boolean isEnable = CLOSE_TRUE.equals(data.getString("bankcgsetting.enable"));
                // A disabled bank or template becomes id 0; for example, enabled bank 100 with a
                // disabled template gives the row (100, 0, description).
                Long bankCgId = isEnable ? data.getLong("bankcgsetting.id") : 0L;

                isEnable = CLOSE_TRUE.equals(data.getString("bankoffertpl.enable"));
                Long bankTplId = isEnable ? data.getLong("bankoffertpl.id") : 0L;
                // Values must follow the addField order: bank, template, description.
                setter.addRow(bankCgId, bankTplId, data.getString("bankofferdesc"));
            }
        });
        model.batchCreateNewEntryRow("entryentity", setter);
        model.endInit();
        // Refreshes the grid and the header no-account fields that were set during the init block.
        this.getView().updateView("entryentity");
        this.getView().updateView(NOACCOUNTEXPORT);
        this.getView().updateView("bankofferdescnoaccount");
        this.getView().updateView("bankoffertplnoaccount");
    }
}
