import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * The game object: the canvas, its main loop and all the state that the per-frame code in
 * BattleScene, Combat, GameUpdater and GameHelper reads and writes. Everything is drawn into one
 * offscreen screen image whose Graphics is graphics, so update code may draw at any time; paint
 * only shows that image.
 */
public class BattleState extends Canvas implements Runnable
{
	// Key indices read by isPressed: confirm, start (left soft key) and back (right soft key); the
	// plain indices are 3 up, 5 left, 6 down, 7 right and 9 the centre key '5'.
	static final int KEY_FIRE = 0;
	static final int KEY_START = 1;
	static final int KEY_OK = 2;

	static final int screenWidth = 240;
	static final int screenHeight = 320;
	static final int centerX = screenWidth / 2;
	// Centre line of the screen; also the step of the counter that runs the screen transitions.
	static final int centerY = screenHeight / 2;
	static final int maxRounds = 5;
	static final String versionName = "1.0";
	static final String[] characterNames = {"ryu", "chunli", "charlie", "ken", "sagat", "akuma"};
	static final int FRAME_MS = 62;

	// The one game object, for the static sound helpers.
	static BattleState instance;
	static boolean paused;
	static boolean fullRedraw;
	static boolean showOverlay;
	static boolean hudVisible;
	static boolean bannerShown;
	static boolean bonusShown;
	static boolean loadDone;
	static boolean clearPending;
	static boolean hideName;
	static boolean cursorShown;
	static boolean musicOn;
	static int flags;
	static int lockedModes;
	static int backgroundWidth;
	static int backgroundHeight;
	static int bannerY;
	static int cursorY;
	static int pageHeight;
	static int textHeight;
	static int loadStep;
	static int loadStepCount;
	static byte[] soundMissing;
	static int[] loadedOffsets;
	static int nextOffset;

	// The open resource bundle, kept by GameHelper's readers.
	static String bundleName;
	static InputStream bundleStream;
	static int byteCount;
	static int bytesRead;
	static short chunkCount;
	static int chunkIndex;
	static short[] chunkOffsets;
	static int[] chunkTable;
	static int lastByte;
	static int loaded;
	static short totalSize;
	static byte[][] resourceData;
	static Hashtable resourceIndex;
	static Hashtable resourceSizes;
	static String encoding = "UTF-8";
	static boolean useUtf8 = false;

	// Input: keys pressed since the last frame, keys pressed this frame, keys held down; the
	// same three for the fighting codes 0..11 that isFightKeyPressed and isFightKeyHeld read.
	private static int keysNew, keysNow, keysHeld;
	private static int fightNew, fightNow, fightHeld;
	// The last four key codes typed, for the cheat-screen sequence 1 3 7 9.
	private static int typed;
	private static final int CHEAT_KEYS = '1' << 24 | '3' << 16 | '7' << 8 | '9';
	private static boolean cheatTyped;
	private static boolean shownAgain;

	// The touch layer's shared state: axis swap, the on-screen menu key, the last letter tapped on
	// name entry and the swipe slider's size.
	static boolean flipped;
	static boolean menuRequested;
	static int pendingKey;
	static int tappedLetter;
	static int lastSelected;
	static long lastTapTime;
	static boolean letterTapped;
	static int sliderWidth;
	static int sliderHeight;
	private static final Random random = new Random();
	private static final Random aiRandom = new Random();

	// ---- per-fighter tables, chosen by name in BattleScene.getActionTable / getAiWeights /
	// getBoxType (the names of characterNames).

	// Box type of each module of a fighter sheet (tools/make_resources.py: 0 body, 1 fist,
	// 2 guard, 3 crouching body, 4 foot, 5 lying body). 0 can be hit, 1 and 4 hit, 2 blocks,
	// 3 is never hit. Every sheet has these six modules, so one table serves all.
	static final byte[] ryuBoxTypes = {0, 1, 2, 0, 4, 3};
	static final byte[] kenBoxTypes = ryuBoxTypes, chunliBoxTypes = ryuBoxTypes, charlieBoxTypes = ryuBoxTypes, akumaBoxTypes = ryuBoxTypes;

