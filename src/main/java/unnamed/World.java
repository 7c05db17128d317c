package unnamed;

// the objects and characters on stage, the in-game loop, modes, menus and messages (static).
public final class World {
	// ////////////////////////////////////////////////////////////////////////////////////////
	// objects on stage: list, queries, spawning
	// ////////////////////////////////////////////////////////////////////////////////////////

	// every object on stage, characters included, in the order they came.
	private static Unit[] objects = new Unit[32];
	private static int objectCount = 0;

	// objects taken off while the objects update; they leave after the pass.
	private static Unit[] removals = new Unit[8];
	private static int removalCount = 0;
	private static boolean updating = false;

	// exact-length copies for the queries, made again after a change; null = stale.
	private static Unit[] allCache;
	private static Unit2[] playerCache;

	// the player (slot 0), or null.
	private static Unit2 hero;

	// adds an object of a type at x,y with a facing and a map slot (-1 = none), sets it up and marks its footprint.
	public final static Unit createObject(int type, int x, int y, int facing, int slot) {
		Unit object = new Unit();
		// added before setupUnit, which may add a partner (kind 8) or a child (kind 10).
		add(object);
		object.setupUnit(type, x, y, facing, slot);
		object.updateFootprint(true);
		return object;
	}

	// takes an object off the stage (deferred while the objects update).
	public final static void removeObject(Unit object) {
		if (indexOf(object) < 0)
			return;
		if (updating) {
			for (int i = 0; i < removalCount; i++)
				if (removals[i] == object)
					return;
			if (removalCount == removals.length) {
				Unit[] grown = new Unit[removalCount << 1];
				System.arraycopy(removals, 0, grown, 0, removalCount);
				removals = grown;
			}
			removals[removalCount++] = object;
			return;
		}
		take(object);
	}

	// all objects on stage, exact length, no nulls.
	public final static Unit[] getAllObjects() {
		if (allCache == null) {
			allCache = new Unit[objectCount];
			System.arraycopy(objects, 0, allCache, 0, objectCount);
		}
		return allCache;
	}

	// all characters on stage, exact length, no nulls.
	public final static Unit2[] getPlayers() {
		if (playerCache == null) {
			int count = 0;
			for (int i = 0; i < objectCount; i++)
				if (objects[i] instanceof Unit2)
					count++;
			playerCache = new Unit2[count];
			count = 0;
			for (int i = 0; i < objectCount; i++)
				if (objects[i] instanceof Unit2)
					playerCache[count++] = (Unit2) objects[i];
		}
		return playerCache;
	}

	// the character of slot 0 (the player).
	public final static Unit2 getSelfPlayer() {
		return hero;
	}

	// the character with that slot, or null.
	public final static Unit2 findPlayerById(int slot) {
		Unit2[] players = getPlayers();
		for (int i = 0; i < players.length; i++)
			if (players[i].slot == slot)
				return players[i];
		return null;
	}

	// the first object whose kind (behaviour class) is kind, or null.
	public final static Unit findObjectByKind(int kind) {
		for (int i = 0; i < objectCount; i++)
			if (isThing(objects[i]) && objects[i].getKind() == kind)
				return objects[i];
		return null;
	}

	// the first object of that type, or null.
	public final static Unit findObjectByType(int type) {
		for (int i = 0; i < objectCount; i++)
			if (isThing(objects[i]) && objects[i].typeId == type)
				return objects[i];
		return null;
	}

	// the object of that type at or nearest to x,y, or null.
	public final static Unit findNearestObject(int type, int x, int y) {
		Unit best = null;
		int bestDistance = Integer.MAX_VALUE;
		for (int i = 0; i < objectCount; i++) {
			Unit object = objects[i];
			if (!isThing(object) || object.typeId != type)
				continue;
			int distance = Math.abs(object.posX - x) + Math.abs(object.posY - y);
			if (distance < bestDistance) {
				bestDistance = distance;
				best = object;
			}
		}
		return best;
	}

	// a visible object whose type flags meet mask and that has a free slot, or null.
	public final static Unit findUsableObject(int mask) {
		for (int i = 0; i < objectCount; i++) {
			Unit object = objects[i];
			if (!isThing(object) || object.hasStatus(0x2000))
				continue;
			if ((GameController.stats.flagForType(object.typeId) & mask) != 0 && object.hasFreeSlot())
				return object;
		}
		return null;
	}

	// true if the cell of x,y holds a character (what 0) or an object (what 1).
	public final static boolean isOccupied(int what, int x, int y) {
		DungeonLevel level = GameController.stats;
		int cx = level.decodeX(x);
		int cy = level.decodeY(y);
		for (int i = 0; i < objectCount; i++) {
			Unit object = objects[i];
			if (what == 0 ? object instanceof Unit2 && level.decodeX(object.posX) == cx && level.decodeY(object.posY) == cy
					: isThing(object) && covers(object, cx, cy))
				return true;
		}
		return false;
	}

	// re-marks the footprints of the other objects while the caller's own is lifted.
	public final static void stepObjects() {
		for (int i = 0; i < objectCount; i++) {
			Unit object = objects[i];
			if (!isThing(object))
				continue;
			// an open door (kind 10 with status 64) keeps its footprint lifted.
			object.updateFootprint(!(object.getKind() == 10 && object.hasStatus(64)));
		}
	}

	// a type 5 marker at x,y that plays an animation once, drawn depth pixels lower in the order.
	public final static void spawnMarker(int x, int y, int anim, int depth) {
		createObject(5, x, y, 0, -1).setStance(anim, depth);
	}

	// a type 6 marker at x,y that shows -amount, rises and goes away.
	public final static void spawnTimedMarker(int x, int y, int amount) {
		// each rising text keeps its own dynamic text, in turn.
		int text = -(MARKER_TEXTS + markerText);
		markerText = (markerText + 1) % MARKER_TEXT_COUNT;
		GameUtil.setFormatted(text, 2300, new SdkString(String.valueOf(amount)));
		createObject(6, x, y, 0, -1).setEffect(text);
	}

	// tells every other character that actor did event on object (Unit2.triggerEvent).
	public final static void tryAssign(int event, Unit2 actor, Unit object) {
		Unit2[] players = getPlayers();
		for (int i = 0; i < players.length; i++)
			if (players[i] != actor)
				players[i].triggerEvent(event, actor, object);
	}

	// the dynamic texts of the rising markers: -20 .. -24.
	private final static int MARKER_TEXTS = 20;
	private final static int MARKER_TEXT_COUNT = 5;
	private static int markerText = 0;

	private final static int indexOf(Unit object) {
		if (object == null)
			return -1;
		for (int i = 0; i < objectCount; i++)
			if (objects[i] == object)
				return i;
		return -1;
	}

	private final static void add(Unit object) {
		if (objectCount == objects.length) {
			Unit[] grown = new Unit[objectCount << 1];
			System.arraycopy(objects, 0, grown, 0, objectCount);
			objects = grown;
		}
		objects[objectCount++] = object;
		allCache = null;
		playerCache = null;
	}

	private final static void take(Unit object) {
		int i = indexOf(object);
		if (i < 0)
			return;
		System.arraycopy(objects, i + 1, objects, i, objectCount - i - 1);
		objects[--objectCount] = null;
		allCache = null;
		playerCache = null;
		if (object instanceof Unit2) {
			// a pairing with it ends.
			Unit2[] players = getPlayers();
			for (int k = 0; k < players.length; k++)
				players[k].onTargetRemoved(object);
			if (object == hero)
				hero = null;
			if (object == focused)
				focused = null;
		} else {
			// its cells are free again; overlapping footprints are marked again.
			object.updateFootprint(false);
			stepObjects();
		}
		if (object == activeActor)
			activeActor = null;
		if (object == menuTarget)
			closeMenu();
	}

	// an object of the map, not a character and not a marker.
	private final static boolean isThing(Unit object) {
		return !(object instanceof Unit2) && object.typeId != 5 && object.typeId != 6;
	}

	// the object's footprint, or its own cell when it has none, holds cell cx,cy.
	private final static boolean covers(Unit object, int cx, int cy) {
		DungeonLevel level = GameController.stats;
		int x = level.decodeX(object.posX);
		int y = level.decodeY(object.posY);
		int w = 1;
		int h = 1;
		if (!object.hasTypeFlag(0x40000) && !object.hasTypeFlag(4)) {
			w = level.getTileWidth(object.typeId);
			h = level.getTileHeight(object.typeId);
			if (object.facing == 1 || object.facing == 3) {
				int swap = w;
				w = h;
				h = swap;
			}
			if (w <= 0 || h <= 0)
				w = h = 1;
		}
		// the position is the far corner, as in Unit.updateFootprint.
		return cx <= x && cx > x - w && cy <= y && cy > y - h;
	}

	// ////////////////////////////////////////////////////////////////////////////////////////
	// characters, focus, camera, drawing hooks
	// ////////////////////////////////////////////////////////////////////////////////////////

	// vertical offset (16.16) taken from every object's screen y.
	public static int submenuIndex = 0;

	// the player walks by the keys; false gives the cursor (as does ui mode 2 always).
	private static boolean directControl = true;

	// the player's head on screen, recorded by the drawing.
	private static int markX, markY;
	private static boolean marked;

	// the character the camera follows, the unit of the option menu, the area loaded.
	private static Unit2 focused;
	private static Unit activeActor;
	private static int scene = -1;

	// the real frame time.
	private static int frameTime = 0;

	// true in direct control (small sprites, the player walks by the keys).
	public final static boolean isDirectControl() {
		return directControl;
	}

	// records the player's head (screen pixels) so the marker is drawn after the objects.
	public final static void markSelection(int x, int y) {
		markX = x;
		markY = y;
		marked = true;
	}

	// the character the camera follows in direct control, or null.
	public final static Unit2 getFocused() {
		return focused;
	}

	// sets the character the camera follows (null = none).
	public final static void setFocused(Unit2 unit) {
		focused = unit;
	}

	// refreshes direct control when the player starts to walk.
	public final static void refreshControl() {
		// the view goes to the player at once.
		if (focused != null)
			GameController.stats.centerView(focused.posX, focused.posY);
	}

