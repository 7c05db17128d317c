package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import com.ea.sdk.SDKMIDlet;

/**
 * The static engine: input, the frame driver, the resource reader, files, the text and animation
 * tables, drawing, fixed-point math and small array helpers. The layout is a fixed 240x320
 * portrait screen.
 */
public final class GameUtil {

	// ////////////////////////////////////////////////////////////////////////////////////////
	// input
	// ////////////////////////////////////////////////////////////////////////////////////////

	// game key bits that are down and not yet consumed: 32 up, 64 down, 8 left, 16 right, 4 fire,
	// 2048 left soft key, 4096 right soft key.
	public static int keyMask;

	// pending selection or input index; -1 means none.
	public static int pendingIndex = -1;

	// the canvas, for getGameAction.
	public static GameDisplay display;

	// raw MIDP key code to game key bit; 0 for keys the game does not use.
	public final static int keyBit(int keyCode) {
		if (keyCode == -6)
			return 2048;
		if (keyCode == -7)
			return 4096;
		int action = 0;
		try {
			if (display != null)
				action = display.getGameAction(keyCode);
		} catch (Exception ex) {
			// not a key code this canvas knows.
			return 0;
		}
		switch (action) {
		case Canvas.UP:
			return 32;
		case Canvas.DOWN:
			return 64;
		case Canvas.LEFT:
			return 8;
		case Canvas.RIGHT:
			return 16;
		case Canvas.FIRE:
			return 4;
		}
		return 0;
	}

	// a key went down: its bit is set at once.
	public final static void pressKey(int keyCode) {
		keyMask |= keyBit(keyCode);
	}

	// a key went up: applied after the tick, so a tap shorter than a frame is still seen once.
	public final static void processKey(int keyCode) {
		keyMask &= ~keyBit(keyCode);
	}

	public final static boolean isKeyDown(int mask) {
		return (keyMask & mask) != 0;
	}

	// consumes every key that is down; a held key is not seen again until it is pressed again.
	public final static void flushInput() {
		keyMask = 0;
	}

	public final static void clearCache() {
		keyMask = 0;
	}

	// ////////////////////////////////////////////////////////////////////////////////////////
	// lifecycle, boot and state
	// ////////////////////////////////////////////////////////////////////////////////////////

	// while true, SplashCanvas does nothing.
	public static boolean suspended = false;

	// set after an interruption: the game waits for a key before it goes on.
	public static boolean layoutPending = false;
	public static int layoutPhase = 0;

	// external screen to open: 1 info, 2 exit; active while MenuCanvas shows it.
	public static int pendingScreen = 0;
	public static boolean active = false;
	// the external screen was opened from a game in progress.
	public static boolean inGame = false;
	// on return from it: 1 plays the menu music, otherwise the background sound.
	public static int fadeType = 0;

	// splash counters of stages 4 and 5.
	public static int waitTicks = 0;
	public static int frameCount = 0;

	public static int titleMask = 0;
	public static boolean startupFlag = false;
	// the persisted option 62.
	public static boolean firstRun = true;

	// the current target that DailyRoutine logs once per distinct value: the area loaded last.
	public static int currentTarget = -1;

	// true once the one-time bootstrap has run.
	private static boolean initialized = false;

	// the sub-screen given with the mode.
	public static int subMode = 0;

	// a redraw was requested.
	public static boolean dirty = true;

	// frame clock.
	private static long lastTick = -1;
	public static int frameDelta = 0;
	public static int timeDelta = 0;

	private static Random random;

	// the main menu list, in GameController's list layout.
	public static short[] menuList;

	// main menu text ids: title, then the items.
	public final static int MENU_TITLE = 41;
	public final static int MENU_PLAY = 42;
	public final static int MENU_OPTIONS = 43;
	public final static int MENU_INFO = 44;
	public final static int MENU_EXIT = 45;

	// the screen shown in mode 1: 1 the main menu, 2 options, 3 the save slots, 4 name entry,
	// 5 resetting a slot, 6 a new game's choices.
	public static int menuScreen = 1;
	// the lists of the other screens (updateMenus): items 61..65, slots 0..2, the slot to reset,
	// and the pause menu.
	public static short[] optionList;
	public static short[] slotList;
	public static short[] resetList;
	public static short[] pauseList;
	// the letter of the name that up and down change.
	public static int nameCursor = 0;
	// the pause menu shows in the game.
	private static boolean paused = false;

	// menu texts: an empty slot, the reset question, the name-entry title; pause title and items.
	public final static int TEXT_EMPTY_SLOT = 2000;
	public final static int TEXT_RESET = 2001;
	public final static int TEXT_NAME = 2002;
	public final static int TEXT_PAUSE = 27;
	public final static int TEXT_CONTINUE = 19;
	public final static int TEXT_MAIN_MENU = 41;

	/**
	 * The first call bootstraps the engine: id tables, texts, animations, the name-entry letters
	 * and the random seed. Later calls (stage 2) do nothing, so stage and state are never reset.
	 */
	public final static void initGame() {
		if (initialized)
			return;
		initialized = true;
		random = new Random(System.currentTimeMillis());
		colorTable = " ABCDEFGHIJKLMNOPQRSTUVWXYZ".toCharArray();
		textBuffer = new SdkString(100, 0);
		timeBuffer = new SdkString(8, 0);
		loadIdTables();
		loadTexts();
		loadAnims();
	}

	/**
	 * One frame: the clock, an external screen, the return from an interruption, the start-up
	 * stages (until GameController.started) or a loading transition, then the current mode's
	 * update and drawing into currentGraphics.
	 */
	public final static void tickFrame() {
		long now = currentTime();
		int dt = lastTick < 0 ? 0 : (int) (now - lastTick);
		if (dt < 0)
			dt = 0;
		if (dt > 1000)
			dt = 1000;
		lastTick = now;
		frameDelta = dt;

		// an external screen was requested.
		if (pendingScreen != 0) {
			if (!active) {
				active = true;
				inGame = GameController.started && World.mode != 1;
				flushInput();
				new MenuCanvas(SDKMIDlet.instance, display, 0, 0, pendingScreen);
			}
			return;
		}
		if (active)
			return;

		// back from an interruption: two frames of the loading screen (SplashCanvas.paint draws
		// it until the intro sets ready), then the intro until a key is pressed.
		if (layoutPending) {
			if (!GameController.started) {
				layoutPending = false;
				layoutPhase = 0;
			} else if (layoutPhase < 2) {
				layoutPhase++;
				return;
			} else {
				GameController.drawIntro();
				if (keyMask != 0) {
					flushInput();
					layoutPending = false;
					layoutPhase = 0;
					setDirty(true);
				}
				return;
			}
		}

		if (!GameController.started || StateController.state == 1) {
			StateController.updateTransition();
			// the loading screen is drawn by updateLoading.
			if (StateController.state == 1)
				return;
		}

		// in the game the left soft key opens the pause menu, which then replaces the game.
		if (World.mode == 0 && GameController.started) {
			if (!paused && GameController.isSecondaryIcon(2048))
				openPauseMenu();
			if (paused) {
				updatePauseMenu();
				drawPauseMenu(dt);
				dirty = false;
				return;
			}
		}

		switch (World.mode) {
		case 1:
			updateMainMenu();
			drawMainMenu(dt);
			break;
		case 3:
			// the start-up screen.
			GameController.drawProgress();
			break;
		default:
			// the game (World.mode 0) and its ui modes.
			World.update(dt);
			World.draw();
			break;
		}
		dirty = false;
	}

