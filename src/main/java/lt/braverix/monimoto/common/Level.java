package lt.braverix.monimoto.common;

public class Level {
    public static int CONNECTION_TIMEOUT = 1;
    public static int COMMAND_TIMEOUT = 2;
    /**
     * The non-final static is read at construction, so reassigning CONNECTION_TIMEOUT affects only
     * later instances.
     */
    public int value = CONNECTION_TIMEOUT;

    public static Level connectionTimeout() {
        return new Level();
    }

    public static Level commandTimeout() {
        return new Level(COMMAND_TIMEOUT);
    }

    public Level() {
    }

    public Level(int initialValue) {
        value = initialValue;
    }
}