	// the unit selected in the option menu, or null.
	public final static Unit getActiveActor() {
		return activeActor;
	}

	// the player was put into host (engage); a hint.
	public final static void notifyBlocked(Unit host) {
		showFormatted(2371, nameOf(host));
	}

	// the real (unscaled) frame time in ms.
	public final static int getLastInput() {
		return frameTime;
	}

	// the loaded area id, -1 while no scene is loaded.
	public final static int currentScene() {
		return scene;
	}

	// ////////////////////////////////////////////////////////////////////////////////////////
	// loading, the frame and the input
	// ////////////////////////////////////////////////////////////////////////////////////////

	// ---- areas: 0 home, 4..7 the buildings (codes 84, 85, 82, 81), 8 the street.

	// the area command 170 leads out to (the street in front of the buildings).
	private final static int STREET = 8;

	// the area the place GameController.enterArea kept is in (-1: the place counts for the area a
	// game starts in); the area the player came from on the last move (-1: a game started).
	private static int keptArea = -1;
	private static int fromArea = -1;

	/**
	 * Makes the area the player is in or goes to current (GameController.getSubState(); -1 after
	 * command 170 left an area: the street, the place in the area left kept) and loads it; an area
	 * without a map is home. start: the slot's game starts.
	 */
	public final static void travel(boolean start) {
		DungeonLevel level = GameController.stats;
		int area = GameController.getSubState();
		if (area == -1) {
			keptArea = level.mode;
			area = STREET;
		}
		fromArea = start ? -1 : level.mode;
		if (!start)
			GameController.worldState.resetRound();
		level.mode = area;
		loadArea();
		GameController.subState = GameUtil.currentTarget = level.mode;
		GameController.worldState.isWindowFree();
	}

	/**
	 * Loads the current area (GameController.stats.mode): the objects of its slot table, the
	 * player (slot 0) at its entry (entryX/Y), or the nearest free cell, and the characters whose
	 * home is this area, where placeUnit put them or next to the player.
	 */
	public final static void loadArea() {
		clear();
		DungeonLevel level = GameController.stats;
		DailyRoutine day = GameController.worldState;
		int area = level.mode;
		// the map's cells (without footprints), its slot table and its ground; home if it has none.
		if (!level.loadMap(area))
			level.loadMap(area = 0);
		for (int i = 0; i < level.objectKinds.length; i++) {
			int type = level.objectKinds[i];
			if (type < 0)
				continue;
			createObject(type, level.objectX[i], level.objectY[i], level.objectFacing[i], i);
		}
		walkCommand = findWalkCommand();

		findEntry(area);
		hero = addCharacter(0, entryX, entryY, 1, true);
		for (int unit = 1; unit < day.objectCount; unit++) {
			if (day.getObjGroup(unit) != area)
				continue;
			if (isAway(unit))
				continue;
			// where placeUnit put it, or next to the player.
			if (unit < level.placedFacing.length && level.placedFacing[unit] != -1)
				addCharacter(unit, level.decodeX(level.placedX[unit]), level.decodeY(level.placedY[unit]), level.placedFacing[unit], true);
			else
				addCharacter(unit, level.decodeX(hero.posX), level.decodeY(hero.posY), 1, false);
		}
		scene = area;
		cursorX = level.decodeX(hero.posX);
		cursorY = level.decodeY(hero.posY);
		level.centerView(hero.posX, hero.posY);
		GameController.setIcons(4, 2048);
	}

	// takes everything off the stage and closes the menus and messages.
	public final static void clear() {
		// a scripted event (the hud's busy mode) and a bounce end with the stage.
		GameUtil.resetEffects();
		for (int i = 0; i < objectCount; i++) {
			if (!(objects[i] instanceof Unit2))
				objects[i].updateFootprint(false);
			objects[i] = null;
		}
		objectCount = 0;
		removalCount = 0;
		requested = false;
		allCache = null;
		playerCache = null;
		hero = null;
		focused = null;
		activeActor = null;
		scene = -1;
		submenuIndex = 0;
		menuLabels = null;
		listFront = null;
		menuTarget = null;
		inGroup = false;
		message = null;
		answers = null;
		messageCount = 0;
		toastCount = 0;
	}

	/**
	 * Character slot at the cell cx,cy when keep says so and the cell is clear, otherwise at the
	 * nearest clear cell that no character holds.
	 */
	private final static Unit2 addCharacter(int slot, int cx, int cy, int facing, boolean keep) {
		DungeonLevel level = GameController.stats;
		int x = level.encodeX(cx);
		int y = level.encodeY(cy);
		if (!keep || !level.isClearCell(x, y) || isOccupied(0, x, y)) {
			// rings of growing size around the cell; the map has at most 23 x 23 cells.
			search: for (int r = keep ? 1 : 0; r < 23; r++) {
				for (int dx = -r; dx <= r; dx++) {
					for (int dy = -r; dy <= r; dy++) {
						if (Math.abs(dx) != r && Math.abs(dy) != r)
							continue;
						int tx = level.encodeX(cx + dx);
						int ty = level.encodeY(cy + dy);
						if (level.isClearCell(tx, ty) && !isOccupied(0, tx, ty)) {
							x = tx;
							y = ty;
							break search;
						}
					}
				}
			}
		}
		Unit2 unit = new Unit2();
		add(unit);
		unit.setupUnit(0, x, y, facing, slot);
		// setupUnit leaves the sprite set unset (-1) outside direct control, and render then draws
		// nothing: each character gets its own, 1 up.
		if (unit.spriteIndex == -1)
			unit.spriteIndex = getPlayers().length;
		return unit;
	}

	// the cell the player comes in at (findEntry).
	private static int entryX, entryY;

	/**
	 * Where the player comes into area: the place GameController.enterArea kept, if it was kept in
	 * this area (or for any area a game starts in), once; else the use slot of the door that leads
	 * back to the area he came from (a door's type has the area it leads to as its owner area);
	 * else the middle of the view, which loadMap put on the map's centre.
	 */
	private final static void findEntry(int area) {
		DungeonLevel level = GameController.stats;
		int x = GameController.getMapId();
		int y = GameController.getMapWidth();
		if ((x != 0 || y != 0) && (keptArea == area || keptArea == -1 && fromArea == -1)) {
			GameController.mapId = GameController.mapWidth = 0;
			keptArea = -1;
		} else {
			x = level.screenToMapX(GameUtil.getViewWidth() << 15, GameUtil.getViewHeight() << 15);
			y = level.screenToMapY(GameUtil.getViewWidth() << 15, GameUtil.getViewHeight() << 15);
			for (int i = 0; i < objectCount; i++) {
				Unit door = objects[i];
				if (fromArea != -1 && isThing(door) && level.getOwnerId(door.typeId) == fromArea && level.getUseSlotCount(door.typeId) > 0) {
					door.getPixelCenter(Unit.scratch, 0);
					x = Unit.scratch[0];
					y = Unit.scratch[1];
					break;
				}
			}
		}
		entryX = level.decodeX(x);
		entryY = level.decodeY(y);
	}

	// the walk: the first interruptible command whose stages are stage 1 alone, -1 if none.
	private static int walkCommand = -1;

	private final static int findWalkCommand() {
		DailyRoutine day = GameController.worldState;
		for (int c = 0; c < 1000; c++) {
			try {
				if ((day.getSlotFlags(c) & 2) != 0 && day.getTriggerByteCount(c) == 1 && day.getTriggerByte(c, 0) == 1)
					return c;
			} catch (ArrayIndexOutOfBoundsException ex) {
				// past the last command.
				return -1;
			} catch (NullPointerException ex) {
				// a command without stages.
			}
		}
		return -1;
	}

	/**
	 * One frame of the game: the keys, then (unless a message or a menu is open) the day's clock
	 * and every object, with removals after the pass.
	 */
	public final static void update(int dt) {
		frameTime = dt;
		if (scene == -1 || hero == null)
			return;
		tickToasts(dt);
		if (GameUtil.hudPulse > 0) {
			GameUtil.hudPulse--;
			// a short bounce of the scene.
			submenuIndex = GameUtil.hudPulse > 0 ? GameUtil.sinTable(GameUtil.hudPulse * 52428) * 3 : 0;
		}
		if (message == null && messageCount > 0)
			nextMessage();
		if (message != null) {
			updateMessage();
			return;
		}
		if (menuLabels != null) {
			updateMenu();
			return;
		}
		if (needsRefresh) {
			needsRefresh = false;
			resetMenu();
		}
		if (requested) {
			requested = false;
			StateController.startTransition(1);
			return;
		}
		if (allGoalsDone) {
			allGoalsDone = false;
			queueMessage(2345, 2341, null, KIND_FINISH, 0, 0);
			return;
		}
		updateInput();
		if (activeActor != null && menuLabels == null && hero.goal != activeActor)
			activeActor = null;

		GameController.worldState.tickAll(dt, false);
		updating = true;
		Unit[] pass = getAllObjects();
		for (int i = 0; i < pass.length; i++) {
			if (!isRemoved(pass[i]))
				pass[i].update(dt);
		}
		updating = false;
		while (removalCount > 0)
			take(removals[--removalCount]);
		// the view follows the walking player (direct control) or the cursor.
		if (focused != null)
			GameController.stats.centerView(focused.posX, focused.posY);
	}

	private final static boolean isRemoved(Unit object) {
		for (int i = 0; i < removalCount; i++)
			if (removals[i] == object)
				return true;
		return false;
	}

	// the cell under the cursor (cursor mode).
	private static int cursorX, cursorY;

	// the cell of the last step ordered in direct control.
	private static int stepX = Integer.MIN_VALUE, stepY;

	// the cursor instead of direct control: in ui mode 2 (edit) or when direct control is off.
	private final static boolean cursorMode() {
		return mode == 2 || !directControl;
	}

	private final static void consume(int keys) {
		GameUtil.keyMask &= ~keys;
	}

