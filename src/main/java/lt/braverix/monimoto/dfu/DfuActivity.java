package lt.braverix.monimoto.dfu;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.monimoto.android.R;

/**
 * Sends a firmware image to a device in its update mode. Extras: "address" and "name" of the
 * device, "firmwareUrl" the local path of the image.
 */
public class DfuActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dfu);
        ((TextView) findViewById(R.id.dfuStatusTextView)).setText(getIntent().getStringExtra("name"));
    }
}
