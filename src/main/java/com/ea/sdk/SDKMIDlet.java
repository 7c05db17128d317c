/*
 * Runs the application's frame loop under the MIDlet lifecycle. The first startApp builds a
 * GameDisplay, shows it full screen and starts a thread on run. Each frame, run reads input,
 * updates the current screen with time that excludes paused intervals, paints, flushes, then
 * sleeps out the rest of the frame period. pauseGame and resumeGame toggle a flag that makes the
 * loop idle. The static running flag, cleared by destroyApp or stopLoop, ends the loop. The loop
 * and destroyApp then use loopFinished and destroyRequested so the MIDlet is destroyed once, after
 * the last frame ends.
 */
package com.ea.sdk;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.BuildFlags;
import unnamed.GameDisplay;
import unnamed.MaskFactory;
import unnamed.MediaManager;

public class SDKMIDlet extends MIDlet implements Runnable {

	/**
	 * Frame period in whole milliseconds: with a frame rate of 40 this is 1000 / 40 = 25 ms;
	 * integer division truncates rates that do not divide 1000.
	 */
	private static long frameTimeMs = 1000 / BuildFlags.getFrameRate();

	/**
	 * Set by the constructor so static helpers such as getProperty can reach the MIDlet.
	 */
	public static SDKMIDlet instance;

	/**
	 * Static and volatile, so a stopLoop call from another thread or class ends the loop thread's
	 * while loop at its next check.
	 */
	private static volatile boolean running = false;
	/**
	 * Stays null unless the debug flag is on, and is only read inside debug branches.
	 */
	private static String logPrefix = null;
	static {
		if (BuildFlags.isDebug())
			logPrefix = "SDKMIDlet::";
	}

	/**
	 * Handshake with destroyApp: the loop sets loopFinished on exit, and destroyRequested tells
	 * the loop that destroyApp is already running, so the loop must not call it again.
	 */
	private volatile boolean loopFinished = false;
	private volatile boolean destroyRequested = false;
	private GameDisplay canvas = null;
	private long startTimeMs = System.currentTimeMillis();
	private long updateTimeMs = 0;
	private short frameCount = 0;
	/**
	 * Paint time for the debug statistics; this class only reads and resets it.
	 */
	public long paintTimeMs = 0;

	/** last known canvas size */
	private int canvasWidth, canvasHeight;

	public boolean paused = false;
	private long pauseStartMs = 0;
	/**
	 * Sum of all paused intervals, subtracted from wall-clock time so the time passed to screens
	 * does not jump after a pause.
	 */
	public long totalPausedMs = 0;
	private boolean started = false;

	public SDKMIDlet() {
		instance = this;
	}

	// Defined in MIDlet //

	public final void destroyApp(boolean unconditional) {
		// While the loop runs, clears running and spins with Thread.yield until the loop thread
		// sets loopFinished, so notifyDestroyed follows the last frame. When run itself calls this
		// after its loop, running is already false and the wait is skipped.
		if (canvas != null) {
			if (running) {
				running = false;
				destroyRequested = true;
				while (!loopFinished) {
					Thread.yield();
				}
			}
		}
		notifyDestroyed();
	}

	public final void pauseApp() {
		// Before startApp has built the canvas there is nothing to pause, and pauseGame would
		// dereference a null canvas.
		if (canvas != null) {
			pauseGame();
		}
	}

	/**
	 * Later calls, after the platform paused the MIDlet, only resume. MaskFactory.init runs before
	 * the GameDisplay is constructed.
	 */
	public final void startApp() {
		if (canvas == null) {
			MaskFactory.init(this);
			canvas = new GameDisplay();
			Display.getDisplay(this).setCurrent(canvas);
			canvas.setFullScreenMode(true);
			canvasWidth = canvas.getWidth();
			canvasHeight = canvas.getHeight();
			new Thread(this).start();
		} else {
			resumeGame();
		}
	}

	/**
	 * Adds the length of the pause just ended to totalPausedMs; a call while not paused does
	 * nothing.
	 */
	public final void resumeGame() {
		if (paused) {
			totalPausedMs += System.currentTimeMillis() - pauseStartMs;
			GameDisplay.resume(0);
			paused = false;
		}
	}

	/**
	 * A second call while already paused keeps the first start time, so the paused total is not
	 * undercounted.
	 */
	public final void pauseGame() {
		if (!paused) {
			pauseStartMs = System.currentTimeMillis();
			/* pause the active game screen (if present) */
			if (canvas.currentScreen != null) {
				canvas.currentScreen.pause();
			}
			paused = true;
			MediaManager.getInstance().pauseAll();
		}
	}

