/*
 * Builds the list of arm and disarm commands a device can take, puts it into a header view of a
 * parent list and reports the command a user long-presses. showCommands asks a
 * DeviceStatusPresenter built over the controller for the action count and the items, fills
 * commandList through a StatusAdapter, sizes the list to fit its rows and then attaches or
 * detaches the header. A long press passes the item's status and its hour count from hoursForMode
 * to the listener, while a short tap only shows a hint.
 */
package lt.braverix.monimoto.ux2;

import android.content.Context;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.monimoto.android.R;

import java.util.ArrayList;

import lt.braverix.monimoto.BaseActivity;
import lt.braverix.monimoto.DeviceController;
import lt.braverix.monimoto.connect.DeviceStatusPresenter;
import lt.braverix.monimoto.connect.MonimotoStatus;
import lt.braverix.monimoto.connect.StatusAdapter;
import lt.braverix.monimoto.connect.StatusItem;

public class CommandPopup {
    private ListView commandList;
    public View headerView;
    private Context context;
    private DeviceController controller;
    private DeviceStatusPresenter commandBuilder;
    private ListView parentList;
    /**
     * Tracks whether headerView is currently in parentList, so the header is added at most once
     * and removed only when it was added.
     */
    private Boolean  headerAttached;
    public interface OnCommandSelectedListener {
        void onCommandSelected(MonimotoStatus status, Integer hours);
    }
    private OnCommandSelectedListener listener;

    private ArrayList<StatusItem> items;
    private StatusAdapter adapter;

    public CommandPopup(DeviceController controller, View headerView, ListView parent, OnCommandSelectedListener listener, Context context) {
        this.controller = controller;
        this.headerView = headerView;
        this.commandList = headerView.findViewById(R.id.listView);
        this.context = context;
        commandBuilder = new DeviceStatusPresenter(this.controller);
        this.parentList = parent;
        this.headerAttached = false;
        this.listener = listener;
    }

    /**
     * Maps a disarm status to its duration in hours, with ARM giving 0; any other status falls
     * back to 1, so DISARM5H yields 5 and an unlisted status yields 1.
     */
    Integer hoursForMode(MonimotoStatus status){
        switch(status) {
            case DISARM24H:
                return 24;
            case DISARM5H:
                return 5;
            case DISARM1H:
                return 1;
            case ARM:
                return 0;
        }
        return 1;
    }



    /**
     * Returns false and detaches the header when no action is available, and true once the list is
     * filled and the header is attached.
     */
    public Boolean showCommands(){
        Integer commandCount = commandBuilder.getAvailableActionCount();
        if (commandCount == 0) {
            if (headerAttached) {
                parentList.removeHeaderView(headerView);
            }
            headerAttached = false;
            return false;
        }
        items = commandBuilder.getArmActions(context);
        adapter = new StatusAdapter(items, context, R.layout.ux2_command_row, true);
        commandList.setAdapter(adapter);
        commandList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> av, View view, int pos, long id) {
                // A short tap triggers no command and only asks for a longer press; context must
                // be a BaseActivity or the cast that follows fails.
                Log.d("POPUP", "popup");
                ((BaseActivity)context).showSnackbarShort(context.getString(R.string.tap_and_press_longer));

            }
        });

        commandList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> av, View view, int pos, long id) {
                Log.d("POPUP", "looooong");
                // pos indexes items, the same list the adapter was built from, so the pressed row
                // maps straight to its StatusItem.
                StatusItem item = items.get(pos);
                listener.onCommandSelected(item.state, hoursForMode(item.state));
                return true;
            }
        });

        ViewGroup.LayoutParams params = commandList.getLayoutParams();
        if (params!= null){
            // Each row gets 50 dp plus 8 dp overall, converted to pixels for this screen: 3
            // actions give 3*50+8 = 158 dp.
            int commandHeight = (int) TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, commandBuilder.getAvailableActionCount()*50+8, context.getResources().getDisplayMetrics()
            );
            params.height = commandHeight;
            commandList.setLayoutParams(params);
        }
        if (!headerAttached ){
            headerAttached = true;
            parentList.addHeaderView(headerView);
        }
        return true;
    }
}