	private final static void updateInput() {
		DungeonLevel level = GameController.stats;
		int direction = arrowDirection();
		if (cursorMode()) {
			// the right soft key: back from the edit mode.
			GameController.setIcons(mode == 2 ? 16 : 4, 2048);
			if (direction >= 0) {
				consume(8 | 16 | 32 | 64);
				cursorX += STEP_X[direction];
				cursorY += STEP_Y[direction];
				GameController.stats.centerView(level.encodeX(cursorX), level.encodeY(cursorY));
			}
			if (GameUtil.isKeyDown(4)) {
				consume(4);
				if (placeCarried())
					return;
				Unit object = objectAt(cursorX, cursorY, hero);
				if (object != null)
					selectObject(object);
				else if (walkCommand >= 0)
					hero.order(walkCommand, null, level.encodeX(cursorX), level.encodeY(cursorY));
			} else if (GameUtil.isKeyDown(4096) && mode == 2) {
				// the right soft key leaves the edit mode.
				consume(4096);
				putBackCarried();
				mode = previousMode == 2 ? 0 : previousMode;
			}
			return;
		}

		// the right soft key: the needs screen.
		GameController.setIcons(32, 2048);
		if (GameUtil.isKeyDown(4096)) {
			consume(4096);
			showNeeds();
			return;
		}
		if (GameUtil.isKeyDown(4 | 4096)) {
			consume(4 | 4096);
			Unit object = frontObject();
			if (object != null)
				selectObject(object);
			return;
		}
		if (direction < 0) {
			stepX = Integer.MIN_VALUE;
			return;
		}
		// a held arrow walks on, a cell at a time: the next is ordered once the player is in the last.
		int cx = level.decodeX(hero.posX);
		int cy = level.decodeY(hero.posY);
		int tx = cx + STEP_X[direction];
		int ty = cy + STEP_Y[direction];
		if (tx == stepX && ty == stepY && hero.kind == 1 && hero.command == walkCommand)
			return;
		if (walkCommand < 0 || !level.isClearCell(level.encodeX(tx), level.encodeY(ty)) || isOccupied(0, level.encodeX(tx), level.encodeY(ty))) {
			// a blocked cell: the player, unless busy, turns to it.
			if (hero.isRanged())
				hero.setFacing(direction);
			stepX = Integer.MIN_VALUE;
			return;
		}
		stepX = tx;
		stepY = ty;
		hero.order(walkCommand, null, level.encodeX(tx), level.encodeY(ty));
	}

	// cell steps of facings 0..3: +x, +y, -x, -y.
	private final static int[] STEP_X = { 1, 0, -1, 0 };
	private final static int[] STEP_Y = { 0, 1, 0, -1 };

	// the arrows, slightly turned so that each falls on one map direction: right, down, left, up.
	private final static int[] ARROW_KEYS = { 16, 64, 8, 32 };
	private final static int[] ARROW_X = { 10, -1, -10, 1 };
	private final static int[] ARROW_Y = { 1, 10, -1, -10 };

	/**
	 * The map direction (facing 0..3) of the arrow held, or -1: the one whose screen direction, by
	 * the projection, is nearest the arrow's.
	 */
	private final static int arrowDirection() {
		int arrow = -1;
		for (int a = 0; a < 4; a++)
			if (GameUtil.isKeyDown(ARROW_KEYS[a]))
				arrow = a;
		if (arrow < 0)
			return -1;
		DungeonLevel level = GameController.stats;
		int x = hero.posX;
		int y = hero.posY;
		int cell = level.encodeX(level.decodeX(x) + 1) - level.encodeX(level.decodeX(x));
		int sx = level.getDrawX(x, y);
		int sy = level.getDrawY(x, y);
		int best = arrow;
		long bestDot = 0;
		for (int d = 0; d < 4; d++) {
			int vx = level.getDrawX(x + STEP_X[d] * cell, y + STEP_Y[d] * cell) - sx;
			int vy = level.getDrawY(x + STEP_X[d] * cell, y + STEP_Y[d] * cell) - sy;
			long dot = (long) vx * ARROW_X[arrow] + (long) vy * ARROW_Y[arrow];
			if (dot > bestDot) {
				bestDot = dot;
				best = d;
			}
		}
		// with no projection yet, the arrows go right +x, down +y, left -x, up -y.
		return best;
	}

	// the object (or character) covering cell cx,cy, characters first; never except.
	private final static Unit objectAt(int cx, int cy, Unit except) {
		DungeonLevel level = GameController.stats;
		for (int i = 0; i < objectCount; i++) {
			Unit object = objects[i];
			if (object instanceof Unit2 && object != except && level.decodeX(object.posX) == cx && level.decodeY(object.posY) == cy)
				return object;
		}
		for (int i = 0; i < objectCount; i++) {
			Unit object = objects[i];
			if (isThing(object) && !object.hasStatus(0x2000) && covers(object, cx, cy))
				return object;
		}
		return null;
	}

	/**
	 * What fire acts on in direct control: the object in front of the player, else one on his
	 * cell, else one beside him (turning from the front: right, left, then behind), else one at a
	 * corner of his cell (a door on the map's edge, drawn just in front of him).
	 */
	private final static Unit frontObject() {
		DungeonLevel level = GameController.stats;
		int cx = level.decodeX(hero.posX);
		int cy = level.decodeY(hero.posY);
		int f = hero.facing & 3;
		Unit object = objectAt(cx + STEP_X[f], cy + STEP_Y[f], hero);
		if (object == null)
			object = objectAt(cx, cy, hero);
		for (int turn = 1; object == null && turn < 4; turn++) {
			int d = (f + (turn == 3 ? 2 : turn == 2 ? 3 : 1)) & 3;
			object = objectAt(cx + STEP_X[d], cy + STEP_Y[d], hero);
		}
		for (int d = 0; object == null && d < 4; d++)
			object = objectAt(cx + STEP_X[d] + STEP_X[(d + 1) & 3], cy + STEP_Y[d] + STEP_Y[(d + 1) & 3], hero);
		return object;
	}

	// ////////////////////////////////////////////////////////////////////////////////////////
	// the option menu
	// ////////////////////////////////////////////////////////////////////////////////////////

	// the option menu shown: labels (listFront) and commands; the full lists of the object; its target.
	private static short[] menuLabels, menuCommands, allLabels, allCommands;
	private static Unit menuTarget;
	// the menu shows a group of the full list.
	private static boolean inGroup;

	private final static void closeMenu() {
		menuLabels = null;
		listFront = null;
		menuTarget = null;
		activeActor = null;
	}

	private final static void showList(short[] labels, short[] commands) {
		menuLabels = labels;
		menuCommands = commands;
		listFront = labels;
		// eight rows shown, scrolled with the cursor.
		labels[2] = labels[3] = 0;
		labels[4] = 8;
	}

	private final static void updateMenu() {
		GameController.setIcons(16, 2048);
		short[] list = menuLabels;
		if (GameController.moveCursorVertical(list)) {
			consume(32 | 64);
			return;
		}
		if (GameUtil.isKeyDown(4096)) {
			// the right soft key goes back a level.
			consume(4096);
			if (inGroup) {
				inGroup = false;
				showGrouped();
			} else {
				closeMenu();
			}
			return;
		}
		if (!GameUtil.isKeyDown(4))
			return;
		consume(4);
		int command = menuCommands[5 + list[2]];
		if (buildChoice(command))
			return;
		if (command == -2) {
			// a group: its commands.
			short[] labels = newList();
			short[] commands = newList();
			GameController.worldState.collectBySlotValue(labels, commands, allCommands, list[5 + list[2]]);
			inGroup = true;
			showList(labels, commands);
			return;
		}
		if (pickItem(command, list) || pickPerson(command, list))
			return;
		Unit target = menuTarget;
		closeMenu();
		if (command <= CHOOSE) {
			chooseAspiration(CHOOSE - command);
			return;
		}
		if (command < 0)
			return;
		// the player walks to the object and does it; the object reacts when it ends.
		hero.order(command, target, chosenItem, 0);
		if (target instanceof Unit2)
			activeActor = target;
	}

	// a list a row of the menu opens (the people met, the items held); "Nothing to do" when empty.
	private final static void showSubList(short[] labels, short[] commands) {
		if (labels[0] == 0) {
			GameController.appendItem(labels, 238);
			GameController.appendItem(commands, -4);
		}
		inGroup = true;
		showList(labels, commands);
	}

	private final static short[] newList() {
		return new short[5 + 48];
	}

	private final static void showGrouped() {
		short[] labels = newList();
		short[] commands = newList();
		GameController.worldState.collectSlotOptions(labels, commands, allCommands);
		showList(labels, commands);
	}

	// ////////////////////////////////////////////////////////////////////////////////////////
	// modes, menus and messages
	// ////////////////////////////////////////////////////////////////////////////////////////

	// the ui mode (0/1/2 while loading) and the one before it.
	public static byte mode, previousMode;

	// the stage to load next (GameUtil.loadStage); selectX 0 saves the mode, selectY 98/99/100 pick it.
	public static int selectX, selectY;

	// the cached option list.
	public static short[] listFront;

	// forgets the stage once it has been loaded.
	public final static void clearSelection() {
		selectX = selectY = 0;
	}

	// picks the stage to load and starts the loading transition.
	public final static void selectAndWait(int x, int y) {
		selectX = x;
		selectY = y;
		StateController.startTransition(1);
	}

	// a stage asked for (requestSelect): the game starts its loading on its next frame without a message or menu.
	private static boolean requested = false;

	// picks a stage and asks for its loading transition (selectAndWait starts it at once).
	public final static void requestSelect(int x, int y) {
		selectX = x;
		selectY = y;
		requested = true;
	}

	// opens ui mode n; 21 asks whether to buy at the map's price (stage 57).
	public final static void setState(int n) {
		previousMode = mode;
		mode = (byte) n;
		if (n == 21) {
			int price = GameController.stats.coreValue();
			GameUtil.setFormatted(-12, 2376, new SdkString(String.valueOf(price)));
			queueMessage(-12, -1, null, KIND_BUY, price, 0);
		}
	}

