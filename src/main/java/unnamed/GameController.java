package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

public final class GameController {
	// flag.
	public static boolean started = false;
	
	// the current music.
	public static int currentState = -1;
	
	// application internal stage.
	public static int stage = 0;
	
	public static boolean ready;
		
	// the last time.
	public static long lastTime;
	
	// key value of the right icon.
	public static int primaryIcon;
	
	// key value of the left icon.
	public static int secondaryIcon;
	
	// animation timer of the right icon.
	public static long primaryTimer;
	
	// animation timer of the left icon.
	public static long secondaryTimer;
	
	public static Animation keys;
	
	public static boolean iconFlag;
			
	// image table: pairs of image id and kind mask.
	public static int[] imageIds;
	
	public static int loadIndex;
	
	public static boolean musicOn;
	
	public static boolean vibrateOn;
	
	public static boolean hapticOn;
	
	public static int progressBits;
	
	public static long unlockedLow, unlockedHigh;
	
	public static long pendingLow, pendingHigh;
	
	public static DailyRoutine worldState;
	
	public static DungeonLevel stats;
	
	public static int rank = 0;
		
	public final static short[] lookup = {
		703, 702, 701, 255, 704, 705, 706
	};
		
	public static int currentSlot;
	
	// slot names.
	public static SdkString[] slots = new SdkString[3];
	
	// slot booleans.
	public static boolean[] slotDone = new boolean[3];
	
	public static int subIndex;
	
	public static int subState;
	
	public static short[][] spriteTable;
	
	public static int mapId;
	
	public static int mapWidth;
	
	// the area width.
	public static int areaWidth;
	
	// the area height.
	public static int areaHeight;
	
	// an id.
	public static int areaId;
	
	public final static void setState(int state) {
		// check application audio.
		if (!AudioPlayer.enabled)
			return;
		
		// check state.
		if (state == -1) {
			// stop the current sound.
			AudioPlayer.stopSound();
			
			// apply audio enabled.
			AudioPlayer.applyEnabled();
		}
		
		// check current state.
		if (currentState != state && state != -1) {
			// release the current state.
			if (currentState != -1) AudioPlayer.stopAndRelease(currentState);
			
			// play new sound.
			AudioPlayer.playSound(state, -1);
		}
		
		// set the current state.
		currentState = state;
	}
	
	public final static void registerSounds() {
		// set audio players.
		AudioPlayer.init(27);
		
		AudioPlayer.registerFile(1, "menu",
				 					1,  3569);
		
		AudioPlayer.registerFile(6, "walking",
				 					7,  2511);
		
		AudioPlayer.registerFile(17, "male_0",
								 7,  23674);
		
		AudioPlayer.registerFile(18, "female_0",
				 					7,  34554);
		
		AudioPlayer.registerFile(24, "female_2",
								 7,  25594);
		
		AudioPlayer.registerFile(0, "ui_toggle",
				 					6,  2232);
		
		AudioPlayer.registerFile(22, "amb_birds_chirping_1",
				 					7,  98);
		
		AudioPlayer.registerFile(25, "amb_birds_chirping_2",
				 					7,  118);
		
		AudioPlayer.registerFile(23, "amb_traffic_bkg_1",
				 					7,  615);
		
		AudioPlayer.registerFile(26, "amb_traffic_bkg_2",
				 					7,  623);
		
		AudioPlayer.registerFile(2, "beijing1",
				 7, 171);
		
		AudioPlayer.registerFile(7, "beijing2",
				 7, 132);
		
		AudioPlayer.registerFile(11, "beijing3",
				 7, 223);
		
		AudioPlayer.registerFile(14, "beijing4",
				 7, 443);
		
		AudioPlayer.registerFile(3, "cairo1",
				 1, 246);
		
		AudioPlayer.registerFile(8, "cairo2",
				 1, 631);
		
		AudioPlayer.registerFile(4, "paris1",
				 7, 121);
		
		AudioPlayer.registerFile(9, "paris2",
				 7, 968);
		
		AudioPlayer.registerFile(12, "paris3",
				 7, 606);
		
		AudioPlayer.registerFile(15, "paris4",
				 7, 1136);
		
		AudioPlayer.registerFile(5, "sanfran1",
				 1, 105);
		
		AudioPlayer.registerFile(10, "sanfran2",
				 7, 464);
		
		AudioPlayer.registerFile(13, "sanfran3",
				 7, 1095);
		
		AudioPlayer.registerFile(16, "sanfran4",
				 7, 153);
		
		AudioPlayer.registerFile(19, "sanfran5",
				 7, 470);
		
		AudioPlayer.registerFile(20, "sanfran6",
				 1, 80);
		
		AudioPlayer.registerFile(21, "sanfran7",
				 1, 178);
			
	}
	
