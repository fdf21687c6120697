package unnamed;

/**
 * A dependency that a ContextComponent gets through a provider.
 */
public interface ProvidedComponent {
}
