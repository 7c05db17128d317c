package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The game on screen: a new game's area with its objects and the player, a message the day
 * raises and its key, walking with the arrows (resource 88 needs a walk command: a row whose
 * stages are stage 1 alone), the options of an object, and an order carried out. One game runs
 * through the tests in name order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WorldTest {

	@BeforeClass
	public static void boot() throws Exception {
		Emulator.start();
		Emulator.startGame();
	}

	private static DungeonLevel level() {
		return GameController.stats;
	}

	@Test
	public void a_newGameShowsTheAreaWithItsObjectsAndThePlayer() {
		DungeonLevel level = level();
		assertEquals(level.mode, World.currentScene());
		int placed = 0;
		for (int i = 0; i < level.objectKinds.length; i++)
			if (level.objectKinds[i] >= 0)
				placed++;
		assertTrue(placed > 0);
		Unit[] all = World.getAllObjects();
		int things = 0;
		for (int i = 0; i < all.length; i++) {
			if (all[i] instanceof Unit2)
				continue;
			things++;
			// each at its slot, its footprint marked
			assertEquals(level.objectKinds[all[i].slot], all[i].typeId);
			assertEquals(level.objectX[all[i].slot], all[i].posX);
			assertTrue(all[i].hasTypeFlag(0x40004) || level.isTileBlocked(Emulator.cellX(all[i]), Emulator.cellY(all[i])));
		}
		assertEquals(placed, things);
		Unit2 hero = World.getSelfPlayer();
		assertNotNull(hero);
		assertEquals(0, hero.slot);
		assertSame(hero, World.findPlayerById(0));
		assertTrue(level.isClearCell(hero.posX, hero.posY));
		// render draws it
		assertTrue(hero.spriteIndex != -1);
	}

	@Test
	public void b_theDaysNoticeShowsUntilAKeyAnswersIt() throws Exception {
		// the day offers its first goal a few seconds in; the world waits while it shows
		Emulator.awaitNotice();
		int minute = GameController.worldState.minuteOfDay;
		Emulator.frames(60);
		assertEquals(minute, GameController.worldState.minuteOfDay);
		Emulator.press(Emulator.FIRE);
		assertFalse(World.isHudLocked());
		// fire took the goal
		assertTrue(GameController.worldState.getOwner(0) != -1);
	}

	@Test
	public void c_theArrowsWalkThePlayer() throws Exception {
		Unit2 hero = World.getSelfPlayer();
		int x = Emulator.cellX(hero);
		int y = Emulator.cellY(hero);
		// right is +x (down-right on the screen), left -x: the one that is clear
		int key = level().isClearCell(level().encodeX(x + 1), level().encodeY(y)) ? Emulator.RIGHT : Emulator.LEFT;
		final int to = key == Emulator.RIGHT ? x + 1 : x - 1;
		Emulator.press(key);
		Emulator.waitFor(new Emulator.Condition() {
			public boolean holds() {
				Unit2 h = World.getSelfPlayer();
				return Emulator.cellX(h) == to && h.kind == 0;
			}
		}, "the step");
		assertEquals(y, Emulator.cellY(hero));
	}

	@Test
	public void d_fireListsTheOptionsOfTheObjectBesideThePlayer() throws Exception {
		// the area again, with the player at a place kept (as GameController.enterArea keeps it) beside
		// an object but off its use slots
		Unit near = nearestUsable();
		final int slot = near.slot;
		int[] beside = besideOffSlots(near);
		final int x = beside[0];
		final int y = beside[1];
		GameController.mapId = level().encodeX(x);
		GameController.mapWidth = level().encodeY(y);
		World.selectAndWait(1, 0);
		Emulator.waitFor(new Emulator.Condition() {
			public boolean holds() {
				Unit2 hero = World.getSelfPlayer();
				return StateController.state == 0 && hero != null && Emulator.cellX(hero) == x && Emulator.cellY(hero) == y;
			}
		}, "the player at the kept place");
		Unit object = null;
		Unit[] all = World.getAllObjects();
		for (int i = 0; i < all.length; i++)
			if (!(all[i] instanceof Unit2) && all[i].slot == slot)
				object = all[i];
		Emulator.press(Emulator.FIRE);
		short[] list = World.listFront;
		assertNotNull(list);
		assertSame(object, World.getActiveActor());
		// titled with the object's name, one row per command the type offers (and Arrange, command
		// 110, on a type with flag 0x1000)
		assertEquals(object.getImageId(), list[1]);
		short[] commands = new short[20];
		int count = level().collectActions(object.typeId, commands);
		assertEquals(count + (object.hasTypeFlag(0x1000) ? 1 : 0), list[0]);
		assertEquals(GameController.worldState.getBaseId(commands[0]), list[5]);
	}

	@Test
	public void e_choosingAnOptionWalksThereAndDoesIt() throws Exception {
		final Unit object = World.getActiveActor();
		final Unit2 hero = World.getSelfPlayer();
		short[] commands = new short[20];
		level().collectActions(object.typeId, commands);
		final int command = commands[0];
		Emulator.press(Emulator.FIRE);
		assertEquals(null, World.listFront);
		assertEquals(command, hero.command);
		assertSame(object, hero.goal);
		// the player walks to a use slot of the object, uses it there, and the command ends
		Emulator.waitFor(new Emulator.Condition() {
			public boolean holds() {
				return hero.kind == GameController.worldState.getTriggerByte(command, 1);
			}
		}, "the use");
		assertTrue(onUseSlot(object, Emulator.cellX(hero), Emulator.cellY(hero)));
		Emulator.waitFor(new Emulator.Condition() {
			public boolean holds() {
				return hero.lastCommand == command && hero.command == 0;
			}
		}, "the end of the use");
	}

	// the object with use slots and options that is nearest the player.
	private static Unit nearestUsable() {
		Unit2 hero = World.getSelfPlayer();
		Unit[] all = World.getAllObjects();
		Unit best = null;
		int bestDistance = Integer.MAX_VALUE;
		short[] commands = new short[20];
		for (int i = 0; i < all.length; i++) {
			Unit u = all[i];
			if (u instanceof Unit2 || level().getUseSlotCount(u.typeId) == 0 || level().collectActions(u.typeId, commands) == 0)
				continue;
			int d = Math.abs(useSlotX(u) - Emulator.cellX(hero)) + Math.abs(useSlotY(u) - Emulator.cellY(hero));
			if (d < bestDistance) {
				bestDistance = d;
				best = u;
			}
		}
		assertNotNull(best);
		return best;
	}

	private static boolean onUseSlot(Unit u, int x, int y) {
		for (int k = 0; k < level().getUseSlotCount(u.typeId); k++)
			if (Emulator.cellX(u) + level().getSlotOffsetX(u.typeId, k, u.facing) == x && Emulator.cellY(u) + level().getSlotOffsetY(u.typeId, k, u.facing) == y)
				return true;
		return false;
	}

	// a clear cell next to the object's cell that is none of its use slots, else its use slot 0.
	private static int[] besideOffSlots(Unit u) {
		int[] dx = { 1, 0, -1, 0 };
		int[] dy = { 0, 1, 0, -1 };
		for (int d = 0; d < 4; d++) {
			int x = Emulator.cellX(u) + dx[d];
			int y = Emulator.cellY(u) + dy[d];
			if (level().isClearCell(level().encodeX(x), level().encodeY(y)) && !onUseSlot(u, x, y))
				return new int[] { x, y };
		}
		return new int[] { useSlotX(u), useSlotY(u) };
	}

	private static int useSlotX(Unit u) {
		return Emulator.cellX(u) + level().getSlotOffsetX(u.typeId, 0, u.facing);
	}

	private static int useSlotY(Unit u) {
		return Emulator.cellY(u) + level().getSlotOffsetY(u.typeId, 0, u.facing);
	}
}
