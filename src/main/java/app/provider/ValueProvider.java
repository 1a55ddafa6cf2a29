package app.provider;

/**
 * Makes a value when asked.
 */
public interface ValueProvider<T> {
    T get();
}
