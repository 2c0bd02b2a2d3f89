/*
 * Describes a placeholder page to open inside a target container: the enum supplies the form id
 * and the tip text. Each getFormShowParameter call builds a new parameter from the three values
 * fixed at construction.
 */
package kd.swc.hsas.business.salaryfile;

import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.swc.hsas.common.enums.DefaultEmptyPageEnum;

/**
 * 在容器中显示的空白页面
 */
public class DefaultEmptyPage {

    private final DefaultEmptyPageEnum pageType;

    private final String targetKey;

    private final ShowType showType;

    public DefaultEmptyPage(DefaultEmptyPageEnum pageType, String targetKey, ShowType showType) {
        this.pageType = pageType;
        this.targetKey = targetKey;
        this.showType = showType;
    }

    public FormShowParameter getFormShowParameter() {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(pageType.getFormId());
        parameter.getOpenStyle().setShowType(showType);
        parameter.getOpenStyle().setTargetKey(targetKey);
        // The tip reaches the opened page as the custom parameter tips.
        parameter.setCustomParam("tips", pageType.getTips());
        return parameter;
    }
}