	// Fighter.actionInfo, one row per action 0..50: {state at the end (255 keeps it), next action,
	// loop mode (0 loop, 1 back and forth, 3 once then the next action), rate / 100, damage code}.
	// The Combat scripts of kinds 0, 3 and 5 share ryuTable (sagat, kind 4, has no specials).
	static final short[][] ryuTable = {
		{255, 0, 0, 100, 0}, {255, 1, 0, 100, 0}, {0, 0, 3, 160, 6}, {0, 0, 3, 130, 10}, {0, 0, 3, 100, 14},	// 0 stand, 1 walk, 2-4 punches
		{255, 5, 0, 100, 0}, {255, 6, 0, 60, 0}, {255, 7, 0, 60, 0}, {1, 5, 3, 200, 0}, {2, 20, 3, 200, 0},	// 5 crouch, 6 low guard, 7 guard, 8 crouch down, 9 jump
		{0, 0, 3, 200, 0}, {1, 5, 3, 160, 5}, {1, 5, 3, 130, 9}, {1, 5, 3, 100, 13}, {0, 0, 3, 150, 7},	// 10 stand up, 11-13 low punches, 14 kick
		{0, 0, 3, 120, 11}, {0, 0, 3, 90, 15}, {1, 5, 3, 150, 6}, {1, 5, 3, 120, 10}, {1, 5, 3, 90, 512},	// 15-16 kicks, 17-19 low kicks (19 sweeps)
		{255, 20, 0, 60, 0}, {255, 21, 0, 120, 7}, {255, 22, 0, 110, 11}, {255, 23, 0, 100, 14}, {255, 24, 0, 120, 8},	// 20 air, 21-26 air attacks
		{255, 25, 0, 110, 12}, {255, 26, 0, 100, 15}, {255, 27, 0, 100, 0}, {255, 28, 0, 100, 0}, {255, 29, 0, 80, 0},	// 27-28 hit, 29 thrown up
		{255, 30, 0, 0, 0}, {0, 0, 3, 80, 0}, {4, 33, 3, 200, 0}, {255, 33, 0, 250, 0}, {4, 20, 3, 200, 0},	// 30 down, 31 get up, 32-33 shot, 34 spin start
		{255, 35, 0, 200, 110}, {4, 37, 3, 200, 0}, {255, 37, 0, 200, 516}, {255, 38, 0, 150, 0}, {4, 40, 3, 200, 0},	// 35 spin, 36-38 rising blow, 39-40 fourth shot
		{255, 40, 0, 250, 0}, {255, 41, 0, 100, 0}, {255, 42, 0, 100, 0}, {255, 43, 0, 200, 0}, {255, 29, 3, 200, 0},	// 43 kind 1 shot, 44 bounce
		{255, 46, 3, 150, 0}, {255, 46, 0, 150, 18}, {0, 0, 3, 100, 0}, {255, 48, 0, 60, 0}, {255, 49, 0, 0, 0},	// 45-46 throw, 47 recover, 48 win, 49 out
		{255, 50, 0, 0, 0}};	// 50 lose
	static final short[][] kenTable = ryuTable, akumaTable = ryuTable;
	// Kind 1: ryuTable with action 33 hitting (the repeated kicks of 32-33 and 35).
	static final short[][] chunliTable = variant(ryuTable, 33, new short[][] {{255, 33, 0, 250, 108}});
	// Kind 2: ryuTable with action 32 looping until its shot and 33 a rising knock-down kick.
	static final short[][] charlieTable = variant(ryuTable, 32, new short[][] {{255, 32, 0, 200, 0}, {255, 33, 0, 200, 516}});

	// Fighter.aiWeights, one row per computer command 0..33: {range / 1000, posture (0 stand,
	// 1 crouch, 2 air), weight, opponent state that triples the weight (127 none)}. Rows 0..29
	// are the picks; 30 (walk) and 32 (jump) weigh the fallback move. 4, 16, 18, 21, 22, 24,
	// 25, 27, 28 and 29 start nothing, so they are never picked.
	static final byte[][] aiWeights = {
		{16, 0, 6, 127}, {16, 0, 5, 127}, {16, 0, 4, 127}, {17, 0, 5, 127}, {0, 0, 0, 127},	// 0-3 and 5 standing attacks
		{17, 0, 4, 127}, {16, 1, 4, 1}, {16, 1, 3, 1}, {16, 1, 3, 1}, {17, 1, 4, 1},	// 6-11 crouching attacks
		{17, 1, 3, 1}, {17, 1, 3, 0}, {30, 2, 3, 0}, {30, 2, 3, 0}, {30, 2, 3, 0},	// 12-15 and 17 air attacks
		{30, 2, 3, 0}, {0, 2, 0, 127}, {30, 2, 3, 0}, {0, 0, 0, 127}, {14, 0, 4, 0},	// 19 throw
		{127, 0, 4, 0}, {0, 0, 0, 127}, {0, 0, 0, 127}, {40, 0, 3, 127}, {0, 0, 0, 127},	// 20, 23 and 26 specials
		{0, 0, 0, 127}, {16, 0, 3, 2}, {0, 0, 0, 127}, {0, 0, 0, 127}, {0, 0, 0, 127},
		{127, 0, 20, 127}, {127, 0, 0, 127}, {127, 2, 6, 127}, {127, 2, 0, 127}};	// 30-31 walk, 32-33 jump
	static final byte[][] ryuAiWeights = aiWeights;

	GloftSTFI midlet;
	TouchKeyHandler touch;
	private Thread thread;
	private boolean running;
	private boolean suspended;
	private Image screenImage;
	private Image boardImage;
	Image backBuffer;
	Graphics graphics;
	Graphics offscreen;
	Graphics boardGraphics;
	Sprite[] sprites = new Sprite[29];
	Menu[] menus = new Menu[13];
	RecordStore store;

