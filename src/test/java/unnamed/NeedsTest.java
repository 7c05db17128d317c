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
 * The needs met in play: the objects at home (resource 92's slots 5..9) raise their needs through
 * their commands' stages, the needs screen (the right soft key) shows the needs, the mood and the
 * day, the moods follow the needs, the bed passes the night, and a bladder left to run out ends in
 * the accident. One game runs through the tests in name order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class NeedsTest {
	private static final int HUNGER = 0, ENERGY = 1, BLADDER = 2, HYGIENE = 3, FUN = 5;
	private static final int EAT = 8, PLAY = 9, SLEEP = 27, SHOWER = 29, TOILET = 134;

	@BeforeClass
	public static void boot() throws Exception {
		Emulator.start();
		Emulator.newGame();
	}

	@Test
	public void a_eachObjectAtHomeRaisesItsNeed() throws Exception {
		use(EAT, HUNGER);
		use(SHOWER, HYGIENE);
		use(TOILET, BLADDER);
		use(PLAY, FUN);
	}

	@Test
	public void b_theNeedsScreenShowsTheNeedsTheMoodAndTheDay() throws Exception {
		DailyRoutine day = GameController.worldState;
		// half a unit above a whole one, so that a drift step does not change what is shown; the moods settle
		offClock(HUNGER, 90 << 16 | 0x8000);
		offClock(FUN, 40 << 16 | 0x8000);
		Emulator.frames(100);
		answerMessages();
		Emulator.press(Emulator.SOFT_RIGHT);
		String screen = Emulator.messageText();
		assertTrue(screen, screen.startsWith("Hunger 90\n"));
		assertTrue(screen, screen.indexOf("\nFun 40\n") > 0);
		assertTrue(screen, screen.indexOf("Mood: " + GameUtil.getText(day.tierIcon()) + " (" + (day.levelValue >> 16) + ")") > 0);
		assertTrue(screen, screen.endsWith("Day 1"));
		// the same key closes it
		Emulator.press(Emulator.SOFT_RIGHT);
		assertFalse(World.isHudLocked());
	}

	@Test
	public void c_theMoodFollowsTheNeeds() throws Exception {
		final DailyRoutine day = GameController.worldState;
		offClock(HYGIENE, 10 << 16);
		Emulator.await(new Emulator.Condition() {
			public boolean holds() {
				return day.findSlotIndex(9) != -1;
			}
		}, "the smelly mood");
		assertEquals(360, day.tierIcon());
		answerMessages();
		Emulator.press(Emulator.SOFT_RIGHT);
		String screen = Emulator.messageText();
		assertTrue(screen, screen.indexOf("Mood: Uncomfortable (-30)\n") > 0 && screen.indexOf("Smelly") > 0);
		Emulator.press(Emulator.SOFT_RIGHT);
		// a shower ends it; clean and full (eaten in a_), the level is above 75 and the idle player cheers
		use(SHOWER, HYGIENE);
		final Unit2 hero = World.getSelfPlayer();
		Emulator.await(new Emulator.Condition() {
			public boolean holds() {
				return hero.command == 5;
			}
		}, "the player to cheer");
		assertEquals(-1, day.findSlotIndex(9));
		assertEquals(80 << 16, day.levelValue);
		assertEquals(352, day.tierIcon());
	}

	@Test
	public void d_sleepingInTheBedPassesTheNightToTheMorning() throws Exception {
		final DailyRoutine day = GameController.worldState;
		// 23:00, energy 20: he sleeps (1 - 0.2) x 600 minutes, until 07:00
		Emulator.betweenFrames(new Runnable() {
			public void run() {
				day.tickAll((1380 - day.minuteOfDay) * 1000, false);
				day.adjustBase(ENERGY, (20 << 16) - day.getBaseValue(ENERGY));
			}
		});
		final int evening = day.minuteOfDay;
		order(SLEEP);
		Emulator.await(new Emulator.Condition() {
			public boolean holds() {
				return day.minuteOfDay >= evening + 400;
			}
		}, "the night to pass");
		assertEquals(7, day.getMinuteOfDay() / 60);
		assertEquals(100 << 16, day.getBaseValue(ENERGY));
		assertFalse(GameUtil.isAutoRun());
		// he wakes and gets up
		final Unit2 hero = World.getSelfPlayer();
		Emulator.await(new Emulator.Condition() {
			public boolean holds() {
				return hero.command == 0;
			}
		}, "the player to get up");
	}

	@Test
	public void e_aDesperatePlayerHurriesToTheToilet() throws Exception {
		final DailyRoutine day = GameController.worldState;
		final Unit2 hero = World.getSelfPlayer();
		offClock(BLADDER, 0);
		Emulator.await(new Emulator.Condition() {
			public boolean holds() {
				return hero.command == 3 && hero.goal != null && hero.goal.typeId == 103;
			}
		}, "the player to hurry to the toilet");
		// (the rest that follows the mood's start may take some of the toilet's 2 s)
		Emulator.await(new Emulator.Condition() {
			public boolean holds() {
				return hero.lastCommand == 3 && day.findSlotIndex(10) == -1;
			}
		}, "the toilet to be used");
		assertTrue(day.getBaseValue(BLADDER) > 5 << 16);
	}

	@Test
	public void f_aBladderLeftToRunOutEndsInTheAccident() throws Exception {
		final DailyRoutine day = GameController.worldState;
		final Unit2 hero = World.getSelfPlayer();
		// busy at the console, he does not hurry to the toilet
		order(PLAY);
		offClock(BLADDER, 0);
		Emulator.await(new Emulator.Condition() {
			public boolean holds() {
				return day.findSlotIndex(10) != -1;
			}
		}, "the desperate mood");
		// its 30 minutes run out (the rest that follows a mood's start first)
		Emulator.betweenFrames(new Runnable() {
			public void run() {
				for (int i = 0; i < 5 && day.findSlotIndex(10) != -1; i++)
					day.tickAll(31000, false);
			}
		});
		assertEquals(-1, day.findSlotIndex(10));
		assertTrue(day.getBaseValue(BLADDER) >= 49 << 16);
		Emulator.await(new Emulator.Condition() {
			public boolean holds() {
				return hero.lastCommand == 4;
			}
		}, "the accident");
		assertEquals(0, day.getBaseValue(HYGIENE));
		Unit puddle = World.findObjectByType(7);
		assertNotNull(puddle);
		assertEquals(Emulator.cellX(hero), Emulator.cellX(puddle));
		assertEquals(Emulator.cellY(hero), Emulator.cellY(puddle));
	}

	@Test
	public void g_leavingAnAreaClearsTheRound() throws Exception {
		DailyRoutine day = GameController.worldState;
		day.addUnitFlag(0, 1);
		order(170);
		Emulator.await(new Emulator.Condition() {
			public boolean holds() {
				return World.currentScene() == 8 && StateController.state == 0;
			}
		}, "the street");
		assertFalse(day.hasUnitFlag(0, 1));
	}

	// ---- helpers

	/** Orders command on the object at home that offers it, through its option menu (again if a message took the keys). */
	private static void order(int command) throws Exception {
		Unit object = objectOffering(command);
		for (int tries = 0; tries < 3 && World.getSelfPlayer().command != command; tries++) {
			answerMessages();
			World.selectObject(object);
			short[] list = World.listFront;
			for (int i = 0; i < list[0] && list[5 + i] != GameController.worldState.getBaseId(command); i++)
				Emulator.press(Emulator.DOWN);
			Emulator.press(Emulator.FIRE);
		}
		assertEquals(command, World.getSelfPlayer().command);
	}

	/** Uses the object offering command to its end: need is higher than before. */
	private static void use(final int command, int need) throws Exception {
		int before = GameController.worldState.getBaseValue(need);
		order(command);
		final Unit2 hero = World.getSelfPlayer();
		Emulator.await(new Emulator.Condition() {
			public boolean holds() {
				return hero.lastCommand == command && hero.command == 0;
			}
		}, "command " + command + " to end");
		assertTrue(GameController.worldState.getBaseValue(need) > before + (10 << 16));
	}

	private static Unit objectOffering(int command) {
		Unit[] all = World.getAllObjects();
		short[] commands = new short[20];
		for (int i = 0; i < all.length; i++) {
			if (all[i] instanceof Unit2)
				continue;
			int n = GameController.stats.collectActions(all[i].typeId, commands);
			for (int k = 0; k < n; k++)
				if (commands[k] == command)
					return all[i];
		}
		throw new AssertionError("nothing offers " + command);
	}

	/** Sets need to value (16.16) with the game loop held. */
	private static void offClock(final int need, final int value) throws Exception {
		Emulator.betweenFrames(new Runnable() {
			public void run() {
				DailyRoutine day = GameController.worldState;
				day.adjustBase(need, value - day.getBaseValue(need));
			}
		});
	}

	private static void answerMessages() throws Exception {
		while (World.isHudLocked())
			Emulator.press(Emulator.FIRE);
	}
}
