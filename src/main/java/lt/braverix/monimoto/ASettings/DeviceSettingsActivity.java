/*
 * Shows a device settings form with a profile spinner, a language spinner and three ping spinners,
 * all filled from fixed adapters. The activity is the selection listener for every spinner, and it
 * only logs selections: nothing is read back, sent or stored. The on-screen back button and the
 * system back key both leave through onBackPressed with a vertical slide animation.
 */
package lt.braverix.monimoto.ASettings;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.Spinner;

import com.monimoto.android.R;

import lt.braverix.monimoto.DeviceTypeAdapter;
import lt.braverix.monimoto.IconListAdapter;

public class DeviceSettingsActivity extends Activity implements AdapterView.OnItemSelectedListener {

    ImageButton backButton;

    Spinner profileSpinner;
    Spinner languageSpinner;
    Spinner normalPingSpinner;
    Spinner pasivePingSpinner;
    Spinner activePingSpinner;

    private void setupBackButton() {
        backButton = (ImageButton)findViewById(R.id.backButton);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Routes the on-screen button through onBackPressed so it gets the same exit
                // animation as the system back key.
                onBackPressed();
            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.mini_push_in_top, R.anim.push_out_bottom);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_settings);

        setupBackButton();

        profileSpinner = (Spinner) findViewById(R.id.profileSpinner);
        // DeviceTypeAdapter supplies the profile entries, unlike the label-array adapters used for
        // the other spinners.
        profileSpinner.setAdapter(new DeviceTypeAdapter(this));
        profileSpinner.setOnItemSelectedListener(this);

        languageSpinner = (Spinner) findViewById(R.id.languageSpinner);
        // Display labels only; the chosen position is not mapped to any value.
        String[] languageValues = {"English", "Deutsch", "Español", "Français", "Русский", "Lietuviškai"};
        languageSpinner.setAdapter(new IconListAdapter(this, R.layout.dropdowntextlistitem, languageValues, null));
        languageSpinner.setOnItemSelectedListener(this);

        // One array backs all three ping spinners, so they offer the same three choices.
        String[] pingValues = {"1 hour", "30 minutes", "15 minutes"};
        normalPingSpinner = (Spinner) findViewById(R.id.normalPingSpinner);
        normalPingSpinner.setAdapter(new IconListAdapter(this, R.layout.dropdowntextlistitem, pingValues, null));
        normalPingSpinner.setOnItemSelectedListener(this);
        pasivePingSpinner = (Spinner) findViewById(R.id.pasivePingSpinner);
        pasivePingSpinner.setAdapter(new IconListAdapter(this, R.layout.dropdowntextlistitem, pingValues, null));
        pasivePingSpinner.setOnItemSelectedListener(this);
        activePingSpinner = (Spinner) findViewById(R.id.activePingSpinner);
        activePingSpinner.setAdapter(new IconListAdapter(this, R.layout.dropdowntextlistitem, pingValues, null));
        activePingSpinner.setOnItemSelectedListener(this);


    }



    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.device_settings, menu);
        return true;
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
        // One listener serves all five spinners; i is the position within whichever spinner fired.
        Log.i("selected", String.valueOf(i));

        // Reference comparison picks out the profile spinner; the other four only reach the log
        // above.
        if (adapterView == profileSpinner) {
            Log.i("SPINNER", "PROFILE SPINNER");
        }

    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {
        Log.i("Nothing selected", "NONE");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // The action_settings item is consumed with no further action.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
