package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Skills, items and a character's request, played at home: the stove (resource 92's slot 13)
 * raises the cooking skill, which the needs screen shows; the plants (slots 14, 15) give tomatoes
 * and carrots, and the stove's Cook lists them and uses up the chosen one's recipe; Anna asks for a
 * back rub, gets it and thanks the player with money. One game runs through the tests in name order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SkillsTest {
	private static final int COOKING = 0, TOMATO = 8, CARROT = 9, ANNA = 1, EVENT = 3;
	private static final int PRACTISE = 43, HARVEST = 45, THANKS = 47, CHAT = 65, BACK_RUB = 96, COOK = 141;

	@BeforeClass
	public static void boot() throws Exception {
		Emulator.start();
		Emulator.newGame();
	}

	@Test
	public void a_practisingAtTheStoveRaisesCookingOnTheNeedsScreen() throws Exception {
		DailyRoutine day = GameController.worldState;
		run(PRACTISE, World.findObjectByType(200), -1);
		assertEquals(0, day.progressLevel(COOKING));
		run(PRACTISE, World.findObjectByType(200), -1);
		assertEquals(1, day.progressLevel(COOKING));
		Emulator.await(new Emulator.Condition() {
			public boolean holds() {
				return !World.isHudLocked();
			}
		}, "the messages to be read");
		Emulator.press(Emulator.SOFT_RIGHT);
		assertTrue(Emulator.messageText(), Emulator.messageText().indexOf("\nCooking 1 (novice)\nFitness 0 (untrained)\n") > 0);
		Emulator.press(Emulator.SOFT_RIGHT);
	}

	@Test
	public void b_aHarvestGivesItemsThatTheChosenRecipeUsesUp() throws Exception {
		DailyRoutine day = GameController.worldState;
		Unit stove = World.findObjectByType(200);
		run(HARVEST, World.findObjectByType(17), -1);
		assertEquals(8, day.getCount(TOMATO));
		// the tomato's recipe takes a carrot too: none, nothing is used up
		run(COOK, stove, 0);
		assertEquals(8, day.getCount(TOMATO));
		run(HARVEST, World.findObjectByType(20), -1);
		assertEquals(8, day.getCount(CARROT));
		// Cook lists what is held, and the second, the carrot, is cooked: its recipe is one carrot
		run(COOK, stove, 1);
		assertEquals(8, day.getCount(TOMATO));
		assertEquals(7, day.getCount(CARROT));
		run(COOK, stove, 0);
		assertEquals(7, day.getCount(TOMATO));
		assertEquals(6, day.getCount(CARROT));
	}

	@Test
	public void c_annaAsksHerRequestIsMetAndFulfilledWithItsReward() throws Exception {
		DailyRoutine day = GameController.worldState;
		// requests come once the game's goals are 70 % reached
		for (int goal = 0; goal < 64; goal++)
			GameController.complete(goal);
		// the first chat makes her friendly (a change of state: no request), in the next she asks
		run(CHAT, Emulator.besideAnna(), -1);
		assertEquals(-1, assigned());
		run(CHAT, Emulator.besideAnna(), -1);
		assertEquals(ANNA, assigned());
		assertEquals(-1, row(Emulator.besideAnna(), THANKS));
		run(BACK_RUB, Emulator.besideAnna(), -1);
		int money = day.deadlineA;
		Unit2 anna = Emulator.besideAnna();
		assertTrue(row(anna, THANKS) >= 0);
		run(THANKS, anna, -1);
		assertEquals(money + 50, day.deadlineA);
		assertEquals(-1, assigned());
	}

	// ---- helpers

	/**
	 * The player does command on object through its option menu (its item list's row item, unless
	 * -1), the needs filled first, and it ends.
	 */
	private static void run(final int command, Unit object, int item) throws Exception {
		final Unit2 hero = World.getSelfPlayer();
		for (int tries = 0; tries < 3 && hero.command != command; tries++) {
			for (int need = 0; need < 6; need++)
				GameController.worldState.adjustBase(need, 100 << 16);
			Emulator.await(new Emulator.Condition() {
				public boolean holds() {
					return !World.isHudLocked() && hero.command == 0;
				}
			}, "the player to be free");
			World.selectObject(object);
			short[] list = World.listFront;
			for (int i = 0; i < list[0] && list[5 + i] != GameController.worldState.getBaseId(command); i++)
				Emulator.press(Emulator.DOWN);
			Emulator.press(Emulator.FIRE);
			for (int i = 0; i < item; i++)
				Emulator.press(Emulator.DOWN);
			if (item >= 0)
				Emulator.press(Emulator.FIRE);
		}
		assertEquals(command, hero.command);
		Emulator.await(new Emulator.Condition() {
			public boolean holds() {
				return hero.lastCommand == command && hero.command == 0;
			}
		}, "command " + command + " to end");
	}

	/** The row of command in the option menu of object, -1 if none. */
	private static int row(Unit object, int command) throws Exception {
		World.selectObject(object);
		short[] list = World.listFront;
		Emulator.press(Emulator.SOFT_RIGHT);
		for (int i = 0; i < list[0]; i++)
			if (list[5 + i] == GameController.worldState.getBaseId(command))
				return i;
		return -1;
	}

	/** The unit that holds Anna's event, -1 none. */
	private static int assigned() throws Exception {
		java.lang.reflect.Field f = DailyRoutine.class.getDeclaredField("assignedTo");
		f.setAccessible(true);
		return ((byte[]) f.get(GameController.worldState))[EVENT];
	}
}
