package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The map, object type and item model: GameController.stats.
 *
 * Units. A map position is 16.16 fixed point with 8.0 (1 << 19) per cell along each axis: the
 * cell of x is x >> 19 and encodeX gives the cell's centre. The view is isometric: a cell is a
 * 32 x 16 pixel diamond, +x runs down-right and +y down-left on screen, and a position is drawn
 * at (x - y) * 2, x + y (16.16 pixels) from the top corner of cell (0, 0), which is on screen at
 * getIsoCenterX/Y. The ground is a TileLayer of 16 x 8 pixel tiles: every tile is cut by a
 * diagonal between two cells and shows the ground of both.
 *
 * Data: resource 91 holds the type, item, image and pose tables and the list of maps; each map is
 * its own resource (92, 93, ...): size, price, cell flags as rectangles, default objects; and so is
 * its ground (192, 193, ...), which tools/pack.py builds from the map's cells.
 */
public final class DungeonLevel {
	// facing 0..3 to direction bit, as GameController.toDirectionMask/toDirectionIndex pair them.
	public final static int[] DIRECTION_BITS = {
		8, 16, 32, 64
	};
	
	// a cell is 1 << 19 fixed-point units along each axis.
	private final static int CELL_SHIFT = 19;
	
	// cell flags: low nibble zone (room), 0x10 boundary (outside), 0x20 door / fast walk, 0x40 wall
	// (static, not walkable), 0x80 object footprint (set by Unit.updateFootprint).
	private final static int WALL = 0x40;
	private final static int FOOTPRINT = 0x80;
	private final static int BLOCKED = WALL | FOOTPRINT;
	
	// the resource of the tables.
	private final static int TABLES = 91;
	
	// free slots each map gets beyond its default objects, for addSlot.
	private final static int EXTRA_SLOTS = 16;
	
	// the tile sheet of the ground, /img/2100.png, 8 tiles a row.
	private final static int GROUND_IMAGE = 2100;
	
	// the current map id; 0 is the home map, 4..8 are the special areas.
	public int mode;
	
	// the intro message of stages 12/13/15 was shown (set by stage 14).
	public boolean introShown;
	
	// slot table of the current map: type of each placed object, -1 = free.
	public int[] objectKinds = new int[0];
	
	// slot table: fixed-point x (16.16, 1 << 19 a cell) of each placed object.
	public int[] objectX = new int[0];
	
	// slot table: fixed-point y of each placed object.
	public int[] objectY = new int[0];
	
	// slot table: facing 0..3 of each placed object.
	public int[] objectFacing = new int[0];
	
	// character placements of placeUnit by unit index: fixed-point x, y and facing (-1 = none).
	public int[] placedX = new int[0];
	public int[] placedY = new int[0];
	public int[] placedFacing = new int[0];
	
	// ---- tables (resource 91).
	
	// type id to its row; -1 = a type without a row (plain defaults).
	private short[] typeRow;
	private short[] typeName;
	private int[] typeFlags;
	private byte[] typeKind;
	private short[] typeAnim;
	private short[][] typeVariants;
	private byte[] typeOwner;
	private byte[] typeWidth;
	private byte[] typeHeight;
	private byte[] typeAttack;
	private byte[] typeThreat;
	private short[] typeCommand;
	private short[] typeBehaviour;
	private byte[] typeMenuBit;
	// per type row: dx, dy of each use slot for facing 0.
	private byte[][] typeSlots;
	private short[][] typeActions;
	
	private short[] itemNames;
	private byte[] itemMax;
	private short[] itemFlagBits;
	private int[] itemAmounts;
	private short[] itemMessages;
	private byte[][] itemParts;
	
	// image index to its animation for facings 0..3.
	private short[][] imageAnims;
	
	// per character mode 0..3: the pose (and overlay pose) of the actions listed, and of the rest.
	private short[] poseDefault;
	private short[] overlayDefault;
	private byte[][] poseActions;
	private short[][] poses;
	private short[][] overlayPoses;
	
	// actions drawn as another action for facings 0/1 and 2/3.
	private byte[] remapActions;
	private byte[] remapFront;
	private byte[] remapBack;
	
	// ---- maps.
	
	private byte[] mapIds;
	private short[] groundIds;
	private byte[] mapWidths;
	private byte[] mapHeights;
	private int[] mapPrices;
	// static cell flags of each map.
	private byte[][] mapCells;
	private int[] defaultCounts;
	private int[][] defaultKinds;
	private int[][] defaultX;
	private int[][] defaultY;
	private int[][] defaultFacing;
	// slot tables of every map; objectKinds etc. are the current map's.
	private int[][] slotKinds;
	private int[][] slotX;
	private int[][] slotY;
	private int[][] slotFacing;
	
