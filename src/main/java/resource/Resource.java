package resource;

import app.result.ValueSource;

/**
 * Holds one value as a ValueSource. Its status is its weight for a cache: one for a plain value.
 * Cancelling has nothing to release.
 */
public class Resource<T> implements ValueSource<T> {
    private final T data;

    public Resource(T data) {
        this.data = data;
    }

    @Override
    public int getStatus() {
        return 1;
    }

    @SuppressWarnings("unchecked")
    @Override
    public Class<T> getValueType() {
        return (Class<T>) data.getClass();
    }

    @Override
    public T get() {
        return data;
    }

    @Override
    public void cancel() {
    }
}
