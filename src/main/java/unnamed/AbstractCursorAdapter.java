/*
 * Turns the rows of a Cursor into list and drop-down views, while subclasses supply bindView and
 * convertToString. changeCursor is the only place that swaps the cursor. It moves the observers,
 * caches the index of the _id column and sets dataValid, and getCount, getItem, getItemId and both
 * view methods check that flag before touching the cursor. The view methods move the one shared
 * cursor to the requested row and bind it into a recycled or newly inflated view. They read the
 * inflater, layouts and image resource by casting this to CursorItemAdapter.
 */
package unnamed;

import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;

import com.obsato.mifilial.R;

/**
 * Base adapter backed by a {@link Cursor} whose rows are identified by the {@code _id} column.
 */
public abstract class AbstractCursorAdapter extends BaseAdapter implements Filterable {

  /**
   * changeCursor caches this column's index in rowIdColumn; getColumnIndexOrThrow fails for a
   * cursor without it.
   */
  private static final String ID_COLUMN = "_id";

  public ChangeObserver changeObserver;
  public CursorDataSetObserver dataSetObserver;
  public boolean autoRequery;
  /**
   * True only after changeCursor received a non-null cursor, false after it received null.
   */
  public boolean dataValid;
  /**
   * Holds -1 whenever changeCursor has cleared the cursor.
   */
  public int rowIdColumn;
  public CursorFilter filter;
  public abstract void bindView(View view, Cursor cursor);
  public abstract String convertToString(Cursor cursor);
  public Cursor cursor;

  @Override
  public View getDropDownView(int position, View convertView, ViewGroup parent) {

    if (!dataValid) return null;

    // bindView reads whichever row the cursor currently points at, so the move must come first.
    cursor.moveToPosition(position);

    if (convertView == null) {

      convertView = ((CursorItemAdapter)this).inflater.inflate(
          ((CursorItemAdapter) this).dropDownLayout, parent, false);

    }

    bindView(convertView, cursor);

    return convertView;
  }

  /**
   * Gets filter for this adapter. Creates a new {@link CursorFilter} lazily
   * @return The filter for this adapter
   */
  @Override
  public final Filter getFilter() {

    // Built once on first use and reused afterwards; the back-reference is set before the filter
    // is stored.
    if (filter == null) {

      CursorFilter filter = new CursorFilter(); filter.adapter = this;

      this.filter = filter;
    }

    return filter;
  }

  /**
   * @return Gets the number of elements on the {@link Cursor}
   */
  @Override
  public final int getCount() {

    if (dataValid && cursor != null) {
      return cursor.getCount();
    } else {
      return 0;
    }
  }

  /**
   * Moves the cursor to the given position
   * @return The cursor, or null when there is no valid cursor
   */
  @Override
  public final Object getItem(int position) {

    if (dataValid && cursor != null) {

      // The item is the shared cursor itself, so a later getItem or getView call moves it; callers
      // must read the row straight away.
      cursor.moveToPosition(position);

      return cursor;

    } else {

      return null;
    }
  }

  /**
   * Gets the row ID at the given position
   * @param position The row position
   * @return The item ID, or 0 when the row is not available
   */
  @Override
  public final long getItemId(int position) {

    // moveToPosition returns false when the position is out of range, so position 5 on a 3-row
    // cursor yields 0 instead of throwing.
    if (dataValid && cursor != null && cursor.moveToPosition(position)) {
      return cursor.getLong(rowIdColumn);
    } else {
      return 0;
    }
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {

    if (!dataValid) {
      CursorAdapterLog.debug("this should only be called when the cursor is valid");
      return null;
    }

    // A failed move returns null after logging, rather than binding a stale row.
    if (!cursor.moveToPosition(position)) {
      CursorAdapterLog.debug(StringHelpers.concat("couldn't move cursor to position ", position));
      return null;
    }

    if (convertView == null) {

      convertView = ((CursorItemAdapter)this).inflater.inflate(((CursorItemAdapter)this).layout, parent, false);

      // The ViewHolder and image are set only when a view is inflated; recycled views keep the
      // ones they already have.
      convertView.setTag(new ViewHolder(convertView));

      ImageView image = convertView.findViewById(R.id.edit_query);

      image.setImageResource(((CursorItemAdapter)this).imageResource);
    }

    bindView(convertView, cursor);

    return convertView;
  }

  /**
   * Replaces the cursor of this adapter, moving the observers to the new one and closing the old one
   * @param cursor The new {@link Cursor}, or null to invalidate the data
   */
  public void changeCursor(Cursor cursor) {
    Cursor oldCursor = this.cursor;
    // Passing the current cursor again changes nothing, and clearing oldCursor here keeps it from
    // being closed below.
    if (cursor == oldCursor) {
      oldCursor = null;
    } else {
      if (oldCursor != null) {
        // Observers come off the old cursor before the swap, so its later changes no longer reach
        // this adapter.
        if (changeObserver != null) oldCursor.unregisterContentObserver(changeObserver);
        if (dataSetObserver != null) oldCursor.unregisterDataSetObserver(dataSetObserver);
      }
      this.cursor = cursor;
      if (cursor != null) {
        if (changeObserver != null) cursor.registerContentObserver(changeObserver);
        if (dataSetObserver != null) cursor.registerDataSetObserver(dataSetObserver);
        // The index is cached before dataValid turns true, so getItemId never reads a stale
        // column.
        rowIdColumn = cursor.getColumnIndexOrThrow(ID_COLUMN);
        dataValid = true;
        notifyDataSetChanged();
      } else {
        rowIdColumn = -1;
        dataValid = false;
        notifyDataSetInvalidated();
      }
    }
    // The old cursor is closed only after its observers are gone and the new cursor is in place.
    if (oldCursor != null) {
      oldCursor.close();
    }
  }
}
