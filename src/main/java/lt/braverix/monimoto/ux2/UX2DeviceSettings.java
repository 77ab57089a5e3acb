package lt.braverix.monimoto.ux2;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import com.monimoto.android.R;

import lt.braverix.monimoto.BleParentActivity;
import lt.braverix.monimoto.ASettings.DeviceSettingsAPN;
import lt.braverix.monimoto.ASettings.DeviceSettingsAdvancedActivity;
import lt.braverix.monimoto.ASettings.DeviceSettingsChangepinActivity;

/**
 * The current device's settings: the screens for its APN, its timings and its PIN.
 */
public class UX2DeviceSettings extends BleParentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ux2_device_settings);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        openOnClick(R.id.apnSettingsButton, DeviceSettingsAPN.class);
        openOnClick(R.id.advancedSettingsButton, DeviceSettingsAdvancedActivity.class);
        openOnClick(R.id.changePinButton, DeviceSettingsChangepinActivity.class);
    }

    private void openOnClick(int buttonId, final Class<?> screen) {
        findViewById(buttonId).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getBaseContext(), screen);
                intent.putExtra("id", deviceController.device.realmGet$id());
                startActivity(intent);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