	// the current map: index, size in cells, cell flags, obstacle markers, path buffers, ground.
	private int current = -1;
	private int width;
	private int height;
	private byte[] cells = new byte[0];
	private byte[] markers = new byte[0];
	private short[] pathNext = new short[0];
	private short[] pathQueue = new short[0];
	private TileLayer ground;
	// the layer pixel drawn at the view's top-left corner.
	private int viewX;
	private int viewY;
	
	private static ImageHolder groundSheet;
	private static boolean sheetLoaded;
	
	// loads the type, item and pose tables and every map, then makes map 0 current; must be
	// complete before new DailyRoutine().
	public DungeonLevel() {
		GameUtil.openResource(TABLES);
		readTypes();
		readItems();
		readImages();
		readPoses();
		int count = GameUtil.readByte();
		mapIds = new byte[count];
		groundIds = new short[count];
		short[] resources = new short[count];
		for (int i = 0; i < count; i++) {
			mapIds[i] = GameUtil.readByte();
			resources[i] = GameUtil.readShort();
			groundIds[i] = GameUtil.readShort();
		}
		mapWidths = new byte[count];
		mapHeights = new byte[count];
		mapPrices = new int[count];
		mapCells = new byte[count][];
		defaultCounts = new int[count];
		defaultKinds = new int[count][];
		defaultX = new int[count][];
		defaultY = new int[count][];
		defaultFacing = new int[count][];
		slotKinds = new int[count][];
		slotX = new int[count][];
		slotY = new int[count][];
		slotFacing = new int[count][];
		for (int i = 0; i < count; i++) {
			GameUtil.openResource(resources[i]);
			readMap(i);
		}
		loadPaths();
		loadMap(0);
	}
	
	private void readTypes() {
		int count = GameUtil.readShort();
		typeName = new short[count];
		typeFlags = new int[count];
		typeKind = new byte[count];
		typeAnim = new short[count];
		typeVariants = new short[count][4];
		typeOwner = new byte[count];
		typeWidth = new byte[count];
		typeHeight = new byte[count];
		typeAttack = new byte[count];
		typeThreat = new byte[count];
		typeCommand = new short[count];
		typeBehaviour = new short[count];
		typeMenuBit = new byte[count];
		typeSlots = new byte[count][];
		typeActions = new short[count][];
		short[] ids = new short[count];
		int max = -1;
		for (int row = 0; row < count; row++) {
			ids[row] = GameUtil.readShort();
			max = Math.max(max, ids[row]);
			typeName[row] = GameController.pickRandomValue();
			typeFlags[row] = GameUtil.readInt();
			typeKind[row] = GameUtil.readByte();
			typeAnim[row] = GameUtil.readShort();
			for (int v = 0; v < 4; v++) {
				typeVariants[row][v] = GameUtil.readShort();
			}
			typeOwner[row] = GameUtil.readByte();
			typeWidth[row] = GameUtil.readByte();
			typeHeight[row] = GameUtil.readByte();
			typeAttack[row] = GameUtil.readByte();
			typeThreat[row] = GameUtil.readByte();
			typeCommand[row] = GameUtil.readShort();
			typeBehaviour[row] = GameUtil.readShort();
			typeMenuBit[row] = GameUtil.readByte();
			byte[] slots = new byte[GameUtil.readByte() << 1];
			for (int k = 0; k < slots.length; k++) {
				slots[k] = GameUtil.readByte();
			}
			typeSlots[row] = slots;
			short[] actions = new short[GameUtil.readByte()];
			for (int k = 0; k < actions.length; k++) {
				actions[k] = GameUtil.readShort();
			}
			typeActions[row] = actions;
		}
		typeRow = new short[max + 1];
		GameUtil.fillShorts(typeRow, -1);
		for (int row = 0; row < count; row++) {
			typeRow[ids[row]] = (short) row;
		}
	}
	
	private void readItems() {
		int count = GameUtil.readByte();
		itemNames = new short[count];
		itemMax = new byte[count];
		itemFlagBits = new short[count];
		itemAmounts = new int[count];
		itemMessages = new short[count];
		itemParts = new byte[count][];
		for (int i = 0; i < count; i++) {
			itemNames[i] = GameController.pickRandomValue();
			itemMax[i] = GameUtil.readByte();
			itemFlagBits[i] = GameUtil.readShort();
			itemAmounts[i] = GameUtil.readInt();
			itemMessages[i] = GameController.pickRandomValue();
			byte[] parts = new byte[GameUtil.readByte()];
			for (int k = 0; k < parts.length; k++) {
				parts[k] = GameUtil.readByte();
			}
			itemParts[i] = parts;
		}
	}
	
