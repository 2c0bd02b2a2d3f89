/*
 * Only beforeClosed acts: after the base handling, it passes the opening parameter stored under
 * calPayRollTaskContext unchanged to returnDataToParent.
 */
package kd.swc.hsas.formplugin.web.guide;

import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 批量处理看板：关闭时把核算任务上下文交回打开它的页面，由其打开处理结果
 */
public class CalProcessHandlerPlugin extends AbstractFormPlugin {

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        getView().returnDataToParent(getView().getFormShowParameter().getCustomParam("calPayRollTaskContext"));
    }
}
