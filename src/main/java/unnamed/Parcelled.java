package unnamed;

import android.os.Parcelable;

/**
 * Base of the values that ParcelWriter writes and a ParcelCreator reads back.
 */
public abstract class Parcelled implements Parcelable {
    @Override
    public int describeContents() {
        return 0;
    }
}
