// Stand-in for the platform's proxy of an extension point: this product registers no extensions, so a
// call reaches the default implementation alone.
package kd.bos.extplugin;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

public class PluginProxy<T> {
    private final List<T> plugins = new ArrayList<>();

    public static <T> PluginProxy<T> create(T defaultPlugin, Class<T> type, String point) {
        PluginProxy<T> proxy = new PluginProxy<>();
        proxy.plugins.add(defaultPlugin);
        return proxy;
    }

    /** The results of the call on each plug-in, in order. */
    public <R> List<R> callAfter(Function<T, R> call) {
        List<R> results = new ArrayList<>();
        plugins.forEach(p -> results.add(call.apply(p)));
        return results;
    }
}
