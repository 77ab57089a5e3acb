/*
 * Adapter that shows string labels with optional icons, building every row from one layout
 * resource. getView and getDropDownView both call getRowView; the collapsed row shows the arrow
 * image, while drop-down rows keep it invisible.
 */
package lt.braverix.monimoto;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.monimoto.android.R;

/**
 * The context must be an Activity because getRowView casts it.
 */
public class IconListAdapter extends ArrayAdapter<String> {
    /**
     * labels and icons are read at the same position, so a non-null icons array must be at least
     * as long as labels.
     */
    int layoutResId;
    String[] labels;
    Integer[] icons;
    Context context;//context is the activity this is part of

    public IconListAdapter(Context context, int rowLayoutId, String[] items, Integer[] images) {
        super(context, rowLayoutId, items);
        layoutResId = rowLayoutId;
        labels = items;
        icons = images;
        this.context = context;
    }

    public View getRowView(int position, View convertView, ViewGroup parent, int arrowVisiblityInt) {
        Activity activity = (Activity) context;
        // convertView is not used; every call inflates a fresh row without attaching it to parent.
        View view = activity.getLayoutInflater().inflate(layoutResId, parent, false);
        TextView nameTxt = (TextView) view.findViewById(R.id.nameTextView);
        ImageView img = (ImageView) view.findViewById(R.id.typeImageView);
        nameTxt.setText(labels[position]);
        // If icons is null, or the layout has no typeImageView, the row is left without an image.
        // nameTextView and arrowImageView are used without null checks, so the layout must contain
        // both.
        if (img!=null && icons!=null) {
            img.setImageResource(icons[position]);
        }
        ImageView arrow = (ImageView) view.findViewById(R.id.arrowImageView);
        // A flag of 0 makes the arrow INVISIBLE, which hides it but keeps its space in the row;
        // any other value shows it.
        if(arrowVisiblityInt==0)
            arrow.setVisibility(View.INVISIBLE);
        else
            arrow.setVisibility(View.VISIBLE);
        return view;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return getRowView(position, convertView, parent,0);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return getRowView(position, convertView, parent,1);
    }
}
