package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The day: DailyRoutine's clock, needs, moods, goals and job, driven through tickAll (1000 of amount
 * is one clock minute) on the tables of resource 88, and its state in the slot's world record.
 */
public class DayTest {
	private DailyRoutine d;

	@BeforeClass
	public static void boot() throws Exception {
		Emulator.start();
	}

	/** A new day from resetAll (14:00 on day 0), with no rest running and no goal bits. */
	@Before
	public void newDay() {
		d = GameController.worldState;
		while (d.isResting())
			d.tickAll(2500, false);
		d.resetAll();
		d.msRemainder = 0;
		GameController.resetUnlocks();
		GameController.clearPending();
		World.allGoalsDone = false;
	}

	@Test
	public void theClockRunsAndTheDayTurns() {
		assertEquals(840, d.minuteOfDay);
		d.tickAll(90500, false);
		assertEquals(930, d.minuteOfDay);
		assertEquals(0, d.getDayOfWeek());
		// ten hours later it is 01:30 of day 1
		d.tickAll(600000, false);
		assertEquals(1530, d.minuteOfDay);
		assertEquals(1, d.getDayOfWeek());
		assertEquals(90, d.getMinuteOfDay());
	}

	@Test
	public void needsDriftAndAnActionRaisesItsOwn() {
		int hunger = d.getBaseValue(0), fun = d.getBaseValue(5);
		// eating (command 8, stage 19) sets hunger's rate to 7 a second; one step is half a second
		d.setValueOffset(0, 7 << 16);
		d.tickAll(501, false);
		assertEquals(hunger + (-3277 + (7 << 16) >> 1), d.getBaseValue(0));
		assertEquals(fun + (-2621 >> 1), d.getBaseValue(5));
		// a one-shot change is clamped to 0..100
		d.adjustBase(5, -200 << 16);
		assertEquals(0, d.getBaseValue(5));
	}

	@Test
	public void aMoodStartsWithItsConditionAndEndsWithIt() {
		d.adjustBase(0, -50 << 16);
		d.tickAll(3000, false);
		assertTrue(d.findSlotIndex(1) != -1);
		// its weight -30 is the mood level
		assertEquals(-30 << 16, d.levelValue);
		d.adjustBase(0, 40 << 16);
		d.tickAll(3000, false);
		assertEquals(-1, d.findSlotIndex(1));
		assertEquals(0, d.levelValue);
	}

	@Test
	public void exhaustionRunsOutIntoTiredness() {
		d.adjustBase(1, -100 << 16);
		d.tickAll(3000, false);
		int k = d.findSlotIndex(5);
		assertTrue(k != -1);
		// tired (4) never starts by itself, though energy is below its 40
		assertEquals(-1, d.findSlotIndex(4));
		// after its 30 minutes with energy still low, exhaustion gives way to tiredness
		d.tickAll(31000, false);
		assertEquals(4, d.getActiveSlot(k));
		assertEquals(-1, d.findSlotIndex(5));
	}

	@Test
	public void aGoalIsOfferedTakenAndReachedAndItsBitIsSaved() {
		d.tickAll(5001, false);
		int goal = d.pendingSlot;
		// one that may be offered: not flagged 0x4
		assertTrue(goal != -1 && (d.getFlagAt(goal) & 0x4) == 0);
		assertTrue(GameController.isUnlocked(goal));
		d.releaseCurrent();
		assertTrue(d.hasAnyTask());
		d.raiseEvent(goal);
		assertTrue(GameController.isCompleted(goal));
		assertFalse(d.hasAnyTask());
		// one of the seven goals
		assertEquals(100 / 7, GameController.progressPercent());
		GameController.saveWorld();
		assertTrue((GameController.unlockedHigh & (1L << goal)) != 0);
	}

	@Test
	public void reachingEveryGoalOfTheModeEndsTheGame() {
		d.setActiveIndex(0);
		// every goal that may be offered (not the aspiration's) was
		for (int k = 0; k < d.getBandCount(); k++)
			if ((d.getFlagAt(k) & 0x4) == 0)
				GameController.setPendingBit(k);
		d.raiseEvent(0);
		assertFalse(World.allGoalsDone);
		// three days without the mood that holds day code 1
		d.tickAll(4321000, false);
		assertTrue(World.allGoalsDone);
		d.finishDay();
		d.resetAll();
		GameController.loadWorld();
		assertTrue(d.ended);
	}

	@Test
	public void aShiftWorkedEndsAtItsEndAndPaysAShiftNotWorkedDoesNot() {
		// taken on day 0 at 14:00; day 1 passes without going to work: no pay
		d.setPick(0, 0);
		int money = d.deadlineA;
		d.tickAll(1440000, false);
		assertEquals(money, d.deadlineA);
		// day 2 at 08:45, the shift worked (09:00-15:00): the clock jumps to its end, rollDelta pays
		d.tickAll((2 * 1440 + 525 - d.minuteOfDay) * 1000, false);
		d.startDay();
		assertEquals(2 * 1440 + 900, d.minuteOfDay);
		assertEquals(40, d.rollDelta());
		assertEquals(money + 40, d.deadlineA);
	}

	@Test
	public void theDaysStateIsTheSameAfterSavingAndLoading() throws Exception {
		d.setPick(0, 0);
		d.adjustBase(0, -50 << 16);
		// hungry: energy drains 1.5 times as fast
		d.tickAll(3000, false);
		int drift = energyStep();
		byte[] before = state();
		GameController.saveWorld();
		d.resetAll();
		GameController.loadWorld();
		assertArrayEquals(before, state());
		assertEquals(drift, energyStep());
	}

	private int energyStep() {
		int energy = d.getBaseValue(1);
		d.tickAll(501, false);
		return d.getBaseValue(1) - energy;
	}

	private byte[] state() throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		d.save(new DataOutputStream(bytes));
		return bytes.toByteArray();
	}
}