	private void readImages() {
		int count = GameUtil.readShort();
		imageAnims = new short[count][4];
		for (int i = 0; i < count; i++) {
			for (int f = 0; f < 4; f++) {
				imageAnims[i][f] = GameUtil.readShort();
			}
		}
	}
	
	private void readPoses() {
		poseDefault = new short[4];
		overlayDefault = new short[4];
		poseActions = new byte[4][];
		poses = new short[4][];
		overlayPoses = new short[4][];
		for (int m = 0; m < 4; m++) {
			poseDefault[m] = GameUtil.readShort();
			overlayDefault[m] = GameUtil.readShort();
			int count = GameUtil.readByte();
			poseActions[m] = new byte[count];
			poses[m] = new short[count];
			overlayPoses[m] = new short[count];
			for (int i = 0; i < count; i++) {
				poseActions[m][i] = GameUtil.readByte();
				poses[m][i] = GameUtil.readShort();
				overlayPoses[m][i] = GameUtil.readShort();
			}
		}
		int count = GameUtil.readByte();
		remapActions = new byte[count];
		remapFront = new byte[count];
		remapBack = new byte[count];
		for (int i = 0; i < count; i++) {
			remapActions[i] = GameUtil.readByte();
			remapFront[i] = GameUtil.readByte();
			remapBack[i] = GameUtil.readByte();
		}
	}
	
	// one map resource: size, price, cell rectangles (later ones over earlier), default objects.
	private void readMap(int map) {
		int w = GameUtil.readByte();
		int h = GameUtil.readByte();
		mapWidths[map] = (byte) w;
		mapHeights[map] = (byte) h;
		mapPrices[map] = GameUtil.readInt();
		byte[] grid = new byte[w * h];
		int rects = GameUtil.readByte();
		for (int r = 0; r < rects; r++) {
			int x0 = GameUtil.readByte();
			int y0 = GameUtil.readByte();
			int rw = GameUtil.readByte();
			int rh = GameUtil.readByte();
			byte flags = (byte) GameUtil.readLength();
			for (int y = Math.max(y0, 0); y < Math.min(y0 + rh, h); y++) {
				for (int x = Math.max(x0, 0); x < Math.min(x0 + rw, w); x++) {
					grid[y * w + x] = flags;
				}
			}
		}
		mapCells[map] = grid;
		int count = GameUtil.readByte();
		defaultCounts[map] = count;
		defaultKinds[map] = new int[count];
		defaultX[map] = new int[count];
		defaultY[map] = new int[count];
		defaultFacing[map] = new int[count];
		for (int i = 0; i < count; i++) {
			defaultKinds[map][i] = GameUtil.readShort();
			defaultX[map][i] = encodeX(GameUtil.readByte());
			defaultY[map][i] = encodeY(GameUtil.readByte());
			defaultFacing[map][i] = GameUtil.readByte();
		}
		slotKinds[map] = new int[count + EXTRA_SLOTS];
		slotX[map] = new int[count + EXTRA_SLOTS];
		slotY[map] = new int[count + EXTRA_SLOTS];
		slotFacing[map] = new int[count + EXTRA_SLOTS];
	}
	
	// makes map id map the current one (mode): its cells without footprints, its slot table and its
	// ground, the view on the map's centre. World then creates the objects of objectKinds; false
	// (nothing changed) when there is no such map.
	public final boolean loadMap(int map) {
		int index = GameUtil.indexOfByte(map, mapIds);
		if (index == -1) {
			return false;
		}
		mode = map;
		current = index;
		width = mapWidths[index];
		height = mapHeights[index];
		cells = new byte[width * height];
		System.arraycopy(mapCells[index], 0, cells, 0, cells.length);
		markers = new byte[cells.length];
		pathNext = new short[cells.length];
		pathQueue = new short[cells.length];
		objectKinds = slotKinds[index];
		objectX = slotX[index];
		objectY = slotY[index];
		objectFacing = slotFacing[index];
		if (!sheetLoaded) {
			sheetLoaded = true;
			try {
				groundSheet = MaskFactory.load(new StringBuffer("/img/").append(GROUND_IMAGE).append(".png").toString());
			} catch (Exception ex) {
				groundSheet = null;
			}
		}
		ground = new TileLayer(groundIds[index], groundSheet);
		ground.setClip(GameUtil.getViewX(), GameUtil.getViewY(), GameUtil.getViewWidth(), GameUtil.getViewHeight());
		centerView(width << (CELL_SHIFT - 1), height << (CELL_SHIFT - 1));
		return true;
	}
	
