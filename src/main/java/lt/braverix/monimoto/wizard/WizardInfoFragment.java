/*
 * A static factory packs step, title and subtitle into the fragment's arguments. onCreateView
 * inflates fragment_wizard_info and fills its two text views from them. The fragment itself never
 * calls InfoFragmentListener.
 */
package lt.braverix.monimoto.wizard;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.monimoto.android.R;

/**
 * The wizard's information step: its title and subtitle.
 */
public class WizardInfoFragment extends Fragment {

    public interface InfoFragmentListener {
        void onFragmentInteraction(String str);
    }

    /**
     * Arguments survive recreation by the framework, unlike constructor parameters; step is stored
     * but never read here.
     */
    public static Fragment newInstance(int step, String title, String subtitle) {
        WizardInfoFragment fragment = new WizardInfoFragment();
        Bundle args = new Bundle();
        args.putInt("step", step);
        args.putString("title", title);
        args.putString("subtitle", subtitle);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_wizard_info, container, false);
        ((TextView) view.findViewById(R.id.titleTextView)).setText(getArguments().getString("title"));
        ((TextView) view.findViewById(R.id.descriptionTextView)).setText(getArguments().getString("subtitle"));
        return view;
    }
}