	// closes or resets the in-game menu.
	public final static void resetMenu() {
		passNight();
		closeMenu();
		inGroup = false;
		if (hero != null) {
			cursorX = GameController.stats.decodeX(hero.posX);
			cursorY = GameController.stats.decodeY(hero.posY);
		}
		if (hero != null && hero.isSpecial())
			goToWork();
	}

	// true while the in-game menu may not be reset.
	public final static boolean isHudLocked() {
		return message != null || messageCount > 0;
	}

	// the screen must be built again.
	public static boolean needsRefresh = false;

	// a transformation message waits to be shown.
	public static boolean transformPending = false;

	// every goal of the day is reached.
	public static boolean allGoalsDone = false;

	// a modal message: text and title (or icon).
	public final static void selectWithWait(int text, int title) {
		queueMessage(text, title, null, KIND_PLAIN, 0, 0);
	}

	// a message whose second part is a name or title.
	public final static void selectWithMode(int text, int title) {
		// the name is also the text's \0.
		queueMessage(text, title, GameUtil.getText(title), KIND_PLAIN, 0, 0);
	}

	// a message, then ui state next.
	public final static void startSelection(int text, int title, int next) {
		queueMessage(text, title, null, KIND_STATE, next, 0);
	}

	// a short message that does not wait.
	public final static void showMessage(int text, int icon) {
		toast(GameUtil.getText(text));
	}

	// a short message by text id.
	public final static void sendCommand(int text) {
		showMessage(text, -1);
	}

	// a hud notice: 9 broken, 10 dirty, 11..16 region or mood.
	public final static void setMoveType(byte type) {
		if (type >= 9 && type <= 16)
			showMessage(2300 + type, -1);
	}

	// the "got count items" popup after a harvest.
	public final static void setPendingTarget(int type, int count, int text, int title) {
		// \0 the count, \1 the item's name.
		GameUtil.setFormatted(-12, text, new SdkString(String.valueOf(count)), GameUtil.getText(GameController.stats.itemName(type)));
		selectWithWait(-12, title);
	}

	// opens the option menu for an object.
	public final static void selectObject(Unit object) {
		if (object == null || hero == null)
			return;
		if (openBuildList(object))
			return;
		allLabels = newList();
		allCommands = newList();
		// the door of a building keeps its code, as coming out of it does: option 171 goes in.
		int code = codeOf(object);
		if (code != 0)
			GameController.setSubIndex(code);
		GameController.worldState.collectOptions(object, allLabels, allCommands);
		if (object instanceof Unit2)
			allLabels[1] = allCommands[1] = (short) traitTitle(object.slot);
		if (allCommands[0] == 0) {
			// a character that offers nothing gets the fallback entry, as an object does.
			GameController.appendItem(allLabels, 238);
			GameController.appendItem(allCommands, -4);
		}
		menuTarget = object;
		activeActor = object;
		inGroup = false;
		if (allCommands[0] > 0 && allCommands[5] == -4) {
			// nothing to do: the single fallback entry.
			showList(allLabels, allCommands);
		} else {
			showGrouped();
		}
	}

	// the screen entered when command 111 ends: the goals of the aspiration (below).
	public final static void selectSecond() {
		showGoals();
	}

	// the alert entered when command 158 ends.
	public final static void beginPendingAlert() {
		// the pending notice, if there is one.
		if (GameController.worldState.pendingSlot != -1)
			onNoticeShown();
	}

	// the item screen of a character slot (command 167).
	public final static void showItemAt(int slot) {
		GameUtil.postArg(-12, 2370, GameController.worldState.getObjIcon(slot));
		selectWithWait(-12, -1);
	}

	// offers the job of route at tier (command stage 31); accepting takes it (setPick).
	public final static void selectTargetSlot(int route, int tier, boolean flag) {
		if (route < 0) {
			selectWithWait(2373, -1);
			return;
		}
		DailyRoutine day = GameController.worldState;
		// \0 the job, \1 its level, \2 the pay of a shift.
		GameUtil.postTexts(-12, 2372, GameUtil.getText(day.groupIdOf(route)), new SdkString(String.valueOf(tier + 1)),
				new SdkString(String.valueOf(day.getPayPerShift(route, tier))));
		queueMessage(-12, 3100, null, KIND_JOB, route, tier);
	}

	// the screen of command stage 30.
	public final static void handleCodeB(int cmd, int arg) {
		GameUtil.postArg(-12, 2375, GameController.worldState.getBaseId(cmd));
		showMessage(-12, -1);
	}

	// the screen of command stage 46.
	public final static void handleCodeE() {
		GameUtil.setFormatted(-12, 2374, new SdkString(String.valueOf(GameController.worldState.deadlineA)));
		selectWithWait(-12, -1);
	}

	// edit mode for an object (command stage 45).
	public final static void beginBuildAction(Unit object) {
		if (mode != 2)
			setState(2);
		// command 110 had the player take a use slot of the object: he arranges it, he does not use it.
		if (hero != null)
			hero.lockOn(null);
		if (object != null) {
			cursorX = GameController.stats.decodeX(object.posX);
			cursorY = GameController.stats.decodeY(object.posY);
		}
	}

	// ---- build mode (ui mode 2) on the objects of a type with flag 0x1000.

	// the list of Unit.applyStatusIcons shown (its entries are its commands); the object carried
	// to a new place (hidden, its footprint lifted); the list's anchor on screen (pixels).
	private static short[] buildList;
	private static Unit carried;
	private static int anchorY;

	/**
	 * In build mode fire on an object lists what can be done with it, titled with its name: turn
	 * (289), move (288), or only 239 while it is in use; an object of another type offers nothing.
	 */
	private final static boolean openBuildList(Unit object) {
		if (mode != 2 || object instanceof Unit2)
			return false;
		short[] labels = newList();
		if (object.hasTypeFlag(0x1000))
			object.applyStatusIcons(labels);
		else
			GameController.initList(labels, object.getImageId());
		if (labels[0] == 0)
			GameController.appendItem(labels, 238);
		object.getScreenPosition(Unit.scratch);
		anchorY = (Unit.scratch[1] >> 16) - (submenuIndex >> 16);
		buildList = labels;
		menuTarget = object;
		inGroup = false;
		showList(labels, labels);
		return true;
	}

	// what the build list's entry does; false when another list is shown.
	private final static boolean buildChoice(int choice) {
		if (menuCommands != buildList)
			return false;
		Unit object = menuTarget;
		closeMenu();
		if (choice == 289) {
			object.refreshFacing();
			keepPlace(object);
		} else if (choice == 288) {
			// lifted off the floor until fire puts it down on the cell of the cursor.
			object.hide();
			object.updateFootprint(false);
			carried = object;
			sendCommand(3502);
		}
		return true;
	}

	/**
	 * Fire while an object is carried: it goes to the cursor's cell if its footprint and its use
	 * slots are free there (DungeonLevel.getOpenDirections for its facing) and no character stands
	 * on it; false when nothing is carried.
	 */
	private final static boolean placeCarried() {
		Unit object = carried;
		if (object == null)
			return false;
		DungeonLevel level = GameController.stats;
		// its own cells count as free (a footprint marked again since it was lifted).
		object.updateFootprint(false);
		boolean free = (level.getOpenDirections(object.typeId, cursorX, cursorY) & DungeonLevel.DIRECTION_BITS[object.facing & 3]) != 0;
		int w = level.getTileWidth(object.typeId);
		int h = level.getTileHeight(object.typeId);
		if ((object.facing & 1) != 0) {
			w = h;
			h = level.getTileWidth(object.typeId);
		}
		Unit2[] players = getPlayers();
		for (int i = 0; i < players.length && free; i++) {
			int px = level.decodeX(players[i].posX);
			int py = level.decodeY(players[i].posY);
			free = !(px <= cursorX && px > cursorX - w && py <= cursorY && py > cursorY - h);
		}
		if (!free) {
			sendCommand(3501);
			return true;
		}
		object.moveTo(level.encodeX(cursorX), level.encodeY(cursorY), object.facing);
		putBackCarried();
		keepPlace(object);
		return true;
	}

	// the carried object is shown again where it is; every footprint is marked again (a linked part's too).
	private final static void putBackCarried() {
		if (carried == null)
			return;
		carried.show();
		carried = null;
		stepObjects();
	}

	// the object's place and facing go into the map's slot table, which the world record saves.
	private final static void keepPlace(Unit object) {
		DungeonLevel level = GameController.stats;
		if (object.slot < 0 || object.slot >= level.objectKinds.length)
			return;
		level.objectX[object.slot] = object.posX;
		level.objectY[object.slot] = object.posY;
		level.objectFacing[object.slot] = object.facing;
	}

	// the build list's top: under the object's anchor, or over it when there is no room below.
	private final static int anchoredTop(int height) {
		int top = anchorY + 12;
		if (top + height > 296)
			top = anchorY - 40 - height;
		return GameUtil.clamp(top, 4, 296 - height);
	}

	// true while the player gives the orders himself.
	public final static boolean isUserControlInput() {
		return scene != -1 && !GameUtil.isAutoRun();
	}

	// true in the use mode of a trip.
	public final static boolean isUseMode() {
		// away, outside the special areas.
		return isFieldMode() && !GameController.isCharacterType(GameController.stats.mode);
	}

	// true when hints are on.
	public final static boolean isHintEnabled() {
		// option 62.
		return GameUtil.firstRun;
	}

	// true while the player walks an area (ui mode 0): not in the edit mode, a menu or a loading.
	public final static boolean isFieldMode() {
		return scene != -1 && mode == 0;
	}

	// the code (81..85) of the building (area 4..7) a door object leads into, 0 for none.
	private final static int codeOf(Unit door) {
		if (door instanceof Unit2)
			return 0;
		int mask = GameController.toDirectionMask(GameController.stats.getOwnerId(door.typeId));
		for (int code = 81; code <= 85; code++)
			if (GameController.toMask(code) == mask)
				return code;
		return 0;
	}

	// true where the player may rest.
	public final static boolean canRest() {
		// a building's code is kept: the player came out of it or opened its door (option 171 goes in).
		return GameController.toMask(GameController.getSubIndex()) != 0;
	}

