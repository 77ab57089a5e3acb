/*
 * Stand-in for the screen plumbing of Zendesk's SDK (zendesk.configurations): starts a stand-in
 * screen with its configurations in the intent, reads them back, and builds the plain pages the
 * screens show.
 */
package zendesk.configurations;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.TypedValue;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class Screens {

    private static final String EXTRA_CONFIGURATIONS = "zendesk.configurations";

    private Screens() {
    }

    /**
     * The first configuration is the screen's own; the others follow it in order.
     */
    public static Intent intent(Context context, Class<? extends Activity> screen,
                                Configuration own, List<Configuration> others) {
        ArrayList<Configuration> configurations = new ArrayList<>();
        configurations.add(own);
        configurations.addAll(others);
        return new Intent(context, screen).putExtra(EXTRA_CONFIGURATIONS, configurations);
    }

    public static void show(Context context, Class<? extends Activity> screen,
                            Configuration own, Configuration... others) {
        context.startActivity(intent(context, screen, own, Arrays.asList(others)));
    }

    @SuppressWarnings("unchecked")
    public static List<Configuration> configurations(Activity activity) {
        List<Configuration> configurations =
                (List<Configuration>) activity.getIntent().getSerializableExtra(EXTRA_CONFIGURATIONS);
        return configurations != null ? configurations : new ArrayList<>();
    }

    /**
     * The first configuration of the given type, or null.
     */
    public static <T extends Configuration> T find(List<Configuration> configurations, Class<T> type) {
        for (Configuration configuration : configurations) {
            if (type.isInstance(configuration)) {
                return type.cast(configuration);
            }
        }
        return null;
    }

    /**
     * Sets a scrolling page with a title as the activity's content and returns its column.
     */
    public static LinearLayout page(Activity activity, String title) {
        LinearLayout page = new LinearLayout(activity);
        page.setOrientation(LinearLayout.VERTICAL);
        int padding = Math.round(16 * activity.getResources().getDisplayMetrics().density);
        page.setPadding(padding, padding, padding, padding);
        ScrollView scroll = new ScrollView(activity);
        scroll.addView(page);
        activity.setContentView(scroll);
        activity.setTitle(title);
        addText(page, title).setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        return page;
    }

    /**
     * Adds an empty column, for content that is reloaded, to the page.
     */
    public static LinearLayout addColumn(LinearLayout parent) {
        LinearLayout column = new LinearLayout(parent.getContext());
        column.setOrientation(LinearLayout.VERTICAL);
        parent.addView(column);
        return column;
    }

    public static TextView addText(LinearLayout parent, String text) {
        TextView view = new TextView(parent.getContext());
        view.setText(text);
        view.setPadding(0, 0, 0, Math.round(8 * parent.getResources().getDisplayMetrics().density));
        parent.addView(view);
        return view;
    }
}
