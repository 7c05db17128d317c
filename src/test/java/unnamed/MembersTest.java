package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The first commit's members that the game now goes through: the ground read from its resource by
 * TileLayer, the touch feedback option, the hud's busy mode of a scripted event and the check that
 * the player can pay a command, and an order given while he is busy. No command row of resource 88
 * has stages 55, 57 or 58 yet, or only stage 2, so the tests give a placeholder row those stages.
 */
public class MembersTest {

	@BeforeClass
	public static void boot() throws Exception {
		Emulator.start();
	}

	// a new game at home, the day's first notice (and any after it) answered.
	private static Unit2 newGame() throws Exception {
		Emulator.newGame();
		Emulator.awaitNotice();
		while (World.isHudLocked())
			Emulator.press(Emulator.FIRE);
		return World.getSelfPlayer();
	}

	// the stage list of a command row (resource 88, B14).
	private static void setStages(int command, byte[] stages) throws Exception {
		Field f = DailyRoutine.class.getDeclaredField("triggerBytes");
		f.setAccessible(true);
		((byte[][]) f.get(GameController.worldState))[command] = stages;
	}

	// the player starts command at once, between two frames (its first stage's message is queued
	// there), and the game loop goes on.
	private static void order(final Unit2 hero, final int command) throws Exception {
		Emulator.betweenFrames(new Runnable() {
			public void run() {
				hero.issue(command, null, 0, 0);
			}
		});
		Emulator.frames(15);
	}

	@Test
	public void theViewCentresThePlayerOnTheGroundReadFromTheAreasResource() throws Exception {
		Unit2 hero = newGame();
		// the layer of resource 192 reaches far enough around the home for the view to centre him
		assertEquals(120, GameController.stats.getScreenX(hero.posX, hero.posY) >> 16);
		assertEquals(160, GameController.stats.getScreenY(hero.posX, hero.posY) >> 16);
	}

	@Test
	public void aScrollingGroundIsShownFromItsFirstFrameDownToTheMapsEdge() throws Exception {
		newGame();
		Field f = DungeonLevel.class.getDeclaredField("ground");
		f.setAccessible(true);
		TileLayer ground = (TileLayer) f.get(GameController.stats);
		final TileLayer layer = new TileLayer(ground.width, ground.height, ground.sheet);
		layer.tiles = ground.tiles;
		// the view's lower half lies past the map's last row
		layer.scrollY = ground.height * 8 - 160 << 16;
		layer.setClip(0, 0, 240, 320);
		layer.setScrolling(true);
		final ImageHolder screen = MaskFactory.create(240, 320);
		final CanvasGraphics[] after = new CanvasGraphics[2];
		Emulator.betweenFrames(new Runnable() {
			public void run() {
				CanvasGraphics shown = GameUtil.currentGraphics;
				GameUtil.currentGraphics = GameUtil.target = screen.createGraphics();
				layer.paint();
				after[0] = GameUtil.currentGraphics;
				after[1] = GameUtil.target;
				GameUtil.currentGraphics = GameUtil.target = shown;
			}
		});
		assertSame(after[0], after[1]);
		int[] rgb = new int[240 * 160];
		screen.image.getRGB(rgb, 0, 240, 0, 0, 240, 160);
		int drawn = 0;
		for (int i = 0; i < rgb.length; i++)
			if ((rgb[i] & 0xffffff) != 0xffffff)
				drawn++;
		assertTrue(drawn > 0);
	}

	@Test
	public void theTouchFeedbackOptionTurnsTheSceneBounceOnAndOff() throws Exception {
		newGame();
		// command 96's one feedback call bounces the scene while the option is on (as it starts)
		GameUtil.pulseHud(60);
		assertTrue(GameUtil.hudPulse > 0);
		Emulator.frames(70);
		GameUtil.toggleOption(65);
		assertFalse(GameController.isHapticOn());
		GameUtil.pulseHud(60);
		assertEquals(0, GameUtil.hudPulse);
		GameUtil.toggleOption(65);
	}

	@Test
	public void thePlaceBoughtIsAScriptedEventThatOffersOnlyWaitingUntilItEnds() throws Exception {
		final Unit2 hero = newGame();
		// stage 57 asks to buy the home at its price, stage 58 is the transformation
		setStages(189, new byte[] { 57, 58 });
		GameController.worldState.deadlineA = 1000;
		order(hero, 189);
		Emulator.waitFor(new Emulator.Condition() {
			public boolean holds() {
				return World.isHudLocked();
			}
		}, "the question");
		assertFalse(World.isBlockingEvent());
		Emulator.press(Emulator.FIRE);
		assertEquals(58, hero.kind);
		assertTrue(World.isBlockingEvent());
		// a character offers only waiting (172)
		short[] labels = new short[53], commands = new short[53];
		GameController.worldState.collectOptions(World.findPlayerById(1), labels, commands);
		assertEquals(1, commands[0]);
		assertEquals(172, commands[5]);
		Emulator.waitFor(new Emulator.Condition() {
			public boolean holds() {
				return hero.kind != 58;
			}
		}, "the transformation's end");
		assertFalse(World.isBlockingEvent());
	}

	@Test
	public void aCommandThePlayerCannotPayFailsWithItsMessage() throws Exception {
		Unit2 hero = newGame();
		// command 140 costs 10 at home (getCostFor); stage 55 checks it
		setStages(140, new byte[] { 55 });
		GameController.worldState.deadlineA = 50;
		order(hero, 140);
		Emulator.frames(10);
		assertFalse(World.isHudLocked());
		hero.stop();
		GameController.worldState.deadlineA = 5;
		order(hero, 140);
		Emulator.frames(10);
		assertTrue(World.isHudLocked());
	}

	@Test
	public void anOrderGivenWhileBusyFollowsEvenWhenItEndsAtOnce() throws Exception {
		final Unit2 hero = newGame();
		// stage 2 alone only turns him, so the command ends as it starts
		setStages(189, new byte[] { 2 });
		Emulator.betweenFrames(new Runnable() {
			public void run() {
				// look (command 12) is not interruptible: the order waits for its end
				hero.issue(12, World.findPlayerById(1), 0, 0);
				hero.order(189, null, 0, 0);
			}
		});
		Emulator.await(new Emulator.Condition() {
			public boolean holds() {
				return hero.lastCommand == 189;
			}
		}, "the order to follow the look");
		assertEquals(0, hero.command);
	}
}
