package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.List;

import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Sound: the menu music and the background sounds get started MMAPI players, which close when
 * sound is turned off. MicroEmulator has players for MIDI and (with an audio line) WAV, none for
 * AMR: those sounds are skipped without a word.
 */
public class SoundTest {

	@BeforeClass
	public static void boot() throws Exception {
		Emulator.start();
	}

	/** The players MicroEmulator has open: created and not yet closed. */
	private static List players() throws Exception {
		Field f = org.microemu.MIDletBridge.class.getDeclaredField("players");
		f.setAccessible(true);
		return (List) f.get(null);
	}

	private static int startedMidiPlayers() throws Exception {
		int n = 0;
		Object[] open = players().toArray();
		for (int i = 0; i < open.length; i++) {
			Player p = (Player) open[i];
			if (p.getContentType().equals("audio/midi") && p.getState() == Player.STARTED)
				n++;
		}
		return n;
	}

	@Test
	public void soundsPlayAndStopWhenSoundIsOff() throws Exception {
		PrintStream out = System.out, err = System.err;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		System.setOut(new PrintStream(log, true));
		System.setErr(new PrintStream(log, true));
		try {
			// the menu music (the main menu started it: stop it as resetGame does, then start it again),
			// from AudioPlayer's memory streams: all 26 files load
			GameController.setState(-1);
			assertEquals(0, startedMidiPlayers());
			GameController.setState(1);
			for (int i = 0; i < 26; i++)
				assertNotNull("stream of sound " + (i + 1), AudioPlayer.streams[i]);
			assertEquals(1, startedMidiPlayers());

			// through MediaManager on new threads: a MIDI sound, the toggle (wav), walking and voices (amr)
			int[] ids = { 3, 0, 6, 17, 18, 24 };
			for (int i = 0; i < ids.length; i++)
				AudioPlayer.playSoundInBackground(ids[i], ids[i] == 3 ? -1 : 1);
			Emulator.waitFor(new Emulator.Condition() {
				public boolean holds() {
					try {
						return startedMidiPlayers() == 2;
					} catch (Exception e) {
						return false;
					}
				}
			}, "the background MIDI player");
			Emulator.frames(10);

			// sound off: every player closes, and nothing plays until it is on again
			AudioPlayer.enabled = false;
			AudioPlayer.applyEnabled();
			assertTrue(players().isEmpty());
			assertFalse(AudioPlayer.playSound(1, -1));
			AudioPlayer.playSoundInBackground(3, -1);
			Emulator.frames(10);
			assertTrue(players().isEmpty());
		} finally {
			System.setOut(out);
			System.setErr(err);
			out.print(log);
		}
		// AudioPlayer's catch blocks print "Exception in ..." / "Exception <message>", an uncaught one
		// "Exception in thread". (Without an audio line, MicroEmulator prints its own
		// "MidiUnavailableException: Can not open line" trace for each MIDI player: that is the host's.)
		String text = log.toString();
		assertFalse(text, text.indexOf("Exception in") >= 0 || text.indexOf("Exception ") >= 0);
	}
}