	// true while a scripted event runs.
	public final static boolean isBlockingEvent() {
		return GameUtil.isHudBusy();
	}

	// ---- DailyRoutine callbacks.

	// the clock moved from old to now (minutes of the day).
	public final static void onTimeChanged(int old, int now) {
		// the clock at the top is drawn from the day every frame.
		checkWhoIsWhere(old, now);
		checkMissedShift(old, now);
	}

	// a notice was shown.
	public final static void onNoticeShown() {
		DailyRoutine day = GameController.worldState;
		if (day.pendingSlot < 0)
			return;
		GameUtil.postArg(-12, 2340, day.getBandCode(day.pendingSlot));
		queueMessage(-12, 2341, null, KIND_NOTICE, 0, 0);
	}

	// the notice of a slot ran out.
	public final static void onNoticeExpired(int slot) {
		showFormatted(2342, GameController.worldState.getBandCode(slot));
	}

	// the notice of owner was accepted.
	public final static void onNoticeAccepted(int owner) {
		showFormatted(2343, GameController.worldState.getBandCode(GameController.worldState.getOwner(owner)));
	}

	// a goal kind was reached (slot -1 when it was only pending).
	public final static void onGoalReached(int kind, int slot) {
		GameUtil.postArg(-12, 2344, GameController.worldState.getBandCode(kind));
		queueMessage(-12, 2341, null, KIND_GOAL, kind, 0);
	}

	// a popup with a text.
	public final static void showPopup(int text) {
		selectWithWait(text, -1);
	}

	// the player ran out of energy.
	public final static void onExhausted() {
		selectWithWait(2330, -1);
	}

	// a payment message: text, amount and how it was paid.
	public final static void showPayment(int text, int amount, int payMode) {
		// the title tells the amount: 2320 pay, 2321 a new job (mode 3), 2322 a promotion (mode 4).
		int title = payMode == 4 ? 2322 : (payMode == 3 ? 2321 : 2320);
		SdkString titleText = GameUtil.getText(title).formatString(String.valueOf(amount));
		queueMessage(GameUtil.getText(text).copy(), titleText, KIND_PLAIN, 0, 0);
	}

	// offers a promotion on route to tier.
	public final static void offerPromotion(int route, int tier, boolean flag) {
		GameUtil.postArg(-12, 2353, GameController.worldState.groupIdOf(route));
		queueMessage(-12, 3100, null, KIND_PROMOTION, route, tier);
	}

	// asks for a promotion on route to tier: offered when it is due (canAdvanceRoute), else not yet.
	public final static void requestPromotion(int route, int tier) {
		if (GameController.worldState.canAdvanceRoute())
			offerPromotion(route, tier, false);
		else
			selectWithWait(3106, -1);
	}

	// ---- careers: the worker's shift (Unit2 stage 29), the chance events, missed shifts.

	// a job offer (accept: setPick a route, b tier), a chance event (a the bonus: its two answers).
	private final static int KIND_JOB = 6, KIND_EVENT = 7;

	// the start of the day (DailyRoutine.dayStart) of the last shift worked: no strike for it.
	private static int workedDay = -1;

	/**
	 * The player went to work (stage 29 hid him): late after the start costs a strike (the third
	 * loses the job); the clock jumps to the shift's end (startDay), the shift is paid and counted
	 * (rollDelta); a promotion comes when due (canAdvanceRoute), else now and then a chance event.
	 */
	private final static void goToWork() {
		DailyRoutine day = GameController.worldState;
		int route = day.getObjRank(0);
		if ((day.statusOf(0) & 6) != 0) {
			day.penalize();
			showMessage(3107, -1);
		}
		if (day.getObjRank(0) == -1) {
			lostJob(route);
		} else {
			workedDay = day.dayStart(day.minuteOfDay);
			day.startDay();
			int pay = day.rollDelta();
			GameUtil.postArg(-12, 2560, day.groupIdOf(route));
			showPayment(-12, pay, 1);
			tellRequirement(route, day.getObjTier(0) + 1);
			if (day.canAdvanceRoute())
				offerPromotion(route, day.getObjTier(0) + 1, false);
			else if (GameController.randomPercent() < 25)
				chanceEvent(day.pickRandomCompatible());
		}
		hero.stop();
	}

	// asks the question of bonus index, its answers by the game's progress (getBandState).
	final static void chanceEvent(int index) {
		queueMessage(GameController.worldState.getBonusId(index), 3101, null, KIND_EVENT, index, 0);
	}

	// the chance event's two answers: A or B, then C or D (getBandState).
	private final static short[] eventAnswers(int index) {
		DailyRoutine day = GameController.worldState;
		short[] list = new short[7];
		GameController.initListWithValue(list, -1, -1);
		GameController.appendItem(list, day.getBonusValue(index, day.getBandState(index, true)));
		GameController.appendItem(list, day.getBonusValue(index, day.getBandState(index, false)));
		return list;
	}

	// the answer's outcome (applyEvent); money it brought is shown.
	private final static void answerEvent(int index, boolean first) {
		DailyRoutine day = GameController.worldState;
		int money = day.deadlineA;
		int route = day.getObjRank(0);
		day.applyEvent(index, day.getBandState(index, first));
		if (day.deadlineA != money)
			showPayment(3108, day.deadlineA - money, 1);
		if (route != -1 && day.getObjRank(0) == -1)
			lostJob(route);
	}

	/**
	 * A workday's shift ended (between old and now) without the player at work that day: a strike
	 * (penalize), and the third loses the job. The day the job was taken is off (statusFor 8).
	 */
	private final static void checkMissedShift(int old, int now) {
		DailyRoutine day = GameController.worldState;
		int route = day.getObjRank(0);
		if (route == -1 || day.dayStart(old) == day.dayStart(now) && !day.isSpecialReady())
			return;
		for (int start = day.dayStart(old); start <= now && day.getObjRank(0) != -1; start += 1440) {
			int end = start + day.getShiftEnd(route, day.getObjTier(0));
			if (old >= end || now < end || start == workedDay || (day.statusFor(0, end - 1) & 0xf) == 8)
				continue;
			day.penalize();
			if (day.getObjRank(0) == -1)
				lostJob(route);
			else
				showFormatted(3109, day.groupIdOf(route));
		}
	}

	// the job of route is lost.
	private final static void lostJob(int route) {
		GameUtil.postArg(-12, 3110, GameController.worldState.groupIdOf(route));
		selectWithWait(-12, 3100);
	}

	// the special action happened.
	public final static void onSpecialAction() {
		showMessage(2350, -1);
	}

	// the player did the row of the event that unit holds (DailyRoutine.assignEvent): it is fulfilled.
	public final static void onEventRepeated(int event, int unit) {
		fulfilFavour(event, unit);
	}

	// an event was linked to a unit (DailyRoutine.linkEvent): her request.
	public final static void onEventLinked(int index, int unit) {
		askFavour(index, unit);
	}

	// ---- the goals screen, the aspiration's reward, milestones and what is known of a character.

	// the commands of the aspiration list: CHOOSE - i chooses aspiration i.
	private final static int CHOOSE = -100;

	// a reached goal's message; closing it hands the reward when the aspiration is done.
	private final static int KIND_GOAL = 8;

	// the dynamic text of a character's menu title.
	private final static int TRAITS_TITLE = -18;

	/**
	 * With no aspiration (activeIndex -1) the aspirations to choose from (getAspirationName); with one, its
	 * goals (findItemSlot, findItemOffset), those reached (isBitSet) marked.
	 */
	private final static void showGoals() {
		DailyRoutine day = GameController.worldState;
		if (day.activeIndex == -1) {
			short[] labels = newList();
			short[] commands = newList();
			GameController.initList(labels, 3300);
			GameController.initList(commands, 3300);
			for (int i = 0; i < day.getItemCount(); i++) {
				GameController.appendItem(labels, day.getAspirationName(i));
				GameController.appendItem(commands, CHOOSE - i);
			}
			showList(labels, commands);
			return;
		}
		SdkString text = new SdkString("");
		for (int n = 0; n < day.findItemSlot(); n++) {
			SdkString goal = GameUtil.getText(day.getBandCode(day.findItemOffset(n)));
			text = text.concat(new SdkString(n > 0 ? "\n" : "")).concat(GameUtil.getText(day.isBitSet(n) ? 3305 : 3304).formatSingle(goal));
		}
		queueMessage(text, GameUtil.getText(day.getAspirationName(day.activeIndex)).copy(), KIND_PLAIN, 0, 0);
	}

	// aspiration i is chosen: its description (getAspirationText) under its name.
	private final static void chooseAspiration(int i) {
		GameController.worldState.setActiveIndex(i);
		GameUtil.postArg(-12, 3303, GameController.worldState.getAspirationName(i));
		selectWithWait(GameController.worldState.getAspirationText(i), -12);
	}

	// every goal of the aspiration is reached (isDone): its reward (getAspirationReward) once, and its goals released.
	private final static void offerReward() {
		DailyRoutine day = GameController.worldState;
		if (!day.isDone())
			return;
		GameUtil.postArg(-12, 3306, day.getAspirationName(day.activeIndex));
		selectWithWait(day.getAspirationReward(), -12);
		day.releaseAll();
		day.busy = true;
	}

	/**
	 * The player used an object of type for the first time (hasProgressFor is not yet set, Unit2
	 * sets it after this): a menu bit among the low eight is a milestone bit (addFlag raises its
	 * goal, and 44 once all eight are set).
	 */
	public final static void markMilestone(int type) {
		int bit = GameController.stats.menuIndex(type);
		if (bit >= 0 && bit < 8 && !GameController.worldState.hasProgressFor(type))
			GameController.worldState.addFlag(1 << bit);
	}