	Fighter player;
	Fighter opponent;
	TrackState[] slotsState = new TrackState[4];
	int currentSlot;
	byte[] candidates = new byte[64];

	String[] texts;
	String[] helpPages;
	String[] fighterLabels;
	String[] playerQuotes;
	String[] opponentQuotes;
	int[] scores = new int[5];
	char[][] names = new char[5][4];
	byte[] saveBuffer = new byte[63];
	boolean[] defeated = new boolean[6];
	// Slot 4 is no pick and no opponent: it only stands in the saved record as always beaten.
	boolean[] inRoster = {true, true, true, true, false, true};
	boolean[] saveFlags = new boolean[3];
	int[][] fighterFlags;
	int[] selected = new int[2];

	int screen;
	int menuId;
	int menuSel;
	int choice;
	int menuMode;
	int selection;
	int cursorPos;
	int blinkPhase;
	int blinkTimer;
	int blinkFrame = 1;
	int counter;
	int bonus;
	int bonusBase;
	int bonusHits;
	int hits;
	int roundCount;
	int result;
	int score;
	int scoreBackup;
	int totalScore;
	int points;
	int gameMode;
	int versusStage;
	int defeatedCount;
	int loadPhase;
	int queuedPhase = 5;
	int basePhase;
	int nextScreen;
	int loadingTip;
	int tick;
	int fontId = 0;
	int smallFont = 1;
	int timerFont = 0;
	int fontSize;
	int charWidth;
	int lineGap = 2;
	int viewX;
	int viewTop;
	int viewY;
	int viewWidth = screenWidth;
	int viewH = screenHeight;
	int viewHeight;
	int screenX;
	int arenaWidth = 256;
	int arenaUnits = 65536;
	int quoteHeight;
	int quoteIndex;
	int nameInputX;
	int nameInputY;
	int inputLatch;
	int bannerTimer;
	int hitPause;
	int cheatCount = 6;
	int cheatIndex;
	int forcedTarget = -1;
	int menuState;
	int pickSide;
	int pick;
	int stageChoice;
	int fighterCount = 6;
	int attackCycle;
	int aboutY = 40;
	int pageY = 170;
	int scrollMax;
	int scrollY;
	int baseId;
	long now;
	long stateTime;
	long frameTime = 64;
	long timer;
	long endTime;
	long comboBanner;
	long bonusBanner;
	long lastHitTime;
	long lastTick;
	long startTick;
	boolean menuOpen;
	boolean confirmPending;
	boolean fadeIn;
	boolean ready;
	boolean busy;
	boolean redraw;
	boolean needsRedraw2;
	boolean needsLayout;
	boolean showCursor;
	boolean pauseCombat;
	boolean countHits;
	boolean drawHighScore;
	boolean matchLost;
	boolean pendingContinue;
	boolean invincible;
	boolean oneHitKo;
	boolean noCharge;
	boolean noFight;
	boolean rankAchieved;
	boolean dirFlag;
	boolean attackToggle;
	// Cheats are open in this build: the key sequence of isCheatTyped is the only gate.
	boolean cheatsOpen = true;
	boolean exitRequested;
	boolean clearFlag;
	boolean confirmed;
	boolean partyOpen;
	boolean pendingStart;
	boolean inputLocked;
	boolean scrolling;
	boolean firstRun = true;
	boolean savedPaused;
	boolean paintPending;
	// Touch-build states with no counterpart here; they stay 0.
	int subState;
	int pressState;
	private byte softLeft = -1, softRight = -1;
	// Soft-key label ids 0..5 and the texts that name them.
	private static final int[] softKeyTexts = {86, 87, 88, 88, 22, 89};

	public BattleState(GloftSTFI midlet)
	{
		setFullScreenMode(true);
		instance = this;
		this.midlet = midlet;
		screenImage = Image.createImage(screenWidth, screenHeight);
		graphics = screenImage.getGraphics();
		backBuffer = Image.createImage(screenWidth, 40);
		offscreen = backBuffer.getGraphics();
		boardImage = Image.createImage(512, screenHeight);
		boardGraphics = boardImage.getGraphics();
		for(int i = 0; i < menus.length; i++)
		{
			menus[i] = new Menu();
			menus[i].items = new TextBuffer[9];
			for(int j = 0; j < 9; j++)
				menus[i].items[j] = new TextBuffer(this);
		}
		// The option menu has three entries, the help list seven and the text pages one each;
		// the main menu's size is set when its entries are made.
		menus[1].size = 3;
		menus[2].size = 7;
		for(int i = 3; i < menus.length; i++)
			menus[i].size = 1;
		for(int i = 0; i < 4; i++)
			slotsState[i] = new TrackState(this);
		player = new Fighter(this);
		opponent = new Fighter(this);
		player.opponent = opponent;
		opponent.opponent = player;
		lockedModes = (Unlocks.hasExtraMode() ? 0 : 1) + (Unlocks.hasBonusMode() ? 0 : 1);
		GameHelper.initBoard(this);
		GameHelper.initCursor(this);
		GameHelper.newGame(this);
		Combat.clearSlots(this);
		touch = new TouchKeyHandler(this);
	}

