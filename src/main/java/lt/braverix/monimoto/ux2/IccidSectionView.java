/*
 * Drives the SIM card section of an activity layout for one device: it shows the ICCID, a status
 * text, an animation or image and a top-up button, and folds a content panel in and out. bind
 * looks up the views, wires the buttons and calls updateView, and both content buttons call
 * toggleContent. toppedUp holds the panel's open state; null means it is not yet known, and
 * isToppedUp or toggleContent then take it from device.simShouldBeToppedUp. lastAnimation
 * remembers the animation already loaded, so updateView does not restart it.
 */
package lt.braverix.monimoto.ux2;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.airbnb.lottie.LottieAnimationView;
import com.monimoto.android.R;

import lt.braverix.monimoto.rdb.Device;

public class IccidSectionView {
    public interface OnContentExpandedListener {
        void onContentExpanded();
    }

    /**
     * Called only when toggleContent opens the panel, never on closing; may stay null.
     */
    public OnContentExpandedListener listener;
    private Activity activity;
    private Device device;

    private View iccidView;
    private TextView iccidText;
    private Button iccidButton;
    private TextView padUntilText;
    private View contentView;
    private ImageButton contentButton;
    private Button contentButton2;
    private LottieAnimationView animationView;

    /**
     * Stays null until first read; bind resets it so a newly bound device decides the initial open
     * state.
     */
    private Boolean toppedUp = null;
    private String lastAnimation = "";

    public IccidSectionView(Activity activity, Device device) {
        bind(activity, device);
    }

    public void toggleContent() {
        // updateView sets toppedUp, so this normally just flips the current value.
        if (this.toppedUp == null) {
            // With no known state the first toggle takes the device's value instead of flipping
            // anything.
            this.toppedUp = device.simShouldBeToppedUp();
        } else {
            this.toppedUp = (!this.toppedUp);
        }

        contentView.setVisibility(this.toppedUp ? View.VISIBLE : View.GONE);
        if (this.toppedUp) {
            if (this.listener != null) {
                this.listener.onContentExpanded();
            }
        }
        // The status animation is replayed on every toggle, whether the panel opens or closes.
        animationView.playAnimation();
    }

    public void bind(Activity activity, Device device) {
        this.activity = activity;
        this.device = device;
        this.iccidView = activity.findViewById(R.id.iccidView);
        this.iccidText = (TextView) activity.findViewById(R.id.iccdTextView);
        this.iccidButton = (Button) activity.findViewById(R.id.iccidButton);
        this.iccidButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The payment address comes from a string resource with a built-in fallback, and
                // the device ICCID is appended as the iccid query parameter.
                String url = IccidSectionView.this.activity.getString(R.string.sim_payment_link);
                String uri = "https://store.example/shop/ordermoredata/";
                if (url != null) { uri = url; }
                uri = uri + "?iccid=" + IccidSectionView.this.device.realmGet$iccid();
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
                IccidSectionView.this.activity.startActivity(i);
            }
        });
        this.padUntilText = (TextView) activity.findViewById(R.id.simPadUntilTextView);
        this.contentView = activity.findViewById(R.id.iccidContentView);
        this.contentButton = (ImageButton) activity.findViewById(R.id.iccidContentButton);
        this.contentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleContent();
            }
        });
        this.contentButton2 = (Button) activity.findViewById(R.id.iccidContentButton2);
        this.contentButton2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleContent();
            }
        });

        // Clearing the state before updateView makes isToppedUp read it afresh from this device.
        this.toppedUp = null;
        this.animationView = (LottieAnimationView) activity.findViewById(R.id.iccidContentAnimation);
        updateView();
    }

    public void updateView() {
        // Hides the whole section when there is no device or it is no longer valid; no other view
        // is touched.
        if ((device == null) || (!device.isValid())) { iccidView.setVisibility(View.GONE); return; }
        if (device.supportsSimCardMenu()) {
            this.iccidView.setVisibility(View.VISIBLE);
            this.contentView.setVisibility(isToppedUp() ? View.VISIBLE : View.GONE);

            //update status animation / image
            if (device.simIsNative()){
                String animation = device.simCardStatusAnimation();

                // Only a changed animation name reloads and restarts the animation, so repeated
                // updates leave a running one alone.
                if (!lastAnimation.equals(animation)){
                    animationView.setVisibility(View.VISIBLE);
                    animationView.setAnimation(device.simCardStatusAnimation());
                    // Every animation loops except the check mark, which plays once.
                    animationView.loop(!"green-check-mark.json".equals(animation));
                    animationView.setScale(2);
                    animationView.playAnimation();
                    lastAnimation = animation;
                    // Clears the button image so the animation alone shows the status.
                    contentButton.setImageResource(0);
                }
            } else {
                // INVISIBLE keeps the animation's space in the layout while the static status
                // image is shown instead.
                animationView.setVisibility(View.INVISIBLE);
                contentButton.setImageResource(device.simCardStatusImageId());
            }
            // The valid-until text and the top-up button are shown only for a native SIM.
            padUntilText.setVisibility(device.simIsNative() ? View.VISIBLE : View.GONE);
            padUntilText.setText(device.simCardStatusString(activity));
            iccidText.setText(activity.getString(R.string.iccid_title) + ": " + device.iccidString());
            iccidButton.setVisibility(device.simIsNative() ? View.VISIBLE : View.GONE);
        } else {
            this.iccidView.setVisibility(View.GONE);
        }
    }

    /**
     * Returns the cached state, reading and caching the device's value on first use.
     */
    public Boolean isToppedUp() {
        if (this.toppedUp != null) { return this.toppedUp; }
        this.toppedUp = this.device.simShouldBeToppedUp();
        return this.toppedUp;
    }
}
