/*
 * Keeps the state of one placed map object and steps it each tick: type and flag words loaded from
 * GameController.stats, an encoded position and facing, status bits, the current action, and an
 * array of Animation slots (0 is the base image, 1 the effect, 2 and up a kind-specific layer or
 * stack). setupUnit builds the object and restores its saved word from worldState through
 * readTileInfo. writeTileInfo packs action, channel, guard, cooldown and two status bits back, and
 * channel, guard and phase changes call it afterwards. setAction routes each action to a handler
 * chosen by kind or type id, update advances timers and slots and fires the pending command, and
 * render draws the slots. Use slots are reserved through slotMask, and the static scratch array is
 * a temporary result buffer shared by every instance.
 */
package unnamed;

public class Unit {
	public int typeId; // id of object type
	public int slot; // index of slot in map data, -1 if none
	public boolean selected;
	public boolean visible;

	private short baseValue; // image id to display
	private int typeFlags; // flags of the object type
	private int statusFlags; // current object state flags
	private int action; // the current action being performed
	private int actionTime; // the time spent doing current action
	public int posX; // x position of object, specially encoded
	public int posY; // y position of object, specially encoded
	public int facing; // which way the object is facing
	private byte widthTiles; // width in tiles
	private byte heightTiles; // height in tiles
	private short cooldown; // counter until recharge
	private int ageTicks; // time since last recharge step

	private boolean dirty; // if need to update screen pos
	private int cachedScreenX; // cached screen x position to avoid recalculation
	private int cachedScreenY; // cached screen y position to avoid recalculation
	/**
	 * With type flag 0x400000 each bit is one use slot; otherwise a single reservation fills it
	 * with all ones (see reserveSlot).
	 */
	private int slotMask; // bitmask of which object slots currently in use
	private int effectId; // id of the effect text
	private short lastImage; // last requested image id
	private short pendingCommand; // a pending command to be run by the object

	// the animations playing on the object
	private Animation[] slots = new Animation[1];

	/**
	 * Ten ints shared by every Unit and filled by computeDestination, getPixelCenter, hitTest and
	 * getAnchor; a caller must read its values before the next call that fills it, or they are
	 * overwritten.
	 */
	public static final int[] scratch = new int[1 + 1 + 4 + 4];

	// offset
	private int offsetX; // animation offset x
	private int offsetY; // animation offset y
	private Unit2 firstTarget; // first target
	private Unit2 secondTarget; // second target

	/**
	 * Slot 0 is created here, so getSlot(0) and isBaseAnimating dereference it without a null
	 * check; every other slot is created on demand by getOrCreateSlot.
	 */
	public Unit() {
		slots[0] = new Animation();
		visible = true;
	}

	/**
	 * Order matters: typeFlags must be loaded before the hasTypeFlag checks below, and status 0x80
	 * must be set before setSlotCommand so the base animation starts with flags 20 rather than 16.
	 */
	public void setupUnit(int id, int x, int y, int facing, int slot) {
		setPosition(x, y);
		setFacing(facing);
		typeId = id;
		this.slot = slot;
		typeFlags = GameController.stats.getTypeFlags(id);
		statusFlags = 0;
		baseValue = (short) GameController.stats.getTypeName(id);

		// reset offsets and targets
		offsetX = 0;
		offsetY = 0;
		firstTarget = null;
		secondTarget = null;

		addStatus(0x80);

		// reset slot mask info
		slotMask = 0;

		int animationId = GameController.stats.getInitialAnimation(id);
		int image = GameController.stats.getVariantImage(id, 0);
		if (id == 86) {
			animationId = 198;
		}

		// Animation id 255 with a nonzero variant image means a still image: setImageIndex records
		// it in lastImage so a later setFacing re-resolves it. Otherwise lastImage becomes -1 so
		// setFacing leaves the running animation alone.
		if (animationId == 255 && image != 0) {
			this.setImageIndex(image);
		} else {
			lastImage = -1;
			setSlotCommand(animationId);
		}

		// Drops any command left from an earlier use of this object.
		setPendingCommand(-1);

		// Saved word as written by writeTileInfo: the low 24 bits hold an action or cooldown, bit
		// 0x1000000 means channeling and bit 0x2000000 means guarding; it is 0 when the object has
		// no map slot.
		int state = readTileInfo();
		int direction = 0;
		if (id == 7) {
			direction = 1;
		} else if (id == 80) {
			// Type 80 restores its saved action only outside mode 0, and resets it to 0 when the
			// saved time is more than 1440 old: saved at 100 and now at 1600 gives 1500 > 1440. A
			// missing time (-1) keeps the action.
			if ((direction = state & 0xFFFFFF) != 0 && GameController.stats.mode != 0) {
				int i = GameController.worldState.minuteOfDay;
				int j;
				if ((j = readTileTime()) != -1 && i - j > 1440) {
					direction = 0;
				}
			}
		} else if (GameController.stats.getKind(id) == 15) {
			direction = state & 0xFFFFFF;
		}
		// setAction also rewrites the saved word for type 80, so the restored value is written
		// back straight away.
		this.setAction(direction);

		if ((state & 0x1000000) != 0) {
			beginChannel();
		}

		if ((state & 0x2000000) != 0) {
			beginGuard();
		}

		// Channel and guard are restored just above, so the counter is restored only when neither
		// status 0x100 nor 0x200 was set. A zero counter is given a start from
		// GameController.randomRange(0, 100).
		if (hasTypeFlag(0x6000000) && !hasStatus(0x300)) {
			cooldown = (short) (state & 0xFFFFFF);
			ageTicks = 0;
			if (cooldown == 0) {
				cooldown = (short) GameController.randomRange(0, 100);
			}
		}

		if (getKind() == 10) {
			World.createObject(51, posX, posY, this.facing, this.slot).setOffset(20);
		}
		// The type-46 partner is placed two tiles away by computeDestination; getLinkedUnit later
		// finds it again by searching near that same spot.
		if (getKind() == 8) {
			sendSpecialMove();
		}
	}

	/**
	 * A kind 8 object removes its type-46 partner first; getLinkedUnit locates it by position, so
	 * this must run while posX, posY and facing are unchanged.
	 */
	public final void despawn() {
		switch (getKind()) {
		case 8:
			getLinkedUnit().despawn();
			break;
		}

		World.removeObject(this);

		firstTarget = null;
		secondTarget = null;
	}

	public final int getKind() {
		return GameController.stats.getKind(typeId);
	}

	/**
	 * Type flag 0x40 makes chooseSpriteVariant build a formatted text and return -10 or 168; every
	 * other type returns the name id stored by setupUnit or a type change.
	 */
	public final int getImageId() {
		int value;
		if ((typeFlags & 0x40) != 0) {
			value = chooseSpriteVariant();
		} else {
			value = baseValue;
		}
		return value;
	}

	/**
	 * Marks the cached screen position stale; getCachedX and getCachedY recompute it on their next
	 * call.
	 */
	public final void setPosition(int x, int y) {
		dirty = true;
		posX = x;
		posY = y;
	}

	public final boolean hasTypeFlag(int mask) {
		if ((typeFlags & mask) != 0) {
			return true;
		}
		return false;
	}

	public final void addTypeFlag(int mask) {
		typeFlags |= mask;
	}

	public final boolean hasStatus(int mask) {
		if ((statusFlags & mask) != 0) {
			return true;
		}
		return false;
	}

	public final void setStatus(int mask, boolean enabled) {
		if (enabled) {
			addStatus(mask);
		} else {
			clearStatus(mask);
		}
	}

	public final void addStatus(int mask) {
		statusFlags |= mask;
	}

	public final void clearStatus(int mask) {
		statusFlags &= ~mask;
	}

	/**
	 * Status 0x2000 is copied to a kind 8 object's partner, so both are hidden and shown together.
	 */
	public final void hide() {
		addStatus(0x2000);
		switch (getKind()) {
		case 8:
			getLinkedUnit().addStatus(0x2000);
			break;
		}
	}

	public final void show() {
		clearStatus(0x2000);
		switch (getKind()) {
		case 8:
			getLinkedUnit().clearStatus(0x2000);
			break;
		}
	}

