/*
 * Runs the single-template selection dialog. Before binding, it restores the current user's latest
 * single-form record: the description and the no-account flag, plus the template if that template
 * is still enabled. It refuses to open the template picker when no enabled, audited and current
 * template exists. After export it builds one DTO that has no bank and saves it as a usage record.
 * It then marks the page cache so that closing does not send a cancel reply, returns isOk true
 * with a one-element bankOfferData list to the parent, and closes.
 */
package kd.swc.hsas.formplugin.web.basedata.paydetail.bankoffer;

import com.google.common.collect.Maps;

import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.common.dto.BankOfferSelectTplDTO;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * Description : 工资发放_报盘模板选择表单插件
 *
 */
public class BankOfferSelectEdit extends BankOfferSelectCommonEdit implements BeforeF7SelectListener {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        // Registering here makes beforeF7Select run each time the template picker is about to
        // open.
        BasedataEdit tpl = this.getControl(BANKOFFERTPL);
        tpl.addBeforeF7SelectListener(this);

    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);

        // Runs before binding so that restored values appear on first display.
        setDataValueIfUsed();
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        String fieldKey = event.getProperty().getName();

        // 报盘模板选择前校验
        if (SWCStringUtils.equals(BANKOFFERTPL, fieldKey)) {
            // 判断是否有报盘模板可选
            if (!checkHasTpl(null)) {
                this.getView()
                    .showTipNotification(ResManager.loadKDString(
                        "无可选报盘模板，请先前往薪资发放-发放配置-银行报盘模板，或在发放明细表点击报盘模板配置进行模板配置。", "BankOfferSelectEdit_3",
                        "swc-hsas-formplugin", new Object[0]));
                event.setCancel(true);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);

        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();

        if (SWCStringUtils.equals(EXPORT, operateKey)) {
            DynamicObject dataEntity = this.getModel().getDataEntity();

            // Bank id 0 and empty name and type code mean no bank; the no-account flag is true
            // only for the string "1". The last argument is FALSE here and TRUE in the multi-bank
            // dialog.
            BankOfferSelectTplDTO bankDTO =
                new BankOfferSelectTplDTO(0L, "", dataEntity.getString(BANKOFFERDESC),
                    dataEntity.getLong("bankoffertpl.id"), dataEntity.getString("bankoffertpl.name"), "",
                    CLOSE_TRUE.equals(dataEntity.getString(NOACCOUNTEXPORT)), Boolean.FALSE);

            // The record is saved with ismul false, which is the flag setDataValueIfUsed filters
            // on.
            List<BankOfferSelectTplDTO> selectTplList = Collections.singletonList(bankDTO);

            Map<String, Object> returnData = Maps.newHashMapWithExpectedSize(16);
            returnData.put("isOk", Boolean.TRUE);
            returnData.put("bankOfferData", selectTplList);

            // 保存使用过的数据
            saveDataValueIfUsed(selectTplList, Boolean.FALSE);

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
        creatorFilter.and(new QFilter("ismul", "=", Boolean.FALSE));

        // 查询我之前选择过哪些银行报盘模板，显示最近保存的一次
        DynamicObject selectObject =
            helper.queryOne("bankcgsetting.id,bankcgsetting.enable,bankoffertpl.enable,bankoffertpl.id,noaccountexport,bankofferdesc",
                new QFilter[] {creatorFilter}, "createtime desc");
        // With no earlier record, or one with no rows, the form keeps its defaults.
        if (selectObject != null) {
            DynamicObjectCollection dataCol = selectObject.getDynamicObjectCollection("entryentity");
            if (dataCol.isEmpty()) {
                return;
            }
            // 将上次选择的信息显示在页面中
            DynamicObject data = dataCol.get(0);
            boolean isExport = data.getBoolean(NOACCOUNTEXPORT);

            // The stored boolean is written back as the string "1" or "0", the form that the field
            // and the export check use.
            this.getModel().setValue(NOACCOUNTEXPORT, isExport ? CLOSE_TRUE : "0");
            this.getModel().setValue(BANKOFFERDESC, data.get("bankofferdesc"));
            // 需要判断信息是否启用
            if (CLOSE_TRUE.equals(data.getString("bankoffertpl.enable"))) {
                this.getModel().setValue(BANKOFFERTPL, data.get("bankoffertpl.id"));
            }
        }

    }
}
