package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Build mode: Arrange (command 110, stage 45) on a home object enters ui mode 2 with the cursor on
 * it; fire lists what Unit.applyStatusIcons offers (289 turn, 288 move, only 239 while in use); a
 * moved object goes down on a free cell only; the mode's right soft key returns to the game and the
 * world record keeps the new place.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BuildTest {
	private static final int SIT = 20, ARRANGE = 110, TURN = 289, MOVE = 288, IN_USE = 239;

	@BeforeClass
	public static void boot() throws Exception {
		Emulator.start();
		Emulator.newGame();
	}

	@Test
	public void a_anObjectInUseOffersOnlyInUse() throws Exception {
		// Anna sits down on an armchair (command 20: she sits on it for 60 s)
		final Unit2 anna = World.findPlayerById(1);
		final Unit used = freeArmchair();
		anna.order(SIT, used, 0, 0);
		Emulator.await(new Emulator.Condition() {
			public boolean holds() {
				return anna.goal == used && anna.kind == 51;
			}
		}, "Anna to sit");
		arrange(used);
		Emulator.press(Emulator.FIRE);
		assertList(used, new int[] { IN_USE });
		Emulator.press(Emulator.FIRE);
		assertFalse(used.hasStatus(0x2000));
		Emulator.press(Emulator.SOFT_RIGHT);
		assertEquals(0, World.mode);
	}

	@Test
	public void b_anArmchairIsTurnedAndMovedAndTheRecordKeepsItsPlace() throws Exception {
		DungeonLevel level = GameController.stats;
		// an armchair no one uses (Anna may sit on the other)
		Unit chair = freeArmchair();
		int slot = chair.slot;
		arrange(chair);

		// turn: the next facing its cell allows, in the slot table too
		int facing = chair.facing;
		Emulator.press(Emulator.FIRE);
		assertList(chair, new int[] { TURN, MOVE });
		Emulator.press(Emulator.FIRE);
		assertTrue(chair.facing != facing);
		facing = chair.facing;
		assertEquals(facing, level.objectFacing[slot]);

		// move: lifted; off the map (one row above it) it is refused, on the free top row it goes down
		Emulator.press(Emulator.FIRE);
		Emulator.press(Emulator.DOWN);
		Emulator.press(Emulator.FIRE);
		assertTrue(chair.hasStatus(0x2000));
		int x = Emulator.cellX(chair);
		for (int y = Emulator.cellY(chair); y > -1; y--)
			Emulator.press(Emulator.UP);
		Emulator.press(Emulator.FIRE);
		assertTrue(chair.hasStatus(0x2000));
		Emulator.press(Emulator.DOWN);
		Emulator.press(Emulator.FIRE);
		assertFalse(chair.hasStatus(0x2000));
		assertEquals(x, Emulator.cellX(chair));
		assertEquals(0, Emulator.cellY(chair));
		assertEquals(facing, chair.facing);
		assertTrue((level.lightAt(x, 0) & 0x80) != 0);

		// back to the game, to the main menu (the world is saved) and the slot's game again
		Emulator.press(Emulator.SOFT_RIGHT);
		assertEquals(0, World.mode);
		GameUtil.returnToMainMenu();
		GameController.loadWorld();
		Emulator.startGame();
		Unit loaded = objectOfSlot(slot);
		assertEquals(x, Emulator.cellX(loaded));
		assertEquals(0, Emulator.cellY(loaded));
		assertEquals(facing, loaded.facing);
	}

	// the object's option menu as fire opens it, then Arrange: ui mode 2.
	private static void arrange(Unit object) throws Exception {
		while (World.isHudLocked())
			Emulator.press(Emulator.FIRE);
		World.selectObject(object);
		short[] list = World.listFront;
		int row = 0;
		while (list[5 + row] != GameController.worldState.getBaseId(ARRANGE))
			row++;
		for (int i = 0; i < row; i++)
			Emulator.press(Emulator.DOWN);
		Emulator.press(Emulator.FIRE);
		Emulator.waitFor(new Emulator.Condition() {
			public boolean holds() {
				return World.mode == 2;
			}
		}, "build mode");
	}

	// the list shown is titled with the object's name and holds the entries.
	private static void assertList(Unit object, int[] entries) {
		short[] list = World.listFront;
		assertNotNull(list);
		assertEquals(object.getImageId(), list[1]);
		assertEquals(entries.length, list[0]);
		for (int i = 0; i < entries.length; i++)
			assertEquals(entries[i], list[5 + i]);
	}

	private static Unit freeArmchair() {
		Unit[] all = World.getAllObjects();
		for (int i = 0; i < all.length; i++)
			if (!(all[i] instanceof Unit2) && all[i].typeId == 1 && all[i].hasFreeSlot())
				return all[i];
		throw new AssertionError("no free armchair");
	}

	private static Unit objectOfSlot(int slot) {
		Unit[] all = World.getAllObjects();
		for (int i = 0; i < all.length; i++)
			if (!(all[i] instanceof Unit2) && all[i].slot == slot)
				return all[i];
		throw new AssertionError("no object of slot " + slot);
	}
}
