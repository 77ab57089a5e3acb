/*
 * Base activity for screens with the bottom navigation bar, tying its home, events, help and
 * settings items to their screens. Subclasses supply their layout through getLayoutId and their
 * own item through getSelectedMenuId; onCreate sets the layout, and setupNavigation then looks up
 * the bar, installs the listener and applies the events badge, the home alert and the label
 * padding. onStart checks the subclass's item each time the screen shows. It also holds device
 * helpers the screens share: picking a device, opening the device list or the home screen, and
 * hiding the progress dialog on command results.
 */
package lt.braverix.monimoto.ux2;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.google.android.material.bottomnavigation.BottomNavigationItemView;
import com.google.android.material.bottomnavigation.BottomNavigationMenuView;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.monimoto.android.R;

import java.util.Map;

import lt.braverix.monimoto.BleParentActivity;
import lt.braverix.monimoto.MDeviceActivity;
import lt.braverix.monimoto.MainDeviceList;
import lt.braverix.monimoto.MyApplication;
import lt.braverix.monimoto.common.ExtendedLevel;
import lt.braverix.monimoto.common.Level;
import lt.braverix.monimoto.support.ZendeskManager;

public class UX2MainActivity extends BleParentActivity {
    /**
     * Assigned only in setupNavigation; the badge, alert, title and check methods use it without a
     * null check, so they need setupNavigation to have run.
     */
    protected BottomNavigationView navigationView;

    private BottomNavigationView.OnNavigationItemSelectedListener navigationListener =  new BottomNavigationView.OnNavigationItemSelectedListener() {
        @Override
        public boolean onNavigationItemSelected(MenuItem item) {
            // Reselecting the current screen's item returns false and starts nothing.
            if (item.getItemId() == getSelectedMenuId()) {
                Log.d("Navigation", "same screen - skipping");
                return false;
            }
            switch (item.getItemId()) {
                case R.id.navigation_home:
                    goHome();
                    return true;
                case R.id.navigation_events:
                    Intent intent_events = new Intent(getBaseContext(), UX2EventsActivity.class);
                    startActivity(intent_events);
                    return true;
                case R.id.navigation_info:
                    // The help item opens the help center when the default flag is 0 and the
                    // request list for any other value.
                    if (ZendeskManager.getDefaultFlag() == 0) {
                        ZendeskManager.showHelpCenter(UX2MainActivity.this);
                    } else {
                        ZendeskManager.showRequestList(UX2MainActivity.this);
                    }
                    return true;
                case R.id.navigation_settings:
                    Intent intent_settings = new Intent(getBaseContext(), UX2MainSettingsActivity.class);
                    startActivity(intent_settings);
                    return true;

            }
            return false;
        }
    };


    /**
     * The badge is found by the notificationsview id, so a layout passed to updateBadge needs that
     * id on its root for the badge to be removed later.
     */
    private View findNotificationsView(BottomNavigationItemView itemView) {
        return itemView.findViewById(R.id.notificationsview);
    }

    private void removeNotificationsView(BottomNavigationItemView itemView) {
        View notificationsView = findNotificationsView(itemView);
        if (notificationsView != null) {
            itemView.removeView(notificationsView);
        }
    }

    @Override
    @de.halfbit.tinybus.Subscribe
    public void onBleTimeout(ExtendedLevel error) {
        showProgressDialog(null);
        // CONNECTION_TIMEOUT picks the Bluetooth timeout message; any other level picks the device
        // communication timeout message.
        if (error.value == Level.CONNECTION_TIMEOUT) {
            showSnackbarShort(getString(R.string.bluetooth_connection_timeout));
        } else {
            showSnackbarShort(getString(R.string.monimoto_communication_timeout));
        }
    }

    /**
     * Any command result, failed or successful, only hides the progress dialog on these screens.
     */
    @Override
    public void processFailedCommand(Map codeBundle){
        Log.d("MainActivity", "processFailedCommand");
        hideProgressDialog();
    }

    @Override
    public void processSuccessfulCommand(Map responseBundle) {
        Log.d("MainActivity", "processFailedCommand");
        hideProgressDialog();
    }

    public void updateNotificationBadge() {
        // Without a valid device the badge is removed; otherwise the badge layout is picked from
        // the device status and last message type, and a null resource means no badge.
        if ((deviceController == null) || (deviceController.device == null) || (!deviceController.device.isValid())) {
            updateBadge(false, null);
            return;
        }
        Integer resource = lt.braverix.monimoto.rdb.DeviceLog.badgeResourceId(deviceController.device.realmGet$devicestatus(), deviceController.device.realmGet$lastMessageType());
        updateBadge(resource != null, resource);
    }

    public void openDeviceList(){
        // The current connection is dropped before the list opens; its result comes back under
        // request code 3232.
        deviceController.disconnect();
        Log.d("MDevice", "Open device List");
        Intent intent = new Intent(getBaseContext(), MainDeviceList.class);
        startActivityForResult(intent, 3232);
    }


    public void goHome(){
        openHomeScreen(false);
    }