	/**
	 * The partner is looked up before the move because getLinkedUnit searches near the current
	 * position. updateFootprint(false) clears the old tiles, but the new area is not marked here;
	 * refreshFacing marks it afterwards.
	 */
	public final void moveTo(int x, int y, int facing) {
		Unit linked = null;
		switch (getKind()) {
		case 8:
			linked = getLinkedUnit();
			break;
		}

		updateFootprint(false);
		setPosition(x, y);
		setFacing(facing);

		if (linked != null) {
			// data aliases the shared scratch buffer; its three values are evaluated as arguments
			// before linked.moveTo runs and may refill it.
			int[] data = scratch;
			computeDestination(data);
			linked.moveTo(data[0], data[1], data[2]);
		}
	}

	/**
	 * Recomputes only when dirty. Because the offsets from setOffset and updateFootprint are added
	 * here, any change to them must also set dirty.
	 */
	public final void updateCache() {
		int drawY;
		if (dirty) {
			dirty = false;
			drawY = GameController.stats.getDrawY(posX, posY);
			cachedScreenX = (GameController.stats.getDrawX(posX, posY) + offsetX);
			cachedScreenY = (drawY + offsetY);
		}
	}

	/**
	 * With type flag 0x10 the image id is returned as the size; otherwise the size is 4.
	 */
	public int getSize() {
		if ((typeFlags & 0x10) != 0) {
			return getImageId();
		}
		return 4;
	}

	/**
	 * Returns a 16.16 screen point: anchor pixel offsets are shifted left 16 before they are
	 * added. result also serves as getAnchor's output, so its first two entries are copied out
	 * before being overwritten. Kind 15 always anchors on animation 324, frame 0. With no anchor
	 * and type flag 16384 the y anchor drops by 7 in direct control, or by 38 otherwise, which
	 * becomes -38 << 16 = -2490368.
	 */
	public final void getScreenPosition(int[] result) {
		int anchorX;
		int anchorY;
		int animationFrame;
		Animation anim;
		int animationId;

		anim = getSlot(0);
		animationId = anim.animId;
		animationFrame = anim.frame;
		anchorX = 0;
		anchorY = 0;

		switch (getKind()) {
		case 15:
			animationId = 324;
			animationFrame = 0;
			break;
		}

		if (animationId != -1) {
			if (GameUtil.getAnchor(result, animationId, animationFrame, 0)) {
				anchorX = result[0];
				anchorY = result[1];
			} else if (hasTypeFlag(16384)) {
				if (World.isDirectControl()) {
					anchorY -= 7;
				} else {
					anchorY -= 38;
				}
			}
		}

		result[0] = ((GameController.stats.getScreenX(posX, posY)) + (anchorX << 16));
		result[1] = ((GameController.stats.getScreenY(posX, posY)) + (anchorY << 16));
	}

	/**
	 * Decodes the position, adds this type's offset for use slot 'slot' at the current facing, and
	 * re-encodes, giving the slot's map position in the same encoding as posX and posY.
	 */
	public final void getPixelCenter(int[] result, int slot) {
		int lx;
		int ly;
		int x1, y1;

		lx = GameController.stats.decodeX(posX);
		ly = GameController.stats.decodeY(posY);

		// get physical position
		x1 = GameController.stats.getSlotOffsetX(typeId, slot, facing);
		y1 = GameController.stats.getSlotOffsetY(typeId, slot, facing);
		lx += x1;
		ly += y1;

		// get physical center
		result[0] = GameController.stats.encodeX(lx);
		result[1] = GameController.stats.encodeY(ly);
	}

	/**
	 * Returns the use slot nearest (lx, ly) by Manhattan distance in encoded units, or -1 when the
	 * type has no slots or none qualifies. With reserve set, slots already in slotMask are skipped
	 * and, unless type flag 0x200000 is set, so are slots whose tile holds an entry of
	 * World.getPlayers(); currentUnit is excluded from that test.
	 */
	public final int findFreeSlotNear(int lx, int ly, boolean reserve, Unit2 currentUnit) {
		int index;
		int[] data;
		int loopLength;
		int minDistance;
		int distance;
		int x, y;
		int i;
		int otherTileX;
		int otherTileY;
		int tileX;
		int tileY;

		index = -1;
		data = scratch;

		if ((loopLength = GameController.stats.getUseSlotCount(typeId)) > 0) {
			minDistance = Integer.MAX_VALUE;

			for (i = 0; i < loopLength; i++) {
				// check if slot reserved
				if (reserve && isSlotOpen(i) == false) {
					continue;
				}

				getPixelCenter(data, i);
				x = data[0];
				y = data[1];

				// check if physical tile is valid
				if (GameController.stats.isClearCell(x, y) == false) {
					continue;
				}

				// check if physical tile is unoccupied
				if (reserve && hasTypeFlag(0x200000) == false) {
					// get physical tile
					tileX = GameController.stats.decodeX(x);
					tileY = GameController.stats.decodeY(y);

					boolean collision = false;
					for (Unit2 player : World.getPlayers()) {
						if (player != null && player.equals(currentUnit)) {
							continue;
						}

						otherTileX = GameController.stats.decodeX(player.posX);
						otherTileY = GameController.stats.decodeY(player.posY);

						if (otherTileX == tileX && otherTileY == tileY) {
							collision = true;
							break;
						}
					}

					if (collision) {
						continue;
					}
				}

				// Strict less-than keeps the lowest index on ties: distances 5, 3 and 3 pick slot
				// 1.
				if ((distance = (Math.abs(lx - x) + Math.abs(ly - y))) < minDistance) {
					minDistance = distance;
					index = i;
				}
			}
		}

		return index;
	}

	/**
	 * Three rules: type flag 0x200000 always succeeds and records nothing; flag 0x400000 claims
	 * one bit and fails if it is taken; any other type is single-use, so the first claim sets all
	 * 32 bits and later claims fail until releaseSlot. In the single-use case slot is ignored;
	 * with per-slot bits it must lie in 0..31, since a Java int shift uses only the low five bits.
	 */
	public final boolean reserveSlot(int slot, Unit2 user) {
		if (hasTypeFlag(0x200000)) {
			return true;
		}

		if (hasTypeFlag(0x400000)) {
			if ((slotMask & (1 << slot)) == 0) {
				slotMask |= (1 << slot);
				return true;
			}
		} else {
			if (slotMask == 0) {
				slotMask = 0xFFFFFFFF;
				return true;
			}
		}
		return false;
	}

	/**
	 * Mirrors reserveSlot: clears one bit for per-slot types, or the whole mask for single-use
	 * types.
	 */
	public final void releaseSlot(int slot) {
		if (hasTypeFlag(0x400000)) {
			slotMask &= ~(1 << slot);
		} else {
			slotMask = 0;
		}
	}

	/**
	 * True for shared-use types and for an empty mask; a single-use claim or any set bit returns
	 * false.
	 */
	public final boolean hasNoSlots() {
		if (hasTypeFlag(0x200000)) {
			return true;
		}

		if (slotMask == 0) {
			return true;
		}
		return false;
	}

	/**
	 * hasNoSlots handles shared-use types and an empty mask before the slot count is looked up.
	 */
	public final boolean hasFreeSlot() {
		int i;

		if (hasNoSlots()) {
			return true;
		}

		i = GameController.stats.getUseSlotCount(typeId);
		// With 3 slots the full mask is 7. For example, 0b101 = 5 is below 7, so a slot is still
		// free.
		// A single-use reservation fills the mask (0xFFFFFFFF), so it is compared unsigned.
		if ((slotMask & 0xFFFFFFFFL) < ((1 << i) - 1)) {
			return true;
		}
		return false;
	}

	/**
	 * For single-use types, every bit is set after a claim, so every slot reads as taken.
	 */
	public final boolean isSlotOpen(int slot) {
		if ((slotMask & (1 << slot)) == 0) {
			return true;
		}
		return false;
	}

	/**
	 * Objects without a map slot have no saved word and read 0, so setupUnit restores nothing for
	 * them.
	 */
	private int readTileInfo() {
		if (slot == -1) {
			return 0;
		}
		return GameController.worldState.getEffectValue(GameController.stats.mode, slot);
	}

	/**
	 * -1 means no saved time; the type-80 age check in setupUnit then keeps the restored action.
	 */
	private int readTileTime() {
		if (slot == -1) {
			return -1;
		}
		return GameController.worldState.getEffectTime(GameController.stats.mode, slot);
	}

