package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The career: the cafe kitchen (type 30, route 0's workplace) offers the job (command 35, stage
 * 31) and, at the shift's start, going to work (command 36, stage 29); the shift pays, a chance
 * event's answer has its outcome, ten shifts make a promotion due, and missed shifts lose the job.
 * One new game in the cafe runs through the tests in name order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CareerTest {
	private static final int TAKE_THE_JOB = 35, GO_TO_WORK = 36, KIND_PROMOTION = 3, KIND_EVENT = 7;
	private static DailyRoutine d;
	private static Unit kitchen;

	@BeforeClass
	public static void boot() throws Exception {
		Emulator.start();
		Emulator.newGame();
		d = GameController.worldState;
		// into the cafe, as its door (command 171) goes
		GameController.setSubState(4);
		World.selectAndWait(0, 5);
		Emulator.waitFor(new Emulator.Condition() {
			public boolean holds() {
				return World.currentScene() == 4 && StateController.state == 0 && World.mode == 0;
			}
		}, "the cafe");
		kitchen = World.findObjectByType(30);
	}

	@Test
	public void a_theKitchenOffersTheJobAndTakingItNamesTheFirstShift() throws Exception {
		assertEquals(-1, d.getObjRank(0));
		choose(TAKE_THE_JOB);
		Emulator.waitFor(new Emulator.Condition() {
			public boolean holds() {
				return messageKind() == 6;
			}
		}, "the job offer");
		// accepted: route 0 at tier 0, its first shift on Tuesday (the day it is taken is off)
		Emulator.press(Emulator.FIRE);
		assertEquals(0, d.getObjRank(0));
		assertEquals(0, d.getObjTier(0));
		assertTrue(World.isHudLocked());
		assertEquals(1, d.dayOf(d.nextTimeFor(0, d.minuteOfDay)));
		// the job's own workplace no longer offers it, nor going to work outside the shift's time
		assertEquals(-1, options().indexOf(" " + TAKE_THE_JOB + " "));
		assertEquals(-1, options().indexOf(" " + GO_TO_WORK + " "));
	}

	@Test
	public void b_goingToWorkAtTheShiftsStartJumpsToItsEndAndPays() throws Exception {
		beforeNextShift();
		int money = d.deadlineA;
		work();
		assertEquals(money + 40, d.deadlineA);
		assertFalse(World.getSelfPlayer().isSpecial());
	}

	@Test
	public void c_aChanceEventsAnswerHasItsOutcome() throws Exception {
		answer();
		int money = d.deadlineA;
		// the tip: the first answer (below 50 % progress, A: +1000) keeps it
		World.chanceEvent(1);
		Emulator.waitFor(new Emulator.Condition() {
			public boolean holds() {
				return messageKind() == KIND_EVENT;
			}
		}, "the question");
		Emulator.press(Emulator.FIRE);
		assertEquals(money + 1000, d.deadlineA);
	}

	@Test
	public void d_tenShiftsMakeThePromotionDueAndItIsTaken() throws Exception {
		for (int shift = 2; shift <= 10; shift++) {
			beforeNextShift();
			work();
		}
		answer();
		assertEquals(1, d.getObjTier(0));
		assertTrue(promoted);
	}

	@Test
	public void e_threeMissedShiftsLoseTheJob() throws Exception {
		// from Monday 15:00, promoted: that day's new shift (to 17:00) was worked; Tuesday's and
		// Wednesday's are missed, and Thursday's third strike loses the job
		answer();
		assertEquals(0, d.getDayOfWeek());
		for (int day = 0; day < 3; day++)
			d.tickAll(1440000, false);
		assertEquals(0, d.getObjRank(0));
		d.tickAll(1440000, false);
		assertEquals(-1, d.getObjRank(0));
		assertTrue(World.isHudLocked());
	}

	private static boolean promoted;

	// the clock 15 minutes before the next shift: the kitchen then offers going to work.
	private static void beforeNextShift() throws Exception {
		answer();
		d.tickAll((d.nextTimeFor(0, d.minuteOfDay) - 15 - d.minuteOfDay) * 1000, false);
		assertTrue(options().indexOf(" " + GO_TO_WORK + " ") >= 0);
	}

	// goes to work and waits for the shift's end and its pay.
	private static void work() throws Exception {
		final int end = d.dayStart(d.minuteOfDay) + d.getShiftEnd(0, d.getObjTier(0));
		choose(GO_TO_WORK);
		Emulator.waitFor(new Emulator.Condition() {
			public boolean holds() {
				return d.minuteOfDay == end && World.isHudLocked();
			}
		}, "the shift's end");
	}

	// answers what comes after a shift: a promotion is taken, a chance event gets its first answer
	// (none of them promotes).
	private static void answer() throws Exception {
		for (int i = 0; i < 100 && World.isHudLocked(); i++) {
			promoted |= messageKind() == KIND_PROMOTION;
			Emulator.press(Emulator.FIRE);
		}
	}

	// takes command in the kitchen's option menu.
	private static void choose(int command) throws Exception {
		answer();
		World.selectObject(kitchen);
		short[] list = World.listFront;
		int label = d.getBaseId(command);
		int row = 0;
		while (list[5 + row] != label)
			row++;
		for (int i = 0; i < row; i++)
			Emulator.press(Emulator.DOWN);
		Emulator.press(Emulator.FIRE);
	}

	// the kitchen's options, " 35 36 ".
	private static String options() {
		short[] labels = new short[20], commands = new short[20];
		d.collectOptions(kitchen, labels, commands);
		StringBuffer s = new StringBuffer(" ");
		for (int i = 0; i < commands[0]; i++)
			s.append(commands[5 + i]).append(' ');
		return s.toString();
	}

	// the kind of the message shown or next (World.KIND_...), -1 for none.
	private static int messageKind() {
		try {
			java.lang.reflect.Field shown = World.class.getDeclaredField("message");
			java.lang.reflect.Field queue = World.class.getDeclaredField("messages");
			shown.setAccessible(true);
			queue.setAccessible(true);
			Object[] message = (Object[]) shown.get(null);
			if (message == null)
				message = ((Object[][]) queue.get(null))[0];
			return message == null ? -1 : ((int[]) message[2])[0];
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}
}