	// the main menu: up and down move the cursor, select acts on the item.
	private final static void updateMainMenu() {
		if (menuList == null)
			setupScreen(1);
		switch (menuScreen) {
		case 2:
			updateOptions();
			return;
		case 3:
			updateSlots();
			return;
		case 4:
			updateNameEntry();
			return;
		case 5:
			updateReset();
			return;
		case 6:
			updateChoice();
			return;
		}
		if (GameController.moveCursorVertical(menuList)) {
			flushInput();
			setDirty(true);
		} else if (GameController.isPrimaryHeld()) {
			flushInput();
			selectMainMenu(menuList[5 + menuList[2]]);
		} else if (GameController.isSecondaryHeld()) {
			flushInput();
			selectMainMenu(MENU_EXIT);
		}
	}

	private final static void selectMainMenu(int item) {
		if (item == MENU_EXIT) {
			// the exit screen of MenuCanvas.
			pendingScreen = 2;
		} else if (item == MENU_INFO) {
			// the info screen of MenuCanvas.
			pendingScreen = 1;
		} else if (item == MENU_OPTIONS) {
			setupScreen(2);
		} else {
			setupScreen(3);
		}
	}

	// back to the main menu with the cursor on item.
	private final static void backToMain(int item) {
		setupScreen(1);
		menuList[2] = (short) (indexOfShortFrom(item, menuList, 5) - 5);
	}

	// options: select flips the option under the cursor, the left soft key goes back.
	private final static void updateOptions() {
		if (GameController.moveCursorVertical(optionList)) {
			flushInput();
			setDirty(true);
		} else if (GameController.isPrimaryHeld()) {
			flushInput();
			toggleOption(optionList[5 + optionList[2]]);
		} else if (GameController.isSecondaryHeld()) {
			flushInput();
			backToMain(MENU_OPTIONS);
		}
	}

	// flips option 61..65 (GameController.optionToggleState) and writes the settings.
	public final static void toggleOption(int option) {
		switch (option) {
		case 61:
			if (AudioPlayer.enabled) {
				// the music stops while the sound is still on.
				GameController.setState(-1);
				AudioPlayer.enabled = false;
				AudioPlayer.applyEnabled();
			} else {
				AudioPlayer.enabled = true;
				AudioPlayer.applyEnabled();
				if (GameController.isMusicOn())
					GameController.setState(1);
			}
			break;
		case 62:
			firstRun = !firstRun;
			break;
		case 63:
			GameController.musicOn = !GameController.musicOn;
			GameController.setState(GameController.isMusicOn() ? 1 : -1);
			break;
		case 64:
			GameController.vibrateOn = !GameController.vibrateOn;
			break;
		case 65:
			GameController.hapticOn = !GameController.hapticOn;
			break;
		}
		// the toggle sound.
		if (AudioPlayer.enabled)
			AudioPlayer.playSoundInBackground(0, 1);
		GameController.saveSave();
		setDirty(true);
	}

	// the save slots: select continues a done slot or names an empty one; on a done slot the
	// right soft key (Options) asks to reset it.
	private final static void updateSlots() {
		int slot = slotList[2];
		if (GameController.moveCursorVertical(slotList)) {
			flushInput();
			setupScreen(3);
		} else if (GameController.isPrimaryIcon(8192)) {
			flushInput();
			setupScreen(5);
		} else if (GameController.isPrimaryHeld()) {
			flushInput();
			if (GameController.isSlotDone(slot)) {
				// loads the slot's world.
				GameController.setCurrentSlot(slot);
				GameController.playAgain();
				enterGame();
			} else {
				setupScreen(4);
			}
		} else if (GameController.isSecondaryHeld()) {
			flushInput();
			backToMain(MENU_PLAY);
		}
	}

	// the reset question: yes resets the slot under the slot cursor, no goes back.
	private final static void updateReset() {
		if (GameController.isPrimaryHeld()) {
			flushInput();
			GameController.resetSlot(slotList[2]);
			GameController.saveSave();
			setupScreen(3);
		} else if (GameController.isSecondaryHeld()) {
			flushInput();
			setupScreen(3);
		}
	}

	/**
	 * Name entry in mainBuffer: up and down change the letter under the cursor, left and right
	 * move it (right past the end adds a letter, at most 8). Select takes the letters before the
	 * first space as the slot's name and starts a new game in the slot.
	 */
	private final static void updateNameEntry() {
		if (isKeyDown(32 | 64)) {
			GameController.setSlotValue(nameCursor, GameController.findSlotOf(nameCursor) + (isKeyDown(32) ? 1 : -1));
		} else if (isKeyDown(8)) {
			if (nameCursor > 0)
				nameCursor--;
		} else if (isKeyDown(16)) {
			if (nameCursor < 7) {
				nameCursor++;
				if (nameCursor >= GameController.getSlotCount())
					GameController.setSlotValue(nameCursor, 1);
			}
		} else if (GameController.isPrimaryHeld()) {
			int length = 0;
			while (length < mainBuffer.length && mainBuffer.charAt(length) != ' ')
				length++;
			if (length > 0)
				startNewGame(slotList[2], length);
		} else if (GameController.isSecondaryHeld()) {
			setupScreen(3);
		} else {
			return;
		}
		flushInput();
		setDirty(true);
	}

	// the first length letters of mainBuffer name the empty slot, whose new game starts.
	private final static void startNewGame(int slot, int length) {
		GameController.setCurrentSlot(slot);
		GameController.resetWorld();
		SdkString name = GameController.getSlot(slot);
		name.setLength(length);
		for (int i = 0; i < length; i++)
			name.setCharAt(i, mainBuffer.charAt(i));
		// marks the slot done and writes the settings and the slot's world.
		GameController.completeSlot();
		// the look, the traits and the aspiration are chosen before the game starts.
		startChoice(0);
	}

