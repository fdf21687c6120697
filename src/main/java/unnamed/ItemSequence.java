package unnamed;

/**
 * A sequence of items that can be looped over more than once.
 */
public interface ItemSequence extends Iterable {
}
