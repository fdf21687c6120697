/*
 * Each callback sets the adapter's dataValid flag before it notifies, so anything the notification
 * starts reads the cursor's new state: true after a change, false after invalidation.
 */
package unnamed;

import android.database.DataSetObserver;

/**
 * Passes the cursor's own changes and invalidation on to the adapter.
 */
public final class CursorDataSetObserver extends DataSetObserver {
    public final AbstractCursorAdapter adapter;

    public CursorDataSetObserver(AbstractCursorAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public void onChanged() {
        adapter.dataValid = true;
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onInvalidated() {
        adapter.dataValid = false;
        adapter.notifyDataSetInvalidated();
    }
}
