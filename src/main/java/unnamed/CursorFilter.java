/*
 * Filters the adapter's rows: those whose text (convertToString) contains the constraint, ignoring
 * case, are copied into a new cursor, which the adapter takes through changeCursor.
 */
package unnamed;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.widget.Filter;

import java.util.Locale;

public final class CursorFilter extends Filter {
    public AbstractCursorAdapter adapter;

    @Override
    protected FilterResults performFiltering(CharSequence constraint) {
        FilterResults results = new FilterResults();
        Cursor cursor = adapter.cursor;
        if (cursor == null) return results;
        String wanted = constraint == null ? "" : constraint.toString().toLowerCase(Locale.ROOT);
        MatrixCursor rows = new MatrixCursor(cursor.getColumnNames());
        for (int position = 0; cursor.moveToPosition(position); position++) {
            String text = adapter.convertToString(cursor);
            if (text == null || !text.toLowerCase(Locale.ROOT).contains(wanted)) continue;
            Object[] values = new Object[cursor.getColumnCount()];
            for (int column = 0; column < values.length; column++) {
                values[column] = cursor.getString(column);
            }
            rows.addRow(values);
        }
        results.values = rows;
        results.count = rows.getCount();
        return results;
    }

    @Override
    protected void publishResults(CharSequence constraint, FilterResults results) {
        if (results.values != null) {
            adapter.changeCursor((Cursor) results.values);
        }
    }
}
