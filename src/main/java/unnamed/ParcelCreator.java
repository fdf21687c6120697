/*
 * Reads back what ParcelWriter wrote. Kind 20 is StringQuadParcelable: an object header, then its
 * string fields 1 to 4 in any order; a missing field stays null and an unknown one is skipped.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

public final class ParcelCreator implements Parcelable.Creator<StringQuadParcelable> {

    public final int kind;

    public ParcelCreator(int kind) {
        this.kind = kind;
    }

    @Override
    public StringQuadParcelable createFromParcel(Parcel parcel) {
        String[] values = new String[5];
        parcel.readInt();
        int end = parcel.readInt() + parcel.dataPosition();
        while (parcel.dataPosition() < end) {
            int id = parcel.readInt() & 0xFFFF;
            int length = parcel.readInt();
            int next = parcel.dataPosition() + length;
            if (id >= 1 && id <= 4) {
                values[id] = parcel.readString();
            }
            parcel.setDataPosition(next);
        }
        return new StringQuadParcelable(values[1], values[2], values[3], values[4]);
    }

    @Override
    public StringQuadParcelable[] newArray(int size) {
        return new StringQuadParcelable[size];
    }
}
