package app.result;

/**
 * Typed value holder that exposes a status code, its runtime value type and cancellation.
 */
public interface ValueSource<T> {

    int getStatus();

    Class<T> getValueType();

    T get();

    void cancel();
}
