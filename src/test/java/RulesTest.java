/*
 * Checks the game's rules by calling its own methods through reflection while the loop is held, so
 * no frame runs between calls and changes the state being checked. The class reaches play once,
 * freezes the loop and shares that single MIDlet across all tests; emptyBoard rebuilds the board
 * and resets the stage flags before each test, and stop lets the loop run again before ending the
 * MIDlet and checking the log. Balls are put into a lane with roll and then settled with resolve,
 * the steps Lane.update would take over several frames.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules the jobs rest on, called in the game's own classes while its loop is held in play:
 * matching and clearing in the lanes, the stage-end rules, the pop particles, the sprite, LZSS and font readers.
 */
public class RulesTest {
  /**
   * Static and shared, because JUnit makes a new instance of the class for every test while the
   * MIDlet is started only once.
   */
  private static Emulator game;
  /**
   * Lane as the MIDlet's class loader sees it, so that invoke finds addToLane, resolveMatches and
   * removeMarked on it.
   */
  private static Class<?> laneClass;

  @BeforeClass
  public static void reachPlay() throws Exception {
    game = Emulator.toMainMenu(true);
    game.toMap(0);
    game.playStage();
    // After freeze the loop waits an hour between frames, so from here on only the tests' own
    // calls change the game.
    game.freeze();
    laneClass = game.game.getClassLoader().loadClass("Lane");
  }

  @AfterClass
  public static void stop() throws Exception {
    // The loop has to run again first, so that it can act on the quitRequested flag that stop
    // sets.
    game.unfreeze();
    game.stop();
    assertEquals("", Emulator.errors());
  }

  @Before
  public void emptyBoard() throws Exception {
    // The fields reset after initCubes and clearBalls undo what a test may set: card 0 is the
    // first stage, and screen 111 is play, which a finished stage leaves at 118.
    game.call("initCubes");
    game.call("clearBalls");
    game.set("cursorCard", 0);
    game.set("minLoaded", 0);
    game.set("stageLost", false);
    game.set("stageWon", false);
    game.set("screenId", 111);
  }

  private static Object cube() throws Exception {
    return game.get("cubeCurrent");
  }

  /**
   * The lane in slot 0 of the cube's neighbors; with the loop frozen no turn reorders them during
   * a test.
   */
  private static Object facingLane() throws Exception {
    return ((Object[]) Emulator.field(cube(), "neighbors"))[0];
  }

  /** A ball of the type rolls into the lane, as Lane.update hands it on. */
  private static Object roll(Object lane, int type) throws Exception {
    // The ball comes from spawnBall and gets its type before it enters the lane; addToLane, a Lane
    // method called on the cube, takes the lane and the ball's index rather than the ball itself.
    Object ball = game.call("spawnBall");
    ball.getClass().getField("type").setInt(ball, type);
    Emulator.invoke(laneClass, cube(), "addToLane", lane, Emulator.intField(ball, "index"));
    return ball;
  }

  /**
   * Matching is settled in two calls in this order; the tests read slotCount only after both.
   */
  private static void resolve() throws Exception {
    Emulator.invoke(laneClass, cube(), "resolveMatches");
    Emulator.invoke(laneClass, cube(), "removeMarked");
  }

  /** Six balls with no three alike fill the facing row; a seventh overflows it. */
  private static void overflowFacingLane() throws Exception {
    // Types 1 and 2 alternate, so the six balls never hold three alike; the seventh, type 4,
    // matches neither.
    Object lane = facingLane();
    for (int n = 0; n < 6; n++) {
      roll(lane, 1 + n % 2);
    }
    roll(lane, 4);
    resolve();
  }