	// ---- life cycle (GloftSTFI) ----

	public void start()
	{
		running = true;
		thread = new Thread(this);
		thread.setDaemon(true);
		thread.start();
	}

	// The platform's pause: the loop idles and sound stops; a running fight opens its pause menu.
	public void pause()
	{
		suspended = true;
		paused = true;
		if(screen == 1153 && !menuOpen)
			keyPressed(-6);
	}

	public void resume()
	{
		suspended = false;
		shownAgain = true;
		fullRedraw = true;
	}

	public void destroy(boolean unconditional)
	{
		running = false;
	}

	// Ends the MIDlet: 'yes' on the exit confirmation (41) and Exit in the pause menu.
	void exitGame(boolean quit)
	{
		if(quit)
		{
			running = false;
			midlet.quitApp();
		}
	}

	public void run()
	{
		boot();
		while(running)
		{
			long start = System.currentTimeMillis();
			if(!suspended)
			{
				step();
				// A MIDlet that has quit gets no more repaints.
				if(!running)
					break;
				repaint();
				serviceRepaints();
			}
			long rest = FRAME_MS - (System.currentTimeMillis() - start);
			try
			{
				Thread.sleep(rest > 5 ? rest : 5);
			}
			catch(InterruptedException e) { }
		}
	}

	// First start: the text tables and the first font, then the sound question (40), which hands
	// over to the init and menu loaders and the title (52).
	void boot()
	{
		now = System.currentTimeMillis();
		int len = (charWidth + 1) * 10 + 10 + 20;
		Combat.drawPanel(this, centerX - len / 2, screenHeight - 35, len, fontSize + 10, true, 10);
		repaint();
		texts = GameHelper.loadStrings(this, 0);
		fighterLabels = GameHelper.loadStrings(this, 1);
		GameHelper.openBundle("/1");
		sprites[0] = loadSprite(1, 0, true);
		sprites[0].setLineHeight(14);
		sprites[0].setSpacing(1);
		// The touch layer's pad and buttons.
		GameHelper.openBundle("/13");
		sprites[25] = sprites[28] = loadSprite(6, 25, true);
		GameHelper.closeStream();
		fontSize = sprites[0].lineHeight();
		charWidth = FontMap.fontWidths[fontId];
		selection = 0;
		stateTime = now;
		changeScreen(40);
	}

	// One frame: time, input, then the code of the current phase (or one step of a queued load).
	void step()
	{
		long t = System.currentTimeMillis();
		frameTime = clamp((int)(t - now), 1, 200);
		now = t;
		tick++;
		synchronized(BattleState.class)
		{
			keysNow = keysNew;
			keysNew = 0;
			fightNow = fightNew;
			fightNew = 0;
		}
		// The touch layer's menu key opens the pause menu; a letter tapped on name entry is taken.
		if(menuRequested)
		{
			menuRequested = false;
			keysNow |= 1 << KEY_START;
		}
		if(letterTapped && screen == 51100 && result != 5)
		{
			letterTapped = false;
			names[result][cursorPos] = (char)tappedLetter;
		}
		if(typed == CHEAT_KEYS)
			cheatTyped = true;
		paused = suspended || menuOpen;
		if(hitPause > 0 && --hitPause == 0)
		{
			pauseCombat = false;
			player.superFreeze = false;
			opponent.superFreeze = false;
		}
		// A throw's freeze (endTime) lasts a third of a second.
		if(endTime != 0L && now - endTime > 330L)
			endTime = 0L;
		graphics.setClip(0, 0, screenWidth, screenHeight);
		if(queuedPhase != 5)
			BattleScene.advanceLoading(this);
		else
			switch(screen)
			{
			case 40:
				graphics.setColor(0);
				graphics.fillRect(0, 0, screenWidth, screenHeight);
				Combat.updateSoundPrompt(this);
				break;
			case 17:
			case 23:
			case 276:
			case 277:
				// A key press redraws the whole select screen, so that the label and the portrait
				// follow the cursor.
				if(isDirty())
					fullRedraw = true;
				GameHelper.handleInput(this);
				GameHelper.drawScreen(this, tick);
				break;
			case 18:
				select();
				break;
			case 55:
				chooseStage();
				break;
			case 24:
			case 25:
			case 35:
			case 36:
			case 41:
			case 49:
			case 50:
			case 51:
			case 52:
			case 54:
			case 777:
				GameUpdater.updateMenu(this);
				break;
			default:
				fight();
				break;
			}
		// In a fight a finger on the pad holds its key until it is lifted.
		if(screen == 1153 && !menuOpen)
		{
			if(TouchKeyHandler.touchMode == 1)
				TouchKeyHandler.onPointerDrag(TouchKeyHandler.pointerX, TouchKeyHandler.pointerY);
			else if(TouchKeyHandler.touchMode == 0)
				TouchKeyHandler.pointerX = TouchKeyHandler.pointerY = -333;
		}
		// A held touch region fires its key once the hold count has run down.
		if(TouchKeyHandler.holdPending)
			TouchKeyHandler.holdCounter--;
		touch.updateTouchInput();
		drawSoftKeys();
	}

