package unnamed;

import javax.microedition.lcdui.game.GameCanvas;

import com.ea.sdk.SDKMIDlet;

/**
 * The game's canvas. Key events arrive on the event thread and wait here until the game thread
 * hands them to the current screen in processInput; the screen draws into the canvas's back
 * buffer, which SDKMIDlet flushes after paintScreen.
 */
public final class GameDisplay extends GameCanvas {
	public SplashCanvas currentScreen;

	// the one wrapper of the back buffer's graphics, and the size it was made for.
	private CanvasGraphics graphics;
	private int graphicsWidth, graphicsHeight;

	// key events waiting for the game thread: code, time and press (true) or release.
	private int[] keyCodes = new int[100];
	private long[] keyTimes = new long[100];
	private boolean[] keyPresses = new boolean[100];
	private int keyCount = 0;

	public GameDisplay() {
		super(false);
	}

	public final void init() {
		currentScreen = new SplashCanvas(this);
		currentScreen.loadWarningSlide();
	}

	protected final synchronized void keyPressed(int keyCode) {
		addKey(keyCode, true);
	}

	protected final synchronized void keyReleased(int keyCode) {
		addKey(keyCode, false);
	}

	// a full buffer drops the key.
	private final void addKey(int keyCode, boolean press) {
		if (keyCount < keyCodes.length) {
			keyCodes[keyCount] = keyCode;
			keyTimes[keyCount] = System.currentTimeMillis();
			keyPresses[keyCount] = press;
			keyCount++;
		}
	}

	// a press goes to the screen's pressKey (it sets the key's bit at once), a release to its
	// queueRelease (the bit is cleared after the next tick).
	public final synchronized void processInput() {
		for (int i = 0; i < keyCount; i++) {
			if (keyPresses[i])
				currentScreen.pressKey(keyCodes[i], keyTimes[i]);
			else
				currentScreen.queueRelease(keyCodes[i], keyTimes[i]);
		}
		keyCount = 0;
	}

	public final void paintScreen() {
		long start = System.currentTimeMillis();
		if (graphics == null || graphicsWidth != getWidth() || graphicsHeight != getHeight()) {
			graphics = new CanvasGraphics();
			graphics.setGraphics(getGraphics());
			graphicsWidth = getWidth();
			graphicsHeight = getHeight();
		}
		currentScreen.paint(graphics);
		SDKMIDlet.instance.paintTimeMs += System.currentTimeMillis() - start;
	}

	// back from a pause: the screen shows the loading screen, then the intro until a key.
	public static final void resume(int mode) {
		if (SplashCanvas.canvas != null && SplashCanvas.canvas.currentScreen != null)
			SplashCanvas.canvas.currentScreen.restart();
	}
}
