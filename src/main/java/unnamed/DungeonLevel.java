package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

// the map, object type and item model: GameController.stats.
public final class DungeonLevel {
	// facing 0..3 to direction bit, as GameController.toDirectionMask/toDirectionIndex pair them.
	public final static int[] SCALE_STEPS = {
		8, 16, 32, 64
	};
	
	// the current map id; 0 is the home map, 4..8 are the special areas.
	public int mode; // TODO(issue 4)
	
	// the intro message of stages 12/13/15 was shown (set by stage 14).
	public boolean introShown; // TODO(issue 4)
	
	// slot table: type of each placed object of the current map, -1 = free.
	public int[] objectKinds = new int[0]; // TODO(issue 4)
	
	// slot table: fixed-point x of each placed object.
	public int[] objectX = new int[0]; // TODO(issue 4)
	
	// slot table: fixed-point y of each placed object.
	public int[] objectY = new int[0]; // TODO(issue 4)
	
	// loads the type, item and pose tables; must be complete before new DailyRoutine().
	public DungeonLevel() {
		// TODO(issue 4)
	}
	
	// ---- types.
	
	// flag bits of an object type (0x10 label, 0x1000 offer, 0x2000000 channel, 0x4000000 guard, ...).
	public final int getTypeFlags(int type) {
		// TODO(issue 4)
		return 0;
	}
	
	// behaviour class of an object type.
	public final int getKind(int type) {
		// TODO(issue 4)
		return 0;
	}
	
	// name (text id) of an object type.
	public final int getBaseImage(int type) {
		// TODO(issue 4)
		return 0;
	}
	
	// initial animation of an object type; 255 = static image.
	public final int getInitialAnimation(int type) {
		// TODO(issue 4)
		return 0;
	}
	
	// image index of variant 0..3 of an object type.
	public final int getVariantImage(int type, int variant) {
		// TODO(issue 4)
		return 0;
	}
	
	// animation id of an image for a facing; 255 = none.
	public final int getFacingImage(int image, int facing) {
		// TODO(issue 4)
		return 0;
	}
	
	// area id owning an object type (for the "X's / X and Y's" label).
	public final int getOwnerId(int type) {
		// TODO(issue 4)
		return 0;
	}
	
	// number of use slots of an object type.
	public final int getUseSlotCount(int type) {
		// TODO(issue 4)
		return 0;
	}
	
	// cell x offset of a use slot, rotated by facing.
	public final int getSlotOffsetX(int type, int slot, int facing) {
		// TODO(issue 4)
		return 0;
	}
	
	// cell y offset of a use slot, rotated by facing.
	public final int getSlotOffsetY(int type, int slot, int facing) {
		// TODO(issue 4)
		return 0;
	}
	
	// footprint width in cells (facing 0/2).
	public final int getTileWidth(int type) {
		// TODO(issue 4)
		return 0;
	}
	
	// footprint height in cells (facing 0/2).
	public final int getTileHeight(int type) {
		// TODO(issue 4)
		return 0;
	}
	
	// attack value of an object type; > 0 shows status icon 287.
	public final int getAttackValue(int type) {
		// TODO(issue 4)
		return 0;
	}
	
	// threat count of an object type; >= 1 shows status icon 288.
	public final int getThreatCount(int type) {
		// TODO(issue 4)
		return 0;
	}
	
	// idle AI: the command that uses an object type.
	public final int commandForType(int type) {
		// TODO(issue 4)
		return 0;
	}
	
	// idle AI: the behaviour flag (4/2/8/0x10/0x40) an object type satisfies.
	public final int flagForType(int type) {
		// TODO(issue 4)
		return 0;
	}
	
	// fills out (20 entries) with the command ids offered on an object type; returns the count.
	public final int collectActions(int type, short[] out) {
		// TODO(issue 4)
		return 0;
	}
	
	// "type used" bit 0..31 of an object type in DailyRoutine.menuBits; -1 = none.
	public final int menuIndex(int type) {
		// TODO(issue 4)
		return -1;
	}
	
	// ---- items.
	
	// number of inventory item kinds; sizes DailyRoutine's counts.
	public final int itemCount() {
		// TODO(issue 4)
		return 0;
	}
	
	// stack cap of an item.
	public final int maxCount(int item) {
		// TODO(issue 4)
		return 0;
	}
	
	// flag bits of an item; 0x40 / 0x800 list it in the two target menus.
	public final int itemFlags(int item) {
		// TODO(issue 4)
		return 0;
	}
	
	// name (text id) of an item.
	public final int itemName(int item) {
		// TODO(issue 4)
		return 0;
	}
	
	// number of ingredients (items) of a recipe/action.
	public final int partCount(int action) {
		// TODO(issue 4)
		return 0;
	}
	
	// ingredient k (item id) of a recipe/action.
	public final int partAt(int action, int k) {
		// TODO(issue 4)
		return 0;
	}
	
	// 16.16 need-0 rate while eating an item (default 7.0).
	public final int amountFor(int item) {
		// TODO(issue 4)
		return 0;
	}
	
	// failure title (text id) for an item at stage 16.
	public final int messageFor(int item) {
		// TODO(issue 4)
		return 0;
	}
	
	// price of stage 57; < 0 = unavailable.
	public final int coreValue() {
		// TODO(issue 4)
		return -1;
	}
	
	// ---- map cells.
	
	// fixed-point map x to cell x.
	public final int decodeX(int x) {
		// TODO(issue 4)
		return 0;
	}
	
