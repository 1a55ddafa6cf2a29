package app.coroutines;

import app.provider.ProviderDescriptor;
import app.provider.ValueProvider;
import app.scope.ProviderScope;

import java.util.ArrayList;
import java.util.List;

/**
 * The deferred values behind DeferredFactoryKt. A scope's value for a descriptor is made once:
 * at once by of, on the first get by lazy.
 */
public final class DeferredImplKt {
    private DeferredImplKt() {
    }

    public static DeferredValue<Object> of(ProviderScope scope, ProviderDescriptor descriptor) {
        DeferredValue<Object> value = lazy(scope, descriptor);
        value.get();
        return value;
    }

    public static DeferredValue<Object> lazy(ProviderScope scope, ProviderDescriptor descriptor) {
        return scope.getOrCreate(descriptor);
    }

    public static List<DeferredValue<Object>> createAll(ProviderScope scope, List<? extends ProviderDescriptor> descriptors, boolean eager) {
        List<DeferredValue<Object>> values = new ArrayList<>();
        for (ProviderDescriptor descriptor : descriptors) {
            values.add(eager ? of(scope, descriptor) : lazy(scope, descriptor));
        }
        return values;
    }

    public static <T> DeferredValue<T> wrap(ValueProvider<T> provider) {
        return new DeferredValue<>(provider);
    }

    /**
     * A value made by provider after the dependencies (described by descriptors, in the same
     * order) have their values.
     */
    public static DeferredValue<? extends Object> combine(ValueProvider<Object> provider, List<? extends ProviderDescriptor> descriptors, List<? extends DeferredValue<Object>> dependencies) {
        return wrap(() -> {
            for (DeferredValue<Object> dependency : dependencies) {
                dependency.get();
            }
            return provider.get();
        });
    }
}
