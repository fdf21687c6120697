/*
 * Writes fields into a Parcel the way ParcelCreator reads them back: each field, and an object as a
 * whole, is a header int (its id in the low 16 bits, 0xFFFF above), a length int, then the data.
 * Also the log helpers of the event upload.
 */
package unnamed;

import android.os.Parcel;
import android.util.Log;

public final class ParcelWriter {

    private ParcelWriter() {
    }

    /**
     * Writes the header of a field or object and returns where its data starts.
     */
    public static int beginObjectHeader(Parcel parcel, int id) {
        parcel.writeInt(0xFFFF0000 | id);
        parcel.writeInt(0);
        return parcel.dataPosition();
    }

    /**
     * Puts the length of the data written since beginObjectHeader into its header.
     */
    public static void finishObjectHeader(Parcel parcel, int start) {
        int end = parcel.dataPosition();
        parcel.setDataPosition(start - 4);
        parcel.writeInt(end - start);
        parcel.setDataPosition(end);
    }

    /**
     * A null value is left out; the reader keeps null for a missing field.
     */
    public static void writeString(Parcel parcel, int id, String value) {
        if (value == null) return;
        int start = beginObjectHeader(parcel, id);
        parcel.writeString(value);
        finishObjectHeader(parcel, start);
    }

    public static String logTag(String tag) {
        return "TRuntime." + tag;
    }

    public static void logError(String tag, String message, Throwable error) {
        Log.e(logTag(tag), message, error);
    }

    public static void logDebug(String tag, String format, Object argument) {
        String logTag = logTag(tag);
        if (Log.isLoggable(logTag, Log.DEBUG)) {
            Log.d(logTag, String.format(format, argument));
        }
    }
}
