package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The level (GameController.stats): its tables from resource 91, built at stage 8; the maps (res 92,
 * 93) with their objects, cells and projection; paths; the slot table in the slot's world record.
 */
public class LevelTest {
	private static DungeonLevel level;

	@BeforeClass
	public static void boot() throws Exception {
		Emulator.start();
		level = GameController.stats;
	}

	// the home map again, and the default slot tables in the slot's world record.
	@AfterClass
	public static void restore() {
		level.loadMap(0);
		level.loadPaths();
		GameController.saveWorld();
	}

	// the map's objects as World.createObject makes them: set up, footprint marked.
	private static Unit[] placeObjects(int map) {
		level.loadMap(map);
		level.loadPaths();
		Unit[] objects = new Unit[level.objectKinds.length];
		for (int i = 0; i < objects.length; i++) {
			if (level.objectKinds[i] == -1)
				continue;
			objects[i] = new Unit();
			objects[i].setupUnit(level.objectKinds[i], level.objectX[i], level.objectY[i], level.objectFacing[i], i);
			objects[i].updateFootprint(true);
		}
		return objects;
	}

	@Test
	public void theTablesOfResource91AreReadAtStage8() {
		// DailyRoutine (stage 9) sized its counts by the item table: item 31 exists
		assertTrue(level.itemCount() >= 32);
		GameController.worldState.addCounter(31, 1);
		assertEquals(1, GameController.worldState.getCount(31));
		GameController.worldState.addCounter(31, -1);
		// a type row read in order: name, footprint, use slots, commands (88 row 1 = use)
		assertEquals("Table", GameUtil.getText(level.getTypeName(11)).toString());
		assertEquals(2, level.getTileWidth(11));
		assertEquals(4, level.getUseSlotCount(11));
		short[] commands = new short[20];
		assertEquals(1, level.collectActions(11, commands));
		assertEquals(1, commands[0]);
		// the hero's standing pose has a drawn animation for every facing
		for (int f = 0; f < 4; f++)
			assertTrue(GameUtil.getFrameWidth(level.getFacingImage(level.getPose(0, 0, false), f), 0) < 240);
		assertEquals("Meal", GameUtil.getText(level.itemName(1)).toString());
		assertEquals(2, level.partCount(1));
	}

	@Test
	public void useSlotsTurnWithTheObjectAndStayBesideItsFootprint() {
		for (int f = 0; f < 4; f++) {
			int w = f % 2 == 0 ? 2 : 1, h = f % 2 == 0 ? 1 : 2;
			for (int s = 0; s < level.getUseSlotCount(11); s++) {
				int dx = level.getSlotOffsetX(11, s, f), dy = level.getSlotOffsetY(11, s, f);
				// the footprint is x - w + 1..x, y - h + 1..y: the slot is outside it, one step away
				int ox = dx > 0 ? dx : dx < 1 - w ? 1 - w - dx : 0;
				int oy = dy > 0 ? dy : dy < 1 - h ? 1 - h - dy : 0;
				assertEquals("facing " + f + " slot " + s, 1, ox + oy);
			}
		}
		// the armchair's one slot is in front: +x for facing 0, +y for 1, -x for 2, -y for 3
		int[][] front = { { 1, 0 }, { 0, 1 }, { -1, 0 }, { 0, -1 } };
		for (int f = 0; f < 4; f++) {
			assertEquals(front[f][0], level.getSlotOffsetX(1, 0, f));
			assertEquals(front[f][1], level.getSlotOffsetY(1, 0, f));
		}
	}