	// the current slot's game: the menu music stops, the loading screen shows, then loadStage(1, 0).
	private final static void enterGame() {
		GameController.setState(-1);
		World.selectAndWait(1, 0);
	}

	private final static void drawMainMenu(int dt) {
		clearScreen(0);
		setClip(0, 0, 240, 320);
		switch (menuScreen) {
		case 2:
			drawMenuList(optionList, 2);
			break;
		case 3:
			drawMenuList(slotList, 3);
			break;
		case 4:
			drawNameEntry();
			break;
		case 5:
			drawMenuList(resetList, 3);
			break;
		case 6:
			drawChoice();
			break;
		default:
			drawMenuList(menuList, 1);
			break;
		}
		GameController.updateTimers(dt);
		GameController.drawHud();
	}

	// the title, then the letters of mainBuffer in boxes, the cursor's box highlighted.
	private final static void drawNameEntry() {
		int color = textColor;
		textColor = 0xffffff;
		drawText(getText(TEXT_NAME), 1, 120, 100, Graphics.TOP | Graphics.HCENTER);
		int count = mainBuffer.length;
		int x = 120 - count * 12;
		for (int i = 0; i < count; i++, x += 24) {
			target.setColor(i == nameCursor ? 0x3050a0 : 0x303030);
			target.fillRect(x + 1, 140, 22, 28);
			drawText(new SdkString(String.valueOf(mainBuffer.charAt(i))), 1, x + 12, 154, Graphics.VCENTER | Graphics.HCENTER);
		}
		textColor = color;
	}

	// ---- a new game's choices (menu screen 6, after the name): the look, the traits, the
	// aspiration, one list each; and a finished game in the slot list.

	// the choice shown: 0 the look, 1 the traits, 2 the aspiration; its list.
	private static int choice;
	private static short[] choiceList;

	// the slots whose game was finished (GameController.isSlotFinished), read with the slot screen.
	private static boolean[] finished = new boolean[3];

	private final static void readFinished() {
		for (int i = 0; i < 3; i++)
			finished[i] = GameController.isSlotFinished(i);
	}

	// a done slot's name, marked when its game was finished.
	private final static SdkString slotName(int slot) {
		if (!finished[slot])
			return GameController.getSlot(slot);
		return getText(3307).formatSingle(GameController.getSlot(slot));
	}

	/**
	 * Shows choice n: 0 the parts of the look (B12 rows, getSlotRow), 1 the traits (B8 rules), each
	 * list ending with Done (text 25); 2 the aspirations (B3 items).
	 */
	private final static void startChoice(int n) {
		DailyRoutine day = GameController.worldState;
		choice = n;
		menuScreen = 6;
		choiceList = new short[5 + 128];
		if (n == 0) {
			GameController.initList(choiceList, 3301);
			for (int r = 0; r < day.slotRows; r++)
				GameController.appendItem(choiceList, 3310 + r);
		} else if (n == 1) {
			GameController.initListWithValue(choiceList, -13, 8);
			try {
				for (int k = 0;; k++)
					GameController.appendItem(choiceList, day.getRuleIdAt(k));
			} catch (ArrayIndexOutOfBoundsException ex) {
				// past the last trait.
			}
		} else {
			GameController.initList(choiceList, 3300);
			for (int i = 0; i < day.getItemCount(); i++)
				GameController.appendItem(choiceList, day.getAspirationName(i));
		}
		if (n < 2)
			GameController.appendItem(choiceList, 25);
		GameController.setIcons(4, 0);
		setDirty(true);
	}

	// fire on a row: the next value of a part (getSlotRow, setObjSlot), a trait on or off
	// (equipObject takes its opposite off; up to five), an aspiration (setActiveIndex); Done goes on.
	private final static void updateChoice() {
		if (GameController.moveCursorVertical(choiceList)) {
			flushInput();
			setDirty(true);
			return;
		}
		if (!GameController.isPrimaryHeld())
			return;
		flushInput();
		setDirty(true);
		DailyRoutine day = GameController.worldState;
		int row = choiceList[2];
		if (choice < 2 && row == choiceList[0] - 1) {
			startChoice(choice + 1);
		} else if (choice == 0) {
			byte[] values = day.getSlotRow(row);
			int next = indexOfByte(day.getObjSlot(0, row), values) + 1;
			if (next >= values.length || values[next] == -1)
				next = 0;
			day.setObjSlot(row, values[next]);
		} else if (choice == 1) {
			if (day.findObjIndexFor(0, row) != -1)
				day.unequipObject(row);
			else
				day.equipObject(row);
		} else {
			day.setActiveIndex(row);
			// the choices are saved with the slot's world.
			GameController.saveWorld();
			enterGame();
		}
	}

	// the value shown right of row i: a part's value (text 3320 + 10 part + value), a trait Yes or No.
	private final static int choiceValue(int i) {
		DailyRoutine day = GameController.worldState;
		if (i == choiceList[0] - 1)
			return 0;
		if (choice == 0)
			return 3320 + 10 * i + day.getObjSlot(0, i);
		return day.findObjIndexFor(0, i) != -1 ? 26 : 17;
	}

	// the list of the choice; the traits' title counts those chosen, an aspiration shows its description.
	private final static void drawChoice() {
		DailyRoutine day = GameController.worldState;
		if (choice == 1)
			setFormatted(-13, 3302, new SdkString(String.valueOf(day.countFreeObjSlots())));
		drawMenuList(choiceList, choice < 2 ? 4 : 0);
		if (choice == 2) {
			textColor = 0xffffc0;
			drawText(getText(day.getAspirationText(choiceList[2])), 0, 120, 260, Graphics.TOP | Graphics.HCENTER);
			textColor = 0xffffff;
		}
	}

	// ////////////////////////////////////////////////////////////////////////////////////////
	// the pause menu of the game
	// ////////////////////////////////////////////////////////////////////////////////////////

	public final static void openPauseMenu() {
		flushInput();
		paused = true;
		pauseList[2] = 0;
		setDirty(true);
	}

	// select acts on the item: going on closes the menu; the left soft key goes on too.
	private final static void updatePauseMenu() {
		if (GameController.moveCursorVertical(pauseList)) {
			flushInput();
			setDirty(true);
		} else if (isKeyDown(4 | 4096)) {
			flushInput();
			if (pauseList[5 + pauseList[2]] == TEXT_MAIN_MENU)
				returnToMainMenu();
			else
				paused = false;
		} else if (GameController.isSecondaryIcon(2048)) {
			flushInput();
			paused = false;
		}
	}

	private final static void drawPauseMenu(int dt) {
		clearScreen(0);
		setClip(0, 0, 240, 320);
		drawMenuList(pauseList, 1);
		GameController.updateTimers(dt);
		GameController.drawHud();
	}