	// runs one startup stage per call.
	public final static void runStage() {
		switch (stage) {
		case 0: // create and show the splash.
			// set the game mode.
			GameUtil.setMode(3, 0);

			// refresh the splash state.
			GameUtil.refresh();

			// set the frame timer.
			GameUtil.setTimer(13);

			GameUtil.setDirty(true);
			
	        // Each call runs one stage and marks the screen dirty. Stages 4 and 5 repeat until
	        // their wait ends.
	        stage++;
	        
			return;
		case 1: // show the title.
			showTitle();
			
	        GameUtil.setDirty(true);
	        
	        stage++;
	        
			return;
		case 2: // initialize the game.
			// reset the camera.
			GameUtil.resetCamera();
			
			GameUtil.initGame();
			
			GameUtil.loadAssets();
			
			// reset application effects.
			GameUtil.resetEffects();
			
	        GameUtil.setDirty(true);
	        
	        stage++;
	        
			return;
		case 3:
			// sound files.
			registerSounds();
			
	        GameUtil.setDirty(true);
	        
	        stage++;
			return;
		case 4:
			// is finished?
			if (GameUtil.isFinished()) {
		        stage++;
		        GameUtil.frameCount = 0;
			} else {
				// one less wait tick.
				GameUtil.waitTicks--;
				
				// one more frame count.
				GameUtil.frameCount++;
			}
			
	        GameUtil.setDirty(true);
	        
			return;
		case 5:
			// is ready?
			if (GameUtil.isReady()) {
		        stage++;
			} else {
				// one less wait tick.
				GameUtil.waitTicks--;
				
				// one more frame count.
				GameUtil.frameCount++;
			}
			
	        GameUtil.setDirty(true);
	        
			return;
		case 6: {
			GameUtil.clearState();
			
	        GameUtil.setDirty(true);
	        
	        stage++;
	        
			return; }
		case 7:
			// keys must exist before drawIcons runs, since drawIcons reads it unconditionally.
			keys = new Animation();
			new Animation();
			
			// Screen 0 loads imageIds, which loadAllImages needs in stage 11.
			initScreen(0);
			
	        GameUtil.setDirty(true);
	        
	        stage++;
			return;
		case 8:
			initScreen(1);
			
	        GameUtil.setDirty(true);
	        
	        stage++;
			return;
		case 9:
			initScreen(2);
			
	        GameUtil.setDirty(true);
	        
	        stage++;
			return;
		case 10: {
			Object options = null;
			
			// for each slot.
			for (int i = 0 ; i < 3 ; ++i) {
				// create the slot name.
				slots[i] = new SdkString(8, 0);
				
				// The slots must exist before loadSave fills them with names.
				initSlot(i);
		    }
			
			GameUtil.mainBuffer = new SdkString(8, 0);
			
			GameUtil.mainBuffer.setLength(1);
			
			GameUtil.mainBuffer.setCharAt(0, GameUtil.colorTable[0]);
			
			// load the settings.
			loadSave();
			
			GameUtil.updateMenus();
			
			GameUtil.loadGraphics();
			
	        GameUtil.setDirty(true);
	        
	        stage++;
			return; }
		case 11:
			// create the HUD buffers if missing.
			if (GameUtil.hudBuffers == null) {
				GameUtil.hudBuffers = new SdkString[10];
				
		        for (int i=0; i<10; i++) {
		        	GameUtil.hudBuffers[i] = new SdkString();
		        }
			}
			
			GameUtil.spriteBuffers = new SdkString[25];
			
		    for (int i=0; i<25; i++) {
		    	GameUtil.spriteBuffers[i] = new SdkString(100, 0);
		    }
			
			// load images of kind 1.
			loadAllImages(1);
			
			// reset the world progress.
			resetWorld();
			
			// load the world.
			loadWorld();
			
	        GameUtil.setDirty(true);
	        
	        stage++;
			return;
		case 12: {
			// initialize game systems.
			GameUtil.initSystems();
			
		    // set started.
		    started = true;
			
			AudioPlayer.enabled = SoundState.enabled;
			
			// initialize menus.
			GameUtil.setupScreen(1);
			GameUtil.setMode(1, 5);
			break;
		}
		default:
			break;
		}
	}
	
	/**
	 * 	show the title.
	 */
	public final static void showTitle() {
		GameUtil.setRenderTarget(0);
		
		GameUtil.clearBuffers();
		
        // set the title mask.
        MaskFactory.init(GameUtil.titleMask);
	}
	
	public final static void resetGame() {
		// startupFlag is cleared only while startup has not yet finished.
		if (!GameController.started) GameUtil.startupFlag = false;
		
		GameUtil.flushInput();
		
		GameController.ready = false;
		
		GameController.setState(-1);
		
		// capture the time.
		GameController.lastTime = GameUtil.currentTime();
	}
	
	public final static void drawIntro() {
		// check ready.
		if (!ready)
			resetInput();
		
		ready = true;
		
		// pass the elapsed time.
		GameUtil.setTimeDelta((int)(GameUtil.currentTime()-GameController.lastTime));
		
		GameUtil.clearScreen(77);
		
		// set the clip rectangle.
		GameUtil.setClip(0, 0, 240, 320);
		
		final int tileId = 773;
		final int frameId = 0;
		
		// draw background tiles.
		for (int y=0, spacing=GameUtil.getFrameWidth(tileId, frameId); y<240; y+=spacing) {
			GameUtil.drawFrame(tileId, frameId, y, 320);
		}
						
		// build the keys list.
		short[] list;
		
		// create a new list.
		list = new short[6];
		
		initList(list, 48);
		
		appendItem(list, 15);
		
		GameUtil.drawMenuList(list, 1);
		
		// backup the icons.
		int savedSecondary = secondaryIcon;
		int savedPrimary = primaryIcon;
		
		// The icons are swapped in temporarily. Because the restored values differ, setIcons
		// zeroes both timers afterwards, so the real icons slide in again.
		setIcons(0, 8);
		
		// show the icons fully in place.
		primaryTimer = secondaryTimer = 400L;
		
		// draw key icons.
		drawIcons(0);
		
		// restore primary and secondary values.
		setIcons(savedPrimary, savedSecondary);
		
		// update the time.
		lastTime = GameUtil.currentTime();
	}

