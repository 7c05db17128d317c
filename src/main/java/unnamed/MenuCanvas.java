/*
 * Full-screen canvas that shows one of two info screens, chosen by state. Each screen draws a
 * centred logo and lines from SplashCanvas. Key presses, or taps in the bottom corners, drive the
 * screen: the left soft key opens the info URL through the platform. The right soft key, in state
 * 1, returns to the saved displayable and resumes game audio; in state 2 it stops the game loop.
 * Other states draw only black and ignore keys.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import com.ea.sdk.SDKMIDlet;

public final class MenuCanvas extends Canvas {
	public int width;
	public int height;

	public MIDlet midlet;

	public Displayable returnDisplayable;

	public int state = -1;
	/**
	 * Key codes treated as the left and right soft keys; pointerPressed maps corner taps onto
	 * them.
	 */
	public int softKeyLeft = -6;
	public int softKeyRight = -7;
	public Image logoImage;

	/**
	 * Shows this canvas at once. Size is read after switching to full screen, so it covers the
	 * whole display.
	 */
	public MenuCanvas(MIDlet m, Displayable d, int fadeSrc, int fadeDest, int screen) {
		setFullScreenMode(true);
		midlet = m;
		returnDisplayable = d;
		width = getWidth();
		height = getHeight();
		state = screen;
		Display.getDisplay(midlet).setCurrent(this);
	}

	public MenuCanvas() {
	}

	public final void keyPressed(int keyCode) {
		switch (state) {
		case 1: {
			if (keyCode == softKeyLeft) {
				launchUrl(SplashCanvas.infoTitle);
			} else if (keyCode == softKeyRight) {
				Display.getDisplay(midlet).setCurrent(returnDisplayable);
				// Returning clears the pending screen; during a game it re-enables audio, then
				// either sets the controller state or plays a background sound, depending on
				// fadeType.
				GameUtil.pendingScreen = 0;
				if (GameUtil.inGame) {
					AudioPlayer.enabled = true;
					AudioPlayer.applyEnabled();
					if (GameUtil.fadeType == 1) {
						GameController.setState(1);
					} else {
						AudioPlayer.playSoundInBackground(0, 1);
					}
				}
				GameUtil.active = false;
			}
			break;
		}
		case 2: {
			if (keyCode == softKeyLeft) {
				launchUrl(SplashCanvas.infoTitle);
			} else if (keyCode == softKeyRight) {
				exitApp();
			}
			break;
		}
		}
	}

	public final void keyReleased(int keyCode) {
	}

	public final void pointerPressed(int x, int y) {
		// Taps below y 290 count as the left key when x is under 80 and as the right key when x is
		// over 160, matching the fixed 240 by 320 layout that paint uses.
		if (x < 80 && y > 290) {
			keyPressed(softKeyLeft);
		}
		if (x > 160 && y > 290) {
			keyPressed(softKeyRight);
		}
	}

	public final void pointerReleased(int x, int y) {
	}

	public final void paint(Graphics g) {
		// The fill and text positions use a fixed 240 by 320 area, while the logo is centred on
		// the measured size.
		g.setColor(0);
		g.setClip(0, 0, 240, 320);
		g.fillRect(0, 0, 240, 320);
		g.setColor(0xffffff);

		switch (state) {
		case 1: {
			try {
				if (logoImage == null) {
					// Loaded on first paint and cached for later repaints.
					logoImage = Image.createImage("/logo/last.png");
				}
			} catch (IOException ex) {
				ex.printStackTrace();
			}
			g.drawImage(logoImage, (width >> 1), (height >> 1), Graphics.VCENTER | Graphics.HCENTER);
			// The first info line must contain '|'; the text before it is drawn at y 80 and the
			// text after it at y 110.
			g.drawString(SplashCanvas.infoLines[0].substring(0, SplashCanvas.infoLines[0].indexOf("|")), 120, 80, Graphics.TOP | Graphics.HCENTER);
			g.drawString(SplashCanvas.infoLines[0].substring(SplashCanvas.infoLines[0].indexOf("|") + 1), 120, 110, Graphics.TOP | Graphics.HCENTER);
			g.drawString(SplashCanvas.infoA, 0, 315, Graphics.LEFT | Graphics.BOTTOM);
			g.drawString(SplashCanvas.infoB, 240, 315, Graphics.RIGHT | Graphics.BOTTOM);
			break;
		}
		case 2: {
			try {
				if (logoImage == null) {
					logoImage = Image.createImage("/logo/last.png");
				}
			} catch (IOException ex) {
				ex.printStackTrace();
			}
			g.drawImage(logoImage, (width >> 1), (height >> 1), Graphics.VCENTER | Graphics.HCENTER);

			for (int i = 1; i < SplashCanvas.infoLines.length; i++) {
				g.setColor(0xffffff);
				g.drawString(SplashCanvas.infoLines[i], 120, 80 + (25 * (i - 1)), Graphics.TOP | Graphics.HCENTER);
			}
			g.drawString(SplashCanvas.infoA, 0, 318, Graphics.LEFT | Graphics.BOTTOM);
			g.drawString(SplashCanvas.infoC, 240, 318, Graphics.RIGHT | Graphics.BOTTOM);
			break;
		}
		}
	}

	/**
	 * The finally block stops the game loop whether or not the platform request succeeds.
	 */
	public final void launchUrl(String url) {
		try {
			midlet.platformRequest(url);
		} catch (ConnectionNotFoundException ex) {
			ex.printStackTrace();
		} finally {
			exitApp();
		}
	}

	// the game loop ends, then SDKMIDlet.run calls destroyApp, which calls notifyDestroyed.
	public final void exitApp() {
		SDKMIDlet.stopLoop();
	}
}