	/**
	 * Packs the saved word: the low 24 bits carry the action for kind 15 and type 80, with the
	 * cooldown ORed in for mode 0. A channel bit needs both type flag 0x2000000 and status 0x100,
	 * and a guard bit needs type flag 0x4000000 and status 0x200. Statuses 32768 and 16384 map to
	 * 0x8000000 and 0x4000000. setupUnit reads back the low bits and the channel and guard bits.
	 */
	private void writeTileInfo() {
		int value;

		if (slot == -1) {
			return;
		}

		value = 0;
		switch (getKind()) {
		case 15:
			value = action;
			break;
		}

		switch (typeId) {
		case 80:
			value = action;
			break;
		}

		if (hasTypeFlag(0x2000000) && hasStatus(0x100)) {
			value |= 0x1000000;
		}
		if (hasTypeFlag(0x4000000) && hasStatus(0x200)) {
			value |= 0x02000000;
		}

		// The cooldown is saved only in mode 0, matching advanceCooldown, which returns early in
		// every other mode.
		if (GameController.stats.mode == 0 && hasTypeFlag(0x6000000)) {
			value |= cooldown;
		}

		if (hasStatus(32768)) {
			value |= 0x08000000;
		}
		if (hasStatus(16384)) {
			value |= 0x04000000;
		}

		GameController.worldState.setEffect(GameController.stats.mode, slot, value);
	}

	/**
	 * Kind 15 is idle only when its base and slot-1 animations have stopped and its action is not
	 * 1; every other kind is idle exactly when the action is 0.
	 */
	public boolean isIdle() {
		switch (getKind()) {
		case 15:
			if (isBaseAnimating() || hasSlotActive(1) || action == 1) {
				return false;
			}
			break;
		default:
			if (action == 0) {
				return true;
			}
			return false;
		}
		return true;
	}

	/**
	 * Action 1, but kind 15 counts as running only once its base and slot-1 animations have
	 * stopped.
	 */
	public final boolean isRunning() {
		switch (getKind()) {
		case 15:
			if (isBaseAnimating() || hasSlotActive(1)) {
				return false;
			}
			break;
		}

		if (action == 1) {
			return true;
		}
		return false;
	}

	/**
	 * Handlers run before this.action is assigned, so any handler that does not store the action
	 * itself still sees the previous value in the field. actionTime restarts at 0, which times
	 * type 6's despawn and the rising effect text.
	 */
	public final void setAction(int action) {
		int type;

		type = getKind();
		if (type == 2) {
			applyMode(action);
		} else if (type == 3) {
			setPrimaryAction(action);
		} else if (type == 7) {
			applyStance(action);
		} else if (type == 8) {
			setSecondaryAction(action);
		} else if (type == 10) {
			applyPhase(action);
		} else if (type == 16) {
			applyLevel(action);
		} else if (type == 18) {
			applyLevelTwo(action);
		} else if (type == 15) {
			applyPhaseState(action);
		} else {
			switch (typeId) {
			case 80:
				applyGuard(action);
				break;
			}
		}

		this.action = action;
		actionTime = 0;

		// Type 80 saves its action at once so setupUnit can restore it.
		switch (typeId) {
		case 80:
			writeTileInfo();
			break;
		}
	}

	/**
	 * actionTime grows by delta, and for cooldown types that are neither channeling nor guarding
	 * so does ageTicks. Each time ageTicks exceeds 4000 the cooldown advances by 1: two ticks of
	 * 3000 reach 6000, giving one step and 2000 carried, while exactly 4000 gives none yet. Status
	 * 1, set by setStance for 88 and 89, replaces delta with World.getLastInput() before the
	 * animations advance.
	 */
	public void update(int delta) {
		boolean used;
		int type;

		used = false;
		actionTime += delta;

		if (hasTypeFlag(0x6000000) && hasStatus(0x300) == false) {
			ageTicks += delta;
			if (ageTicks > 4000) {
				ageTicks -= 4000;
				advanceCooldown(1);
			}
		}

		if (hasStatus(1)) {
			delta = World.getLastInput();
		}

		type = this.typeId;

		switch (getKind()) {
		case 3:
			tickMovement(delta);
			used = true;
			break;
		case 15:
			tickSlots(delta);
			used = true;
			break;
		}

		if (used == false) {
			applyMovement(delta);

			// When the base animation ends, kind 7 moves to action 2 and type 80 drops from action
			// 2 to 1.
			if (!isBaseAnimating()) {
				switch (getKind()) {
				case 7:
					setAction(2);
					break;
				}

				switch (typeId) {
				case 80:
					if (action == 2) {
						setAction(1);
					}
					break;
				}
			}

			// Kind 8 runs its slot-2 animation; when it stops, action 2 settles to 1 and every
			// other action to 0.
			switch (getKind()) {
			case 8:
				slotAccepts(delta, 2);
				if (!hasSlotActive(2)) {
					if (action == 2) {
						setAction(1);
					} else {
						setAction(0);
					}
				}
				break;
			}
		}

		// Type 5 lasts for one base animation; type 6 lasts until actionTime passes 1500.
		switch (type) {
		case 5:
			if (!isBaseAnimating()) {
				despawn();
			}
			break;
		case 6:
			if (actionTime > 1500) {
				despawn();
			}
			break;
		}
	}

	/**
	 * Delta is shifted into 16.16 form, where 0xC000 is 0.75 and 0x14000 is 1.25 times 0x10000, so
	 * status 0x1000 turns a delta of 40 into 30 and status 0x800 turns it into 50. The pending
	 * command is sent only when slot 0 or slot 1 reports true from advanceTime.
	 */
	public final void applyMovement(int delta) {
		boolean proceed;

		// if speed changed
		if (hasStatus(0x1000)) {
			delta = GameUtil.fixedMul(delta << 16, 0xc000) >> 16;
		} else if (hasStatus(0x800)) {
			delta = GameUtil.fixedMul(delta << 16, 0x14000) >> 16;
		}

		// Both slots advance on every call; the second statement runs even when slot 0 already
		// returned true.
		proceed = slotAccepts(delta, 0);
		proceed |= slotAccepts(delta, 1);

		if (pendingCommand != -1 && proceed) {
			sendPendingCommand();
		}
	}

	/**
	 * A slot that was never created returns false.
	 */
	public final boolean slotAccepts(int delta, int slotId) {
		Animation anim;

		if ((anim = getSlot(slotId)) != null) {
			return anim.advanceTime(delta);
		}
		return false;
	}

	/**
	 * Takes marker points from the active animation: slot 1 while it is animating, starting at
	 * frame 0, or else slot 0 starting at frame 1. The value from getFrameDuration bounds the
	 * frame loop. Kind 15 starts the command on one stack slot; every other kind spawns one marker
	 * per frame at that frame's hit point converted back to map coordinates.
	 */
	public final void sendPendingCommand() {
		int[] scratch;
		Animation anim;
		Animation anim1;
		int firstFrame;
		int offsetX;
		int offsetY;
		int totalFrames;
		int x;
		int y;
		int lx;
		int ly;
		int rx, ry;
		int tx;
		int ty;
		int distance;
		int slotId;

		scratch = Unit.scratch;
		anim = getSlot(0);
		anim1 = getSlot(1);
		firstFrame = 1;

		offsetX = offsetY = 0;
		if (anim1 != null && anim1.isAnimating()) {
			firstFrame = 0;
			anim = anim1;

			// move object marker if special animation in use
			if (getSlot(0).hitTest(scratch, 1)) {
				offsetX = scratch[0];
				offsetY = scratch[1];
			} else if (hasStatus(0x400)) {
				offsetY = -30;
			}
		}

		totalFrames = anim.getFrameDuration();
		if (totalFrames > firstFrame) {
			switch (getKind()) {
			case 15:
				slotId = anim.frame;
				// Counts down from the top of the stack: with 8 stack slots, frame 3 selects slot
				// 2 + 8 - 3 = 7.
				slotId = 2 + getSlotCount() - slotId;
				getOrCreateSlot(slotId).setAnim(pendingCommand, 16);
				break;
			default:
				for (int frame = firstFrame; frame < totalFrames; frame++) {
					// get feet position
					lx = posX;
					ly = posY;
					x = GameController.stats.getScreenX(lx, ly);
					y = GameController.stats.getScreenY(lx, ly);

					// get animation root position
					anim.hitTest(scratch, frame);

					// get marker position
					rx = x + (scratch[0] + offsetX << 16);
					ry = y + (scratch[1] + offsetY << 16);

					// get object position
					tx = GameController.stats.screenToMapX(rx, ry);
					ty = GameController.stats.screenToMapY(rx, ry);

					// Depth is the negated vertical offset, so a hit y of -20 gives 20, plus 2
					// with type flag 0x40000.
					distance = -(scratch[1] + offsetY);
					if (hasTypeFlag(0x40000)) {
						distance += 2;
					}

					World.spawnMarker(tx, ty, pendingCommand, distance);
				}
				break;
			}
		}
	}