	// from the game to the main menu: the slot's world and the settings are saved first.
	public final static void returnToMainMenu() {
		paused = false;
		GameController.saveWorld();
		setupScreen(1);
		setMode(1, 5);
	}

	// the UI mode and its sub-screen; the previous mode is kept.
	public final static void setMode(int mode, int sub) {
		World.previousMode = World.mode;
		World.mode = (byte) mode;
		subMode = sub;
		setDirty(true);
	}

	// builds screen id: 1 the main menu, 2 options, 3 the save slots, 4 name entry, 5 the reset
	// question; the soft-key labels go with it.
	public final static void setupScreen(int id) {
		menuScreen = id;
		if (id == 1) {
			menuList = new short[9];
			GameController.initList(menuList, MENU_TITLE);
			GameController.appendItem(menuList, MENU_PLAY);
			GameController.appendItem(menuList, MENU_OPTIONS);
			GameController.appendItem(menuList, MENU_INFO);
			GameController.appendItem(menuList, MENU_EXIT);
			// right soft key selects, left soft key exits.
			GameController.setIcons(4, 1024);
			// the menu music.
			if (GameController.isMusicOn())
				GameController.setState(1);
		} else if (id == 2) {
			optionList[2] = 0;
			GameController.setIcons(4, 16);
		} else if (id == 3) {
			// the cursor stays on the last slot; on a done slot the right soft key offers the reset.
			readFinished();
			GameController.setIcons(GameController.isSlotDone(slotList[2]) ? 8192 : 4, 16);
		} else if (id == 4) {
			// the name starts as one letter A.
			GameController.setSlotCount(1);
			GameController.setSlotValue(0, 1);
			nameCursor = 0;
			GameController.setIcons(512, 16);
		} else if (id == 5) {
			resetList[5] = slotList[2];
			// yes on the right, no on the left.
			GameController.setIcons(1, 2);
		}
		setDirty(true);
	}

	public final static void refresh() {
		setDirty(true);
	}

	public final static void setTimer(int ticks) {
		waitTicks = ticks;
	}

	public final static boolean isFinished() {
		return waitTicks <= 0;
	}

	public final static boolean isReady() {
		return true;
	}

	public final static void setDirty(boolean d) {
		dirty = d;
	}

	public final static void setDirtyAll(boolean d) {
		dirty = d;
	}

	public final static void resetCamera() {
		World.submenuIndex = 0;
	}

	// the tables are loaded by initGame.
	public final static void loadAssets() {
	}

	public final static void resetEffects() {
		hudMode = 0;
		hudPulse = 0;
	}

	public final static void clearState() {
		flushInput();
		setDirty(true);
	}

	// builds the lists of the options, slot, reset and pause screens (stage 10); their rows read
	// the settings and slots when they are drawn.
	public final static void updateMenus() {
		optionList = new short[10];
		GameController.initList(optionList, MENU_OPTIONS);
		for (int i = 61; i <= 65; i++)
			GameController.appendItem(optionList, i);
		slotList = new short[8];
		GameController.initList(slotList, MENU_PLAY);
		for (int i = 0; i < 3; i++)
			GameController.appendItem(slotList, i);
		resetList = new short[6];
		GameController.initList(resetList, TEXT_RESET);
		GameController.appendItem(resetList, 0);
		pauseList = new short[7];
		GameController.initList(pauseList, TEXT_PAUSE);
		GameController.appendItem(pauseList, TEXT_CONTINUE);
		GameController.appendItem(pauseList, TEXT_MAIN_MENU);
	}

	// images load when first drawn.
	public final static void loadGraphics() {
	}

	// nothing is on stage before a game starts.
	public final static void initSystems() {
		World.clear();
	}

	// 0 is the screen.
	public final static void setRenderTarget(int target) {
		if (target == 0)
			setMask((ImageHolder) null);
	}

	public final static void clearBuffers() {
		clearScreen(0);
	}

	// the pause menu shows in the game.
	public final static boolean isPaused() {
		return paused;
	}

	// milliseconds without the time spent paused.
	public final static long currentTime() {
		if (SDKMIDlet.instance == null)
			return System.currentTimeMillis();
		return System.currentTimeMillis() - SDKMIDlet.instance.totalPausedMs;
	}

	public final static void setTimeDelta(int ms) {
		timeDelta = ms;
	}

	// the loading screen of a transition.
	public final static void updateLoading(boolean first) {
		GameController.drawProgress();
	}

	/**
	 * Loads the stage picked by World.selectX/selectY and ends the transition: the area
	 * GameController keeps (World.travel). 1 starts the current slot's game there in ui mode 0; 0
	 * is a move (commands 170, 171, 184), in the ui mode StateController kept. y only chose the ui
	 * mode shown while loading (100 out to the street 1, 98/99 the edit mode 2, other 0).
	 */
	public final static void loadStage(int x, int y) {
		World.travel(x == 1);
		if (x == 1)
			setMode(0, 0);
		StateController.startTransition(0);
	}

	// ////////////////////////////////////////////////////////////////////////////////////////
	// rendering
	// ////////////////////////////////////////////////////////////////////////////////////////

	// the screen's graphics, bound by SplashCanvas.paint.
	public static CanvasGraphics currentGraphics;

	// where drawing goes: the screen or an image.
	public static CanvasGraphics target;

	// loaded images by id.
	private static Hashtable images = new Hashtable();

	// font 0 for texts, 1 for titles.
	private static Font[] fonts;

	// null draws to the screen, an image draws into that image.
	public final static void setMask(ImageHolder image) {
		if (image == null)
			target = currentGraphics;
		else
			target = image.createGraphics();
	}

	public final static void setClip(int x, int y, int w, int h) {
		if (target != null)
			target.setClip(x, y, w, h);
	}

	public final static void blit(ImageHolder image, int x, int y, int anchor) {
		if (target != null && image != null)
			target.drawImage(image, x, y, anchor);
	}

	public final static int getViewX() {
		return 0;
	}

	public final static int getViewY() {
		return 0;
	}

	public final static int getViewWidth() {
		return 240;
	}

	public final static int getViewHeight() {
		return 320;
	}

	// clears the screen to black.
	public final static void clearScreen(int mode) {
		if (target == null)
			return;
		target.setClip(0, 0, 240, 320);
		target.setColor(0);
		target.fillRect(0, 0, 240, 320);
	}

	// loads /img/ID.png; false when it is not there.
	public final static boolean loadImage(int id, int[] index, int[] segment, int elements) {
		return getImage(id) != null;
	}

	// prepares variant flag (a sprite bank, 0..5) of image imageId.
	public final static void prepareVariant(int imageId, int flag) {
		getVariant(imageId, flag);
	}