	public final static void drawProgress() {
		// pass the elapsed time.
		GameUtil.setTimeDelta((int)(GameUtil.currentTime()-GameController.lastTime));
		
		GameUtil.clearScreen(77);
		
		// set the clip rectangle.
		GameUtil.setClip(0, 0, 240, 320);
		
		final int tileId = 773;
		final int frameId = 0;
		
		// draw background tiles.
		for (int y=0, spacing=GameUtil.getFrameWidth(tileId, frameId); y<240; y+=spacing) {
			GameUtil.drawFrame(tileId, frameId, y, 320);
		}
		
		short[] list;
		
		// create a new list.
		list = new short[6];
		
		initList(list, 48);
		
		appendItem(list, 14);
		
		GameUtil.drawMenuList(list, 1);
		
		// update the time.
		lastTime = GameUtil.currentTime();
	}
	
	public final static boolean isSecondaryHeld() {
		if (GameUtil.isKeyDown(2048) && secondaryIcon != 0) {
			return true;
		}
		return false;
	}
		
	public final static boolean isSecondaryIcon(int keyValue) {
		if (GameUtil.isKeyDown(2048) && secondaryIcon == keyValue) {
			return true;
		}
		return false;
	}
	
	public final static boolean isPrimaryHeld() {
		// && binds tighter than ||, so key 4 alone counts as held whatever the primary icon is.
		if (GameUtil.isKeyDown(4096) && primaryIcon != 0 || GameUtil.isKeyDown(4)) {
			return true; 
		}
		return false;
	}
	
	public final static boolean isPrimaryIcon(int keyValue) {
		if (GameUtil.isKeyDown(4096) && primaryIcon == keyValue) {
			return true;
		}
		return false;
	}
	
	// a changed icon restarts its slide-in timer.
	public final static void setIcons(int primaryKeyVal, int secondaryKeyVal) {
		int newPrimary   = primaryKeyVal;
		int newSecondary = secondaryKeyVal;
		
		int checkPrimary = newPrimary;
		// Only a changed value restarts its timer, so setting the same icons again does not replay
		// the slide.
		if (checkPrimary != primaryIcon) {
			primaryIcon = checkPrimary;
			primaryTimer = 0;
		}
		
		int checkSecondary = newSecondary;
		if (checkSecondary != secondaryIcon) {
			secondaryIcon = checkSecondary;
			secondaryTimer = 0;
		}		
	}
	
	// maps a key value to its icon sprite, or -1.
	public final static int iconIndex(int keyValue) {
		// Only single-bit key values have a sprite. Combined masks fall through to -1.
		if (keyValue == 0)  {
			return -1;
		} else if (keyValue == 1) {
			return 26;
		} else if (keyValue == 2) {
			return 17;
		} else if (keyValue == 4) {
			return 18;
		} else if (keyValue == 8) {
			return 19;
		} else if (keyValue == 16) {
			return 20;
		} else if (keyValue == 32) {
			return 21;
		} else if (keyValue == 64) {
			return 22;
		} else if (keyValue == 128) {
			return 30;
		} else if (keyValue == 256) {
			return 24;
		} else if (keyValue == 512) {
			return 25;
		} else if (keyValue == 1024) {
			return 16;
		} else if (keyValue == 2048) {
			return 27;
		} else if (keyValue == 4096) {
			return 28;
		} else if (keyValue == 8192) {
			return 29;
		} else if (keyValue == 16384) {
			return 1;
		} else if (keyValue == 32768) {
			return 2;
		}		
		
		return -1;
	}
	
	public final static int randomRange(int min, int max) {
		// The result stays in min..max only when nextRandom is non-negative. randomPercent relies
		// on this to get 0 + r % 100.
		return min + GameUtil.nextRandom() % (max - min + 1);
	}
	
	public final static int randomPercent() {
		return randomRange(0, 99);
	}
	
	// eases from initial to end; modes 1 and 2 use 16.16 fixed point.
	public final static int interpolate(int ease, int initial, int end, long dltTime, long totalTime) {		
		// Out-of-range times are clamped here. This is why callers may let their timers run past
		// totalTime.
		if (dltTime >= totalTime) {
			return end;
		} else if (dltTime < 0) {
			return initial;
		}
		
		// elements
		int delta = 0, time, center;
		
		// check easing mode.
		switch (ease) {
		case 1:
			// center point.
			center = (int)(totalTime >> 1);
			
			// check delta time.
			if (dltTime < center) {
				time = GameUtil.fixedDiv(GameUtil.fixedMul((int)dltTime, 102944), center);
				
				delta = GameUtil.fixedMul(GameUtil.sinTable(time), 72089);
			} else {
				time = GameUtil.fixedDiv((int)dltTime - center, (int)totalTime - center);
				
				int angle = GameUtil.fixedMul(time, 617662);
				
				time = 6554 - GameUtil.fixedMul(6554, time);
				
				delta = GameUtil.fixedMul(GameUtil.cosTable(angle), time) + 65536;
			}
			
			// delta is a 16.16 fraction, so the shift scales the span back to whole units. The
			// shift rounds toward negative infinity.
			time = initial + ((delta * (end - initial)) >> 16);		
			
			break;
		case 2:
			time = initial + ((GameUtil.lerpTable(0, (int)totalTime, (int)dltTime) * (end - initial)) >> 16);
			
			break;
		default:
			// linear time calculation.
			time = (int)(initial + (dltTime * (end - initial)) / totalTime);
			
			break;
		}
		
		return time;
	}
	
	public final static void updateTimers(int timeDiff) {
		// check pause state.
		if (GameUtil.isPaused()) {
			// While paused both timers are held at 0, so both icons slide in again once play
			// resumes.
			primaryTimer = 0;
			secondaryTimer = 0;
			
			return;
		}
		
		// The timers stop advancing only after they pass 400, so they may overshoot, for example
		// 390 + 33 = 423. interpolate clamps this.
		if (secondaryTimer < 400L)
			secondaryTimer += timeDiff;
		
		if (primaryTimer < 400L)
			primaryTimer += timeDiff;
	}
	