  @Test
  public void threeAlikeInARowClearAndScore() throws Exception {
    // One type 1 ball then three of type 3: the run of three clears, the type 1 ball stays in slot
    // 0, and each cleared ball's type becomes -1.
    Object lane = facingLane();
    roll(lane, 1);
    Object[] same = {roll(lane, 3), roll(lane, 3), roll(lane, 3)};
    assertEquals(4, Emulator.intField(lane, "slotCount"));
    resolve();
    assertEquals(1, Emulator.intField(lane, "slotCount"));
    assertEquals(1, ((int[]) Emulator.field(lane, "slotTypes"))[0]);
    for (Object ball : same) {
      assertEquals(-1, Emulator.intField(ball, "type"));
    }
    // Three cleared balls give comboCount 3 and 3 pending points, which addScore turns into 40
    // more on scoreTotal.
    assertEquals(3, game.i("comboCount"));
    assertEquals(3, game.i("pendingPoints"));
    int score = game.i("scoreTotal");
    game.call("addScore");
    assertEquals(score + 40, game.i("scoreTotal"));
  }

  @Test
  public void twoAlikeStayInTheirSlots() throws Exception {
    // A pair followed by a different type leaves all three balls in place.
    Object lane = facingLane();
    roll(lane, 3);
    roll(lane, 3);
    roll(lane, 2);
    resolve();
    assertEquals(3, Emulator.intField(lane, "slotCount"));
  }

  @Test
  public void typeFifteenBallClearsItselfAndTheFirstSlotOfEveryLane() throws Exception {
    // Type 15 in the facing lane takes itself and that lane's type 1 ball, and in neighbor 1 only
    // slot 0 goes, so the type 3 ball moves up into slot 0.
    Object lane = facingLane();
    Object other = ((Object[]) Emulator.field(cube(), "neighbors"))[1];
    roll(lane, 1);
    roll(other, 2);
    roll(other, 3);
    Object ball = roll(lane, 15);
    resolve();
    assertEquals(0, Emulator.intField(lane, "slotCount"));
    assertEquals(-1, Emulator.intField(ball, "type"));
    assertEquals(1, Emulator.intField(other, "slotCount"));
    assertEquals(3, ((int[]) Emulator.field(other, "slotTypes"))[0]);
  }

  @Test
  public void overflowLosesScoreAndClearStagesButEndsSurvivalAsItsGoal() throws Exception {
    // On card 0 the overflow loses; on card 0x201, a survival stage, the same overflow sets
    // stageWon instead.
    overflowFacingLane();
    assertTrue(game.b("stageLost"));
    assertFalse(game.b("stageWon"));

    // Called by hand because the Before method runs only once per test, and the second half needs
    // a fresh board.
    emptyBoard();
    game.set("cursorCard", 0x201);
    overflowFacingLane();
    assertTrue(game.b("stageWon"));
    assertFalse(game.b("stageLost"));
  }

  @Test
  public void overflowingBallThatMakesAMatchTakesTheOverflowBack() throws Exception {
    // Types 1,2,1,1,2,2 hold no three alike; the seventh ball, type 2, overflows and sets
    // stageLost at once, and resolve takes that back when 2,2,2 clears, leaving 7 - 3 = 4 balls.
    Object lane = facingLane();
    for (int type : new int[] {1, 2, 1, 1, 2, 2}) {
      roll(lane, type);
    }
    roll(lane, 2);
    assertTrue(game.b("stageLost"));
    resolve();
    assertFalse(game.b("stageLost"));
    assertEquals(4, Emulator.intField(lane, "slotCount"));
  }

