/*
 * Shows the Key records of an ordered Realm collection as list rows built from key_row_layout.
 * Each new row caches its child views in a ViewHolder stored as the row's tag, so recycled rows
 * skip the lookups. Binding fills name, BLE id, battery image and text and formatted key check
 * from Key's helpers, then shapes the row background by whether it is the first or last row.
 * setAlpha changes one opacity shared by all rows and redraws the list only when the value
 * changes.
 */
package lt.braverix.monimoto.rdb;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.monimoto.android.R;

import io.realm.OrderedRealmCollection;
import io.realm.RealmBaseAdapter;

public class KeyListAdapter extends RealmBaseAdapter<Key> implements ListAdapter {

    /**
     * Applied to every row's content layout on each bind; starts fully opaque.
     */
    private float alpha = 1;

    public Context context;

    public KeyListAdapter(OrderedRealmCollection<Key> data) {
        super(data);
    }

    /**
     * Filled once when a row is inflated and reused for as long as that row view is recycled.
     */
    private static class ViewHolder {
        ImageView       keyImageView;
        TextView        nameTextView;
        TextView        idTextView;
        TextView        batteryTextView;
        ImageView       batteryImageView;
        TextView        keysTextView;
        TextView        keyCheckTextView;
        TextView        lastBatterryCheckTitle;
        ImageView       topTriangleImageView;
        View            roundBackgroundView;
        View            contentLayout;

    }

    @SuppressLint("ResourceAsColor")
    @SuppressWarnings("ResourceAsColor")
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;

        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.key_row_layout,
                                                                           parent, false);
            holder = new ViewHolder();
            holder.keyImageView = (ImageView) convertView.findViewById(R.id.keyImageView);
            holder.nameTextView = (TextView) convertView.findViewById(R.id.nameTextView);
            holder.idTextView = (TextView) convertView.findViewById(R.id.textViewBleName);
            holder.batteryTextView = (TextView) convertView.findViewById(R.id.textViewBattery);
            holder.batteryImageView = (ImageView) convertView.findViewById(R.id.imageViewBattery);
            holder.roundBackgroundView = convertView.findViewById(R.id.layoutKeySection);
            holder.topTriangleImageView = (ImageView) convertView.findViewById(R.id.topImageView);
            holder.keysTextView = (TextView) convertView.findViewById(R.id.keysTextView);
            holder.contentLayout = convertView.findViewById(R.id.contentLayout);
            holder.keyCheckTextView = (TextView) convertView.findViewById(R.id.keyCheck);
            holder.lastBatterryCheckTitle = (TextView) convertView.findViewById(R.id.lastBatterryCheckTitle);

            // The holder is stored as the tag so the else branch below can get it back from a
            // recycled view.
            convertView.setTag(holder);
        }
        else {
            holder = (ViewHolder) convertView.getTag();
        }

        // With no data set, the row is returned inflated but unbound.
        if( adapterData != null ) {
            final Key key = adapterData.get(position);

            Log.d("KeyUpdateScanner", "BLE name in DB "+key.realmGet$blename()+" battery: "+key.realmGet$battery()+" ID:"+key.realmGet$id());

            holder.nameTextView.setText(key.realmGet$name());
            holder.idTextView.setText("ID: " + key.realmGet$blename());
            holder.batteryImageView.setImageResource(key.keyBatteryImage());
            holder.batteryTextView.setText(key.batteryStatusString());

            // Example with three rows: row 0 gets rounded_top_white_background, row 2
            // rounded_bottom_white_background_nopadding, row 1 the plain whitebackground color. A
            // single row is both first and last and gets round_white_background_nopadding.
            Boolean isFirst = (position == 0);
            Boolean isLast = position == (this.adapterData.size()-1);
            // The top triangle and the keys heading show only on the first row, above the whole
            // group.
            holder.topTriangleImageView.setVisibility(isFirst? View.VISIBLE : View.GONE);

            holder.keysTextView.setVisibility(isFirst? View.VISIBLE : View.GONE);

            if (isFirst)
                holder.roundBackgroundView.setBackgroundResource(isLast ?
                                                                         R.drawable.round_white_background_nopadding : R.drawable.rounded_top_white_background);
            else
                holder.roundBackgroundView.setBackgroundResource(isLast ?
                        R.drawable.rounded_bottom_white_background_nopadding :
                        R.color.whitebackground);

            // findViewById returns null when the inflated layout has no keyCheck view, so the text
            // is set only when it exists.
            if (holder.keyCheckTextView != null) {
                holder.keyCheckTextView.setText(key.formatedKeyCheckString());
            }

            holder.contentLayout.setAlpha(alpha);
        }
        return convertView;
    }

    /**
     * Sets the row alpha and reloads the list when it changed
     */
    public void setAlpha(float alpha) {
        // Exact float comparison: only a changed value triggers notifyDataSetChanged, which
        // rebinds every visible row with the new alpha.
        boolean shouldNotify = this.alpha != alpha;

        this.alpha = alpha;

        if( shouldNotify ) {
            notifyDataSetChanged();
        }
    }


}
