/*
 * Activates a smart key from text that the user pastes or types. The paste button copies the
 * clipboard's text into the code field. The set button then looks for the activation header in
 * that text. It splits what follows into three parts: a key id, a user string and an AES key. It
 * stores all three for that id in the application object, marks the app connected and closes the
 * screen. If the header is missing, it shows a short snackbar and stays open.
 */
package lt.braverix.monimoto;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.monimoto.android.R;

import lt.braverix.monimoto.bluetoothgattperipheral.Scrambler;

public class ActivateSmartKey extends BaseActivity {

    Button setKeyButton;
    Button pasteButton;
    EditText codeField;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_activate_smart_key);

        codeField = (EditText) findViewById(R.id.editTextCode);

        pasteButton = (Button) findViewById(R.id.buttonPaste);
        pasteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);

                // Only the first item of the primary clip is read; with no primary clip the field
                // is left unchanged.
                if (clipboard.hasPrimaryClip()) {
                    ClipData.Item item = clipboard.getPrimaryClip().getItemAt(0);
                    codeField.setText(item.getText());
                }
            }
        });

        setKeyButton = (Button) findViewById(R.id.buttonSet);

        setKeyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                MyApplication mya = (MyApplication) getApplication();
                String codeText = codeField.getText().toString();
                // Text shorter than 10 characters is ignored with no message, so the header check
                // below runs only on longer input.
                if (codeText.length() < 10) return;
                int keyHeaderLength = "[activationkey]".length();

                int keyInfoStart = codeText.indexOf("[activationkey]");
                int from_index = keyInfoStart + keyHeaderLength;
                // The header may stand anywhere, the start included. Everything after the header is
                // parsed as key data. For example, a header at index 3 gives parsing from index 18,
                // since the header is 15 characters long.
                if (keyInfoStart >= 0) {
                    String keyPart = codeText.substring(from_index);
                    // The parts are taken by position from the text after the header: index 0 is
                    // the key id, 1 the user string and 2 the AES key.
                    String smartKeyId = Scrambler.getPart(keyPart, 0);
                    String userString = Scrambler.getPart(keyPart, 1);
                    String aesKey = Scrambler.getPart(keyPart, 2);
                    // The key id is set first, and the same id is passed to each later call, so
                    // the user string, AES key and saved credentials are all filed under it.
                    mya.setSmartKeyId(smartKeyId);
                    mya.setUserString(userString, smartKeyId);
                    mya.storeAesKey(aesKey, smartKeyId);
                    mya.saveCredentials(smartKeyId);
                    // The screen closes only after the credentials are saved and the connected
                    // state is set.
                    mya.setConnected(true, ActivateSmartKey.this);
                    ActivateSmartKey.this.finish();
                } else {
                    showSnackbarShort("Wrong Data provided");
                }

            }
        });
    }

}
