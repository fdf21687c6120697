package unnamed;

/**
 * Makes a component from the dependencies that a container gives.
 */
public interface ComponentFactory {
    Object create(ComponentContainer container);
}
