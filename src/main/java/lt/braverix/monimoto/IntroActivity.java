/*
 * Walks the user through a setup wizard, showing one fragment per step in content_frame and ending
 * by launching AddMonDevice. currentStep indexes the parallel arrays stepTitles,
 * stepTitlesWithScan and stepLayouts, and is shared by Next, Back and showStep. Next increments it
 * and calls showStep, while Back decrements it and pops the fragment back stack. On the key-model
 * step the Next button is hidden, and the fragment reports the choice through
 * onFragmentInteraction, which sets wizardMode and smartKey and advances. Past the last layout,
 * Next opens AddMonDevice for a result and passes smartKey as an int extra.
 */
package lt.braverix.monimoto;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.monimoto.android.R;

import lt.braverix.monimoto.connect.RemoteConfigManager;
import lt.braverix.monimoto.wizard.KeyTypeFragment;
import lt.braverix.monimoto.wizard.WizardInfoFragment;

public class IntroActivity extends AppCompatActivity implements KeyTypeFragment.KeyTypeListener, WizardInfoFragment.InfoFragmentListener {


    Button skipButton;
    Button nextButton;
    ImageButton closeImageButton;
    Integer currentStep;
    String[] stepTitles;
    String[] stepTitlesWithScan;
    Integer[] stepLayouts;
    String wizardMode;
    /**
     * Only choosing "mm3" in onFragmentInteraction sets this true, so it stays false until a model
     * is chosen, even though wizardMode starts as "mm3".
     */
    Boolean smartKey = false;



    /**
     * The next button is hidden on step 4, the step that shows WizardInfoFragment, and on step 1,
     * where the key model is chosen, as showStep does.
     */
    private void updateNextButtonVisibility()
    {
        if ( currentStep != 4)
        {
            // Step 1 hides Next because the model choice itself advances the wizard through
            // onFragmentInteraction.
            nextButton.setVisibility(currentStep == 1 ? View.INVISIBLE : View.VISIBLE);
            return;
        }
        if ( currentStep == 4 )
        {
            nextButton.setVisibility(View.INVISIBLE);
        }

    }

