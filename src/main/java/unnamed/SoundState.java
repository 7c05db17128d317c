package unnamed;

/**
 * The sound state that stage 12 hands to AudioPlayer.enabled: on unless something at start-up
 * turns it off.
 */
public final class SoundState {
	public static boolean enabled = true;
}
