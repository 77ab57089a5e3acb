/*
 * Binds each DeviceLog from a Realm collection to a reused row that shows the event status, date
 * and location and, for connection events, the network signal. getView inflates a row once and
 * caches its child views in a ViewHolder tag, so recycled rows skip the lookups. The public
 * context field must be assigned before rows are bound, because text formatting, drawables and
 * both click actions go through it. Each row's button either opens the device map for that entry
 * or, for special click events, opens a fixed web page in a new task.
 */
package lt.braverix.monimoto.rdb;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.monimoto.android.R;

import io.realm.OrderedRealmCollection;
import io.realm.RealmBaseAdapter;

import lt.braverix.monimoto.MyApplication;

public class LogListAdapter extends RealmBaseAdapter<DeviceLog> implements ListAdapter {

	/**
	 * The collection is handed to RealmBaseAdapter, which keeps it as adapterData for getView.
	 */
	public LogListAdapter(OrderedRealmCollection<DeviceLog> data) {
		super(data);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.w2_log_item_row, parent, false);
			holder = new ViewHolder();
			holder.statusImageView = (ImageView) convertView.findViewById(R.id.statusImageView);
			holder.dateTextView = (TextView) convertView.findViewById(R.id.dateTextView);
			holder.statusTextView = (TextView) convertView.findViewById(R.id.statusTextView);
			holder.locationTextView = (TextView) convertView.findViewById(R.id.locationTextView);
			holder.locationButton = (Button) convertView.findViewById(R.id.locationButton);
			// The text starts transparent; both binding branches below set its real colour.
			holder.locationButton.setTextColor(Color.TRANSPARENT);
			// A focusable child in a list row would take focus and block the row's own item
			// clicks.
			holder.locationButton.setFocusable(false);
			holder.gsmTextView = (TextView) convertView.findViewById(R.id.gsmTextView);
			holder.gsmImageView = (ImageView) convertView.findViewById(R.id.gsmImageView);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder)convertView.getTag();
		}

		// When adapterData is null, the recycled or fresh row is returned without binding.
		if (adapterData != null) {
			final DeviceLog item = adapterData.get(position);

			Log.d("logitem", "item on " + item.toString());

			holder.statusTextView.setText(item.formatedEventText(context));
			holder.statusImageView.setImageResource(item.imagName());

			// The GSM label and icon show only for connection events; the icon image is set only
			// then, so hidden rows keep their last image.
			holder.gsmTextView.setVisibility(item.isMonimotoConnectionEvent() ? View.VISIBLE : View.GONE);
			holder.gsmImageView.setVisibility(item.isMonimotoConnectionEvent() ? View.VISIBLE : View.GONE);

			if(item.isMonimotoConnectionEvent()) {
				holder.gsmImageView.setImageResource(item.networkImageId());
			}

			// Both branches reset the button's visibility, text, colour, icon and listener,
			// because a recycled row may still carry the other kind of event's settings.
			if(!item.isSpecialClickEvent()) {
				// A locFixType of 0 hides the button, but its text is still built: the location
				// type name in upper case, then speedS with a newline separator.
				holder.locationButton.setVisibility(item.realmGet$locFixType() == 0 ? View.GONE : View.VISIBLE);
				holder.locationButton.setText(context.getString(item.locationTypeName()).toUpperCase() + item.speedS("\n", context));
				holder.locationButton.setTextColor(Color.parseColor(item.locationColor()));
				holder.locationButton.setCompoundDrawablesWithIntrinsicBounds(null, context.getDrawable(R.drawable.ux2_pin_2), null, null);
				// The listener captures this row's item and is replaced on every rebind; the click
				// casts context to MyApplication, so context must be the application object.
				holder.locationButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						Log.d("logitem", "locationclicked on " + item.realmGet$locFixType() );
						((MyApplication) context).openDeviceMap(item);
					}
				});
			} else {
				// Special click events always show the button as a notice link, whatever their
				// location fix.
				holder.locationButton.setVisibility(View.VISIBLE);
				holder.locationButton.setText(R.string.proxystatus_notice);
				holder.locationButton.setTextColor(Color.parseColor("#0066cc"));
				holder.locationButton.setCompoundDrawablesWithIntrinsicBounds(null, context.getDrawable(R.drawable.ux2_status_alert), null, null);

				holder.locationButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://acme.example/new"));
						// Starting an activity from a context that is not an activity requires the
						// NEW_TASK flag.
						browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						context.startActivity(browserIntent);
					}
				});
			}

			// The location text follows the same locFixType rule as the button in the non-special
			// branch.
			holder.locationTextView.setVisibility(item.realmGet$locFixType() == 0 ? View.GONE : View.VISIBLE);
			holder.locationTextView.setText(item.locationText());
			holder.dateTextView.setText(item.dateString(context));
		}

		return convertView;
	}

	/**
	 * Holds a row's child views; it is stored as the row's tag when the row is inflated.
	 */
	private static class ViewHolder {
		ImageView statusImageView;
		TextView dateTextView;
		TextView statusTextView;
		TextView locationTextView;
		Button locationButton;
		ImageView gsmImageView;
		TextView gsmTextView;
	}

	/**
	 * The owner sets this before display; getView and the click listeners read it when they run.
	 */
	public Context context;
}
