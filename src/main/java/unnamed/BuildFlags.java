/*
 * Build switches exposed as methods that return constants; with isDebug false, every debug logging
 * and timing branch in the loop and string code is skipped.
 */
package unnamed;

public final class BuildFlags {
    public static final boolean isDebug() {
        return false;
    }

    public static final int getMode() {
        return 0;
    }

    public static final boolean isVerbose() {
        return false;
    }

    public static final boolean isStrict() {
        return true;
    }

    public static final boolean isTrace() {
        return false;
    }

    public static final boolean isEnabled() {
        return true;
    }

    /**
     * Sets the main loop's frame period: 1000 / 40 = 25 ms.
     */
    public static final int getFrameRate() {
        return 40;
    }

    public static final byte getDepth() {
        return 6;
    }

    public static final byte getBitDepth() {
        return 8;
    }

    public static final boolean isLegacy() {
        return false;
    }
}
