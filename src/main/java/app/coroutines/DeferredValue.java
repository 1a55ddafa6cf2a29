package app.coroutines;

import app.provider.ValueProvider;

/**
 * A value made by its provider on the first get, then kept.
 */
public final class DeferredValue<T> implements ValueProvider<T> {
    private ValueProvider<T> provider;
    private T value;

    DeferredValue(ValueProvider<T> provider) {
        this.provider = provider;
    }

    @Override
    public synchronized T get() {
        if (provider != null) {
            value = provider.get();
            provider = null;
        }
        return value;
    }
}