	/**
	 * Always returns false. Type 80 resets on event 163; type 7 frees its map slot and despawns on
	 * 164; kind 10 moves to action 1 on 165 and 168, and back to 0 on 166 only when its position
	 * is unoccupied; kind 21 swaps statuses 16384 and 32768 and saves them.
	 */
	public boolean handleEvent(int event, Unit2 object) {
		if (typeId == 80) {
			switch (event) {
			case 163:
				setAction(0);
				break;
			}
		} else if (typeId == 7) {
			switch (event) {
			case 164:
				if (slot != -1) {
					GameController.stats.removeSlot(slot);
				}
				despawn();
				break;
			}
		} else {
			switch (getKind()) {
			case 10:
				switch (event) {
				case 165:
				case 168:
					setAction(1);

					// Only the character in slot 0 triggers the assignments, and assignment 23
					// only while world flag (0, 1) is clear.
					if (object.slot == 0) {
						if (GameController.worldState.hasUnitFlag(0, 1) == false) {
							World.tryAssign(23, object, this);
						}
					}
					break;
				case 166:
					if (World.isOccupied(0, posX, posY) == false) {
						setAction(0);
					}
					break;
				case 167: {
					if (object.slot == 0) {
						World.tryAssign(24, object, this);
					}
					break;
				}
				}
				break;
			case 21:
				switch (event) {
				case 146:
					clearStatus(16384);
					addStatus(32768);
					writeTileInfo();
					break;
				case 145:
					addStatus(16384);
					clearStatus(32768);
					writeTileInfo();
					break;
				}
				break;
			}
		}

		return false;
	}

	/**
	 * Status 0x100 is set before writeTileInfo so the channel bit is saved. Kinds 14 and 21 leave
	 * rest first. Slot 1 then plays animation 85 with flags 20.
	 */
	public final void beginChannel() {
		addStatus(0x100);

		switch (getKind()) {
		case 14:
		case 21:
			stopRest();
			break;
		}
		writeTileInfo();
		setSlotAnimation(85, 20);
		World.setMoveType((byte) 9);
	}

	/**
	 * Reverses beginChannel: clears the saved bit and stops the slot-1 effect.
	 */
	public final void endChannel() {
		clearStatus(0x100);
		writeTileInfo();
		clearSecondarySlot();
	}

	/**
	 * Same steps as beginChannel, but with status 0x200, animation 94 and move type 10.
	 */
	public final void beginGuard() {
		addStatus(0x200);
		writeTileInfo();
		setSlotAnimation(94, 20);
		World.setMoveType((byte) 10);
	}

	public final void endGuard() {
		clearStatus(0x200);
		writeTileInfo();
		clearSecondarySlot();
	}

	/**
	 * Does nothing outside mode 0. Once the counter passes 300 it resets to 0 and starts
	 * channeling for type flag 0x2000000, or guarding otherwise; 290 + 15 = 305 triggers it. The
	 * saved word is rewritten on each call in mode 0 so it holds the new counter.
	 */
	public final void advanceCooldown(int delta) {
		if (GameController.stats.mode != 0) {
			return;
		}

		cooldown += delta;
		if (cooldown > 300) {
			cooldown = 0;
			if (hasTypeFlag(0x2000000)) {
				beginChannel();
			} else {
				beginGuard();
			}
		}
		writeTileInfo();
	}

	/**
	 * Kinds 14, 21 and 17 show variant 1. Kind 21 gains status 0x8000 only when neither 0x4000 nor
	 * 0x8000 is set, and kind 8 moves to action 2. Status 64 is set and the cooldown gains 15.
	 */
	public final void startRest() {
		switch (getKind()) {
		case 14:
		case 21:
		case 17:
			setImageVariant(1);
			break;
		}

		switch (getKind()) {
		case 21:
			if (hasStatus(0xC000) == false) {
				addStatus(0x8000);
			}
			break;
		case 8:
			setAction(2);
			break;
		}

		addStatus(64);
		advanceCooldown(15);
	}

	/**
	 * Undoes startRest: variant 0, or action 3 for kind 8, and status 64 cleared; the cooldown
	 * gains 15 here as well.
	 */
	public final void stopRest() {
		switch (getKind()) {
		case 14:
		case 21:
		case 17:
			setImageVariant(0);
			break;
		case 8:
			setAction(3);
			break;
		}

		clearStatus(64);
		advanceCooldown(15);
	}

	/**
	 * Clearing 0x80 first makes setSlotCommand start with flags 16. Commands 88 and 89 also set
	 * status 1, so update then feeds World.getLastInput() to the animations.
	 */
	public final void setStance(int id, int offset) {
		clearStatus(0x80);
		setSlotCommand(id);

		if (id == 88 || id == 89) {
			addStatus(0x01);
		}

		setOffset(offset);
	}

	/**
	 * Stores the text id that render draws for type 6 through drawEffectText.
	 */
	public final void setEffect(int id) {
		effectId = id;
		setSlotCommand(255);
		setOffset(30);
	}

	/**
	 * The text starts 40 above the point; rise adds fixedMul(-30) of lerpTable's position of
	 * actionTime in the range 0..1500, so the text climbs as actionTime grows.
	 */
	private void drawEffectText(int x, int y) {
		SdkString text;
		int rise;

		// text rises over time
		rise = -40 + GameUtil.fixedMul(GameUtil.lerpTable(0, 1500, actionTime), -30);

		text = GameUtil.getTextBuffer();
		GameUtil.loadText(effectId);
		GameUtil.drawText(text, 0, x, y + rise, 17);
	}

	public final void enterMode() {
		setAction(1);
	}

	public final void exitMode() {
		setAction(0);
	}

	/**
	 * Action 1 queues command 97 and shows variant 1; every other action clears the command and
	 * shows variant 0.
	 */
	private void applyMode(int action) {
		int commandId;
		int animationId;

		switch (action) {
		case 0:
			commandId = -1;
			animationId = 0;
			break;
		case 1:
			commandId = 97;
			animationId = 1;
			break;
		default:
			commandId = -1;
			animationId = 0;
		}
		setPendingCommand(commandId);
		setImageVariant(animationId);
	}

	/**
	 * Allowed only from actions 0 and 3; enterDefend is allowed only from 1 and 2.
	 */
	public final void enterPreview() {
		if (action == 0 || action == 3) {
			setAction(2);
		}
	}

	public final void enterDefend() {
		if (action == 1 || action == 2) {
			setAction(3);
		}
	}

	public final boolean isModeOne() {
		if (action == 1) {
			return true;
		}
		return false;
	}

	/**
	 * Adds slot 2's hit point 0 to the draw position; slot 2 must already exist, because getSlot
	 * returns null otherwise.
	 */
	public final void getOffsetPosition(int[] result) {
		int offsetX;
		int offsetY;

		offsetX = GameController.stats.getDrawX(posX, posY);
		offsetY = GameController.stats.getDrawY(posX, posY);
		getSlot(2).hitTest(result, 0);
		result[0] += offsetX;
		result[1] += offsetY;
	}

	/**
	 * Kind 3 advances slots 0 and 1 through applyMovement, then slot 2. When slot 2 stops, action
	 * 2 settles to 1 and action 3 to 0; other actions stay.
	 */
	private void tickMovement(int delta) {
		applyMovement(delta);

		slotAccepts(delta, 2);
		if (!hasSlotActive(2)) {
			if (action == 2) {
				setAction(1);
			} else if (action == 3) {
				setAction(0);
			}
		}
	}

	/**
	 * Actions 1 to 3 pick facing-specific images from 146, 145 and 147 on slot 2. Action 1 uses
	 * flags 20 and the other two use 16; any other action stops slot 2.
	 */
	private void setPrimaryAction(int command) {
		Animation anim;
		int variant;
		int loop;

		variant = -1;
		loop = 1;

		switch (command) {
		case 1:
			variant = 146;
			loop = 1;
			break;
		case 2:
			variant = 145;
			loop = 0;
			break;
		case 3:
			variant = 147;
			loop = 0;
			break;
		}

		anim = getOrCreateSlot(2);

		if (variant != -1) {
			variant = GameController.stats.getFacingImage(variant, facing);
			if (loop != 0) {
				anim.setAnim(variant, 20);
			} else {
				anim.setAnim(variant, 16);
			}
		} else {
			anim.setAnimating(false);
		}
	}