	// the title of a character's menu: the name, then the traits learnt (isObjReady).
	private final static int traitTitle(int slot) {
		DailyRoutine day = GameController.worldState;
		SdkString traits = new SdkString("");
		for (int k = 0; k < day.countObjIds(slot); k++) {
			int kind = day.getObjId(slot, k);
			if (!day.isObjReady(slot, kind))
				continue;
			traits = traits.concat(new SdkString(traits.length > 0 ? ", " : "")).concat(GameUtil.getText(day.getRuleIdAt(kind)));
		}
		if (traits.length == 0)
			return day.getObjIcon(slot);
		GameUtil.setFormatted(TRAITS_TITLE, 3308, GameUtil.getText(day.getObjIcon(slot)), traits);
		return TRAITS_TITLE;
	}

	// ---- messages: one shown at a time, the others wait in turn.

	// what closing a message does: nothing, the next ui state (a), accept the notice, take a promotion
	// (a route, b tier), end the day, buy at price a (the player's stage 57 goes on to the
	// transformation, or he stops).
	private final static int KIND_PLAIN = 0, KIND_STATE = 1, KIND_NOTICE = 2, KIND_PROMOTION = 3, KIND_FINISH = 4, KIND_BUY = 5;

	// a message: title, text lines, {kind, a, b}; questions have an answer list.
	private static Object[] message;
	private static short[] answers;
	private static Object[][] messages = new Object[8][];
	private static int messageCount = 0;

	// a copy that keeps any character.
	private final static SdkString textOf(String s) {
		return new SdkString(s.toCharArray(), 0, s.length());
	}

	// text id text (with \0 = arg when given) under title id title (-1 none); copied now, as the
	// dynamic texts may be written again before the message shows.
	private final static void queueMessage(int text, int title, SdkString arg, int kind, int a, int b) {
		SdkString body = GameUtil.getText(text);
		if (arg != null)
			body = body.formatSingle(arg);
		queueMessage(body.copy(), title == -1 ? null : GameUtil.getText(title).copy(), kind, a, b);
	}

	private final static void queueMessage(SdkString text, SdkString title, int kind, int a, int b) {
		if (messageCount == messages.length) {
			Object[][] grown = new Object[messageCount << 1][];
			System.arraycopy(messages, 0, grown, 0, messageCount);
			messages = grown;
		}
		messages[messageCount++] = new Object[] { title, wrap(text.toString(), 200), new int[] { kind, a, b } };
	}

	private final static void nextMessage() {
		message = messages[0];
		System.arraycopy(messages, 1, messages, 0, messageCount - 1);
		messages[--messageCount] = null;
		int kind = ((int[]) message[2])[0];
		answers = null;
		if (kind == KIND_NOTICE || kind == KIND_PROMOTION || kind == KIND_BUY || kind == KIND_JOB) {
			// accept or decline.
			answers = new short[7];
			GameController.initListWithValue(answers, -1, -1);
			GameController.appendItem(answers, 1);
			GameController.appendItem(answers, 2);
		} else if (kind == KIND_EVENT) {
			answers = eventAnswers(((int[]) message[2])[1]);
		}
	}

	private final static void updateMessage() {
		GameController.setIcons(answers == null ? 64 : 4, 2048);
		if (answers != null && GameController.moveCursorVertical(answers)) {
			consume(32 | 64);
			return;
		}
		if (!GameUtil.isKeyDown(4 | 4096))
			return;
		consume(4 | 4096);
		int[] what = (int[]) message[2];
		boolean accepted = answers == null || answers[2] == 0;
		message = null;
		answers = null;
		switch (what[0]) {
		case KIND_STATE:
			// state 8 follows command 184 while a notice is pending: the notice. The other
			// states (5, after the first stage 59) are not known; the game goes on.
			if (what[1] == 8)
				beginPendingAlert();
			break;
		case KIND_NOTICE:
			if (accepted)
				GameController.worldState.releaseCurrent();
			break;
		case KIND_PROMOTION:
			if (accepted)
				GameController.worldState.setPick(what[1], what[2]);
			break;
		case KIND_FINISH:
			GameController.worldState.finishDay();
			break;
		case KIND_GOAL:
			offerReward();
			break;
		case KIND_JOB:
			if (accepted) {
				workedDay = -1;
				GameController.worldState.setPick(what[1], what[2]);
			}
			break;
		case KIND_EVENT:
			answerEvent(what[1], accepted);
			break;
		case KIND_BUY:
			mode = previousMode;
			if (hero == null)
				break;
			if (accepted) {
				GameController.worldState.advanceClock(-what[1], false);
				// stage 58 follows, a scripted event until it ends.
				GameUtil.setHudMode(1);
				transformPending = true;
				hero.stop();
			} else {
				hero.orderSimple(0, null);
			}
			break;
		}
	}

	// ---- short messages at the top, 3 s each.

	private static SdkString[][] toasts = new SdkString[3][];
	private static int[] toastTimes = new int[3];
	private static int toastCount = 0;

	private final static void toast(SdkString text) {
		if (toastCount == toasts.length) {
			System.arraycopy(toasts, 1, toasts, 0, toastCount - 1);
			System.arraycopy(toastTimes, 1, toastTimes, 0, toastCount - 1);
			toastCount--;
		}
		toasts[toastCount] = wrap(text.toString(), 224);
		toastTimes[toastCount] = 3000;
		toastCount++;
	}

	private final static void showFormatted(int text, int arg) {
		toast(GameUtil.getText(text).formatSingle(GameUtil.getText(arg)));
	}

	private final static void tickToasts(int dt) {
		for (int i = 0; i < toastCount;) {
			toastTimes[i] -= dt;
			if (toastTimes[i] > 0) {
				i++;
				continue;
			}
			System.arraycopy(toasts, i + 1, toasts, i, toastCount - i - 1);
			System.arraycopy(toastTimes, i + 1, toastTimes, i, toastCount - i - 1);
			toasts[--toastCount] = null;
		}
	}

	// the name of an object or a character.
	private final static int nameOf(Unit object) {
		if (object == null)
			return -1;
		if (object instanceof Unit2)
			return ((Unit2) object).getSize();
		return object.getImageId();
	}

	// ---- the needs screen and the night.

	// the needs screen (the right soft key in the game): a message, closed by fire or the right soft key.
	public final static void showNeeds() {
		queueMessage(textOf(needsText().toString()), GameUtil.getText(3000).copy(), KIND_PLAIN, 0, 0);
	}

	/**
	 * The lines of the needs screen: each need and its value (0..100), the mood (its level's name and
	 * value, the moods on), the skills and the items held (skillsText) and the day.
	 */
	private final static StringBuffer needsText() {
		DailyRoutine day = GameController.worldState;
		StringBuffer text = new StringBuffer();
		for (int k = 0; k < day.entryCount; k++)
			text.append(GameUtil.getText(day.getRouteA(k)).toString()).append(' ').append(day.getBaseValue(k) >> 16).append('\n');
		String mood = GameUtil.getText(day.tierIcon()).toString() + " (" + (day.levelValue >> 16) + ")";
		text.append(GameUtil.getText(3001).formatString(mood).toString()).append('\n');
		String moods = "";
		for (int k = 0; k < 6; k++)
			if (day.getActiveSlot(k) != -1)
				moods += (moods.length() > 0 ? ", " : "") + GameUtil.getText(day.getRegionId(day.getActiveSlot(k))).toString();
		if (moods.length() > 0)
			text.append(moods).append('\n');
		skillsText(text);
		text.append(GameUtil.getText(3002).formatString(String.valueOf(day.dayIndex() + 1)).toString());
		return text;
	}

	/**
	 * The sleeper's night (resetMenu, from Unit2's stage 23 after 4 s asleep with more than 60
	 * minutes left): the clock runs ahead to his waking time at once (DailyRoutine.skipTo: energy
	 * full, the other needs lower) while the game runs by itself (GameUtil.isAutoRun).
	 */
	private final static void passNight() {
		if (hero == null || hero.kind != 23)
			return;
		GameUtil.autoRun = true;
		GameController.worldState.skipTo(hero.duration);
		GameUtil.autoRun = false;
	}

	// ////////////////////////////////////////////////////////////////////////////////////////
	// drawing
	// ////////////////////////////////////////////////////////////////////////////////////////

	private static Unit[] order = new Unit[32];

	/**
	 * The game's frame: the ground, objects and characters from the back (getCachedY), the
	 * player's marker, the cursor or the object in front, the clock, short messages, the open menu
	 * or message, and the soft-key bar.
	 */
	public final static void draw() {
		CanvasGraphics g = GameUtil.target;
		if (g == null)
			return;
		g.setClip(0, 0, 240, 320);
		g.setColor(0x203020);
		g.fillRect(0, 0, 240, 320);
		if (scene == -1 || hero == null) {
			GameController.drawHud();
			return;
		}
		GameController.stats.paintGround();

		int count = 0;
		if (order.length < objectCount)
			order = new Unit[objectCount];
		for (int i = 0; i < objectCount; i++) {
			Unit object = objects[i];
			if (object.hasStatus(0x2000))
				continue;
			// by screen depth, then by screen x; equal keys keep their order.
			int y = object.getCachedY();
			int x = object.getCachedX();
			int k = count++;
			while (k > 0 && (order[k - 1].getCachedY() > y || order[k - 1].getCachedY() == y && order[k - 1].getCachedX() > x)) {
				order[k] = order[k - 1];
				k--;
			}
			order[k] = object;
		}
		marked = false;
		for (int i = 0; i < count; i++) {
			order[i].render();
			order[i] = null;
		}

		// the object fire acts on, or the cursor.
		if (message == null && menuLabels == null) {
			if (cursorMode()) {
				drawCell(g, cursorX, cursorY, 0xffff00);
			} else {
				Unit front = frontObject();
				if (front != null)
					drawFocus(g, front);
			}
		}
		drawMarker(g);
		drawClock(g);
		drawToasts(g);
		if (menuLabels != null)
			drawList(g, menuLabels);
		else if (message != null)
			drawMessage(g);
		GameController.updateTimers(frameTime);
		GameController.drawHud();
	}

	// screen x, y of a map position.
	private final static int screenX(int x, int y) {
		return GameController.stats.getIsoCenterX() + GameController.stats.getDrawX(x, y);
	}