	// Phase 18: the opponent is picked (a fresh run picks at random) and the fight loads.
	private void select()
	{
		if(menuState == 2)
		{
			GameHelper.chooseTarget(this);
			menuState = 1;
			fullRedraw = true;
		}
		GameHelper.drawScreen(this, tick);
		if(now - stateTime > 1500L)
			startMatch();
	}

	// Phase 55 (versus): left and right choose the stage, by the fighter whose stage it is (6 picks
	// one at random); confirm starts the fight and back returns to the second pick.
	private void chooseStage()
	{
		if(isPressed(5) || isPressed(7))
		{
			stageChoice = (stageChoice + (isPressed(5) ? 6 : 1)) % 7;
			fullRedraw = true;
		}
		if(isPressed(KEY_OK))
		{
			screen = 276;
			pickSide = 1;
			fullRedraw = true;
		} else
		if(isPressed(KEY_FIRE) || isPressed(9))
		{
			versusStage = stageChoice == 6 ? nextRandom() % 6 : stageChoice;
			startMatch();
			return;
		}
		GameHelper.drawScreen(this, tick);
	}

	private void startMatch()
	{
		scoreBackup = score;
		hits = 0;
		bonusHits = 0;
		changeScene((byte)2, 4103);
	}

	// The fight phases: the phase machine, the fighters' decisions and hits, then the picture.
	private void fight()
	{
		boolean consumed = BattleScene.updateBattle(this);
		boolean inFight = loadPhase == 2 && !menuOpen && queuedPhase == 5;
		if(inFight)
		{
			if(screen == 1153 && !consumed)
			{
				// actionDone holds for one decision only.
				player.actionDone = false;
				opponent.actionDone = false;
				if(inputLatch == 0)
					GameUpdater.updateFighter(this, player);
				GameUpdater.updateFighter(this, opponent);
			}
			hit(player, opponent);
			hit(opponent, player);
			GameHelper.checkProjectileHit(this, player, opponent);
			GameHelper.checkProjectileHit(this, opponent, player);
			Combat.faceOpponent(this, player, player.worldX > opponent.worldX);
			Combat.faceOpponent(this, opponent, opponent.worldX > player.worldX);
			Combat.clampToStage(this, player);
			Combat.clampToStage(this, opponent);
			// A combo ends a second after its last hit; two or more hits show the combo banner.
			if(countHits && now - lastHitTime > 1000L)
			{
				if(hits > 1)
					comboBanner = 30L;
				countHits = false;
				if(comboBanner == 0L)
				{
					hits = 0;
					bonusHits = 0;
				}
			}
		}
		if(queuedPhase != 5)
			return;
		if(!ready && counter >= 20 * centerY)
			ready = true;
		graphics.setColor(0);
		graphics.fillRect(0, 0, screenWidth, screenHeight);
		GameHelper.drawHud(this);
		if(loadPhase == 2)
		{
			Combat.projectToScreen(this, player);
			Combat.projectToScreen(this, opponent);
			Combat.drawShadow(this, player);
			Combat.drawShadow(this, opponent);
			Combat.drawPlayer(this, player);
			Combat.drawPlayer(this, opponent);
			if(inFight)
			{
				Combat.updateUnit(this, player);
				Combat.updateUnit(this, opponent);
			}
			Combat.drawEffects(this, player);
			Combat.drawEffects(this, opponent);
		}
		BattleScene.drawBattle(this);
		if(screen == 51100 && result != 5)
			drawNameEntry();
		// The pause menu is drawn only while hudVisible is set.
		if(menuOpen)
		{
			hudVisible = true;
			Combat.drawDialog(this, confirmPending ? 7 : 0);
			hudVisible = false;
		}
		drawTransition();
	}

	private void hit(Fighter f, Fighter g)
	{
		int[] data = new int[1], damage = new int[1], x = new int[1], y = new int[1];
		Combat.checkCollision(this, f, g, data, damage, x, y);
		Combat.applyHit(this, g, data[0], damage[0], x[0], y[0]);
	}

