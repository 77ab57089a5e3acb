package io.realm;

import java.util.Date;

/**
 * Stand-in for the accessor interface that Realm's annotation processor generates for the model
 * rdb.Key: the realmGet$/realmSet$ accessors the model overrides.
 */
public interface lt_braverix_monimoto_rdb_KeyRealmProxyInterface {
    public Integer realmGet$position();
    public void realmSet$position(Integer position);
    public Integer realmGet$keytype();
    public void realmSet$keytype(Integer keytype);
    public Integer realmGet$clouddevice();
    public void realmSet$clouddevice(Integer clouddevice);
    public Long realmGet$updatedat();
    public void realmSet$updatedat(Long updatedat);
    public String realmGet$blename();
    public void realmSet$blename(String blename);
    public Integer realmGet$visible();
    public void realmSet$visible(Integer visible);
    public Integer realmGet$status();
    public void realmSet$status(Integer status);
    public Integer realmGet$onoff();
    public void realmSet$onoff(Integer onoff);
    public Integer realmGet$tamper();
    public void realmSet$tamper(Integer tamper);
    public Integer realmGet$rssi();
    public void realmSet$rssi(Integer rssi);
    public Integer realmGet$battery();
    public void realmSet$battery(Integer battery);
    public String realmGet$address();
    public void realmSet$address(String address);
    public Integer realmGet$localsmartkey();
    public void realmSet$localsmartkey(Integer localsmartkey);
    public String realmGet$keyCheck();
    public void realmSet$keyCheck(String keyCheck);
    public String realmGet$deviceid();
    public void realmSet$deviceid(String deviceid);
    public Long realmGet$batteryUpdatedAt();
    public void realmSet$batteryUpdatedAt(Long batteryUpdatedAt);
    /**
     * Realm's generated interface declares a setter for every field, but id has only a getter
     * here.
     */
    public Integer realmGet$id();
    public String realmGet$name();
    public void realmSet$name(String name);
    public Date realmGet$lastConnection();
    public void realmSet$lastConnection(Date lastConnection);
}
