// Replacement for the shared payroll library's import texts.
package kd.swc.hsbp.common.constants;

import kd.bos.dataentity.resource.ResManager;

public enum ImportConstants {
    IMPORT_TEMPLATE_ERROR("引入模板有误，请下载最新模板。", "ImportConstants_0"),
    PARSED_INVALID_DATA("未解析到有效数据。", "ImportConstants_1"),
    LOGGING_DATA("请检查引入文件中的数据行。", "ImportConstants_2");

    private final String text;
    private final String resourceId;

    ImportConstants(String text, String resourceId) {
        this.text = text;
        this.resourceId = resourceId;
    }

    public String loadKDString() {
        return ResManager.loadKDString(text, resourceId, "swc-hsbp-common", new Object[0]);
    }
}
