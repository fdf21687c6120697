/*
 * The concrete cursor adapter: each row shows its text, and list rows also the image resource.
 * The observers are made and the cursor is taken at construction.
 */
package unnamed;

import android.app.SearchManager;
import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;

public final class CursorItemAdapter extends AbstractCursorAdapter {

    /**
     * The column whose text a row shows.
     */
    public static final String TEXT_COLUMN = SearchManager.SUGGEST_COLUMN_TEXT_1;

    public final LayoutInflater inflater;
    public final int layout;
    public final int dropDownLayout;
    public final int imageResource;

    public CursorItemAdapter(Context context, Cursor cursor, int layout, int dropDownLayout, int imageResource) {
        this.inflater = LayoutInflater.from(context);
        this.layout = layout;
        this.dropDownLayout = dropDownLayout;
        this.imageResource = imageResource;
        this.autoRequery = true;
        this.changeObserver = new ChangeObserver(this);
        this.dataSetObserver = new CursorDataSetObserver(this);
        changeCursor(cursor);
    }

    @Override
    public void bindView(View view, Cursor cursor) {
        Object tag = view.getTag();
        ViewHolder holder = tag instanceof ViewHolder ? (ViewHolder) tag : new ViewHolder(view);
        holder.text.setText(convertToString(cursor));
    }

    @Override
    public String convertToString(Cursor cursor) {
        return cursor.getString(cursor.getColumnIndexOrThrow(TEXT_COLUMN));
    }
}
