package app.scope;

import app.coroutines.DeferredImplKt;
import app.coroutines.DeferredValue;
import app.provider.ProviderDescriptor;

import java.util.HashMap;
import java.util.Map;

/**
 * The values made in one scope: one deferred value per descriptor, kept for the scope's life.
 */
public final class ProviderScope {
    private final Map<ProviderDescriptor, DeferredValue<Object>> values = new HashMap<>();

    public synchronized DeferredValue<Object> getOrCreate(ProviderDescriptor descriptor) {
        return values.computeIfAbsent(descriptor, d -> DeferredImplKt.wrap(d.getProvider()));
    }
}
