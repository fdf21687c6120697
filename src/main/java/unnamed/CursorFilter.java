/*
 * Filters the adapter's rows: those whose text (convertToString) contains the constraint, ignoring
 * case, are copied into a new cursor, which the adapter takes through changeCursor. Each filter
 * starts from all the rows that the adapter's owner gave it: a copy of the adapter's cursor, taken
 * whenever that cursor is not the one that this filter last published.
 */
package unnamed;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.widget.Filter;

import java.util.Locale;

public final class CursorFilter extends Filter {
    public AbstractCursorAdapter adapter;
    private MatrixCursor given;
    private volatile Cursor published;

    @Override
    protected FilterResults performFiltering(CharSequence constraint) {
        FilterResults results = new FilterResults();
        Cursor cursor = adapter.cursor;
        if (cursor == null) return results;
        if (cursor != published) given = rows(cursor, null);
        MatrixCursor rows = rows(given, constraint == null ? "" : constraint.toString().toLowerCase(Locale.ROOT));
        results.values = rows;
        results.count = rows.getCount();
        return results;
    }

    /** The rows of the cursor whose text contains wanted, or all of them when wanted is null. */
    private MatrixCursor rows(Cursor cursor, String wanted) {
        MatrixCursor rows = new MatrixCursor(cursor.getColumnNames());
        for (int position = 0; cursor.moveToPosition(position); position++) {
            String text = adapter.convertToString(cursor);
            if (wanted != null && (text == null || !text.toLowerCase(Locale.ROOT).contains(wanted))) continue;
            Object[] values = new Object[cursor.getColumnCount()];
            for (int column = 0; column < values.length; column++) {
                values[column] = cursor.getString(column);
            }
            rows.addRow(values);
        }
        return rows;
    }

    @Override
    protected void publishResults(CharSequence constraint, FilterResults results) {
        if (results.values != null) {
            published = (Cursor) results.values;
            adapter.changeCursor(published);
        }
    }
}
