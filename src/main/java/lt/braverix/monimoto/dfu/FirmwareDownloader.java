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
    public void a(ANError anError) {
        if (listener == null) {
            return;
        }

        reset();
        listener.a(anError);
    }

    @Override
    public void c(long downloadedBytes, long totalBytes)
    {
        listener.c(downloadedBytes, totalBytes);
    }

    public Boolean startDownload() {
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
        c.a.a_2.c();
        c.a.c.a_2.k_2 request = c.a.a_2.b(firmwareUrl, dirPath, fileName);
        request.p("downloadFW");
        request.o(c.a.c.e_2.HIGH);
        c.a.c.a_2 download = request.n();
        download.L(this);
        download.Q(this);
        return true;
      }

    public String getFirmwarePath() {
        if (downloading || dirPath == null || fileName == null) { return null; }
        return dirPath + File.separator + fileName;
    }

    @Override
    public void k() {
        if (listener == null) {
            return;
        }

        downloading = false;
        listener.k();
    }
}
