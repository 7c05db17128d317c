/*
 * Static state machine for stage transitions. State 0 runs the current stage on each tick. State 1
 * shows loading and, from the third tick, loads the stage at World.selectX, World.selectY and
 * clears the selection; this method never changes state. When selectX is 0, startTransition saves
 * World.mode and previousMode and picks a temporary mode from selectY, and updateTransition
 * restores both before loading.
 */
package unnamed;

public final class StateController {
	/** transitional states */
	public static int state = 0;
	/* ticks spent in the current state */
	public static int stateTicks = 0;

	/** for restoring values in situations where we don't want to lose them */
	public static byte savedMode, savedPreviousMode;
	public static boolean transitioning = false;

	public static final void updateTransition() {
		if (state == 0) {
			GameController.runStage();
		} else if (state == 1) { /* loading next stage */
			GameUtil.updateLoading(false);
			stateTicks++;
			if (stateTicks >= 3) {
				transitioning = false;
				if (World.selectX == 0) {
					World.mode = savedMode;
					World.previousMode = savedPreviousMode;
				}
				GameUtil.loadStage(World.selectX, World.selectY);
				World.clearSelection();
			}
		}
	}

	public static final void startTransition(int newState) {
		state = newState;
		stateTicks = 0;
		if (state == 1 && World.selectX == 0) {
			StateController.transitioning = true;
			savedMode = World.mode;
			savedPreviousMode = World.previousMode;
			World.previousMode = World.mode;
			// selectY 99 and 98 give mode 2 and 100 gives mode 1, each leaving previousMode at 0;
			// any other selectY keeps mode 0 with the old mode in previousMode.
			World.mode = 0;
			if (World.selectY == 99) {
				World.previousMode = World.mode;
				World.mode = 2;
			} else if (World.selectY == 98) {
				World.previousMode = World.mode;
				World.mode = 2;
			} else if (World.selectY == 100) {
				World.previousMode = World.mode;
				World.mode = 1;
			}
		}
	}

	public static final void endTransition() {
		transitioning = false;
	}

}
