/*
 * Pairs a name with a Source and exposes the pair as an ItemSequence. Iteration is delegated to
 * NamedIterator, which is handed this whole instance.
 */
package unnamed;

import java.util.Iterator;

/**
 * Sequence holding a {@link NamedIterable#name} and a {@link NamedIterable#source}
 */
public final class NamedIterable implements ItemSequence {

  /**
   * The {@link String} name of the {@link NamedIterable}
   */
  public final String name;
  /**
   * The {@link Source} of the {@link NamedIterable}
   */
  public final Source source;

  /**
   * @param name The {@link String} name of the {@link NamedIterable}
   * @param source The {@link Source} of the {@link NamedIterable}
   */
  public NamedIterable(String name, Source source) {

    this.name = name;
    this.source = source;
  }

  /**
   * Returns an {@link Iterator} over this {@link NamedIterable} instance
   * @return A new {@link NamedIterator} for this instance
   */
  @Override
  public final Iterator iterator() {
    // Each call builds a new NamedIterator, so separate loops over the same instance each get
    // their own iterator object.
    return new NamedIterator(this);
  }
}