	/**
	 * Uses the first other object of kind 4: returns 0x200 when there is none or this slot is
	 * lower than its slot, and 0x400 otherwise.
	 */
	public final int getPriority() {
		Unit[] data;
		Unit info;
		Unit result;

		data = World.getAllObjects();
		result = null;

		for (int i = 0; i < data.length; i++) {
			if ((info = data[i]) != null && info.equals(this)) {
				continue;
			}

			switch (info.getKind()) {
			case 4:
				result = info;
				// break only leaves the switch, so the loop is ended by moving i past the end.
				i = data.length;
				break;
			}
		}

		if (result != null) {
			if (slot < result.slot) {
				return 0x200;
			}
			return 0x400;
		}

		return 0x200;
	}

	/**
	 * Tests a 1×1 area at the decoded position for the current facing; type 46 never reports
	 * blocked.
	 */
	public final boolean isPathBlocked() {
		int x, y;

		x = GameController.stats.decodeX(posX);
		y = GameController.stats.decodeY(posY);

		if (GameController.stats.isAreaFree(x, y, 1, 1, facing) == false && typeId != 46) {
			return true;
		}

		return false;
	}

	/**
	 * Returns the first kind 8 object whose linked type-46 object is this one, or null when none
	 * is found.
	 */
	public final Unit findRider() {
		Unit[] data;
		Unit info;
		Unit result;

		data = World.getAllObjects();

		result = null;
		for (int i = 0; i < data.length; i++) {
			if ((info = data[i]).getKind() != 8) {
				continue;
			}

			if (info.getLinkedUnit() != null && info.getLinkedUnit().equals(this)) {
				result = info;
				i = data.length;
				break;
			}
		}

		return result;
	}

	public final void enterTarget() {
		setAction(1);
	}

	public final void exitTarget() {
		setAction(0);
	}

	/**
	 * Action 1 queues command 95, clears status 0x80 and shows variant 1; action 0 and any other
	 * value clear the command, set 0x80 and show variant 0. The status is set before
	 * setImageVariant so the new image starts with matching flags.
	 */
	private void applyStance(int action) {
		int index = 0;
		int commandId = -1;
		boolean matched = true;
		switch (action) {
		case 0:
			commandId = -1;
			index = 0;
			matched = true;
			break;
		case 1:
			commandId = 95;
			index = 1;
			matched = false;
			break;
		}
		pendingCommand = (short) commandId;
		setStatus(0x80, matched);
		setImageVariant(index);
	}

	public final boolean isModeTwo() {
		if (action == 2) {
			return true;
		}
		return false;
	}

	/**
	 * scratch receives x, y and facing from computeDestination, and the partner is created there
	 * with no map slot (-1).
	 */
	private void sendSpecialMove() {
		int[] scratch = Unit.scratch;
		computeDestination(scratch);
		World.createObject(46, scratch[0], scratch[1], scratch[2], -1);
	}

	/**
	 * The partner spot is two tiles along one diagonal, with one tile being 1 << 18 in encoded
	 * units, as in faceUnit, so 2 << 18 = 524288. Facing 0 moves +x and -y and gives the partner
	 * facing 2; every other facing moves -x and +y and gives facing 3.
	 */
	private void computeDestination(int[] result) {
		int x = posX;
		int y = posY;
		int facing = 3;
		if (this.facing == 0) {
			x = x + (2 << 18);
			y = y - (2 << 18);
			facing = 2;
		} else {
			x = x - (2 << 18);
			y = y + (2 << 18);
		}

		result[0] = x;
		result[1] = y;
		result[2] = facing;
	}

	/**
	 * Never stored: each call searches for the type-46 object nearest the destination spot, so the
	 * result follows the current position and facing.
	 */
	public final Unit getLinkedUnit() {
		int[] scratch = Unit.scratch;
		computeDestination(scratch);
		return World.findNearestObject(46, scratch[0], scratch[1]);
	}

	/**
	 * The action is stored first. Actions 1 to 3 become variants 1 to 3, resolved for facing, on
	 * slot 2; action 1 uses flags 20, while 2 and 3 use 16. Action 0 and any other value stop slot
	 * 2.
	 */
	public final void setSecondaryAction(int action) {
		int animationId = -1;
		int flags = 20;
		this.action = action;
		switch (action) {
		case 0:
			flags = 20;
			animationId = -1;
			break;
		case 1:
			animationId = 1;
			break;
		case 2:
			flags = 16;
			animationId = 2;
			break;
		case 3:
			flags = 16;
			animationId = 3;
			break;
		}
		if (animationId != -1) {
			animationId = GameController.stats.getVariantImage(typeId, animationId);
			animationId = GameController.stats.getFacingImage(animationId, facing);
			getOrCreateSlot(2).setAnim(animationId, flags);
		} else {
			getOrCreateSlot(2).setAnimating(false);
		}
	}

	/**
	 * Action 1 sets status 64, variant 1 and offset -15; action 0 clears status 64 and uses
	 * variant 0 and offset 0. The footprint is marked active only while status 64 is clear.
	 * setOffset runs last, so it replaces whatever offset updateFootprint chose.
	 */
	private void applyPhase(int action) {
		int variant = -1;
		int yOffset = 0;
		this.action = action;
		switch (action) {
		case 0:
			variant = 0;
			yOffset = 0;
			clearStatus(64);
			break;
		case 1:
			variant = 1;
			yOffset = -15;
			addStatus(64);
			break;
		}
		setImageVariant(variant);
		updateFootprint(!hasStatus(64));
		setOffset(yOffset);
	}

	public final void enterIdle() {
		setImageVariant(1);
	}

	public final void exitIdle() {
		setImageVariant(0);
		advanceCooldown(15);
	}

	/**
	 * Finds up to two world objects whose group equals this type's owner id and formats their icon
	 * texts into id -10 with template 169 for one or 170 for two, then returns -10. It returns 168
	 * when none match. Object index 0 uses GameController.currentSlotObject() instead of an icon
	 * text. id0 is always filled first, so the test amounts to id0 != -1.
	 */
	private final int chooseSpriteVariant() {
		int id0 = -1;
		int id1 = -1;
		int ownerId = GameController.stats.getOwnerId(typeId);

		int groupId;
		int count = GameController.worldState.objectCount;
		for (int i = 0; i < count; i++) {
			groupId = GameController.worldState.getObjGroup(i);
			if (groupId != ownerId) {
				continue;
			}

			if (id0 == -1) {
				id0 = i;
			} else if (id1 == -1) {
				id1 = i;
				break;
			}
		}

		if (id0 != -1 || id1 != -1) {
			SdkString sprites;
			SdkString data;

			if (id0 == 0) {
				sprites = GameController.currentSlotObject();
			} else {
				sprites = GameUtil.getText(GameController.worldState.getObjIcon(id0));
			}

			if (id1 == -1) {
				GameUtil.setFormatted(-1 * 10, 169, sprites);
			} else {
				data = GameUtil.getText(GameController.worldState.getObjIcon(id1));
				GameUtil.setFormatted(-1 * 10, 170, sprites, data);
			}

			return -10;
		}
		return 168;
	}

	/**
	 * Its outputs 17 to 21 are the type ids that mapSpriteFrame and mapTypeToSprite accept; any
	 * other input gives -1.
	 */
	private static final int mapTypeToCommand(int type) {
		switch (type) {
		case 2:
			return 17;
		case 3:
			return 20;
		case 4:
			return 18;
		case 5:
			return 21;
		case 6:
			return 19;
		}
		return -1;
	}

	/**
	 * The state argument matters only for types 20 and 21.
	 */
	private static final int mapSpriteFrame(int type, int state) {
		switch (type) {
		case 17:
			return 319;
		case 18:
			return 318;
		case 19:
			return 320;
		case 20:
			return state == 0 ? 330 : 331;
		case 21:
			return state == 0 ? 322 : 323;
		}
		return -1;
	}

	/**
	 * Gives the counter id that spawnUnit credits; -1 for any other type.
	 */
	private static final int mapTypeToSprite(int type) {
		switch (type) {
		case 17:
			return 8;
		case 18:
			return 10;
		case 19:
			return 16;
		case 20:
			return 9;
		case 21:
			return 12;
		}
		return -1;
	}

