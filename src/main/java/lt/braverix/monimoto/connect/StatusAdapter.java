/*
 * Binds a list of StatusItem objects to list rows, reuses rows the list hands back, and fills each
 * row's image, text and description views.
 */
package lt.braverix.monimoto.connect;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.monimoto.android.R;

import java.util.ArrayList;

/**
 * Rows of status items in the given row layout: image, text and, when asked for, the description.
 */
public class StatusAdapter extends ArrayAdapter<StatusItem> {
  private int rowLayout;
  private boolean showDescription;

  public StatusAdapter(ArrayList<StatusItem> items, Context context, int rowLayout, boolean showDescription) {
    // The row layout must hold statusImageView, statusTextView and detail, because getView looks
    // up all three in every row.
    super(context, rowLayout, items);
    this.rowLayout = rowLayout;
    this.showDescription = showDescription;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    View row = convertView;
    // Only a null convertView inflates a new row. A reused row is refilled in full, including the
    // description's visibility, so nothing from its last item remains.
    if (row == null) {
      row = LayoutInflater.from(getContext()).inflate(rowLayout, parent, false);
    }
    StatusItem item = getItem(position);
    ((ImageView) row.findViewById(R.id.statusImageView)).setImageResource(item.imageId);
    ((TextView) row.findViewById(R.id.statusTextView)).setText(item.text);
    TextView description = row.findViewById(R.id.detail);
    description.setText(item.description);
    description.setVisibility(showDescription ? View.VISIBLE : View.GONE);
    return row;
  }
}
