/*
 * Redraws one key's row on each refreshView call from the Key's fields and the caller's connection
 * flag. A key counts as on only when its status is neither 0 nor 2 and the device is connected;
 * that flag chooses the key and battery images, the text colors and the connection label. The
 * device connection alone decides the connection image fallback and whether the enable checkbox
 * can be clicked. A key that is not visible hides the whole main view.
 */
package lt.braverix.monimoto.rdb;

import android.graphics.Color;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.monimoto.android.R;

/**
 * Binds one Key to views that the caller has already found.
 */
public class KeyView {

    public Key key;
    public View mainView;
    ImageView keyImageView;
    TextView nameTextView;
    TextView lastConnectionTextView;
    public CheckBox enabledCheckBox;
    ImageView  batteryImageView;
    TextView   batteryTextView;
    ImageView  connectionImageView;
    TextView   connectionTextView;
    View infoView;
    TextView bleNameTextView;
    TextView batteryLabel;
    TextView connectionLabel;

    public KeyView(View mainView, Key key, ImageView keyImageView, TextView nameTextView,
                   TextView lastConnectionTextView, CheckBox enabledCheckBox,
                   ImageView batteryImageView, TextView batteryTextView, ImageView connectionImageView, TextView connectionTextView, View infoView,
                   TextView bleNameTextView, TextView batteryLabel, TextView connectionLabel) {
        super();

        this.key = key;
        this.mainView = mainView;
        this.keyImageView = keyImageView;
        this.nameTextView = nameTextView;
        this.lastConnectionTextView = lastConnectionTextView;
        // The last-connection text is hidden from the start and never shown again here, though
        // refreshView still sets its color.
        this.lastConnectionTextView.setVisibility(View.GONE);
        this.enabledCheckBox = enabledCheckBox;
        this.batteryImageView = batteryImageView;
        this.batteryTextView = batteryTextView;
        this.connectionImageView = connectionImageView;
        this.connectionTextView = connectionTextView;
        this.infoView = infoView;
        this.bleNameTextView = bleNameTextView;
        this.batteryLabel = batteryLabel;
        this.connectionLabel = connectionLabel;
    }

    /**
     * keyConnected is the state of the device link, not of this key; the key's own status is
     * combined with it below.
     */
    public void refreshView(Boolean keyConnected) {
        if (this.key.isVisible()) {
            // A null status is treated as 0, so the key is drawn as off.
            Integer statusValue = (this.key.realmGet$status() != null) ? this.key.realmGet$status() : 0;
            // For example status 1 with keyConnected true turns the key on; status 1 with
            // keyConnected false, or status 2 with either, leaves it off.
            Boolean isKeyOn = (statusValue != 2) && (statusValue != 0) && keyConnected;

            keyImageView.setImageResource(isKeyOn ? R.drawable.ux2_keyon_2 : R.drawable.ux2_keyoff_2);
            mainView.setVisibility(View.VISIBLE);

            this.nameTextView.setText(this.key.realmGet$name());

            // An off key shows ux2_batteryoff_2 instead of its level image, while the percent text
            // below still shows the stored level.
            batteryImageView.setImageResource(isKeyOn ? key.keyBatteryImage()  : R.drawable.ux2_batteryoff_2);
            // When the device is disconnected the image is ux2_connectedoff_2 whatever the key
            // state; otherwise keyConnectionStatusImage picks it from isKeyOn.
            connectionImageView.setImageResource(keyConnected ?
                                                 key.keyConnectionStatusImage(isKeyOn)  : R.drawable.ux2_connectedoff_2);

            batteryTextView.setText(key.realmGet$battery() + "%");
            // The label is cleared while disconnected so no stale connected or disconnected text
            // remains.
            if (keyConnected) {
                connectionLabel.setText(key.keyConnectionStatusString(isKeyOn));
            }
            else {
                connectionLabel.setText("");
            }

            enabledCheckBox.setChecked(this.key.realmGet$onoff() == 1);
            // The info section shows only for a key whose onoff is 1, matching the checkbox state.
            infoView.setVisibility(this.key.realmGet$onoff() == 1 ? View.VISIBLE : View.GONE);
            bleNameTextView.setText("ID: " + this.key.realmGet$blename());

            // One gray for an on key and a lighter one for an off key; the battery label below
            // gets a darker on color of its own.
            Integer listColor = isKeyOn ? Color.parseColor("#888888") : Color.parseColor("#E0E0E0");
            nameTextView.setTextColor(listColor);
            bleNameTextView.setTextColor(listColor);
            batteryTextView.setTextColor(listColor);
            connectionTextView.setTextColor(listColor);
            lastConnectionTextView.setTextColor(listColor);

            listColor = isKeyOn ? Color.parseColor("#333333") : Color.parseColor("#E0E0E0");
            batteryLabel.setTextColor(listColor);

            // The checkbox can be toggled only while the device is connected.
            enabledCheckBox.setClickable(keyConnected);
        }
        else {
            // Only the main view is hidden; the other views keep what the last refresh wrote.
            mainView.setVisibility(View.GONE);
        }
    }
}