	/**
	 * Stack size for kind 15: 5 slots with flag 0x10000, which occupy indexes 2 to 6, or 8 slots,
	 * which occupy indexes 2 to 9.
	 */
	private int getSlotCount() {
		if (usesVariantSprite()) {
			return 5;
		}
		return 8;
	}

	/**
	 * Reads flags from the stats table for the current typeId rather than the typeFlags field, so
	 * it follows type changes made by changeKind and resetToRest, which leave typeFlags as it was.
	 */
	private boolean usesVariantSprite() {
		if ((GameController.stats.getTypeFlags(typeId) & 0x10000) != 0) {
			return true;
		}
		return false;
	}

	/**
	 * Switches to the type from mapTypeToCommand, records it in the slot table and saves action 2.
	 * Clearing 0x80 makes setSlotCommand start with flags 16. Flag-0x10000 types play 325 on the
	 * base and 321 on slot 1 and queue the state-0 frame; other types play 326.
	 */
	public final void changeKind(int type) {
		int objectType = mapTypeToCommand(type);
		typeId = objectType;
		GameController.stats.setSlotType(slot, objectType);
		baseValue = (short) GameController.stats.getTypeName(objectType);
		action = 2;
		writeTileInfo();
		clearStatus(0x80);

		if (usesVariantSprite()) {
			setSlotCommand(325);
			setSlotAnimation(321, 16);
			setPendingCommand(mapSpriteFrame(objectType, 0));
		} else {
			setSlotCommand(326);
		}
	}

	/**
	 * From action 3 it goes to action 1 with 328 and 329 and queues the state-0 frame. From any
	 * other action, flag-0x10000 types go to action 1 and queue the state-1 frame, and other types
	 * go to action 3 with 327. action is assigned directly, bypassing setAction and
	 * applyPhaseState, and then saved.
	 */
	public final void switchPhase() {
		switch (action) {
		case 3:
			action = 1;
			clearStatus(0x80);

			setSlotCommand(328);
			setSlotAnimation(329, 16);
			setPendingCommand(mapSpriteFrame(typeId, 0));
			break;
		default:
			if (usesVariantSprite()) {
				action = 1;
				clearStatus(0x80);

				setSlotCommand(325);
				setSlotAnimation(321, 16);
				setPendingCommand(mapSpriteFrame(typeId, 1));
			} else {
				action = 3;
				clearStatus(0x80);
				setSlotCommand(327);
			}
			break;
		}

		writeTileInfo();
	}

	/**
	 * Puts animation 255 on slot 1, creating it if needed, and on stack slots 2 to 9 that already
	 * exist; 9 - 2 = 7 makes the loop cover all eight indexes whatever getSlotCount returns.
	 */
	private void clearSlots() {
		Animation anim;

		// clear secondary slot
		setSlotAnimation(255, 16);

		// clear slots
		for (int i = 0; i <= 9 - 2; i++) {
			if ((anim = getSlot(2 + i)) != null) {
				anim.setAnim(255, 16);
			}
		}
	}

	/**
	 * Fills stack slots from 2 + count - 1 down to 2 with this type's frame for the given state,
	 * each shown at its last frame; a count of 5 fills 6, 5, 4, 3 and 2.
	 */
	private void applyTransition(int value) {
		value = mapSpriteFrame(typeId, value);

		int used = getSlotCount();
		int topSlot = 2 + used - 1;

		Animation anim;
		for (int i = 0; i < used; i++) {
			anim = getOrCreateSlot(topSlot - i);
			anim.setAnim(value, 16);
			anim.showLastFrame();
		}
	}

	/**
	 * Credits the counter from mapTypeToSprite with one per stack slot, plus 2 once when bonus
	 * status 0x10000 is set, which is cleared here: 8 + 2 = 10. Counters 9 and 10 also raise event
	 * 23. Flag-0x10000 types return to type 16; other types go to action 3. The stack is then
	 * cleared and the state saved.
	 */
	public final void spawnUnit() {
		int rewardCount = 0;
		int objectType = mapTypeToSprite(typeId);

		rewardCount = getSlotCount();
		if (hasStatus(0x10000)) {
			rewardCount += 2;
			clearStatus(0x10000);
		}

		switch (objectType) {
		case 9:
		case 10:
			GameController.worldState.raiseEvent(23);
			break;
		}

		GameController.worldState.addCounter(objectType, rewardCount);

		World.setPendingTarget(objectType, rewardCount, 253, 614);

		if (usesVariantSprite()) {
			resetToRest();
		} else {
			setAction(3);
		}
		clearSlots();
		writeTileInfo();
	}

	/**
	 * Returns the object to type 16 with action 0, records the type in the slot table, clears the
	 * stack and starts animation 324 with flags 16; typeFlags keeps the previous type's value.
	 */
	public final void resetToRest() {
		final int type = 16;
		typeId = type;
		GameController.stats.setSlotType(slot, type);
		baseValue = (short) GameController.stats.getTypeName(type);
		action = 0;
		clearSlots();
		clearStatus(0x80);
		setSlotCommand(324);
		writeTileInfo();
	}

	/**
	 * Kind 15 states: 1 fills the stack with state-1 frames and puts 329, or 321 for flag-0x10000
	 * types, on slot 1. 2 plays 326, or for flag types refills with state-0 frames and uses 325
	 * and 321. 3 plays 327. 0 and any other value play 324. The base is then put at its last
	 * frame.
	 */
	private void applyPhaseState(int action) {
		int animationId = 0;
		int slotId = 1;
		int commandId = 324;
		this.action = action;
		switch (action) {
		case 1:
			applyTransition(1);

			animationId = 329;
			commandId = 328;

			if (usesVariantSprite()) {
				animationId = 321;
				commandId = 325;
			}

			getOrCreateSlot(slotId).setAnim(animationId, 16);
			getSlot(slotId).showLastFrame();
			break;
		case 2:
			commandId = 326;
			if (usesVariantSprite()) {
				applyTransition(0);

				commandId = 325;
				animationId = 321;

				getOrCreateSlot(slotId).setAnim(animationId, 16);
				getSlot(slotId).showLastFrame();
			}
			break;
		case 3:
			commandId = 327;
			break;
		}

		clearStatus(0x80);
		setSlotCommand(commandId);
		getSlot(0).showLastFrame();
	}

	/**
	 * Each stack slot 2 to 2 + count - 1 advances first, then slots 0 and 1 through applyMovement,
	 * which may send the pending command.
	 */
	private void tickSlots(int delta) {
		int slotCount = getSlotCount();
		for (int i = 0; i < slotCount; i++) {
			slotAccepts(delta, 2 + i);
		}
		applyMovement(delta);
	}

	public final void enterIdleRest() {
		setImageVariant(1);
	}

	public final void exitIdleRest() {
		setImageVariant(0);
	}

	/**
	 * Type 96 shows a variant from GameController.randomRange(1, 3); every other type shows
	 * variant 1.
	 */
	public final void resetMode() {
		if (typeId == 96) {
			setImageVariant(GameController.randomRange(1, 3));
			return;
		}
		setImageVariant(1);
	}

	public final void stopMoving() {
		setImageVariant(0);
	}

	public final void enterStandby() {
		setAction(1);
	}

	/**
	 * The cooldown advances before setAction, so any channel or guard it triggers starts before
	 * the action changes.
	 */
	public final void exitStandby() {
		advanceCooldown(15);
		setAction(0);
	}

	/**
	 * Kind 16: action 1 queues command 95 with variant 1; any other value clears the command and
	 * shows variant 0.
	 */
	private void applyLevel(int action) {
		int variant = 0;
		int command = -1;

		this.action = action;
		switch (action) {
		case 0:
			command = -1;
			variant = 0;
			break;
		case 1:
			command = 95;
			variant = 1;
			break;
		}

		setPendingCommand(command);
		setImageVariant(variant);
	}

	public final void enterGuardMode() {
		setAction(1);
	}

	public final void exitGuardMode() {
		setAction(0);
	}

	/**
	 * Kind 18 uses the same mapping as applyLevel.
	 */
	private void applyLevelTwo(int action) {
		int variant = 0;
		int command = -1;
		this.action = action;
		switch (action) {
		case 0:
			command = -1;
			variant = 0;
			break;
		case 1:
			command = 95;
			variant = 1;
			break;
		}
		setPendingCommand(command);
		setImageVariant(variant);
	}

