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
 * The characters: Anna (unit 1 of resource 88, at home) on stage with the player, using objects on
 * her own; the player's commands through their stages (the armchair's sit: walk to its use slot,
 * sit down where the seat draws him, get up) and another character's reaction to what he does;
 * a character's social options and the reaction to one; items a command uses up. One game runs
 * through the tests in name order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CharacterTest {
	private static final int SIT = 20, LOOK = 12, REACT = 10, CHAT = 65, SHARE_A_MEAL = 94;

	@BeforeClass
	public static void boot() throws Exception {
		Emulator.start();
		Emulator.load(-1, -1);
	}

	@Test
	public void a_annaWalksToAnObjectAndUsesItOnHerOwn() throws Exception {
		final Unit2 anna = World.findPlayerById(1);
		assertNotNull(anna);
		assertEquals(GameController.stats.mode, GameController.worldState.getObjGroup(1));
		Emulator.await(new Emulator.Condition() {
			public boolean holds() {
				return anna.goal != null && !(anna.goal instanceof Unit2) && (anna.kind == 17 || anna.kind == 51);
			}
		}, "Anna to use an object");
		// the object's idle command, at one of its use slots, which she holds
		assertEquals(GameController.stats.commandForType(anna.goal.typeId), anna.command);
		assertFalse(anna.goal.isSlotOpen(useSlot(anna.goal, anna)));
	}

	@Test
	public void b_thePlayerSitsOnAnArmchairAndGetsUpAndAnnaLooks() throws Exception {
		final Unit2 hero = World.getSelfPlayer();
		final Unit2 anna = World.findPlayerById(1);
		final Unit chair = freeObjectOffering(SIT);
		int facing = chair.facing;
		openOptions(chair);
		// Use, Sit
		Emulator.press(Emulator.DOWN);
		Emulator.press(Emulator.FIRE);
		assertEquals(SIT, hero.command);
		Emulator.await(new Emulator.Condition() {
			public boolean holds() {
				return hero.kind == 51;
			}
		}, "the player to sit");
		// on the seat's use slot, held; the seat draws him and is on
		assertTrue(useSlot(chair, hero) >= 0);
		assertSame(chair, hero.target);
		assertFalse(chair.hasFreeSlot());
		assertTrue(occupies(chair, hero));
		assertTrue(chair.isRunning());
		// Anna saw it (assignment 22) and turns to him
		Emulator.await(new Emulator.Condition() {
			public boolean holds() {
				return anna.command == LOOK && anna.goal == hero;
			}
		}, "Anna's look");
		// an arrow gets him up first, then he steps (and lets the seat go)
		Emulator.press(clearArrow(hero));
		Emulator.await(new Emulator.Condition() {
			public boolean holds() {
				return hero.target == null && hero.command == 0;
			}
		}, "the player to get up and step");
		assertFalse(occupies(chair, hero));
		assertEquals(facing, chair.facing);
		assertTrue(chair.hasFreeSlot());
		assertFalse(chair.isRunning());
	}

	@Test
	public void c_annaOffersHerSocialOptionsAndAnswersAChat() throws Exception {
		final Unit2 anna = Emulator.besideAnna();
		final Unit2 hero = World.getSelfPlayer();
		openOptions(anna);
		short[] list = World.listFront;
		// titled with her name; the chat, not the hug (that needs her to like him: state 3)
		assertEquals(GameController.worldState.getObjIcon(1), list[1]);
		assertEquals(0, row(list, CHAT));
		assertEquals(-1, row(list, 79));
		Emulator.press(Emulator.FIRE);
		Emulator.await(new Emulator.Condition() {
			public boolean holds() {
				return GameController.worldState.getUnitStateOf(1) == 1;
			}
		}, "Anna's answer");
		// she became friendly, says so, and reacts to him
		assertTrue(World.isHudLocked());
		assertEquals("Anna is friendly.", GameUtil.getText(-11).toString());
		assertEquals(REACT, anna.command);
		assertSame(hero, anna.goal);
	}

	@Test
	public void d_sharingAMealUsesUpAMealAndFailsWithoutOne() throws Exception {
		DailyRoutine day = GameController.worldState;
		final Unit2 anna = Emulator.besideAnna();
		shareAMeal(anna);
		final Unit2 hero = World.getSelfPlayer();
		Emulator.await(new Emulator.Condition() {
			public boolean holds() {
				return hero.lastCommand == SHARE_A_MEAL && World.isHudLocked();
			}
		}, "the failure");
		// nothing to share: no reaction
		assertEquals(0, day.getCount(1));
		assertFalse(anna.command == REACT);
		day.addCounter(0, 1);
		day.addCounter(1, 1);
		Emulator.press(Emulator.FIRE);
		shareAMeal(Emulator.besideAnna());
		Emulator.await(new Emulator.Condition() {
			public boolean holds() {
				return GameController.worldState.getCount(1) == 0;
			}
		}, "the meal used up");
		// the snack stays; the one it is shared with keeps the bonus (Unit.giveBonusItem)
		assertEquals(1, day.getCount(0));
		final Unit2 anna2 = World.findPlayerById(1);
		assertTrue(anna2.hasStatus(0x10000));
		Emulator.await(new Emulator.Condition() {
			public boolean holds() {
				return anna2.command == REACT;
			}
		}, "Anna's reaction");
	}

	// ---- helpers

	private static DungeonLevel level() {
		return GameController.stats;
	}

	private static boolean clear(int x, int y) {
		return level().isClearCell(level().encodeX(x), level().encodeY(y));
	}

	private static void shareAMeal(Unit2 anna) throws Exception {
		openOptions(anna);
		int row = row(World.listFront, SHARE_A_MEAL);
		for (int i = 0; i < row; i++)
			Emulator.press(Emulator.DOWN);
		Emulator.press(Emulator.FIRE);
	}

	// the option menu of an object, as the cursor opens it, once no message waits.
	private static void openOptions(Unit object) throws Exception {
		while (World.isHudLocked())
			Emulator.press(Emulator.FIRE);
		World.selectObject(object);
		assertSame(object, World.getActiveActor());
	}

	// the row of command in an option list, -1 if none.
	private static int row(short[] list, int command) {
		for (int i = 0; i < list[0]; i++)
			if (list[5 + i] == GameController.worldState.getBaseId(command))
				return i;
		return -1;
	}

	// the use slot of object that u stands on, -1 if none.
	private static int useSlot(Unit object, Unit2 u) {
		int[] p = new int[2];
		for (int k = 0; k < level().getUseSlotCount(object.typeId); k++) {
			object.getPixelCenter(p, k);
			if (p[0] == u.posX && p[1] == u.posY)
				return k;
		}
		return -1;
	}

	// an object with a free slot whose type offers command (the first of them).
	private static Unit freeObjectOffering(int command) {
		Unit[] all = World.getAllObjects();
		short[] commands = new short[20];
		for (int i = 0; i < all.length; i++) {
			if (all[i] instanceof Unit2 || !all[i].hasFreeSlot())
				continue;
			int n = level().collectActions(all[i].typeId, commands);
			for (int k = 0; k < n; k++)
				if (commands[k] == command)
					return all[i];
		}
		throw new AssertionError("no free object offers " + command);
	}

	// the seat draws u (Unit.addTarget) between its body and its overlay.
	private static boolean occupies(Unit seat, Unit2 u) throws Exception {
		java.lang.reflect.Field first = Unit.class.getDeclaredField("firstTarget");
		java.lang.reflect.Field second = Unit.class.getDeclaredField("secondTarget");
		first.setAccessible(true);
		second.setAccessible(true);
		return first.get(seat) == u || second.get(seat) == u;
	}

	// an arrow whose cell (right +x, down +y, left -x, up -y) the player can step on.
	private static int clearArrow(Unit2 hero) {
		int[] keys = { Emulator.RIGHT, Emulator.DOWN, Emulator.LEFT, Emulator.UP };
		int[] dx = { 1, 0, -1, 0 };
		int[] dy = { 0, 1, 0, -1 };
		for (int d = 0; d < 4; d++) {
			int x = Emulator.cellX(hero) + dx[d], y = Emulator.cellY(hero) + dy[d];
			if (clear(x, y) && !World.isOccupied(0, level().encodeX(x), level().encodeY(y)))
				return keys[d];
		}
		throw new AssertionError("the player is shut in");
	}
}