  @Test
  public void stageEndsByItsType() throws Exception {
    // Card 0x100 is a clear-target stage: with no time left it loses and the screen moves to 118,
    // and with 95 cleared and time left it wins, after which clearedCount and targetCount are
    // equal.
    game.set("cursorCard", 0x100);
    game.set("remainingMs", 0);
    game.call("updateLevelState");
    assertTrue("clear-target stage: time out loses", game.b("stageLost"));
    assertEquals(118, game.i("screenId"));

    emptyBoard();
    game.set("cursorCard", 0x100);
    game.set("remainingMs", 5000);
    game.set("clearedCount", 95);
    game.call("updateLevelState");
    assertTrue("clear-target stage: the target wins", game.b("stageWon"));
    assertEquals(game.i("targetCount"), game.i("clearedCount"));

    emptyBoard();
    // Card 0 after emptyBoard is a score stage, where running out of time wins; card 0x201 ignores
    // the timer and stays on screen 111.
    game.set("remainingMs", 0);
    game.call("updateLevelState");
    assertTrue("score stage: time out wins", game.b("stageWon"));
    assertFalse(game.b("stageLost"));

    emptyBoard();
    game.set("cursorCard", 0x201);
    game.set("remainingMs", 0);
    game.call("updateLevelState");
    assertFalse("survival stage: time does not end it", game.b("stageWon") || game.b("stageLost"));
    assertEquals(111, game.i("screenId"));
  }

  @Test
  public void popParticlesFlyIntoTheCounterAtTheBottomLeft() throws Exception {
    // Positions are fixed point with 8 fraction bits, so the ball sits at 200, 60 on the 240 by
    // 320 screen. The particles read are the three from spawnIndex on, wrapping round the 50-slot
    // array, and each must reach counterRect within 400 moves.
    Object ball = game.call("spawnBall");
    ball.getClass().getField("posX").setInt(ball, 200 << 8);
    ball.getClass().getField("posY").setInt(ball, 60 << 8);
    int first = game.i("spawnIndex");
    game.call("popBall", Emulator.intField(ball, "index"));
    int[] counter = (int[]) game.get("counterRect");
    for (int n = 0; n < 3; n++) {
      Object shot = ((Object[]) game.get("particles"))[(first + n) % 50];
      int moves = 0;
      while (!((Boolean) Emulator.invoke(shot.getClass(), shot, "isInside", counter)).booleanValue()) {
        Emulator.invoke(shot.getClass(), shot, "move");
        assertTrue("particle " + n + " reaches the counter", ++moves < 400);
      }
    }
  }

  @Test
  public void lzssReaderCopiesLiteralsAndBackReferences() throws Exception {
    // decompress is static and called with no target; it writes to out and returns the byte count,
    // 9 here: three literals and six copied bytes taken from a three-byte source as it grows.
    Class<?> sprite = game.game.getClassLoader().loadClass("CompressedSprite");
    // flags 00000111: three literals, then a reference to window position 4078 of 3 + 3 bytes
    byte[] packed = {0x07, 'a', 'b', 'c', (byte) 0xEE, (byte) 0xF3};
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    Object written = Emulator.invoke(sprite, null, "decompress", new ByteArrayInputStream(packed), out, 0);
    assertEquals("abcabcabc", out.toString("US-ASCII"));
    assertEquals(9, ((Integer) written).intValue());
  }

  @Test
  public void fontsHaveAGlyphForEveryCharacterOfTheTexts() throws Exception {
    // Each of the three text fonts is searched for every character above the space in every text,
    // over glyph positions 0 to the last; -1 means no glyph.
    for (String name : new String[] {"smallFont", "smallPFont", "menuFont"}) {
      Object font = game.get(name);
      int last = ((char[]) Emulator.field(font, "glyphChars")).length - 1;
      for (String text : (String[]) game.get("texts")) {
        for (char c : text.toCharArray()) {
          if (c > ' ') {
            Object found = Emulator.invoke(font.getClass(), font, "searchGlyph", c, 0, last);
            assertNotEquals(name + " lacks '" + c + "'", -1, ((Integer) found).intValue());
          }
        }
      }
    }
    // The timer font is checked only for the digits and the colon, over its positions 0 to 10.
    Object crono = game.get("timeFont");
    for (char c : "0123456789:".toCharArray()) {
      Object found = Emulator.invoke(crono.getClass(), crono, "searchGlyph", c, 0, 10);
      assertNotEquals(-1, ((Integer) found).intValue());
    }
  }

