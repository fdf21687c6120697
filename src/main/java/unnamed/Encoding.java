/*
 * Value object wrapping a non-null encoding name. Equality and hashing depend only on that name,
 * so instances with the same name are interchangeable as map or set keys.
 */
package unnamed;

/**
 * An encoding identified by its name
 */
public final class Encoding {

  /**
   * The {@link Encoding} {@link String} representation
   */
  public final String name;

  public Encoding(String name) {
    // A null name is reported and then a NullPointerException is raised. Because of this, equals
    // and hashCode can dereference name without checks.
    if(name == null) {
      NullChecks.reportNull("name is null");

      throw null;
    }

    this.name = name;
  }

  /**
   * Compares the given object to this {@link Encoding}
   * @param encoding The other {@link Object} to perform comparison. In order to return true must be a {@link Encoding} instance and
   *                 must have the same name
   * @return true if both are equal, false otherwise
   */
  @Override public final boolean equals(Object encoding) {

    if (this == encoding) return true;
    if (!(encoding instanceof Encoding)) return false;
    Encoding other = (Encoding) encoding;
    // The comparison is case-sensitive, so "UTF-8" and "utf-8" are unequal.
    return name.equals(other.name);
  }

  /**
   * Computes hash code of this {@link Encoding}
   * @return An hash code value for this {@link Encoding}
   */
  @Override public final int hashCode() {
    // The XOR with a fixed constant still gives equal names equal hashes, which keeps hashCode
    // consistent with equals.
    return name.hashCode() ^ 1000003;
  }

  /**
   * Gets a representation of this {@link Encoding}
   * @return This {@link Encoding} represented by {@link String} class
   */
  @Override public final String toString() {
    return StringHelpers.appendAndBuild(new StringBuilder("Encoding{name=\""), name, "\"}");
  }
}
