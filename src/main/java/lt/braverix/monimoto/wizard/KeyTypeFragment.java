/*
 * Inflates the layout whose resource id comes in the arguments and puts the subtitle argument into
 * its title view. When one of four known buttons is tapped, it passes a fixed string to the
 * hosting activity. The host must implement KeyTypeListener, since onAttach casts the context to
 * it. A layout that lacks one of the buttons simply gets no handler for it.
 */
package lt.braverix.monimoto.wizard;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.monimoto.android.R;

/**
 * One wizard step shown in the given layout. The step's buttons that the layout holds answer
 * "mm2", "mm3", "openmonimotovideo" and "openmonimotovideo7".
 */
public class KeyTypeFragment extends Fragment {

    public interface KeyTypeListener {
        void onFragmentInteraction(String str);
    }

    private KeyTypeListener listener;

    /**
     * Step, title, subtitle and layout go into the arguments Bundle so the framework can recreate
     * the fragment; onCreateView reads only layout and subtitle.
     */
    public static Fragment newInstance(int step, String title, String subtitle, int layoutRes) {
        KeyTypeFragment fragment = new KeyTypeFragment();
        Bundle args = new Bundle();
        args.putInt("step", step);
        args.putString("title", title);
        args.putString("subtitle", subtitle);
        args.putInt("layout", layoutRes);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throws ClassCastException if the hosting activity does not implement KeyTypeListener.
        listener = (KeyTypeListener) context;
    }

    private void answer(View view, int buttonId, final String message) {
        View button = view.findViewById(buttonId);
        // Returning quietly lets one fragment class serve layouts that hold only some of the
        // buttons.
        if (button == null) return;
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onFragmentInteraction(message);
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(getArguments().getInt("layout"), container, false);
        ((TextView) view.findViewById(R.id.titleTextView)).setText(getArguments().getString("subtitle"));
        answer(view, R.id.mm2Button, "mm2");
        answer(view, R.id.mm3Button, "mm3");
        answer(view, R.id.videoButton, "openmonimotovideo");
        answer(view, R.id.video7Button, "openmonimotovideo7");
        return view;
    }
}