	private final static int screenY(int x, int y) {
		return GameController.stats.getIsoCenterY() + GameController.stats.getDrawY(x, y) - (submenuIndex >> 16);
	}

	// the corners of cell cx,cy on screen: x0 y0 .. x3 y3.
	private static int[] corners = new int[8];

	private final static void cellCorners(int cx, int cy) {
		DungeonLevel level = GameController.stats;
		int x = level.encodeX(cx);
		int y = level.encodeY(cy);
		int hx = (level.encodeX(cx + 1) - x) >> 1;
		int hy = (level.encodeY(cy + 1) - y) >> 1;
		corners[0] = screenX(x - hx, y - hy);
		corners[1] = screenY(x - hx, y - hy);
		corners[2] = screenX(x + hx, y - hy);
		corners[3] = screenY(x + hx, y - hy);
		corners[4] = screenX(x + hx, y + hy);
		corners[5] = screenY(x + hx, y + hy);
		corners[6] = screenX(x - hx, y + hy);
		corners[7] = screenY(x - hx, y + hy);
	}

	private final static void drawCell(CanvasGraphics g, int cx, int cy, int color) {
		cellCorners(cx, cy);
		g.setColor(color);
		for (int i = 0; i < 4; i++) {
			int j = (i + 1) & 3;
			g.drawLine(corners[i << 1], corners[(i << 1) + 1], corners[j << 1], corners[(j << 1) + 1]);
		}
	}

	// the player's marker: a small arrow above the head.
	private final static void drawMarker(CanvasGraphics g) {
		int x, y;
		if (marked) {
			x = markX;
			y = markY;
		} else {
			// nothing drew the player: the marker stands over the feet.
			x = screenX(hero.posX, hero.posY);
			y = screenY(hero.posX, hero.posY) - 24;
		}
		g.setColor(0xffe000);
		g.fillTriangle(x - 5, y - 22, x + 5, y - 22, x, y - 14);
		g.setColor(0x000000);
		g.drawLine(x - 5, y - 22, x + 5, y - 22);
	}

	// the object in front: its cells outlined and its name above them.
	private final static void drawFocus(CanvasGraphics g, Unit object) {
		DungeonLevel level = GameController.stats;
		int x = level.decodeX(object.posX);
		int y = level.decodeY(object.posY);
		int top = 320;
		for (int cx = x - 8; cx <= x; cx++) {
			for (int cy = y - 8; cy <= y; cy++) {
				if (!covers(object, cx, cy) && !(object instanceof Unit2 && cx == x && cy == y))
					continue;
				drawCell(g, cx, cy, 0xffffff);
				for (int i = 1; i < 8; i += 2)
					top = Math.min(top, corners[i]);
			}
		}
		int name = nameOf(object);
		if (name != -1 && GameUtil.getText(name).length > 0)
			// a character's name goes above its head (32 pixels), not over it.
			drawLabel(g, GameUtil.getText(name), screenX(object.posX, object.posY), top - (object instanceof Unit2 ? 50 : 18));
	}

	private final static void drawLabel(CanvasGraphics g, SdkString text, int x, int y) {
		int w = GameUtil.getSpriteWidth(text, 0) + 8;
		int h = GameUtil.getFontHeight(0) + 2;
		x = GameUtil.clamp(x, w >> 1, 240 - (w >> 1));
		y = GameUtil.clamp(y, 20, 280);
		g.setColor(0x000000);
		g.fillRect(x - (w >> 1), y, w, h);
		GameUtil.textColor = 0xffffff;
		GameUtil.drawText(text, 0, x, y + 1, 17);
	}

	// the time of day at the top right.
	private final static void drawClock(CanvasGraphics g) {
		SdkString time = GameUtil.timeText();
		GameUtil.setTime(GameController.worldState.minuteOfDay);
		int w = GameUtil.getSpriteWidth(time, 0) + 8;
		g.setColor(0x000000);
		g.fillRect(236 - w, 2, w, GameUtil.getFontHeight(0) + 2);
		GameUtil.textColor = 0xffffff;
		GameUtil.drawText(time, 0, 232, 3, 24);
	}

	private final static void drawToasts(CanvasGraphics g) {
		int h = GameUtil.getFontHeight(0) + 2;
		int y = 24;
		for (int i = 0; i < toastCount; i++) {
			SdkString[] lines = toasts[i];
			int w = 0;
			for (int k = 0; k < lines.length; k++)
				w = Math.max(w, GameUtil.getSpriteWidth(lines[k], 0) + 8);
			g.setColor(0x202040);
			g.fillRect(120 - (w >> 1), y, w, lines.length * h + 2);
			GameUtil.textColor = 0xffffc0;
			for (int k = 0; k < lines.length; k++)
				GameUtil.drawText(lines[k], 0, 120, y + 1 + k * h, 17);
			y += lines.length * h + 4;
		}
	}

	// a list in GameController's layout in a box above the soft-key bar, the cursor row lit.
	private final static void drawList(CanvasGraphics g, short[] list) {
		int rowHeight = GameUtil.getFontHeight(0) + 6;
		int titleHeight = GameUtil.getFontHeight(1) + 8;
		int count = list[0];
		int first = list[4] > 0 ? list[3] : 0;
		int rows = list[4] > 0 ? Math.min(list[4], count - first) : count;
		int height = (list[1] >= 0 || list[1] < -1 ? titleHeight : 0) + rows * rowHeight + 8;
		int y = 296 - height;
		if (list == buildList)
			y = anchoredTop(height);
		g.setColor(0x101030);
		g.fillRect(8, y, 224, height);
		g.setColor(0x8080c0);
		g.drawRect(8, y, 223, height - 1);
		y += 4;
		if (list[1] >= 0 || list[1] < -1) {
			GameUtil.textColor = 0xffffff;
			GameUtil.drawText(GameUtil.getText(list[1]), 1, 120, y, 17);
			y += titleHeight;
		}
		for (int i = first; i < first + rows; i++) {
			if (i == list[2]) {
				g.setColor(0x3050a0);
				g.fillRect(12, y, 216, rowHeight);
				GameUtil.textColor = 0xffffff;
			} else {
				GameUtil.textColor = 0xb0b0b0;
			}
			GameUtil.drawText(GameUtil.getText(list[5 + i]), 0, 120, y + 3, 17);
			y += rowHeight;
		}
		GameUtil.textColor = 0xffffff;
	}

	// the message in a box in the middle; a question lists its answers under it.
	private final static void drawMessage(CanvasGraphics g) {
		SdkString title = (SdkString) message[0];
		SdkString[] lines = (SdkString[]) message[1];
		int lineHeight = GameUtil.getFontHeight(0) + 2;
		int titleHeight = title != null && title.length > 0 ? GameUtil.getFontHeight(1) + 6 : 0;
		int height = titleHeight + lines.length * lineHeight + 12;
		int y = (296 - height) >> 1;
		if (answers != null)
			y = Math.max(4, y - 40);
		g.setColor(0x102040);
		g.fillRect(10, y, 220, height);
		g.setColor(0xc0c0ff);
		g.drawRect(10, y, 219, height - 1);
		y += 6;
		GameUtil.textColor = 0xffffff;
		if (titleHeight > 0) {
			GameUtil.drawText(title, 1, 120, y, 17);
			y += titleHeight;
		}
		for (int i = 0; i < lines.length; i++) {
			GameUtil.drawText(lines[i], 0, 120, y, 17);
			y += lineHeight;
		}
		if (answers != null)
			drawList(g, answers);
	}

	// the text in lines no wider than width (font 0), broken at spaces and at '\n'.
	private final static SdkString[] wrap(String text, int width) {
		java.util.Vector lines = new java.util.Vector();
		int start = 0;
		int n = text.length();
		while (start <= n) {
			int newline = text.indexOf('\n', start);
			int end = newline < 0 ? n : newline;
			String paragraph = text.substring(start, end);
			while (true) {
				int cut = paragraph.length();
				while (cut > 0 && GameUtil.getSpriteWidth(textOf(paragraph.substring(0, cut)), 0) > width) {
					int space = paragraph.lastIndexOf(' ', cut - 1);
					cut = space > 0 ? space : cut - 1;
				}
				if (cut <= 0)
					cut = Math.min(1, paragraph.length());
				lines.addElement(textOf(paragraph.substring(0, cut)));
				paragraph = paragraph.substring(cut).trim();
				if (paragraph.length() == 0)
					break;
			}
			start = end + 1;
		}
		SdkString[] result = new SdkString[lines.size()];
		lines.copyInto(result);
		return result;
	}

	// ---- relationships: the people met, visitors, who is where

	// the flag of a command row (resource 88) that lists the people met and not here.
	private final static int LISTS_PEOPLE = 0x400000;

	// the list of people shown; the one invited (-1 none) and the command (the call) she comes after;
	// the relationship last shown (unit, state, progress; -1 none).
	private static short[] people;
	private static int guest = -1, guestCommand;
	private static int relationShown = -1;

	/**
	 * A character with a job keeps its hours (DailyRoutine.isHiddenKind): out of them she is away
	 * from her area, unless she visits (unit flag 2). A character without a job has no hours.
	 */
	private final static boolean isAway(int unit) {
		DailyRoutine day = GameController.worldState;
		return day.getObjRank(unit) != -1 && !day.hasUnitFlag(unit, 2) && day.isHiddenKind(unit);
	}

	/**
	 * A row that lists the people met (LISTS_PEOPLE) shows them (DailyRoutine.collectOthers), headed
	 * by its label; the one chosen there (DailyRoutine.findObjIcon of her name) gets the row's command
	 * and is invited. True while the menu goes on.
	 */
	private final static boolean pickPerson(int command, short[] list) {
		DailyRoutine day = GameController.worldState;
		if (command < 0 || (day.getSlotFlags(command) & LISTS_PEOPLE) == 0)
			return false;
		if (list == people) {
			guest = day.findObjIcon(list[5 + list[2]]);
			guestCommand = command;
			return false;
		}
		people = newList();
		short[] commands = newList();
		day.collectOthers(people, commands, command);
		showSubList(people, commands);
		return true;
	}

