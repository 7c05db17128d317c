package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The menus: options that are written to the settings record, the save slots (a new slot's name,
 * continuing and resetting a done slot) and the pause menu of the game.
 */
public class MenuTest {

	@BeforeClass
	public static void boot() throws Exception {
		Emulator.start();
	}

	// every test starts on the main menu: from the game through the pause menu, from a sub-screen
	// with the left soft key.
	@Before
	public void toMainMenu() throws Exception {
		if (World.mode == 0) {
			// a key lasts one frame, and a frame busy with something else lets it pass, so the left
			// soft key is pressed until the pause menu shows.
			for (int i = 0; i < 5 && !GameUtil.isPaused(); i++) {
				Emulator.press(Emulator.SOFT_LEFT);
				for (int f = 0; f < 25 && !GameUtil.isPaused(); f++)
					Emulator.frames(1);
			}
			GameUtil.pauseList[2] = 0;
			Emulator.press(Emulator.DOWN);
			Emulator.press(Emulator.FIRE);
			waitForStage(1, "the main menu");
		}
		for (int i = 0; i < 3 && GameUtil.menuScreen != 1; i++)
			Emulator.press(Emulator.SOFT_LEFT);
		while (GameUtil.menuList[2] != 0)
			Emulator.press(Emulator.UP);
		assertEquals(1, World.mode);
		assertEquals(1, GameUtil.menuScreen);
	}

	@Test
	public void eachOptionFlipsAndTheSavedOnesComeBackFromTheRecord() throws Exception {
		Emulator.press(Emulator.DOWN);
		Emulator.press(Emulator.FIRE);
		assertEquals(2, GameUtil.menuScreen);
		int[] before = new int[5];
		for (int i = 0; i < 5; i++) {
			before[i] = GameController.optionToggleState(61 + i);
			Emulator.press(Emulator.FIRE);
			assertEquals("option " + (61 + i), before[i] == 69 ? 70 : 69, GameController.optionToggleState(61 + i));
			Emulator.press(Emulator.DOWN);
		}
		// sound (on at the start) off stops what plays
		assertFalse(AudioPlayer.enabled);
		assertEquals(-1, GameController.currentState);
		// a restart reads 62..65 back from the settings record (61, the sound, is not in it)
		GameUtil.firstRun = before[1] == 69;
		GameController.musicOn = before[2] == 69;
		GameController.vibrateOn = before[3] == 69;
		GameController.hapticOn = before[4] == 69;
		GameController.loadSave();
		for (int i = 1; i < 5; i++)
			assertEquals("option " + (61 + i), before[i] == 69 ? 70 : 69, GameController.optionToggleState(61 + i));
		// the left soft key goes back with the cursor on Options
		Emulator.press(Emulator.SOFT_LEFT);
		assertEquals(1, GameUtil.menuScreen);
		assertEquals(GameUtil.MENU_OPTIONS, GameUtil.menuList[5 + GameUtil.menuList[2]]);
	}

	@Test
	public void aNewSlotIsNamedMarkedDoneAndStarted() throws Exception {
		int slot = 1;
		toEmptySlot(slot);
		Emulator.press(Emulator.FIRE);
		assertEquals(4, GameUtil.menuScreen);
		// A, up B; right adds A, right adds A, up B
		Emulator.press(Emulator.UP);
		Emulator.press(Emulator.RIGHT);
		Emulator.press(Emulator.RIGHT);
		Emulator.press(Emulator.UP);
		Emulator.press(Emulator.FIRE);
		// the look's, the traits' Done (the last rows), the first aspiration
		for (int i = 0; i < 2; i++) {
			Emulator.press(Emulator.UP);
			Emulator.press(Emulator.FIRE);
		}
		Emulator.press(Emulator.FIRE);
		waitForStage(0, "the game");
		assertEquals(slot, GameController.currentSlot);
		assertTrue(GameController.isSlotDone(slot));
		assertEquals("BAB", GameController.getSlot(slot).toString());
		// the settings record holds the name and the done flag
		GameController.resetSlot(slot);
		GameController.loadSave();
		assertTrue(GameController.isSlotDone(slot));
		assertEquals("BAB", GameController.getSlot(slot).toString());
	}