	// Phase 51100, the name entry for a new high score, over the ending picture: the score being
	// entered and the three letters, the one at cursorPos underlined. The mark stays lit: the
	// entry (BattleScene) resets blinkTimer and blinkPhase on every frame, so it never blinks.
	private void drawNameEntry()
	{
		drawText(texts[55], centerX, 20, (short)fontId, 32);
		drawText(texts[84] + " " + score, centerX, 45, (short)fontId, 32);
		for(int i = 0; i < 3; i++)
			drawText(String.valueOf(names[result][i]), centerX + 16 * (i - 1), 80, (short)fontId, 32);
		fillRect(centerX + 16 * (cursorPos - 1) - 5, 80 + fontSize, 10, 2, 0xffd800);
	}

	// The curtain of the counter-driven transitions: it closes over the screen while busy is
	// clear and opens while it is set.
	private void drawTransition()
	{
		if(ready || counter <= 0)
			return;
		int h = clampMax(counter / 20, centerY);
		if(busy)
			h = centerY - h;
		graphics.setColor(0);
		graphics.fillRect(0, 0, screenWidth, h);
		graphics.fillRect(0, screenHeight - h, screenWidth, h);
	}

	// The soft-key labels set by setSoftKeys, at the bottom corners.
	private void drawSoftKeys()
	{
		if(texts == null || sprites[0] == null || screen == 1153)
			return;
		int y = screenHeight - 2 - FontMap.fontHeights[0];
		if(softLeft >= 0)
			sprites[0].drawString(graphics, texts[softKeyTexts[softLeft]], 2, y, 16);
		if(softRight >= 0)
			sprites[0].drawString(graphics, texts[softKeyTexts[softRight]], screenWidth - 2, y, 64);
	}

	protected void paint(Graphics g)
	{
		g.drawImage(screenImage, 0, 0, Graphics.TOP | Graphics.LEFT);
	}

	protected void showNotify()
	{
		shownAgain = true;
		fullRedraw = true;
	}

	// ---- phases and loading ----

	void changeScreen(int p)
	{
		screen = p;
		fullRedraw = true;
	}

	// Queues a staged load: type 1 menus, 2 fight, 3 select, 4 init, 6 high-score board,
	// 9 promotion, 10 nothing; phase is entered when the previous scene has been freed.
	void changeScene(byte type, int p)
	{
		queuedPhase = type;
		basePhase = p;
		loadStep = 0;
		switch(type)
		{
		case 1: loadStepCount = 2; break;
		case 2: loadStepCount = 8; break;
		case 3: loadStepCount = 4; break;
		case 4: loadStepCount = 7; break;
		default: loadStepCount = 1; break;
		}
		menuOpen = false;
		fullRedraw = true;
	}

	void setSoftKeys(byte left, byte right)
	{
		softLeft = left;
		softRight = right;
	}

	Sprite loadSprite(int entry, int slot, boolean flag)
	{
		Sprite s = new Sprite(entry, flag);
		if(slot == 9)
			backgroundHeight = s.getHeight(0);
		return s;
	}

	static boolean isLoaded(int slot)
	{
		return instance.sprites[slot] != null && instance.sprites[slot].isLoaded();
	}

	// Called once the menu tables are built: the saved record fills them, but the answer to the
	// sound question stands.
	void loadMenus()
	{
		byte sound = menus[1].items[2].value;
		GameHelper.loadState(this);
		menus[1].items[2].value = sound;
		if(texts != null)
			GameHelper.initBoard(this);
	}

	void clearFighters()
	{
		player.actionInfo = null;
		player.aiWeights = null;
		opponent.actionInfo = null;
		opponent.aiWeights = null;
	}

	// Ends a screen's entry pass: the select entries (276, 277) go on as their grids (17, 23);
	// in the fight intro the finished picture is shown at once.
	void endEntryPass(boolean intro)
	{
		if(intro)
			repaint();
		else
			screen = screen == 276 ? 17 : screen == 277 ? 23 : screen;
	}

	void flush()
	{
		repaint();
	}

	// The match is won: the opponent's slot is cleared and progress saved.
	void winMatch()
	{
		defeated[opponent.kind] = true;
		fighterFlags[opponent.kind][2] = 1;
		defeatedCount = 0;
		for(int i = 0; i < 6; i++)
			if(defeated[i])
				defeatedCount++;
		GameHelper.saveState(this);
	}

	// A double KO that finishes the match for the player counts as a won match.
	void finishFighter(Fighter f)
	{
		if(f == player && gameMode != 1)
			winMatch();
	}

	// Options has a fourth entry, clearing the saved data (49), except when opened from a fight.
	boolean hasExtraMenu()
	{
		return !pendingContinue;
	}

	// ---- sound ----

	// Loads the given block of "/2" into the given sound slot (the fighters' voices, slots 25..32).
	static void loadVoice(int slot, int block)
	{
		GameHelper.openBundle("/2");
		byte[] data = GameHelper.readBlock(block);
		GameHelper.closeStream();
		soundMissing[slot] = (byte)(data.length < 20 ? 1 : 0);
		if(soundMissing[slot] == 0)
		{
			loadedOffsets[slot] = nextOffset;
			SoundManager.loadSound(data, loadedOffsets[slot], slot);
		}
	}

