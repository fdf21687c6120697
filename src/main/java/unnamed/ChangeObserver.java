package unnamed;

import android.database.ContentObserver;
import android.os.Handler;
import android.os.Looper;

/**
 * When the data behind the adapter's cursor changes, queries it again if the adapter asks for
 * that.
 */
public final class ChangeObserver extends ContentObserver {
    public final AbstractCursorAdapter adapter;

    public ChangeObserver(AbstractCursorAdapter adapter) {
        super(new Handler(Looper.getMainLooper()));
        this.adapter = adapter;
    }

    @Override
    @SuppressWarnings("deprecation")
    public void onChange(boolean selfChange) {
        if (adapter.autoRequery && adapter.cursor != null && !adapter.cursor.isClosed()) {
            adapter.dataValid = adapter.cursor.requery();
        }
    }
}
