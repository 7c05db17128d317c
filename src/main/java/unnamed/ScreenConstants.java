/*
 * Fixed values returned from static methods: a 320 by 240 screen size, key codes for soft keys,
 * directions, fire and clear, a line spacing, a maxItems value, and default enabled, mode and
 * level settings.
 */
package unnamed;

public final class ScreenConstants {
	public static final int screenWidth() {
		return 320;
	}

	public static final int screenHeight() {
		return 240;
	}

	/**
	 * Callers compare incoming key codes against these negative values.
	 */
	public static final int keySoftLeft() {
		return -1;
	}

	public static final int keySoftRight() {
		return -2;
	}

	public static final int keyUp() {
		return -3;
	}

	public static final int keyDown() {
		return -4;
	}

	public static final int keyLeft() {
		return -5;
	}

	public static final int keyRight() {
		return -6;
	}

	public static final int keyFire() {
		return -7;
	}

	public static final int keyFireAlt() {
		return -8;
	}

	public static final int keyClear() {
		return -11;
	}

	public static final byte lineSpacing() {
		return 10;
	}

	public static final int maxItems() {
		return 100;
	}

	public static final boolean defaultEnabled() {
		return false;
	}

	public static final int defaultMode() {
		return 1;
	}

	public static final int defaultLevel() {
		return 1;
	}
}