  @Test
  public void spritesShareLoadedImagesAndEachAnimationKeepsItsOwnBounds() throws Exception {
    Class<?> sprite = game.game.getClassLoader().loadClass("CompressedSprite");
    // A second r1 sprite must get the very Image object the intro animation holds, so images are
    // shared by file name.
    Object again = sprite.getConstructor(String.class, String.class).newInstance("/r1.act", "/r1.png");
    assertSame(Emulator.field(game.get("introAnim"), "image"), Emulator.field(again, "image"));
    // animation k of t.dat spans x from 50 - 2k to 130 - 2k: left edge, width, half width
    short[] bounds = (short[]) Emulator.field(game.get("tutorialAnim"), "frameBounds");
    // Three shorts per animation, so elements 3 to 5 are animation 1: 50 - 2 = 48, 130 - 50 = 80,
    // and 40.
    assertEquals("[48, 80, 40]", java.util.Arrays.toString(java.util.Arrays.copyOfRange(bounds, 3, 6)));
  }

  @Test
  public void fontReadsGlyphIndicesPast127AndAnImageThatComesInPieces() throws Exception {
    // 130 metrics, one character 'A' drawn with metric 129, then fontCrono.ssf's PNG; read 64 bytes at a time
    ByteArrayOutputStream file = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(file);
    // A two-byte count of 130, then six bytes per metric with its own index first.
    out.write(new byte[] {0, (byte) 130});
    for (int m = 0; m < 130; m++) {
      out.write(new byte[] {(byte) m, 0, 6, 6, 0, 0});
    }
    out.write(new byte[] {8, 1, 2, 3, 1});
    out.writeChar('A');
    // writeChar gives 'A' as two bytes; metric 129 is written as the byte (byte) 129, which reads
    // as -127 if taken as signed.
    out.write(new byte[] {1, (byte) 129});
    // The file is read in a loop because read may return fewer bytes than asked; the scan for 0x89
    // then 'P', the start of the PNG signature, finds where its image begins, and only that part
    // is appended.
    byte[] crono = new byte[400];
    InputStream in = RulesTest.class.getResourceAsStream("/fontCrono.ssf");
    int length = 0;
    for (int n; (n = in.read(crono, length, crono.length - length)) > 0; length += n) {
    }
    int png = 0;
    while (crono[png] != (byte) 0x89 || crono[png + 1] != 'P') {
      png++;
    }
    out.write(crono, png, length - png);
    // At most 64 bytes per read, so the image arrives in pieces and matches only if the reader
    // keeps reading until it has all of it.
    InputStream pieces = new FilterInputStream(new ByteArrayInputStream(file.toByteArray())) {
      public int read(byte[] b, int off, int len) throws IOException {
        return super.read(b, off, Math.min(len, 64));
      }
    };
    Class<?> fontClass = game.game.getClassLoader().loadClass("BitmapFont");
    Object font = fontClass.getConstructor(DataInputStream.class, int.class).newInstance(new DataInputStream(pieces), 332);
    // The image read here is compared pixel by pixel with the timer font's own image, over that
    // image's full size.
    Image whole = (Image) Emulator.field(game.get("timeFont"), "fontImage");
    Image read = (Image) Emulator.field(font, "fontImage");
    int[] expected = new int[whole.getWidth() * whole.getHeight()];
    int[] actual = new int[expected.length];
    whole.getRGB(expected, 0, whole.getWidth(), 0, 0, whole.getWidth(), whole.getHeight());
    read.getRGB(actual, 0, whole.getWidth(), 0, 0, whole.getWidth(), whole.getHeight());
    assertArrayEquals(expected, actual);
    // The metric found for 'A' starts with 129, the index written, not -127.
    short[] metrics = (short[]) Emulator.invoke(fontClass, font, "findMetrics", 'A', 0);
    assertEquals(129, metrics[0]);
  }
}
