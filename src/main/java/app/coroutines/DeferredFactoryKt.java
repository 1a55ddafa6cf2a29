/*
 * Gives static entry points for building deferred values from a provider scope and descriptors,
 * one at a time, for a whole list, or by wrapping or combining providers. Each method passes its
 * arguments unchanged to the same-named method of DeferredImplKt and returns that result; no state
 * is kept here.
 */
package app.coroutines;

import app.provider.ProviderDescriptor;
import app.provider.ValueProvider;
import app.scope.ProviderScope;

import java.util.List;

public final class DeferredFactoryKt {
    public static final DeferredValue<Object> of(ProviderScope scope, ProviderDescriptor descriptor) {
        return DeferredImplKt.of(scope, descriptor);
    }

    public static final DeferredValue<Object> lazy(ProviderScope scope, ProviderDescriptor descriptor) {
        return DeferredImplKt.lazy(scope, descriptor);
    }

    /**
     * The eager flag is forwarded as given; how it changes creation is decided entirely in
     * DeferredImplKt.
     */
    public static final List<DeferredValue<Object>> createAll(ProviderScope scope, List<? extends ProviderDescriptor> descriptors, boolean eager) {
        return DeferredImplKt.createAll(scope, descriptors, eager);
    }

    public static final <T> DeferredValue<T> wrap(ValueProvider<T> provider) {
        return DeferredImplKt.wrap(provider);
    }

    public static final DeferredValue<? extends Object> combine(ValueProvider<Object> provider, List<? extends ProviderDescriptor> descriptors, List<? extends DeferredValue<Object>> dependencies) {
        return DeferredImplKt.combine(provider, descriptors, dependencies);
    }
}