	public final static void drawHud() {
		drawHudAt(0);
	}
	
	public final static void drawHudAt(int offsetY) {
		final int tileId     = 773,
				  frameId  = 0,
				  spacing = GameUtil.getFrameWidth(tileId, frameId);
		
		// draw background tiles.
		for (int y = 0; y<240; y+=spacing) {
			GameUtil.drawFrame(tileId, frameId, y, 320+offsetY);
			GameUtil.drawFrame(tileId, frameId, y, 320+offsetY-3);
		}
			
	    // icons are hidden while paused.
	    if (!GameUtil.isPaused()) {
	       drawIcons(offsetY);
	    }
	}
	
	public final static void drawIcons(int offsetY) {
		int leftIcon  = iconIndex(GameController.secondaryIcon);
		int rightIcon = iconIndex(GameController.primaryIcon);
		
		// draw the left key icon.
		if (leftIcon >= 0) {
			// get icon sprite.
			SdkString sprite = GameUtil.getText(leftIcon);
			
			// The offset eases from 15 down to 0 over 400 ms, so the icon slides up from y 328 to
			// its rest position at 313 (before offsetY is added).
			int totalY = 320 + interpolate(1, 15, 0, secondaryTimer, 400L) + offsetY;
			
			totalY -= 7;
			
			int keyWidth = GameUtil.getSpriteWidth(sprite, 0);
			keyWidth = Math.max(25, keyWidth);
			
			// Operator precedence makes this ((11 + 11 + keyWidth - 4) >> 1) + 2, since + binds
			// tighter than >>. With the minimum width of 25 the icon is centred at x 23.
			int keyX = (11 + (11 + keyWidth - 4) >> 1) + 2;
			
			if (keys.isAnimating() && !iconFlag) {
				GameUtil.drawText(sprite, 0, keyX, totalY, 3);
			} else {
				GameUtil.drawText(sprite, 0, keyX, totalY, 3);
			}
		}
		
		// draw the right key icon.
		if (rightIcon >= 0) {
			// get icon sprite.
			SdkString sprite = GameUtil.getText(rightIcon);
			
			int totalY = 320 + interpolate(1, 15, 0, primaryTimer, 400L) + offsetY;
			
			totalY -= 7;
			
			int keyWidth = GameUtil.getSpriteWidth(sprite, 0);
			keyWidth = Math.max(25, keyWidth);
			
			int keyLeft = 229 - keyWidth + 4;
			// The sum is shifted before 2 is added. With width 25, keyLeft is 208 and the centre
			// is (208 + 229) >> 1 = 218, so x is 220.
			int keyX = (keyLeft + 229 >> 1) + 2;
			
			if (keys.isAnimating() && iconFlag) {
				GameUtil.drawText(sprite, 0, keyX, totalY, 3);
			} else {
				GameUtil.drawText(sprite, 0, keyX, totalY, 3);
			}
		}
	}
	
	public final static void resetLoadIndex() {
		loadIndex = 0;
	}
	
	public final static boolean loadImagesOfKind(int kind) {
		return loadNextImage(kind, null, null, 0);
	}
	
	// loads up to three images of the kind; true when done or a load failed.
	public final static boolean loadNextImage(int kind, int[] index, int[] segment, int elements) {
		final int total = GameController.imageIds.length;
	
		int counter = 0;
		
		int entry;
		
		// loadIndex is counted in pairs, so entry n sits at n << 1. Only images matching the
		// kind count toward the batch of three, and the next call resumes where this one stopped.
		for (entry=loadIndex; (entry << 1) < total && counter<3; entry++) {
			// determine image type.
			if ((GameController.imageIds[(entry << 1) + 1] & kind) == 0)
				continue;
					
			int attempt;
			for (attempt=0; attempt<2 && !GameUtil.loadImage(GameController.imageIds[entry << 1], index, segment, elements); attempt++) {
				
			}
			
			// the failure message is built but not used.
			if (attempt >= 2) {
				new StringBuffer("OOM: failed to load image: ").append(GameController.imageIds[entry << 1]).toString();
				
				return true;
			}
			
			counter++;
		}
		
		// flag the current iteration.
		GameController.loadIndex = entry;
		
		// Once every pair has been visited, entry << 1 reaches the table length.
		if ((entry << 1) == total) {
			return true;
		} else {
			return false;
		}
	}

	public final static void loadAllImages(int kind) {
		loadAll(kind, null, null, 0);
	}
	
	public final static void loadAll(int kind, int[] index, int[] length, int elements) {
		// reset image iterator.
		resetLoadIndex();
		
		while (!loadNextImage(kind, index, length, elements));
	}
	
	// mask -1 applies flags 5 down to 0.
	public final static void applyImageFlags(int kind, int mask) {
		// required elements.
		int[] table = GameController.imageIds;
		
		// determine the size.
		final int total = table.length;
	
		// for each image.
		for (int entry = 0; (entry << 1) < total; entry++) {
			// determine image type.
			if ((table[(entry << 1) + 1] & kind) == 0)
				continue;
			
			final int image = table[entry << 1];
			
			// set image flag.
			if (mask == -1) {
				for (int flag=6; --flag>=0; ) {
					GameUtil.prepareVariant(image, flag);
				}
			} else {
				GameUtil.prepareVariant(image, mask);
			}
		}
	}
	
	// list layout: [0] count, [1] id, [2] cursor, [3] first shown, [4] rows shown, [5..] items.
	public final static void initList(short[] list, int id) {
		initListWithValue(list, id, -1);
	}
	
