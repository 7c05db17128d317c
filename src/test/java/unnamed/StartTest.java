package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/** The start: the MIDlet boots through stages 0..12 to the main menu, whose cursor the keys move. */
public class StartTest {

	@BeforeClass
	public static void boot() throws Exception {
		Emulator.start();
	}

	@Test
	public void bootsToTheMainMenuAndWritesTheRecords() throws Exception {
		assertEquals(12, GameController.stage);
		assertEquals(0, StateController.state);
		assertTrue(GameController.worldState != null && GameController.stats != null);
		// the settings record (stage 10) and slot 0's world record (stage 11) were created
		String[] stores = RecordStore.listRecordStores();
		assertEquals(2, stores.length);
		// the soft-key labels: select on the right, exit on the left
		assertEquals(4, GameController.primaryIcon);
		assertEquals(1024, GameController.secondaryIcon);
		assertEquals("Select", GameUtil.getText(GameController.iconIndex(4)).toString());
	}

	@Test
	public void upAndDownMoveTheCursorAndWrap() throws Exception {
		short[] menu = GameUtil.menuList;
		assertEquals(4, menu[0]);
		assertEquals(0, menu[2]);
		Emulator.press(Emulator.DOWN);
		assertEquals(1, menu[2]);
		Emulator.press(Emulator.UP);
		Emulator.press(Emulator.UP);
		assertEquals(3, menu[2]);
		Emulator.press(Emulator.DOWN);
		assertEquals(0, menu[2]);
		// each press was consumed once: nothing is left down
		assertFalse(GameUtil.isKeyDown(32 | 64));
	}

	@Test
	public void aTextTakesItsValueAndKeepsTheEscapesItHasNoValueFor() {
		assertEquals("Day 3 \\1 \\Z", new SdkString("Day \\0 \\1 \\Z").formatString("3").toString());
		// a copy of part of a char array keeps that part
		assertEquals("ab", new SdkString("xab".toCharArray(), 1, 2).toString());
	}
}
