package lt.braverix.monimoto.common;

public class Level {
    public static int DEFAULT_VALUE = 1;
    public static int ALTERNATE_VALUE = 2;
    /**
     * The non-final static is read at construction, so reassigning DEFAULT_VALUE affects only
     * later instances.
     */
    public int value = DEFAULT_VALUE;

    public static Level createDefault() {
        return new Level();
    }

    public static Level createAlternate() {
        return new Level(ALTERNATE_VALUE);
    }

    public Level() {
    }

    public Level(int initialValue) {
        value = initialValue;
    }
}