	/**
	 * Faces the other unit, then turns to the opposite side with (facing + 2) % 4, so facing 1
	 * becomes 3, before entering action 2.
	 */
	public final void engageUnit(Unit2 object) {
		World.tryAssign(21, object, this);

		faceUnit(object);
		setFacing((facing + 2) % 4);
		setAction(2);
	}

	/**
	 * Type 80: action 1 plays 94 on slot 1 with flags 4, sets 0x80 and shows variant 2; action 2
	 * plays 94 with flags 20, clears 0x80 and shows variant 1; any other action stops slot 1 and
	 * shows variant 0.
	 */
	private void applyGuard(int action) {
		int spriteId = 0;
		boolean run = true;

		switch (action) {
		case 1:
			setSlotAnimation(94, 4);

			spriteId = 2;
			break;
		case 2:
			setSlotAnimation(94, 20);
			run = false;

			spriteId = 1;
			break;
		default:
			clearSecondarySlot();

			spriteId = 0;
			break;
		}

		setStatus(0x80, run);
		setImageVariant(spriteId);
	}

	/**
	 * Returns null for an index beyond the array and for a slot never created.
	 */
	public final Animation getSlot(int slotId) {
		Animation anim;

		anim = null;
		if (slotId < slots.length) {
			anim = slots[slotId];
		}
		return anim;
	}

	/**
	 * Grows the array to exactly slotId + 1 entries, keeping the existing slots; a new animation
	 * starts stopped. The result is never null.
	 */
	public final Animation getOrCreateSlot(int slotId) {
		if (slotId >= slots.length) {
			Animation[] data = new Animation[slotId + 1];
			System.arraycopy(slots, 0, data, 0, slots.length);
			slots = data;
		}

		if (slots[slotId] == null) {
			Animation anim = new Animation();
			slots[slotId] = anim;
			anim.setAnimating(false);
		}

		return slots[slotId];
	}

	/**
	 * Always targets slot 1, creating it if needed.
	 */
	public final void setSlotAnimation(int command, int flags) {
		Animation anim;
		anim = getOrCreateSlot(1);

		anim.setAnim(command, flags);
	}

	public final void clearSecondarySlot() {
		Animation anim;

		if ((anim = getSlot(1)) != null) {
			anim.setAnimating(false);
		}
	}

	public final void setPendingCommand(int commandId) {
		pendingCommand = (short) commandId;
	}

	/**
	 * Refreshes the cache first, so the value reflects every change that set dirty.
	 */
	public final int getCachedX() {
		updateCache();
		return cachedScreenX;
	}

	public final int getCachedY() {
		updateCache();
		return cachedScreenY;
	}

	/**
	 * Sets both axes to one value; updateFootprint assigns the axes separately for some types.
	 */
	public final void setOffset(int value) {
		offsetX = offsetY = value;
		dirty = true;
	}

	/**
	 * Holds at most two targets and ignores a third; adding the same object twice fills both
	 * fields, and removeTarget then clears both.
	 */
	public final void addTarget(Unit2 object) {
		if (firstTarget == null) {
			firstTarget = object;
		} else if (secondTarget == null) {
			secondTarget = object;
		}
	}

	public final void removeTarget(Unit2 object) {
		if (firstTarget != null && firstTarget.equals(object)) {
			firstTarget = null;
		}
		if (secondTarget != null && secondTarget.equals(object)) {
			secondTarget = null;
		}
	}

	/**
	 * Draw order: base slot 0, slot 2 for kind 8, the slot-1 effect placed at slot 0's hit point 1
	 * (or 0), the kind-15 stack placed on slot 1's anchors, slot 2 for kind 3, then targets and a
	 * facing image for type flag 0x1000000. Type 6 draws only its text. submenuIndex >> 16 drops
	 * its low 16 bits before it is subtracted.
	 */
	public void render() {
		int[] scratch = Unit.scratch;
		int baseX = GameController.stats.getIsoCenterX();
		int baseY = GameController.stats.getIsoCenterY() - (World.submenuIndex >> 16);
		int screenX = baseX + GameController.stats.getDrawX(posX, posY);
		int screenY = baseY + GameController.stats.getDrawY(posX, posY);

		// draw custom rendering
		if (typeId == 6) {
			drawEffectText(screenX, screenY);
			return;
		}

		// draw body
		Animation anim;
		anim = getSlot(0);
		anim.drawFrame(screenX, screenY);

		// draw slot 2
		switch (getKind()) {
		case 8:
			anim = getSlot(2);
			break;
		default:
			anim = null;
			break;
		}

		if (anim != null && anim.isAnimating()) {
			anim.drawFrame(screenX, screenY);
		}

		// draw effect
		int rx = screenX;
		int ry = screenY;
		anim = getSlot(1);
		if (anim != null && anim.isAnimating()) {
			if (getSlot(0).hitTest(scratch, 1)) {
				rx += scratch[0];
				ry += scratch[1];
			} else if (getSlot(0).hitTest(scratch, 0)) {
				rx += scratch[0];
				ry += scratch[1];
			}
			anim.drawFrame(rx, ry);
		}

		// draw stack
		int stackAnimation;
		// anim still refers to slot 1 here. Stack slot 2 + j uses anchor loopLength - j, so with 5
		// slots index 6 uses anchor 1 and index 2 uses anchor 5; drawing runs from the top slot
		// down.
		if (getKind() == 15 && anim != null && (stackAnimation = anim.animId) != 0xFF) {
			int loopLength = getSlotCount();
			for (int j = loopLength - 1; j >= 0; j--) {
				if ((anim = getSlot(2 + j)) == null) {
					continue;
				}
				GameUtil.getAnchor(scratch, stackAnimation, loopLength - j, 0);
				anim.drawFrame(rx + scratch[0], ry + scratch[1]);
			}
		}

		// draw slot 2
		switch (getKind()) {
		case 3:
			anim = getSlot(2);
			if (anim.isAnimating()) {
				anim.drawFrame(screenX, screenY);
			}
			break;
		}

		// draw targets and direction image
		if (hasTypeFlag(0x1000000)) {
			if (firstTarget != null) {
				firstTarget.drawPending();
			}
			if (secondTarget != null) {
				secondTarget.drawPending();
			}

			int animationId = GameController.stats.getVariantImage(typeId, 1);
			animationId = GameController.stats.getFacingImage(animationId, facing);
			GameUtil.drawFrame(animationId, 0, screenX, screenY);
		}
	}

	/**
	 * Starts the list with the name id. A blocked object gets only icon 239; otherwise it gets 289
	 * when a better facing exists, 288 when canCounter holds and 287 when it has an attack.
	 * needsRotation and canCounter each unmark and re-mark the footprint around their checks.
	 */
	public final void applyStatusIcons(short[] result) {
		// add basic frame
		GameController.initList(result, baseValue);

		if (hasBlocking() == false) {
			if (needsRotation()) {
				GameController.appendItem(result, 289);
			}

			if (canCounter()) {
				GameController.appendItem(result, 288);
			}

			if (hasAttack()) {
				GameController.appendItem(result, 287);
			}
		} else {
			GameController.appendItem(result, 239);
		}
	}

	/**
	 * Marks (active) or unmarks the tiles under the object, with the decoded position as the far
	 * corner: the area spans x - w + 1 to x and y - h + 1 to y. Type flags 0x40000 and 4 skip the
	 * tiles entirely. Active writes 255 with flag 0x80, or 0x20 for kind 10; inactive writes -161
	 * with flags 0.
	 */
	public final void updateFootprint(boolean active) {
		int flags;
		int value;
		int x, y;
		int w, h;
		int type;

		if (hasTypeFlag(0x40000)) {
			setOffset(2);
			return;
		}

		if (hasTypeFlag(4)) {
			if (typeId == 9) {
				setOffset(2);
			}
			return;
		}

		x = GameController.stats.decodeX(posX);
		y = GameController.stats.decodeY(posY);
		w = GameController.stats.getTileWidth(this.typeId);
		h = GameController.stats.getTileHeight(this.typeId);

		// flags serves as the swap temporary before it gets its real value below.
		if (facing == 1 || facing == 3) {
			flags = w;
			w = h;
			h = flags;
		}

		if (active) {
			value = 255;
			flags = 0x80;
			switch (getKind()) {
			case 10:
				flags = 0x20;
				break;
			}
		} else {
			value = -161;
			flags = 0;
		}

		GameController.stats.markArea(x - w + 1, y - h + 1, w, h, value, flags);
		// The stored size is the swapped one, which faceUnit uses to aim at this object's far
		// corner.
		widthTiles = (byte) w;
		heightTiles = (byte) h;

		// Draw offsets follow from the footprint: a 2×3 area in the general case gives offsetX 4 -
		// 16 = -12 and offsetY 4 - 24 = -20.
		type = typeId;
		if (hasTypeFlag(0x800000)) {
			setOffset(-16);
		} else if (hasTypeFlag(8)) {
			setOffset(0);
		} else if (getKind() == 12) {
			setOffset(-3);
		} else if (type == 33 || type == 172 || type == 173) {
			// Types 33, 172 and 173 use h - 1 for y, so h = 2 gives 4 - 8 = -4; a zero dimension
			// in the general case leaves the offsets unchanged.
			offsetX = (4) + (w * -8);
			offsetY = (4) + ((h - 1) * -8);
		} else if (type == 74) {
			setOffset(-9);
		} else if (type == 49) {
			offsetX = (4) + (w * -8);
			offsetY = (4) + (h * -8);
		} else if (w != 0 && h != 0) {
			offsetX = (4) + (w * -8);
			offsetY = (4) + (h * -8);
		}

		dirty = true;
	}