	public final static void initListWithValue(short[] list, int id, int value) {
		list[1] =
			(short)id;
		
		list[2] =
			list[3] =
				0;
		
		list[4] =
			(short)value;
		
		list[0] =
			0;
	}

	public final static void appendItem(short[] list, int value) {
		// target index.
		final int count = list[0];
		
		// There is no bounds check: the array needs 5 + count + 1 slots. A list of 6 holds a
		// single item.
		list[5 + count] = (short)value;
		
		// flag another item.
		list[0]++;
	}
	
	public final static boolean containsItem(short[] table, int value) {
		// get the table size.
		final int end = table[0] + 5;
		
		// for each table entry.
		for (int i=5 ; i<end ; i++) {
			if (value == table[i]) {
				return true;
			}
		}
		
		return false;
	}

	public final static void copyList(short[] list, short[] source) {
		// Only the header and the live items are copied, so the target must be at least 5 +
		// source[0] long.
		System.arraycopy(source, 0, list, 0, 5 + source[0]);
	}
	
	// keeps the cursor inside the shown rows.
	public final static void clampCursor(short[] list) {
		final short total = list[4];
		
		// A rows-shown value of 0 or less, such as the -1 set by initList, turns scrolling off.
		if (total <= 0)
			return;
		
		final short cursor = list[2];
		
		int startIndex = list[3];
		if (cursor < startIndex) {
			startIndex = cursor;
		} else {
			// The window is scrolled so the cursor becomes its last row. For example, with 4 rows
			// shown, first shown 0 and cursor 5, the first shown row becomes 5 - 4 + 1 = 2.
			if ((cursor-startIndex) >= total) {
				final int firstShown = cursor - total + 1;
				startIndex = 0 > firstShown ? 0 : firstShown;
			}
		}
		list[3] = (short)startIndex;
	}
	
	public final static boolean moveCursorVertical(short[] list) {
		// determine cursor pairs.
		final short size   = list[0],
					start  = list[2];
		
		// check key inputs.
		if (GameUtil.isKeyDown(32)) {
			// The cursor wraps both ways. For example, with 3 items the cursor moves up from 0 to
			// (0 + 3 - 1) % 3 = 2. The list must hold at least one item when a key is down, or the
			// modulo throws. If both keys are down they cancel out, and the method returns false.
			list[2] = (short)((start + size - 1) % size);
		}
		if (GameUtil.isKeyDown(64)) {
			list[2] = (short)((start + 1) % size);
		}
		
		// check cursor variance.
		if (list[2] != start) {
			clampCursor(list);
			
			return true;
		}
		
		return false;
	}
	
	public final static boolean moveCursorHorizontal(short[] list) {
		// determine cursor pairs.
		final short size   = list[0],
					start  = list[2];
		
		// check key inputs.
		if (GameUtil.isKeyDown(8)) {
			list[2] = (short)((start + size - 1) % size);
		}
		if (GameUtil.isKeyDown(16)) {
			list[2] = (short)((start + 1) % size);
		}
		
		// check cursor variance.
		if (list[2] != start) {
			clampCursor(list);
			
        	GameUtil.flushInput();
			
			return true;
		}
		
		return false;
	}
	
	public final static int getSlotCount() {
		return GameUtil.mainBuffer.length;
	}
	
	public final static void setSlotCount(int count) {
		GameUtil.mainBuffer.setLength(count);
	}
	
	public final static void initSlot(int idx) {
		slots[idx].setLength(1);
		slots[idx].setCharAt(0, GameUtil.colorTable[0]);
	}
	
	public final static int findSlotOf(int screenId) {
		final int total = GameUtil.colorTable.length;
		
		for (int i=0; i<total; i++) {
			final char ch = GameUtil.colorTable[i];
			// Returns the colour index of the character at screenId, or -1 if that character is
			// not in colorTable.
			if (GameUtil.mainBuffer.charAt(screenId) == ch) {
				return i;
			}
		}
		
		return -1;
	}
	
	public final static void setSlotValue(int slotId, int value) {
		// determine the color index.
		int idx = value % GameUtil.colorTable.length; 
		
		// fix negative indexes...
		if (idx < 0)
			idx = idx + GameUtil.colorTable.length;
		
		// grow the buffer if needed.
		if (slotId >= GameUtil.mainBuffer.length) {
			// Writing past the end grows the buffer first, so setCharAt stays in range.
			GameUtil.mainBuffer.setLength(slotId + 1);
		}
		
		// set the character.
		GameUtil.mainBuffer.setCharAt(slotId, GameUtil.colorTable[idx]);
	}
	
	public final static boolean isVibrateOn() {
		return vibrateOn;
	}
	
	public final static boolean isMusicOn() {
		return musicOn;
	}
	
	public final static boolean isHapticOn() {
		return hapticOn;
	}
	
	public final static int getRank() {
		return rank;
	}
	
	// how far the game has progressed, 0..100: the share of the goals (resource 88's bands, less
	// those flagged 0x4 alone, which are no goals) that are completed (countCompleted).
	public final static int progressPercent() {
		int total = 0;
		
		for (int i=0; i<worldState.getBandCount() && i<64; i++) {
			if (worldState.getFlagAt(i) != 0x4) {
				total++;
			}
		}
		
		if (total == 0) {
			return 0;
		}
		
		return countCompleted() * 100 / total;
	}
	
	// the game of the slot has ended (DailyRoutine.finishDay set ended): it is saved so, with its
	// progress bit FINISHED, and the main menu comes back.
	public final static void onFinished() {
		setProgressBit(FINISHED);
		saveWorld();
		GameUtil.setupScreen(1);
		GameUtil.setMode(1, 5);
	}
	
