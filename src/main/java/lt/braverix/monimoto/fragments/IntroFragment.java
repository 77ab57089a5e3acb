/*
 * One page of the intro. The title and description come from the fragment arguments, and the
 * button reports to the host activity through IntroListener.
 */
package lt.braverix.monimoto.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.monimoto.android.R;

/**
 * A page with a title and a description; its button answers "0" (go on).
 */
public class IntroFragment extends Fragment {

    public interface IntroListener {
        void onFragmentInteraction(String result);
    }

    private IntroListener listener;

    /**
     * The values go in the arguments Bundle, which the framework restores when it recreates the
     * fragment.
     */
    public static Fragment newInstance(int page, String title, String description) {
        IntroFragment fragment = new IntroFragment();
        Bundle args = new Bundle();
        args.putInt("page", page);
        args.putString("title", title);
        args.putString("description", description);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host context must implement IntroListener; any other host throws ClassCastException
        // here, at attach.
        listener = (IntroListener) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_intro, container, false);
        ((TextView) view.findViewById(R.id.titleTextView)).setText(getArguments().getString("title"));
        ((TextView) view.findViewById(R.id.descriptionTextView)).setText(getArguments().getString("description"));
        view.findViewById(R.id.continueButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // listener is set in onAttach, which runs before onCreateView, so it is in place
                // by the first click.
                listener.onFragmentInteraction("0");
            }
        });
        return view;
    }
}