	// the image in sprite bank bank: bank 0 is the image itself, banks 1..5 turn its colours
	// (red, green and blue taken in another order) so that characters drawn from the same images
	// look apart.
	private final static ImageHolder getVariant(int id, int bank) {
		ImageHolder base = getImage(id);
		bank %= 6;
		if (base == null || bank <= 0)
			return base;
		Integer key = new Integer(-(id * 8 + bank));
		Object o = images.get(key);
		if (o != null)
			return (ImageHolder) o;
		int w = base.getWidth(), h = base.getHeight();
		int[] rgb = new int[w * h];
		base.image.getRGB(rgb, 0, w, 0, 0, w, h);
		for (int i = 0; i < rgb.length; i++) {
			int c = rgb[i];
			int r = (c >> 16) & 0xff, g = (c >> 8) & 0xff, b = c & 0xff;
			switch (bank) {
			case 1: c = (b << 16) | (r << 8) | g; break;
			case 2: c = (g << 16) | (b << 8) | r; break;
			case 3: c = (r << 16) | (b << 8) | g; break;
			case 4: c = (g << 16) | (r << 8) | b; break;
			default: c = (b << 16) | (g << 8) | r; break;
			}
			rgb[i] = (rgb[i] & 0xff000000) | c;
		}
		ImageHolder holder = new ImageHolder();
		holder.setImage(Image.createRGBImage(rgb, w, h, true));
		images.put(key, holder);
		return holder;
	}

	private final static ImageHolder getImage(int id) {
		Integer key = new Integer(id);
		Object o = images.get(key);
		if (o instanceof ImageHolder)
			return (ImageHolder) o;
		if (o != null)
			return null;
		ImageHolder holder = null;
		try {
			holder = new ImageHolder();
			holder.setImage(Image.createImage(new StringBuffer("/img/").append(id).append(".png").toString()));
			images.put(key, holder);
		} catch (Exception ex) {
			holder = null;
			// remembered as missing.
			images.put(key, key);
		}
		return holder;
	}

	private final static Font font(int id) {
		if (fonts == null) {
			fonts = new Font[2];
			fonts[0] = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
			fonts[1] = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
		}
		if (id < 0 || id >= fonts.length)
			id = 0;
		return fonts[id];
	}

	public final static int getSpriteWidth(SdkString text, int font) {
		if (text == null)
			return 0;
		return font(font).stringWidth(text.toString());
	}

	public final static int getFontHeight(int font) {
		return font(font).getHeight();
	}

	// text colour of drawText.
	public static int textColor = 0xffffff;

	/**
	 * Draws a text with MIDP anchors. VCENTER (2), which drawString does not take, centres the
	 * text's height on y.
	 */
	public final static void drawText(SdkString text, int font, int x, int y, int anchor) {
		if (target == null || text == null)
			return;
		Font f = font(font);
		int a = anchor;
		if ((a & Graphics.VCENTER) != 0) {
			y -= f.getHeight() >> 1;
			a = (a & ~Graphics.VCENTER) | Graphics.TOP;
		}
		if ((a & (Graphics.TOP | Graphics.BOTTOM | Graphics.BASELINE)) == 0)
			a |= Graphics.TOP;
		if ((a & (Graphics.LEFT | Graphics.RIGHT | Graphics.HCENTER)) == 0)
			a |= Graphics.LEFT;
		Graphics g = target.graphics;
		g.setFont(f);
		g.setColor(textColor);
		g.drawString(text.toString(), x, y, a);
	}

	/**
	 * Draws a list in GameController's layout ([0] count, [1] title text id, [2] cursor, [3]
	 * first shown, [4] rows shown or -1 for all, [5..] item text ids): the title, then the rows,
	 * centred above the bottom bar. With more than one item the cursor row is highlighted.
	 * Style 2: the items are options 61..65, each with its state (optionToggleState) on the right.
	 * Style 3: the items are save slots, shown by name, or as empty while not done.
	 */
	public final static void drawMenuList(short[] list, int style) {
		if (target == null || list == null)
			return;
		int count = list[0];
		int first = 0;
		int rows = count;
		if (list[4] > 0) {
			first = list[3];
			rows = Math.min(list[4], count - first);
		}
		int rowHeight = getFontHeight(0) + 8;
		int titleHeight = getFontHeight(1) + 16;
		int height = titleHeight + rows * rowHeight;
		int y = (296 - height) >> 1;
		if (y < 0)
			y = 0;
		int color = textColor;
		textColor = 0xffffff;
		drawText(getText(list[1]), 1, 120, y + 4, Graphics.TOP | Graphics.HCENTER);
		y += titleHeight;
		for (int i = first; i < first + rows; i++) {
			if (count > 1 && i == list[2]) {
				target.setColor(0x3050a0);
				target.fillRect(20, y, 200, rowHeight);
				textColor = 0xffffff;
			} else {
				textColor = count > 1 ? 0xb0b0b0 : 0xffffff;
			}
			int item = list[5 + i];
			if (style == 2) {
				drawText(getText(item), 0, 30, y + 4, Graphics.TOP | Graphics.LEFT);
				drawText(getText(GameController.optionToggleState(item)), 0, 210, y + 4, Graphics.TOP | Graphics.RIGHT);
			} else if (style == 3) {
				drawText(GameController.isSlotDone(item) ? slotName(item) : getText(TEXT_EMPTY_SLOT), 0, 120, y + 4, Graphics.TOP | Graphics.HCENTER);
			} else if (style == 4) {
				drawText(getText(item), 0, 30, y + 4, Graphics.TOP | Graphics.LEFT);
				drawText(getText(choiceValue(i)), 0, 210, y + 4, Graphics.TOP | Graphics.RIGHT);
			} else {
				drawText(getText(item), 0, 120, y + 4, Graphics.TOP | Graphics.HCENTER);
			}
			y += rowHeight;
		}
		textColor = color;
	}

	// ////////////////////////////////////////////////////////////////////////////////////////
	// the animation table (/res/anims.txt)
	// ////////////////////////////////////////////////////////////////////////////////////////

	// per anim id its frames; each frame is {w, h, ticks, image or -1, dx, dy, ax0, ay0, ...}.
	private static int[][][] anims = new int[0][][];

	// the frame, or null for unknown ids.
	private final static int[] frameOf(int anim, int frame) {
		if (anim < 0 || anim >= anims.length || anims[anim] == null)
			return null;
		int[][] frames = anims[anim];
		if (frame < 0 || frame >= frames.length)
			return null;
		return frames[frame];
	}

	// at least 1, so that a playing Animation never reaches frame -1.
	public final static int frameCount(int anim) {
		if (anim < 0 || anim >= anims.length || anims[anim] == null || anims[anim].length == 0)
			return 1;
		return anims[anim].length;
	}

