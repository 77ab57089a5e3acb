package io.realm;

/**
 * Stand-in for the accessor interface that Realm's annotation processor generates for the model
 * rdb.DeviceLog: the realmGet$/realmSet$ accessors the model overrides.
 */
public interface lt_braverix_monimoto_rdb_DeviceLogRealmProxyInterface {
    /**
     * Realm's generated interface declares a setter for every field, but id has only a getter
     * here.
     */
    public Integer realmGet$id();
    public Integer realmGet$baterryLevel();
    public void realmSet$baterryLevel(Integer baterryLevel);
    public Integer realmGet$actualTime();
    public void realmSet$actualTime(Integer actualTime);
    public Integer realmGet$temperature();
    public void realmSet$temperature(Integer temperature);
    public Integer realmGet$locFixType();
    public void realmSet$locFixType(Integer locFixType);
    public Integer realmGet$type();
    public void realmSet$type(Integer type);
    public Double realmGet$locY();
    public void realmSet$locY(Double locY);
    public Integer realmGet$networkLevel();
    public void realmSet$networkLevel(Integer networkLevel);
    public String realmGet$imei();
    public void realmSet$imei(String imei);
    public Integer realmGet$timeToFix();
    public void realmSet$timeToFix(Integer timeToFix);
    public Integer realmGet$seqId();
    public void realmSet$seqId(Integer seqId);
    public Double realmGet$locX();
    public void realmSet$locX(Double locX);
    public Integer realmGet$deviceStatus();
    public void realmSet$deviceStatus(Integer deviceStatus);
    public Integer realmGet$firstAlarmTime();
    public void realmSet$firstAlarmTime(Integer firstAlarmTime);
    public String realmGet$key1Check();
    public void realmSet$key1Check(String key1Check);
    public String realmGet$key2Check();
    public void realmSet$key2Check(String key2Check);
    public String realmGet$key3Check();
    public void realmSet$key3Check(String key3Check);
    public Integer realmGet$speed();
    public void realmSet$speed(Integer speed);
    public Integer realmGet$tracking();
    public void realmSet$tracking(Integer tracking);
    public Long realmGet$cellidAccuracy();
    public void realmSet$cellidAccuracy(Long cellidAccuracy);
}
