package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.ea.sdk.SDKMIDlet;

/**
 * Interruptions: pause and resume through the MIDlet's own calls, the landscape slide, the info
 * and exit screens (keys and touches), and the clean exit. The exit test ends the MIDlet, so the
 * tests run in name order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PauseTest {

	@BeforeClass
	public static void boot() throws Exception {
		Emulator.start();
	}

	/** Whether the game canvas shows colour rgb at x, y within 50 frames (a read may fall mid-frame, and a resize may take a while). */
	private static boolean shows(int x, int y, int rgb) throws Exception {
		Field f = javax.microedition.lcdui.game.GameCanvas.class.getDeclaredField("offscreenBuffer");
		f.setAccessible(true);
		int[] pixel = new int[1];
		for (int i = 0; i < 50; i++, Emulator.frames(1)) {
			((Image) f.get(SplashCanvas.canvas)).getRGB(pixel, 0, 1, x, y, 1, 1);
			if ((pixel[0] & 0xffffff) == rgb)
				return true;
		}
		return false;
	}

	@Test
	public void landscapeShowsTheSlideAndPortraitLaysTheGameOutAgain() throws Exception {
		Emulator.resize(320, 240);
		// the slide (a dark grey placeholder) in the middle of the landscape screen
		assertTrue(shows(160, 120, 0x303030));
		assertFalse(GameUtil.layoutPending);
		Emulator.resize(240, 320);
		assertTrue(GameUtil.layoutPending);
		Emulator.press(Emulator.FIRE);
		assertFalse(GameUtil.layoutPending);
		assertEquals(1, World.mode);
	}

	@Test
	public void pauseAndResumeShowLoadingThenIntroAndKeepTheGameAndItsClock() throws Exception {
		SDKMIDlet midlet = Emulator.midlet();
		Emulator.press(Emulator.DOWN);
		assertEquals(1, GameUtil.menuList[2]);
		long before = GameUtil.currentTime();
		midlet.pauseApp();
		assertTrue(midlet.paused);
		Thread.sleep(1000);
		midlet.startApp();
		assertFalse(midlet.paused);
		// the paused second is off the clock; the loading screen is up (SplashCanvas.paint)
		assertTrue(midlet.totalPausedMs >= 1000);
		assertTrue(GameUtil.currentTime() - before < 1000);
		assertTrue(GameUtil.layoutPending && !GameController.ready);
		Emulator.frames(5);
		// the intro waits for a key, which goes no further than the intro
		assertTrue(GameUtil.layoutPending && GameController.ready);
		Emulator.press(Emulator.DOWN);
		assertFalse(GameUtil.layoutPending);
		assertEquals(1, World.mode);
		assertEquals(1, GameUtil.menuList[2]);
	}

	@Test
	public void theInfoAndExitScreensAnswerTouchesAndExitEndsTheMidlet() throws Exception {
		Display display = Display.getDisplay(Emulator.midlet());
		GameUtil.pendingScreen = 1;
		Emulator.frames(3);
		MenuCanvas info = (MenuCanvas) display.getCurrent();
		assertEquals(1, info.state);
		// a touch in the bottom right corner is the right soft key: back to the game
		info.pointerPressed(200, 310);
		Emulator.frames(3);
		assertSame(SplashCanvas.canvas, display.getCurrent());
		assertEquals(0, GameUtil.pendingScreen);
		assertFalse(GameUtil.active);
		// the main menu's left soft key opens the exit screen; its right soft key ends the MIDlet
		Emulator.press(Emulator.SOFT_LEFT);
		MenuCanvas exit = (MenuCanvas) display.getCurrent();
		assertEquals(2, exit.state);
		exit.pointerPressed(200, 310);
		Emulator.frames(5);
		assertFalse(loopRunning());
		assertNotSame(Emulator.midlet(), org.microemu.MIDletBridge.getCurrentMIDlet());
	}

	private static boolean loopRunning() {
		Thread[] threads = Thread.getAllStackTraces().keySet().toArray(new Thread[0]);
		for (int i = 0; i < threads.length; i++) {
			StackTraceElement[] stack = threads[i].getStackTrace();
			for (int j = 0; j < stack.length; j++)
				if (stack[j].getClassName().equals(SDKMIDlet.class.getName()) && stack[j].getMethodName().equals("run"))
					return true;
		}
		return false;
	}
}