	void releaseVoices()
	{
		for(int i = 25; i < 33; i++)
		{
			soundMissing[i] = 1;
			SoundManager.releaseSound(i);
		}
	}

	// Leaving a scene stops the sound it may still be playing.
	void stopSound(int id)
	{
		if(!isSoundMissing(id) && SoundManager.isChannelPlaying(0))
			SoundManager.stopChannel(0);
	}

	static boolean isSoundMissing(int id)
	{
		return soundMissing == null || soundMissing[id] != 0;
	}

	static void playClick()
	{
		GameHelper.playEffect(instance, 5);
	}

	static void playTone(int length)
	{
		GameHelper.playEffect(instance, 6);
	}

	// Before a special move: 1 plays the fighter's shot voice, 2 its other voice.
	void playVoice(Fighter f, int kind)
	{
		GameHelper.playEffect(this, (f == player ? 25 : 29) + kind - 1);
	}

	// ---- score ----

	void addBonus(int n)
	{
		score = clampMax(score + n, 99999);
		totalScore += n;
	}

	// The camera keeps the middle of the two fighters at the centre of the screen.
	void updateCamera(Fighter f)
	{
		if(arenaWidth <= screenWidth || (screen & 0x2000) != 0)
			return;
		int mid = (player.screenX + opponent.screenX + FighterData.spriteWidth[player.kind]) >> 1;
		screenX = clamp(centerX - mid, screenWidth - arenaWidth, 0);
	}

	// ---- input ----

	public void keyPressed(int code)
	{
		synchronized(BattleState.class)
		{
			press(code);
		}
	}

	private void press(int code)
	{

		int i = keyIndex(code);
		if(i >= 0)
		{
			keysNew |= 1 << i;
			keysHeld |= 1 << i;
		}
		int f = fightCode(code);
		if(f >= 0)
		{
			fightNew |= 1 << f;
			fightHeld |= 1 << f;
			currentSlot = (currentSlot + 1) & 3;
			slotsState[currentSlot].fightKey = f;
			slotsState[currentSlot].counter++;
			slotsState[currentSlot].time = System.currentTimeMillis();
			if(f >= 6 && f <= 8)
				attackCycle = (attackCycle + 1) % 3;
		}
		typed = typed << 8 | (code & 0xff);
	}

	public void keyReleased(int code)
	{
		int i = keyIndex(code);
		if(i >= 0)
			keysHeld &= ~(1 << i);
		int f = fightCode(code);
		if(f >= 0)
			fightHeld &= ~(1 << f);
	}

	private int keyIndex(int code)
	{
		switch(code)
		{
		case -6: return KEY_START;
		case -7: return KEY_OK;
		case KEY_NUM5: return 9;
		case KEY_NUM2: return 3;
		case KEY_NUM4: return 5;
		case KEY_NUM6: return 7;
		case KEY_NUM8: return 6;
		}
		int action = 0;
		try
		{
			action = getGameAction(code);
		}
		catch(Exception e) { }
		switch(action)
		{
		case UP: return 3;
		case DOWN: return 6;
		case LEFT: return 5;
		case RIGHT: return 7;
		case FIRE: return KEY_FIRE;
		}
		return -1;
	}

	// Fighting codes: 0 left, 1 right, 2 up, 3 down, 4 up-left, 5 up-right, 6..8 attacks,
	// 9..11 the special keys.
	private int fightCode(int code)
	{
		switch(code)
		{
		case KEY_NUM4: return 0;
		case KEY_NUM6: return 1;
		case KEY_NUM2: return 2;
		case KEY_NUM8: return 3;
		case KEY_NUM1: return 4;
		case KEY_NUM3: return 5;
		case KEY_NUM7: return 6;
		case KEY_NUM5: return 7;
		case KEY_NUM9: return 8;
		case KEY_STAR: return 9;
		case KEY_NUM0: return 10;
		case KEY_POUND: return 11;
		}
		int i = keyIndex(code);
		return i == 5 ? 0 : i == 7 ? 1 : i == 3 ? 2 : i == 6 ? 3 : i == KEY_FIRE ? 7 : -1;
	}

	static boolean isPressed(int i)
	{
		return (keysNow & 1 << i) != 0;
	}

	static void resetInput()
	{
		keysNow = 0;
		keysNew = 0;
		fightNow = 0;
		fightNew = 0;
	}

	// A fighting key pressed this frame.
	boolean isFightKeyPressed(int code)
	{
		return (fightNow & 1 << code) != 0;
	}

	// A fighting key held down.
	boolean isFightKeyHeld(int code)
	{
		return (fightHeld & 1 << code) != 0;
	}

	// The input still held that started the fighter's move keeps it in the air.
	boolean isMoveKeyHeld(int code)
	{
		return code >= 0 && code < 12 && isFightKeyHeld(code);
	}

