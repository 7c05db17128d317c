package unnamed;

import com.ea.sdk.SDKMIDlet;

/**
 * Starts the game's MIDlet in MicroEmulator's headless host, in this JVM (the system class
 * loader, so the tests see the game's statics), with record stores in memory, and sends keys the
 * way the device does.
 */
public final class Emulator {
	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

	private Emulator() {
	}

	/** Starts the MIDlet and waits until the start-up stages are through. */
	public static void start() throws InterruptedException {
		new Thread() {
			public void run() {
				org.microemu.app.Headless.main(new String[] { "--appclassloader", "system", "--rms", "memory",
						"--resizableDevice", "240", "320", "com.ea.sdk.SDKMIDlet" });
			}
		}.start();
		waitFor(new Condition() {
			public boolean holds() {
				return GameController.started && World.mode == 1;
			}
		}, "the start-up stages to finish");
	}

	/** A key pressed and released between two frames. */
	public static void press(int keyCode) throws InterruptedException {
		SplashCanvas.canvas.keyPressed(keyCode);
		SplashCanvas.canvas.keyReleased(keyCode);
		frames(3);
	}

	/**
	 * Runs r between two frames: the game loop is held (SDKMIDlet.paused) meanwhile. The held loop
	 * looks again within 500 ms.
	 */
	public static void betweenFrames(Runnable r) throws InterruptedException {
		midlet().paused = true;
		frames(5);
		try {
			r.run();
		} finally {
			midlet().paused = false;
		}
	}

	/** The lines of the message shown (World.message), joined by newlines. */
	public static String messageText() throws Exception {
		java.lang.reflect.Field field = World.class.getDeclaredField("message");
		field.setAccessible(true);
		Object[] message = (Object[]) field.get(null);
		org.junit.Assert.assertNotNull(message);
		Object[] lines = (Object[]) message[1];
		StringBuffer text = new StringBuffer();
		for (int i = 0; i < lines.length; i++)
			text.append(i > 0 ? "\n" : "").append(lines[i]);
		return text.toString();
	}

	/** Turns the device's screen to w x h, as MicroEmulator's Resize does. */
	public static void resize(int w, int h) throws InterruptedException {
		((org.microemu.device.impl.DeviceDisplayImpl) org.microemu.device.DeviceFactory.getDevice().getDeviceDisplay())
				.setDisplayRectangle(new org.microemu.device.impl.Rectangle(0, 0, w, h));
		org.microemu.MIDletBridge.getMIDletAccess().getDisplayAccess().sizeChanged();
		frames(5);
	}

	/** Waits for n frames of the game loop (25 ms each). */
	public static void frames(int n) throws InterruptedException {
		Thread.sleep(40L * n);
	}

	public interface Condition {
		boolean holds();
	}

	public static void waitFor(Condition c, String what) throws InterruptedException {
		for (int i = 0; i < 300; i++) {
			if (c.holds())
				return;
			Thread.sleep(50);
		}
		throw new AssertionError("timed out waiting for " + what);
	}

	/** Waits (up to 40 s) until c holds, answering any message that shows before. */
	public static void await(Condition c, String what) throws InterruptedException {
		for (int i = 0; i < 800 && !c.holds(); i++) {
			if (World.isHudLocked())
				press(FIRE);
			else
				Thread.sleep(50);
		}
		if (!c.holds())
			throw new AssertionError("timed out waiting for " + what);
	}

	/**
	 * Waits for the day's first notice and leaves it showing. The day draws a goal a few minutes
	 * into a game, by chance (DailyRoutine.pickTarget may find none): where none came, the slot's
	 * game is started again.
	 */
	public static void awaitNotice() throws InterruptedException {
		for (int attempt = 0; attempt < 4; attempt++) {
			for (int i = 0; i < 200 && !World.isHudLocked(); i++)
				Thread.sleep(50);
			if (World.isHudLocked())
				return;
			newGame();
		}
		throw new AssertionError("no notice");
	}

	/** A new game in the current slot (GameController.resetWorld), its area loaded. */
	public static void newGame() throws InterruptedException {
		GameController.resetWorld();
		startGame();
	}

	/** What the menus do to start the current slot's game: waits until its area is loaded. */
	public static void startGame() throws InterruptedException {
		World.selectAndWait(1, 0);
		waitFor(new Condition() {
			public boolean holds() {
				return World.currentScene() != -1 && World.mode == 0 && StateController.state == 0;
			}
		}, "the game to load");
	}

	/** Starts the slot's game again, the player at cell x,y (kept place) unless x is -1. */
	public static void load(final int x, final int y) throws Exception {
		final Unit2 old = World.getSelfPlayer();
		if (x >= 0) {
			GameController.mapId = GameController.stats.encodeX(x);
			GameController.mapWidth = GameController.stats.encodeY(y);
		}
		World.selectAndWait(1, 0);
		waitFor(new Condition() {
			public boolean holds() {
				Unit2 hero = World.getSelfPlayer();
				return StateController.state == 0 && World.mode == 0 && hero != null && hero != old && World.findPlayerById(1) != null
						&& (x < 0 || cellX(hero) == x && cellY(hero) == y);
			}
		}, "the area to load");
	}

	/**
	 * The area again with the player where Anna comes in right beside him (loadArea puts her on the
	 * first clear cell around him, from x - 1, y - 1): a cell whose corner x - 1, y - 1 is blocked
	 * and x - 1, y clear. She is idle for her first 2.5 s.
	 */
	public static Unit2 besideAnna() throws Exception {
		for (int y = 1; y < 30; y++)
			for (int x = 1; x < 30; x++)
				if (clear(x, y) && !clear(x - 1, y - 1) && clear(x - 1, y)) {
					load(x, y);
					Unit2 anna = World.findPlayerById(1);
					org.junit.Assert.assertEquals(x - 1, cellX(anna));
					org.junit.Assert.assertEquals(y, cellY(anna));
					return anna;
				}
		throw new AssertionError("no place beside Anna");
	}

	private static boolean clear(int x, int y) {
		return GameController.stats.isClearCell(GameController.stats.encodeX(x), GameController.stats.encodeY(y));
	}

	/** The map cell of a unit. */
	public static int cellX(Unit u) {
		return GameController.stats.decodeX(u.posX);
	}

	public static int cellY(Unit u) {
		return GameController.stats.decodeY(u.posY);
	}

	public static SDKMIDlet midlet() {
		return SDKMIDlet.instance;
	}
}
