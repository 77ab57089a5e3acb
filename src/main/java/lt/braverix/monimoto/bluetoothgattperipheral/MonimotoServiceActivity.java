/*
 * Activity that binds to the key service while it is in the foreground: it binds in onResume and
 * unbinds in onPause. Its single button sends a message through the binding.
 */
package lt.braverix.monimoto.bluetoothgattperipheral;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.monimoto.android.R;

public class MonimotoServiceActivity extends BoundServiceActivity {

  Button killButton;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_monimoto_service);

    killButton = (Button) findViewById(R.id.buttonKill);

    killButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
      sendMessage(4,5,5);
      }
    });


  }

  @Override
  protected void onResume() {
    super.onResume();
    bindKeyService();
  }

  @Override
  protected void onPause() {
    // Unbinding before super.onPause mirrors onResume, where binding happens after super.onResume.
    unbindKeyService();
    super.onPause();
  }

}
