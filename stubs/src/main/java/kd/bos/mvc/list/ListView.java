// Stand-in for the platform's list view.
package kd.bos.mvc.list;

import java.util.List;

import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.runner.FormRunner;

/**
 * Adds nothing to the abstract list view.
 */
public class ListView extends AbstractListView {
    public ListView(FormRunner runner, ListShowParameter parameter, List<IFormPlugin> plugins, FormView parent) {
        super(runner, parameter, plugins, parent);
    }
}