	@Test
	public void aMapLoadsWithItsObjectsOnItsCells() {
		Unit[] objects = placeObjects(1);
		assertEquals(1, level.mode);
		assertEquals(-1, level.coreValue());
		// slot 0 is the table at (4, 4) facing 1: footprint (4, 3) and (4, 4), use slots clear
		assertEquals(11, objects[0].typeId);
		assertTrue(level.isTileBlocked(4, 3) && level.isTileBlocked(4, 4));
		assertFalse(level.isTileBlocked(4, 5));
		assertFalse(level.isClearCell(level.encodeX(4), level.encodeY(3)));
		int[] p = new int[2];
		for (int s = 0; s < 4; s++) {
			objects[0].getPixelCenter(p, s);
			assertTrue(level.isClearCell(p[0], p[1]));
		}
		// the pond is wall, outside the map reads as wall, the ground is outside (0x10), zone 4
		assertFalse(level.isClearCell(level.encodeX(6), level.encodeY(1)));
		assertEquals(0x40, level.lightAt(-1, 0));
		assertEquals(0x14, level.lightAt(0, 0));
		// taking the footprint away frees the cells again
		objects[0].updateFootprint(false);
		assertTrue(level.isAreaFree(4, 4, 2, 1, 1));
		objects[0].updateFootprint(true);
		assertFalse(level.isAreaFree(4, 4, 2, 1, 1));
	}

	@Test
	public void anObjectOpensOnlyTheFacingsWhoseSlotsAreWalkable() {
		Unit[] objects = placeObjects(0);
		// the bookshelf at (10, 0) on the map's top edge: for facing 3 its slot would be outside
		objects[3].updateFootprint(false);
		assertEquals(8 | 16 | 32, level.getOpenDirections(12, 10, 0));
		// with its own footprint down it is in its own way
		objects[3].updateFootprint(true);
		assertEquals(0, level.getOpenDirections(12, 10, 0));
	}

	@Test
	public void theProjectionDrawsCellsAsDiamondsAndInvertsBack() {
		level.loadMap(0);
		level.centerView(level.encodeX(3), level.encodeY(5));
		// the centred position is in the middle of the screen
		assertEquals(120, level.getIsoCenterX() + level.getDrawX(level.encodeX(3), level.encodeY(5)));
		assertEquals(160, level.getIsoCenterY() + level.getDrawY(level.encodeX(3), level.encodeY(5)));
		// one cell along x is 16 px right and 8 down, along y 16 left and 8 down
		int x = level.encodeX(3) + 12345, y = level.encodeY(5) - 777;
		assertEquals(16, level.getDrawX(x + (1 << 19), y) - level.getDrawX(x, y));
		assertEquals(8, level.getDrawY(x + (1 << 19), y) - level.getDrawY(x, y));
		assertEquals(-16, level.getDrawX(x, y + (1 << 19)) - level.getDrawX(x, y));
		assertEquals(level.getIsoCenterX() + level.getDrawX(x, y), level.getScreenX(x, y) >> 16);
		int sx = level.getScreenX(x, y) + (5 << 16), sy = level.getScreenY(x, y) - (9 << 16);
		assertEquals(sx, level.getScreenX(level.screenToMapX(sx, sy), level.screenToMapY(sx, sy)));
		assertEquals(sy, level.getScreenY(level.screenToMapX(sx, sy), level.screenToMapY(sx, sy)));
		// World draws by depth, then from left to right, by a unit's cached projection
		Unit unit = new Unit();
		unit.setPosition(x, y);
		assertEquals(level.getDrawX(x, y) - level.getDrawY(x, y), unit.getCachedX() - unit.getCachedY());
		// the view stops at the ground layer's edge: far corners cannot scroll the origin away
		level.centerView(-(100 << 19), -(100 << 19));
		int left = level.getIsoCenterX();
		level.centerView(-(101 << 19), -(101 << 19));
		assertEquals(left, level.getIsoCenterX());
	}

	@Test
	public void aPathLeadsAroundTheTableToTheArmchairsUseSlot() {
		Unit[] objects = placeObjects(0);
		// from the table's slot (4, 7) to the slot of the armchair at (4, 3) facing 1: (4, 4)
		int[] goal = new int[2];
		objects[2].getPixelCenter(goal, objects[2].findFreeSlotNear(level.encodeX(4), level.encodeY(7), false, null));
		int[] path = new int[529];
		int x = level.encodeX(4), y = level.encodeY(7);
		int n = level.findPath(x, y, goal[0], goal[1], 8, path);
		// the cells after the start, one step along an axis each, none blocked, up to the slot
		for (int i = 0; i < n; i += 2) {
			assertTrue(level.isClearCell(path[i], path[i + 1]));
			assertEquals(1 << 19, Math.abs(path[i] - x) + Math.abs(path[i + 1] - y));
			x = path[i];
			y = path[i + 1];
		}
		assertEquals(goal[0], x);
		assertEquals(goal[1], y);
		// the straight way (4, 6) is the table: the shortest way round is 5 steps
		assertEquals(10, n);
	}

