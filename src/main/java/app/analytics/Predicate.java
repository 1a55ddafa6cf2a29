/*
 * Single-method test that reports whether a given value meets some condition.
 */
package app.analytics;

public interface Predicate<T> {
    boolean apply(T t);
}