	// ---- a finished game in its slot.
	
	// the progress bit of a world whose game was finished.
	public final static int FINISHED = 0;
	
	// true when the world record of slot id has the progress bit FINISHED.
	public final static boolean isSlotFinished(int id) {
		byte[] data = GameUtil.readFile("sims3wtdat" + id);
		try {
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
			return in.readInt() == 100 && (in.readInt() & (1 << FINISHED)) != 0;
		} catch (Exception ex) {
			// no record.
			return false;
		}
	}
	
	// the current slot's world is loaded to be played: a finished one is played again, its goals
	// to be unlocked anew.
	public final static void playAgain() {
		if (worldState.ended) {
			resetUnlocks();
			clearPending();
		}
	}
	
	public final static void resetProgress() {
		// Pending bits and world progress are left untouched here.
		GameUtil.firstRun    = true;
		musicOn        = true;
		vibrateOn      = true;
		hapticOn       = true;
		unlockedLow    = unlockedHigh  = 0;
		rank           = 0;
		resetAllSlots();
	}
	
	/**
	 * Loads and set the settings data.
	 */
	public final static void loadSave() {
		// attempt to read the settings data.
		byte[] data =
			GameUtil.readFile("sims3wtset");
		
		if (data != null) {
			DataInputStream in = null;
			ByteArrayInputStream inb = null;
			
			try {
				// create a data input stream.
				in = new DataInputStream(inb = new ByteArrayInputStream(data));
				
				final int id = in.readInt();
				final int ver = in.readInt();
				
				// check the application id and version.
				if (id == 100 &&
					ver == 3) {
					// read application state.
					GameUtil.firstRun = in.readBoolean();
					musicOn         = in.readBoolean();
					vibrateOn       = in.readBoolean();
					hapticOn        = in.readBoolean();
					unlockedLow     = in.readLong();
					unlockedHigh    = in.readLong();
					rank            = in.readByte();
					
					for (int i = 0 ; i != 3 ; i++) {
						// a space ends the name.
						boolean isSpace = false;
						
						// get current slot.
						SdkString tag = slots[i];
						
						for (int j=0, k=0; j<8; j++) {
							// get the next character.
							final char ch = in.readChar();
							
							// A name ends at its first space. Names are stored space-padded, so a
							// name that contains a space is cut short when read back.
							if (ch == ' ') {
								isSpace = true;
							} else if (!isSpace) {
								// flag the length.
								tag.setLength(j + 1);
								
								// set the character.
								tag.setCharAt(k++, ch); 
							}
						}
						
						// With no space in the data, the name is all eight characters.
						if (!isSpace) tag.setLength(8);
						
						// get a done flag.
						slotDone[i] = in.readBoolean();
					}
				} else {
					// reset the settings data.
					resetProgress();
					
					// save the current settings data.
					saveSave();
				}
			} catch (Exception ex) {
				// reset the settings data.
				resetProgress();
				
				// save the current settings data.
				saveSave();
			}
			
			// properly close the data input stream.
			try {
				in.close();
				inb.close();
			} catch (Exception ex) {
				
			}
		} else {
			// reset the settings data.
			resetProgress();
			
			// save the current settings data.
			saveSave();
		}
	}

	/**
	 * Writes the settings data file.
	 * @return <code>true</code> if settings data was successfully saved.
	 */
	public final static boolean saveSave() {
		boolean failed = false;
		
		// get required elements.
		ByteArrayOutputStream outb = new ByteArrayOutputStream();
		DataOutputStream o = new DataOutputStream(outb);
				
		try {
			// write configuration file.
			o.writeInt(100);
			o.writeInt(3);
			o.writeBoolean(GameUtil.firstRun);
			o.writeBoolean(musicOn);
			o.writeBoolean(vibrateOn);
			o.writeBoolean(hapticOn);
			o.writeLong(unlockedLow);
			o.writeLong(unlockedHigh);
			// Only the low 8 bits are written, and readByte sign-extends them. A rank round-trips
			// only in -128..127.
			o.writeByte(rank);
			
			for (short i=0 ; i!=3 ; ++i) {
				SdkString tag = slots[i];
				
				// eight characters, padded with spaces.
				for (int k=0, kIdx=0; k!=8; ++k, ++kIdx) {
					char ch = ' ';
					
					if (k < tag.length) {
						ch = tag.charAt(kIdx);
					}
					
					o.writeChar(ch);
				}
				
				o.writeBoolean(slotDone[i]);
			}
		
			// write the data file.
			GameUtil.writeFile(outb.toByteArray(), "sims3wtset");
		} catch (Exception ex) {
			// failed to save?
			failed = true;
		}
		
		try {
			o.close();
			outb.close();
		} catch (Exception ex) {
			failed = true;
		}
		
		if (failed) {
			return false;
		}
		return true;
	}
	
	public final static void resetWorld() {
		// reset the progress flags.
		progressBits = 0;
		
		// clear pending unlocks.
		clearPending();
		
		// reset daily routine.
		worldState.resetAll();
		
		// reset the statistics.
		stats.loadPaths();
		
		// a new world starts at home, in the middle.
		subState = 0;
		subIndex = -1;
		mapId = mapWidth = 0;
	}
	