	// ---- types.
	
	private int rowOf(int type) {
		if (type < 0 || type >= typeRow.length) {
			return -1;
		}
		return typeRow[type];
	}
	
	// flag bits of an object type (0x10 label, 0x1000 offer, 0x2000000 channel, 0x4000000 guard, ...).
	public final int getTypeFlags(int type) {
		int row = rowOf(type);
		return row < 0 ? 0 : typeFlags[row];
	}
	
	// behaviour class of an object type.
	public final int getKind(int type) {
		int row = rowOf(type);
		return row < 0 ? 0 : typeKind[row];
	}
	
	// name (text id) of an object type.
	public final int getTypeName(int type) {
		int row = rowOf(type);
		return row < 0 ? 0 : typeName[row];
	}
	
	// initial animation id of an object type; 255 = static image (variant 0).
	public final int getInitialAnimation(int type) {
		int row = rowOf(type);
		return row < 0 ? 255 : typeAnim[row];
	}
	
	// image index (for getFacingImage) of variant 0..3 of an object type; 0 = none.
	public final int getVariantImage(int type, int variant) {
		int row = rowOf(type);
		if (row < 0 || variant < 0 || variant > 3) {
			return 0;
		}
		return typeVariants[row][variant];
	}
	
	// animation id of an image index for a facing 0..3; 255 = none.
	public final int getFacingImage(int image, int facing) {
		if (image < 0 || image >= imageAnims.length) {
			return 255;
		}
		return imageAnims[image][facing & 3];
	}
	
	// area id owning an object type (for the "X's / X and Y's" label); -1 = none.
	public final int getOwnerId(int type) {
		int row = rowOf(type);
		return row < 0 ? -1 : typeOwner[row];
	}
	
	// number of use slots of an object type.
	public final int getUseSlotCount(int type) {
		int row = rowOf(type);
		return row < 0 ? 0 : typeSlots[row].length >> 1;
	}
	
	// cell x offset (cells) of a use slot from the object's cell, rotated by facing.
	public final int getSlotOffsetX(int type, int slot, int facing) {
		return slotOffset(type, slot, facing, true);
	}
	
	// cell y offset (cells) of a use slot from the object's cell, rotated by facing.
	public final int getSlotOffsetY(int type, int slot, int facing) {
		return slotOffset(type, slot, facing, false);
	}
	
	/**
	 * The data give the offset for facing 0. The object's cell is the far corner of its footprint,
	 * which covers x - w + 1..x, y - h + 1..y (w and h swapped for facings 1 and 3), so a turn
	 * rotates the offset and shifts it back into that corner: a slot in front at (1, 0) for facing
	 * 0 (+x) is (-(h - 1), 1) for facing 1 (+y), (-w, -(h - 1)) for 2 and (0, -w) for 3.
	 */
	private int slotOffset(int type, int slot, int facing, boolean xAxis) {
		int row = rowOf(type);
		if (row < 0 || slot < 0 || slot >= typeSlots[row].length >> 1) {
			return 0;
		}
		int dx = typeSlots[row][slot << 1];
		int dy = typeSlots[row][(slot << 1) + 1];
		int w = Math.max(typeWidth[row], 1) - 1;
		int h = Math.max(typeHeight[row], 1) - 1;
		int x;
		int y;
		switch (facing & 3) {
		case 1:
			x = -dy - h;
			y = dx;
			break;
		case 2:
			x = -dx - w;
			y = -dy - h;
			break;
		case 3:
			x = dy;
			y = -dx - w;
			break;
		default:
			x = dx;
			y = dy;
			break;
		}
		return xAxis ? x : y;
	}
	
	// footprint width in cells (facing 0/2).
	public final int getTileWidth(int type) {
		int row = rowOf(type);
		return row < 0 ? 1 : typeWidth[row];
	}
	
	// footprint height in cells (facing 0/2).
	public final int getTileHeight(int type) {
		int row = rowOf(type);
		return row < 0 ? 1 : typeHeight[row];
	}
	
	// attack value of an object type; > 0 shows status icon 287.
	public final int getAttackValue(int type) {
		int row = rowOf(type);
		return row < 0 ? 0 : typeAttack[row];
	}
	
	// threat count of an object type; >= 1 shows status icon 288.
	public final int getThreatCount(int type) {
		int row = rowOf(type);
		return row < 0 ? 0 : typeThreat[row];
	}
	
	// idle AI: the command (resource 88 row) that uses an object type.
	public final int commandForType(int type) {
		int row = rowOf(type);
		return row < 0 ? 0 : typeCommand[row];
	}
	
