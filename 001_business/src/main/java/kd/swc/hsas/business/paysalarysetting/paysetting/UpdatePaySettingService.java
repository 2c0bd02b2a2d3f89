/*
 * Points each salary file's pay setting at the employee's current bank card and collects per-file
 * messages in an UpdatePaySettingResult instead of throwing. An unaudited file is skipped with an
 * error. A missing card gives a warning, but the setting is still saved. A manually kept setting
 * is left alone unless the caller allows overwriting it.
 */
package kd.swc.hsas.business.paysalarysetting.paysetting;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.business.paysalarysetting.paysetting.entity.UpdateErrorResult;
import kd.swc.hsas.business.paysalarysetting.paysetting.entity.UpdatePaySettingResult;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 更新薪资档案的发放设置：银行卡取计薪人员的当前银行卡
 */
public class UpdatePaySettingService {

    /**
     * 未审核的档案为错误；无当前银行卡为警告；手工维护的银行卡仅在 isHandUpdateBankCard 为 true 时更新，否则为提示
     */
    public UpdatePaySettingResult synUpdatePaySetting(List<Long> salaryFileIds, Boolean isHandUpdateBankCard) {
        UpdatePaySettingResult result = new UpdatePaySettingResult();
        // One helper serves both the lookup of existing settings and every save.
        SWCDataServiceHelper orm = new SWCDataServiceHelper("hsas_paysetting");
        for (DynamicObject salaryFile : new SWCDataServiceHelper("hsas_salaryfile").query(salaryFileIds)) {
            String number = salaryFile.getString("number");
            // Only status C counts as audited; any other status records an error and skips the
            // file.
            if (!"C".equals(salaryFile.getString("status"))) {
                result.getErrorList().add(new UpdateErrorResult(ErrorLevel.Error, ResManager.loadKDString(
                        "薪资档案{0}未审核，无法更新发放设置。", "UpdatePaySettingService_0", "swc-hsas-business", number)));
                continue;
            }
            DynamicObject bankCard = new SWCDataServiceHelper("hrpi_perbankcard").queryOne("id", new QFilter[]{
                    new QFilter("employee.id", "=", salaryFile.getLong("employee.id")), new QFilter("iscurrentversion", "=", "1")});
            // The file is not skipped here, so its setting is still saved, with bankcard null.
            if (bankCard == null) {
                result.getErrorList().add(new UpdateErrorResult(ErrorLevel.Warning, ResManager.loadKDString(
                        "薪资档案{0}的计薪人员没有银行卡。", "UpdatePaySettingService_1", "swc-hsas-business", number)));
            }
            DynamicObject paySetting = orm.queryOne("id,ismanuallymodify", new QFilter[]{new QFilter("salaryfile.id", "=", salaryFile.getLong("id"))});
            if (paySetting == null) {
                // A file without a pay setting gets a new one bound to it, and the new record is
                // never treated as manually kept.
                paySetting = orm.generateEmptyDynamicObject();
                paySetting.set("salaryfile", salaryFile.getLong("id"));
            } else if (paySetting.getBoolean("ismanuallymodify") && !Boolean.TRUE.equals(isHandUpdateBankCard)) {
                result.getErrorList().add(new UpdateErrorResult(ErrorLevel.Info, ResManager.loadKDString(
                        "薪资档案{0}的银行卡为手工维护，未更新。", "UpdatePaySettingService_2", "swc-hsas-business", number)));
                continue;
            }
            paySetting.set("bankcard", bankCard);
            // Clearing the flag means later runs update this setting again even when
            // isHandUpdateBankCard is false.
            paySetting.set("ismanuallymodify", Boolean.FALSE);
            orm.saveOne(paySetting);
        }
        return result;
    }
}