	// how long the frame shows, in ms.
	public final static int frameTicks(int anim, int frame) {
		int[] f = frameOf(anim, frame);
		if (f == null)
			return 100;
		return f[2];
	}

	// the count of the frame's anchor points.
	public final static int anchorCount(int anim, int frame) {
		int[] f = frameOf(anim, frame);
		if (f == null)
			return 0;
		return (f.length - 6) >> 1;
	}

	// anchor k of the frame into out[0..1]; false when there is none.
	public final static boolean getAnchor(int[] out, int anim, int frame, int k) {
		int[] f = frameOf(anim, frame);
		if (f == null || k < 0 || 6 + (k << 1) + 1 >= f.length)
			return false;
		out[0] = f[6 + (k << 1)];
		out[1] = f[7 + (k << 1)];
		return true;
	}

	// the frame's width; never 0, since callers step across the screen with it.
	public final static int getFrameWidth(int anim, int frame) {
		int[] f = frameOf(anim, frame);
		if (f == null || f[0] <= 0)
			return 240;
		return f[0];
	}

	// draws the frame's image, if it has one, at (x + dx, y + dy).
	public final static void drawFrame(int anim, int frame, int x, int y) {
		int[] f = frameOf(anim, frame);
		if (f == null || f[3] < 0 || target == null)
			return;
		ImageHolder image = getVariant(f[3], activeSprite);
		if (image != null)
			target.drawImage(image, x + f[4], y + f[5], Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Reads /res/anims.txt: "anim ID" starts an animation and each "frame W H TICKS IMAGE DX DY
	 * [AX AY]..." line adds a frame to it; IMAGE is an image id or "-" for none. "#" starts a
	 * comment.
	 */
	private final static void loadAnims() {
		String text = readText("/res/anims.txt");
		if (text == null)
			return;
		Hashtable table = new Hashtable();
		Vector current = null;
		int max = -1;
		int pos = 0;
		while (pos < text.length()) {
			int end = text.indexOf('\n', pos);
			if (end < 0)
				end = text.length();
			String line = text.substring(pos, end);
			pos = end + 1;
			int hash = line.indexOf('#');
			if (hash >= 0)
				line = line.substring(0, hash);
			String[] words = split(line);
			if (words.length == 0)
				continue;
			try {
				if (words[0].equals("anim") && words.length >= 2) {
					int id = Integer.parseInt(words[1]);
					current = new Vector();
					table.put(new Integer(id), current);
					if (id > max)
						max = id;
				} else if (words[0].equals("frame") && current != null && words.length >= 7) {
					int[] f = new int[6 + ((words.length - 7) & ~1)];
					for (int i = 1; i < 7; i++)
						f[i - 1] = words[i].equals("-") ? -1 : Integer.parseInt(words[i]);
					for (int i = 7; i + 1 < words.length; i += 2) {
						f[i - 1] = Integer.parseInt(words[i]);
						f[i] = Integer.parseInt(words[i + 1]);
					}
					current.addElement(f);
				}
			} catch (NumberFormatException ex) {
				// a bad line is skipped.
			}
		}
		int[][][] result = new int[max + 1][][];
		for (int id = 0; id <= max; id++) {
			Vector frames = (Vector) table.get(new Integer(id));
			if (frames == null)
				continue;
			result[id] = new int[frames.size()][];
			for (int i = 0; i < frames.size(); i++)
				result[id][i] = (int[]) frames.elementAt(i);
		}
		anims = result;
	}

	// the whitespace-separated words of a line.
	private final static String[] split(String line) {
		Vector words = new Vector();
		int i = 0;
		int n = line.length();
		while (i < n) {
			while (i < n && line.charAt(i) <= ' ')
				i++;
			int start = i;
			while (i < n && line.charAt(i) > ' ')
				i++;
			if (i > start)
				words.addElement(line.substring(start, i));
		}
		String[] result = new String[words.size()];
		words.copyInto(result);
		return result;
	}

	// ////////////////////////////////////////////////////////////////////////////////////////
	// texts (/res/texts.txt) and the dynamic text buffers
	// ////////////////////////////////////////////////////////////////////////////////////////

	// the name-entry buffer.
	public static SdkString mainBuffer;
	// the letters the name entry cycles through.
	public static char[] colorTable;
	public static SdkString[] hudBuffers;
	// dynamic texts: text id -n is spriteBuffers[n].
	public static SdkString[] spriteBuffers;

	private static Hashtable texts = new Hashtable();
	private final static SdkString EMPTY = new SdkString("");
	private static SdkString textBuffer;
	private static SdkString timeBuffer;

	// the text of an id; an unknown id gives an empty text.
	public final static SdkString getText(int id) {
		if (id < 0) {
			if (spriteBuffers != null && -id < spriteBuffers.length)
				return spriteBuffers[-id];
			return EMPTY;
		}
		Object o = texts.get(new Integer(id));
		if (o == null)
			return EMPTY;
		return (SdkString) o;
	}

	// the buffer that loadText fills.
	public final static SdkString getTextBuffer() {
		return textBuffer;
	}

	public final static void loadText(int id) {
		copyText(textBuffer, getText(id));
	}

	// the buffer that setTime fills.
	public final static SdkString timeText() {
		return timeBuffer;
	}

	// minutes of the day as hh:mm.
	public final static void setTime(int minutes) {
		int h = (minutes / 60) % 24;
		int m = minutes % 60;
		if (h < 0)
			h += 24;
		if (m < 0)
			m += 60;
		StringBuffer sb = new StringBuffer(5);
		if (h < 10)
			sb.append('0');
		sb.append(h).append(':');
		if (m < 10)
			sb.append('0');
		sb.append(m);
		copyText(timeBuffer, new SdkString(sb.toString()));
	}

	// text fmt with \0 = a into the dynamic text -slot.
	public final static void postText(int slot, int fmt, SdkString a) {
		putFormatted(slot, fmt, new SdkString[] { a });
	}

	public final static void postTexts(int slot, int fmt, SdkString a, SdkString b, SdkString c) {
		putFormatted(slot, fmt, new SdkString[] { a, b, c });
	}

	public final static void setFormatted(int slot, int fmt, SdkString a) {
		putFormatted(slot, fmt, new SdkString[] { a });
	}

	public final static void setFormatted(int slot, int fmt, SdkString a, SdkString b) {
		putFormatted(slot, fmt, new SdkString[] { a, b });
	}

	// the argument is a text id.
	public final static void postArg(int slot, int fmt, int arg) {
		putFormatted(slot, fmt, new SdkString[] { getText(arg) });
	}

	public final static void postArgs(int slot, int fmt, int a, int b) {
		putFormatted(slot, fmt, new SdkString[] { getText(a), getText(b) });
	}

	private final static void putFormatted(int slot, int fmt, SdkString[] args) {
		if (spriteBuffers == null || slot >= 0 || -slot >= spriteBuffers.length)
			return;
		// \0..\9 may name more arguments than were given: they read as empty.
		SdkString[] repl = new SdkString[10];
		for (int i = 0; i < repl.length; i++)
			repl[i] = i < args.length && args[i] != null ? args[i] : EMPTY;
		copyText(spriteBuffers[-slot], getText(fmt).format(repl));
	}

	// copies src into the mutable buffer dest, cut to its capacity.
	private final static void copyText(SdkString dest, SdkString src) {
		if (dest == null || src == null)
			return;
		if (src.length > dest.capacity())
			src = new SdkString(src.toString().toCharArray(), 0, dest.capacity());
		dest.setLength(0);
		dest.append(src);
	}

	// reads /res/texts.txt: "ID<TAB>TEXT" a line, "#" lines skipped.
	private final static void loadTexts() {
		String text = readText("/res/texts.txt");
		if (text == null)
			return;
		int pos = 0;
		while (pos < text.length()) {
			int end = text.indexOf('\n', pos);
			if (end < 0)
				end = text.length();
			String line = text.substring(pos, end);
			pos = end + 1;
			if (line.length() > 0 && line.charAt(line.length() - 1) == '\r')
				line = line.substring(0, line.length() - 1);
			if (line.length() == 0 || line.charAt(0) == '#')
				continue;
			int tab = line.indexOf('\t');
			if (tab < 0)
				continue;
			try {
				int id = Integer.parseInt(line.substring(0, tab).trim());
				String s = line.substring(tab + 1);
				texts.put(new Integer(id), new SdkString(s.toCharArray(), 0, s.length()));
			} catch (NumberFormatException ex) {
				// a bad line is skipped.
			}
		}
	}

	// a jar resource as UTF-8 text, or null.
	private final static String readText(String path) {
		byte[] data = readResource(path);
		if (data == null)
			return null;
		try {
			return new String(data, "UTF-8");
		} catch (Exception ex) {
			return new String(data);
		}
	}

	// text id with \0 = a and \1 = b, as a short message.
	public final static void showText(int id, SdkString a, SdkString b) {
		postTexts(-12, id, a, b, null);
		World.showMessage(-12, -1);
	}

	// the two texts of a progress entry (DailyRoutine.applyEntry, which nothing calls): shown in turn.
	public final static void applyRange(int firstText, int secondText, boolean flag) {
		if (firstText > 0)
			World.showMessage(firstText, -1);
		if (secondText > 0)
			World.showMessage(secondText, -1);
	}

	// ////////////////////////////////////////////////////////////////////////////////////////
	// files
	// ////////////////////////////////////////////////////////////////////////////////////////

	// a name with a dot is a jar resource, any other a record store (record 1); null when absent.
	public final static byte[] readFile(String name) {
		if (name == null)
			return null;
		if (name.indexOf('.') >= 0)
			return readResource(new StringBuffer("/").append(name).toString());
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore(name, false);
			if (store.getNumRecords() < 1)
				return null;
			return store.getRecord(1);
		} catch (Exception ex) {
			return null;
		} finally {
			closeStore(store);
		}
	}

	// writes data as record 1 of the record store name; a failure throws a RuntimeException.
	public final static void writeFile(byte[] data, String name) {
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore(name, true);
			if (store.getNumRecords() < 1)
				store.addRecord(data, 0, data.length);
			else
				store.setRecord(1, data, 0, data.length);
		} catch (Exception ex) {
			throw new RuntimeException(ex.toString());
		} finally {
			closeStore(store);
		}
	}

