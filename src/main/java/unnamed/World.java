package unnamed;

// the objects and characters on stage, the in-game loop, modes, menus and messages (static).
public final class World {
	// ////////////////////////////////////////////////////////////////////////////////////////
	// objects on stage: list, queries, spawning
	// ////////////////////////////////////////////////////////////////////////////////////////

	// adds an object of a type at x,y with a facing and a map slot (-1 = none), sets it up and marks its footprint.
	public final static Unit createObject(int type, int x, int y, int facing, int slot) {
		// TODO(issue 5)
		return null;
	}

	// takes an object off the stage (deferred while the objects update).
	public final static void removeObject(Unit object) {
		// TODO(issue 5)
	}

	// all objects on stage, exact length, no nulls.
	public final static Unit[] getAllObjects() {
		// TODO(issue 5)
		return new Unit[0];
	}

	// all characters on stage, exact length, no nulls.
	public final static Unit2[] getPlayers() {
		// TODO(issue 5)
		return new Unit2[0];
	}

	// the character of slot 0 (the player).
	public final static Unit2 getSelfPlayer() {
		// TODO(issue 5)
		return null;
	}

	// the character with that slot, or null.
	public final static Unit2 findPlayerById(int slot) {
		// TODO(issue 5)
		return null;
	}

	// the first object whose kind (behaviour class) is kind, or null.
	public final static Unit findObjectByKind(int kind) {
		// TODO(issue 5)
		return null;
	}

	// the first object of that type, or null.
	public final static Unit findObjectByType(int type) {
		// TODO(issue 5)
		return null;
	}

	// the object of that type at or nearest to x,y, or null.
	public final static Unit findNearestObject(int type, int x, int y) {
		// TODO(issue 5)
		return null;
	}

	// a visible object whose type flags meet mask and that has a free slot, or null.
	public final static Unit findUsableObject(int mask) {
		// TODO(issue 5)
		return null;
	}

	// true if the cell of x,y holds a character (what 0) or an object (what 1).
	public final static boolean isOccupied(int what, int x, int y) {
		// TODO(issue 5)
		return false;
	}

	// re-marks the footprints of the other objects while the caller's own is lifted.
	public final static void stepObjects() {
		// TODO(issue 5)
	}

	// a type 5 marker at x,y that plays an animation once, drawn depth pixels lower in the order.
	public final static void spawnMarker(int x, int y, int anim, int depth) {
		// TODO(issue 5)
	}

	// a type 6 marker at x,y that shows -amount, rises and goes away.
	public final static void spawnTimedMarker(int x, int y, int amount) {
		// TODO(issue 5)
	}

	// tells every other character that actor did event on object (Unit2.triggerEvent).
	public final static void tryAssign(int event, Unit2 actor, Unit object) {
		// TODO(issue 5)
	}

	// ////////////////////////////////////////////////////////////////////////////////////////
	// characters, focus, camera, drawing hooks
	// ////////////////////////////////////////////////////////////////////////////////////////

	// vertical offset (16.16) taken from every object's screen y.
	public static int submenuIndex; // TODO(issue 5)

	// true in direct control (small sprites, the player walks by the keys).
	public final static boolean isDirectControl() {
		// TODO(issue 5)
		return false;
	}

	// records the player's head (screen pixels) so the marker is drawn after the objects.
	public final static void markSelection(int x, int y) {
		// TODO(issue 5)
	}

	// the character the camera follows in direct control, or null.
	public final static Unit2 getFocused() {
		// TODO(issue 5)
		return null;
	}

	// sets the character the camera follows (null = none).
	public final static void setFocused(Unit2 unit) {
		// TODO(issue 5)
	}

	// refreshes direct control when the player starts to walk.
	public final static void refreshControl() {
		// TODO(issue 5)
	}

	// the unit selected in the option menu, or null.
	public final static Unit getActiveActor() {
		// TODO(issue 5)
		return null;
	}

	// the player was put into host (engage); a hint.
	public final static void notifyBlocked(Unit host) {
		// TODO(issue 5)
	}

	// the real (unscaled) frame time in ms.
	public final static int getLastInput() {
		// TODO(issue 5)
		return 0;
	}

