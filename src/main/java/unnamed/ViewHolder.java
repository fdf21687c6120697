package unnamed;

import android.view.View;
import android.widget.TextView;

/**
 * The views of one row, looked up once when the row is inflated.
 */
public final class ViewHolder {
    public final TextView text;

    public ViewHolder(View view) {
        this.text = view.findViewById(android.R.id.text1);
    }
}
