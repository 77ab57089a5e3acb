/*
 * Combines the networking library's download progress and completion callbacks into one listener
 * type.
 */
package lt.braverix.monimoto.dfu;

public interface FirmwareDownloadListener extends com.androidnetworking.interfaces.DownloadProgressListener, com.androidnetworking.interfaces.DownloadListener {
}
