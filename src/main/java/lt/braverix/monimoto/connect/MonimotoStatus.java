/*
 * Each state or command the app can show, with a fixed numeric code from 0 to 27, used once each.
 * The declaration order differs from the codes: OK is declared ninth, so its ordinal is 8, yet
 * getCode gives 0. Use getCode, not ordinal, for the number.
 */
package lt.braverix.monimoto.connect;

public enum MonimotoStatus {
    NOTIFICATIONSNOTENABLED(1),
    NOTREGISTERED(2),
    NOKEYS(3),
    NOSIMCARD(4),
    NOSIMPIN(5),
    NOGSM(6),
    NOAPN(7),
    NOPROXY(8),
    OK(0),
    ALERT(9),
    STATUS(10),
    WARNING(11),
    SHOWMAP(12),
    DISARM1H(13),
    DISARM24H(14),
    DISARM5H(15),
    DISARMED(16),
    ARM(17),
    PROXY(18),
    FINDINGGPS(19),
    CHECKINGGSM(20),
    CHECKINGAPN(21),
    CHECKINGSIMPIN(22),
    CHECKINGCLOUDCONNECTION(23),
    CHECKINGSIMCARD(24),
    REGISTER(25),
    TURNING_NOTIFICATIONS_ON(26),
    DISARMED_NOPING(27);

    private final int code;
    MonimotoStatus(int code) {
        this.code = code;
    }
    public int getCode() {
        return code;
    }
}
