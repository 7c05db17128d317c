package unnamed;

import java.io.ByteArrayInputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * The sound back end that AudioPlayer uses for id 0 and for background sounds: one instance,
 * which loads a sound's bytes through its listener and plays them on an MMAPI Player, one player
 * per sound id. AudioPlayer calls it from new threads, so every member locks the instance, and
 * the loop count and volume are kept per calling thread until its next play.
 */
public final class MediaManager {
	private static MediaManager instance;

	// loads the bytes of a sound id.
	public AudioPlayer listener;

	// false after setEnabled(false): plays are ignored.
	private boolean enabled = true;

	// the players by sound id (Integer -> Player).
	private final Hashtable players = new Hashtable();

	// loop count and volume for the next play of each calling thread (Thread -> int[2]).
	private final Hashtable nextSettings = new Hashtable();

	// makes the one instance (or returns it, if getInstance made it first).
	public static synchronized MediaManager create() {
		if (instance == null)
			instance = new MediaManager();
		return instance;
	}

	// the instance; pauseApp may come before stage 3 creates it.
	public static MediaManager getInstance() {
		return create();
	}

	// the next play's settings of the calling thread: {loops, volume}, 1 and 100 unless set.
	private int[] nextPlay() {
		int[] settings = (int[]) nextSettings.get(Thread.currentThread());
		if (settings == null) {
			settings = new int[] { 1, 100 };
			nextSettings.put(Thread.currentThread(), settings);
		}
		return settings;
	}

	// loop count of the next play, -1 forever.
	public final synchronized void setLoops(int loops) {
		nextPlay()[0] = loops;
	}

	// volume 0..100 of the next play.
	public final synchronized void setVolume(int volume) {
		nextPlay()[1] = volume;
	}

	// plays sound id: the listener gives its bytes, its file name's extension the MIME type. A
	// sound without data, or one the host has no player for, is skipped without a word.
	public final synchronized void play(int id) {
		int[] settings = (int[]) nextSettings.remove(Thread.currentThread());
		if (!enabled || !AudioPlayer.enabled || listener == null)
			return;
		Player player = null;
		try {
			String type = mimeType(AudioPlayer.fileNames[id]);
			byte[] data = listener.loadResource(id);
			if (type == null || data == null)
				return;
			release(id);
			// MicroEmulator returns null for audio/amr, and throws for audio/x-wav without an audio line.
			player = Manager.createPlayer(new ByteArrayInputStream(data), type);
			if (player == null)
				return;
			player.realize();
			player.prefetch();
			// 1 is the default; 0 is illegal. (MicroEmulator's wav player would play twice on a 1.)
			if (settings != null && settings[0] != 1 && settings[0] != 0)
				player.setLoopCount(settings[0]);
			VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
			if (control != null)
				control.setLevel(settings != null ? settings[1] : 100);
			player.start();
			players.put(new Integer(id), player);
		} catch (Throwable t) {
			if (player != null)
				close(player);
		}
	}

	// the MIME type that a file name's extension gives, or null.
	private static String mimeType(String name) {
		if (name == null)
			return null;
		if (name.endsWith(".wav"))
			return "audio/x-wav";
		if (name.endsWith(".mid"))
			return "audio/midi";
		if (name.endsWith(".amr"))
			return "audio/amr";
		return null;
	}

	// closes the player of sound id, if any.
	private void release(int id) {
		Player player = (Player) players.remove(new Integer(id));
		if (player != null)
			close(player);
	}

	private static void close(Player player) {
		try {
			player.close();
		} catch (Throwable t) {
		}
	}

	// stops and closes the players.
	public final synchronized void flush() {
		for (Enumeration e = players.elements(); e.hasMoreElements();)
			close((Player) e.nextElement());
		players.clear();
	}

	// false stops every sound, AudioPlayer's own player too, and ignores later plays.
	public final void setEnabled(boolean enabled) {
		synchronized (this) {
			this.enabled = enabled;
		}
		if (!enabled) {
			flush();
			AudioPlayer.stopSound();
		}
	}

	// stops what plays; flush closes the players later.
	public final synchronized void pauseAll() {
		for (Enumeration e = players.elements(); e.hasMoreElements();) {
			try {
				((Player) e.nextElement()).stop();
			} catch (Throwable t) {
			}
		}
	}
}
