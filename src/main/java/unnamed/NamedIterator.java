package unnamed;

import java.util.Iterator;

/**
 * Goes through the items that the iterable's source gives for its name.
 */
public final class NamedIterator implements Iterator {
    private final Iterator items;

    public NamedIterator(NamedIterable iterable) {
        this.items = iterable.source.items(iterable.name).iterator();
    }

    @Override
    public boolean hasNext() {
        return items.hasNext();
    }

    @Override
    public Object next() {
        return items.next();
    }
}
