package unnamed;

/**
 * A dependency that a ContextComponent gets once it is available.
 */
public interface DeferredComponent {
}
