// Stand-in for the platform's reference field control: F7 listeners and filters.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.field.events.BeforeF7ViewDetailEvent;
import kd.bos.orm.query.QFilter;

public class BasedataEdit extends FieldEdit {
    private final List<BeforeF7SelectListener> beforeF7SelectListeners = new ArrayList<>();
    private List<QFilter> qFilters = new ArrayList<>();
    private final List<Consumer<BeforeF7ViewDetailEvent>> viewDetailListeners = new ArrayList<>();

    public void addBeforeF7ViewDetailListener(Consumer<BeforeF7ViewDetailEvent> listener) {
        viewDetailListeners.add(listener);
    }

    /** The registered view-detail listeners (stand-in internals). */
    public List<Consumer<BeforeF7ViewDetailEvent>> viewDetailListeners() {
        return viewDetailListeners;
    }

    private final List<AfterF7SelectListener> afterF7SelectListeners = new ArrayList<>();

    public void addAfterF7SelectListener(AfterF7SelectListener listener) {
        afterF7SelectListeners.add(listener);
    }

    /** The registered listeners (stand-in internals). */
    public List<AfterF7SelectListener> afterF7SelectListeners() {
        return afterF7SelectListeners;
    }

    /** Opens the field's reference list (F7), as a click on its button does. */
    public void click() {
        ((kd.bos.mvc.form.FormView) view).runner().f7((kd.bos.mvc.form.FormView) view, this, -1, null);
    }

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        if (!beforeF7SelectListeners.contains(listener)) {
            beforeF7SelectListeners.add(listener);
        }
    }

    /** The registered F7 listeners (stand-in internals). */
    public List<BeforeF7SelectListener> beforeF7SelectListeners() {
        return beforeF7SelectListeners;
    }

    public void setQFilter(QFilter filter) {
        qFilters = new ArrayList<>();
        qFilters.add(filter);
    }

    public void setQFilters(List<QFilter> filters) {
        qFilters = filters;
    }

    public List<QFilter> getQFilters() {
        return qFilters;
    }
}
