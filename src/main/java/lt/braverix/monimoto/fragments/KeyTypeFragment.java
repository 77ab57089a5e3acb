/*
 * One page that offers the key type as two radio buttons. The button checked at start comes from
 * the arguments. Every tap on either button reports its code to the host, which must implement
 * KeyTypeListener and decides what the answer leads to.
 */
package lt.braverix.monimoto.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.monimoto.android.R;

/**
 * The key type choice: a key fob answers "1", a permanent key "2". The given key type starts
 * checked.
 */
public class KeyTypeFragment extends Fragment {

    public interface KeyTypeListener {
        void onFragmentInteraction(String result);
    }

    private KeyTypeListener listener;

    public static Fragment newInstance(int page, String title, String description, Integer keyType) {
        KeyTypeFragment fragment = new KeyTypeFragment();
        Bundle args = new Bundle();
        args.putInt("page", page);
        args.putString("title", title);
        args.putString("description", description);
        // keyType is unboxed here, so it must not be null.
        args.putInt("keytype", keyType);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement KeyTypeListener fails with ClassCastException at attach.
        listener = (KeyTypeListener) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_key_type, container, false);
        ((TextView) view.findViewById(R.id.titleTextView)).setText(getArguments().getString("title"));
        ((TextView) view.findViewById(R.id.descriptionTextView)).setText(getArguments().getString("description"));
        RadioButton fob = view.findViewById(R.id.keyFobButton);
        RadioButton permanent = view.findViewById(R.id.permanentKeyButton);
        // For keytype 2, only the permanent button is checked. Any value other than 1 or 2, such
        // as 0, leaves both buttons unchecked.
        fob.setChecked(getArguments().getInt("keytype") == 1);
        permanent.setChecked(getArguments().getInt("keytype") == 2);
        // These are click listeners, not check-change listeners, so tapping a button that is
        // already checked still reports its code again.
        fob.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onFragmentInteraction("1");
            }
        });
        permanent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onFragmentInteraction("2");
            }
        });
        return view;
    }
}
