/*
 * Runs a two-page wizard for adding a key and returns the chosen key type to its caller. On start
 * it reads the pin code and device id from the launching intent. It then shows an intro fragment
 * with the next button hidden. Input from the fragments arrives through onFragmentInteraction: "0"
 * moves on to the key type page, and "1" or any other value ends the wizard at once. On the key
 * type page, next ends it with type 0. Each finish sends back a result bundle with the key type,
 * device id and pin code.
 */
package lt.braverix.monimoto;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.monimoto.android.R;

import lt.braverix.monimoto.fragments.IntroFragment;
import lt.braverix.monimoto.fragments.KeyTypeFragment;

public class AddKeyIntroActivity extends AppCompatActivity implements IntroFragment.IntroListener, KeyTypeFragment.KeyTypeListener  {

    Button nextButton;
    Button skipButton;

    Integer pageIndex;
    long deviceId;
    String pinCode;
    /**
     * The three step arrays are indexed by page number, so each needs an entry for pages 0 and 1.
     */
    String[] stepTitles = {"Choose Key", "Activate\nKey"};
    String[] stepDescriptions = {"Choose Key type to use\nwith this Monimoto", "Open your key and\ninsert battery"};
    /**
     * Page 1 is given key type 1 when its fragment is built; the entry for page 0 is never read,
     * because the intro page takes no key type.
     */
    Integer[] stepKeyTypes = new Integer[] {0, 1};


    private void setupButtons() {
        skipButton = findViewById(R.id.skipButton);
        skipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });


        nextButton = findViewById(R.id.nextButton);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                advanceStep();
            }
        });
    }

    private void advanceStep() {
        // pageIndex is only ever 0 or 1: from page 0 it becomes 1 and shows the key type page, and
        // from page 1 the wizard ends with key type 0.
        if (pageIndex < 1) {
            showFragment(++pageIndex);
        } else {
            finishWithResult(0);
        }
    }

    @Override
    public void onFragmentInteraction(String result) {
        Log.d("Intro Activity", "fragment interaction" + result);
        // The result is compared as a string, so "1" gives key type 1 and any other text, such as
        // "5", gives key type 2.
        if (result.equals("0")) {
            advanceStep();
        } else if (result.equals("1")) {
            finishWithResult(1);
        } else {
            finishWithResult(2);
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_key_intro);

        Intent intent = getIntent();

        pinCode = intent.getStringExtra("pincode");
        // With no device id extra, deviceId falls back to 0 and is still returned in a successful
        // result.
        deviceId = intent.getLongExtra("deviceid", 0);

        setupButtons();
        pageIndex = 0;
        showFragment(pageIndex);
    }

    public void showFragment(int pageIndex) {

        Fragment f = null;

        // The parameter shadows the field of the same name, so this method reads only the page
        // number passed in.
        if (pageIndex > 0) {
            // select key type
            f = KeyTypeFragment.newInstance(pageIndex,
                    stepTitles[pageIndex],
                    stepDescriptions[pageIndex],
                    stepKeyTypes[pageIndex]);
            nextButton.setVisibility(View.VISIBLE);
        } else {
            // just introduce
            f = IntroFragment.newInstance(pageIndex,
                    stepTitles[pageIndex],
                    stepDescriptions[pageIndex]);
            nextButton.setVisibility(View.INVISIBLE);
        }

        if (f != null) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

            // Replace whatever is in the fragment_container view with this fragment,
            // and add the transaction to the back stack
            transaction.replace(R.id.content_frame, f);

            // Only the key type page goes on the back stack, so back from it pops the fragment and
            // shows the intro again.
            if (pageIndex > 0) {
                transaction.addToBackStack(null);
            }

            // Commit the transaction
            transaction.commit();

        }
    }

    void finishWithResult(int keyType) {
        Bundle conData = new Bundle();
        Intent intent = new Intent();
        // Types 0 to 3 count as valid and return RESULT_OK with device id and pin code. Any other
        // value, such as -1, returns RESULT_FIRST_USER with key type -1 and neither of those
        // extras.
        if (keyType >= 0 && keyType <= 3) {
            conData.putString("param_result", "Key OK.");
            conData.putInt("keytype", keyType);
            conData.putLong("deviceid", deviceId);
            conData.putString("pincode", pinCode);
            intent.putExtras(conData);
            setResult(RESULT_OK, intent);
            finish();
        } else {
            conData.putString("param_result", "Unknown key - Canceled");
            conData.putInt("keytype", -1);
            intent.putExtras(conData);
            setResult(RESULT_FIRST_USER, intent);
            finish();
        }
    }

}
