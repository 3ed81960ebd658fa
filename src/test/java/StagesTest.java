/*
 * Plays stages from a fresh start: moving on the stage map, loading a stage through its tutorial
 * and intro, turning the cube in play, pausing, losing, winning and setting a Challenge record.
 * Each test reaches a map through toMainMenu and toMap and then steps through screens by id, using
 * playStage, winStage and leaveResults for the common paths. In levelGrid entries field 3 reads 2
 * for a won stage, 1 for a stage a win opened, and 0 otherwise; field 7 counts Challenge wins.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The stage map and the stages, played from the MIDlet's start. */
public class StagesTest extends GameTest {
  @Test
  public void stageMapMovesOverTheStagesAndOpensOnlyOpenOnes() throws Exception {
    // With nothing cleared, FIRE on the Challenge map, screen 15, leaves it in place; back returns
    // to the game menu, where UP from Challenge goes to Adventure, screen 14.
    game = Emulator.toMainMenu(true);
    game.toMap(1);
    assertEquals(47, game.i("textIndex"));
    game.press(Emulator.FIRE);
    game.waitFrames(5);
    assertEquals("Challenge opens cleared stages only", 15, game.i("screenId"));
    game.press(Emulator.RIGHT_SOFT);
    game.waitMenu(8);
    game.press(Emulator.UP);
    game.press(Emulator.FIRE);
    game.waitScreen(14);
    game.waitFrames(25);
    assertEquals(41, game.i("textIndex"));
    // DOWN then RIGHT moves to card 0x101, a locked stage whose hint is text 47, as on the
    // Challenge map.
    game.press(Emulator.DOWN);
    game.press(Emulator.RIGHT);
    assertEquals(0x101, game.i("cursorCard"));
    assertEquals(47, game.i("textIndex"));
    game.press(Emulator.FIRE);
    game.waitFrames(5);
    assertEquals("a locked stage does not open", 14, game.i("screenId"));
    // Eight DOWNs from 0x101 stop at card 0x700, and seven UPs bring the cursor back to card 0,
    // which opens to the loading screen 129.
    for (int n = 0; n < 8; n++) {
      game.press(Emulator.DOWN);
    }
    assertEquals(0x700, game.i("cursorCard"));
    assertEquals(47, game.i("textIndex"));
    for (int n = 0; n < 7; n++) {
      game.press(Emulator.UP);
    }
    assertEquals(0, game.i("cursorCard"));
    game.waitFrames(10);
    game.press(Emulator.FIRE);
    game.waitScreen(129);
  }

  @Test
  public void firstStageLoadsTheTutorialThenTheIntroThenPlay() throws Exception {
    game = Emulator.toMainMenu(true);
    game.toMap(0);
    // The first stage shows the tutorial at screen 120 with text 48, the first entry of
    // tutorialTextIds; eleven presses reach text 59, the twelfth, with animation 9, and one more
    // goes to the intro at 113.
    game.press(Emulator.FIRE);
    game.waitScreen(120);
    assertEquals(48, game.i("textIndex"));
    game.waitFrames(25);
    for (int n = 0; n < 11; n++) {
      game.press(Emulator.FIRE);
    }
    assertEquals(59, game.i("textIndex"));
    assertEquals(9, Emulator.intField(game.get("tutorialAnim"), "animIndex"));
    game.press(Emulator.FIRE);
    game.waitScreen(113);
    // After 40 frames the intro is still up, so it waits for FIRE.
    game.waitFrames(40);
    assertEquals(113, game.i("screenId"));
    game.press(Emulator.FIRE);
    game.waitScreen(111);
  }

  @Test
  public void playBringsBallsThatTheTurningCubeCatchesWithBombsAndTimers() throws Exception {
    game = Emulator.toMainMenu(true);
    game.toMap(0);
    game.playStage();
    long elapsed = ((Long) game.get("elapsedMs")).longValue();
    Object cube = game.get("cubeCurrent");
    // A copy, so the comparison still holds if the turn reorders the array in place.
    Object[] sides = ((Object[]) Emulator.field(cube, "neighbors")).clone();
    // RIGHT moves sides 2 and 3 to positions 0 and 1, LEFT restores the order, UP makes side 3 the
    // current cube and DOWN goes to that cube's neighbor 2.
    game.press(Emulator.RIGHT);
    Object[] turned = (Object[]) Emulator.field(cube, "neighbors");
    assertSame(sides[2], turned[0]);
    assertSame(sides[3], turned[1]);
    game.press(Emulator.LEFT);
    assertArrayEquals("left undoes right", sides, (Object[]) Emulator.field(cube, "neighbors"));
    game.press(Emulator.UP);
    assertSame(sides[3], game.get("cubeCurrent"));
    Object top = game.get("cubeCurrent");
    Object below = ((Object[]) Emulator.field(top, "neighbors"))[2];
    game.press(Emulator.DOWN);
    assertSame(below, game.get("cubeCurrent"));
    int caught = 0;
    // Up to 600 frames run until some face holds a ball and a bomb has come; caught is counted
    // from zero each frame over every face.
    for (int n = 0; n < 600 && (caught == 0 || game.i("bombs") == 0); n++) {
      game.waitFrames(1);
      caught = 0;
      for (Object lane : (Object[]) game.get("cubeFaces")) {
        caught += Emulator.intField(lane, "slotCount");
      }
    }
    assertTrue("balls rolled in and dropped into the slots", caught > 0);
    assertTrue(((Long) game.get("elapsedMs")).longValue() > elapsed);
    int bombs = game.i("bombs");
    assertTrue("a bomb came with time", bombs > 0);
    game.press(Emulator.FIRE);
    assertEquals(bombs - 1, game.i("bombs"));
  }

