package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * The SDK's static factory: keeps the MIDlet, makes ImageHolder images, maps one-byte text
 * characters to Unicode and logs debug messages.
 */
public final class MaskFactory {
	// the running MIDlet, set before the canvas exists.
	public static MIDlet midlet;

	public final static void init(MIDlet m) {
		midlet = m;
	}

	// the title mask of showTitle; the game keeps no title mask, so nothing is set up.
	public final static void init(int mask) {
	}

	// level 1 trace, 2 info, 3 warning, 4 error; every caller is behind BuildFlags.isDebug().
	public final static void log(String msg, int level) {
		System.out.println(msg);
	}

	// one-byte texts are Latin-1, so a byte above 127 is already its Unicode value.
	public final static short toUnicode(short ch) {
		return ch;
	}

	public final static short fromUnicode(short ch) {
		return ch;
	}

	// a mutable image of the given size.
	public final static ImageHolder create(int w, int h) {
		ImageHolder holder = new ImageHolder();
		holder.setImage(Image.createImage(w, h));
		return holder;
	}

	// an image from the jar.
	public final static ImageHolder load(String path) throws IOException {
		ImageHolder holder = new ImageHolder();
		holder.setImage(Image.createImage(path));
		return holder;
	}
}
