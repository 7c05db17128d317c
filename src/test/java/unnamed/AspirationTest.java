package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * A new game's choices (the look, the traits, the aspiration), the goals screen of command 111,
 * a character's trait learnt by chatting, and the end of the game with its slot played again. One
 * game, started by the keys in slot 0, runs through the tests in name order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AspirationTest {
	private static final int CHAT = 65, ARMCHAIR = 1, TABLE = 11, BOOKSHELF = 12, BOARD = 210;

	@BeforeClass
	public static void boot() throws Exception {
		Emulator.start();
	}

	@Test
	public void a_aNewGameAsksForTheLookTheTraitsAndTheAspiration() throws Exception {
		DailyRoutine d = GameController.worldState;
		// Play, slot 0, the name A
		press(Emulator.FIRE, Emulator.FIRE, Emulator.FIRE);
		// the look: the body a woman, the head long, Done
		assertEquals(6, GameUtil.menuScreen);
		press(Emulator.FIRE, Emulator.DOWN, Emulator.DOWN, Emulator.FIRE, Emulator.DOWN, Emulator.FIRE);
		// the traits: neat, then sloppy takes its place; four more, the last refused (five at most)
		press(Emulator.FIRE, Emulator.DOWN, Emulator.FIRE);
		for (int i = 0; i < 5; i++)
			press(Emulator.DOWN, Emulator.DOWN, Emulator.FIRE);
		assertEquals(5, d.countFreeObjSlots());
		assertEquals(-1, d.findObjIndexFor(0, 0));
		assertTrue(d.findObjIndexFor(0, 1) != -1);
		assertEquals(-1, d.findObjIndexFor(0, 11));
		// Done, then the second aspiration
		press(Emulator.DOWN, Emulator.DOWN, Emulator.DOWN, Emulator.FIRE, Emulator.DOWN, Emulator.FIRE);
		Emulator.waitFor(new Emulator.Condition() {
			public boolean holds() {
				return World.mode == 0 && World.currentScene() == 0 && StateController.state == 0;
			}
		}, "the game");
		// the choices are in the slot's world record
		d.resetAll();
		GameController.loadWorld();
		assertEquals(1, d.activeIndex);
		assertEquals(1, d.getObjSlot(0, 0));
		assertEquals(1, d.getObjSlot(0, 2));
		assertTrue(d.findObjIndexFor(0, 9) != -1);
	}

	@Test
	public void b_theGoalsBoardListsTheAspirationsGoalsAndUsingItIsOne() throws Exception {
		DailyRoutine d = GameController.worldState;
		World.getSelfPlayer().order(111, World.findObjectByType(BOARD), 0, 0);
		awaitMessage("Homebody");
		assertEquals("[ ] Relax in the armchair\n[ ] Read a book\n[ ] Sit at the table\n[ ] Check your goals\n[ ] Get to know someone", Emulator.messageText());
		// the board's first use (its menu bit 3) reaches goal 17, the fourth of the aspiration
		Emulator.waitFor(new Emulator.Condition() {
			public boolean holds() {
				return GameController.isCompleted(17);
			}
		}, "goal 17");
		assertTrue(d.isBitSet(3));
		// with no aspiration the screen lists them and fire chooses one
		answerAll();
		d.setActiveIndex(-1);
		World.selectSecond();
		assertEquals(3300, World.listFront[1]);
		assertEquals(d.getAspirationName(1), World.listFront[6]);
		press(Emulator.DOWN, Emulator.FIRE);
		assertEquals(1, d.activeIndex);
		awaitMessage("Aspiration: Homebody");
		answerAll();
	}

	@Test
	public void c_annasTraitIsLearntAtTheThirdChat() throws Exception {
		DailyRoutine d = GameController.worldState;
		int[] out = new int[3];
		d.resolveAction(out, 0, 1, CHAT);
		d.resolveAction(out, 0, 1, CHAT);
		assertFalse(d.isObjReady(1, 6));
		d.resolveAction(out, 0, 1, CHAT);
		assertTrue(d.isObjReady(1, 6));
		// she has a category (0x8): a goal of the aspiration
		assertTrue(GameController.isCompleted(31));
		answerAll();
		// her menu says it
		World.selectObject(World.findPlayerById(1));
		assertEquals("Anna: Cheerful", GameUtil.getText(World.listFront[1]).toString());
		Emulator.press(Emulator.SOFT_RIGHT);
	}

	@Test
	public void d_theLastGoalEndsTheGameAndTheFinishedSlotIsPlayedAgain() throws Exception {
		final DailyRoutine d = GameController.worldState;
		World.markMilestone(ARMCHAIR);
		World.markMilestone(BOOKSHELF);
		World.markMilestone(TABLE);
		// the goals, the reward, the end: then the main menu
		awaitMessage("Reward: Homebody");
		Emulator.waitFor(new Emulator.Condition() {
			public boolean holds() {
				if (World.isHudLocked())
					press(Emulator.FIRE);
				return World.mode == 1;
			}
		}, "the main menu");
		assertTrue(d.ended);
		assertEquals(5 * 100 / 7, GameController.progressPercent());
		assertTrue(GameController.isSlotFinished(0));
		// Play, slot 0: the world again, no longer ended, its goals to be unlocked anew
		press(Emulator.FIRE, Emulator.FIRE);
		Emulator.waitFor(new Emulator.Condition() {
			public boolean holds() {
				return World.mode == 0 && StateController.state == 0;
			}
		}, "the game again");
		assertFalse(d.ended);
		assertFalse(GameController.isUnlocked(14));
		assertTrue(GameController.isSlotFinished(0));
	}

	// ---- helpers

	private static void press(int... keys) {
		try {
			for (int i = 0; i < keys.length; i++)
				Emulator.press(keys[i]);
		} catch (InterruptedException ex) {
			throw new RuntimeException(ex);
		}
	}

	// the message shown: {title, lines}, or null.
	private static Object[] shown() throws Exception {
		java.lang.reflect.Field f = World.class.getDeclaredField("message");
		f.setAccessible(true);
		return (Object[]) f.get(null);
	}

	// answers the messages until the one titled title shows.
	private static void awaitMessage(final String title) throws Exception {
		Emulator.waitFor(new Emulator.Condition() {
			public boolean holds() {
				try {
					Object[] m = shown();
					if (m != null && m[0] != null && title.equals(m[0].toString()))
						return true;
					if (m != null)
						press(Emulator.FIRE);
					return false;
				} catch (Exception ex) {
					throw new RuntimeException(ex);
				}
			}
		}, title);
	}

	private static void answerAll() throws Exception {
		Emulator.frames(3);
		while (World.isHudLocked())
			Emulator.press(Emulator.FIRE);
	}
}
