package lt.braverix.monimoto;

import android.os.Bundle;

import com.monimoto.android.R;

import lt.braverix.monimoto.ux2.UX2MainActivity;

/**
 * Tab screen with its own empty layout. It marks the events navigation item as selected.
 */
public class EmptyTabActivity extends UX2MainActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_empty_tab;
    }


    @Override
    public int getSelectedMenuId() {
        return R.id.navigation_events;
    }


}