	/**
	 * Acts only on a change: marks dirty and, when a still image is recorded in lastImage,
	 * re-resolves it for the new facing.
	 */
	public final void setFacing(int facing) {
		if (this.facing != facing) {
			dirty = true;
			this.facing = facing;
			if (lastImage != -1) {
				setImageIndex(lastImage);
			}
		}
	}

	/**
	 * The larger magnitude chooses the axis, and ties go to y: +x gives 0, -x gives 2, +y gives 1
	 * and -y gives 3. (3, -5) gives 3, and (0, 0) gives 1.
	 */
	public final void faceTowards(int xDelta, int yDelta) {
		int xDistance = Math.abs(xDelta);
		int yDistance = Math.abs(yDelta);
		if (xDistance > yDistance) {
			if (xDelta < 0) {
				setFacing(2);
			} else {
				setFacing(0);
			}
		} else {
			if (yDelta < 0) {
				setFacing(3);
			} else {
				setFacing(1);
			}
		}
	}

	/**
	 * Aims at the other object's far corner: its position minus (width - 1, height - 1) tiles of 1
	 * << 18 each, so a 3-wide object is aimed at 2 << 18 lower in x. The sizes come from its last
	 * updateFootprint and are 0 before that, in which case its position itself is used.
	 */
	public final void faceUnit(Unit object) {
		int tileX = Math.max(object.widthTiles - 1, 0);
		int tileY = Math.max(object.heightTiles - 1, 0);
		int midX = tileX << 18;
		int midY = tileY << 18;

		int objectX = object.posX - midX;
		int objectY = object.posY - midY;
		faceTowards(objectX - posX, objectY - posY);
	}

	/**
	 * Status 0x80 selects flags 20, otherwise 16; callers change the status before calling to get
	 * the other flags.
	 */
	public final void setSlotCommand(int commandId) {
		int loop = 16;

		if (hasStatus(0x80)) {
			loop = 20;
		}

		getSlot(0).setAnim(commandId, loop);
	}

	public final boolean isBaseAnimating() {
		return slots[0].isAnimating();
	}

	public final boolean hasSlotActive(int slotId) {
		Animation anim;

		if ((anim = getSlot(slotId)) != null && anim.isAnimating()) {
			return true;
		}
		return false;
	}

	/**
	 * Records the unresolved index so setFacing can re-resolve it, then starts the facing-specific
	 * frame on slot 0.
	 */
	public final void setImageIndex(int index) {
		int frame;

		lastImage = (short) index;
		frame = GameController.stats.getFacingImage(index, facing);
		setSlotCommand(frame);
	}

	public final void setImageVariant(int variant) {
		int frame = GameController.stats.getVariantImage(typeId, variant);
		setImageIndex(frame);
	}

	/**
	 * True when any use slot is reserved; with type flag 0x20000, when a tile under the footprint
	 * is blocked (scanning back from the position by width and height after the facing swap); or
	 * when an entry of World.getPlayers() targets this object.
	 */
	private boolean hasBlocking() {
		int tileType;
		int width;
		int height;
		int x, y;
		int ly, lx;
		int i;
		Unit2[] targets;

		if (slotMask != 0) {
			return true;
		}

		if (hasTypeFlag(0x20000)) {
			tileType = typeId;
			width = GameController.stats.getTileWidth(tileType);
			height = GameController.stats.getTileHeight(tileType);

			if (facing == 1 || facing == 3) {
				x = width;
				width = height;
				height = x;
			}

			lx = GameController.stats.decodeX(posX);
			ly = GameController.stats.decodeY(posY);

			for (x = 0; x < width; x++) {
				for (y = 0; y < height; y++) {
					if (GameController.stats.isTileBlocked(lx - x, ly - y)) {
						return true;
					}
				}
			}
		}

		targets = World.getPlayers();
		for (i = 0; i < targets.length; i++) {
			if (targets[i].target != null && targets[i].target.equals(this)) {
				return true;
			}
		}

		return false;
	}

	public final boolean hasAttack() {
		if (GameController.stats.getAttackValue(typeId) > 0) {
			return true;
		}
		return false;
	}

	/**
	 * The footprint is lifted while the threat count is read and World.stepObjects runs, then
	 * marked again; the count is taken before stepObjects.
	 */
	public final boolean canCounter() {
		int threat;

		updateFootprint(false);
		threat = GameController.stats.getThreatCount(typeId);
		World.stepObjects();
		updateFootprint(true);

		if (threat >= 1) {
			return true;
		}
		return false;
	}

	public final boolean needsRotation() {
		if (findBestFacing() == facing) {
			return false;
		}
		return true;
	}

	/**
	 * Tries (facing + 1) % 4 up to (facing + 4) % 4 and takes the first whose DIRECTION_BITS entry
	 * is in the open mask, so facing 3 checks 0, 1, 2, then 3. The current facing is tried last
	 * and is also kept when nothing is open. The own footprint is lifted during the check unless
	 * type flag 0x40000 is set.
	 */
	private int findBestFacing() {
		int mask;
		int[] order;
		int result;
		boolean simple;
		int cell;
		int lx, ly;

		simple = hasTypeFlag(0x40000);
		if (simple == false) {
			updateFootprint(false);
		}

		order = DungeonLevel.DIRECTION_BITS;
		result = facing;
		lx = GameController.stats.decodeX(posX);
		ly = GameController.stats.decodeY(posY);
		mask = GameController.stats.getOpenDirections(typeId, lx, ly);
		for (int i = 1; i <= 4; i++) {
			cell = (result + i) % 4;
			if ((mask & order[cell]) != 0) {
				result = cell;
				break;
			}
		}

		if (simple == false) {
			updateFootprint(true);
		}

		return result;
	}

	/**
	 * The footprint is lifted here and again inside moveTo, then marked once at the end with the
	 * new facing's width and height.
	 */
	public final void refreshFacing() {
		int result;

		updateFootprint(false);
		result = findBestFacing();
		moveTo(posX, posY, result);
		updateFootprint(true);
	}

	public final String toString() {
		return "";
	}

	/**
	 * Stage 48 (one item 1 used up): the object keeps a bonus that the next harvest (spawnUnit)
	 * reads and clears, two more items.
	 */
	public final void giveBonusItem() {
		addStatus(0x10000);
	}

	/**
	 * A character leaves the scene (Unit2 state 9): the use slot it holds is freed, the object it
	 * sits on stops drawing it, and it goes off the stage.
	 */
	public final void leave() {
		if (this instanceof Unit2) {
			Unit2 character = (Unit2) this;
			// Unlinking happens before despawn removes the object from World.
			character.lockOn(null);
			if (character.target != null) {
				character.target.removeTarget(character);
			}
		}
		despawn();
	}

	/**
	 * True while a character decides on its own (its idle choices; a character other than the
	 * player stops walking once it is not): the others always, the player (slot 0) only with
	 * option 64 on.
	 */
	public final boolean isActive() {
		if (this instanceof Unit2 && slot == 0) {
			return GameController.isVibrateOn();
		}
		return true;
	}

	/**
	 * Stage 50, one shot on the goal: a plant (kind 15) grows a step, the one transition of a
	 * plant that nothing else makes (switchPhase); stage 49 before it is the harvest.
	 */
	public final void resetRecovery() {
		if (getKind() == 15) {
			switchPhase();
		}
	}
}