	// idle AI: the behaviour flag (4/2/8/0x10/0x40) an object type satisfies; 0 = none.
	public final int flagForType(int type) {
		int row = rowOf(type);
		return row < 0 ? 0 : typeBehaviour[row];
	}
	
	// fills out (20 entries) with the command ids (resource 88 rows) offered on an object type;
	// returns the count.
	public final int collectActions(int type, short[] out) {
		int row = rowOf(type);
		if (row < 0) {
			return 0;
		}
		short[] actions = typeActions[row];
		int count = Math.min(actions.length, out.length);
		System.arraycopy(actions, 0, out, 0, count);
		return count;
	}
	
	// "type used" bit 0..31 of an object type in DailyRoutine.menuBits; -1 = none.
	public final int menuIndex(int type) {
		int row = rowOf(type);
		return row < 0 ? -1 : typeMenuBit[row];
	}
	
	// ---- items.
	
	// number of inventory item kinds; sizes DailyRoutine's counts.
	public final int itemCount() {
		return itemNames.length;
	}
	
	// stack cap of an item.
	public final int maxCount(int item) {
		return item < 0 || item >= itemMax.length ? 0 : itemMax[item];
	}
	
	// flag bits of an item; 0x40 / 0x800 list it in the two target menus.
	public final int itemFlags(int item) {
		return item < 0 || item >= itemFlagBits.length ? 0 : itemFlagBits[item];
	}
	
	// name (text id) of an item.
	public final int itemName(int item) {
		return item < 0 || item >= itemNames.length ? 0 : itemNames[item];
	}
	
	// number of ingredients (items) of a recipe: the items that make item action.
	public final int partCount(int action) {
		return action < 0 || action >= itemParts.length ? 0 : itemParts[action].length;
	}
	
	// ingredient k (item id) of a recipe.
	public final int partAt(int action, int k) {
		return itemParts[action][k];
	}
	
	// 16.16 need-0 rate while eating an item (7.0 for an unknown item).
	public final int amountFor(int item) {
		return item < 0 || item >= itemAmounts.length ? 458752 : itemAmounts[item];
	}
	
	// failure title (text id) for an item at stage 16.
	public final int messageFor(int item) {
		return item < 0 || item >= itemMessages.length ? 0 : itemMessages[item];
	}
	
	// price of stage 57 on the current map; < 0 = unavailable.
	public final int coreValue() {
		return mapPrices[current];
	}
	
	// ---- map cells.
	
	private boolean inMap(int cx, int cy) {
		return cx >= 0 && cy >= 0 && cx < width && cy < height;
	}
	
	// fixed-point map x (16.16) to cell x.
	public final int decodeX(int x) {
		return x >> CELL_SHIFT;
	}
	
	// fixed-point map y (16.16) to cell y.
	public final int decodeY(int y) {
		return y >> CELL_SHIFT;
	}
	
	// cell x to fixed-point map x (16.16): the cell's centre.
	public final int encodeX(int cx) {
		return (cx << CELL_SHIFT) + (1 << (CELL_SHIFT - 1));
	}
	
	// cell y to fixed-point map y (16.16): the cell's centre.
	public final int encodeY(int cy) {
		return (cy << CELL_SHIFT) + (1 << (CELL_SHIFT - 1));
	}
	
	// cell flags: low nibble zone, 0x10 boundary, 0x20 door/fast walk, 0x40 wall, 0x80 object
	// footprint; a cell outside the map reads as wall.
	public final int lightAt(int cx, int cy) {
		if (!inMap(cx, cy)) {
			return WALL;
		}
		return cells[cy * width + cx] & 0xff;
	}
	
	// cell = cell & andMask | orMask over a w x h rectangle of cells (clipped to the map).
	public final void markArea(int x, int y, int w, int h, int andMask, int orMask) {
		for (int cy = Math.max(y, 0); cy < Math.min(y + h, height); cy++) {
			for (int cx = Math.max(x, 0); cx < Math.min(x + w, width); cx++) {
				int i = cy * width + cx;
				cells[i] = (byte) (cells[i] & andMask | orMask);
			}
		}
	}
	
	// the cell is blocked by an object footprint (or outside the map).
	public final boolean isTileBlocked(int cx, int cy) {
		return !inMap(cx, cy) || (cells[cy * width + cx] & FOOTPRINT) != 0;
	}
	
	// the w x h cell rectangle with far corner (cx, cy) is free (in the map, no wall, no footprint)
	// for a footprint with that facing (w and h swap for facings 1 and 3).
	public final boolean isAreaFree(int cx, int cy, int w, int h, int facing) {
		if ((facing & 1) != 0) {
			int t = w;
			w = h;
			h = t;
		}
		for (int y = cy - h + 1; y <= cy; y++) {
			for (int x = cx - w + 1; x <= cx; x++) {
				if ((lightAt(x, y) & BLOCKED) != 0) {
					return false;
				}
			}
		}
		return true;
	}
	