  @Test
  public void pauseMenuContinuesTogglesSoundShowsHelpAndLeavesToTheMenus() throws Exception {
    game = Emulator.toMainMenu(true);
    game.toMap(0);
    game.playStage();
    // RIGHT_SOFT pauses to menu 112 with four items, and elapsedMs stays the same over 20 frames.
    game.press(Emulator.RIGHT_SOFT);
    game.waitMenu(112);
    assertArrayEquals(new int[] {18, 23, 20, 21}, (int[]) game.get("currentMenu"));
    long elapsed = ((Long) game.get("elapsedMs")).longValue();
    game.waitFrames(20);
    assertEquals("time stands still in pause", elapsed, ((Long) game.get("elapsedMs")).longValue());
    game.press(Emulator.FIRE);
    game.waitScreen(111);
    // hideNotify, which the host calls when the canvas is hidden, pauses play the same way.
    Emulator.invoke(game.game, game.canvas, "hideNotify");
    game.waitMenu(112);
    // Item 1 turns sound on and its entry becomes 19; item 2 opens help at 117, and after back
    // item 3 leaves through screen 6 to the main menu.
    game.press(Emulator.DOWN);
    game.press(Emulator.FIRE);
    assertTrue(game.b("soundOn"));
    assertEquals(19, ((int[]) game.get("currentMenu"))[1]);
    game.press(Emulator.DOWN);
    game.press(Emulator.FIRE);
    game.waitScreen(117);
    game.waitFrames(20);
    game.press(Emulator.RIGHT_SOFT);
    game.waitMenu(112);
    game.press(Emulator.DOWN);
    game.press(Emulator.FIRE);
    game.waitScreen(6);
    game.waitMenu(3);
  }

  @Test
  public void overflowingLaneLosesTheStageYesRestartsAndNoLeaves() throws Exception {
    game = Emulator.toMainMenu(true);
    game.toMap(0);
    game.playStage();
    // With no input the stage ends at 118 with stageLost; FIRE restarts it at the intro with the
    // flag and clearedCount reset, and after the second loss RIGHT_SOFT leaves to the main menu.
    game.waitScreen(118);
    assertTrue(game.b("stageLost"));
    game.waitFrames(20);
    game.press(Emulator.FIRE);
    game.waitScreen(113);
    assertFalse(game.b("stageLost"));
    assertEquals(0, game.i("clearedCount"));
    game.waitFrames(40);
    game.press(Emulator.FIRE);
    game.waitScreen(111);
    game.waitScreen(118);
    game.waitFrames(20);
    game.press(Emulator.RIGHT_SOFT);
    game.waitScreen(6);
    game.waitMenu(3);
    assertEquals("a lost stage stays uncleared", 0, game.grid()[0][0][3]);
  }

  @Test
  public void wonStageShowsResultsClearsItAndOpensTheStagesLinkedToIt() throws Exception {
    game = Emulator.toMainMenu(true);
    game.toMap(0);
    game.playStage();
    game.winStage();
    // The won stage reads 2 and grid[2][0] opens as 1, while grid[1][0] and grid[1][1] stay
    // locked.
    int[][][] grid = game.grid();
    assertEquals(2, grid[0][0][3]);
    assertEquals(0, grid[1][0][3]);
    assertEquals(0, grid[1][1][3]);
    assertEquals(1, grid[2][0][3]);
    // The first FIRE shows the stamp, and the second leaves through screen 6 to the Adventure map,
    // where the hint is now 43.
    game.press(Emulator.FIRE);
    assertTrue(game.b("stampShown"));
    game.press(Emulator.FIRE);
    game.waitScreen(6);
    game.waitScreen(14);
    game.waitFrames(5);
    assertEquals(43, game.i("textIndex"));
  }

  @Test
  public void challengeRecordsCountAndTheThirdWinsAnAward() throws Exception {
    game = Emulator.toMainMenu(true);
    game.toMap(0);
    game.playStage();
    game.winStage();
    game.leaveResults();
    // Two Adventure stages are won so that Challenge has cleared stages; DOWN on its map moves to
    // the second, hint 46.
    game.press(Emulator.DOWN);
    game.playStage();
    game.winStage();
    game.leaveResults();
    game.press(Emulator.RIGHT_SOFT);
    game.waitMenu(8);
    game.press(Emulator.DOWN);
    game.press(Emulator.FIRE);
    game.waitScreen(15);
    game.waitFrames(25);
    game.press(Emulator.DOWN);
    assertEquals(46, game.i("textIndex"));
    // Setting 2 lets this win make 3, which sets newRecord and counts one record; two presses then
    // reach screen 121, where award 1 is found won.
    game.grid()[1][0][7] = 2;
    game.playStage();
    game.winStage();
    assertEquals(3, game.grid()[1][0][7]);
    assertTrue(game.b("newRecord"));
    assertEquals(1, game.i("recordsSet"));
    game.press(Emulator.FIRE);
    game.press(Emulator.FIRE);
    game.waitScreen(121);
    assertEquals(1, game.i("savedTick"));
    assertNotEquals(0, ((int[]) game.get("awards"))[1] & 255);
    game.waitFrames(5);
    game.press(Emulator.FIRE);
    game.waitScreen(6);
    game.waitScreen(15);
  }
}