	public final static void loadWorld() {
		// read the current slot file.
		byte[] data =
			GameUtil.readFile("sims3wtdat" + currentSlot);
		
		if (data != null) { 
			// required elements.
			ByteArrayInputStream inb = null;
			DataInputStream in = null;
			
			try {
				inb = new ByteArrayInputStream(data);
				 in = new DataInputStream(inb);
				 
				 final int ver = in.readInt();
				 
				 if (ver == 100) {
					 progressBits = in.readInt();
					 
					 worldState.load(in);
					 
					 stats.readSlots(in);
					 
					 subState = 0;
					 subIndex = -1;
					 // the area and the building's code, when the record has them.
					 if (in.available() >= 2) {
						 subState = in.readByte();
						 subIndex = in.readByte();
					 }
				 } else {
					 resetWorld();
					 
					 saveWorld();
				 }
			} catch (Exception ex) {
				ex.toString();
				// reset the world data.
				resetWorld();
				
				// save the current world data.
				saveWorld();
			}
						
			// properly close the data input stream.
			try {
				in.close();
				inb.close();
			} catch (Exception ex) {
				
			}
		} else {
			// reset the world data.
			resetWorld();
			
			// save the current world data.
			saveWorld();
		}
	}
	
	public final static boolean saveWorld() {
		// merge the pending unlocks.
		unlockedLow  |= pendingLow;
		unlockedHigh |= pendingHigh;
		
		saveSave();
		
		boolean failed = false;
		
		// get required elements.
		ByteArrayOutputStream outb = new ByteArrayOutputStream();
		DataOutputStream o = new DataOutputStream(outb);
		
		try {
			// write world file.
			o.writeInt(100);
			o.writeInt(progressBits);
			
			worldState.save(o);
			
			stats.writeSlots(o);
			
			// the area the player is in and the code of the building he came out of.
			o.writeByte(subState);
			o.writeByte(subIndex);
			
			GameUtil.writeFile(outb.toByteArray(), "sims3wtdat" + currentSlot);
		} catch (Exception ex) {
			
			// failed to save?
			failed = true;
		}
		
		try {
			o.close();
			outb.close();
		} catch (Exception ex) {
			failed = true;
		}
		
		if (failed)
			return false;
		else
			return true;
	}
	
	// 69 means on, 70 off, -1 unknown option.
	public final static int optionToggleState(int state) {
		if (state == 61) {
			if (AudioPlayer.enabled) {
				return 69;
			} else {
				return 70;
			}
		} else if (state == 62) {
			if (GameUtil.firstRun) {
				return 69;
			} else {
				return 70;			
			}
		} else if (state == 63) { //music
			if (musicOn) {
				return 69;
			} else {
				return 70;
			}
		} else if (state == 64) { //vibrate
			if (vibrateOn) {
				return 69;
			} else {
				return 70;
			}
		} else if (state == 65) {
			if (hapticOn) {
				return 69;
			} else {
				return 70;
			}
		}
		
		return -1;
	}
	
	public final static int getCurrentSlot() {
		return currentSlot;
	}
	
	public final static void setCurrentSlot(int slot) {
		// determine the current slot.
		currentSlot = slot;
		
		// The world file is read only for a slot marked done. Otherwise the current world state is
		// kept.
		if (isCurrentSlotDone()) {
			loadWorld();
		}
	}
	
	public final static SdkString currentSlotObject() {
		return slots[currentSlot];
	}
	
	public final static SdkString getSlot(int id) {
		return slots[id];
	}
	
	public final static boolean isCurrentSlotDone() {
		return slotDone[currentSlot];
	}
	
	public final static boolean isSlotDone(int id) {
		return slotDone[id];
	}
	
	public final static void resetAllSlots() {
		for (int i = 0; i < 3; i++) {
			resetSlot(i);
		}
	}
	
	public final static void resetSlot(int id) {
		initSlot(id);
		slotDone[id] = false;
	}
	
	public final static void completeSlot() {
		// flag the current slot done.
		slotDone[currentSlot] = true;
		
		// clear the world progress.
		progressBits = 0;
		
		// save the settings.
		saveSave();
		
		// reset slot progress.
		worldState.resetAll();
		
		// save the progress to a file.
		saveWorld();
		
		// clear the front list.
		World.listFront = null;
	}	
	
	public final static void reloadWorld() {
		loadWorld();
		
		subState = 0;
	}
	
	public final static boolean isProgressBitSet(int tag) {
		// test the progression bit.
		if ((progressBits & (1 << tag)) != 0) {
			return true;
		}
		
		return false;
	}
	
	public final static void setProgressBit(int tag) {
		// An int shift uses only the low 5 bits of tag, so tag 32 sets the same bit as 0.
		progressBits |= 1 << tag;
	}
	
	public final static void resetUnlocks() {
		worldState.ended = false;
		
		unlockedLow = unlockedHigh = 0;
	}
	
	public final static void clearPending() {
		pendingLow = pendingHigh = 0;
	}
	
	public final static boolean isUnlocked(int index) {
		// A long shift uses only the low 6 bits of index, so index 64 tests the same bit as 0.
		if (((unlockedLow | pendingLow) & (1L << index)) != 0) {
			return true;
		}
		
		return false;
	}
	
	public final static void setPendingBit(int index) {
		pendingLow |= (1L << index);
	}
	
	public final static int countUnlocked() {		
		int count = 0;
		
		long bits = (unlockedLow | pendingLow);
		
		for (int i=0; i<64; i++) {
			// Counts the set bits in the unlocked and pending low words together. For example,
			// 0b1011 gives 3.
			count += ((bits >> i) & 1L);
		}
		
		return count;
	}
	
	public final static boolean isCompleted(int index) {
		if (((unlockedHigh | pendingHigh) & (1L << index)) != 0) {
			return true;
		}
		
		return false;
	}
	
	public final static void complete(int index) {
		setPendingBit(index);
		
		// A completed index is also marked unlocked.
		pendingHigh |= (1L << index);
	}
	
