package lt.braverix.monimoto.common;

public class ExtendedLevel extends Level  {

    /**
     * Level's no-arg constructor runs first, then this value replaces CONNECTION_TIMEOUT.
     */
    public ExtendedLevel(int value) {
        super.value = value;

    }
}