	/**
	 * Who is where, as the clock runs: in the area loaded a character whose hours say away leaves,
	 * and one whose hours say back comes in where the player did; the one invited comes once the
	 * player's call has ended; at home, at a full hour, a friend may come by herself
	 * (DailyRoutine.pickRandomTarget); the relationship of the character in focus is shown when it
	 * changes.
	 */
	private final static void checkWhoIsWhere(int old, int now) {
		DailyRoutine day = GameController.worldState;
		if (scene == -1 || hero == null)
			return;
		for (int unit = 1; unit < day.objectCount; unit++) {
			Unit2 character = findPlayerById(unit);
			if (day.getObjGroup(unit) != scene || (character == null) == isAway(unit))
				continue;
			if (character != null)
				character.leave();
			else
				addCharacter(unit, entryX, entryY, 1, false);
		}
		if (guest != -1 && scene == 0 && hero.command != guestCommand) {
			arrive(guest);
			guest = -1;
		}
		if (scene == 0 && now / 60 != old / 60 && GameController.randomRange(0, 2) == 0) {
			int unit = day.pickRandomTarget();
			if (unit > 0)
				arrive(unit);
		}
		showRelationship(day);
	}

	/**
	 * The unit visits (unit flag 2: her home reads as 0, here): she comes in on a free arrival spot
	 * (DailyRoutine.tryAssignFree) and waits on it, facing into the room (Unit2.engage, command
	 * 137), or next to the player with no spot free; the player is told.
	 */
	private final static void arrive(int unit) {
		DailyRoutine day = GameController.worldState;
		DungeonLevel level = GameController.stats;
		day.addUnitFlag(unit, 2);
		if (findPlayerById(unit) != null)
			return;
		if (day.tryAssignFree(unit)) {
			Unit2 visitor = addCharacter(unit, level.decodeX(level.placedX[unit]), level.decodeY(level.placedY[unit]), level.placedFacing[unit], true);
			// the place is used; it is not kept for another area.
			level.placeUnit(unit, 0, 0, -1);
			visitor.engage(findNearestObject(15, visitor.posX, visitor.posY));
		} else {
			addCharacter(unit, level.decodeX(hero.posX), level.decodeY(hero.posY), 1, false);
		}
		showItemAt(unit);
	}

	/**
	 * While a character is in focus (DailyRoutine.isFocusActive: her options or an exchange with
	 * her), a short message tells her state, the progress to the next (fillUnitSlots), and how many
	 * people the player has met and how many are friends (countIdleUnits, countCandidates).
	 */
	private final static void showRelationship(DailyRoutine day) {
		int unit = day.focusIndex;
		if (unit <= 0 || !day.isFocusActive()) {
			relationShown = -1;
			return;
		}
		int state = day.getUnitStateOf(unit);
		int[] next = new int[17];
		day.fillUnitSlots(unit, next);
		int percent = next[0] == -1 ? 0 : next[1] * 100 >> 16;
		int shown = unit << 16 | state << 8 | percent & 0xff;
		if (shown == relationShown)
			return;
		relationShown = shown;
		int[] friends = day.countCandidates();
		SdkString[] repl = { GameUtil.getText(day.getObjIcon(unit)), GameUtil.getText(day.getActionCode(state)),
				new SdkString(String.valueOf(percent)), next[0] == -1 ? new SdkString("") : GameUtil.getText(day.getActionCode(next[0])),
				new SdkString(String.valueOf(day.countIdleUnits())), new SdkString(String.valueOf(friends[0] + friends[1] + friends[2] + friends[3])) };
		toast(GameUtil.getText(next[0] == -1 ? 3421 : 3420).format(repl));
	}

	// ---- skills, items and recipes, a character's request

	/**
	 * A character practised at object (Unit2 stages 12..15, through GameUtil.queueMessage), and her
	 * stage ends. For the player kind k is progress entry k + 1 (stage 13 titles entry 1's label 468,
	 * 12 entry 2's 475, 15 entry 3's 482; stage 14 gives 3, and 4, which wraps to entry 0): it
	 * advances; a level reached shows its texts (applyEntry), else the way to the next level.
	 */
	public final static void practise(int kind, Unit object) {
		Unit2[] players = getPlayers();
		for (int i = 0; i < players.length; i++)
			if (players[i].goal == object && players[i].kind >= 12 && players[i].kind <= 15) {
				if (players[i] == hero)
					raiseSkill(kind);
				players[i].stop();
				return;
			}
	}

	private final static void raiseSkill(int kind) {
		DailyRoutine day = GameController.worldState;
		int entry = (kind + 1) % day.getEntryCount();
		int level = day.progressLevel(entry);
		day.advanceProgress(entry);
		if (day.progressLevel(entry) > level) {
			day.applyEntry(entry);
			return;
		}
		GameUtil.setFormatted(-12, 3200, GameUtil.getText(day.getEntryId(entry)),
				new SdkString(String.valueOf((day.getProgress(entry) & 0xffff) * 100 >> 16)));
		showMessage(-12, -1);
	}

	/**
	 * A relationship milestone of the character in slot (GameUtil.queueAction): type 1, she reached
	 * state 12 (DailyRoutine.setUnitState leaves its message here), told with her state's name; 2,
	 * the moment of command 86, told by textId; 3, command 87 taken up (Unit2). Each makes the scene
	 * bounce, as the moment of command 96 does.
	 */
	public final static void milestone(int type, int textId, int slot) {
		DailyRoutine day = GameController.worldState;
		GameUtil.pulseHud(60);
		if (type == 1)
			GameUtil.postArgs(-12, 3206, day.getObjIcon(slot), day.getActionCode(day.getUnitStateOf(slot)));
		else if (type == 2 && textId >= 0)
			GameUtil.postArg(-12, textId, day.getObjIcon(slot));
		else
			return;
		showMessage(-12, -1);
	}

	// the skills' rows of the needs screen: name, level and its text; the items held (freeSlots: the kinds).
	private final static void skillsText(StringBuffer text) {
		DailyRoutine day = GameController.worldState;
		for (int k = 0; k < day.getEntryCount(); k++)
			text.append(GameUtil.getText(day.getEntryId(k)).toString()).append(' ').append(day.getProgress(k) >> 16).append(" (")
					.append(GameUtil.getText(day.getEntryLink(k)).toString()).append(")\n");
		if (day.freeSlots() == 0)
			return;
		String held = "";
		for (int k = 0; k < GameController.stats.itemCount(); k++)
			if (day.getCount(k) > 0)
				held += (held.length() > 0 ? ", " : "") + GameUtil.getText(GameController.stats.itemName(k)).toString() + " " + day.getCount(k);
		text.append(GameUtil.getText(3201).formatString(held).toString()).append('\n');
	}

	/**
	 * After a shift, when the next tier of the job asks for what the player has not (isAllowed:
	 * getPromotionNeeds's bounds, named by getActionLabel), he is told what it needs.
	 */
	private final static void tellRequirement(int route, int tier) {
		DailyRoutine day = GameController.worldState;
		if (tier >= day.countEntries(route) || day.isAllowed(route, tier))
			return;
		byte[] bounds = day.getPromotionNeeds(route, tier);
		for (int k = 0; k < 4; k += 2)
			if (bounds[k] != -1 && day.countByKind(bounds[k]) < bounds[k + 1]) {
				GameUtil.postTexts(-12, 3202, GameUtil.getText(day.groupIdOf(route)), GameUtil.getText(day.getActionLabel(bounds[k])),
						new SdkString(String.valueOf(bounds[k + 1])));
				selectWithWait(-12, 3100);
			}
	}

	// the held items shown for a row that needs one, and the item chosen there (0 none).
	private static short[] items;
	private static int chosenItem;

	/**
	 * A row whose stages use an item (16 cooks a recipe, 19 of command 141 eats it, 47 plants it)
	 * lists the items held that can (DailyRoutine.collectTargetsA, item flag 0x40; for 47
	 * collectTargetsB, 0x800); the one chosen there is the command's argX. True while the menu goes
	 * on.
	 */
	private final static boolean pickItem(int command, short[] list) {
		DailyRoutine day = GameController.worldState;
		int flag = 0;
		for (int k = 0; command >= 0 && k < day.getTriggerByteCount(command); k++) {
			int stage = day.getTriggerByte(command, k);
			if (stage == 47)
				flag = 0x800;
			else if (stage == 16 || stage == 19 && command == 141)
				flag = 0x40;
		}
		chosenItem = 0;
		if (flag == 0)
			return false;
		if (list == items) {
			for (int k = 0, n = list[2]; k < GameController.stats.itemCount(); k++)
				if (day.getCount(k) > 0 && (GameController.stats.itemFlags(k) & flag) != 0 && n-- == 0)
					chosenItem = k;
			return false;
		}
		items = newList();
		short[] commands = newList();
		if (flag == 0x800)
			day.collectTargetsB(items, commands, command);
		else
			day.collectTargetsA(items, commands, command);
		showSubList(items, commands);
		return true;
	}

	/**
	 * A character asks (DailyRoutine.assignEvent links event index to her): the request (getEventA),
	 * titled by her name, once only or not (getEventKind's bit 0x1).
	 */
	private final static void askFavour(int index, int unit) {
		DailyRoutine day = GameController.worldState;
		GameUtil.postArg(-12, 3203 + (day.getEventKind(index) & 1), day.getObjIcon(unit));
		selectWithWait(day.getEventA(index), -12);
	}

	// her request met, the player did its row: it ends (releaseEvent: its reward, its item, the event
	// freed) and she thanks him (getEventB), the reward in the title.
	private final static void fulfilFavour(int index, int unit) {
		DailyRoutine day = GameController.worldState;
		int money = day.deadlineA;
		day.releaseEvent(index);
		GameUtil.postArg(-12, day.getEventB(index), day.getObjIcon(unit));
		SdkString title = GameUtil.getText(3205).formatString(String.valueOf(day.deadlineA - money));
		queueMessage(GameUtil.getText(-12).copy(), title, KIND_PLAIN, 0, 0);
	}
}
