package unnamed;

/**
 * The sound back end that AudioPlayer uses for id 0 and for background sounds: one instance,
 * which loads a sound's bytes through its listener.
 */
public final class MediaManager {
	private static MediaManager instance;

	// loads the bytes of a sound id.
	public AudioPlayer listener;

	// makes the one instance.
	public static MediaManager create() {
		instance = new MediaManager();
		return instance;
	}

	// the instance; pauseApp may come before stage 3 creates it.
	public static MediaManager getInstance() {
		if (instance == null)
			create();
		return instance;
	}

	// loop count of the next play, -1 forever.
	public final void setLoops(int loops) {
		// TODO(issue 10)
	}

	// volume 0..100 of the next play.
	public final void setVolume(int volume) {
		// TODO(issue 10)
	}

	// plays sound id.
	public final void notifyFinished(int id) {
		// TODO(issue 10)
	}

	// stops and closes the players.
	public final void flush() {
		// TODO(issue 10)
	}

	public final void setEnabled(boolean enabled) {
		// TODO(issue 10)
	}

	// stops what plays.
	public final void pauseAll() {
		// TODO(issue 10)
	}
}
