package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Relationships: Mia (unit 2 of resource 88) lives in the street and keeps the hours of route 0
 * tier 0; met there, she is listed by the phone at home, and the invite brings her to the arrival
 * spot; her state and progress show while she is in focus; a close friend comes by herself. One
 * game, from Monday 14:00, runs through the tests in name order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RelationshipTest {
	private static final int MIA = 2, CHAT = 65, INVITE = 57, GOODBYE = 101;

	@BeforeClass
	public static void boot() throws Exception {
		Emulator.start();
		Emulator.newGame();
		travel(8, -1, -1);
	}

	@Test
	public void a_herHoursTakeHerAwayFromTheStreetAndBringHerBack() throws Exception {
		assertNotNull(World.findPlayerById(MIA));
		// 15:00, her hours end: she goes, and the street loaded again has no place for her
		clock(14 * 60 + 59);
		Emulator.await(new Emulator.Condition() {
			public boolean holds() {
				return World.findPlayerById(MIA) == null;
			}
		}, "Mia to go");
		travel(8, -1, -1);
		assertNull(World.findPlayerById(MIA));
		// 22:00 she is back, where the player came in
		clock(21 * 60 + 59);
		Emulator.await(new Emulator.Condition() {
			public boolean holds() {
				return World.findPlayerById(MIA) != null;
			}
		}, "Mia to come back");
	}

	@Test
	public void b_herStateAndProgressShowWhileSheIsInFocus() throws Exception {
		chat();
		Emulator.await(new Emulator.Condition() {
			public boolean holds() {
				return toasts().indexOf("Mia: Friendly. Met 1, friends 0.") >= 0;
			}
		}, "her state");
		chat();
		Emulator.await(new Emulator.Condition() {
			public boolean holds() {
				return toasts().indexOf("Mia: Friendly (33% to Friend). Met 1, friends 0.") >= 0;
			}
		}, "her progress");
	}

	@Test
	public void c_thePhoneAtHomeListsHerAndTheInviteBringsHerToTheArrivalSpot() throws Exception {
		travel(0, -1, -1);
		assertNull(World.findPlayerById(MIA));
		// needs met, so that no mood sends the player elsewhere during the call
		for (int need = 0; need < 6; need++)
			GameController.worldState.adjustBase(need, 100 << 16);
		Unit phone = World.findObjectByType(220);
		World.selectObject(phone);
		assertEquals(GameController.worldState.getBaseId(INVITE), World.listFront[5]);
		Emulator.press(Emulator.FIRE);
		// the people met and not here, headed by the row: Mia
		assertEquals(GameController.worldState.getBaseId(INVITE), World.listFront[1]);
		assertEquals(1, World.listFront[0]);
		assertEquals(GameController.worldState.getObjIcon(MIA), World.listFront[5]);
		Emulator.press(Emulator.FIRE);
		assertEquals(INVITE, World.getSelfPlayer().command);
		// once the call ends she is at the door: on the arrival spot's use slot, waiting there
		Emulator.waitFor(new Emulator.Condition() {
			public boolean holds() {
				return World.findPlayerById(MIA) != null;
			}
		}, "Mia to arrive");
		seeMessage("Mia is at the door.");
		Unit2 mia = World.findPlayerById(MIA);
		Unit spot = World.findObjectByType(15);
		assertEquals(Emulator.cellX(spot) + 1, Emulator.cellX(mia));
		assertEquals(Emulator.cellY(spot), Emulator.cellY(mia));
		assertTrue(mia.isCharging());
		assertEquals(0, GameController.worldState.getObjGroup(MIA));
	}

	@Test
	public void d_aCloseFriendComesByHerself() throws Exception {
		final DailyRoutine day = GameController.worldState;
		// she becomes a close friend (three more chats' ends, DailyRoutine.resolveAction), then the
		// player's goodbye ends (Unit2.triggerEvent, as a paired command's end calls it) and she goes
		Emulator.betweenFrames(new Runnable() {
			public void run() {
				for (int i = 0; i < 3; i++)
					day.resolveAction(new int[3], 0, MIA, CHAT);
				World.findPlayerById(MIA).triggerEvent(GOODBYE, World.getSelfPlayer());
			}
		});
		assertEquals(5, day.getUnitStateOf(MIA));
		Emulator.await(new Emulator.Condition() {
			public boolean holds() {
				return World.findPlayerById(MIA) == null;
			}
		}, "Mia to leave");
		assertFalse(day.hasUnitFlag(MIA, 2));
		// at a full hour, some hour, she comes to the arrival spot again; what else shows is
		// answered while she has not come (her message stays)
		for (int i = 0; i < 80 && World.findPlayerById(MIA) == null; i++) {
			if (World.isHudLocked()) {
				Emulator.press(Emulator.FIRE);
				continue;
			}
			clock(day.minuteOfDay % 1440 / 60 * 60 + 59);
			Emulator.waitFor(new Emulator.Condition() {
				public boolean holds() {
					return day.minuteOfDay % 60 != 59 || World.isHudLocked();
				}
			}, "the hour");
			// the frame that moved the clock has done its arrivals
			Emulator.frames(3);
		}
		seeMessage("Mia is at the door.");
		assertTrue(World.findPlayerById(MIA).isCharging());
	}

	/** Loads area as the doors do (or as the slot's game starts, at cell x,y, unless x is -1), and waits for it. */
	private static void travel(final int area, int x, int y) throws Exception {
		while (World.isHudLocked())
			Emulator.press(Emulator.FIRE);
		GameController.setSubState(area);
		if (x >= 0) {
			GameController.mapId = GameController.stats.encodeX(x);
			GameController.mapWidth = GameController.stats.encodeY(y);
		}
		World.selectAndWait(x >= 0 ? 1 : 0, -1);
		Emulator.waitFor(new Emulator.Condition() {
			public boolean holds() {
				return StateController.state == 0 && World.currentScene() == area && World.getSelfPlayer() != null;
			}
		}, "the area");
	}

	/** Sets the clock (later the same day) once no message holds it. */
	private static void clock(int minute) throws Exception {
		while (World.isHudLocked())
			Emulator.press(Emulator.FIRE);
		DailyRoutine day = GameController.worldState;
		day.minuteOfDay = day.dayStart(day.minuteOfDay) + minute;
	}

	/**
	 * The player chats with Mia (her first option) and the exchange ends: the street again, the
	 * player where she comes in right beside him (the first clear cell around him, from x - 1, y - 1).
	 */
	private static void chat() throws Exception {
		DungeonLevel level = GameController.stats;
		search: for (int y = 1; y < 20; y++)
			for (int x = 1; x < 20; x++)
				if (level.isClearCell(level.encodeX(x), level.encodeY(y)) && !level.isClearCell(level.encodeX(x - 1), level.encodeY(y - 1))
						&& level.isClearCell(level.encodeX(x - 1), level.encodeY(y))) {
					travel(8, x, y);
					assertEquals(x - 1, Emulator.cellX(World.findPlayerById(MIA)));
					break search;
				}
		World.selectObject(World.findPlayerById(MIA));
		assertEquals(GameController.worldState.getBaseId(CHAT), World.listFront[5]);
		Emulator.press(Emulator.FIRE);
		final Unit2 hero = World.getSelfPlayer();
		Emulator.await(new Emulator.Condition() {
			public boolean holds() {
				return hero.lastCommand == CHAT && hero.command == 0;
			}
		}, "the chat");
	}

	/** The short messages shown. */
	private static String toasts() {
		try {
			java.lang.reflect.Field f = World.class.getDeclaredField("toasts");
			f.setAccessible(true);
			StringBuffer all = new StringBuffer();
			Object[] toasts = (Object[]) f.get(null);
			for (int i = 0; i < toasts.length; i++)
				for (int k = 0; toasts[i] != null && k < ((Object[]) toasts[i]).length; k++)
					all.append(((Object[]) toasts[i])[k]).append(k + 1 < ((Object[]) toasts[i]).length ? " " : "\n");
			return all.toString();
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
	}

	/** Waits until a message with text shows, answering the others. */
	private static void seeMessage(String text) throws Exception {
		java.lang.reflect.Field f = World.class.getDeclaredField("message");
		f.setAccessible(true);
		for (int i = 0; i < 300; i++) {
			Object[] m = (Object[]) f.get(null);
			if (m != null && ((Object[]) m[1])[0].toString().equals(text))
				return;
			if (m != null)
				Emulator.press(Emulator.FIRE);
			else
				Thread.sleep(50);
		}
		throw new AssertionError("no message " + text);
	}

}
