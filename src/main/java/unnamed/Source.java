package unnamed;

/**
 * Gives the items that stand under a name.
 */
public interface Source {
    Iterable items(String name);
}