	@Test
	public void nameEntryRefusesAnEmptyNameAndStopsAtEightLetters() throws Exception {
		int slot = 1;
		toEmptySlot(slot);
		Emulator.press(Emulator.FIRE);
		// down from A wraps to the space: a name that starts with a space is refused
		Emulator.press(Emulator.DOWN);
		Emulator.press(Emulator.FIRE);
		assertEquals(4, GameUtil.menuScreen);
		assertFalse(GameController.isSlotDone(slot));
		for (int i = 0; i < 9; i++)
			Emulator.press(Emulator.RIGHT);
		assertEquals(8, GameController.getSlotCount());
		assertEquals(7, GameUtil.nameCursor);
		// back leaves the slot empty
		Emulator.press(Emulator.SOFT_LEFT);
		assertEquals(3, GameUtil.menuScreen);
		assertFalse(GameController.isSlotDone(slot));
	}

	@Test
	public void aDoneSlotContinuesWithItsWorld() throws Exception {
		makeDoneSlot(2, 0x15);
		GameController.currentSlot = 0;
		GameController.progressBits = 0;
		Emulator.press(Emulator.FIRE);
		toSlot(2);
		Emulator.press(Emulator.FIRE);
		waitForStage(0, "the game");
		assertEquals(2, GameController.currentSlot);
		assertEquals(0x15, GameController.progressBits);
	}

	@Test
	public void aDoneSlotIsResetOnlyAfterYes() throws Exception {
		makeDoneSlot(1, 0);
		Emulator.press(Emulator.FIRE);
		toSlot(1);
		// on a done slot the right soft key asks; no keeps the slot
		Emulator.press(Emulator.SOFT_RIGHT);
		assertEquals(5, GameUtil.menuScreen);
		Emulator.press(Emulator.SOFT_LEFT);
		assertEquals(3, GameUtil.menuScreen);
		assertTrue(GameController.isSlotDone(1));
		Emulator.press(Emulator.SOFT_RIGHT);
		Emulator.press(Emulator.FIRE);
		assertEquals(3, GameUtil.menuScreen);
		assertFalse(GameController.isSlotDone(1));
		// the record says so too
		GameController.slotDone[1] = true;
		GameController.loadSave();
		assertFalse(GameController.isSlotDone(1));
	}

	@Test
	public void thePauseMenuGoesOnOrReturnsToTheMainMenuWithTheWorldSaved() throws Exception {
		makeDoneSlot(0, 0);
		Emulator.press(Emulator.FIRE);
		toSlot(0);
		Emulator.press(Emulator.FIRE);
		waitForStage(0, "the game");
		// the left soft key opens it and closes it again; Continue closes it too
		Emulator.press(Emulator.SOFT_LEFT);
		assertTrue(GameUtil.isPaused());
		Emulator.press(Emulator.SOFT_LEFT);
		assertFalse(GameUtil.isPaused());
		Emulator.press(Emulator.SOFT_LEFT);
		Emulator.press(Emulator.FIRE);
		assertFalse(GameUtil.isPaused());
		assertEquals(0, World.mode);
		// progress made in the game is in the slot's record after Main menu
		GameController.progressBits = 0x2a;
		Emulator.press(Emulator.SOFT_LEFT);
		Emulator.press(Emulator.DOWN);
		Emulator.press(Emulator.FIRE);
		waitForStage(1, "the main menu");
		assertFalse(GameUtil.isPaused());
		assertEquals(1, World.mode);
		assertEquals(1, GameUtil.menuScreen);
		GameController.progressBits = 0;
		GameController.loadWorld();
		assertEquals(0x2a, GameController.progressBits);
	}

	// a done slot named X whose world record holds the progress bits.
	private static void makeDoneSlot(int slot, int bits) {
		GameController.slots[slot].setLength(1);
		GameController.slots[slot].setCharAt(0, 'X');
		GameController.slotDone[slot] = true;
		GameController.saveSave();
		GameController.currentSlot = slot;
		GameController.progressBits = bits;
		GameController.saveWorld();
	}

	// Play, then the cursor on the slot, which is emptied first.
	private static void toEmptySlot(int slot) throws Exception {
		GameController.resetSlot(slot);
		Emulator.press(Emulator.FIRE);
		toSlot(slot);
	}

	private static void toSlot(int slot) throws Exception {
		assertEquals(3, GameUtil.menuScreen);
		while (GameUtil.slotList[2] != slot)
			Emulator.press(Emulator.DOWN);
	}

	// waits until the stage of mode (0 the game, 1 the main menu) is loaded.
	private static void waitForStage(final int mode, String what) throws Exception {
		Emulator.waitFor(new Emulator.Condition() {
			public boolean holds() {
				return World.mode == mode && StateController.state == 0;
			}
		}, what);
	}
}
