/*
 * Single-method callback interface that hands the clicked View to its implementer.
 */
package lt.braverix.monimoto.ux2;

import android.view.View;

/**
 * Minimal click listener.
 */
public interface OnViewClickListener {
    void onClick(View view);
}