	// the loaded area id, -1 while no scene is loaded.
	public final static int currentScene() {
		// TODO(issue 5)
		return 0;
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

	// picks a stage without the wait (a variant of selectAndWait).
	public final static void requestSelect(int x, int y) {
		// TODO(issue 8)
	}

	// opens ui mode n.
	public final static void setState(int n) {
		// TODO(issue 5)
	}

	// closes or resets the in-game menu.
	public final static void resetMenu() {
		// TODO(issue 5)
	}

	// true while the in-game menu may not be reset.
	public final static boolean isHudLocked() {
		// TODO(issue 5)
		return false;
	}

	// the screen must be built again.
	public static boolean needsRefresh; // TODO(issue 5)

	// a transformation message waits to be shown.
	public static boolean transformPending; // TODO(issue 5)

	// every goal of the day is reached.
	public static boolean allGoalsDone; // TODO(issue 5)

	// a modal message: text and title (or icon).
	public final static void selectWithWait(int text, int title) {
		// TODO(issue 5)
	}

	// a message whose second part is a name or title.
	public final static void selectWithMode(int text, int title) {
		// TODO(issue 5)
	}

	// a message, then ui state next.
	public final static void startSelection(int text, int title, int next) {
		// TODO(issue 5)
	}

	// a short message that does not wait.
	public final static void showMessage(int text, int icon) {
		// TODO(issue 5)
	}

	// a short message by text id.
	public final static void sendCommand(int text) {
		// TODO(issue 5)
	}

	// a hud notice: 9 broken, 10 dirty, 11..16 region or mood.
	public final static void setMoveType(byte type) {
		// TODO(issue 5)
	}

	// the "got count items" popup after a harvest.
	public final static void setPendingTarget(int type, int count, int text, int title) {
		// TODO(issue 5)
	}

	// opens the option menu for an object.
	public final static void selectObject(Unit object) {
		// TODO(issue 5)
	}

	// the screen entered when command 111 ends.
	public final static void selectSecond() {
		// TODO(issue 5)
	}

	// the alert entered when command 158 ends.
	public final static void beginPendingAlert() {
		// TODO(issue 5)
	}

	// the item screen of a character slot (command 167).
	public final static void showItemAt(int slot) {
		// TODO(issue 5)
	}

	// shows an item slot and its value (command stage 31).
	public final static void selectTargetSlot(int slot, int value, boolean flag) {
		// TODO(issue 5)
	}

	// the screen of command stage 30.
	public final static void handleCodeB(int cmd, int arg) {
		// TODO(issue 5)
	}

	// the screen of command stage 46.
	public final static void handleCodeE() {
		// TODO(issue 5)
	}

	// edit mode for an object (command stage 45).
	public final static void beginBuildAction(Unit object) {
		// TODO(issue 5)
	}

	// true while the player gives the orders himself.
	public final static boolean isUserControlInput() {
		// TODO(issue 5)
		return false;
	}

	// true in the use mode of a trip.
	public final static boolean isUseMode() {
		// TODO(issue 5)
		return false;
	}

	// true when hints are on.
	public final static boolean isHintEnabled() {
		// TODO(issue 5)
		return false;
	}

	// true on a field (away) map.
	public final static boolean isFieldMode() {
		// TODO(issue 5)
		return false;
	}

	// true where the player may rest.
	public final static boolean canRest() {
		// TODO(issue 5)
		return false;
	}

	// true while a scripted event runs.
	public final static boolean isBlockingEvent() {
		// TODO(issue 5)
		return false;
	}

	// ---- DailyRoutine callbacks.

	// the clock moved from old to now (minutes of the day).
	public final static void onTimeChanged(int old, int now) {
		// TODO(issue 5)
	}

	// a notice was shown.
	public final static void onNoticeShown() {
		// TODO(issue 5)
	}

	// the notice of a slot ran out.
	public final static void onNoticeExpired(int slot) {
		// TODO(issue 5)
	}

	// the notice of owner was accepted.
	public final static void onNoticeAccepted(int owner) {
		// TODO(issue 5)
	}

	// a goal kind was reached (slot -1 when it was only pending).
	public final static void onGoalReached(int kind, int slot) {
		// TODO(issue 5)
	}

	// a popup with a text.
	public final static void showPopup(int text) {
		// TODO(issue 5)
	}

	// the player ran out of energy.
	public final static void onExhausted() {
		// TODO(issue 5)
	}

	// a payment message: text, amount and how it was paid.
	public final static void showPayment(int text, int amount, int payMode) {
		// TODO(issue 5)
	}

	// offers a promotion on route to tier.
	public final static void offerPromotion(int route, int tier, boolean flag) {
		// TODO(issue 5)
	}

	// asks for a promotion on route to tier.
	public final static void requestPromotion(int route, int tier) {
		// TODO(issue 5)
	}

	// the special action happened.
	public final static void onSpecialAction() {
		// TODO(issue 5)
	}

	// a unit repeated its event.
	public final static void onEventRepeated(int event, int unit) {
		// TODO(issue 5)
	}

	// an event was linked to a unit.
	public final static void onEventLinked(int index, int unit) {
		// TODO(issue 5)
	}
}
