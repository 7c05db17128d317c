package unnamed;

import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

/**
 * The engine's start: made once by SplashCanvas with the MIDlet, the game canvas and the two
 * soft key codes. SplashCanvas.update does nothing until engineRunning is set.
 */
public final class GameEngine {
	public static boolean engineRunning = false;

	public GameEngine(MIDlet midlet, Displayable display, Object extra, int softLeft, int softRight) {
		engineRunning = true;
	}
}