	// Matches the last inputs against up to four codes (127 = unused), oldest first, all within
	// window ms; facing 1 mirrors left and right.
	boolean checkInput(byte c0, byte c1, byte c2, byte c3, int facing, int unused, int window)
	{
		byte[] codes = {c0, c1, c2, c3};
		int n = 0;
		while(n < 4 && codes[n] != 127)
			n++;
		for(int k = 0; k < n; k++)
		{
			TrackState s = slotsState[(currentSlot - (n - 1 - k)) & 3];
			int want = codes[k];
			if(facing == 1 && want >= 0 && want <= 5 && want != 2 && want != 3)
				want ^= 1;
			if(s.fightKey != want || System.currentTimeMillis() - s.time > window)
				return false;
		}
		return n > 0;
	}

	// The screen must be drawn again: a key was pressed this frame, or it was shown again.
	static boolean isDirty()
	{
		boolean d = shownAgain || keysNow != 0;
		shownAgain = false;
		return d;
	}

	// The cheat screen is asked for by typing 1 3 7 9.
	static boolean isCheatTyped()
	{
		boolean c = cheatTyped;
		if(c)
		{
			cheatTyped = false;
			typed = 0;
		}
		return c;
	}

	static boolean touchActive()
	{
		return TouchKeyHandler.touchMode == 1 || TouchKeyHandler.touchMode == 2;
	}

	public void pointerPressed(int x, int y)
	{
		TouchKeyHandler.onPointerPress(x, y);
	}

	public void pointerDragged(int x, int y)
	{
		TouchKeyHandler.onPointerDrag(x, y);
	}

	public void pointerReleased(int x, int y)
	{
		TouchKeyHandler.onPointerRelease(x, y);
	}

	// ---- drawing ----

	void setColor(int r, int g, int b, boolean fill)
	{
		graphics.setColor(r, g, b);
	}

	void setColor(int rgb, boolean fill)
	{
		graphics.setColor(rgb);
	}

	void fillRect(int x, int y, int w, int h)
	{
		graphics.fillRect(x, y, w, h);
	}

	void fillRect(int x, int y, int w, int h, int rgb)
	{
		graphics.setColor(rgb);
		graphics.fillRect(x, y, w, h);
	}

	void drawLine(int x1, int y1, int x2, int y2)
	{
		graphics.drawLine(x1, y1, x2, y2);
	}

	void drawImage(Image img, int x, int y)
	{
		graphics.drawImage(img, x, y, Graphics.TOP | Graphics.LEFT);
	}

	// The stage picture rendered into the board image.
	void drawScreenBase(int id, int x, int y)
	{
		graphics.drawImage(boardImage, x, y, Graphics.TOP | Graphics.LEFT);
	}

	// A health bar of the given length inside the bar frame.
	void drawBar(int x, int y, int len, int h)
	{
		graphics.setColor(0xffd800);
		graphics.fillRect(x, y + 14, len, h / 3);
	}

	void drawPanel(int x, int y, int w, int h)
	{
		Combat.drawPanel(this, x, y, w, h, true, 0);
	}

	void drawText(String s, int x, int y, short font, int anchor)
	{
		sprites[FontMap.fontIndex[font]].drawString(graphics, s, x, y, anchor);
	}

	int measureText(String s, short font, int anchor)
	{
		return sprites[FontMap.fontIndex[font]].stringWidth(s);
	}

	void setClip(int x, int y, int w, int h)
	{
		graphics.setClip(x, y, w, h);
	}

	void restoreClip()
	{
		graphics.setClip(0, 0, screenWidth, screenHeight);
	}

	// A copy of table with the rows from first on replaced.
	private static short[][] variant(short[][] table, int first, short[][] rows)
	{
		short[][] t = new short[table.length][];
		System.arraycopy(table, 0, t, 0, table.length);
		System.arraycopy(rows, 0, t, first, rows.length);
		return t;
	}

	// ---- helpers ----

	// 0..255, the range the callers' thresholds are set for.
	int nextRandom()
	{
		return random.nextInt() & 0xff;
	}

	int nextRandomInt()
	{
		return aiRandom.nextInt() & 0x7fffffff;
	}

	static int abs(int v)
	{
		return v < 0 ? -v : v;
	}

	static int clamp(int v, int lo, int hi)
	{
		return v < lo ? lo : v > hi ? hi : v;
	}

	static int clampMin(int v, int min)
	{
		return v < min ? min : v;
	}

	static int clampMax(int v, int max)
	{
		return v > max ? max : v;
	}

	// World units to pixels (256 to the pixel).
	static int scaled(int v)
	{
		return v >> 8;
	}

	static void copyChars(char[] dst, char[] src)
	{
		System.arraycopy(src, 0, dst, 0, Math.min(dst.length, src.length));
	}

	static void copyString(char[] dst, String s)
	{
		int n = Math.min(dst.length, s.length());
		s.getChars(0, n, dst, 0);
		for(int i = n; i < dst.length; i++)
			dst[i] = 0;
	}
}
