/*
 * Runs a whole game on one full-screen canvas. A thread loop in run repaints about every
 * frameDelay milliseconds; each paint polls one queued key snapshot, dispatches on screenId to
 * draw one screen and handle its transitions, then advances tick. Almost all state is static and
 * shared by every method, so screens change by setting nextScreen or screenId and resetting tick,
 * and fades, panel animations and staged asset loads are paced by counting tick. During play,
 * updateGame moves balls kept in a doubly linked list over fixed arrays, then drawGame depth-sorts
 * and draws them. Card progress, awards and best results are kept in one record of a record store.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable, GameListener {
  /**
   * Selects which branch of paint runs each frame: -1 is the logo screen set by loadAssets, 111 to
   * 121 are in-level screens, and 129 is the level loader.
   */
  public static int screenId;
  /**
   * Either 14 or 15, set from the game menu; it also serves as the map screen id, and 15 is the
   * mode in which updateCardStats keeps best results.
   */
  public static int gameMode;
  /**
   * Frame counter, incremented at the end of paint on every screen except 112; transitions, fades
   * and staged loads compare against it, and screen changes reset it to 0 or -1.
   */
  public static int tick;
  /**
   * Reset to 0 in updateGame just before cubeCurrent.update(); drawGame shows the blinking side
   * warning whenever it is above 4, blinking faster above 5.
   */
  public static int maxLoaded;
  /**
   * When positive, drawGame paints ring minLoaded - 1 into the board texture in the second ring
   * colour.
   */
  public static int minLoaded;
  public static int prevMinLoaded;
  public static int rollSpeed;
  /**
   * A ball spawns on each play-screen tick that is a multiple of this value; startLevel sets it
   * from levelSpawnIntervals.
   */
  public static int spawnInterval;
  public static CompressedSprite ballAnim;
  public static CompressedSprite introAnim;
  public static CompressedSprite helperAnim;
  public static FrameAnimation tutorialAnim;
  /**
   * Fixed pool of 100 balls indexed by pool slot; live entries are chained through prevLinks and
   * nextLinks from headIndex to tailIndex.
   */
  public static Token[] balls;
  public static int scoreTotal;
  /**
   * popBall adds one per popped ball, and addScore turns the current value into points on every
   * update.
   */
  public static int comboCount;
  /**
   * Counts particles that reached counterRect; a type 2 card is won once it reaches targetCount.
   */
  public static int clearedCount;
  public static int targetCount;
  public static int ballsPopped;
  public static int spawnCounter;
  /**
   * Points shown floating over the field by drawTopBar; cleared 36 frames after lastPointTick.
   */
  public static int pendingPoints;
  public static int lastPointTick;
  /**
   * Rewritten by drawTimerDigits every drawn frame; updateLevelState ends timed cards when it
   * drops to 0 or below.
   */
  public static int remainingMs;
  /**
   * One ellipse per slot as left, top, right, bottom; startLevel builds them as rings growing
   * outward from a common centre.
   */
  public static int[][] slotBounds;
  public static int bombs;
  public static int ballTypes;
  public static int maxBombs;
  /**
   * Frames counted toward the next bomb; -1 stops the counting, and it resets to 0 each time a
   * bomb is added.
   */
  public static int bombTimer;
  public static int bombInterval;
  /**
   * Set to 8 when a bomb is added and stepped each frame by drawTopBar.
   */
  public static int pulseCount = -1;
  public static int matchRun;
  /**
   * Five awards: bits 8 to 15 hold the text index of the award name (12 + index) and the low byte
   * marks it unlocked; only the low byte is saved.
   */
  public static int[] awards;
  /**
   * Menus are arrays of text indices; handleInput acts on the index under selection, and the
   * more-games variant adds entry 5.
   */
  public static final int[] mainMenu = {1, 2, 3, 4, 6, 7};
  public static final int[] mainMenuMoreGames = {1, 2, 3, 4, 5, 6, 7};
  public static final int[] gameMenu = {8, 9, 10, 11};
  /**
   * Starts as five entries of 17; paint case 8 overwrites each unlocked award's entry in this same
   * array with its name index.
   */
  public static final int[] awardsMenu = {17, 17, 17, 17, 17};
  /**
   * Entry 1 is overwritten with 19 or 23 by changeScreen(112) and by the pause branch of
   * handleInput, so its content follows the sound setting.
   */
  public static final int[] pauseMenu = {18, 23, 20, 21};
  public static final int[] musicOnMenu = {19, 11};
  public static final int[] musicOffMenu = {23, 11};
  public static final int[] exitMenu = {11, 22};
  public static Image[] numberImages = new Image[20];
  public static Image[] spriteImages = new Image[25];
  public static Image[] arrowImages = new Image[4];
  /**
   * Ring buffer of 50 particles; spawnIndex is the next entry to overwrite, wrapping from 49 back
   * to 0.
   */
  public static HomingShot[] particles;
  public static int spawnIndex;
  /**
   * Rectangle passed to HomingShot.isInside in updateGame; a particle for which it holds is
   * removed and counted in clearedCount.
   */
  public static final int[] counterRect = {0, 260, 10, 320};
  public static int[] counterPos = {-5, 285};
  /**
   * When set, drawGame redraws the rings into textureImage and rebuilds textureRgb, and updateGame
   * refreshes slotColors from slotBalls.
   */
  public static boolean textureDirty;
  public static int[] slotColors;
  /**
   * Ball held by each ring slot; popBall closes the gap by shifting later entries down toward
   * index 0.
   */
  public static Token[] slotBalls;
  public static int slotCount;
  public static int hitCount;
  public static int bonusIndex;
  /**
   * Vertical offset of the scroller text: 5 at the top, down to -(contentHeight - 145) at the
   * bottom.
   */
  public static int scrollOffset;
  public static boolean stageLost;
  public static boolean stageWon;
  public static int[] currentMenu;
  /**
   * Shared counter: during play it cycles 0 to 6 for the side warning, and on the tutorial screen
   * it counts pages; resetState zeroes it.
   */
  public static int blinkPhase;
  public static FrameAnimation cupAnim;
  private static ResourceStrings langLoader = new ResourceStrings();
  public static BitmapFont smallFont;
  public static BitmapFont menuFont;
  public static BitmapFont timeFont;
  public static BitmapFont smallPFont;
  public static String[] texts;
  public static String assetPrefix = "";
  /**
   * Key masks checked one per step on screen 111 through cheatStep: two pound-key masks then two
   * star-key masks, per keyToMask.
   */
  public final int[] cheatKeys = {32768, 32768, 16384, 16384};
  /**
   * Per-level tables indexed by the level number held in a card's entry 5, 0 to 14; levelLengths
   * is in seconds and startLevel multiplies it by 1000.
   */
  public static final int[] levelRollSpeeds = {5, 3, 3, 6, 3, 6, 5, 4, 3, 6, 4, 4, 6, 3, 3};
  public static final int[] levelSpawnIntervals = {24, 36, 30, 18, 18, 15, 18, 18, 15, 12, 15, 12, 12, 15, 12};
  public static final int[] levelBallTypes = {5, 5, 5, 6, 6, 6, 6, 6, 5, 6, 6, 6, 5, 6, 5};
  public static final int[] levelBombIntervals = {100, 200, 150, 150, 150, 100, 200, 150, 150, 150, 200, 150, 200, 100, 100};
  public static final int[] levelStartBombs = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
  public static final int[] levelMatchLengths = {3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3};
  public static final int[] levelLengths = {180, 240, 180, 240, 180, 240, 180, 180, 180, 240, 180, 180, 240, 180, 180};
  public static final int[] levelTargets = {90, 90, 90, 90, 90, 90, 90, 90, 90, 90, 90, 90, 90, 90, 90};
  public static Graphics gfx;
  public static Graphics textureGfx;
  public static DirectGraphics directGfx;
  /**
   * Position within cheatKeys; any non-matching key press on screen 111 returns it to 0.
   */
  public static int cheatStep = 0;
  // Holds the tick saved on pause and the index of the award unlocked after a level.
  public static int savedTick;
  /**
   * Set by updateCardStats when a mode 15 run beats the card's best; the result screen then shows
   * the record stamp.
   */
  public static boolean newRecord;
  /**
   * Becomes true on the first confirm on the result screen, which triggers the shake and the stamp
   * image.
   */
  public static boolean stampShown;
  public static int prevScreen;
  /**
   * Pending target screen, -1 for none; the panel screens 113, 114 and 118 also use -3 and -4 as
   * their opening and closing phases.
   */
  public static int nextScreen = -1;
  /**
   * A 20 by 15 grid of 16-pixel cells covering the 240 x 320 screen; each level is the side of the
   * black square drawn in that cell, from 0 to 16.
   */
  public static int[][] fillLevels = null;
  public static boolean[][] fillMask = null;
  /**
   * Lowest free pool slot after each spawn, or -1 when all 100 slots are in use.
   */
  public static int freeSlot;
  /**
   * The list is empty when headIndex is 0 and tailIndex is -1, which is what clearBalls and
   * popBall leave.
   */
  public static int headIndex;
  public static int tailIndex;
  public static int[] prevLinks;
  public static int[] nextLinks;
  /**
   * 1 for a pool slot holding a live ball, -1 for a free one.
   */
  public static int[] slotUsed;
  /**
   * Singly linked draw order built by sortBalls, ascending by depth, starting at sortHead and
   * ending at -1.
   */
  private static int[] sortLinks;
  private static int sortHead;
  public static Image backdropImage;
  public static Image ballImage;
  public static Image topBarImage;
  public static Image midBallImage;
  public static Image menuBackground;
  public static Image logoImage;
  public static Image titleBackground;
  public static Image sideImage;
  public static Image lightImage;
  public static Image bombEffectImage;
  public static Image textureImage;
  public static int[] textureRgb;
  public static Image ballBombImage;
  public static boolean skipLoad = false;
  /**
   * Five queued upcoming balls: spawnBall takes the entry at spawnSlot, refills it randomly and
   * moves spawnSlot on cyclically.
   */
  public static int[] spawnTypes = {0, 1, 2, 3, 4};
  public static int[] spawnLanes = {0, 0, 4, 3, 2};
  public static int spawnSlot;
  /**
   * "0" when the application property is missing, empty or "-1"; any other value selects the main
   * menu that includes entry 5.
   */
  public static String appUrlProperty;
  /**
   * Index of the last started track in musicPlayers, -1 before any track has started.
   */
  public static int musicIndex = -1;
  public static Player[] musicPlayers;
  public static int musicRestart;
  public static boolean shaking;
  /**
   * Shake offset in pixels, decremented each frame until 0, after which shaking is cleared;
   * shakeAxis 0 shakes horizontally and 1 vertically.
   */
  public static int shakeAmount;
  public static int shakeAxis;
  /**
   * 15 cards at 6 bytes each take 90 bytes, plus 5 award bytes and 4 bytes of recordsSet, so 99 of
   * the 100 bytes are used.
   */
  public static byte[] saveBuffer = new byte[100];
  public static int recordsSet;
  /**
   * Clip rectangles for the four neighbour faces and the current face in drawCubeHighlight;
   * flipDir 1 picks this table, 0 clipCenter and -1 clipShiftLeft.
   */
  public static final int[][] clipShiftRight = {{68, 177, 58, 49}, {126, 108, 49, 60}, {68, 108, 42, 69}, {123, 168, 52, 58}, {110, 108, 16, 56}};
  public static final int[][] clipCenter = {{68, 170, 49, 56}, {130, 108, 45, 69}, {68, 108, 48, 62}, {117, 177, 58, 49}, {116, 108, 14, 54}};
  public static final int[][] clipShiftLeft = {{68, 168, 48, 58}, {124, 108, 51, 69}, {68, 108, 56, 60}, {116, 177, 59, 49}, {0, 57, 50, 57}};
  public static Random rng = new Random();
  /**
   * Per-item menu animation state, sized for up to 10 items: phase counter, position and highlight
   * frame 0 to 6.
   */
  public static int[] menuPhase;
  public static int[] menuY;
  public static int[] menuX;
  public static int[] menuHighlight;
  public static int[] menuBaseY;
  public static boolean soundOn;
  /**
   * Transition mode last started by setScreenState, passed to animateMenu each frame.
   */
  public static int menuTransition;
  /**
   * False while animateMenu plays a transition; setScreenState does nothing until it is true
   * again.
   */
  public static boolean menuReady = true;
  public static int selection;
  public static int prevSelection;
  /**
   * Set when the pause came from the tutorial screen 120, so resuming returns there instead of to
   * play.
   */
  public static boolean resumeLevel = false;
  public static int screenHeight = 320;
  public static int panelY = 252;
  public static int panelHeight = 41;
  public static int hintX = 220;
  public static int hintY = 320;
  /**
   * Message shown by drawHud: textIndex picks the text, textChars is how much of it is revealed,
   * and dynamicText is the editable copy used on the map screens.
   */
  public static int textIndex;
  public static int textPhase;
  public static int textChars;
  public static String dynamicText;
  public static int scrollX;
  /**
   * Frame of the counter flash animation, 0 to 2 while it plays; 3 means idle.
   */
  public static int counterFlash = 3;
  /**
   * Current and target pan of the level map; drawLevelMap moves the current pan 20 pixels per
   * frame toward the target.
   */
  public static int panX = 0;
  public static int panY = 97;
  public static int targetPanX;
  public static int targetPanY = 97;
  /**
   * Eight rows of cards, eight ints each: 0 x, 1 y, 2 card type 1 to 3, 3 state (0 playable, 1 not
   * yet playable, 2 completed), 5 level index, 6 best result, 7 record count.
   */
  public static int[][][] levelGrid = new int[8][][];
  /**
   * Per card, five packed links (row << 8 | column) to the cards it unlocks when won; a nonzero
   * entry also makes drawLevelMap draw a connector.
   */
  public static int[][][] cardLinks;
  public static int cardTotal;
  /**
   * Selected card packed as row << 8 | column, e.g. 0x201 is row 2, column 1; readers mask the
   * column with 15 or 255.
   */
  public static int cursorCard;
  /**
   * elapsedMs grows by real time between frames on screen 111 only; lastTimestampMs is the base
   * for the next increment.
   */
  public static long elapsedMs;
  public static long lastTimestampMs;
  public static int levelLengthMs;
  public static int flipFrames;
  /**
   * Six cube faces; cubeCurrent is the face in front and each face lists its four neighbours,
   * which rotateCube reorders.
   */
  public static Lane[] cubeFaces;
  public static Lane cubeCurrent;
  /**
   * Direction of the last cube rotation for drawCubeHighlight, which resets it to 0 after drawing.
   */
  public static int flipDir;
  /**
   * keysHeld is the mask snapshot for this frame and keysPressed the keys newly down in it;
   * keysTapped holds a key pressed twice within 4 frames.
   */
  public static int keysHeld;
  public static int keysPressed;
  public static int keysTapped;
  /**
   * Last pressed mask and the frames since it, used by pollKeys to detect a second press.
   */
  public static int keyCandidate;
  public static int keyRepeat;
  /**
   * Live mask of keys currently down, maintained by keyPressed and keyReleased on the event
   * thread.
   */
  public static int keyMask;
  /**
   * Ring buffer of mask snapshots between the key callbacks and pollKeys; queueWrite == queueRead
   * means empty.
   */
  private static int[] keyQueue = new int[6];
  private static int queueWrite;
  private static int queueRead;
  /**
   * Target frame time in milliseconds for the run loop; 80 gives about 12.5 frames per second.
   */
  public static int frameDelay = 80;
  /**
   * Ends the run loop when true, after which quitApp is called.
   */
  public static boolean quitRequested;
  public static long frameStart;

  public GameCanvas() {
    setFullScreenMode(true);
  }

  /**
   * Loads what the logo screen needs, then level data, music, texts and fonts, and sets screenId
   * to -1 so paint shows the logo; paint reads logoImage, texts and the fonts, so this must run
   * before the first paint.
   */
  public static void loadAssets() {
    try {
      logoImage = Image.createImage(assetPrefix + "/logo.png");
      spriteImages[6] = Image.createImage(assetPrefix + "/load1.png");
      spriteImages[7] = Image.createImage(assetPrefix + "/load2.png");
      loadUrlProperty();
      initLevelGrid();
      loadMusic();
      awards = new int[5];

      for (int idx = 0; idx < 5; ++idx) {
        // Operator precedence makes this (12 + idx) << 8: each award keeps its name text index in
        // the second byte and starts with low byte 0, locked.
        awards[idx] = 12 + idx << 8;
      }
    } catch (IOException ex) {
      ex.printStackTrace();
    }

    menuHighlight = new int[10];
    menuPhase = new int[10];
    menuY = new int[10];
    menuX = new int[10];
    randomInt(0, 200);
    randomInt(0, 200);
    randomInt(0, 280);
    randomInt(0, 280);
    bombs = 0;
    rollSpeed = 3;
    spawnInterval = 30;
    ballTypes = 7;
    bombInterval = 40;
    maxBombs = 9;
    matchRun = 3;
    slotCount = 6;
    balls = new Token[100];
    particles = new HomingShot[50];
    texts = langLoader.loadStringArray(assetPrefix + "/txt.lang");
    // Resources are looked up through the String class; the paths start with "/" when assetPrefix
    // is empty, so they resolve from the root of the application's resources.
    smallFont = new BitmapFont(new DataInputStream("".getClass().getResourceAsStream(assetPrefix + "/fontSmall.ssf")), 4338);
    menuFont = new BitmapFont(new DataInputStream("".getClass().getResourceAsStream(assetPrefix + "/fontMenu.ssf")), 5100);
    timeFont = new BitmapFont(new DataInputStream("".getClass().getResourceAsStream(assetPrefix + "/fontCrono.ssf")), 332);
    smallPFont = new BitmapFont(new DataInputStream("".getClass().getResourceAsStream(assetPrefix + "/fontSmall_p.ssf")), 5100);
    // Prepares an empty fill grid so the logo screen can cover itself with drawFillReverse when
    // leaving.
    resetFillGrid();
    screenId = -1;
  }

  /**
   * Converts a packed card into its position when cards are counted row by row, e.g. 0x201 (row 2,
   * column 1) gives 1 + 2 + 1 = 4; a value that matches no card yields 14, the last card.
   */
  private static int findCardIndex(int packed) {
    int cardCol = packed >> 8;
    int cardRow = packed & 15;
    int index = 0;

    for (int col = 0; col < 8; ++col) {
      for (int row = 0; row < levelGrid[col].length; ++row) {
        if (col == cardCol && row == cardRow) {
          return index;
        }

        ++index;
      }
    }

    return 14;
  }

  /**
   * Sets up a new level from the per-level tables and resets balls, particles, scoring and the
   * cube; callers then pick the screen that follows.
   */
  private static void startLevel(int lvl) {
    initCubes();
    clearBalls();
    newRecord = false;
    textureDirty = true;
    bombs = levelStartBombs[lvl];
    rollSpeed = levelRollSpeeds[lvl];
    spawnInterval = levelSpawnIntervals[lvl];
    ballTypes = levelBallTypes[lvl];
    bombInterval = levelBombIntervals[lvl];
    maxBombs = 9;
    // Stored as the match length minus one, e.g. a length of 3 gives 2.
    matchRun = levelMatchLengths[lvl] - 1;
    // Both hold the level length in milliseconds, e.g. 180 seconds gives 180000.
    levelLengthMs = remainingMs = levelLengths[lvl] * 1000;
    slotBounds = new int[slotCount][4];
    bombTimer = 0;
    targetCount = levelTargets[lvl];
    scoreTotal = 0;
    spawnCounter = 5;
    spawnIndex = 0;
    minLoaded = 0;
    hitCount = 0;
    pendingPoints = 0;
    tick = -1;

    int slot;
    for (slot = 0; slot < slotCount; ++slot) {
      // Rings grow by 13 pixels horizontally and 11 vertically per slot, e.g. slot 0 spans x 83 to
      // 132 and y 69 to 114, slot 5 spans x 18 to 197 and y 14 to 169.
      slotBounds[slot][0] = 96 - (slot + 1) * 13;
      slotBounds[slot][1] = 80 - (slot + 1) * 11;
      slotBounds[slot][2] = 116 + (slot + 1) * 13 + 3;
      slotBounds[slot][3] = 100 + (slot + 1) * 11 + 3;
    }

    slotColors = new int[slotCount];
    slotBalls = new Token[slotCount];

    for (slot = 0; slot < slotCount; ++slot) {
      // Alternating default ring colours; updateGame restores these for slots with no ball.
      slotColors[slot] = slot % 2 == 0 ? 6845322 : 9936820;
    }

    tick = 0;

    for (int idx = 0; idx < 50; ++idx) {
      particles[idx] = null;
    }
  }

  /**
   * Clears per-run state before the menus reload or a lost level restarts; tick ends at -1 so the
   * increment at the end of paint makes the next frame 0.
   */
  private static void resetState() {
    cubeFaces = null;

    clearBalls();
    scoreTotal = 0;
    slotCount = 6;
    selection = 0;
    tick = 0;
    clearedCount = 0;
    ballsPopped = 0;
    bombTimer = 0;
    slotColors = new int[slotCount];
    slotBalls = new Token[slotCount];

    for (int slot = 0; slot < slotCount; ++slot) {
      slotColors[slot] = slot % 2 == 0 ? 6845322 : 9936820;
    }

    textureDirty = true;
    elapsedMs = 0L;
    maxLoaded = 0;
    tick = -1;
    stageLost = false;
    stageWon = false;
    stampShown = false;
    blinkPhase = 0;
  }

  /**
   * Runs once per frame: reads input, shifts for the shake, draws and updates the current screen,
   * undoes the shift, then advances tick.
   */
  public final void paint(Graphics graphics) {
    gfx = graphics;
    // Wraps this frame's Graphics so drawGame can draw horizontally flipped images.
    directGfx = DirectUtils.getDirectGraphics(graphics);
    // Must run before the switch so every isTapped and isPressedAny call in this frame sees the
    // same key edges.
    pollKeys();
    // The offset sign flips with tick parity and the same offset is reversed after the switch, so
    // only the drawing in between is moved.
    if (shaking) {
      if (tick % 2 == 0) {
        if (shakeAxis == 0) {
          gfx.translate(shakeAmount, 0);
        } else {
          gfx.translate(0, shakeAmount);
        }
      } else if (shakeAxis == 0) {
        gfx.translate(-shakeAmount, 0);
      } else {
        gfx.translate(0, -shakeAmount);
      }
    }

    switch (screenId) {
      case -1:
        graphics.setColor(16777215);
        graphics.fillRect(0, 0, 240, 320);
        graphics.drawImage(logoImage, 120, 160, 3);
        // Leaves the logo after 50 frames or on any key; nextScreen 1 starts the covering fill,
        // and 20 frames later screen 1 takes over.
        if (nextScreen != 1 && (tick > 50 || isPressedAny())) {
          nextScreen = 1;
          tick = 0;
        }

        if (nextScreen == 1) {
          drawFillReverse(graphics);
          if (tick > 20) {
            screenId = nextScreen;
            nextScreen = -1;
          }
        }
        break;
      case 1:
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
        graphics.setColor(16777215);
        menuFont.drawWrappedText(gfx, texts[67], 5, 0, 230, 320, 3);
        drawBottomText(60, 61);
        // 81920 is the mask for key -6 (65536) plus the star key (16384), and 163840 is key -7
        // (131072) plus the pound key (32768); either answer sets sound and goes to loading screen
        // 7.
        if (isTapped(81920)) {
          soundOn = true;
          changeScreen(7);
        } else if (isTapped(163840)) {
          soundOn = false;
          changeScreen(7);
        }
        break;
      case 2:
        graphics.drawImage(titleBackground, 0, 0, 0);
        // The prompt is visible while tick % 17 is 5 to 16, i.e. on 12 of every 17 frames.
        if (tick % 17 > 4) {
          smallFont.drawWrappedText(gfx, texts[68], 0, 280, 240, 0, 17);
        }

        // Arriving from the loader uncovers the title with drawFill; once screen 6 is pending,
        // drawFillReverse covers it and after frame 22 the switch happens and the title image is
        // released.
        if (prevScreen == 7) {
          drawFill(graphics);
        } else if (nextScreen == 6) {
          drawFillReverse(graphics);
          if (tick > 22) {
            screenId = nextScreen;
            nextScreen = -1;
            tick = 0;
            titleBackground = null;
          }
        }

        // Keys are ignored for the first 20 frames and once the switch to 6 is already pending.
        if (isPressedAny() && nextScreen != 6 && tick > 20) {
          changeScreen(6);
        }
        break;
      case 3:
        drawBackground();
        // While a transition plays only animateMenu draws; once menuReady is true a pending
        // nextScreen is applied here, so the target screen starts only after the exit animation
        // has finished.
        if (!menuReady) {
          animateMenu(menuTransition, currentMenu);
        } else {
          if (nextScreen == 8) {
            screenId = nextScreen;
            nextScreen = -1;
            currentMenu = gameMenu;
            setScreenState(0);
            setMessage(31);
            break;
          }

          if (nextScreen == 10 || nextScreen == 17 || nextScreen == 12) {
            screenId = nextScreen;
            nextScreen = -1;
            break;
          }

          if (nextScreen == 11) {
            screenId = nextScreen;
            nextScreen = -1;
            if (soundOn) {
              currentMenu = musicOnMenu;
            } else {
              currentMenu = musicOffMenu;
            }

            setScreenState(4);
            break;
          }

          if (nextScreen == 18) {
            currentMenu = exitMenu;
            screenId = nextScreen;
            nextScreen = -1;
            selection = 0;
            setScreenState(6);
            break;
          }

          if (nextScreen != -1) {
            screenId = nextScreen;
            nextScreen = -1;
            break;
          }

          drawMenuItems(currentMenu);
          drawHud();
          drawBottomText(62, -1);
          handleInput();
          drawBottomText(62, -1);
        }

        // After the loader screen 6 the menu is uncovered by drawFill during its first 20 frames.
        if (prevScreen == 6 && tick < 20) {
          drawFill(graphics);
        }

        updateHoverOffsets();
        break;
      case 6:
        // loadMenuImages returns true only when its staged load has passed tick 100; coming from a
        // result screen (114 or 121) it goes straight back to the map of the current gameMode,
        // otherwise to the main menu.
        if (loadMenuImages()) {
          if (prevScreen != 114 && prevScreen != 121) {
            changeScreen(3);
            break;
          }

          // The map pan starts from below; drawLevelMap slides panY toward targetPanY by 20 pixels
          // per frame.
          panX = 0;
          panY = 320;
          prevScreen = screenId;
          nextScreen = -1;
          screenId = gameMode;
          chooseCardMessage();
        }
        break;
      case 7:
        try {
          // Loads one image on each of ticks 1 to 3; from tick 10 to 99 it adds 5 per frame on top
          // of the normal increment, so the bar fills at 6 per frame.
          if (tick == 1) {
            logoImage = null;
            spriteImages[11] = null;
            menuBackground = Image.createImage(assetPrefix + "/menubg.png");
          } else if (tick == 2) {
            Image.createImage(assetPrefix + "/title.png");
          } else if (tick == 3) {
            titleBackground = Image.createImage(assetPrefix + "/menubg2.png");
          } else if (tick < 100 && tick > 9) {
            tick += 5;
          }
        } catch (IOException ex) {
          ex.printStackTrace();
        }

        drawLoadingScreen(tick);
        // Past 100 the title screen opens and track 0 starts with loop count -1, which repeats it
        // indefinitely.
        if (tick > 100) {
          changeScreen(2);
          playMusic(0, -1);
        }
        break;
      case 8:
        drawBackground();
        if (menuReady) {
          // Applies the pending target once the exit animation is done: back to the main menu,
          // into the awards menu, or straight to a map screen (14 or 15) with the pan starting
          // below.
          if (nextScreen == 3) {
            if (!appUrlProperty.equals("0")) {
              currentMenu = mainMenuMoreGames;
            } else {
              currentMenu = mainMenu;
            }

            setScreenState(2);
            tick = 0;
            prevScreen = screenId;
            screenId = nextScreen;
            nextScreen = -1;
            selection = 0;
            setMessage(selection + 24);
          } else if (nextScreen == 16) {
            currentMenu = awardsMenu;

            // Writes each unlocked award's name index into the shared awardsMenu array; entries
            // for awards still locked stay 17.
            for (int item = 0; item < currentMenu.length; ++item) {
              if ((awards[item] & 255) != 0) {
                currentMenu[item] = awards[item] >> 8 & 255;
              }
            }

            setScreenState(2);
            setMessage(36);
            prevScreen = screenId;
            screenId = nextScreen;
            nextScreen = -1;
          } else if (nextScreen != 14 && nextScreen != 15) {
            graphics.translate(0, 15);
            drawMenuItems(currentMenu);
            graphics.translate(0, -15);
            drawHud();
            drawBottomText(62, -1);
            handleInput();
          } else {
            panX = 0;
            panY = 320;
            prevScreen = screenId;
            screenId = nextScreen;
            nextScreen = -1;
            chooseCardMessage();
          }
        } else {
          graphics.translate(0, 15);
          animateMenu(menuTransition, currentMenu);
          graphics.translate(0, -15);
        }

        updateHoverOffsets();
        break;
      case 10:
        drawBackground();
        // The panel grows for 15 frames and, when leaving for the main menu, shrinks over 8; text
        // and input start only once the panel is fully open.
        if (nextScreen == -1 && tick <= 15) {
          drawPanelFrame(20, 70, 198, 175, tick);
          break;
        }

        if (nextScreen == 3) {
          drawPanelShrink(20, 70, 198, 175, tick);
          if (tick > 8) {
            changeScreen(3);
            nextScreen = -1;
          }
          break;
        }

        if (tick > 15) {
          drawPanelFrame(20, 70, 198, 175);
          smallPFont.drawWrappedText(gfx, texts[69], 25, 77, 198, menuFont.height, 20);
          smallFont.drawWrappedText(gfx, texts[70], 25, 94, 198, menuFont.height, 20);
          smallPFont.drawWrappedText(gfx, texts[71], 25, 111, 198, menuFont.height, 20);
          smallFont.drawWrappedText(gfx, texts[72], 25, 128, 198, menuFont.height, 20);
          smallPFont.drawWrappedText(gfx, texts[73], 25, 145, 198, menuFont.height, 20);
          smallPFont.drawWrappedText(gfx, texts[74], 25, 162, 198, menuFont.height, 20);
          // Counts completed cards (state 2) against the 15 cards, e.g. 6 completed gives 6 * 100
          // / 15 = 40 percent.
          int completed = 0;

          for (int i = 0; i < levelGrid.length; ++i) {
            for (int j = 0; j < levelGrid[i].length; ++j) {
              if (levelGrid[i][j][3] == 2) {
                ++completed;
              }
            }
          }

          int percent = completed * 100 / 15;
          smallFont.drawWrappedText(gfx, percent + "%", 165, 83, 198, menuFont.height, 20);
          smallFont.drawWrappedText(gfx, completed + "/" + 15, 165, 118, 198, menuFont.height, 20);
          smallFont.drawWrappedText(gfx, recordsSet + "", 180, 152, 198, menuFont.height, 20);

          // Lists the name of each unlocked award under the totals, 10 pixels apart.
          for (int item = 0; item < awards.length; ++item) {
            if ((awards[item] & 15) != 0) {
              smallFont.drawWrappedText(graphics, " " + texts[12 + item], 30, 182 + item * 10, 198, 155, 20);
            }
          }

          drawHud();
          handleInput();
          drawBottomText(-1, 63);
        }
        break;
      case 11:
        drawBackground();
        if (menuReady) {
          if (nextScreen == 3) {
            if (!appUrlProperty.equals("0")) {
              currentMenu = mainMenuMoreGames;
            } else {
              currentMenu = mainMenu;
            }

            setScreenState(2);
            prevScreen = screenId;
            screenId = nextScreen;
            selection = 2;
            setMessage(selection + 24);
            nextScreen = -1;
            break;
          }

          graphics.translate(0, 20);
          drawMenuItems(currentMenu);
          graphics.translate(0, -20);
          drawHud();
          updateHoverOffsets();
          handleInput();
          drawBottomText(62, -1);
          break;
        }

        graphics.translate(0, 20);
        animateMenu(menuTransition, currentMenu);
        graphics.translate(0, -20);
        break;
      case 12:
        drawBackground();
        if (nextScreen == -1) {
          drawPanelFrame(20, 80, 198, 155, tick);
        } else if (nextScreen == 3) {
          drawPanelShrink(20, 80, 198, 155, tick);
          if (tick > 8) {
            changeScreen(3);
            setMessage(29);
            nextScreen = -1;
          }
        }

        if (tick > 15) {
          drawScroller();
          drawHud();
          handleInput();
          drawBottomText(-1, 63);
        }
        break;
      case 14:
      case 15:
        // Screen 129 is the level loader: once pending, the map keeps drawing for 20 frames while
        // drawFillReverse covers it, and after frame 23 control passes to 129 with tick reset.
        if (nextScreen != 129 || tick < 20) {
          drawLevelMap(graphics);
          if (tick > 21) {
            drawHud();
          }

          drawBottomText(62, 63);
        }

        if (tick > 20 && nextScreen == 8) {
          currentMenu = gameMenu;
          setScreenState(0);
          prevScreen = screenId;
          screenId = nextScreen;
          nextScreen = -1;
          // Highlights the item of the mode just left: gameMenu index 0 sets mode 14 and index 1
          // sets mode 15.
          selection = gameMode - 14;
          setMessage(selection + 31);
          break;
        }

        if (nextScreen == 129 && tick > 23) {
          tick = 0;
          prevScreen = screenId;
          screenId = nextScreen;
          break;
        }

        if (nextScreen == 129 && tick <= 23) {
          drawFillReverse(graphics);
          break;
        }

        if (nextScreen != 8) {
          handleMapInput();
        }
        break;
      case 16:
        drawBackground();
        if (menuReady) {
          if (nextScreen == 8) {
            currentMenu = gameMenu;
            setScreenState(2);
            prevScreen = screenId;
            screenId = nextScreen;
            selection = 2;
            setMessage(selection + 31);
            nextScreen = -1;
            break;
          }

          graphics.translate(0, 15);
          drawMenuItems(currentMenu);
          graphics.translate(0, -15);
          drawHud();
          updateHoverOffsets();
          handleInput();
          drawBottomText(-1, 63);
          break;
        }

        graphics.translate(0, 15);
        animateMenu(menuTransition, currentMenu);
        graphics.translate(0, -15);
        break;
      case 17:
        drawBackground();
        if (nextScreen == -1) {
          drawPanelFrame(20, 80, 198, 155, tick);
        } else if (nextScreen == 3) {
          drawPanelShrink(20, 80, 198, 155, tick);
          if (tick > 8) {
            changeScreen(3);
            setMessage(27);
            nextScreen = -1;
          }
        }

        if (tick > 15) {
          drawScroller();
          drawHud();
          handleInput();
          drawBottomText(-1, 63);
        }
        break;
      case 18:
        drawBackground();
        if (menuReady) {
          if (nextScreen == 3) {
            if (!appUrlProperty.equals("0")) {
              currentMenu = mainMenuMoreGames;
            } else {
              currentMenu = mainMenu;
            }

            setScreenState(2);
            prevScreen = screenId;
            screenId = nextScreen;
            nextScreen = -1;
            selection = currentMenu.length - 1;
            setMessage(30);
            break;
          }

          graphics.translate(0, 20);
          drawMenuItems(currentMenu);
          graphics.translate(0, -20);
          updateHoverOffsets();
          drawBottomText(62, -1);
          handleInput();
          break;
        }

        graphics.translate(0, 20);
        animateMenu(menuTransition, currentMenu);
        graphics.translate(0, -20);
        break;
      case 111:
        // Each tap that matches cheatKeys[cheatStep] advances the step and any other key press
        // resets it; the post-increment test means the fourth matching tap, made at step 3, sets
        // stageWon.
        if (isTapped(cheatKeys[cheatStep])) {
          if (cheatStep++ >= 3) {
            stageWon = true;
            cheatStep = 0;
          }
        } else if (isPressedAny()) {
          cheatStep = 0;
        }

        // Key -7 (mask 131072) pauses; tick is saved so resuming continues the same spawn
        // schedule.
        if (isTapped(131072)) {
          savedTick = tick;
          changeScreen(112);
        }

        // updateGame may switch screenId to 118 through updateLevelState, but this frame still
        // draws the board with drawGame.
        updateGame();
        drawGame();
        graphics.setClip(0, 0, 240, 320);
        // Anchor 40 is Graphics.BOTTOM | Graphics.RIGHT, so the key hint sits in the bottom-right
        // corner.
        graphics.drawImage(spriteImages[22], 224, 318, 40);
        break;
      case 112:
        drawGame();
        if (menuReady) {
          // Resuming returns to the tutorial screen 120 when the pause was opened from it,
          // otherwise to play with tick restored from savedTick.
          if (nextScreen == 111) {
            if (resumeLevel) {
              screenId = 120;
              prevScreen = 112;
              nextScreen = -1;
              resumeLevel = false;
            } else {
              prevScreen = screenId;
              screenId = nextScreen;
              nextScreen = -1;
              tick = savedTick;
            }
          } else {
            graphics.translate(0, 20);
            drawMenuItems(currentMenu);
            graphics.translate(0, -20);
            // Quitting to the menu covers the screen with drawFillReverse; tick is advanced here
            // because paint does not advance it on screen 112.
            if (nextScreen == 6) {
              drawFillReverse(graphics);
              if (tick > 22) {
                selection = 0;
                screenId = nextScreen;
                nextScreen = -1;
                tick = 0;
                break;
              }

              ++tick;
            } else if (nextScreen == 117) {
              screenId = nextScreen;
              nextScreen = -1;
              tick = 0;
            }
          }
        } else {
          graphics.translate(0, 20);
          animateMenu(menuTransition, currentMenu);
          graphics.translate(0, -20);
        }

        updateHoverOffsets();
        // Input stops once the quit fill has started, so the choice cannot change during the fade.
        if (menuReady && nextScreen != 6) {
          handleInput();
        }

        drawBottomText(62, -1);
        break;
      case 113:
        drawGame();
        // nextScreen drives this screen: 113 uncovers it with drawFill for 20 frames, -3 grows the
        // briefing panel for 15, -1 shows the briefing until a key, and -4 shrinks the panel and
        // then starts play on 111.
        if (nextScreen == 113 && tick < 20) {
          drawFill(graphics);
        } else if (nextScreen == 113 && tick >= 20) {
          nextScreen = -3;
          tick = 0;
        } else if (nextScreen == -3 && tick < 15) {
          drawPanelFrame(20, 125, 198, 80, tick);
        } else if (nextScreen == -3 && tick >= 15) {
          nextScreen = -1;
          drawPanelFrame(20, 125, 198, 80);
          helperAnim.setSequence(0);
        } else if (nextScreen == -4 && tick < 15) {
          drawPanelShrink(20, 125, 198, 80, tick);
        } else if (nextScreen == -4 && tick >= 15) {
          nextScreen = -1;
          screenId = 111;
          // tick -1 makes the first play frame tick 0, which is a multiple of spawnInterval, so a
          // ball spawns at once.
          tick = -1;
          // Resets the clock base so the time spent on the briefing is not added to elapsedMs by
          // drawTimerDigits.
          lastTimestampMs = System.currentTimeMillis();
        } else {
          drawPanelFrame(20, 125, 198, 80);
          if (gameMode == 15) {
            // The briefing text comes from the card's position in row-by-row order, looked up in
            // the id table for mode 15 or mode 14.
            smallFont.drawWrappedText(gfx, texts[GameListener.challengeTextIds[findCardIndex(cursorCard)]], 25, 125, 188, 80, 3);
          } else {
            smallFont.drawWrappedText(gfx, texts[GameListener.adventureTextIds[findCardIndex(cursorCard)]], 25, 130, 188, 80, 3);
          }

          introAnim.advanceAndDraw(graphics, 30, screenHeight);
          drawBottomText(62, -1);
          // 1245184 combines the masks of key -5 or 5 (1048576), key -7 (131072) and key -6
          // (65536); any of them closes the briefing.
          if (isTapped(1245184)) {
            nextScreen = -4;
            tick = 0;
          }
        }
        break;
      case 114:
        drawGame();
        if (nextScreen == 6) {
          drawResultPanel();
          drawFillReverse(gfx);
          if (tick < 22) {
            break;
          }

          prevScreen = screenId;
          screenId = nextScreen;
          nextScreen = -1;
          tick = 0;
        } else if (nextScreen == -3 && tick <= 15) {
          drawPanelFrame(20, 80, 198, 155, tick);
        } else if (nextScreen == -3 && tick > 15) {
          drawPanelFrame(20, 80, 198, 155, tick);
          nextScreen = -1;
          tick = 0;
          // Once the panel is open, the final score picks the animation shown: 10000 and above,
          // 5000 and above, or the helper sequence otherwise.
          if (scoreTotal >= 10000) {
            introAnim.setSequence(3);
          } else if (scoreTotal >= 5000) {
            introAnim.setSequence(1);
          } else {
            helperAnim.setSequence(2);
          }
        } else if (nextScreen == -4 && tick < 15) {
          drawPanelShrink(20, 80, 198, 155, tick);
        } else if (nextScreen == -4 && tick >= 15) {
          prevScreen = screenId;
          screenId = 121;
          nextScreen = -1;
          tick = 0;
        } else {
          drawResultPanel();
          introAnim.advanceAndDraw(gfx, 20, screenHeight);
          // The first confirm stamps the result with a shake, in mode 15 only after a new record
          // and in mode 14 always; the next confirm shows screen 121 if tryUnlockAward unlocks an
          // award, otherwise it leaves through the loader 6.
          if (isTapped(1048576)) {
            if (newRecord && !stampShown && gameMode == 15 || gameMode == 14 && !stampShown) {
              shaking = true;
              shakeAmount = 3;
              stampShown = true;
            } else if (tryUnlockAward()) {
              prevScreen = screenId;
              screenId = 121;
              tick = 0;
            } else {
              prevScreen = screenId;
              nextScreen = 6;
              resetFillGrid();
              tick = 0;
            }
          }
        }
        break;
      case 117:
        drawGame();
        if (nextScreen == -1) {
          drawPanelFrame(20, 80, 198, 155, tick);
        } else if (nextScreen == 112) {
          drawPanelShrink(20, 80, 198, 155, tick);
          if (tick > 8) {
            screenId = 112;
            selection = 2;
            setScreenState(2);
            nextScreen = -1;
          }
        }

        if (tick > 15) {
          drawPanelFrame(20, 80, 198, 155);
          drawScroller();
          handleInput();
          drawBottomText(-1, 63);
        }
        break;
      case 118:
        drawGame();
        if (nextScreen == 6) {
          drawFillReverse(gfx);
          if (tick < 22) {
            break;
          }

          prevScreen = screenId;
          screenId = nextScreen;
          nextScreen = -1;
          tick = 0;
          selection = 0;
        } else if (nextScreen == -3 && tick <= 15) {
          drawPanelFrame(20, 140, 198, 80, tick);
        } else if (nextScreen == -3 && tick > 15) {
          nextScreen = -1;
          drawPanelFrame(20, 140, 198, 80);
          introAnim.setSequence(0);
          // When the end panel opens, track 6 plays once after a loss and track 4 after a win.
          if (stageLost) {
            playMusic(6, 1);
          } else {
            playMusic(4, 1);
          }
        } else if (nextScreen == -4 && tick < 15) {
          drawPanelShrink(20, 140, 198, 80, tick);
        } else if (nextScreen == -4 && tick >= 15) {
          // A loss restarts the same level at its briefing (113 with the panel opening); a win
          // records the card's results and opens the result screen 114.
          if (stageLost) {
            resetState();
            startLevel(levelGrid[cursorCard >> 8][cursorCard & 15][5]);
            screenId = 113;
            nextScreen = -3;
            tick = 0;
          } else {
            playMusic(2, 1);
            updateCardStats();
            prevScreen = screenId;
            screenId = 114;
            nextScreen = -3;
            tick = 0;
          }
        } else {
          drawPanelFrame(20, 140, 198, 80);
          if (stageLost) {
            smallFont.drawWrappedText(gfx, texts[118], 22, 148, 190, 80, 17);
            smallFont.drawWrappedText(gfx, texts[119], 22, 178, 190, 80, 17);
            introAnim.advanceAndDraw(gfx, 25, 300);
            drawBottomText(60, 61);
          } else {
            smallFont.drawWrappedText(gfx, texts[107], 22, 148, 190, 50, 17);
            smallFont.drawWrappedText(gfx, texts[108], 22, 178, 190, 50, 17);
            introAnim.advanceAndDraw(gfx, 25, screenHeight);
          }

          // Continues on a confirm tap (1114112, keys -5, 5 or -6) or, after a win, on any key;
          // after a loss key -7 leaves through the loader instead.
          if (!isTapped(1114112) && (!isPressedAny() || stageLost)) {
            if (isTapped(131072) && stageLost) {
              prevScreen = screenId;
              nextScreen = 6;
              resetFillGrid();
              tick = 0;
            }
            break;
          }

          nextScreen = -4;
          tick = 0;
        }
        break;
      case 120:
        drawGame();
        if (nextScreen == 113 && tick < 20) {
          drawFill(graphics);
          break;
        }

        drawTutorial();
        drawBottomText(66, -1);
        graphics.setClip(0, 0, 240, 320);
        graphics.drawImage(spriteImages[22], 224, 318, 40);
        if (isTapped(131072)) {
          resumeLevel = true;
          changeScreen(112);
        }
        break;
      case 121:
        drawGame();
        drawResultPanel();
        introAnim.advanceAndDraw(gfx, 20, screenHeight);
        gfx.setClip(0, 0, 240, 320);
        gfx.drawImage(spriteImages[11], 35, 120, 0);
        cupAnim.update(gfx, 170, 190);
        smallFont.drawWrappedText(gfx, texts[117], 48, 140, 240, 150, 20);
        // savedTick is -1 when no award was unlocked, so only the heading is shown.
        if (savedTick != -1) {
          smallFont.drawWrappedText(gfx, texts[12 + savedTick], 50, 160, 240, 150, 20);
        }

        drawBottomText(65, -1);
        if (nextScreen == 6) {
          drawFillReverse(gfx);
          if (tick < 22) {
            break;
          }

          prevScreen = screenId;
          screenId = nextScreen;
          nextScreen = -1;
          tick = 0;
          break;
        }

        if (isTapped(1114112)) {
          prevScreen = screenId;
          nextScreen = 6;
          resetFillGrid();
          tick = 0;
        }
        break;
      case 129:
        // loadLevelImages loads one group of resources per tick; at tick 100 the level starts and
        // the fill grid is reset fully covered so the next screen can uncover it with drawFill.
        loadLevelImages();
        if (tick == 100) {
          startLevel(levelGrid[cursorCard >> 8][cursorCard & 15][5]);
          resetFillGridFull();
          // The first card (row 0, column 0) opens the tutorial screen 120; every other card opens
          // the briefing screen 113.
          if (cursorCard == 0) {
            screenId = 120;
            nextScreen = 120;
            setMessage(GameListener.tutorialTextIds[findCardIndex(cursorCard)]);
            break;
          }

          screenId = 113;
          nextScreen = 113;
          setMessage(GameListener.adventureTextIds[findCardIndex(cursorCard)]);
          break;
        }

        drawLoadingScreen(tick);
        break;
      default:
        break;
    }

    // Reverses the shift made before the switch using the same tick parity, then decays the shake
    // by one pixel per frame until it stops.
    if (shaking) {
      if (tick % 2 == 0) {
        if (shakeAxis == 0) {
          gfx.translate(-shakeAmount, 0);
        } else {
          gfx.translate(0, -shakeAmount);
        }
      } else if (shakeAxis == 0) {
        gfx.translate(shakeAmount, 0);
      } else {
        gfx.translate(0, shakeAmount);
      }

      if (shakeAmount > 0) {
        --shakeAmount;
      } else {
        shaking = false;
      }
    }

    // tick stays frozen on the pause screen so savedTick matches the paused moment.
    if (screenId != 112) {
      ++tick;
    }
  }

  /**
   * Checks awards in a fixed order and unlocks at most one per call, storing its index in
   * savedTick or -1: award 0 needs the last row's card completed, award 4 every card, and awards
   * 3, 1 and 2 a current card of type 1, 2 or 3 with at least three records. Records are saved
   * whether or not an award unlocked.
   */
  private static boolean tryUnlockAward() {
    savedTick = -1;
    if ((awards[0] & 255) == 0 && levelGrid[7][0][3] == 2) {
      awards[0] |= 1;
      savedTick = 0;
      saveRecords();
      return true;
    }

    if ((awards[4] & 255) == 0) {
      int allDone = 1;

      for (int group = 0; group < levelGrid.length; ++group) {
        for (int card = 0; card < levelGrid[group].length; ++card) {
          if (levelGrid[group][card][3] != 2) {
            allDone = 0;
            // Pushing group past the end stops the outer loop as well, since break only leaves the
            // inner one.
            group = 100;
            break;
          }
        }
      }

      if (allDone != 0) {
        awards[4] |= 1;
        savedTick = 4;
        saveRecords();
        return true;
      }
    }

    if ((awards[3] & 255) == 0 && levelGrid[cursorCard >> 8][cursorCard & 15][2] == 1 && levelGrid[cursorCard >> 8][cursorCard & 15][7] >= 3) {
      awards[3] |= 1;
      savedTick = 3;
      saveRecords();
      return true;
    }

    if ((awards[1] & 255) == 0 && levelGrid[cursorCard >> 8][cursorCard & 15][2] == 2 && levelGrid[cursorCard >> 8][cursorCard & 15][7] >= 3) {
      awards[1] |= 1;
      savedTick = 1;
      saveRecords();
      return true;
    }

    if ((awards[2] & 255) == 0 && levelGrid[cursorCard >> 8][cursorCard & 15][2] == 3 && levelGrid[cursorCard >> 8][cursorCard & 15][7] >= 3) {
      awards[2] |= 1;
      savedTick = 2;
      saveRecords();
      return true;
    }

    saveRecords();
    return false;
  }

  /**
   * Applies a won level to the map: unlocks linked cards, marks the current one completed and, in
   * mode 15, stores a new best, higher being better for type 1 scores and type 3 times and lower
   * for type 2 times.
   */
  private static void updateCardStats() {
    for (int idx = 0; idx < 5; ++idx) {
      // Each link is packed row << 8 | column; a linked card in state 1 becomes playable (0), and
      // cards in other states keep their state.
      if (levelGrid[cardLinks[cursorCard >> 8][cursorCard & 15][idx] >> 8][cardLinks[cursorCard >> 8][cursorCard & 15][idx] & 255][3] == 1) {
        levelGrid[cardLinks[cursorCard >> 8][cursorCard & 15][idx] >> 8][cardLinks[cursorCard >> 8][cursorCard & 15][idx] & 255][3] = 0;
      }
    }

    // Only a playable card moves to completed; a card already completed stays 2.
    if (levelGrid[cursorCard >> 8][cursorCard & 15][3] == 0) {
      levelGrid[cursorCard >> 8][cursorCard & 15][3] = 2;
    }

    // The old best is read once, so each branch compares against the value from before this run,
    // e.g. a type 2 best of 180 and 95000 ms elapsed gives 95 < 180 and a new best of 95.
    int best = levelGrid[cursorCard >> 8][cursorCard & 15][6];
    if (levelGrid[cursorCard >> 8][cursorCard & 15][2] == 3 && best < elapsedMs / 1000L && gameMode == 15) {
      ++levelGrid[cursorCard >> 8][cursorCard & 15][7];
      levelGrid[cursorCard >> 8][cursorCard & 15][6] = (int) (elapsedMs / 1000L);
      newRecord = true;
    }

    if (levelGrid[cursorCard >> 8][cursorCard & 15][2] == 2) {
      if (best > elapsedMs / 1000L && gameMode == 15) {
        ++levelGrid[cursorCard >> 8][cursorCard & 15][7];
        levelGrid[cursorCard >> 8][cursorCard & 15][6] = (int) (elapsedMs / 1000L);
        newRecord = true;
      }
    } else if (levelGrid[cursorCard >> 8][cursorCard & 15][2] == 1 && best < scoreTotal && gameMode == 15) {
      ++levelGrid[cursorCard >> 8][cursorCard & 15][7];
      levelGrid[cursorCard >> 8][cursorCard & 15][6] = scoreTotal;
      newRecord = true;
    }

    // recordsSet counts how many mode 15 runs set a new best; it is saved with the other records.
    if (newRecord && gameMode == 15) {
      ++recordsSet;
    }
  }

  /**
   * Starts a transition for currentMenu that animateMenu then plays frame by frame: 0 rises items
   * from below, 2, 4 and 6 slide them in horizontally, 1, 5 and 7 slide them out, and 3 drops them
   * down. Does nothing while menuReady is false, so a running transition is never restarted.
   */
  private static void setScreenState(int mode) {
    if (!menuReady) {
      return;
    }

    tick = 0;
    menuTransition = mode;
    menuReady = false;
    switch (mode) {
      case 0:
        for (int index = 0; index < currentMenu.length; ++index) {
          menuX[index] = 20;
          // Negative phases delay items because animateMenu only moves items whose phase is 0 or
          // more; here item i waits 2 * i frames and starts 320 pixels below its row.
          menuPhase[index] = index * -2;
          menuY[index] = menuBaseY[index] + 320;
        }

        return;
      case 1:
      case 5:
      case 7:
        for (int index = 0; index < currentMenu.length; ++index) {
          menuPhase[index] = -index;
        }
        break;
      case 2:
      case 4:
      case 6:
        for (int index = 0; index < currentMenu.length; ++index) {
          if (mode == 2) {
            // Mode 2 brings items in from alternating sides, mode 6 all from the left and mode 4
            // all from the right.
            menuX[index] = index % 2 == 0 ? -220 : 260;
          } else if (mode == 6) {
            menuX[index] = -220;
          } else if (mode == 4) {
            menuX[index] = 260;
          }

          menuPhase[index] = -index;
          menuY[index] = menuBaseY[index];
        }

        return;
      case 3:
        for (int index = 0; index < currentMenu.length; ++index) {
          // The delays are reversed so the last item moves first and item 0 last; animateMenu
          // finishes this mode when item 0 completes.
          menuPhase[index] = -(currentMenu.length - index - 1);
        }

        return;
      default:
        break;
    }
  }

  /**
   * Switches screens: for targets 1, 6, 8, 10, 11 and 129 it only sets nextScreen so the current
   * screen can play its exit, while the others set screenId at once after their setup. tick and
   * prevScreen are always set first.
   */
  private static void changeScreen(int screen) {
    tick = 0;
    prevScreen = screenId;
    if (screen == 1) {
      resetFillGrid();
      nextScreen = screen;
      return;
    }

    if (screen == 2) {
      resetFillGridFull();
    } else {
      if (screen == 6) {
        resetFillGrid();
        nextScreen = screen;
        return;
      }

      if (screen == 3) {
        if (!appUrlProperty.equals("0")) {
          currentMenu = mainMenuMoreGames;
        } else {
          currentMenu = mainMenu;
        }

        // The menu's entry animation depends on the screen left: mode 4 after screen 10, mode 6
        // after screen 17, mode 0 otherwise.
        if (prevScreen == 10) {
          setScreenState(4);
        } else if (prevScreen == 17) {
          setScreenState(6);
        } else {
          setScreenState(0);
        }

        // A fully covered grid lets the main menu uncover itself with drawFill when it is reached
        // from the loader.
        resetFillGridFull();
        setMessage(selection + 24);
      } else {
        if (screen == 10) {
          setScreenState(5);
          nextScreen = screen;
          return;
        }

        if (screen == 11) {
          setScreenState(7);
          nextScreen = screen;
          return;
        }

        if (screen == 8) {
          nextScreen = screen;
          setScreenState(1);
          return;
        }

        if (screen == 112) {
          currentMenu = pauseMenu;
          // Entry 1 of the pause menu shows the current sound state, 19 when on and 23 when off.
          if (soundOn) {
            currentMenu[1] = 19;
          } else {
            currentMenu[1] = 23;
          }

          selection = 0;
          setScreenState(2);
          nextScreen = -1;
        } else {
          if (screen == 129) {
            resetFillGrid();
            nextScreen = screen;
            return;
          }

          if (screen == 114) {
            nextScreen = -3;
          }
        }
      }
    }

    screenId = screen;
  }

  /**
   * Grows a panel: at step s, capped at 15, each side is inset by (15 - s) units of width / 30 and
   * height / 30, e.g. width 198 at step 5 moves x right by 60 and narrows the panel by 120.
   */
  private static void drawPanelFrame(int x, int y, int width, int height, int shrink) {
    if (shrink > 15) {
      shrink = 15;
    }

    int stepX = width / 30;
    int stepY = height / 30;
    drawPanelFrame(x + (15 - shrink) * stepX, y + (15 - shrink) * stepY, width - (15 - shrink) * (stepX * 2), height - (15 - shrink) * (stepY * 2));
  }

  /**
   * Shrinks a panel: the top moves up by y / 15 and the height drops by height / 15 per step, e.g.
   * y 80 and height 155 at step 8 give top 40 and height 75.
   */
  private static void drawPanelShrink(int x, int y, int width, int height, int progress) {
    int unit = height / 15;
    drawPanelFrame(x, y - progress * (y / 15), width, height - progress * unit);
  }

  /**
   * Draws a bevelled panel inside a clip of exactly its bounds and leaves that clip set, so later
   * drawing outside the panel must reset the clip first.
   */
  private static void drawPanelFrame(int x, int y, int width, int height) {
    gfx.setClip(x, y, width, height);
    gfx.setColor(23, 19, 10);
    gfx.fillRect(x, y, 2, height - 2);
    gfx.fillRect(x, y, width - 3, 2);
    gfx.fillRect(x, y + height - 4, width - 3, 2);
    gfx.fillRect(x + width - 3, y, 2, height - 2);
    gfx.setColor(233, 246, 203);
    gfx.fillRect(x + 2, y + 2, width - 5, 2);
    gfx.setColor(181, 91, 0);
    gfx.drawLine(x + width - 1, y + 6, x + width - 1, y + height - 3);
    gfx.fillRect(x + 5, y + height - 2, width - 5, 2);
    gfx.setColor(246, 163, 57);
    gfx.fillRect(x + 2, y + height - 6, width - 5, 2);
    gfx.setColor(16173175);
    gfx.fillRect(x + 2, y + 4, width - 5, height - 10);
  }

  /**
   * Progress is clamped to 100; the bar grows to 145 pixels, e.g. 40 gives 58, and the second
   * image moves right by progress / 20 pixels.
   */
  private static void drawLoadingScreen(int progress) {
    if (progress > 100) {
      progress = 100;
    }

    gfx.setClip(0, 0, 240, 320);
    gfx.setColor(0);
    gfx.fillRect(0, 0, 240, 320);
    gfx.drawImage(spriteImages[6], 120, 160, 3);
    gfx.drawImage(spriteImages[7], 107 + progress / 20, 142, 3);
    int barWidth = 145 * progress / 100;
    gfx.setColor(15167284);
    gfx.fillRect(49, 198, barWidth, 14);
  }

  /**
   * Empty grid with two seed cells in the centre (rows 9 and 10, column 7) at level 2;
   * drawFillReverse grows black squares outward from them until the screen is covered.
   */
  private static void resetFillGrid() {
    fillMask = new boolean[20][15];

    int row;
    for (row = 0; row < 20; ++row) {
      for (int col = 0; col < 15; ++col) {
        fillMask[row][col] = false;
      }
    }

    fillLevels = new int[20][15];

    for (row = 0; row < 20; ++row) {
      for (int col = 0; col < 15; ++col) {
        fillLevels[row][col] = 0;
      }
    }

    fillLevels[9][7] = 2;
    fillLevels[10][7] = 2;
  }

  /**
   * Uncovers the screen one step per call: every cell below 16 passes its level to nonzero
   * neighbours on the side away from the centre (rows from 10 down, rows below 10 up, columns from
   * 7 right, columns up to 7 left), adding 2 below and to the right, then shrinks by 2; fillMask
   * keeps a full cell reached in this pass from acting until the next one.
   */
  private static void drawFill(Graphics graphics) {
    graphics.setClip(0, 0, 240, 320);
    graphics.setColor(0);

    int row;
    int col;
    for (row = 0; row < 20; ++row) {
      for (col = 0; col < 15; ++col) {
        fillMask[row][col] = false;
      }
    }

    for (row = 0; row < 20; ++row) {
      for (col = 0; col < 15; ++col) {
        if (fillLevels[row][col] != 16 && !fillMask[row][col]) {
          if (row + 1 < 20 && fillLevels[row + 1][col] > 0 && 10 <= row) {
            if (fillLevels[row + 1][col] == 16) {
              fillMask[row + 1][col] = true;
            }

            fillLevels[row + 1][col] = fillLevels[row][col] + 2;
          }

          if (row - 1 >= 0 && fillLevels[row - 1][col] > 0 && 10 > row) {
            if (fillLevels[row - 1][col] == 16) {
              fillMask[row - 1][col] = true;
            }

            fillLevels[row - 1][col] = fillLevels[row][col];
          }

          if (col + 1 < 15 && fillLevels[row][col + 1] > 0 && 7 <= col) {
            if (fillLevels[row][col + 1] == 16) {
              fillMask[row][col + 1] = true;
            }

            fillLevels[row][col + 1] = fillLevels[row][col] + 2;
          }

          if (col - 1 >= 0 && fillLevels[row][col - 1] > 0 && 7 >= col) {
            if (fillLevels[row][col - 1] == 0) {
              fillMask[row][col - 1] = true;
            }

            fillLevels[row][col - 1] = fillLevels[row][col];
          }

          if (fillLevels[row][col] < 16) {
            fillLevels[row][col] -= 2;
          }
        }

        // Each cell draws a square of side equal to its level centred in its 16-pixel cell, e.g.
        // level 10 at row 2, column 3 fills (51, 35, 10, 10); a level at or below 0 draws nothing.
        graphics.fillRect(col * 16 + 8 - fillLevels[row][col] / 2, row * 16 + 8 - fillLevels[row][col] / 2, fillLevels[row][col], fillLevels[row][col]);
      }
    }
  }

  /**
   * Fully covered grid, every cell at 16, with the two centre cells at 14; those are the only
   * cells drawFill acts on at first, so uncovering starts from the middle.
   */
  private static void resetFillGridFull() {
    fillMask = new boolean[20][15];

    int row;
    for (row = 0; row < 20; ++row) {
      for (int col = 0; col < 15; ++col) {
        fillMask[row][col] = false;
      }
    }

    fillLevels = new int[20][15];

    for (row = 0; row < 20; ++row) {
      for (int col = 0; col < 15; ++col) {
        fillLevels[row][col] = 16;
      }
    }

    fillLevels[9][7] -= 2;
    fillLevels[10][7] -= 2;
  }

  /**
   * Covers the screen one step per call: nonzero cells pass their level to neighbours below 16 on
   * the side away from the centre, less 2 below and to the right, then grow by 2 until they reach
   * 16; empty cells are not drawn.
   */
  private static void drawFillReverse(Graphics graphics) {
    graphics.setClip(0, 0, 240, 320);
    graphics.setColor(0);

    int row;
    int col;
    for (row = 0; row < 20; ++row) {
      for (col = 0; col < 15; ++col) {
        fillMask[row][col] = false;
      }
    }

    for (row = 0; row < 20; ++row) {
      for (col = 0; col < 15; ++col) {
        if (fillLevels[row][col] != 0 && !fillMask[row][col]) {
          if (row + 1 < 20 && fillLevels[row + 1][col] < 16 && 10 <= row) {
            if (fillLevels[row + 1][col] == 0) {
              fillMask[row + 1][col] = true;
            }

            fillLevels[row + 1][col] = fillLevels[row][col] - 2;
          }

          if (row - 1 >= 0 && fillLevels[row - 1][col] < 16 && 10 > row) {
            if (fillLevels[row - 1][col] == 0) {
              fillMask[row - 1][col] = true;
            }

            fillLevels[row - 1][col] = fillLevels[row][col];
          }

          if (col + 1 < 15 && fillLevels[row][col + 1] < 16 && 7 <= col) {
            if (fillLevels[row][col + 1] == 0) {
              fillMask[row][col + 1] = true;
            }

            fillLevels[row][col + 1] = fillLevels[row][col] - 2;
          }

          if (col - 1 >= 0 && fillLevels[row][col - 1] < 16 && 7 >= col) {
            if (fillLevels[row][col - 1] == 0) {
              fillMask[row][col - 1] = true;
            }

            fillLevels[row][col - 1] = fillLevels[row][col];
          }

          if (fillLevels[row][col] < 16) {
            fillLevels[row][col] += 2;
          }

          graphics.fillRect(col * 16 + 8 - fillLevels[row][col] / 2, row * 16 + 8 - fillLevels[row][col] / 2, fillLevels[row][col], fillLevels[row][col]);
        }
      }
    }
  }

  /**
   * Allocates fresh link arrays and empties the pool, leaving an empty list (head 0, tail -1) so
   * the next spawn takes slot 0.
   */
  private static void clearBalls() {
    prevLinks = new int[100];
    nextLinks = new int[100];
    slotUsed = new int[100];
    sortLinks = new int[100];

    for (int idx = 0; idx < 100; ++idx) {
      prevLinks[idx] = -1;
      balls[idx] = null;
      nextLinks[idx] = -1;
      slotUsed[idx] = -1;
      freeSlot = 0;
      headIndex = 0;
      tailIndex = -1;
    }
  }

  /**
   * Releases level images before the menu loader runs; sprite slots 6 and 7 (loading screen) and
   * 10 (menu bar) are kept because the loader and the menus draw them.
   */
  private static void releaseImages() {
    ballImage = null;
    backdropImage = null;
    midBallImage = null;
    bombEffectImage = null;
    lightImage = null;
    ballBombImage = null;
    sideImage = null;
    ballAnim = null;
    textureGfx = null;
    textureImage = null;

    int idx;
    for (idx = 0; idx < spriteImages.length; ++idx) {
      if (idx != 10 && idx != 6 && idx != 7) {
        spriteImages[idx] = null;
      }
    }

    for (idx = 0; idx < numberImages.length; ++idx) {
      numberImages[idx] = null;
    }

    tutorialAnim = null;
  }

  /**
   * Staged menu loader called once per frame by screen 6: each listed tick loads its own
   * resources, ticks past 53 add 5 extra per frame, and once tick passes 100 it resets per-run
   * state, reads the saved records, starts track 0 and returns true. With skipLoad no resources
   * load and tick advances 10 extra per frame.
   */
  private static boolean loadMenuImages() {
    try {
      if (skipLoad) {
        tick += 10;
      } else {
        switch (tick) {
          case 1:
            releaseImages();
            System.gc();
            if (introAnim == null) {
              introAnim = new CompressedSprite(assetPrefix + "/r1.act", assetPrefix + "/r1.png");
              introAnim.setSequence(0);
            }
            break;
          case 2:
            if (helperAnim == null) {
              helperAnim = new CompressedSprite(assetPrefix + "/r2.act", assetPrefix + "/r2.png");
              helperAnim.setSequence(3);
            }
            break;
          case 3:
            if (menuBackground == null) {
              menuBackground = Image.createImage(assetPrefix + "/menubg.png");
            }

            spriteImages[12] = Image.createImage(assetPrefix + "/gamemode.png");
            break;
          case 5:
            spriteImages[4] = Image.createImage(assetPrefix + "/chooselevel.png");
            break;
          case 6:
            spriteImages[5] = Image.createImage(assetPrefix + "/chooselevel1.png");
            break;
          case 8:
            spriteImages[9] = Image.createImage(assetPrefix + "/icon_lock.png");
            break;
          case 10:
            arrowImages[2] = Image.createImage(assetPrefix + "/darrow.png");
            break;
          case 11:
            arrowImages[3] = Image.createImage(assetPrefix + "/uarrow.png");
            break;
          case 12:
            arrowImages[0] = Image.createImage(assetPrefix + "/larrow.png");
            break;
          case 13:
            arrowImages[1] = Image.createImage(assetPrefix + "/rarrow.png");
            break;
          case 14:
            spriteImages[10] = Image.createImage(assetPrefix + "/menubar.png");
            break;
          case 17: {
            // 13440 is 240 x 26 pixels, all set to one ARGB value and turned into an image with
            // alpha enabled for the map's top bar.
            int[] pixels = new int[13440];

            for (int idx = 0; idx < pixels.length; ++idx) {
              pixels[idx] = -1442840576;
            }

            topBarImage = Image.createRGBImage(pixels, 240, 26, true);
            numberImages[4] = Image.createImage(assetPrefix + "/cardnum.png");
            break;
          }
          case 49:
            spriteImages[8] = Image.createImage(assetPrefix + "/title.png");
            break;
          case 51:
            // Menu rows sit 27 pixels apart from y 65, e.g. item 3 at 146; every item starts below
            // the screen at y 320.
            menuBaseY = new int[10];

            for (int idx = 0; idx < 10; ++idx) {
              menuY[idx] = 320;
              menuX[idx] = 20;
              menuBaseY[idx] = 65 + idx * 27;
            }
            break;
          case 52:
            spriteImages[3] = Image.createImage(assetPrefix + "/stagepic.png");
            spriteImages[16] = Image.createImage(assetPrefix + "/stagepic1.png");
            spriteImages[17] = Image.createImage(assetPrefix + "/stagepic2.png");
            break;
          default:
            break;
        }

        // Loads end at tick 52; after 53 the bar runs quickly to 100.
        if (tick > 53) {
          tick += 5;
        }
      }

      drawLoadingScreen(tick);
      if (tick <= 100) {
        return false;
      }

      System.gc();
      resetState();
      loadRecords();
      playMusic(0, -1);
      return true;
    } catch (IOException ex) {
      ex.printStackTrace();
      return false;
    }
  }

  /**
   * Staged level loader called once per frame by screen 129, one group per tick: tick 1 stops
   * music and frees menu images, tick 5 picks the backdrop and bar images from the card type, and
   * ticks after 43 load nothing while paint waits for 100.
   */
  private static void loadLevelImages() {
    try {
      switch (tick) {
        case 1:
          stopMusic();

          for (int index = 0; index < spriteImages.length; ++index) {
            if (index != 10 && index != 6 && index != 7) {
              spriteImages[index] = null;
            }
          }

          menuBackground = null;
          topBarImage = null;
          numberImages[0] = null;
          arrowImages[0] = null;
          arrowImages[1] = null;
          arrowImages[2] = null;
          arrowImages[3] = null;
          System.gc();
          break;
        case 2:
          spriteImages[0] = Image.createImage(assetPrefix + "/bg_time.png");
          spriteImages[1] = Image.createImage(assetPrefix + "/time_effect.png");
          break;
        case 3:
          ballImage = Image.createImage(assetPrefix + "/ball.png");
          break;
        case 4:
          numberImages[11] = Image.createImage(assetPrefix + "/number1.png");
          numberImages[7] = Image.createImage(assetPrefix + "/timefont1.png");
          numberImages[6] = Image.createImage(assetPrefix + "/scoreNum1.png");
          numberImages[8] = Image.createImage(assetPrefix + "/scoreNum.png");
          break;
        case 5:
          // The backdrop file name embeds the card type, e.g. type 2 loads gbg2.png; type 3 also
          // gets its own bar images.
          backdropImage = Image.createImage(assetPrefix + "/gbg" + levelGrid[cursorCard >> 8][cursorCard & 15][2] + ".png");
          if (levelGrid[cursorCard >> 8][cursorCard & 15][2] == 3) {
            spriteImages[5] = Image.createImage(assetPrefix + "/line3.png");
            spriteImages[9] = Image.createImage(assetPrefix + "/scoreline1.png");
            break;
          }

          spriteImages[5] = Image.createImage(assetPrefix + "/line1.png");
          spriteImages[9] = Image.createImage(assetPrefix + "/scoreline2.png");
          break;
        case 6:
          tutorialAnim = new FrameAnimation("/t.dat", "/t.png");
          break;
        case 7:
          cupAnim = new FrameAnimation("/cup.dat", assetPrefix + "/cup.png");
          midBallImage = Image.createImage(assetPrefix + "/midball.png");
          break;
        case 8:
          bombEffectImage = Image.createImage(assetPrefix + "/bombeffect.png");
          break;
        case 9:
          lightImage = Image.createImage(assetPrefix + "/light.png");
          break;
        case 10:
          ballBombImage = Image.createImage(assetPrefix + "/ballbomb.png");
          break;
        case 11:
          sideImage = Image.createImage(assetPrefix + "/side.png");
          break;
        case 12:
          // Off-screen 212 x 180 image that drawGame paints the rings into before buildTexture
          // reads its pixels.
          textureImage = Image.createImage(212, 180);
          textureGfx = textureImage.getGraphics();
          break;
        case 14:
          numberImages[4] = Image.createImage(assetPrefix + "/timefont.png");
          numberImages[5] = Image.createImage(assetPrefix + "/mtimefont.png");
          break;
        case 16:
          numberImages[12] = Image.createImage(assetPrefix + "/dnumb.png");
          numberImages[9] = Image.createImage(assetPrefix + "/dnums.png");
          break;
        case 17:
          spriteImages[20] = Image.createImage(assetPrefix + "/alertside.png");
          break;
        case 18:
          spriteImages[21] = Image.createImage(assetPrefix + "/score.png");
          spriteImages[22] = Image.createImage(assetPrefix + "/KEY1.png");
          break;
        case 19:
          spriteImages[13] = Image.createImage(assetPrefix + "/jilu.png");
          break;
        case 20:
        case 26:
        case 28:
        case 30:
        case 35:
        case 38:
        case 39:
        case 40:
        case 41:
        case 42:
          break;
        case 21:
          // Depends on ballBombImage from tick 10; starting it finished keeps drawGame from
          // playing it until it is restarted.
          ballAnim = new CompressedSprite(assetPrefix + "/ballbomb.act", ballBombImage);
          ballAnim.finished = true;
          break;
        case 31:
          spriteImages[2] = Image.createImage(assetPrefix + "/ingamemode.png");
          spriteImages[3] = Image.createImage(assetPrefix + "/gbg_b.png");
          break;
        case 32:
          numberImages[3] = Image.createImage(assetPrefix + "/levelnum.png");
          spriteImages[4] = Image.createImage(assetPrefix + "/level.png");
          break;
        case 33:
          spriteImages[8] = Image.createImage(assetPrefix + "/bomb.png");
          break;
        case 34:
          spriteImages[11] = Image.createImage(assetPrefix + "/gettitle.png");
          break;
        case 36:
          spriteImages[16] = Image.createImage(assetPrefix + "/ylight.png");
          spriteImages[17] = Image.createImage(assetPrefix + "/ylightf.png");
          break;
        case 43:
          System.gc();
          return;
        default:
          return;
      }
    } catch (IOException ex) {
      ex.printStackTrace();
    }
  }

  /**
   * Insertion sort of the live list into sortLinks by ascending depth, so drawGame paints lower
   * depths first; balls with negative depth are left out, and a ball is placed before earlier
   * balls of equal depth because the scan stops at the first depth not below its own.
   */
  private static void sortBalls() {
    int sorted = -1;

    for (int cur = headIndex; cur >= 0 && balls[cur] != null; cur = nextLinks[cur]) {
      int curDepth = balls[cur].depth;
      if (curDepth >= 0) {
        int prev = sorted;

        int insertAfter;
        for (insertAfter = -1; prev >= 0 && balls[prev].depth < curDepth; prev = sortLinks[prev]) {
          insertAfter = prev;
        }

        if (insertAfter < 0) {
          sorted = cur;
        } else {
          sortLinks[insertAfter] = cur;
        }

        // Links the current ball to the first node that is not shallower, or -1 when it goes last.
        sortLinks[cur] = prev;
      }
    }

    sortHead = sorted;
  }

  /**
   * Takes the queued type and lane at spawnSlot, refills that entry with a random type below
   * ballTypes and a lane 0 to 3, appends a new Token at freeSlot to the tail of the list and finds
   * the next free slot; when the pool is already full it returns null, though the queue still
   * advances.
   */
  private static Token spawnBall() {
    int type = spawnTypes[spawnSlot];
    int lane = spawnLanes[spawnSlot];
    if (spawnSlot < 5) {
      spawnTypes[spawnSlot] = randomInt(0, ballTypes - 1);
      spawnLanes[spawnSlot] = randomInt(0, 3);
    }

    if (spawnSlot < 4) {
      ++spawnSlot;
    } else {
      spawnSlot = 0;
    }

    if (freeSlot == -1) {
      return null;
    }

    Token ball = new Token(type, lane);
    ball.index = freeSlot;
    balls[freeSlot] = ball;
    slotUsed[freeSlot] = 1;
    prevLinks[freeSlot] = tailIndex;
    if (tailIndex != -1) {
      nextLinks[tailIndex] = freeSlot;
    }

    nextLinks[freeSlot] = -1;
    tailIndex = freeSlot;

    // Linear scan from 0, so freeSlot is always the lowest free index, or -1 when all 100 slots
    // are used.
    for (int slot = 0; slot < 100; ++slot) {
      if (slotUsed[slot] == -1) {
        freeSlot = slot;
        return ball;
      }
    }

    freeSlot = -1;
    return ball;
  }

  /**
   * Reads the application property into appUrlProperty, normalising a missing, empty or "-1"
   * value, or any failure, to "0".
   */
  private static void loadUrlProperty() {
    try {
      appUrlProperty = main.midlet.getAppProperty("URL_ECAP_GMG");
      if (appUrlProperty == null || appUrlProperty.equals("-1") || appUrlProperty.equals("")) {
        appUrlProperty = "0";
      }
    } catch (Exception ex) {
      appUrlProperty = "0";
      ex.printStackTrace();
    }

    System.out.println("URL = " + appUrlProperty);
  }

  /**
   * Fills a slot's ellipse, converting its left, top, right, bottom bounds into position and size.
   */
  private static void drawArc(Graphics graphics, int color, int idx) {
    graphics.setColor(color);
    graphics.fillArc(slotBounds[idx][0], slotBounds[idx][1], slotBounds[idx][2] - slotBounds[idx][0], slotBounds[idx][3] - slotBounds[idx][1], 0, 360);
  }

  /**
   * Creates, realizes and prefetches seven MIDI players from 0.mid to 6.mid; a failure stops the
   * loop and leaves the remaining players null.
   */
  private static void loadMusic() {
    try {
      musicPlayers = new Player[7];

      for (int idx = 0; idx < 7; ++idx) {
        InputStream stream = "".getClass().getResourceAsStream(assetPrefix + "/" + idx + ".mid");
        musicPlayers[idx] = Manager.createPlayer(stream, "audio/midi");
        musicPlayers[idx].realize();
        musicPlayers[idx].prefetch();
      }
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  /**
   * While track 3 is playing no other track can start. Otherwise, with sound on, it starts index
   * with the given loop count (-1 repeats indefinitely) unless that same track is already playing,
   * stopping the previous track first when switching.
   */
  public static void playMusic(int index, int loops) {
    if (musicIndex == 3 && musicPlayers[musicIndex].getState() == Player.STARTED) {
      return;
    }

    musicRestart = 0;
    if (soundOn && (index < 0 || musicIndex < 0 || index != musicIndex || musicPlayers[index].getState() != Player.STARTED)) {
      // The previous track is stopped only when a different, existing track replaces it.
      if (index >= 0 && musicIndex >= 0 && index != musicIndex && musicPlayers[index] != null) {
        try {
          musicPlayers[musicIndex].stop();
        } catch (MediaException ex) {
          ex.printStackTrace();
        }
      }

      if (musicPlayers != null && musicPlayers[index] != null) {
        try {
          musicIndex = index;
          musicPlayers[index].setLoopCount(loops);
          musicPlayers[index].start();
        } catch (Exception ex) {
          ex.printStackTrace();
        }
      }
    }
  }

  private static void stopMusic() {
    if (musicIndex < 0) {
      return;
    }

    try {
      musicPlayers[musicIndex].stop();
    } catch (MediaException ex) {
    }
  }

  /**
   * Copies the 212 x 180 texture (38160 pixels) into textureRgb for drawRGB: pixels equal to -1 or
   * 0 become 0, which is fully transparent in ARGB, two fixed values map to one other fixed value,
   * and every other pixel has a fixed constant subtracted.
   */
  private static void buildTexture() {
    int[] pixels = new int[38160];
    textureImage.getRGB(pixels, 0, 212, 0, 0, 212, 180);

    for (int idx = 0; idx < 38160; ++idx) {
      if (pixels[idx] != -1 && pixels[idx] != 0) {
        if (pixels[idx] != -16711933 && pixels[idx] != 65283) {
          pixels[idx] -= 1442840576;
        } else {
          pixels[idx] = 285277955;
        }
      } else {
        pixels[idx] = 0;
      }
    }

    textureRgb = pixels;
  }

  /**
   * Removes a ball: spawns three particles at its centre (14 pixels from its position), counts the
   * pop, closes its slot in slotBalls, clears the Token, unlinks it and frees its pool slot, then
   * shakes the screen and vibrates for 100 ms.
   */
  public static void popBall(int index) {
    particles[spawnIndex] = new HomingShot(balls[index].posX + 10 + 4, balls[index].posY + 10 + 4, balls[index].type, 0);
    // Each particle write advances spawnIndex with wrap-around, so the oldest particles are
    // overwritten when all 50 are in use.
    spawnIndex = spawnIndex >= 49 ? 0 : spawnIndex + 1;
    particles[spawnIndex] = new HomingShot(balls[index].posX + 10 + 4, balls[index].posY + 10 + 4, balls[index].type, 1);
    spawnIndex = spawnIndex >= 49 ? 0 : spawnIndex + 1;
    ++comboCount;
    particles[spawnIndex] = new HomingShot(balls[index].posX + 10 + 4, balls[index].posY + 10 + 4, balls[index].type, 2);
    spawnIndex = spawnIndex >= 49 ? 0 : spawnIndex + 1;
    ++ballsPopped;
    playMusic(5, 1);

    int slot;
    int next;
    // When the popped ball holds a slot other than the last, later slots move down one place and
    // the vacated end becomes null.
    for (slot = 0; slot < slotCount; ++slot) {
      if (slotBalls[slot] == balls[index] && slot != slotCount - 1) {
        for (next = slot + 1; next < slotCount; ++next) {
          slotBalls[next - 1] = slotBalls[next];
          slotBalls[next] = null;
        }
      }
    }

    balls[index].posX = 0;
    balls[index].posY = 0;
    balls[index].width = 0;
    balls[index].height = 0;
    balls[index].color = 0;
    balls[index].depth = 0;
    balls[index].lane = 0;
    balls[index].state = 0;
    balls[index].type = -1;
    balls[index].turned = false;
    balls[index].index = -1;
    balls[index].pendingState = -1;
    slotUsed[index] = -1;
    // If it was the tail, the tail moves to its predecessor; if it was also the head the list
    // becomes empty (head 0, tail -1), otherwise the head moves to its successor.
    if (nextLinks[index] != -1) {
      prevLinks[nextLinks[index]] = prevLinks[index];
    } else {
      tailIndex = prevLinks[index];
    }

    if (prevLinks[index] != -1) {
      nextLinks[prevLinks[index]] = nextLinks[index];
    } else if (nextLinks[index] == -1) {
      headIndex = 0;
      tailIndex = -1;
    } else {
      headIndex = nextLinks[index];
    }

    prevLinks[index] = -1;
    nextLinks[index] = -1;
    shaking = true;
    shakeAmount = 3;
    shakeAxis = randomInt(0, 1);
    Display.getDisplay(main.midlet).vibrate(100);
  }

  /**
   * Places the sprites in each face's six slots on screen according to the face's position
   * relative to cubeCurrent: neighbours 0 to 3, the current face and the remaining face each get
   * their own layout, depth band and pendingState. Positions are stored shifted left by 8, e.g.
   * slot 2 of neighbour 0 gets x (120 - 36) << 8, which is 84 << 8.
   */
  private static void updateCubes() {
    for (int slot = 0; slot < 6; ++slot) {
      for (int face = 0; face < 6; ++face) {
        if (cubeFaces[face] == cubeCurrent.neighbors[0]) {
          if (cubeCurrent.neighbors[0].slotSprites[slot] != null) {
            cubeCurrent.neighbors[0].slotSprites[slot].forceDraw = true;
            cubeCurrent.neighbors[0].slotSprites[slot].posX = 120 - (slot + 1) * 24 / 2 << 8;
            cubeCurrent.neighbors[0].slotSprites[slot].posY = 170 + (slot - 1) * 4 + 9 << 8;
            cubeCurrent.neighbors[0].slotSprites[slot].depth = 30 + slot;
            cubeCurrent.neighbors[0].slotSprites[slot].pendingState = 0;
          }
        } else if (cubeFaces[face] == cubeCurrent.neighbors[1]) {
          if (cubeCurrent.neighbors[1].slotSprites[slot] != null) {
            cubeCurrent.neighbors[1].slotSprites[slot].forceDraw = true;
            cubeCurrent.neighbors[1].slotSprites[slot].posX = 120 + (slot + 1) * 24 / 2 + 4 << 8;
            cubeCurrent.neighbors[1].slotSprites[slot].posY = 168 - (slot - 1) * 4 - 9 + 2 << 8;
            cubeCurrent.neighbors[1].slotSprites[slot].depth = 19 - slot;
            cubeCurrent.neighbors[1].slotSprites[slot].pendingState = 1;
          }
        } else if (cubeFaces[face] == cubeCurrent.neighbors[2]) {
          if (cubeCurrent.neighbors[2].slotSprites[slot] != null) {
            cubeCurrent.neighbors[2].slotSprites[slot].forceDraw = true;
            cubeCurrent.neighbors[2].slotSprites[slot].posY = 115 - (slot + 1) * 18 / 2 + 50 << 8;
            cubeCurrent.neighbors[2].slotSprites[slot].posX = 117 - (slot - 1) * 5 - 9 << 8;
            if (cubeCurrent.neighbors[2].active) {
              cubeCurrent.neighbors[2].slotSprites[slot].depth = 10 - slot;
            } else {
              cubeCurrent.neighbors[2].slotSprites[slot].depth = 19 - slot;
            }

            cubeCurrent.neighbors[2].slotSprites[slot].pendingState = 2;
          }
        } else if (cubeFaces[face] == cubeCurrent.neighbors[2]) {
          if (cubeCurrent.neighbors[2].slotSprites[slot] != null) {
            cubeCurrent.neighbors[2].slotSprites[slot].forceDraw = true;
            cubeCurrent.neighbors[2].slotSprites[slot].posY = 115 - (slot + 1) * 18 / 2 + 50 << 8;
            cubeCurrent.neighbors[2].slotSprites[slot].posX = 115 - (slot - 1) * 6 - 9 << 8;
            if (cubeCurrent.neighbors[2].active) {
              cubeCurrent.neighbors[2].slotSprites[slot].depth = 10 - slot;
            } else {
              cubeCurrent.neighbors[2].slotSprites[slot].depth = 19 - slot;
            }

            cubeCurrent.neighbors[2].slotSprites[slot].pendingState = 2;
          }
        } else if (cubeFaces[face] == cubeCurrent.neighbors[3]) {
          if (cubeCurrent.neighbors[3].slotSprites[slot] != null) {
            cubeCurrent.neighbors[3].slotSprites[slot].forceDraw = true;
            cubeCurrent.neighbors[3].slotSprites[slot].posY = 129 + (slot + 1) * 18 / 2 + 50 - 5 << 8;
            cubeCurrent.neighbors[3].slotSprites[slot].posX = 123 + (slot - 1) * 6 + 9 + 5 << 8;
            if (cubeCurrent.neighbors[3].active) {
              cubeCurrent.neighbors[3].slotSprites[slot].depth = slot;
            } else {
              cubeCurrent.neighbors[3].slotSprites[slot].depth = 30 + slot;
            }

            cubeCurrent.neighbors[3].slotSprites[slot].pendingState = 3;
          }
        } else if (cubeFaces[face] == cubeCurrent) {
          if (cubeCurrent.slotSprites[slot] != null) {
            cubeCurrent.slotSprites[slot].forceDraw = true;
            cubeCurrent.slotSprites[slot].posY = 120 - (slot + 1) * 26 / 2 + 50 << 8;
            cubeCurrent.slotSprites[slot].posX = 30720;
            cubeCurrent.slotSprites[slot].depth = 30 + slot;
            cubeCurrent.slotSprites[slot].pendingState = 4;
          }
        } else if (cubeFaces[face].slotSprites[slot] != null) {
          cubeFaces[face].slotSprites[slot].forceDraw = true;
          cubeFaces[face].slotSprites[slot].posY = 120 + (slot + 1) * 26 / 2 + 50 << 8;
          cubeFaces[face].slotSprites[slot].posX = 30720;
          cubeFaces[face].slotSprites[slot].depth = 9 - slot;
          cubeFaces[face].slotSprites[slot].pendingState = 5;
        }
      }
    }

    // Clears the active flags that rotateCube may have set on the side faces, once they have been
    // laid out.
    cubeCurrent.neighbors[3].active = false;
    cubeCurrent.neighbors[2].active = false;
  }

  /**
   * One play step: advances every ball, applies rotation keys, updates the current face and lays
   * out face sprites, moves balls, refreshes ring colours, moves or collects particles, spawns on
   * schedule, refills bombs, adds score and checks for the end of the stage.
   */
  private static void updateGame() {
    int idx;
    for (idx = headIndex; idx != -1; idx = nextLinks[idx]) {
      if (balls[idx] != null) {
        balls[idx].advance();
        // Cleared here so that only balls laid out by updateCubes this frame keep forceDraw set.
        balls[idx].forceDraw = false;
      }
    }

    rotateCube();
    // Reset just before cubeCurrent.update(), so drawGame sees only this frame's value.
    maxLoaded = 0;
    cubeCurrent.update();
    updateCubes();

    for (idx = headIndex; idx != -1; idx = nextLinks[idx]) {
      if (balls[idx] != null) {
        balls[idx].stepPosition();
      }
    }

    if (textureDirty) {
      for (idx = 0; idx < slotCount; ++idx) {
        if (slotBalls[idx] != null && slotBalls[idx].index != -1) {
          slotColors[idx] = slotBalls[idx].color;
        } else {
          slotColors[idx] = idx % 2 == 0 ? 6845322 : 9936820;
        }
      }
    }

    for (idx = 0; idx < 50; ++idx) {
      if (particles[idx] != null) {
        // A collected particle starts the counter flash if it is idle and counts toward
        // clearedCount.
        if (particles[idx].isInside(counterRect)) {
          if (counterFlash == 3) {
            counterFlash = 0;
          }

          ++clearedCount;
          particles[idx] = null;
        } else {
          particles[idx].move();
        }
      }
    }

    // With spawnInterval 24, balls spawn on ticks 0, 24, 48 and so on, and only while the play
    // screen is showing.
    if (tick % spawnInterval == 0 && screenId == 111) {
      spawnBall().depth = 10;
    }

    // Below maxBombs, bombTimer counts frames and each bombInterval frames adds a bomb, e.g. an
    // interval of 150 at 80 ms per frame is 12 seconds.
    if (bombs < maxBombs) {
      if (bombTimer != -1) {
        ++bombTimer;
      }

      if (bombTimer >= bombInterval) {
        ++bombs;
        bombTimer = 0;
        pulseCount = 8;
        if (bombs >= maxBombs) {
          bombs = maxBombs;
        }
      }
    }

    addScore();
    updateLevelState();
  }

  /**
   * Draws the field back to front: backdrop, then the ring texture just before the first ball with
   * depth 10 or more, the face highlights and centre image just before the first ball at depth 30,
   * every ball in sorted order, the ball animation, particles and the HUD. If no ball reaches
   * those depths, the board and highlights are drawn after all the balls.
   */
  private static void drawGame() {
    sortBalls();
    if (shaking) {
      if (tick % 2 == 0) {
        if (shakeAxis == 0) {
          gfx.translate(shakeAmount, 0);
        } else {
          gfx.translate(0, shakeAmount);
        }
      } else if (shakeAxis == 0) {
        gfx.translate(-shakeAmount, 0);
      } else {
        gfx.translate(0, -shakeAmount);
      }
    }

    drawBackdrop();
    // Rings are drawn into the off-screen image only when textureDirty is set: slot 5, the
    // outermost, always, and slot minLoaded - 1 in the second colour.
    if (textureDirty) {
      textureGfx.setColor(16777215);
      textureGfx.fillRect(0, 0, 212, 180);
      drawArc(textureGfx, 6845322, 5);
      if (minLoaded > 0) {
        drawArc(textureGfx, 9936820, minLoaded - 1);
      }

      textureGfx.drawImage(sideImage, 108, 91, 3);
      buildTexture();
      textureDirty = false;
    }

    int cur = sortHead;
    int cubeDrawn = 0;
    int boardDrawn = 0;
    for (; cur != -1; cur = sortLinks[cur]) {
      // The texture is drawn at (14, 80) with alpha, clipped above the bottom 30 pixels of the
      // screen.
      if (balls[cur].depth >= 10 && boardDrawn == 0) {
        gfx.setClip(0, 0, 240, 290);
        gfx.drawRGB(textureRgb, 0, 212, 14, 80, 212, 180, true);
        if (maxLoaded > 4) {
          // The side warning is drawn as two halves with the right one mirrored; blinkPhase cycles
          // 0 to 6 and selects one of two image offsets or nothing, cycling faster when maxLoaded
          // is above 5.
          if (maxLoaded > 5 && blinkPhase % 4 < 2 || maxLoaded <= 5 && (blinkPhase < 2 || blinkPhase >= 6 && blinkPhase < 8)) {
            gfx.setClip(33, 93, 90, 156);
            gfx.drawImage(spriteImages[20], 33, 93, 0);
            gfx.setClip(123, 93, 90, 156);
            directGfx.drawImage(spriteImages[20], 33, 93, 0, DirectGraphics.FLIP_HORIZONTAL);
          } else if (maxLoaded > 5 && blinkPhase % 4 > 2 || maxLoaded <= 5 && blinkPhase < 4) {
            gfx.setClip(33, 93, 90, 156);
            gfx.drawImage(spriteImages[20], -57, 93, 0);
            gfx.setClip(123, 93, 90, 156);
            directGfx.drawImage(spriteImages[20], 123, 93, 0, DirectGraphics.FLIP_HORIZONTAL);
          }

          ++blinkPhase;
          if (blinkPhase >= 7) {
            blinkPhase = 0;
          }
        }

        boardDrawn = 1;
      }

      // Depth 30 is the lowest depth updateCubes gives to front-facing slot sprites, so the
      // highlights are drawn beneath them.
      if (balls[cur].depth == 30 && cubeDrawn == 0) {
        drawCubeHighlight();
        drawOverlay();
        cubeDrawn = 1;
      }

      balls[cur].draw();
    }

    // No ball reached depth 10, so the board is drawn now, above every ball.
    if (boardDrawn == 0) {
      gfx.setClip(0, 0, 240, 290);
      gfx.drawRGB(textureRgb, 0, 212, 14, 80, 212, 180, true);
      if (maxLoaded > 4) {
        if (maxLoaded > 5 && blinkPhase % 4 < 2 || maxLoaded <= 5 && (blinkPhase < 2 || blinkPhase >= 6 && blinkPhase < 8)) {
          gfx.setClip(33, 93, 90, 156);
          gfx.drawImage(spriteImages[20], 33, 93, 0);
          gfx.setClip(123, 93, 90, 156);
          directGfx.drawImage(spriteImages[20], 33, 93, 0, DirectGraphics.FLIP_HORIZONTAL);
        } else if (maxLoaded > 5 && blinkPhase % 4 >= 2 || maxLoaded <= 5 && blinkPhase < 4) {
          gfx.setClip(33, 93, 90, 156);
          gfx.drawImage(spriteImages[20], -57, 93, 0);
          gfx.setClip(123, 93, 90, 156);
          directGfx.drawImage(spriteImages[20], 123, 93, 0, DirectGraphics.FLIP_HORIZONTAL);
        }

        ++blinkPhase;
        if (blinkPhase >= 7) {
          blinkPhase = 0;
        }
      }
    }

    if (cubeDrawn == 0) {
      drawCubeHighlight();
      drawOverlay();
    }

    // The ball animation plays only while it is unfinished and bonusIndex is not -1.
    if (!ballAnim.finished && bonusIndex != -1) {
      ballAnim.advanceAndDraw(gfx, 120, 170);
    }

    for (int idx = 0; idx < 50; ++idx) {
      if (particles[idx] != null) {
        particles[idx].draw();
      }
    }

    drawTopBar();
    // Reverses the shift applied at the start of drawGame and decays the shake by one pixel.
    if (shaking) {
      if (tick % 2 == 0) {
        if (shakeAxis == 0) {
          gfx.translate(-shakeAmount, 0);
        } else {
          gfx.translate(0, -shakeAmount);
        }
      } else if (shakeAxis == 0) {
        gfx.translate(shakeAmount, 0);
      } else {
        gfx.translate(0, shakeAmount);
      }

      if (shakeAmount > 0) {
        --shakeAmount;
        return;
      }

      shaking = false;
    }
  }

  /**
   * Adds points for comboCount on every call: 10 per count below 3, then 40, 80 and 120 for 3, 4
   * and 5, and 160 from 6 up, e.g. a count of 4 adds 80 each frame.
   */
  private static void addScore() {
    if (comboCount < 3) {
      scoreTotal += comboCount * 10;
    } else if (comboCount == 3) {
      scoreTotal += 40;
    } else if (comboCount == 4) {
      scoreTotal += 80;
    } else if (comboCount == 5) {
      scoreTotal += 120;
    } else if (comboCount >= 6) {
      scoreTotal += 160;
    }
  }

  /**
   * Type 2 cards are lost when the clock runs out and won when clearedCount reaches targetCount,
   * which it is clamped to; type 1 cards are won when the clock runs out; type 3 cards end only
   * through stageLost or stageWon, such as the key sequence on screen 111. Either flag sends play
   * to the end screen 118 with its panel opening.
   */
  private static void updateLevelState() {
    if (levelGrid[cursorCard >> 8][cursorCard & 15][2] != 3) {
      if (levelGrid[cursorCard >> 8][cursorCard & 15][2] == 2) {
        if (remainingMs <= 0) {
          stageLost = true;
        }

        if (clearedCount >= targetCount) {
          clearedCount = targetCount;
          stageWon = true;
        }
      } else if (levelGrid[cursorCard >> 8][cursorCard & 15][2] == 1 && remainingMs <= 0) {
        stageWon = true;
      }
    }

    if (stageLost || stageWon) {
      prevScreen = screenId;
      screenId = 118;
      tick = 0;
      nextScreen = -3;
    }
  }

  /**
   * Reads the single 100-byte record of store "BA" in the layout saveRecords writes; with no
   * record yet it only gives cards whose best is 0 a default by type (180, 720 or 60) and returns.
   */
  private static void loadRecords() {
    RecordStore store = null;
    try {
      store = RecordStore.openRecordStore("BA", true);
      if (store.getNumRecords() == 0) {
        for (int group = 0; group < levelGrid.length; ++group) {
          for (int card = 0; card < levelGrid[group].length; ++card) {
            if (levelGrid[group][card][6] == 0) {
              if (levelGrid[group][card][2] == 2) {
                levelGrid[group][card][6] = 180;
              } else if (levelGrid[group][card][2] == 1) {
                levelGrid[group][card][6] = 720;
              } else if (levelGrid[group][card][2] == 3) {
                levelGrid[group][card][6] = 60;
              }
            }
          }
        }

        store.closeRecordStore();
        return;
      }

      // Record ids start at 1, so the only record written by saveRecords is read here.
      store.getRecord(1, saveBuffer, 0);
      int idx = 0;

      for (int group = 0; group < levelGrid.length; ++group) {
        for (int card = 0; card < levelGrid[group].length; ++card) {
          levelGrid[group][card][3] = saveBuffer[idx];
          ++idx;
          // The best is stored as four little-endian bytes, e.g. bytes 0x2C, 0x01, 0, 0 give 300.
          levelGrid[group][card][6] = (saveBuffer[idx] & 255)
                  | (saveBuffer[idx + 1] & 255) << 8
                  | (saveBuffer[idx + 2] & 255) << 16
                  | (saveBuffer[idx + 3] & 255) << 24;
          idx += 4;
          levelGrid[group][card][7] = saveBuffer[idx];
          ++idx;
        }
      }

      for (int star = 0; star < awards.length; ++star) {
        // OR keeps the name index bits set by loadAssets and adds the saved unlock byte.
        awards[star] |= saveBuffer[idx++] & 255;
      }

      recordsSet = (saveBuffer[idx] & 255)
              | (saveBuffer[idx + 1] & 255) << 8
              | (saveBuffer[idx + 2] & 255) << 16
              | (saveBuffer[idx + 3] & 255) << 24;
      store.closeRecordStore();

      // After loading, cards with a stored best of 0 again get defaults by type, here 120 for type
      // 2.
      for (int group = 0; group < levelGrid.length; ++group) {
        for (int card = 0; card < levelGrid[group].length; ++card) {
          if (levelGrid[group][card][6] == 0) {
            if (levelGrid[group][card][2] == 2) {
              levelGrid[group][card][6] = 120;
            } else if (levelGrid[group][card][2] == 1) {
              levelGrid[group][card][6] = 720;
            } else if (levelGrid[group][card][2] == 3) {
              levelGrid[group][card][6] = 60;
            }
          }
        }
      }
    } catch (Exception ex) {
      // On any failure the store is closed if it was opened, and levelGrid keeps whatever was read
      // before the failure.
      try {
        store.closeRecordStore();
      } catch (Exception closeEx) {
      }
    }
  }

  /**
   * Serialises the 15 cards in row order as state byte, best as four little-endian bytes and
   * record count byte, then five award low bytes and recordsSet, into record 1, adding the record
   * when the store is empty.
   */
  private static void saveRecords() {
    RecordStore store = null;
    try {
      store = RecordStore.openRecordStore("BA", true);
      int idx = 0;

      for (int group = 0; group < levelGrid.length; ++group) {
        for (int card = 0; card < levelGrid[group].length; ++card) {
          // State and record count are each stored as one byte.
          saveBuffer[idx] = (byte) levelGrid[group][card][3];
          ++idx;
          saveBuffer[idx] = (byte) (levelGrid[group][card][6] & 255);
          ++idx;
          saveBuffer[idx] = (byte) (levelGrid[group][card][6] >> 8 & 255);
          ++idx;
          saveBuffer[idx] = (byte) (levelGrid[group][card][6] >> 16 & 255);
          ++idx;
          saveBuffer[idx] = (byte) (levelGrid[group][card][6] >> 24 & 255);
          ++idx;
          saveBuffer[idx] = (byte) levelGrid[group][card][7];
          ++idx;
        }
      }

      for (int star = 0; star < awards.length; ++star) {
        saveBuffer[idx++] = (byte) (awards[star] & 255);
      }

      saveBuffer[idx] = (byte) (recordsSet & 255);
      ++idx;
      saveBuffer[idx] = (byte) (recordsSet >> 8 & 255);
      ++idx;
      saveBuffer[idx] = (byte) (recordsSet >> 16 & 255);
      ++idx;
      saveBuffer[idx] = (byte) (recordsSet >> 24 & 255);
      // The whole 100-byte buffer is written, including the unused last byte.
      if (store.getNumRecords() == 0) {
        store.addRecord(saveBuffer, 0, 100);
      } else {
        store.setRecord(1, saveBuffer, 0, 100);
      }

      store.closeRecordStore();
    } catch (Exception ex) {
      try {
        store.closeRecordStore();
      } catch (Exception closeEx) {
      }
    }
  }

  /**
   * For each of the four neighbour faces and then the current face whose slot 0 is empty, draws
   * the light image clipped to that face's region from the table matching flipDir; the image moves
   * 107 pixels per flipDir unit, e.g. x 230 for flipDir 1.
   */
  private static void drawCubeHighlight() {
    if (cubeCurrent.neighbors[0].slotSprites[0] == null) {
      if (flipDir == 0) {
        gfx.setClip(clipCenter[0][0], clipCenter[0][1], clipCenter[0][2], clipCenter[0][3]);
      } else if (flipDir == 1) {
        gfx.setClip(clipShiftRight[0][0], clipShiftRight[0][1], clipShiftRight[0][2], clipShiftRight[0][3]);
      } else if (flipDir == -1) {
        gfx.setClip(clipShiftLeft[0][0], clipShiftLeft[0][1], clipShiftLeft[0][2], clipShiftLeft[0][3]);
      }

      gfx.drawImage(lightImage, 123 + flipDir * 107, 167, 3);
    }

    if (cubeCurrent.neighbors[1].slotSprites[0] == null) {
      if (flipDir == 0) {
        gfx.setClip(clipCenter[1][0], clipCenter[1][1], clipCenter[1][2], clipCenter[1][3]);
      } else if (flipDir == 1) {
        gfx.setClip(clipShiftRight[1][0], clipShiftRight[1][1], clipShiftRight[1][2], clipShiftRight[1][3]);
      } else if (flipDir == -1) {
        gfx.setClip(clipShiftLeft[1][0], clipShiftLeft[1][1], clipShiftLeft[1][2], clipShiftLeft[1][3]);
      }

      gfx.drawImage(lightImage, 123 + flipDir * 107, 167, 3);
    }

    if (cubeCurrent.neighbors[2].slotSprites[0] == null) {
      if (flipDir == 0) {
        gfx.setClip(clipCenter[2][0], clipCenter[2][1], clipCenter[2][2], clipCenter[2][3]);
      } else if (flipDir == 1) {
        gfx.setClip(clipShiftRight[2][0], clipShiftRight[2][1], clipShiftRight[2][2], clipShiftRight[2][3]);
      } else if (flipDir == -1) {
        gfx.setClip(clipShiftLeft[2][0], clipShiftLeft[2][1], clipShiftLeft[2][2], clipShiftLeft[2][3]);
      }

      gfx.drawImage(lightImage, 123 + flipDir * 107, 167, 3);
    }

    if (cubeCurrent.neighbors[3].slotSprites[0] == null) {
      if (flipDir == 0) {
        gfx.setClip(clipCenter[3][0], clipCenter[3][1], clipCenter[3][2], clipCenter[3][3]);
      } else if (flipDir == 1) {
        gfx.setClip(clipShiftRight[3][0], clipShiftRight[3][1], clipShiftRight[3][2], clipShiftRight[3][3]);
      } else if (flipDir == -1) {
        gfx.setClip(clipShiftLeft[3][0], clipShiftLeft[3][1], clipShiftLeft[3][2], clipShiftLeft[3][3]);
      }

      gfx.drawImage(lightImage, 123 + flipDir * 107, 167, 3);
    }

    if (cubeCurrent.slotSprites[0] == null) {
      if (flipDir == 0) {
        gfx.setClip(clipCenter[4][0], clipCenter[4][1], clipCenter[4][2], clipCenter[4][3]);
      } else if (flipDir == 1) {
        gfx.setClip(clipShiftRight[4][0], clipShiftRight[4][1], clipShiftRight[4][2], clipShiftRight[4][3]);
      } else if (flipDir == -1) {
        gfx.setClip(clipShiftLeft[4][0], clipShiftLeft[4][1], clipShiftLeft[4][2], clipShiftLeft[4][3]);
      }

      gfx.drawImage(lightImage, 123 + flipDir * 107, 167, 3);
    }

    // Resetting flipDir here means a rotation changes the highlight for one frame only.
    flipDir = 0;
  }

  /**
   * Returns a value from min to max inclusive, e.g. randomInt(0, 3) yields 0, 1, 2 or 3.
   */
  public static int randomInt(int min, int max) {
    return Math.abs(rng.nextInt()) % (max - min + 1) + min;
  }

  /**
   * Steps each item's highlight one frame per call, toward 6 when selected and toward 0 otherwise;
   * drawMenuItems uses it to pick a 24-pixel frame of the menu bar image.
   */
  private static void updateHoverOffsets() {
    for (int idx = 0; idx < currentMenu.length; ++idx) {
      if (idx == selection) {
        if (menuHighlight[idx] < 6) {
          ++menuHighlight[idx];
        }
      } else if (menuHighlight[idx] > 0) {
        --menuHighlight[idx];
      }
    }
  }

  /**
   * The title image is hidden on the map screens and while a map screen is pending.
   */
  private static void drawBackground() {
    gfx.drawImage(menuBackground, 0, 0, 0);
    if (screenId == 14) {
      return;
    }

    if (screenId == 15) {
      return;
    }

    if (nextScreen != 14 && nextScreen != 15) {
      gfx.drawImage(spriteImages[8], 120, 0, 17);
    }
  }

  /**
   * Draws text 75 (screens 17 and 117) or text 76 (screen 12) shifted by scrollOffset inside a
   * panel with a scrollbar, and scrolls 12 pixels per frame while mask 1 or mask 2 is held, within
   * 5 at the top and -(contentHeight - 145) at the bottom, e.g. -285 for 430.
   */
  private static void drawScroller() {
    smallFont.setClip(true, 25, 83, 188, 148);
    gfx.setClip(25, 83, 188, 147);
    if (screenId != 17 && screenId != 117) {
      if (screenId == 12) {
        smallFont.drawWrappedText(gfx, texts[76], 25, 85 + scrollOffset, 183, 1550, 20);
      }
    } else {
      smallFont.drawWrappedText(gfx, texts[75], 25, 85 + scrollOffset, 183, 1570, 20);
    }

    gfx.setClip(20, 80, 198, 155);
    gfx.setColor(16173175);
    gfx.fillRect(25, 83, 188, 5);
    gfx.fillRect(25, 226, 188, 5);
    gfx.setColor(16163641);
    gfx.drawRect(206, 85, 6, 145);
    int contentHeight = 0;
    if (screenId != 17 && screenId != 117) {
      if (screenId == 12) {
        contentHeight = 590;
      }
    } else {
      contentHeight = 430;
    }

    int trackHeight = contentHeight - 4;
    // 21609 is 147 * 147: the thumb height and offset scale the 143-pixel track by the content
    // height, e.g. 430 gives a thumb of 21609 / 426 = 50 pixels and, at offset -285, a thumb
    // offset of 95.
    int thumbHeight = 21609 / trackHeight;
    int thumbOffset = -(scrollOffset * 143 / trackHeight);
    gfx.setClip(206, 85, 6, 145);
    gfx.fillRect(208, thumbOffset + 80 + 6, 3, thumbHeight);
    // Mask 1 comes from key -1 or 2 and mask 2 from key -2 or 8, per keyToMask.
    if (isHeld(1)) {
      scrollOffset += 12;
      if (scrollOffset > 5) {
        scrollOffset = 5;
      }
    } else if (isHeld(2)) {
      scrollOffset -= 12;
      if (scrollOffset < -(contentHeight - 145)) {
        scrollOffset = -(contentHeight - 145);
      }
    }

    smallFont.setClip(false, 25, 83, 188, 147);
  }

  /**
   * Each item is a 24-pixel strip: the menu bar frame chosen by menuHighlight, then the label
   * clipped to 13 pixels; on the awards screen 16 labels are centred (anchor 17) and locked
   * entries, text 17, also get an icon.
   */
  private static void drawMenuItems(int[] items) {
    for (int item = 0; item < items.length; ++item) {
      gfx.setClip(0, menuY[item], 240, 24);
      // Shifting the bar image up by 24 pixels per highlight step shows the frame for that step
      // through the strip's clip.
      gfx.drawImage(spriteImages[10], menuX[item], menuY[item] - menuHighlight[item] * 24, 20);
      gfx.setClip(0, menuY[item] + 6, 240, 13);
      if (screenId == 16) {
        menuFont.drawWrappedText(gfx, texts[items[item]], menuX[item], menuY[item] + 6, 203, 24, 17);
        if (items[item] == 17) {
          gfx.setClip(0, 0, 240, 320);
          gfx.drawImage(spriteImages[9], menuX[item] + 12, menuY[item] + 6 - 2, 0);
        }
      } else {
        menuFont.drawWrappedText(gfx, texts[items[item]], menuX[item] + 12, menuY[item] + 6, 203, 24, 20);
      }
    }
  }

  /**
   * Advances one transition frame for every item and draws it. Each item moves only once its phase
   * reaches 0; when it completes it parks at phase -99 so it cannot move again, until the last
   * item to finish resets all phases and sets menuReady.
   */
  private static void animateMenu(int phase, int[] items) {
    for (int item = 0; item < items.length; ++item) {
      if (phase == 0) {
        if (menuPhase[item] >= 0) {
          if (menuPhase[item] < 3) {
            // Mode 0 steps add up to -340 and then +20, so an item starting at menuBaseY + 320
            // rises, overshoots and settles exactly on its row before being snapped there.
            menuY[item] -= 50;
          } else if (menuPhase[item] < 5) {
            menuY[item] -= 40;
          } else if (menuPhase[item] < 7) {
            menuY[item] -= 30;
          } else if (menuPhase[item] < 9) {
            menuY[item] -= 20;
          } else if (menuPhase[item] < 10) {
            menuY[item] -= 10;
          } else if (menuPhase[item] < 14) {
            menuY[item] += 5;
          } else {
            menuY[item] = menuBaseY[item];
            if (item == items.length - 1) {
              for (int k = 0; k < items.length; ++k) {
                menuY[k] = menuBaseY[k];
                menuPhase[k] = 0;
              }

              menuReady = true;
            } else {
              menuPhase[item] = -99;
            }
          }
        }
      } else if (phase != 1 && phase != 5 && phase != 7) {
        if (phase != 2 && phase != 4 && phase != 6) {
          if (phase == 3 && menuPhase[item] >= 0) {
            if (menuPhase[item] < 1) {
              menuY[item] += 40;
            } else if (menuPhase[item] < 3) {
              menuY[item] += 60;
            } else if (menuPhase[item] < 4) {
              menuY[item] += 80;
            } else {
              if (item == 0) {
                for (int k = 0; k < items.length; ++k) {
                  menuY[k] = menuBaseY[k];
                  menuPhase[k] = 0;
                }

                menuReady = true;
                return;
              }

              menuPhase[item] = -99;
            }
          }
        } else {
          // Modes 2, 4 and 6 move 100 + 80 + 60 + 20 - 20 = 240 pixels, so an item starting at
          // -220 overshoots to 30 and ends at x 20.
          int direction = item % 2 == 0 ? 1 : -1;
          if (phase == 6) {
            direction = 1;
          } else if (phase == 4) {
            direction = -1;
          }

          if (menuPhase[item] >= 0) {
            if (menuPhase[item] < 2) {
              menuX[item] += direction * 50;
            } else if (menuPhase[item] < 4) {
              menuX[item] += direction * 40;
            } else if (menuPhase[item] < 6) {
              menuX[item] += direction * 30;
            } else if (menuPhase[item] < 7) {
              menuX[item] += direction * 20;
            } else if (menuPhase[item] < 9) {
              menuX[item] += direction * -10;
            } else {
              menuX[item] = 20;
              if (item == items.length - 1) {
                for (int k = 0; k < items.length; ++k) {
                  menuX[k] = 20;
                  menuPhase[k] = 0;
                }

                menuReady = true;
              } else {
                menuPhase[item] = -99;
              }
            }
          }
        }
      } else {
        // Exit modes move items 40 + 120 + 80 = 240 pixels out, after which every item is parked
        // 240 pixels off screen on alternating sides.
        int direction = item % 2 == 0 ? 1 : -1;
        if (phase == 5) {
          direction = 1;
        } else if (phase == 7) {
          direction = -1;
        }

        if (menuPhase[item] >= 0) {
          if (menuPhase[item] < 1) {
            menuX[item] += direction * 40;
          } else if (menuPhase[item] < 3) {
            menuX[item] += direction * 60;
          } else if (menuPhase[item] < 4) {
            menuX[item] += direction * 80;
          } else if (item == items.length - 1) {
            for (int k = 0; k < items.length; ++k) {
              menuX[k] = k % 2 == 0 ? -240 : 240;
              menuPhase[k] = 0;
            }

            menuReady = true;
          } else {
            menuPhase[item] = -99;
          }
        }
      }

      // Phases advance every frame, which is how negative start values count down to the frame an
      // item starts moving.
      ++menuPhase[item];
      gfx.setClip(0, menuY[item], 240, 24);
      gfx.drawImage(spriteImages[10], menuX[item], menuY[item] - menuHighlight[item] * 24, 20);
      gfx.setClip(0, menuY[item] + 6, 240, 13);
      if (screenId == 16) {
        menuFont.drawWrappedText(gfx, texts[items[item]], menuX[item], menuY[item] + 6, 203, 24, 17);
        if (items[item] == 17) {
          gfx.setClip(0, 0, 240, 320);
          gfx.drawImage(spriteImages[9], menuX[item] + 12, menuY[item] + 6 - 2, 0);
        }
      } else {
        menuFont.drawWrappedText(gfx, texts[items[item]], menuX[item] + 12, menuY[item] + 6, 203, 24, 20);
      }
    }
  }

  /**
   * Shared menu input: confirm (1114112, keys -5, 5 or -6) acts on the item under selection for
   * the current screen, key -7 leaves the info screens and the awards menu, masks 1 and 2 move the
   * selection with wrap-around, and either of them also refreshes the helper message.
   */
  private static void handleInput() {
    if (isTapped(1114112)) {
      if (screenId == 3) {
        if (currentMenu[selection] == 1) {
          changeScreen(8);
        } else if (currentMenu[selection] == 2) {
          setScreenState(7);
          prevScreen = screenId;
          nextScreen = 10;
        } else if (currentMenu[selection] == 3) {
          setScreenState(5);
          selection = 0;
          prevScreen = screenId;
          nextScreen = 11;
        } else if (currentMenu[selection] == 4) {
          setScreenState(1);
          prevScreen = screenId;
          nextScreen = 17;
          scrollOffset = 5;
        } else if (currentMenu[selection] == 6) {
          setScreenState(3);
          prevScreen = screenId;
          nextScreen = 12;
          scrollOffset = 5;
        } else if (currentMenu[selection] == 5) {
          try {
            resetInput();
            // Starts the launcher thread and flips quitRequested, which ends the run loop and
            // quits the application.
            new UrlLauncher().start();
            quitRequested = !quitRequested;
          } catch (Exception ex) {
            ex.printStackTrace();
          }
        } else if (currentMenu[selection] == 7) {
          setScreenState(7);
          prevScreen = screenId;
          nextScreen = 18;
        }
      } else if (screenId == 8) {
        if (currentMenu[selection] == 11) {
          setScreenState(3);
          prevScreen = screenId;
          nextScreen = 3;
        } else if (currentMenu[selection] == 9) {
          setScreenState(3);
          targetPanY = 97;
          targetPanX = 0;
          cursorCard = 0;
          prevScreen = screenId;
          gameMode = 15;
          nextScreen = 15;
          setMessage(levelGrid[0][0][4]);
        } else if (currentMenu[selection] == 8) {
          setScreenState(3);
          targetPanX = 0;
          targetPanY = 97;
          cursorCard = 0;
          prevScreen = screenId;
          gameMode = 14;
          nextScreen = 14;
          setMessage(levelGrid[0][0][4]);
        } else if (currentMenu[selection] == 10) {
          setScreenState(1);
          prevScreen = screenId;
          nextScreen = 16;
          selection = 0;
          setMessage(36);
        } else if (screenId == 16 && isTapped(65536)) {
          setScreenState(1);
          prevScreen = screenId;
          nextScreen = 16;
          selection = 0;
          setMessage(33);
        }
      } else if (screenId == 11) {
        if (currentMenu[selection] == 11) {
          setScreenState(3);
          nextScreen = 3;
          tick = 0;
        } else {
          soundOn = !soundOn;
          if (soundOn) {
            currentMenu = musicOnMenu;
            playMusic(0, -1);
          } else {
            currentMenu = musicOffMenu;
            stopMusic();
          }
        }
      } else if (screenId == 112) {
        if (currentMenu[selection] == 18) {
          setScreenState(1);
          nextScreen = 111;
          tick = 0;
        } else if (selection == 1) {
          soundOn = !soundOn;
          if (soundOn) {
            currentMenu[1] = 19;
          } else {
            currentMenu[1] = 23;
          }
        } else if (currentMenu[selection] == 21) {
          prevScreen = screenId;
          nextScreen = 6;
          tick = 0;
          resetFillGrid();
        } else if (currentMenu[selection] == 20) {
          prevScreen = screenId;
          nextScreen = 117;
          tick = 0;
          scrollOffset = 5;
          setScreenState(1);
        }
      } else if (screenId == 18) {
        if (currentMenu[selection] == 11) {
          setScreenState(1);
          nextScreen = 3;
          tick = 0;
          setMessage(24);
        } else {
          main.midlet.destroyApp(true);
          main.midlet.notifyDestroyed();
        }
      }
    }

    // Key -7 (mask 131072) returns from screens 10, 12 and 17 to the main menu, from the awards
    // menu to the game menu and from the help screen 117 to the pause menu.
    if (isTapped(131072)) {
      if (screenId != 10 && screenId != 17 && screenId != 12) {
        if (screenId == 16) {
          setScreenState(5);
          nextScreen = 8;
          tick = 0;
        } else if (screenId == 117) {
          nextScreen = 112;
          tick = 0;
        }
      } else {
        nextScreen = 3;
        tick = 0;
      }
    }

    if (isTapped(1)) {
      if (12 != screenId && screenId != 17 && screenId != 10) {
        prevSelection = selection;
        // The item being left starts from highlight 3 so it fades from the middle rather than from
        // full.
        menuHighlight[prevSelection] = 3;
        if (selection == 0) {
          selection = currentMenu.length - 1;
        } else {
          --selection;
        }
      }
    } else if (isTapped(2) && 12 != screenId && screenId != 17 && screenId != 10) {
      prevSelection = selection;
      menuHighlight[prevSelection] = 3;
      if (selection == currentMenu.length - 1) {
        selection = 0;
      } else {
        ++selection;
      }
    }

    // Mask 3 matches mask 1 or mask 2, so after any move the helper text follows the new
    // selection, e.g. main menu item 4 gives text 27.
    if (isTapped(3)) {
      if (screenId == 3 && textIndex != selection) {
        setMessage(currentMenu[selection] - 1 + 24);
      }

      if (screenId == 8) {
        if (textIndex <= 34) {
          setMessage(selection + 31);
        }
      } else if (screenId == 11) {
        if (selection == 0) {
          setMessage(26);
        } else {
          setMessage(34);
        }
      } else if (screenId == 16 && textIndex <= 47) {
        setMessage(selection + 36);
      }
    }
  }

  /**
   * Draws the helper strip at the bottom, animates the helper character and reveals the current
   * message two characters per frame; on the map screens it first fills the placeholders in
   * dynamicText.
   */
  private static void drawHud() {
    if (screenId == 120) {
      panelHeight = 67;
      panelY = 248;
    } else {
      screenHeight = 320;
      panelY = 252;
      panelHeight = 55;
    }

    gfx.setClip(0, 0, 240, 370);
    gfx.setColor(59, 60, 62);
    gfx.fillRect(0, panelY, 240, 2);
    gfx.fillRect(0, panelY + 4 + panelHeight, 240, 2);
    gfx.setColor(171, 180, 191);
    gfx.fillRect(0, panelY + 2, 240, 2);
    gfx.setColor(154, 165, 185);
    gfx.fillRect(0, panelY + 4, 240, panelHeight);
    gfx.setColor(113, 119, 131);
    gfx.fillRect(0, panelY + 4 + panelHeight, 240, 2);
    // While textPhase is 0 sequences 1 and 2 alternate each time one finishes, and while it is 1
    // sequences 3 and 4 do; setMessage sets it to 1.
    if (textPhase == 0) {
      if (helperAnim.finished && helperAnim.sequenceIndex == 1) {
        helperAnim.setSequence(2);
        helperAnim.finished = false;
      } else if (helperAnim.finished && helperAnim.sequenceIndex == 2) {
        helperAnim.setSequence(1);
        helperAnim.finished = false;
      } else if (helperAnim.sequenceIndex != 2 && helperAnim.sequenceIndex != 1) {
        helperAnim.setSequence(1);
      }
    } else if (textPhase == 1) {
      if (helperAnim.finished && helperAnim.sequenceIndex == 3) {
        helperAnim.setSequence(4);
        helperAnim.finished = false;
      } else if (helperAnim.finished && helperAnim.sequenceIndex == 4) {
        helperAnim.setSequence(3);
        helperAnim.finished = false;
      } else if (helperAnim.sequenceIndex != 3 && helperAnim.sequenceIndex != 4) {
        helperAnim.setSequence(3);
      }
    }

    if (screenId == 14 || screenId == 15) {
      // '#' becomes the 1-based row and '*' the 1-based column, each using only the first digit of
      // the number.
      dynamicText = dynamicText.replace('#', Integer.toString((cursorCard >> 8) + 1).charAt(0));
      dynamicText = dynamicText.replace('*', Integer.toString((cursorCard & 15) + 1).charAt(0));
      // On screen 15 a '$' in a completed card's text becomes its best: the score for type 1, or
      // minutes and seconds otherwise, e.g. 95 seconds gives 1:35 and 65 gives 1:05.
      if (screenId == 15 && levelGrid[cursorCard >> 8][cursorCard & 15][3] == 2) {
        int markerIndex = dynamicText.indexOf('$');
        switch (levelGrid[cursorCard >> 8][cursorCard & 15][2]) {
          case 1: {
            int best = levelGrid[cursorCard >> 8][cursorCard & 15][6];
            if (markerIndex != -1) {
              dynamicText = dynamicText.substring(0, markerIndex) + best + dynamicText.substring(markerIndex + 1, dynamicText.length());
            }
            break;
          }
          case 2:
          case 3: {
            int secs = levelGrid[cursorCard >> 8][cursorCard & 15][6];
            int minutes = secs / 60;
            if (minutes > 0) {
              secs -= minutes * 60;
            }

            if (markerIndex != -1) {
              if (secs > 9) {
                dynamicText = dynamicText.substring(0, markerIndex) + minutes + ":" + secs + dynamicText.substring(markerIndex + 1, dynamicText.length());
                break;
              }

              dynamicText = dynamicText.substring(0, markerIndex) + minutes + ":" + "0" + secs + dynamicText.substring(markerIndex + 1, dynamicText.length());
            }
            break;
          }
          default:
            break;
        }
      }
    }

    if (screenId != 14 && screenId != 15) {
      // When the reveal passes the end of the text it is clamped to the text length and the helper
      // switches to sequence 0.
      if (textChars < texts[textIndex].length()) {
        textChars += 2;
      }

      if (textChars > texts[textIndex].length()) {
        textChars = texts[textIndex].length();
        helperAnim.setSequence(0);
      }
    } else {
      if (textChars < dynamicText.length()) {
        textChars += 2;
      }

      if (textChars > dynamicText.length()) {
        textChars = dynamicText.length();
        helperAnim.setSequence(0);
      }
    }

    if (screenId != 14 && screenId != 15) {
      smallFont.drawWrappedText(gfx, texts[textIndex].substring(0, textChars), 15, panelY + 5, 160, 85, 20);
    } else {
      smallFont.drawWrappedText(gfx, dynamicText.substring(0, textChars), 15, panelY + 5, 160, 65, 20);
    }

    if (screenId != 120) {
      helperAnim.advanceAndDraw(gfx, hintX, hintY);
    }
  }

  /**
   * Draws frame index of a horizontal strip by clipping to one frameW x frameH cell at (x, y) and
   * shifting the strip left by index * frameW, e.g. digit 7 of a 12-pixel strip is drawn from x -
   * 84.
   */
  private static void drawDigitSprite(Image image, int index, int frameW, int frameH, int x, int y) {
    gfx.setClip(x, y, frameW, frameH);
    gfx.drawImage(image, x - index * frameW, y, 20);
  }

  /**
   * Restarts the revealed message at textIdx and sets the helper animation; on the map screens it
   * also copies the text into dynamicText so drawHud can fill in its placeholders.
   */
  private static void setMessage(int textIdx) {
    textChars = 0;
    textPhase = 1;
    helperAnim.setSequence(3);
    textIndex = textIdx;
    if (screenId == 14 || screenId == 15) {
      dynamicText = texts[textIndex];
    }
  }

  /**
   * Picks the map helper message for the selected card: 47 for a card in state 1, or in mode 15
   * one not completed and without records; in mode 14, 43 when completed or holding records, 42 on
   * the last row, else 41; otherwise 44, 45 or 46 for card type 1, 3 or 2.
   */
  private static void chooseCardMessage() {
    if (levelGrid[cursorCard >> 8][cursorCard & 15][3] != 1) {
      if (levelGrid[cursorCard >> 8][cursorCard & 15][7] > 0) {
        if (gameMode != 15) {
          setMessage(43);
          return;
        }

        if (levelGrid[cursorCard >> 8][cursorCard & 15][2] == 2) {
          setMessage(46);
          return;
        }

        if (levelGrid[cursorCard >> 8][cursorCard & 15][2] == 1) {
          setMessage(44);
          return;
        }

        if (levelGrid[cursorCard >> 8][cursorCard & 15][2] == 3) {
          setMessage(45);
          return;
        }
      } else {
        if (gameMode == 14) {
          if (levelGrid[cursorCard >> 8][cursorCard & 15][3] == 2) {
            setMessage(43);
            return;
          }

          if (cursorCard >> 8 == 7) {
            setMessage(42);
            return;
          }

          setMessage(41);
          return;
        }

        if (levelGrid[cursorCard >> 8][cursorCard & 15][3] != 2) {
          setMessage(47);
          return;
        }

        if (levelGrid[cursorCard >> 8][cursorCard & 15][2] == 2) {
          setMessage(46);
          return;
        }

        if (levelGrid[cursorCard >> 8][cursorCard & 15][2] == 1) {
          setMessage(44);
          return;
        }

        if (levelGrid[cursorCard >> 8][cursorCard & 15][2] == 3) {
          setMessage(45);
          return;
        }
      }
    } else {
      setMessage(47);
    }
  }

  /**
   * On return to the foreground, restarts track 0 only if it was the last track started and a menu
   * screen (id below 19) is showing.
   */
  public final void showNotify() {
    if (musicIndex == 0 && screenId < 19) {
      playMusic(0, -1);
    }
  }

  /**
   * When hidden during play it opens the pause menu, then stops music and clears input so no key
   * stays held.
   */
  public final void hideNotify() {
    if (screenId == 111) {
      changeScreen(112);
    }

    stopMusic();
    resetInput();
  }

  /**
   * Draws the result panel: run time, balls popped and the card's best by type, then the record
   * stamp once stampShown is set, which in mode 15 also requires a new record.
   */
  private static void drawResultPanel() {
    drawPanelFrame(20, 80, 198, 155);
    menuFont.drawText(gfx, texts[109], 120, 90, 17);
    smallFont.drawText(gfx, texts[110], 118, 120, 24);
    smallFont.drawText(gfx, texts[111], 118, 142, 24);
    if (gameMode == 14) {
      smallFont.drawText(gfx, texts[115], 25, 202, 20);
    }

    // Rounds elapsed time to the nearest second, e.g. 59600 ms gives (59600 + 500) / 1000 = 60,
    // shown as 01:00.
    drawTime(gfx, (int) ((elapsedMs + 500L) / 1000L), timeFont, 122, 117, 20);
    timeFont.drawText(gfx, "" + ballsPopped, 122, 139, 20);
    if (levelGrid[cursorCard >> 8][cursorCard & 15][2] == 2) {
      smallFont.drawText(gfx, texts[112], 118, 164, 24);
      drawTime(gfx, levelGrid[cursorCard >> 8][cursorCard & 15][6], timeFont, 122, 161, 20);
    } else if (levelGrid[cursorCard >> 8][cursorCard & 15][2] == 1) {
      smallFont.drawText(gfx, texts[113], 118, 164, 24);
      if (gameMode == 14) {
        if (scoreTotal > levelGrid[cursorCard >> 8][cursorCard & 15][6]) {
          timeFont.drawText(gfx, "" + scoreTotal, 122, 161, 20);
        } else {
          timeFont.drawText(gfx, "" + levelGrid[cursorCard >> 8][cursorCard & 15][6], 122, 161, 20);
        }
      } else {
        timeFont.drawText(gfx, "" + levelGrid[cursorCard >> 8][cursorCard & 15][6], 122, 161, 20);
      }
    } else if (levelGrid[cursorCard >> 8][cursorCard & 15][2] == 3) {
      smallFont.drawText(gfx, texts[114], 118, 164, 24);
      drawTime(gfx, levelGrid[cursorCard >> 8][cursorCard & 15][6], timeFont, 122, 161, 20);
    }

    gfx.setClip(0, 0, 240, 320);
    gfx.setColor(0);
    gfx.drawLine(30, 189, 198, 189);
    // In mode 15 a new record also shows text 116 and returns, so the mode 14 stamp below is not
    // drawn twice.
    if (newRecord && stampShown && gameMode == 15) {
      smallFont.drawText(gfx, texts[116], 120, 199, 24);
      gfx.setClip(0, 0, 240, 320);
      gfx.drawImage(spriteImages[13], 150, 179, 20);
      return;
    }

    if (gameMode == 14 && stampShown) {
      gfx.setClip(0, 0, 240, 320);
      gfx.drawImage(spriteImages[13], 150, 179, 20);
    }
  }

  /**
   * Formats seconds as mm:ss with leading zeros, e.g. 125 gives 02:05; minutes are not capped, so
   * 6000 gives 100:00.
   */
  private static void drawTime(Graphics graphics, int seconds, BitmapFont font, int x, int y, int anchor) {
    String text = "";
    int minutes = seconds / 60;
    int secs = seconds % 60;
    if (minutes < 10) {
      text = text + "0";
    }

    text = text + minutes;
    text = text + ":";
    if (secs < 10) {
      text = text + "0";
    }

    font.drawText(graphics, text + secs, x, y, anchor);
  }

  /**
   * Type 2 cards show a scrolling bar filled to progress * 149 / total, e.g. 45 of 90 gives 74
   * pixels, and the counter flash; type 3 shows the bar at full width; other types show the score
   * and, in mode 15, the best score.
   */
  private static void drawProgressBar(int progress, int total) {
    gfx.setClip(0, 0, 240, 320);
    int barWidth = 0;
    if (progress != 0) {
      barWidth = progress * 149 / total;
    }

    if (levelGrid[cursorCard >> 8][cursorCard & 15][2] == 2) {
      gfx.setClip(45, 290, barWidth, 14);
      // Two copies 149 pixels apart and scrollX wrapping from 149 to 0 make the bar texture loop
      // without a gap.
      gfx.drawImage(spriteImages[9], 45 + scrollX, 290, 0);
      gfx.drawImage(spriteImages[9], -104 + scrollX, 290, 0);
      gfx.setClip(0, 0, 240, 320);
      gfx.drawImage(spriteImages[16], 0, 306, 36);
      if (counterFlash < 3) {
        gfx.setClip(4, 267, 42, 42);
        gfx.drawImage(spriteImages[17], 2 - counterFlash * 42, 265, 20);
        ++counterFlash;
      }
    } else if (levelGrid[cursorCard >> 8][cursorCard & 15][2] == 3) {
      gfx.setClip(45, 290, 149, 14);
      gfx.drawImage(spriteImages[9], 45 + scrollX, 290, 0);
      gfx.drawImage(spriteImages[9], -104 + scrollX, 290, 0);
    } else {
      gfx.setClip(0, 0, 240, 320);
      drawNumberString(scoreTotal, 175, 288, numberImages[8], 13, 15, 0);
      if (gameMode == 15) {
        drawNumberString(levelGrid[cursorCard >> 8][cursorCard & 15][6], 175, 270, numberImages[6], 13, 15, 0);
      }

      if (counterFlash < 3) {
        gfx.setClip(1, 287, 43, 19);
        gfx.drawImage(spriteImages[21], 0 - counterFlash * 43 + 1, 306, 36);
        ++counterFlash;
      }
    }

    ++scrollX;
    if (scrollX > 149) {
      scrollX = 0;
    }
  }

  /**
   * Builds the fixed map: rows of 1, 2, 3, 2, 2, 2, 2 and 1 cards (15 in all, added into
   * cardTotal) placed 81 pixels apart vertically and centred or spread horizontally, only row 0
   * playable, plus each card's level index, type and unlock links.
   */
  private static void initLevelGrid() {
    levelGrid[0] = new int[1][8];
    levelGrid[1] = new int[2][8];
    levelGrid[2] = new int[3][8];
    levelGrid[3] = new int[2][8];
    levelGrid[4] = new int[2][8];
    levelGrid[5] = new int[2][8];
    levelGrid[6] = new int[2][8];
    levelGrid[7] = new int[1][8];

    int row;
    for (row = 0; row < levelGrid.length; ++row) {
      cardTotal += levelGrid[row].length;
      if (levelGrid[row].length == 1) {
        levelGrid[row][0][1] = 81 * row;
        levelGrid[row][0][0] = 120;
      } else if (levelGrid[row].length == 2) {
        levelGrid[row][0][1] = 81 * row;
        levelGrid[row][0][0] = 66;
        levelGrid[row][1][1] = 81 * row;
        levelGrid[row][1][0] = 174;
      } else if (levelGrid[row].length == 3) {
        levelGrid[row][1][1] = 81 * row;
        levelGrid[row][1][0] = 120;
        levelGrid[row][0][1] = 81 * row;
        levelGrid[row][0][0] = 12;
        levelGrid[row][2][1] = 81 * row;
        levelGrid[row][2][0] = 228;
      }
    }

    for (row = 0; row < levelGrid.length; ++row) {
      for (int col = 0; col < levelGrid[row].length; ++col) {
        if (row == 0) {
          levelGrid[row][col][3] = 0;
        } else {
          levelGrid[row][col][3] = 1;
        }
      }
    }

    levelGrid[0][0][5] = 0;
    levelGrid[1][0][5] = 1;
    levelGrid[1][1][5] = 2;
    levelGrid[2][0][5] = 3;
    levelGrid[2][1][5] = 4;
    levelGrid[2][2][5] = 5;
    levelGrid[3][0][5] = 6;
    levelGrid[3][1][5] = 7;
    levelGrid[4][0][5] = 8;
    levelGrid[4][1][5] = 9;
    levelGrid[5][0][5] = 10;
    levelGrid[5][1][5] = 11;
    levelGrid[6][0][5] = 12;
    levelGrid[6][1][5] = 13;
    levelGrid[7][0][5] = 14;
    levelGrid[0][0][2] = 1;
    levelGrid[1][0][2] = 2;
    levelGrid[1][1][2] = 1;
    levelGrid[2][0][2] = 2;
    levelGrid[2][1][2] = 3;
    levelGrid[2][2][2] = 2;
    levelGrid[3][0][2] = 1;
    levelGrid[3][1][2] = 1;
    levelGrid[4][0][2] = 3;
    levelGrid[4][1][2] = 2;
    levelGrid[5][0][2] = 1;
    levelGrid[5][1][2] = 1;
    levelGrid[6][0][2] = 2;
    levelGrid[6][1][2] = 1;
    levelGrid[7][0][2] = 3;
    cardLinks = new int[8][][];
    cardLinks[0] = new int[1][5];
    cardLinks[1] = new int[2][5];
    cardLinks[2] = new int[3][5];
    cardLinks[3] = new int[2][5];
    cardLinks[4] = new int[2][5];
    cardLinks[5] = new int[2][5];
    cardLinks[6] = new int[2][5];
    cardLinks[7] = new int[1][5];
    // Links are packed row << 8 | column, e.g. 256 is row 1, column 0 and 257 is row 1, column 1;
    // updateCardStats unlocks the linked cards after a win.
    cardLinks[0][0][1] = 256;
    cardLinks[0][0][2] = 257;
    cardLinks[1][0][1] = 512;
    cardLinks[1][0][2] = 513;
    cardLinks[1][0][4] = 257;
    cardLinks[1][1][1] = 513;
    cardLinks[1][1][2] = 514;
    cardLinks[1][1][4] = 257;
    cardLinks[2][0][2] = 768;
    cardLinks[2][0][4] = 513;
    cardLinks[2][1][3] = 512;
    cardLinks[2][1][1] = 768;
    cardLinks[2][2][1] = 769;
    cardLinks[3][0][0] = 1024;
    cardLinks[3][1][0] = 1025;
    cardLinks[4][0][0] = 1280;
    cardLinks[4][1][0] = 1281;
    cardLinks[4][1][1] = 1280;
    cardLinks[5][0][0] = 1536;
    cardLinks[5][1][0] = 1537;
    cardLinks[6][0][2] = 1792;
    cardLinks[6][1][1] = 1792;
  }

  /**
   * Eases the pan toward its target by 20 pixels per frame, draws connectors and each 54 x 63
   * card, then the side bar, top bar, mode title and, once the pan has stopped, arrows for the
   * moves available from the cursor.
   */
  private static void drawLevelMap(Graphics graphics) {
    graphics.setClip(0, 0, 240, 320);
    graphics.setColor(16711680);
    drawBackground();
    if (targetPanX != panX) {
      if (panX < targetPanX) {
        panX += 20;
        if (panX > targetPanX) {
          panX = targetPanX;
        }
      } else {
        panX -= 20;
        if (panX < targetPanX) {
          panX = targetPanX;
        }
      }
    }

    if (targetPanY != panY) {
      if (panY < targetPanY) {
        panY += 20;
        if (panY > targetPanY) {
          panY = targetPanY;
        }
      } else {
        panY -= 20;
        if (panY < targetPanY) {
          panY = targetPanY;
        }
      }
    }

    for (int group = 0; group < levelGrid.length; ++group) {
      for (int card = 0; card < levelGrid[group].length; ++card) {
        int cardX = levelGrid[group][card][0];
        int cardY = levelGrid[group][card][1];
        graphics.setColor(16777215);
        graphics.setClip(0, 0, 240, 320);
        if (cardLinks[group][card][0] != 0) {
          graphics.fillRect(cardX + panX - 5, cardY + panY + 63, 10, 81);
        }

        if (cardLinks[group][card][1] != 0) {
          if (cardLinks[group][card][0] == 0) {
            graphics.fillRect(cardX + panX - 5 - 54, cardY + panY + 31, 54, 10);
            graphics.fillRect(cardX + panX - 5 - 54, cardY + panY + 31, 10, 81);
          } else {
            graphics.fillRect(cardX + panX - 5 - 54, cardY + panY + 31, 54, 10);
            graphics.fillRect(cardX + panX - 5 - 54, cardY + panY + 31, 10, 81);
            graphics.fillRect(cardX + panX + 5 - 108, cardY + panY + 31 + 81 - 5, 54, 10);
          }
        }

        if (cardLinks[group][card][2] != 0) {
          if (cardLinks[group][card][0] != 0) {
            graphics.fillRect(cardX + 5 + panX, cardY + panY + 31, 54, 10);
            graphics.fillRect(cardX + panX - 5 + 54, cardY + panY + 31, 10, 81);
            graphics.fillRect(cardX + panX - 5 - 108, cardY + panY + 31 + 81 - 5, 54, 10);
          } else {
            graphics.fillRect(cardX + panX + 5, cardY + panY + 31, 54, 10);
            graphics.fillRect(cardX + panX - 5 + 54, cardY + panY + 31, 10, 81);
          }
        }

        if (cardLinks[group][card][3] != 0) {
          graphics.fillRect(cardX + panX - 54, cardY + panY + 31, 54, 10);
        }

        if (cardLinks[group][card][4] != 0) {
          graphics.fillRect(cardX + panX, cardY + panY + 31, 54, 10);
        }

        // Card art is a strip of 54-pixel frames: shifting left by type * 54 selects the card's
        // frame for playable cards (in mode 15 only completed ones), and frame 0 is used
        // otherwise.
        cardX -= 27;
        graphics.setClip(cardX + panX, cardY + panY, 54, 63);
        if (levelGrid[group][card][3] != 1 && (gameMode != 15 || levelGrid[group][card][3] == 2)) {
          cardX -= levelGrid[group][card][2] * 54;
        }

        int drawX = cardX + panX;
        int drawY = cardY + panY;
        if (gameMode == 15) {
          graphics.drawImage(spriteImages[16], drawX, drawY, 20);
        } else {
          graphics.drawImage(spriteImages[3], drawX, drawY, 20);
        }

        if (levelGrid[group][card][3] != 1 && (gameMode != 15 || levelGrid[group][card][3] == 2)) {
          if (gameMode == 15 && levelGrid[group][card][3] == 2) {
            drawDigitSprite(numberImages[4], card + 1, 6, 6, drawX + 34 + levelGrid[group][card][2] * 54, drawY + 46);
            drawDigitSprite(numberImages[4], group + 1, 6, 6, drawX + 16 + levelGrid[group][card][2] * 54, drawY + 46);
          }

          if (gameMode == 15) {
            if (levelGrid[group][card][3] == 2) {
              if (levelGrid[group][card][2] == 1) {
                int best = levelGrid[group][card][6];
                // The best score is right-aligned by drawNumberString, so its start moves right as
                // the number gets longer to keep it centred on the card.
                if (best < 100) {
                  drawNumberString(levelGrid[group][card][6], drawX + 27 + levelGrid[group][card][2] * 54, drawY + 54, numberImages[4], 6, 6, 0);
                } else if (best < 1000) {
                  drawNumberString(levelGrid[group][card][6], drawX + 31 + levelGrid[group][card][2] * 54, drawY + 54, numberImages[4], 6, 6, 0);
                } else if (best < 10000) {
                  drawNumberString(levelGrid[group][card][6], drawX + 37 + levelGrid[group][card][2] * 54, drawY + 54, numberImages[4], 6, 6, 0);
                } else {
                  drawNumberString(levelGrid[group][card][6], drawX + 43 + levelGrid[group][card][2] * 54, drawY + 54, numberImages[4], 6, 6, 0);
                }
              } else {
                int best = levelGrid[group][card][6];
                int secs;
                int minutes;
                // Time bests are drawn as four digits, minutes then seconds, e.g. 95 gives 01 and
                // 35.
                if (best == 0) {
                  secs = 0;
                  minutes = 0;
                } else {
                  secs = best % 60;
                  minutes = best / 60;
                }

                drawDigitSprite(numberImages[4], minutes / 10, 6, 6, drawX + 12 + levelGrid[group][card][2] * 54, drawY + 54);
                drawDigitSprite(numberImages[4], minutes % 10, 6, 6, drawX + 19 + levelGrid[group][card][2] * 54, drawY + 54);
                drawDigitSprite(numberImages[4], secs / 10, 6, 6, drawX + 29 + levelGrid[group][card][2] * 54, drawY + 54);
                drawDigitSprite(numberImages[4], secs % 10, 6, 6, drawX + 35 + levelGrid[group][card][2] * 54, drawY + 54);
              }
            }
          } else {
            graphics.setClip(drawX + levelGrid[group][card][2] * 54, drawY, 54, 63);
            if (levelGrid[group][card][3] == 2) {
              graphics.drawImage(spriteImages[17], drawX + levelGrid[group][card][2] * 54, drawY, 20);
            } else {
              graphics.drawImage(spriteImages[17], drawX + (levelGrid[group][card][2] - 1) * 54, drawY, 20);
            }
          }
        }
      }
    }

    int barX;
    // The side bar starts at x -20 after arriving from the game menu and slides in 2 pixels per
    // frame up to x 2; when leaving for the game menu it slides out the same way.
    if (prevScreen == 8) {
      barX = -20;
    } else {
      barX = 2;
    }

    if (nextScreen == 8) {
      barX -= tick * 2;
    } else if (prevScreen == 8 && (barX += tick * 2) > 2) {
      barX = 2;
    }

    graphics.setClip(0, 0, 240, 320);
    graphics.drawImage(spriteImages[4], barX, 30, 0);
    // Only the 25-pixel row of the highlighted bar image that matches the cursor's row is drawn
    // over the bar.
    graphics.setClip(barX, 30 + (cursorCard >> 8) * 25, 30, 25);
    graphics.drawImage(spriteImages[5], barX, 30, 0);
    graphics.setClip(0, 0, 240, 21);
    graphics.drawImage(topBarImage, 0, 0, 0);
    if (screenId == 14) {
      gfx.setClip(0, 0, 240, barX + 20);
      gfx.drawImage(spriteImages[12], 120, -20 + barX, 17);
    } else if (screenId == 15) {
      gfx.setClip(0, 0, 240, barX + 20);
      gfx.drawImage(spriteImages[12], 120, barX, 17);
    }

    if (nextScreen != 8 && targetPanX == panX && targetPanY == panY) {
      graphics.setClip(0, 0, 240, 320);
      if ((cursorCard & 255) != levelGrid[cursorCard >> 8].length - 1) {
        graphics.drawImage(arrowImages[1], 151, 129, 6);
      }

      if ((cursorCard & 255) != 0) {
        graphics.drawImage(arrowImages[0], 69, 129, 6);
      }

      if (cursorCard >> 8 != 0) {
        graphics.drawImage(arrowImages[3], 113, 77, 0);
      }

      if (cursorCard >> 8 != levelGrid.length - 1) {
        graphics.drawImage(arrowImages[2], 113, 164, 0);
      }
    }
  }

  /**
   * Handles map keys: moves cursorCard within the map's shape, re-centres the pan on any key,
   * shows the card's message on direction keys, starts the level loader 129 on confirm for a card
   * the mode allows, and returns to the game menu on key -7.
   */
  private static void handleMapInput() {
    if (isTapped(2)) {
      // Down moves one row: on the last row, which has one card, the column becomes 0, and column
      // 2 becomes 1 since only row 2 has three cards; a row past the end clamps to the last card.
      cursorCard += 256;
      if (cursorCard >> 8 == 7) {
        cursorCard &= 0xff00;
      } else if ((cursorCard & 255) == 2) {
        --cursorCard;
      }

      if (cursorCard >> 8 >= levelGrid.length) {
        cursorCard = levelGrid.length - 1 << 8;
      }
    } else if (isTapped(1)) {
      // Up moves one row, stopping at row 0 with column 0; on other rows the column is kept, with
      // column 2 becoming 1.
      int previous = cursorCard;
      cursorCard = (cursorCard >> 8) - 1;
      if (cursorCard < 0) {
        cursorCard = 0;
      }

      cursorCard <<= 8;
      if (cursorCard >> 8 != 0) {
        if ((previous & 255) == 2) {
          previous = 1;
        }

        cursorCard |= previous & 255;
      }
    } else if (isTapped(8)) {
      if ((cursorCard & 255) < levelGrid[cursorCard >> 8].length - 1) {
        ++cursorCard;
      }
    } else if (isTapped(4) && (cursorCard & 255) != 0) {
      --cursorCard;
    }

    // Snaps the pan to the previous target, then targets a pan that puts the selected card at
    // (120, 97).
    if (isPressedAny()) {
      try {
        panX = targetPanX;
        panY = targetPanY;
        int cardX = levelGrid[cursorCard >> 8][cursorCard & 15][0];
        int cardY = levelGrid[cursorCard >> 8][cursorCard & 15][1];
        targetPanX = 120 - cardX;
        targetPanY = 97 - cardY;
      } catch (Exception ex) {
        ex.printStackTrace();
      }
    }

    // Mask 15 matches any of the four direction masks.
    if (isTapped(15)) {
      if (levelGrid[cursorCard >> 8][cursorCard & 15][3] != 1) {
        chooseCardMessage();
        return;
      }

      setMessage(47);
      return;
    }

    if (isTapped(1114112)) {
      // Mode 14 can start any card not in state 1; mode 15 only completed cards.
      if (gameMode == 14 && levelGrid[cursorCard >> 8][cursorCard & 15][3] == 1) {
        return;
      }

      if (levelGrid[cursorCard >> 8][cursorCard & 15][3] != 1 && gameMode == 14 || levelGrid[cursorCard >> 8][cursorCard & 15][3] == 2 && gameMode == 15) {
        changeScreen(129);
        return;
      }
    } else if (isTapped(131072)) {
      // Sending the pan target below the screen slides the map away while the game menu is
      // pending.
      targetPanY = 320;
      prevScreen = screenId;
      nextScreen = 8;
      selection = 0;
      setMessage(31 + selection);
      tick = 0;
    }
  }

  /**
   * Reveals the bomb image upward in proportion to progress over bombInterval, up to 39 pixels,
   * e.g. 75 of 150 gives (75 * 39 << 8) / 150 >> 8 = 19.
   */
  private static void drawBombTimer(int progress) {
    int sweep = (progress * 39 << 8) / bombInterval >> 8;
    if (spriteImages[8] != null) {
      gfx.setClip(202, 267 - sweep, 38, 39);
      gfx.drawImage(spriteImages[8], 278, 306, 40);
    }
  }

  /**
   * Draws the helper strip 58 pixels higher and steps through tutorial pages on confirm (mask
   * 1048576): pages below 10 switch the animation, pages below 12 change the text, and page 12 or
   * key -6 opens the briefing screen 113.
   */
  private static void drawTutorial() {
    gfx.translate(0, -58);
    drawHud();
    gfx.translate(0, 58);
    helperAnim.advanceAndDraw(gfx, hintX, hintY - 58);
    if (blinkPhase == 4) {
      tutorialAnim.update(gfx, 42, 13);
    } else {
      tutorialAnim.update(gfx, 120, 161);
    }

    if (isTapped(1048576)) {
      ++blinkPhase;
      if (blinkPhase >= 12) {
        nextScreen = -3;
        screenId = 113;
        tick = 0;
      }

      if (blinkPhase < 10) {
        tutorialAnim.setAnimation(blinkPhase);
      }

      if (blinkPhase < 12) {
        setMessage(GameListener.tutorialTextIds[blinkPhase]);
      }
    } else if (isTapped(65536)) {
      nextScreen = -3;
      screenId = 113;
      tick = 0;
    }
  }

  private static void drawBackdrop() {
    gfx.drawImage(backdropImage, 0, 0, 0);
  }

  /**
   * Adds the real time since the previous call to elapsedMs on the play screen only, then shows
   * elapsed time for type 3 cards and the remaining time otherwise as mm:ss.t, e.g. 83450 ms gives
   * 01:23.4, and stores the shown value in remainingMs.
   */
  private static void drawTimerDigits(int x, int y) {
    if (screenId == 111) {
      elapsedMs += System.currentTimeMillis() - lastTimestampMs;
    }

    long displayMs;
    if (levelGrid[cursorCard >> 8][cursorCard & 15][2] == 3) {
      displayMs = elapsedMs;
    } else {
      displayMs = levelLengthMs - elapsedMs;
    }

    remainingMs = (int) displayMs;
    int minutes = (int) (displayMs / 60000L);
    int secs = (int) (displayMs / 1000L) % 60;
    int tenths = (int) (displayMs % 1000L) / 100;
    if (tenths < 0) {
      tenths = 0;
    }

    drawDigitSprite(numberImages[4], minutes / 10, 12, 12, x - 12 - 1, y);
    drawDigitSprite(numberImages[4], minutes % 10, 12, 12, x, y);
    drawDigitSprite(numberImages[4], 10, 12, 12, x + 12 + 1, y);
    drawDigitSprite(numberImages[4], secs / 10, 12, 12, x + 24, y);
    drawDigitSprite(numberImages[4], secs % 10, 12, 12, x + 36, y);
    drawDigitSprite(numberImages[4], 11, 12, 12, x + 48, y);
    drawDigitSprite(numberImages[5], tenths, 8, 10, x + 60, y + 2);
    // The base is refreshed on every draw, including the pause and end screens where no time is
    // added, so time spent there never reaches the clock.
    lastTimestampMs = System.currentTimeMillis();
    if (gameMode == 15 && levelGrid[cursorCard >> 8][cursorCard & 15][2] != 1) {
      long displaySec = levelGrid[cursorCard >> 8][cursorCard & 15][6];
      int displayMin = (int) (displaySec / 60L);
      int displaySecInt = (int) displaySec % 60;
      drawDigitSprite(numberImages[7], displayMin / 10, 12, 12, 157, 62);
      drawDigitSprite(numberImages[7], displayMin % 10, 12, 12, 170, 62);
      drawDigitSprite(numberImages[7], 10, 12, 12, 183, 62);
      drawDigitSprite(numberImages[7], displaySecInt / 10, 12, 12, 194, 62);
      drawDigitSprite(numberImages[7], displaySecInt % 10, 12, 12, 206, 62);
    }
  }

  /**
   * Shows one of four 57-pixel frames of the time effect image, cycling 0, 1, 2, 3 and back to 0.
   */
  private static void drawBlink(int x, int y) {
    int shift = -flipFrames * 57;
    gfx.setClip(x, y, 57, 55);
    gfx.drawImage(spriteImages[1], x + shift, y, 20);
    if (flipFrames >= 3) {
      flipFrames = 0;
      return;
    }

    ++flipFrames;
  }

  /**
   * For cards other than type 3 the bar is clipped to progress * width / total, e.g. 90000 of
   * 180000 over 179 gives 89 pixels, with the blink drawn at its end; type 3 shows the full bar.
   */
  private static void drawTimeBar(int x, int y, int width, int height, int color, int total, int progress) {
    gfx.setColor(color);
    int barWidth = 0;
    if (progress != 0) {
      barWidth = progress * width / total;
    }

    gfx.setClip(0, 2, 240, 46);
    gfx.drawImage(spriteImages[0], 120, 2, 17);
    if (levelGrid[cursorCard >> 8][cursorCard & 15][2] != 3) {
      gfx.setClip(x, y + 2, barWidth, height);
      gfx.drawImage(spriteImages[5], x, y + 1 + 2, 0);
      drawBlink(x + barWidth - 28 + 3, y - 27 + 3 + 2);
      return;
    }

    gfx.setClip(x, y, width, height);
    gfx.drawImage(spriteImages[5], x, y + 1 + 2, 0);
  }

  /**
   * Draws the in-level HUD: mode strip frame by card type (14 pixels per type), level number,
   * floating points, bomb counter and timer, the progress bar, the time bar and the clock.
   */
  private static void drawTopBar() {
    gfx.setClip(0, 2, 240, 14);
    gfx.drawImage(spriteImages[2], 120, -(levelGrid[cursorCard >> 8][cursorCard & 15][2] - 1) * 14 + 2, 17);
    gfx.setClip(0, 0, 240, 320);
    gfx.drawImage(spriteImages[3], 0, 320, 36);
    gfx.drawImage(spriteImages[4], 5, 58, 20);
    drawDigitSprite(numberImages[3], (cursorCard >> 8) + 1, 12, 14, 43, 58);
    drawDigitSprite(numberImages[3], (cursorCard & 255) + 1, 12, 14, 60, 58);
    // The points show small on the frame of lastPointTick and the one after, larger after that,
    // and are cleared once more than 36 frames have passed.
    if (pendingPoints > 0) {
      if (tick - lastPointTick > 1) {
        drawNumberString(pendingPoints, 105, 250, numberImages[12], 30, 35, 1);
      } else {
        drawNumberString(pendingPoints, 103, 248, numberImages[9], 26, 30, 1);
      }

      if (tick - lastPointTick > 36) {
        lastPointTick = tick;
        pendingPoints = 0;
      }
    }

    gfx.setClip(203, 268, 39, 38);
    gfx.drawImage(spriteImages[8], 240, 306, 40);
    if (bombs < 0) {
      bombs = 0;
    }

    int pulse = pulseCount + 1;
    if (bombs < maxBombs) {
      if (bombTimer > bombInterval) {
        ++pulse;
      }

      drawBombTimer(bombTimer);
    }

    pulseCount = pulse;
    drawDigitSprite(numberImages[11], bombs, 5, 8, 230, 272);
    drawProgressBar(clearedCount, targetCount);
    drawTimeBar(47, 19, 179, 14, 16777215, levelLengthMs, remainingMs);
    drawTimerDigits(90, 42);
  }

  /**
   * Align 1 draws digits left to right from x; align 0 draws from the last digit leftward so x is
   * the rightmost cell, e.g. 305 with 13-pixel cells at 175 puts 5 at 175, 0 at 161 and 3 at 147.
   * Negative values draw nothing.
   */
  private static void drawNumberString(int value, int x, int y, Image image, int cellW, int cellH, int align) {
    if (value < 0) {
      return;
    }

    String digits = "" + value;

    for (int pos = 0; pos < digits.length(); ++pos) {
      if (align == 1) {
        if (pos != 0) {
          x += cellW + 1;
        }

        drawDigitSprite(image, Integer.parseInt(digits.substring(pos, pos + 1)), cellW, cellH, x, y);
      } else if (align == 0) {
        if (pos != 0) {
          x -= cellW + 1;
        }

        drawDigitSprite(image, Integer.parseInt(digits.substring(digits.length() - 1 - pos, digits.length() - 1 - pos + 1)), cellW, cellH, x, y);
      }
    }
  }

  /**
   * Creates six faces, wires each face's four neighbours and makes face 0 the current face.
   */
  private static void initCubes() {
    cubeFaces = new Lane[6];

    for (int face = 0; face < 6; ++face) {
      cubeFaces[face] = new Lane();
    }

    cubeFaces[0].setNeighbors(cubeFaces[3], cubeFaces[1], cubeFaces[4], cubeFaces[5]);
    cubeFaces[1].setNeighbors(cubeFaces[0], cubeFaces[2], cubeFaces[4], cubeFaces[5]);
    cubeFaces[2].setNeighbors(cubeFaces[1], cubeFaces[3], cubeFaces[4], cubeFaces[5]);
    cubeFaces[3].setNeighbors(cubeFaces[2], cubeFaces[0], cubeFaces[4], cubeFaces[5]);
    cubeFaces[4].setNeighbors(cubeFaces[1], cubeFaces[3], cubeFaces[0], cubeFaces[2]);
    cubeFaces[5].setNeighbors(cubeFaces[1], cubeFaces[3], cubeFaces[2], cubeFaces[0]);
    cubeCurrent = cubeFaces[0];
  }

  /**
   * Masks 4 and 8 rotate the current face's neighbour array; masks 1 and 2 make neighbour 3 or 2
   * the current face, first reordering that face's neighbours according to which of its slots
   * points back at the old current face. Sets flipDir for drawCubeHighlight.
   */
  private static void rotateCube() {
    Lane rotated = null;
    if (isTapped(8)) {
      Lane temp = cubeCurrent.neighbors[0];
      cubeCurrent.neighbors[0] = cubeCurrent.neighbors[2];
      cubeCurrent.neighbors[2] = cubeCurrent.neighbors[1];
      cubeCurrent.neighbors[1] = cubeCurrent.neighbors[3];
      cubeCurrent.neighbors[3] = temp;
      rotated = cubeCurrent;
      flipDir = 1;
    } else if (isTapped(4)) {
      Lane temp = cubeCurrent.neighbors[0];
      cubeCurrent.neighbors[0] = cubeCurrent.neighbors[3];
      cubeCurrent.neighbors[3] = cubeCurrent.neighbors[1];
      cubeCurrent.neighbors[1] = cubeCurrent.neighbors[2];
      cubeCurrent.neighbors[2] = temp;
      rotated = cubeCurrent;
      flipDir = 1;
    } else if (isTapped(1)) {
      rotated = cubeCurrent.neighbors[3];
      if (cubeCurrent.neighbors[3].neighbors[2] != cubeCurrent) {
        if (cubeCurrent.neighbors[3].neighbors[0] == cubeCurrent) {
          rotated.link = rotated.neighbors[0];
          rotated.neighbors[0] = rotated.neighbors[3];
          rotated.neighbors[3] = rotated.neighbors[1];
          rotated.neighbors[1] = rotated.neighbors[2];
          rotated.neighbors[2] = rotated.link;
        } else if (cubeCurrent.neighbors[3].neighbors[1] == cubeCurrent) {
          rotated.link = rotated.neighbors[1];
          rotated.neighbors[1] = rotated.neighbors[3];
          rotated.neighbors[3] = rotated.neighbors[0];
          rotated.neighbors[0] = rotated.neighbors[2];
          rotated.neighbors[2] = rotated.link;
        } else if (cubeCurrent.neighbors[3].neighbors[3] == cubeCurrent) {
          rotated.link = rotated.neighbors[1];
          rotated.neighbors[1] = rotated.neighbors[0];
          rotated.neighbors[0] = rotated.neighbors[3];
          rotated.neighbors[3] = rotated.neighbors[2];
          rotated.neighbors[2] = rotated.neighbors[0];
          rotated.neighbors[0] = rotated.link;
        }
      }

      flipDir = -1;
    } else if (isTapped(2)) {
      rotated = cubeCurrent.neighbors[2];
      if (cubeCurrent.neighbors[2].neighbors[3] != cubeCurrent) {
        if (cubeCurrent.neighbors[2].neighbors[1] == cubeCurrent) {
          rotated.link = rotated.neighbors[0];
          rotated.neighbors[0] = rotated.neighbors[3];
          rotated.neighbors[3] = rotated.neighbors[1];
          rotated.neighbors[1] = rotated.neighbors[2];
          rotated.neighbors[2] = rotated.link;
        } else if (cubeCurrent.neighbors[2].neighbors[0] == cubeCurrent) {
          rotated.link = rotated.neighbors[1];
          rotated.neighbors[1] = rotated.neighbors[3];
          rotated.neighbors[3] = rotated.neighbors[0];
          rotated.neighbors[0] = rotated.neighbors[2];
          rotated.neighbors[2] = rotated.link;
        } else if (cubeCurrent.neighbors[2].neighbors[2] == cubeCurrent) {
          rotated.link = rotated.neighbors[1];
          rotated.neighbors[1] = rotated.neighbors[0];
          rotated.neighbors[0] = rotated.neighbors[3];
          rotated.neighbors[3] = rotated.neighbors[2];
          rotated.neighbors[2] = rotated.neighbors[0];
          rotated.neighbors[0] = rotated.link;
        }
      }

      flipDir = -1;
    }

    if (rotated != null) {
      cubeCurrent = rotated;
      // Clears active on the new face and its four neighbours, after setting it on
      // neighbours[2].neighbors[2]; for up or down the face in that direction is also marked
      // active for updateCubes.
      cubeCurrent.neighbors[2].neighbors[2].active = true;
      cubeCurrent.neighbors[1].active = false;
      cubeCurrent.neighbors[0].active = false;
      cubeCurrent.neighbors[3].active = false;
      cubeCurrent.neighbors[2].active = false;
      cubeCurrent.active = false;
      if (isTapped(1)) {
        rotated.neighbors[3].active = true;
        return;
      }

      if (isTapped(2)) {
        rotated.neighbors[2].active = true;
      }
    }
  }

  private static void drawOverlay() {
    gfx.setClip(0, 0, 240, 320);
    gfx.drawImage(midBallImage, 121, 170, 3);
  }

  /**
   * Clears all key state and empties the queue, so no key seen before stays held or pending.
   */
  private static void resetInput() {
    keysHeld = 0;
    keysPressed = 0;
    keysTapped = 0;
    keyCandidate = 0;
    keyRepeat = 0;
    keyMask = 0;

    for (int idx = 0; idx < 6; ++idx) {
      keyQueue[idx] = 0;
    }

    queueRead = 0;
    queueWrite = 0;
  }

  /**
   * Queues a full key mask snapshot; one slot stays empty to tell a full ring from an empty one,
   * so at most 5 wait, and a full ring drops the snapshot and returns false.
   */
  private static boolean pushKey(int key) {
    if ((queueWrite + 1) % 6 == queueRead) {
      return false;
    }

    keyQueue[queueWrite] = key;
    queueWrite = (queueWrite + 1) % 6;
    return true;
  }

  /**
   * Returns the oldest queued snapshot, or the live keyMask when the queue is empty, so each frame
   * consumes at most one key event.
   */
  private static int popKey() {
    if (queueWrite == queueRead) {
      return keyMask;
    }

    int key = keyQueue[queueRead];
    queueRead = (queueRead + 1) % 6;
    return key;
  }

  /**
   * Derives this frame's key edges: keysPressed holds keys newly down since the previous snapshot,
   * and a second press of the same mask within 4 frames sets keysTapped, while any other press
   * becomes the new candidate.
   */
  private static void pollKeys() {
    int incoming = popKey();
    keysPressed = ~keysHeld & incoming;
    keysHeld = incoming;
    ++keyRepeat;
    if (keysPressed != 0) {
      if (keyCandidate != 0 && keyRepeat < 4 && keyCandidate == keysPressed) {
        keysTapped = keysPressed;
        keyCandidate = 0;
        return;
      }

      keyRepeat = 0;
      keysTapped = 0;
      keyCandidate = keysPressed;
      return;
    }

    if (keysTapped != 0) {
      keysTapped = 0;
    }
  }

  private static boolean isHeld(int mask) {
    return (keysHeld & mask) != 0;
  }

  private static boolean isPressedAny() {
    return keysPressed != 0;
  }

  /**
   * Tests keysPressed, so it is true only on the frame a key in mask goes down.
   */
  public static boolean isTapped(int mask) {
    return (keysPressed & mask) != 0;
  }

  /**
   * Runs on the event thread; queueing a snapshot of the whole mask keeps presses in order even
   * when several arrive within one frame.
   */
  public final void keyPressed(int keyCode) {
    int mask = keyToMask(keyCode);
    keyMask |= mask;
    pushKey(keyMask);
  }

  public final void keyReleased(int keyCode) {
    keyMask &= ~keyToMask(keyCode);
    pushKey(keyMask);
  }

  /**
   * Maps key codes to single-bit masks: each negative code shares its bit with a number key, e.g.
   * -1 and KEY_NUM2 both give 1; keys not listed give 0.
   */
  private static int keyToMask(int keyCode) {
    switch (keyCode) {
      case -7:
        return 131072;
      case -6:
        return 65536;
      case -5:
      case KEY_NUM5:
        return 1048576;
      case -4:
      case KEY_NUM6:
        return 8;
      case -3:
      case KEY_NUM4:
        return 4;
      case -2:
      case KEY_NUM8:
        return 2;
      case -1:
      case KEY_NUM2:
        return 1;
      case KEY_POUND:
        return 32768;
      case KEY_STAR:
        return 16384;
      case KEY_NUM0:
        return 16;
      case KEY_NUM1:
        return 32;
      case KEY_NUM3:
        return 128;
      case KEY_NUM7:
        return 2048;
      case KEY_NUM9:
        return 8192;
      default:
        return 0;
    }
  }

  /**
   * Draws labels along the bottom of the screen: topIdx left-aligned at x 2 (anchor 20) and
   * bottomIdx right-aligned at x 238 (anchor 24); -1 skips either one.
   */
  private static void drawBottomText(int topIdx, int bottomIdx) {
    gfx.setClip(0, 280, 240, 40);
    if (topIdx != -1) {
      menuFont.drawWrappedText(gfx, texts[topIdx], 2, 320 - menuFont.height - 3, 240, menuFont.height, 20);
    }

    if (bottomIdx != -1) {
      menuFont.drawWrappedText(gfx, texts[bottomIdx], 0, 320 - menuFont.height - 3, 238, menuFont.height, 24);
    }
  }

  private static void quitApp() {
    main.QuitApp();
  }

  /**
   * Game loop on its own thread: requests a repaint, waits for paint to finish with
   * serviceRepaints, then yields until frameDelay ms have passed since the frame started; the
   * second test ends the wait if the clock goes backwards. Quits once quitRequested is set.
   */
  public final void run() {
    while (!quitRequested) {
      frameStart = System.currentTimeMillis();
      repaint();
      serviceRepaints();

      do {
        Thread.yield();
      } while (System.currentTimeMillis() < frameStart + frameDelay && System.currentTimeMillis() >= frameStart);
    }

    quitApp();
  }

  /**
   * Reads exactly length bytes or throws, e.g. an EOFException if the stream ends first.
   */
  public static final byte[] readFullBytes(DataInputStream stream, int length) throws Exception {
    byte[] bytes = new byte[length];
    stream.readFully(bytes, 0, length);
    return bytes;
  }
}
