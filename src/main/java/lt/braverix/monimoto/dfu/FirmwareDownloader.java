/*
 * Downloads one firmware file from a URL into the app cache directory and passes progress, errors
 * and completion on to a wrapped listener. startDownload takes the file name from the URL's last
 * path segment and registers this object for both progress and completion callbacks. It also marks
 * a download as running. getFirmwarePath returns the cached file path only after the download has
 * completed. An error clears the stored path and name.
 */
package lt.braverix.monimoto.dfu;

import android.content.Context;
import android.util.Log;

import com.androidnetworking.error.ANError;

import java.io.File;

public class FirmwareDownloader implements FirmwareDownloadListener {
    private String firmwareUrl;
    private String fileName;
    private String dirPath;
    private FirmwareDownloadListener listener;
    /**
     * True from startDownload until onDownloadComplete or onError; while true, a second
     * startDownload is refused and getFirmwarePath returns null.
     */
    private Boolean downloading;
    private Context context;

    public FirmwareDownloader(final String firmwareUrl, FirmwareDownloadListener listener, Context context) {
        this.firmwareUrl = firmwareUrl;
        this.listener = listener;
        this.downloading = false;
        this.context = context;
    }

    private void reset() {
        dirPath = null;
        fileName = null;
        downloading = false;
    }

    @Override
    public void onError(ANError anError) {
        // With no listener the state is left unchanged, so downloading stays true.
        if (listener == null) {
            return;
        }

        // Clearing dirPath and fileName makes getFirmwarePath return null after a failed download.
        reset();
        listener.onError(anError);
    }

    @Override
    public void onProgress(long downloadedBytes, long totalBytes)
    {
        listener.onProgress(downloadedBytes, totalBytes);
    }

    public Boolean startDownload() {
        // A null URL or a running download returns false without starting anything.
        if (firmwareUrl == null || downloading) { return false; }

        Log.d("DOWNLOADMANAGER", "Starting download for:");

        downloading = true;
        fileName = firmwareUrl.substring(firmwareUrl.lastIndexOf("/") + 1);

        // there is additional url param that messes with the filename
        if (fileName.indexOf("?") > 0)
             fileName = fileName.substring(0, fileName.indexOf("?"));

        Log.d("DOWNLOADMANAGER", "fileName: " + fileName);
        dirPath = context.getCacheDir().getPath();
        Log.d("DOWNLOADMANAGER", "dirPath: " + dirPath);
        com.androidnetworking.AndroidNetworking.enableLogging();
        com.androidnetworking.common.ANRequest.DownloadBuilder request = com.androidnetworking.AndroidNetworking.download(firmwareUrl, dirPath, fileName);
        request.setTag("downloadFW");
        request.setPriority(com.androidnetworking.common.Priority.HIGH);
        com.androidnetworking.common.ANRequest download = request.build();
        // This object receives both callbacks, so it can update its own state before forwarding
        // each event.
        download.setDownloadProgressListener(this);
        download.startDownload(this);
        return true;
      }

    public String getFirmwarePath() {
        // Returns a path only once downloading is false and startDownload has set both parts.
        if (downloading || dirPath == null || fileName == null) { return null; }
        return dirPath + File.separator + fileName;
    }

    @Override
    public void onDownloadComplete() {
        if (listener == null) {
            return;
        }

        // Clearing the flag here is what lets getFirmwarePath return the cached path from now on.
        downloading = false;
        listener.onDownloadComplete();
    }
}
