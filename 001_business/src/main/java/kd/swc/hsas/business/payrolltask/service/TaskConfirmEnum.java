/*
 * Asks the user to confirm before a new task template or payroll task is saved. confirmBeforeSave
 * shows a yes/no box and has the caller cancel the save. confirmCallBack then marks the page as
 * confirmed and runs save again. On that second pass confirmBeforeSave consumes the mark and lets
 * the save through.
 */
package kd.swc.hsas.business.payrolltask.service;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 新建核算任务（模板）保存前的确认：先弹确认框并取消保存，确认后再次保存
 */
public enum TaskConfirmEnum {
    CAL_TASK_TPL("hsas_caltasknewtpl",
        ResManager.loadKDString("核算任务模板保存后，将按调度计划自动创建薪资核算任务，是否继续？", "TaskConfirmEnum_0", "swc-hsas-business")),
    CAL_PAYROLL_TASK("hsas_calpayrolltask",
        ResManager.loadKDString("薪资核算任务保存后，薪资核算组、核算场景和期间将不能修改，是否继续？", "TaskConfirmEnum_1", "swc-hsas-business"));

    public static final String CALLBACK_ID = "callback_id_before_save_common";
    /**
     * Page cache key whose value "true" lets the next save proceed without asking.
     */
    private static final String CONFIRMED = "task_confirm_before_save";

    private final String entityId;
    private final String message;

    TaskConfirmEnum(String entityId, String message) {
        this.entityId = entityId;
        this.message = message;
    }

    /**
     * 该实体保存前的确认；核算任务只有普通任务（isNormal 为 true）需要确认
     */
    public static TaskConfirmEnum getInstance(String entityId, Object isNormal) {
        for (TaskConfirmEnum value : values()) {
            if (value.entityId.equals(entityId)) {
                // A matching entity needs no confirmation only when isNormal is exactly
                // Boolean.FALSE; null or any other value keeps the confirmation.
                return Boolean.FALSE.equals(isNormal) ? null : value;
            }
        }
        return null;
    }

    /**
     * 未确认时弹出确认框并返回 true（保存需取消）；已确认时返回 false
     */
    public boolean confirmBeforeSave(AbstractFormPlugin plugin) {
        if ("true".equals(plugin.getView().getPageCache().get(CONFIRMED))) {
            // Removing the mark makes every later save ask again.
            plugin.getView().getPageCache().remove(CONFIRMED);
            return false;
        }
        plugin.getView().showConfirm(message, MessageBoxOptions.YesNo, new ConfirmCallBackListener(CALLBACK_ID, plugin));
        return true;
    }

    public static void confirmCallBack(AbstractFormPlugin plugin, String callBackId) {
        if (CALLBACK_ID.equals(callBackId)) {
            // The mark must be in the page cache before save is invoked, or the repeated save
            // would show the box again.
            plugin.getView().getPageCache().put(CONFIRMED, "true");
            plugin.getView().invokeOperation("save");
        }
    }
}