	private final static void closeStore(RecordStore store) {
		if (store == null)
			return;
		try {
			store.closeRecordStore();
		} catch (Exception ex) {
		}
	}

	// all bytes of a jar resource, or null.
	private final static byte[] readResource(String path) {
		InputStream in = null;
		try {
			in = GameUtil.class.getResourceAsStream(path);
			if (in == null)
				return null;
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int n;
			while ((n = in.read(buffer)) > 0)
				out.write(buffer, 0, n);
			return out.toByteArray();
		} catch (Exception ex) {
			return null;
		} finally {
			try {
				if (in != null)
					in.close();
			} catch (Exception ex) {
			}
		}
	}

	// ////////////////////////////////////////////////////////////////////////////////////////
	// the resource reader: one cursor over /res/ID.bin, big-endian
	// ////////////////////////////////////////////////////////////////////////////////////////

	// id tables: a stored index is read with randomIndex() and looked up in one of these.
	public static short[] pickTable = new short[0];
	public static short[] tableA = new short[0];
	public static short[] tableB = new short[0];
	public static short[] tableC = new short[0];

	private static byte[] readData = new byte[0];
	private static int readPos = 0;

	// opens /res/ID.bin; a missing resource reads as empty.
	public final static void openResource(int id) {
		byte[] data = readResource(new StringBuffer("/res/").append(id).append(".bin").toString());
		readData = data == null ? new byte[0] : data;
		readPos = 0;
	}

	// the next byte; 0 past the end.
	private final static int next() {
		if (readPos >= readData.length) {
			readPos++;
			return 0;
		}
		return readData[readPos++] & 0xff;
	}

	public final static byte readByte() {
		return (byte) next();
	}

	public final static short readShort() {
		int hi = next();
		return (short) ((hi << 8) | next());
	}

	public final static int readInt() {
		int b0 = next();
		int b1 = next();
		int b2 = next();
		return (b0 << 24) | (b1 << 16) | (b2 << 8) | next();
	}

	// an unsigned byte.
	public final static int readLength() {
		return next();
	}

	// the next stored index into an id table.
	public final static int randomIndex() {
		return readShort();
	}

	// /res/ids.bin: pickTable, tableA, tableB, tableC, each an i16 count and count i16 ids.
	private final static void loadIdTables() {
		byte[] data = readResource("/res/ids.bin");
		if (data == null)
			return;
		byte[] saved = readData;
		int savedPos = readPos;
		readData = data;
		readPos = 0;
		pickTable = readIdTable();
		tableA = readIdTable();
		tableB = readIdTable();
		tableC = readIdTable();
		readData = saved;
		readPos = savedPos;
	}

	private final static short[] readIdTable() {
		int count = readShort();
		if (count < 0)
			count = 0;
		short[] table = new short[count];
		for (int i = 0; i < count; i++)
			table[i] = readShort();
		return table;
	}