	// mask of DIRECTION_BITS bits: the facings an object type can take with its far corner at cell
	// (cx, cy): its footprint is free (types without one skip this) and its use slots are walkable.
	public final int getOpenDirections(int type, int cx, int cy) {
		int flags = getTypeFlags(type);
		boolean footprint = (flags & 0x40004) == 0;
		int slots = getUseSlotCount(type);
		int mask = 0;
		for (int f = 0; f < 4; f++) {
			if (footprint && !isAreaFree(cx, cy, getTileWidth(type), getTileHeight(type), f)) {
				continue;
			}
			boolean open = true;
			for (int s = 0; s < slots && open; s++) {
				open = (lightAt(cx + getSlotOffsetX(type, s, f), cy + getSlotOffsetY(type, s, f)) & BLOCKED) == 0;
			}
			if (open) {
				mask |= DIRECTION_BITS[f];
			}
		}
		return mask;
	}
	
	// the fixed-point position (16.16) is in a walkable cell inside the map.
	public final boolean isClearCell(int x, int y) {
		return (lightAt(decodeX(x), decodeY(y)) & BLOCKED) == 0;
	}
	
	// rebuilds the cell flags (after a transform, stage 58): the map's own flags again, then the
	// footprint of every object on stage.
	public final void resetLight() {
		System.arraycopy(mapCells[current], 0, cells, 0, cells.length);
		Unit[] objects = World.getAllObjects();
		for (int i = 0; i < objects.length; i++) {
			objects[i].updateFootprint(true);
		}
	}
	
	// ---- projection.
	
	// the tile column and row of the ground where the top corner of cell (0, 0) lies: the layer
	// pads the map's diamond (width + height tiles each way) evenly with void tiles.
	private int originColumn() {
		return (ground.width + height - width) >> 1;
	}
	
	private int originRow() {
		return (ground.height - width - height) >> 1;
	}
	
	// screen x (pixels) of the top corner of cell (0, 0): the map's origin after the scroll.
	public final int getIsoCenterX() {
		return originColumn() * ground.getTileWidth() - viewX;
	}
	
	// screen y (pixels) of the top corner of cell (0, 0).
	public final int getIsoCenterY() {
		return originRow() * ground.getTileHeight() - viewY;
	}
	
	// iso projection x offset (pixels) of a fixed-point position from the map's origin.
	public final int getDrawX(int x, int y) {
		return (x - y) >> 15;
	}
	
	// iso projection y offset (pixels) of a fixed-point position from the map's origin.
	public final int getDrawY(int x, int y) {
		return (x + y) >> 16;
	}
	
	// screen x of a fixed-point position, in 16.16 pixels.
	public final int getScreenX(int x, int y) {
		return ground.toFixedX(originColumn()) - (viewX << 16) + ((x - y) << 1);
	}
	
	// screen y of a fixed-point position, in 16.16 pixels.
	public final int getScreenY(int x, int y) {
		return ground.toFixedY(originRow()) - (viewY << 16) + (x + y);
	}
	
	// inverse projection: 16.16 screen position to fixed-point map x.
	public final int screenToMapX(int sx, int sy) {
		int dx = sx - (getIsoCenterX() << 16);
		int dy = sy - (getIsoCenterY() << 16);
		return ((dy << 1) + dx) >> 2;
	}
	
	// inverse projection: 16.16 screen position to fixed-point map y.
	public final int screenToMapY(int sx, int sy) {
		int dx = sx - (getIsoCenterX() << 16);
		int dy = sy - (getIsoCenterY() << 16);
		return ((dy << 1) - dx) >> 2;
	}
	
	// scrolls the view so the fixed-point position is at the screen's centre, as far as the ground
	// layer reaches.
	public final void centerView(int x, int y) {
		int vx = originColumn() * ground.getTileWidth() + getDrawX(x, y) - (GameUtil.getViewWidth() >> 1);
		int vy = originRow() * ground.getTileHeight() + getDrawY(x, y) - (GameUtil.getViewHeight() >> 1);
		viewX = GameUtil.clamp(vx, 0, Math.max(0, ground.width * ground.getTileWidth() - GameUtil.getViewWidth()));
		viewY = GameUtil.clamp(vy, 0, Math.max(0, ground.height * ground.getTileHeight() - GameUtil.getViewHeight()));
	}
	