    public void openHomeScreen(Boolean keepHistory){
        // Devices the controller marks as home2-compatible open UX2DeviceHome; all others, and a
        // null controller, open MDeviceActivity.
        if ((deviceController != null) && (deviceController.isHome2Compatible())) {
            Intent intent = new Intent(getBaseContext(), UX2DeviceHome.class);
            // The clearing flags are added only when history is not kept, as goHome asks.
            if (!keepHistory) {
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                        Intent.FLAG_ACTIVITY_CLEAR_TASK);
            }
            startActivity(intent);
        } else {
            Intent intent = new Intent(getBaseContext(), MDeviceActivity.class);
            if (!keepHistory) {
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                        Intent.FLAG_ACTIVITY_CLEAR_TASK);
            }
            startActivity(intent);
        }
    }

    public Boolean selectDevice(Integer id, Boolean setDefault) {
        // A live connection is closed before another device is loaded.
        if ((deviceController != null) && (deviceController.isConnected())) {
            deviceController.disconnect();
        }
        // If no device with this id can be prepared the activity closes and false is returned.
        if (deviceController.prepareDeviceById(id) == null) {
            finish();
            return false;
        }
        // A device with no keys gets them created before use.
        if (deviceController.device.realmGet$keys().size() == 0) {
            deviceController.device.initKeys(deviceController.dbHelper);
        }
        // The device is stored as the app default only when asked.
        if (setDefault) {
            ((MyApplication)this.getApplication()).setDefaultDeviceId(deviceController.device.realmGet$id());
        }
        return true;
    }

    public void resetLabelPadding(){
        if (navigationView == null) { return; }
        // Item views are taken from the bar's first child, and each item's large label loses its
        // padding.
        BottomNavigationMenuView menuView = (BottomNavigationMenuView) navigationView.getChildAt(0);
        for (int i = 0; i < menuView.getChildCount(); i++) {
            final View labelView = ((BottomNavigationItemView) menuView.getChildAt(i)).findViewById(com.firebase.ui.auth.R.id.largeLabel);
            if (labelView instanceof TextView){
                labelView.setPadding(0, 0, 0, 0);
            }
        }
    }

    /**
     * Checks the first item with the given id and stops; an unknown id leaves the checked state as
     * it was.
     */
    void checkMenuItem(int selectedId) {
        Menu menu = navigationView.getMenu();
        int size = menu.size();
        for (int i = 0; i < size; i++) {
            MenuItem item = menu.getItem(i);
            boolean shouldBeChecked = item.getItemId() == selectedId;
            if (shouldBeChecked) {
                item.setChecked(true);
                break;
            }
        }
    }

    protected void setupNavigation() {
        navigationView = (BottomNavigationView) findViewById(R.id.navigation);
        navigationView.setOnNavigationItemSelectedListener(navigationListener);
        updateNotificationBadge();
        updateHomeAlert();
        resetLabelPadding();
    }

    /**
     * The events item is taken as the second child of the menu view. Any existing badge is removed
     * first, so showing a badge again does not stack copies; showBadge true needs a non-null
     * resourceId to inflate.
     */
    public void updateBadge(Boolean showBadge, Integer resourceId) {
        BottomNavigationMenuView bottomNavigationMenuView = (BottomNavigationMenuView) navigationView.getChildAt(0);
        View v = bottomNavigationMenuView.getChildAt(1);
        BottomNavigationItemView itemView = (BottomNavigationItemView) v;
        if (showBadge) {
            this.removeNotificationsView(itemView);
            View badge = LayoutInflater.from(this).inflate(resourceId, bottomNavigationMenuView, false);
            itemView.addView(badge);
        } else {
            this.removeNotificationsView(itemView);
        }
    }

    public void updateHomeAlert(){
        //show alert icon unless semaphores are ok, the device is registered or it is a cloud device
        if ((deviceController != null) && (deviceController.isHome2Compatible())) {
            // Home2-compatible devices never get the alert, so the home icon and title are left
            // untouched.
            return;
        }
        boolean showAlert = true;
        // A missing controller, a missing or an invalid device leaves the alert shown.
        if ((deviceController != null) && (deviceController.device != null) && deviceController.device.isValid()) {
            if ((deviceController.device.isSemaphoresOk()) || (deviceController.device.isRegistered()) || (deviceController.device.realmGet$clouddevice() == 1)) {
                showAlert = false;
            }
        }
        if (showAlert) {
            Menu menu = navigationView.getMenu();
            // The alert icon and the whole title, from index 0 to the title length, are tinted
            // alarm red.
            menu.findItem(R.id.navigation_home).setIcon(R.drawable.ux2_status_alert);
            menu.findItem(R.id.navigation_home).getIcon().setColorFilter(getResources().getColor(R.color.alarmred), PorterDuff.Mode.SRC_ATOP);
            String title = getResources().getString(R.string.title_navigation_home);

            SpannableString modifiedTitle = new SpannableString(title);
            modifiedTitle.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.alarmred)), 0, title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            menu.findItem(R.id.navigation_home).setTitle(modifiedTitle);
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before setupNavigation, which looks up the navigation view inside
        // it.
        setContentView(getLayoutId());
        setupNavigation();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Passing 0 for both animations turns off the transition when leaving this screen.
        overridePendingTransition(0, 0);
    }

    @Override
    public void onStart(){
        super.onStart();
        // Runs on each start so the bar shows this screen's item again after returning from
        // another one.
        highlightCurrentItem();

    }


    public void updateHomeTitle(){
        // With a valid device whose status is 0, restores the plain home icon and title that
        // updateHomeAlert may have replaced; any other case leaves the item as it is.
        if ((deviceController.device != null) && (deviceController.device.isValid())) {
            if (deviceController.device.realmGet$status() == 0) {
                Menu menu = navigationView.getMenu();
                menu.findItem(R.id.navigation_home).setIcon(R.drawable.ic_ux2_home);
                menu.findItem(R.id.navigation_home).setTitle(getResources().getString(R.string.title_navigation_home));
            }
        }

    }

    protected void highlightCurrentItem(){
        checkMenuItem(getSelectedMenuId());
    }


    //==================
    // DESCENDANT METHODS
    //==================

    public int getLayoutId() {
        return R.layout.activity_ux2_main;
    }

    /**
     * The item the listener compares against and onStart checks; subclasses return their own, as
     * they do with getLayoutId.
     */
    public int getSelectedMenuId() {
        return R.id.navigation_home;
    }

}