	// fixed-point map y to cell y.
	public final int decodeY(int y) {
		// TODO(issue 4)
		return 0;
	}
	
	// cell x to fixed-point map x (the cell's centre).
	public final int encodeX(int cx) {
		// TODO(issue 4)
		return 0;
	}
	
	// cell y to fixed-point map y (the cell's centre).
	public final int encodeY(int cy) {
		// TODO(issue 4)
		return 0;
	}
	
	// cell flags: low nibble zone, 0x10 boundary, 0x20 door/fast walk, 0x80 object footprint.
	public final int lightAt(int cx, int cy) {
		// TODO(issue 4)
		return 0;
	}
	
	// cell = cell & andMask | orMask over a w x h rectangle of cells.
	public final void markArea(int x, int y, int w, int h, int andMask, int orMask) {
		// TODO(issue 4)
	}
	
	// the cell is blocked by an object footprint.
	public final boolean isTileBlocked(int cx, int cy) {
		// TODO(issue 4)
		return false;
	}
	
	// the w x h cell rectangle is free for a footprint with that facing.
	public final boolean isAreaFree(int cx, int cy, int w, int h, int facing) {
		// TODO(issue 4)
		return false;
	}
	
	// mask of SCALE_STEPS bits: the facings an object type can take at a cell.
	public final int getOpenDirections(int type, int cx, int cy) {
		// TODO(issue 4)
		return 0;
	}
	
	// the fixed-point position is a walkable cell inside the map.
	public final boolean isClearCell(int x, int y) {
		// TODO(issue 4)
		return false;
	}
	
	// rebuilds the cell-flag/light grid (after a transform, stage 58).
	public final void resetLight() {
		// TODO(issue 4)
	}
	
	// ---- projection.
	
	// screen x origin of the map (scroll), in pixels.
	public final int getIsoCenterX() {
		// TODO(issue 4)
		return 0;
	}
	
	// screen y origin of the map (scroll), in pixels.
	public final int getIsoCenterY() {
		// TODO(issue 4)
		return 0;
	}
	
	// iso projection x offset of a fixed-point position, in pixels.
	public final int getDrawX(int x, int y) {
		// TODO(issue 4)
		return 0;
	}
	
	// iso projection y offset of a fixed-point position, in pixels.
	public final int getDrawY(int x, int y) {
		// TODO(issue 4)
		return 0;
	}
	
	// screen x of a fixed-point position, in 16.16.
	public final int getScreenX(int x, int y) {
		// TODO(issue 4)
		return 0;
	}
	
	// screen y of a fixed-point position, in 16.16.
	public final int getScreenY(int x, int y) {
		// TODO(issue 4)
		return 0;
	}
	
	// inverse projection: 16.16 screen position to fixed-point map x.
	public final int screenToMapX(int sx, int sy) {
		// TODO(issue 4)
		return 0;
	}
	
	// inverse projection: 16.16 screen position to fixed-point map y.
	public final int screenToMapY(int sx, int sy) {
		// TODO(issue 4)
		return 0;
	}
	
	// ---- paths.
	
	// path from (x, y) to (tx, ty) in mode 2/4/8/9; writes x,y pairs to out, returns the ints written (< 2 = no path).
	public final int findPath(int x, int y, int tx, int ty, int mode, int[] out) {
		// TODO(issue 4)
		return 0;
	}
	
	// clears the temporary obstacle cells of mode 9.
	public final void resetMarkers() {
		// TODO(issue 4)
	}
	
	// adds a temporary obstacle cell for mode 9.
	public final void addMarker(int cx, int cy) {
		// TODO(issue 4)
	}
	
	// ---- slot table.
	
	// resets the slot tables to the map defaults for a new world.
	public final void loadPaths() {
		// TODO(issue 4)
	}
	
	// adds a persistent object at a fixed-point position; returns its slot, -1 = none.
	public final int addSlot(int type, int x, int y, int facing) {
		// TODO(issue 4)
		return -1;
	}
	
	// frees a slot (kind -1).
	public final void removeSlot(int slot) {
		// TODO(issue 4)
	}
	
	// changes the type of a slot (growth stages).
	public final void setSlotType(int slot, int type) {
		// TODO(issue 4)
	}
	
	// puts character unit at a slot position with a facing.
	public final void placeUnit(int unit, int x, int y, int facing) {
		// TODO(issue 4)
	}
	
	// reads the slot tables from the world record (after DailyRoutine's block).
	public final void readSlots(DataInputStream in) throws IOException {
		// TODO(issue 4)
	}
	
	// writes the slot tables to the world record; the mirror of readSlots.
	public final void writeSlots(DataOutputStream out) throws IOException {
		// TODO(issue 4)
	}
	
	// ---- misc.
	
	// goal 13 is valid while this is > 0.
	public final int pendingCount() {
		// TODO(issue 4)
		return 0;
	}
	
	// condition of goal 29.
	public final boolean hasOffer() {
		// TODO(issue 4)
		return false;
	}
	
	// pose image index for a mode (0/1 sex, 2 direct control, 3 running) and action; 0 = none.
	public final int getPose(int mode, int action, boolean overlay) {
		// TODO(issue 4)
		return 0;
	}
	
	// remaps a character action for facings 0/1 (front) vs 2/3.
	public final int getAnimSlotFromType(int action, boolean front) {
		// TODO(issue 4)
		return 0;
	}
}