	// draws the ground of the current map over the whole view.
	public final void paintGround() {
		ground.scrollX = viewX << 16;
		ground.scrollY = viewY << 16;
		ground.paint();
	}
	
	// ---- paths.
	
	/**
	 * A shortest path over the cells from (x, y) to (tx, ty) (fixed point), stepping along the
	 * axes: the centre of every cell after the start one up to the end one, as x,y pairs. Walls,
	 * footprints and the map's edge block it; mode 9 (normal with other characters) also avoids the
	 * marker cells, modes 2, 4 (direct control) and 8 do not. The start cell and, for markers, the
	 * end cell are always allowed. Returns the ints written: < 2 = no path, or already in the end
	 * cell (Unit2 then walks to its centre); 2 = the end cell is next. A path longer than out is
	 * cut. The start cell is left out: Unit2 paths again from each cell it reaches while the
	 * points left are a multiple of 4, which with the start included would repeat for ever.
	 */
	public final int findPath(int x, int y, int tx, int ty, int mode, int[] out) {
		int sx = decodeX(x);
		int sy = decodeY(y);
		int ex = decodeX(tx);
		int ey = decodeY(ty);
		if (!inMap(sx, sy) || !inMap(ex, ey)) {
			return 0;
		}
		int start = sy * width + sx;
		int end = ey * width + ex;
		if (end == start || (cells[end] & BLOCKED) != 0) {
			return 0;
		}
		boolean avoidMarkers = (mode & 1) != 0;
		// searched from the end, so that pathNext leads from the start to the end.
		GameUtil.fillShorts(pathNext, -1);
		pathNext[end] = (short) end;
		pathQueue[0] = (short) end;
		int head = 0;
		int tail = 1;
		while (head < tail && pathNext[start] == -1) {
			int cell = pathQueue[head++];
			int cx = cell % width;
			int cy = cell / width;
			for (int d = 0; d < 4; d++) {
				int nx = cx + (d == 0 ? 1 : d == 1 ? -1 : 0);
				int ny = cy + (d == 2 ? 1 : d == 3 ? -1 : 0);
				if (!inMap(nx, ny)) {
					continue;
				}
				int next = ny * width + nx;
				if (pathNext[next] != -1) {
					continue;
				}
				if (next != start && ((cells[next] & BLOCKED) != 0 || avoidMarkers && markers[next] != 0)) {
					continue;
				}
				pathNext[next] = (short) cell;
				pathQueue[tail++] = (short) next;
			}
		}
		if (pathNext[start] == -1) {
			return 0;
		}
		int count = 0;
		int cell = start;
		while (cell != end && count + 1 < out.length) {
			cell = pathNext[cell];
			out[count++] = encodeX(cell % width);
			out[count++] = encodeY(cell / width);
		}
		return count;
	}
	
	// clears the temporary obstacle cells of mode 9.
	public final void resetMarkers() {
		GameUtil.fillBytes(markers, 0);
	}
	
	// adds a temporary obstacle cell for mode 9.
	public final void addMarker(int cx, int cy) {
		if (inMap(cx, cy)) {
			markers[cy * width + cx] = 1;
		}
	}
	
	// ---- slot table.
	
	// resets the slot tables of every map to the map defaults (and forgets the placements) for a
	// new world.
	public final void loadPaths() {
		for (int map = 0; map < mapIds.length; map++) {
			int n = defaultCounts[map];
			GameUtil.fillInts(slotKinds[map], -1);
			System.arraycopy(defaultKinds[map], 0, slotKinds[map], 0, n);
			System.arraycopy(defaultX[map], 0, slotX[map], 0, n);
			System.arraycopy(defaultY[map], 0, slotY[map], 0, n);
			System.arraycopy(defaultFacing[map], 0, slotFacing[map], 0, n);
		}
		GameUtil.fillInts(placedFacing, -1);
		introShown = false;
	}
	
	// adds a persistent object of a type at a fixed-point position to the current map; returns
	// its slot, -1 = the table is full.
	public final int addSlot(int type, int x, int y, int facing) {
		int slot = GameUtil.indexOfInt(-1, objectKinds);
		if (slot != -1) {
			objectKinds[slot] = type;
			objectX[slot] = x;
			objectY[slot] = y;
			objectFacing[slot] = facing;
		}
		return slot;
	}
	
	// frees a slot (kind -1) of the current map with its stored object state.
	public final void removeSlot(int slot) {
		if (slot < 0 || slot >= objectKinds.length) {
			return;
		}
		objectKinds[slot] = -1;
		if (GameController.worldState != null) {
			GameController.worldState.clearEffect(mode, slot);
		}
	}
	
