package app.provider;

/**
 * Describes one value of a scope by the provider that makes it.
 */
public interface ProviderDescriptor {
    ValueProvider<Object> getProvider();
}