	public final static int countCompleted() {
		int count = 0;
		
		long bits = (unlockedHigh | pendingHigh);
		
		for (int i=0; i<64; i++) {
			count += ((bits >> i) & 1L);
		}
		
		return count;
	}
	
	public final static void flushRecords() {
		GameUtil.setDirtyAll(false);
	}
	
	public final static void initScreen(int id) {
		// check screen id.
		if (id == 0) {
			loadTables();
		} else if (id == 1) {
			stats = new DungeonLevel();
		} else if (id == 2) {
			worldState = new DailyRoutine();
			
			subState = 0;
			subIndex = -1;
			
			areaId = -1;
		}
	}
	
	/**
	 * subState is the area the player is in or goes to; setting it clears subIndex, the code of
	 * the building he came out of, to -1.
	 */
	public final static void setSubState(int id) {
		subState = id;
		subIndex = -1;
	}
	
	public final static int getSubState() {
		return subState;
	}
	
	public final static void setSubIndex(int id) {
		subIndex = id;
	}
	
	public final static int getSubIndex() {
		return subIndex;
	}
	
	public final static void enterArea(Unit2 area) {
		Unit self = World.getSelfPlayer();
		
		mapId = self.posX;
		mapWidth = self.posY;
		
		// With no area, only areaId is reset. The width and height keep their previous values.
		if (area != null) {
			areaWidth = area.posX;
			areaHeight = area.posY;
			areaId = area.slot;
		} else {
			areaId = -1;
		}
		
		subState = -1;
	}
	
	public final static int getMapId() {
		return mapId;
	}
	
	public final static int getMapWidth() {
		return mapWidth;
	}
	
	public final static int getAreaWidth() {
		return areaWidth;
	}
	
	public final static int getAreaHeight() {
		return areaHeight;
	}
	
	public final static int getAreaId() {
		return areaId;
	}
	
	public final static short pickRandomValue() {
		return GameUtil.pickTable[GameUtil.randomIndex()];
	}
	
	// reads resource 90: the table rows, then the image table.
	public final static void loadTables() {
		GameUtil.openResource(90);
		
		// row count.
		final byte rowCount = GameUtil.readByte();
		
		short[][] table = new short[rowCount][];
		
		// read each row.
		for (int i=0; i<rowCount; i++) {
			// entry count.
			byte entryCount = GameUtil.readByte();
			
			short[] row = new short[entryCount << 1];
			
			int index = 0;
						
			for (int j=0; j<entryCount; j++, index+=2) {
				final byte value = GameUtil.readByte();
				
				row[index]     = (short)value;
				// Only the first half of each pair comes from the resource. The second half is
				// drawn from the pick table.
				row[index + 1] = pickRandomValue();
			}
			
			table[i] = row;
		}
		
		// image count.
		final int count = GameUtil.readByte();
		int[] ids = new int[count << 1];
		
		int index = 0;
		
		for (int i=0; i<count; i++, index+=2) {
			// Image ids come from the pick table. Only the kind mask is read from the resource.
			ids[index]     = pickRandomValue();
			ids[index + 1] = GameUtil.readShort();
		}
		
		GameController.imageIds = ids;
		GameController.spriteTable  = table;
		
		GameController.spriteTable = GameUtil.trimShortRows(GameController.spriteTable);
	}
	
	public final static short[] getTableRow(int row) {
		return spriteTable[row];
	}
	
	public final static boolean isCharacterType(int value) {
		if (isVehicleType(value) || value == 8) {
			return true;
		}
		
		return false;
	}
	
	public final static boolean isVehicleType(int value) {
		if (value == 7 ||
			value == 6 ||
			value == 4 ||
			value == 5) {
			return true;
		}
		
		return false;
	}
	
	public final static short pickRandomShortL() {		
		// pick a value from the table.
		return GameUtil.tableA[GameUtil.randomIndex()];
	}
	
	public final static short pickRandomShortM() {	
		// pick a value from the table.
		return GameUtil.tableC[GameUtil.randomIndex()];
	}
	
	public final static short pickRandomShortR() {
		// pick a value from the table.
		return GameUtil.tableB[GameUtil.randomIndex()];
	}
	
	public final static int lookupTableValue(int value) {
		// The mask allows 0..15, but the table has 7 entries. The low four bits of value must be
		// 0..6, or the lookup throws.
		return lookup[value & 0xf];
	}
	
	public final static int toIndex(int value) {	
		switch (value) {
		case 81: return 0;
		case 82: return 1;
		case 84: return 2;
		case 85: return 3;
		}
		// Unknown values map to 0, the same as 81.
		return 0;
	}

	public final static int toMask(int value) {
		switch (value) {
		case 81: return 8;
		case 82: return 16;
		case 84: return 32;
		case 85: return 64;
		}
		return 0;
	}
	
	public final static int toDirectionMask(int value) {
		switch(value) {
		case 4: return 32;
		case 5: return 64;
		case 6: return 16;
		case 7: return 8;
		}
		
		return -1;
	}
	
	public final static int toDirectionIndex(int value) {
		switch(value) {
		case 4: return 2;
		case 5: return 3;
		case 6: return 1;
		case 7: return 0;
		case 8: return 4;
		} 
		
		return -1;
	}
	
	public final static int toButtonIndex(int value) {
		switch (value) {
		case 25: return 0;
		case 22: return 1;
		case 23: return 2;
		case 26: return 3;
		}
		
		return -1;
	}
	
	public final static void resetInput() {
		GameUtil.pendingIndex = -1;
		
		GameUtil.clearCache();
	}
}
