/*
 * Lists the stored DeviceLog rows for the current device's imei, newest actualTime first, and
 * refreshes them from the network. onCreate wires up the swipe layout and shows what is already
 * stored. onResume and every pull call onRefresh, which asks the LogDownloader for new logs and
 * rebuilds the list once the download answers. The refresh spinner is cleared on success, on
 * error, and when no download starts.
 */
package lt.braverix.monimoto.ux2;

import android.os.Bundle;
import android.widget.ListView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.androidnetworking.error.ANError;
import com.monimoto.android.R;

import org.json.JSONObject;

import io.realm.Sort;
import lt.braverix.monimoto.connect.ApiManager;
import lt.braverix.monimoto.connect.JsonObjectListener;
import lt.braverix.monimoto.connect.LogDownloader;
import lt.braverix.monimoto.rdb.DeviceLog;
import lt.braverix.monimoto.rdb.LogListAdapter;

/**
 * Tab screen with the events of the current device, newest first. It marks the events navigation
 * item as selected.
 */
public class UX2EventsActivity extends UX2MainActivity implements SwipeRefreshLayout.OnRefreshListener {
    private LogListAdapter adapter;
    /**
     * Built with 50 and kept for the activity's lifetime, so every refresh goes through the same
     * downloader.
     */
    private LogDownloader downloader = new LogDownloader(50);
    private SwipeRefreshLayout swipeRefresh;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // swipeRefresh must be set before showEvents runs or onResume reaches onRefresh, because
        // onRefresh dereferences it.
        swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout);
        swipeRefresh.setOnRefreshListener(this);
        showEvents();
    }

    private void showEvents() {
        // With no valid device, any adapter set earlier stays on the list unchanged.
        if (deviceController.device == null || !deviceController.device.isValid()) return;
        // Each call builds a new adapter over a fresh query and replaces the old one, so rows
        // written by a download appear once showEvents runs again.
        adapter = new LogListAdapter(deviceController.dbHelper.realm.where(DeviceLog.class)
                .equalTo("imei", deviceController.device.realmGet$imei()).findAll().sort("actualTime", Sort.DESCENDING));
        adapter.context = getApplication();
        ((ListView) findViewById(R.id.listView)).setAdapter(adapter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        onRefresh();
    }

    @Override
    public void onRefresh() {
        swipeRefresh.setRefreshing(true);
        // startDownload returns whether a download began; when it returns false, no callback is
        // awaited.
        boolean started = downloader.startDownload(deviceController.device, deviceController, ApiManager.getInstance(this), new JsonObjectListener() {
            @Override
            public void onResponse(JSONObject response) {
                swipeRefresh.setRefreshing(false);
                showEvents();
            }

            @Override
            public void onError(ANError error) {
                swipeRefresh.setRefreshing(false);
                showSnackbarShort(getString(R.string.no_internet_connction));
            }
        });
        // Without this, the spinner would stay on indefinitely whenever no request is sent.
        if (!started) swipeRefresh.setRefreshing(false);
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