	// ////////////////////////////////////////////////////////////////////////////////////////
	// math (16.16 fixed point)
	// ////////////////////////////////////////////////////////////////////////////////////////

	public final static int fixedMul(int a, int b) {
		return (int) (((long) a * b) >> 16);
	}

	public final static int fixedDiv(int a, int b) {
		if (b == 0)
			return a >= 0 ? Integer.MAX_VALUE : Integer.MIN_VALUE;
		return (int) (((long) a << 16) / b);
	}

	// sine of a 16.16 angle in radians, as 16.16.
	public final static int sinTable(int angle) {
		return (int) Math.floor(Math.sin(angle / 65536.0) * 65536.0 + 0.5);
	}

	public final static int cosTable(int angle) {
		return (int) Math.floor(Math.cos(angle / 65536.0) * 65536.0 + 0.5);
	}

	// how far t is from a to b, as a 16.16 fraction clamped to 0..65536.
	public final static int lerpTable(int a, int b, int t) {
		if (b == a)
			return t >= b ? 65536 : 0;
		long v = ((long) (t - a) << 16) / (b - a);
		if (v < 0)
			return 0;
		if (v > 65536)
			return 65536;
		return (int) v;
	}

	// never negative.
	public final static int nextRandom() {
		if (random == null)
			random = new Random(System.currentTimeMillis());
		return random.nextInt() >>> 1;
	}

	public final static int clamp(int value, int min, int max) {
		if (value < min)
			return min;
		if (value > max)
			return max;
		return value;
	}

	public final static int signOf(int value) {
		return value > 0 ? 1 : (value < 0 ? -1 : 0);
	}

	// ////////////////////////////////////////////////////////////////////////////////////////
	// array helpers
	// ////////////////////////////////////////////////////////////////////////////////////////

	public final static void fillBytes(byte[] a, int value) {
		for (int i = 0; i < a.length; i++)
			a[i] = (byte) value;
	}

	public final static void fillInts(int[] a, int value) {
		for (int i = 0; i < a.length; i++)
			a[i] = value;
	}

	public final static void fillShorts(short[] a, int value) {
		for (int i = 0; i < a.length; i++)
			a[i] = (short) value;
	}

	// how many entries equal value.
	public final static int countBytes(int value, byte[] a) {
		int count = 0;
		for (int i = 0; i < a.length; i++)
			if (a[i] == value)
				count++;
		return count;
	}

	// index of the first entry equal to value, or -1.
	public final static int indexOfByte(int value, byte[] a) {
		return indexOfByteFrom(value, a, 0);
	}

	public final static int indexOfByteFrom(int value, byte[] a, int from) {
		for (int i = from; i < a.length; i++)
			if (a[i] == value)
				return i;
		return -1;
	}

	public final static int indexOfInt(int value, int[] a) {
		for (int i = 0; i < a.length; i++)
			if (a[i] == value)
				return i;
		return -1;
	}

	public final static int indexOfShort(int value, short[] a) {
		return indexOfShortFrom(value, a, 0);
	}

	public final static int indexOfShortFrom(int value, short[] a, int from) {
		for (int i = from; i < a.length; i++)
			if (a[i] == value)
				return i;
		return -1;
	}

	// index of the first entry with a bit of flag set, or -1.
	public final static int indexOfShortFlag(int flag, short[] a) {
		for (int i = 0; i < a.length; i++)
			if ((a[i] & flag) != 0)
				return i;
		return -1;
	}

	// how many entries share a bit with mask.
	public final static int countMatching(int mask, short[] a) {
		int count = 0;
		for (int i = 0; i < a.length; i++)
			if ((a[i] & mask) != 0)
				count++;
		return count;
	}

	// index of the n-th (from 0) entry that shares a bit with mask, or -1.
	public final static int findMatching(int n, short[] a, int mask) {
		for (int i = 0; i < a.length; i++)
			if ((a[i] & mask) != 0 && n-- == 0)
				return i;
		return -1;
	}

	// the tables keep every row as it is.
	public final static short[][] trimShortRows(short[][] rows) {
		return rows;
	}

	public final static byte[][] trimByteRows(byte[][] rows) {
		return rows;
	}

	public final static int[][] trimIntRows(int[][] rows) {
		return rows;
	}

	public final static byte[][][] trimByteTables(byte[][][] tables) {
		return tables;
	}

	// ////////////////////////////////////////////////////////////////////////////////////////
	// HUD, messages and character drawing
	// ////////////////////////////////////////////////////////////////////////////////////////

	// the hud mode of a scripted event (0 = none) and the frames a pulse of the scene lasts.
	public static int hudMode = 0;
	public static int hudPulse = 0;

	// a relationship milestone of the character in slot, of type 1..3 (World.milestone).
	public final static void queueAction(int type, int textId, int slot) {
		World.milestone(type, textId, slot);
	}

	// a character practised skill kind 0..4 at the object unit (Unit2 stages 12..15): the player's rises.
	public final static void queueMessage(int kind, Unit unit) {
		World.practise(kind, unit);
	}

	public final static boolean isHudBusy() {
		return hudMode != 0;
	}

	public final static void setHudMode(int mode) {
		hudMode = mode;
	}

	// the scene bounces for ticks frames: the touch feedback, while that option is on.
	public final static void pulseHud(int ticks) {
		if (GameController.isHapticOn())
			hudPulse = ticks;
	}

	// true while the game runs time ahead by itself (World.passNight); a timed action's duration
	// does not count down meanwhile.
	public final static boolean isAutoRun() {
		return autoRun;
	}

	// ---- set while the clock runs ahead (World.passNight).
	public static boolean autoRun = false;

	// whether a command in progress may go on: the player has the money it costs (getCostFor), as
	// stage 42 pays it.
	public final static boolean isCommandReady(int command) {
		DailyRoutine day = GameController.worldState;
		return day.deadlineA >= day.getCostFor(command);
	}

	// the sprite bank of the frames drawn next (a character's spriteIndex; 0 = the images as they are).
	public static int activeSprite = 0;

	public final static void setActiveSprite(int bank) {
		activeSprite = bank;
	}

	// draws a character frame and its part; with out, its anchor 0 goes there.
	public final static boolean drawWithPart(int anim, int frame, int x, int y, int partAnim, int partVariant, int[] out) {
		drawFrame(anim, frame, x, y);
		// the part (the head, partAnim in variant partVariant) goes on the body's anchor 1.
		int[] part = new int[2];
		if (getAnchor(part, anim, frame, 1))
			drawFrame(partAnim, partVariant, x + part[0], y + part[1]);
		if (out == null)
			return false;
		if (!getAnchor(out, anim, frame, 0))
			return false;
		out[0] += x;
		out[1] += y;
		return true;
	}
}
