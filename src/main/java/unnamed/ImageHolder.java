/*
 * Wraps an LCDUI Image so callers can read its size or get a CanvasGraphics that draws onto it.
 * setImage must run first, because the other methods dereference image.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class ImageHolder {
	public Image image;

	/**
	 * Accepts any Object but casts it to Image.
	 */
	public final void setImage(Object image) {
		this.image = (Image) image;
	}

	public final CanvasGraphics createGraphics() {
		CanvasGraphics canvasgraphics = new CanvasGraphics();
		canvasgraphics.setGraphics(image.getGraphics());
		return canvasgraphics;
	}

	public final int getWidth() {
		return image.getWidth();
	}

	public final int getHeight() {
		return image.getHeight();
	}

}
