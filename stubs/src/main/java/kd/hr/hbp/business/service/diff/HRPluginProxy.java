// Replacement for the shared HR library's extension proxy: the registered extensions of the extension point,
// else the default implementation.
package kd.hr.hbp.business.service.diff;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

public class HRPluginProxy<T> {
    private final T defaultPlugin;
    private final List<T> extensions;

    public HRPluginProxy(T defaultPlugin, List<T> extensions) {
        this.defaultPlugin = defaultPlugin;
        this.extensions = extensions;
    }

    /** Calls the registered extensions in place of the default one, or the default one when none is registered. */
    public <R> List<R> callReplaceIfPresent(Function<T, R> call) {
        List<R> results = new ArrayList<>();
        if (extensions.isEmpty()) {
            if (defaultPlugin != null) {
                results.add(call.apply(defaultPlugin));
            }
            return results;
        }
        extensions.forEach(e -> results.add(call.apply(e)));
        return results;
    }
}