    private void openAddMonDevice()
    {

        Intent intent = new Intent(getBaseContext(), AddMonDevice.class);

        if ( smartKey ) {
            // AddMonDevice gets 1 after "mm3" was chosen and 0 in every other case.
            intent.putExtra("smartkey", 1);
        } else {
            intent.putExtra("smartkey", 0);
        }

        // The outcome comes back to this activity under request code 10.
        startActivityForResult(intent,10);
        overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);


    }

    private void setUpButtons()
    {
        skipButton = (Button)findViewById(R.id.skipButton);
        skipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                skipToAddDevice();
            }
        });
        // If it were shown, it would jump straight to AddMonDevice with the current smartKey
        // value.
        skipButton.setVisibility(View.INVISIBLE);



        nextButton = (Button)findViewById(R.id.nextButton);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goToNextStep();
            }
        });

        closeImageButton = (ImageButton)findViewById(R.id.closeImageButton);
        closeImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

    }

    private void goToNextStep()
    {
        // stepLayouts has four entries, so Next on steps 0, 1 and 2 shows the following step, and
        // Next on step 3 opens AddMonDevice instead; Next never shows step 4.
        if ( currentStep < (stepLayouts.length-1))
        {
            currentStep++;
            showStep(currentStep);
        } else {
            openAddMonDevice();
        }
    }

    private void skipToAddDevice()
    {
        openAddMonDevice();

    }


    @Override
    public void onFragmentInteraction(String str)
    {
        Log.d("Intro Activity","fragment interaction"+str);
        // "mm2" and "mm3" name the key model. wizardMode decides which prepare-key layout step 2
        // uses, smartKey sets the extra sent to AddMonDevice, and the wizard then moves to the
        // next step.
        if (str == "mm2" || str == "mm3") {
            wizardMode = str;
            smartKey = str == "mm3";
            goToNextStep();
        } else if ( str == "openmonimotovideo" ) {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://youtu.be/_vvGwVvIQKs"));
            startActivity(browserIntent);

        } else if ( str == "openmonimotovideo7" ) {
            // open a video
            RemoteConfigManager remoteConfigManager = RemoteConfigManager.getInstance();
            // The video address comes from remote config under "mm7_battery_video"; with no value,
            // the tap does nothing.
            String urlString = remoteConfigManager.getConfigString("mm7_battery_video");
            if ( urlString == null ) return;
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlString));
            startActivity(browserIntent);
        }

    }


    @Override
    public void onBackPressed() {
        Log.i("intro back pressed ","1");
        // Decremented before the pop so that updateNextButtonVisibility sees the step being
        // returned to; for example, Back on step 2 leaves currentStep at 1 and hides Next again.
        currentStep--;
        super.onBackPressed();
        updateNextButtonVisibility();

        overridePendingTransition(R.anim.mini_push_in_top, R.anim.push_out_bottom);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Five titles indexed by step number; stepTitlesWithScan repeats them and adds the scan
        // title at index 5.
        stepTitles = new String[] {
                getString(R.string.prepare_monimoto),
                getString(R.string.select_key_model),
                getString(R.string.prepare_key),
                getString(R.string.ready_wizard_title),
                getString(R.string.settings_wizard_title)
        };

        stepTitlesWithScan = new String[] {
                getString(R.string.prepare_monimoto),
                getString(R.string.select_key_model),
                getString(R.string.prepare_key),
                getString(R.string.ready_wizard_title),
                getString(R.string.settings_wizard_title),
                getString(R.string.scan_title)
        };

        // Layouts for steps 0 to 3; the array length also decides where Next stops and
        // AddMonDevice opens. Step 2 ignores its entry here, because showStep picks that layout by
        // wizardMode.
        stepLayouts = new Integer[]{
                R.layout.w2_step3_prepare, R.layout.w2_step2_selectkeymodel, R.layout.w2_step4_preparekey, R.layout.w2_step5_ready

        };

        setContentView(R.layout.activity_intro);

        setUpButtons();
        currentStep = getIntent().getIntExtra("startstep",0);
        // Set before the first showStep so that step 2 uses the mm3 layout until "mm2" is chosen.
        wizardMode = "mm3";
        showStep(currentStep);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.intro, menu);
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_close) {
            //Removes from recent apps also
            finishAndRemoveTask();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d("intro","back position "+Integer.toString(currentStep));
    }


    public void showStep(int stepNo)
    {
        Log.d("WIZZARD","position "+stepNo);
        Fragment fragment = null;
        if (stepNo > 7) return;
        if ( stepNo == 4 ) {

            // Step 4 uses WizardInfoFragment rather than a layout, and Next stays hidden there.
            fragment = WizardInfoFragment.newInstance(stepNo,stepTitles[stepNo],stepTitlesWithScan[stepNo]);
            nextButton.setVisibility(View.INVISIBLE);
        } else {

            if (stepNo == 2) {
                // wizardMode "mm2" gets the plain prepare-key layout; otherwise step 2 gets the
                // mm3 variant.
                if (wizardMode == "mm2")
                    fragment = KeyTypeFragment.newInstance(stepNo,stepTitles[stepNo],stepTitlesWithScan[stepNo], R.layout.w2_step4_preparekey);
                else
                    fragment = KeyTypeFragment.newInstance(stepNo,stepTitles[stepNo],stepTitlesWithScan[stepNo], R.layout.w2_step4_preparekey_mm3);
            } else {
                fragment = KeyTypeFragment.newInstance(stepNo,stepTitles[stepNo],stepTitlesWithScan[stepNo], stepLayouts[stepNo]);
            }
            nextButton.setVisibility(stepNo == 1 ? View.INVISIBLE : View.VISIBLE);
        }

        if ( fragment != null )
        {
            FragmentTransaction t = getSupportFragmentManager().beginTransaction();
            t.replace(R.id.content_frame, fragment);
            // Step 0 is never put on the back stack, so Back from step 1 returns to it and Back
            // from step 0 leaves the activity.
            if ( stepNo > 0 ) {
                t.addToBackStack(null);
            }

            t.commit();

            // The action bar title follows stepTitles for the step shown.
            getSupportActionBar().setTitle(stepTitles[stepNo]);


        }


    }

}