	public final void run() {
		long tstart;
		// canvas.init runs on the loop thread before running becomes true, so a destroyApp issued
		// earlier does not wait for a loop that has not started.
		if (!started) {
			started = true;
			canvas.init();
			running = true;
			loopFinished = false;
			destroyRequested = false;
		}
		while (running) {
			// Paused time runs no frames; polling every 500 ms waits for resumeGame to clear the
			// flag.
			if (paused) {

				try {
					Thread.sleep(500);
				} catch (Exception ex) {
				}
				continue;
			}

			tstart = System.currentTimeMillis();
			// The deadline is taken before any work, so the sleep absorbs update and paint time:
			// with a 25 ms period and 18 ms of work, the loop sleeps 7 ms.
			long nextFrameMs = tstart + frameTimeMs;

			/* if canvas resized, store the new size */
			if (canvas.getWidth() != canvasWidth || canvas.getHeight() != canvasHeight) {
				canvasWidth = canvas.getWidth();
				canvasHeight = canvas.getHeight();
			}

			canvas.processInput();
			try {
				// Example: if the clock reads 10000 ms and 3000 ms were spent paused, the screen
				// sees 7000. Exceptions from the screen are swallowed, so one bad frame does not
				// end the loop.
				canvas.currentScreen.update(tstart - totalPausedMs);
			} catch (Exception ex) {
				if (BuildFlags.isDebug())
					MaskFactory.log(logPrefix + "run::Application code threw: " + ex.getMessage(), 4);
			}

			if (BuildFlags.isDebug()) {
				updateTimeMs += System.currentTimeMillis() - tstart;
			}
			canvas.paintScreen();
			canvas.flushGraphics();
			long sleepMs = nextFrameMs - System.currentTimeMillis();
			try {
				// Sleeps at least 1 ms even when a frame overran, so the loop yields every frame.
				Thread.sleep((sleepMs < 1) ? 1 : sleepMs);
			} catch (java.lang.InterruptedException ex) {
			}
			if (BuildFlags.isDebug()) {
				// In debug builds, every 255 frames logs the frame rate and the share of time
				// spent updating and painting, then resets the window.
				if (++frameCount == 255) {
					int elapsedMs = (int) (System.currentTimeMillis() - startTimeMs);
					if (elapsedMs > 0) {
						int updatePercent = (int) ((100 * updateTimeMs) / elapsedMs);
						int paintPercent = (int) ((100 * paintTimeMs) / elapsedMs);
						// Two decimals come from scaling by 10000: 37 ms of 1000 gives 370 % 100 =
						// 70, printed as 3.70%; decimals below 10 get a leading zero.
						int updateDecimal = (int) ((10000 * updateTimeMs / elapsedMs) % 100);
						int paintDecimal = (int) ((10000 * paintTimeMs / elapsedMs) % 100);
						String updateDecimalStr = "" + updateDecimal;
						if (updateDecimal < 10)
							updateDecimalStr = "0" + updateDecimal;
						String paintDecimalStr = "" + paintDecimal;
						if (paintDecimal < 10)
							paintDecimalStr = "0" + paintDecimal;
						// Example: 255 frames in 6375 ms gives 255000 / 6375 = 40.
						int fps = (1000 * frameCount) / elapsedMs;
						MaskFactory.log(logPrefix + "fps=" + fps + " updateTime=" + updateTimeMs + "ms (" + updatePercent + "." +
								updateDecimalStr + "%) paintTime=" + paintTimeMs + "ms (" + paintPercent + "." + paintDecimalStr + "%)",
								2);
					}
					startTimeMs = System.currentTimeMillis();
					updateTimeMs = 0;
					paintTimeMs = 0;
					frameCount = 0;
				}
			}
		}
		// Set before any destroy call so a destroyApp waiting on another thread can finish; when
		// the loop ended through stopLoop, it destroys the MIDlet itself.
		loopFinished = true;
		if (!destroyRequested) {
			destroyApp(false);
		}
	}

	/**
	 * Only clears the flag; the loop finishes its current frame and then destroys the MIDlet
	 * through run.
	 */
	public static final void stopLoop() {
		running = false;
	}

	/**
	 * Reads an application descriptor property through the MIDlet set by the constructor.
	 */
	public static final String getProperty(String key) {
		return instance.getAppProperty(key);
	}
}
