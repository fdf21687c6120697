/*
 * Carries four strings across a Parcel. writeToParcel writes them as numbered fields inside an
 * object header, and the static CREATOR, a ParcelCreator built with 20, is the path that turns a
 * parcel back into an instance.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * {@link Parcelable} holding four {@link String} values
 */
public final class StringQuadParcelable extends Parcelled {

  /**
   * {@link Parcelable} creator that reads a {@link StringQuadParcelable} back from a {@link Parcel}
   */
  public static final Parcelable.Creator<StringQuadParcelable> CREATOR = new ParcelCreator(20);
  /**
   * The four values of this {@link StringQuadParcelable}
   */
  public final String primary;
  public final String secondary;
  public final String tertiary;
  /**
   * All four fields are final and set only by the constructor, so an instance never changes after
   * it is built.
   */
  public final String quaternary;

  /**
   * Creates a {@link StringQuadParcelable} from its four values
   * @param primary The first element of this quad variable
   */
  public StringQuadParcelable(String primary, String secondary, String tertiary, String quaternary) {

    this.primary = primary;

    this.secondary = secondary;

    this.tertiary = tertiary;

    this.quaternary = quaternary;
  }

  /**
   * Writes the four values into the {@link Parcel} as fields 1 to 4 of one object header
   */
  @Override public final void writeToParcel(Parcel into, int i) {

    // The value returned here must be passed to finishObjectHeader after the last field. Every
    // field write has to happen between those two calls.
    int envelope = ParcelWriter.beginObjectHeader(into, 20293);

    // The ids 1 to 4 decide which slot each value occupies, so renumbering them changes the parcel
    // layout that readers see.
    ParcelWriter.writeString(into, 1, this.primary);

    ParcelWriter.writeString(into, 2, this.secondary);

    ParcelWriter.writeString(into, 3, this.tertiary);

    ParcelWriter.writeString(into, 4, this.quaternary);

    ParcelWriter.finishObjectHeader(into, envelope);
  }
}
