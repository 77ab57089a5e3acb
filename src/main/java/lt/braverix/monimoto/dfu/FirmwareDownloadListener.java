package lt.braverix.monimoto.dfu;

public interface FirmwareDownloadListener extends c.a.g.e_2, c.a.g.d_2 {
}
