package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Travel between areas: home's door (command 170) leads out to the street and the home's gate there
 * (command 184) back, each through the loading screen; the world record keeps the area. The player
 * walks and takes the options by the keys.
 */
public class TravelTest {

	@BeforeClass
	public static void boot() throws Exception {
		Emulator.start();
	}

	@Test
	public void thePlayerGoesOutAndBackThroughTheLoadingAndTheRecordKeepsTheArea() throws Exception {
		// a new game at home, the day's first notice answered
		Emulator.newGame();
		Emulator.awaitNotice();
		Emulator.press(Emulator.FIRE);
		assertEquals(0, World.currentScene());

		// out through the door, from the cell behind it (the door at a corner of the player's cell):
		// it loads in ui mode 1, and the player comes out at the home's gate
		Unit door = objectFor(170);
		int leftX = slotX(door), leftY = slotY(door);
		walkTo(leftX - 1, leftY);
		use(1);
		assertEquals(8, World.currentScene());
		assertEquals(0, World.mode);
		Unit gate = objectFor(184);
		assertEquals(slotX(gate), Emulator.cellX(World.getSelfPlayer()));
		assertEquals(slotY(gate), Emulator.cellY(World.getSelfPlayer()));

		// to the main menu (the world is saved) and the slot's game again: the street
		GameUtil.returnToMainMenu();
		GameController.loadWorld();
		Emulator.startGame();
		assertEquals(8, World.currentScene());

		// home through the gate, in ui mode 0: the player is where he left
		gate = objectFor(184);
		walkTo(slotX(gate), slotY(gate));
		use(0);
		assertEquals(0, World.currentScene());
		assertEquals(leftX, Emulator.cellX(World.getSelfPlayer()));
		assertEquals(leftY, Emulator.cellY(World.getSelfPlayer()));
	}

	// the object on stage that offers command.
	private static Unit objectFor(int command) {
		Unit[] all = World.getAllObjects();
		short[] commands = new short[20];
		for (int i = 0; i < all.length; i++)
			if (!(all[i] instanceof Unit2) && GameController.stats.collectActions(all[i].typeId, commands) == 1 && commands[0] == command)
				return all[i];
		throw new AssertionError("no object offers " + command);
	}

	// walks by the arrows to cell x,y: down or up first, then left or right, and left or right after
	// a blocked step down or up; a blocked step is tried again.
	private static void walkTo(int x, int y) throws InterruptedException {
		Unit hero = World.getSelfPlayer();
		boolean across = false;
		for (int i = 0; i < 40 && (Emulator.cellX(hero) != x || Emulator.cellY(hero) != y); i++) {
			int dx = x - Emulator.cellX(hero), dy = y - Emulator.cellY(hero);
			boolean down = dy != 0 && (dx == 0 || !across);
			Emulator.press(down ? (dy > 0 ? Emulator.DOWN : Emulator.UP) : dx > 0 ? Emulator.RIGHT : Emulator.LEFT);
			Emulator.frames(15);
			across = down && dy == y - Emulator.cellY(hero);
		}
		assertEquals(x, Emulator.cellX(hero));
		assertEquals(y, Emulator.cellY(hero));
	}

	/**
	 * Fire opens the option menu of the object beside the player and fire again takes its one
	 * option, then waits for the loading transition (seen in ui mode mode) and for its end.
	 */
	private static void use(int mode) throws InterruptedException {
		Emulator.press(Emulator.FIRE);
		SplashCanvas.canvas.keyPressed(Emulator.FIRE);
		SplashCanvas.canvas.keyReleased(Emulator.FIRE);
		// the loading's first ticks (the third loads the area)
		for (int i = 0; i < 15000 && (StateController.state != 1 || StateController.stateTicks == 0); i++)
			Thread.sleep(1);
		assertEquals(1, StateController.state);
		assertEquals(mode, World.mode);
		Emulator.waitFor(new Emulator.Condition() {
			public boolean holds() {
				return StateController.state == 0;
			}
		}, "the area to load");
	}

	private static int slotX(Unit u) {
		return Emulator.cellX(u) + GameController.stats.getSlotOffsetX(u.typeId, 0, u.facing);
	}

	private static int slotY(Unit u) {
		return Emulator.cellY(u) + GameController.stats.getSlotOffsetY(u.typeId, 0, u.facing);
	}
}
