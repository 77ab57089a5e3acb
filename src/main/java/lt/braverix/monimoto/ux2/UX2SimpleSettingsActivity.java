/*
 * Settings screen variant with an up button and no bottom navigation: the layout, navigation and
 * highlight hooks are overridden, and most update hooks of the parent settings screen are emptied.
 * It shows the version text, hides the device label and device view, and offers a restore firmware
 * button. That button fetches a firmware address and opens the firmware update screen with it.
 */
package lt.braverix.monimoto.ux2;

import android.content.Intent;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.androidnetworking.error.ANError;
import com.monimoto.android.R;

import lt.braverix.monimoto.dfu.FirmwareFetchListener;
import lt.braverix.monimoto.dfu.FirmwareUpdateActivity;
import lt.braverix.monimoto.dfu.FirmwareUpdateChecker;

public class UX2SimpleSettingsActivity extends UX2MainSettingsActivity {
    TextView monimotoDeviceLabel2;
    View monimotoDeviceView2;


    @Override
    protected void initViews(){
        // Needs an action bar to be present; the up arrow it enables is handled in
        // onOptionsItemSelected.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.settings);

        versionText.setVisibility((View.VISIBLE));
        monimotoDeviceLabel2 = findViewById(R.id.monimotoDeviceLabel);
        monimotoDeviceLabel2.setVisibility(View.GONE);
        monimotoDeviceView2 = findViewById(R.id.monimotoDeviceView);
        monimotoDeviceView2.setVisibility(View.GONE);

        Button restoreFwButton = findViewById(R.id.settings_option_restorefw);
        restoreFwButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view){
                restoreFirmware();
            }
        });

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        switch (item.getItemId()){
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void updateVersionText(String deviceId){
        // The device id is ignored; the text comes from getVersionText alone.
        versionText.setText(getVersionText());
    }

    public void restoreFirmware(){
        Log.d("SimleSettings", "restore firmware action");
        // On success the firmware update screen starts with device selection on, custom DFU off
        // and the fetched address; a fetch error is shown as a toast.
        FirmwareFetchListener listener = new FirmwareFetchListener() {
            @Override
            public void onFetchSuccess(String uri) {
                Intent intent = new Intent(UX2SimpleSettingsActivity.this, FirmwareUpdateActivity.class);

                intent.putExtra("selectDevice", true);
                intent.putExtra("inititaliseCustomDfu", false);

                intent.putExtra("firmwareUrl", uri);
                startActivity(intent);
            }

            @Override
            public void onFetchError(ANError anError) {
                showToast(anError.toString());
            }
        };

        FirmwareUpdateChecker.fetchFirmwareUri(this, 4, listener);
    }

    @Override
    protected void updatePhoneViews(){}

    @Override
    public void updateVisibility(Boolean online){
    }


    @Override
    protected void refreshSettings(){
        return;
    }


    //do not setup navigation
    @Override
    protected void setupNavigation(){
        return;
    }

    @Override
    public void setConnectedState(Boolean connected){
    }

    @Override
    public void setConnectButtonVisible(Boolean visible){}

    @Override
    protected void highlightCurrentItem(){
        // Kept empty since no navigation view is looked up on this screen, and checkMenuItem would
        // need one.
        return;
    }

    //==================
    // DESCENDANT METHODS
    //==================

    @Override
    public int getLayoutId() {
        return R.layout.simple_settings_activity;
    }



}
