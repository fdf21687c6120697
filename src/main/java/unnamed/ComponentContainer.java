package unnamed;

/**
 * The dependencies of a component, handed in by the registry: by type, by key, or as a provider
 * or deferred value that gives them later.
 */
public interface ComponentContainer {
    Object get(Class<?> type);

    Object getProvider(ComponentKey key);

    Object getDeferred(Class<?> type);

    Object getQualified(ComponentKey key);
}