	// changes the type of a slot (growth stages); slot -1 (an object without one) is ignored.
	public final void setSlotType(int slot, int type) {
		if (slot >= 0 && slot < objectKinds.length) {
			objectKinds[slot] = type;
		}
	}
	
	// puts character unit at a fixed-point position with a facing (placedX/Y/Facing).
	public final void placeUnit(int unit, int x, int y, int facing) {
		if (unit >= placedFacing.length) {
			int[] newX = new int[unit + 1];
			int[] newY = new int[unit + 1];
			int[] newFacing = new int[unit + 1];
			GameUtil.fillInts(newFacing, -1);
			System.arraycopy(placedX, 0, newX, 0, placedX.length);
			System.arraycopy(placedY, 0, newY, 0, placedY.length);
			System.arraycopy(placedFacing, 0, newFacing, 0, placedFacing.length);
			placedX = newX;
			placedY = newY;
			placedFacing = newFacing;
		}
		placedX[unit] = x;
		placedY[unit] = y;
		placedFacing[unit] = facing;
	}
	
	// reads the slot tables of every map from the world record (after DailyRoutine's block); a
	// record that does not fit the maps throws, and the tables stay as they were.
	public final void readSlots(DataInputStream in) throws IOException {
		int maps = in.readByte();
		if (maps != mapIds.length) {
			throw new IOException("maps");
		}
		int[][][] tables = new int[maps][][];
		for (int map = 0; map < maps; map++) {
			int n = in.readShort();
			if (n != slotKinds[map].length) {
				throw new IOException("slots");
			}
			int[][] table = new int[4][n];
			for (int i = 0; i < n; i++) {
				table[0][i] = in.readShort();
				table[1][i] = in.readInt();
				table[2][i] = in.readInt();
				table[3][i] = in.readByte();
			}
			tables[map] = table;
		}
		for (int map = 0; map < maps; map++) {
			int n = slotKinds[map].length;
			System.arraycopy(tables[map][0], 0, slotKinds[map], 0, n);
			System.arraycopy(tables[map][1], 0, slotX[map], 0, n);
			System.arraycopy(tables[map][2], 0, slotY[map], 0, n);
			System.arraycopy(tables[map][3], 0, slotFacing[map], 0, n);
		}
	}
	
	// writes the slot tables of every map to the world record: i8 map count, then per map i16 slot
	// count and per slot i16 type (-1 free), i32 x, i32 y, i8 facing; the mirror of readSlots.
	public final void writeSlots(DataOutputStream out) throws IOException {
		out.writeByte(mapIds.length);
		for (int map = 0; map < mapIds.length; map++) {
			int n = slotKinds[map].length;
			out.writeShort(n);
			for (int i = 0; i < n; i++) {
				out.writeShort(slotKinds[map][i]);
				out.writeInt(slotX[map][i]);
				out.writeInt(slotY[map][i]);
				out.writeByte(slotFacing[map][i]);
			}
		}
	}
	
	// ---- misc.
	
	// goal 13 is valid while this is > 0: objects added at run time (addSlot) on the home map.
	public final int pendingCount() {
		int map = GameUtil.indexOfByte(0, mapIds);
		if (map == -1) {
			return 0;
		}
		int count = 0;
		for (int i = defaultCounts[map]; i < slotKinds[map].length; i++) {
			if (slotKinds[map][i] != -1) {
				count++;
			}
		}
		return count;
	}
	
	// condition of goal 29: an object of the current map offers command 110 (type flag 0x1000).
	public final boolean hasOffer() {
		for (int i = 0; i < objectKinds.length; i++) {
			if (objectKinds[i] != -1 && (getTypeFlags(objectKinds[i]) & 0x1000) != 0) {
				return true;
			}
		}
		return false;
	}
	
	// pose image index (for getFacingImage) for a mode (0/1 sex, 2 direct control, 3 running)
	// and action; overlay asks for the pose an object draws between its body and its overlay;
	// 0 = none.
	public final int getPose(int mode, int action, boolean overlay) {
		if (mode < 0 || mode > 3) {
			return 0;
		}
		byte[] actions = poseActions[mode];
		for (int i = 0; i < actions.length; i++) {
			if (actions[i] == action) {
				return overlay ? overlayPoses[mode][i] : poses[mode][i];
			}
		}
		return overlay ? overlayDefault[mode] : poseDefault[mode];
	}
	
	// remaps a character action for facings 0/1 (front) vs 2/3; an action not listed stays.
	public final int getAnimSlotFromType(int action, boolean front) {
		for (int i = 0; i < remapActions.length; i++) {
			if (remapActions[i] == action) {
				return front ? remapFront[i] : remapBack[i];
			}
		}
		return action;
	}
}