	@Test
	public void markersBlockOnlyMode9AndABlockedGoalHasNoPath() {
		placeObjects(0);
		int[] path = new int[529];
		int from = level.encodeX(4), fromY = level.encodeY(7), to = level.encodeX(4), toY = level.encodeY(4);
		level.resetMarkers();
		level.addMarker(5, 6);
		level.addMarker(5, 7);
		assertEquals(10, level.findPath(from, fromY, to, toY, 8, path));
		int n = level.findPath(from, fromY, to, toY, 9, path);
		assertEquals(14, n);
		for (int i = 0; i < n; i += 2)
			assertFalse(level.decodeX(path[i]) == 5 && level.decodeY(path[i + 1]) >= 6);
		level.resetMarkers();
		// into the table, out of the map or in the start cell: no points; the next cell: one
		assertTrue(level.findPath(from, fromY, level.encodeX(4), level.encodeY(6), 8, path) < 2);
		assertTrue(level.findPath(from, fromY, level.encodeX(-1), toY, 8, path) < 2);
		assertTrue(level.findPath(from + 1000, fromY, from, fromY, 8, path) < 2);
		assertEquals(2, level.findPath(from, fromY, from + (1 << 19), fromY, 8, path));
		// a cut path fills the buffer with whole points
		assertEquals(6, level.findPath(from, fromY, to, toY, 8, new int[7]));
	}

	@Test
	public void theSlotTableComesBackFromTheSavedWorldRecord() throws Exception {
		level.loadMap(0);
		level.loadPaths();
		int free = GameUtil.indexOfInt(-1, level.objectKinds);
		int added = level.addSlot(7, level.encodeX(1), level.encodeY(8), 2);
		assertEquals(free, added);
		level.setSlotType(0, 12);
		level.removeSlot(4);
		assertEquals(1, level.pendingCount());
		int[] kinds = copy(level.objectKinds), xs = copy(level.objectX), ys = copy(level.objectY);
		int[] facings = copy(level.objectFacing);
		assertTrue(GameController.saveWorld());
		level.loadPaths();
		assertEquals(0, level.pendingCount());
		GameController.loadWorld();
		assertArrayEquals(kinds, level.objectKinds);
		assertArrayEquals(xs, level.objectX);
		assertArrayEquals(ys, level.objectY);
		assertArrayEquals(facings, level.objectFacing);
	}

	@Test
	public void aRecordOfOtherMapsIsRefusedAndChangesNothing() throws Exception {
		level.loadMap(0);
		level.loadPaths();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		level.writeSlots(new DataOutputStream(bytes));
		byte[] record = bytes.toByteArray();
		byte[] other = bytes.toByteArray();
		other[0]++;
		level.addSlot(7, level.encodeX(1), level.encodeY(8), 0);
		int[] kinds = copy(level.objectKinds);
		try {
			level.readSlots(new DataInputStream(new ByteArrayInputStream(other)));
			fail("read a record of " + other[0] + " maps");
		} catch (IOException expected) {
		}
		assertArrayEquals(kinds, level.objectKinds);
		// a record cut short (the one of an older build) throws too, and changes nothing
		try {
			level.readSlots(new DataInputStream(new ByteArrayInputStream(record, 0, 20)));
			fail("read a cut record");
		} catch (IOException expected) {
		}
		assertArrayEquals(kinds, level.objectKinds);
	}

	private static int[] copy(int[] a) {
		int[] b = new int[a.length];
		System.arraycopy(a, 0, b, 0, a.length);
		return b;
	}
}
