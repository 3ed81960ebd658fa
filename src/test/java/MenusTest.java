/*
 * Drives the menus of a freshly started MIDlet through Emulator, pressing keys the way the host
 * does and reading GameCanvas fields after each press. Every test but the first enters through
 * Emulator.toMainMenu with the record stores cleared, so it begins on the main menu, screen 3,
 * with sound off and item 0 selected. GameTest's After method then stops the MIDlet and fails on
 * any printed exception. Menu screens are reached with waitMenu rather than waitScreen, so that
 * the next press lands on a menu whose items have finished sliding in.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The start and the menus, played from the MIDlet's start. */
public class MenusTest extends GameTest {
  @Test
  public void startGoesFromLogoThroughSoundQuestionAndTitleToMainMenu() throws Exception {
    game = Emulator.start(true);
    // Straight after start the screen id still reads -1, before the logo, screen 1, is reached.
    assertEquals(-1, game.i("screenId"));
    game.waitScreen(1);
    // LEFT_SOFT on the sound question turns sound on, where toMainMenu presses RIGHT_SOFT and
    // plays with sound off; screen 7 is set at once, before the title, screen 2.
    game.press(Emulator.LEFT_SOFT);
    assertTrue(game.b("soundOn"));
    assertEquals(7, game.i("screenId"));
    game.waitScreen(2);
    game.waitFrames(25);
    game.press(Emulator.FIRE);
    // The title passes through screen 6 on its way to the main menu, so waiting for 6 first checks
    // that step.
    game.waitScreen(6);
    game.waitMenu(3);
    // On a fresh start the main menu uses the mainMenuMoreGames item list, and item 0's hint is
    // text 24.
    assertArrayEquals((int[]) game.get("mainMenuMoreGames"), (int[]) game.get("currentMenu"));
    assertEquals(24, game.i("textIndex"));
    // The helper is sampled over ten frames; a single change of currentFrame shows that it is
    // advanced while the menu sits idle.
    Object helper = game.get("helperAnim");
    int frame = Emulator.intField(helper, "currentFrame");
    int changes = 0;
    for (int n = 0; n < 10; n++) {
      game.waitFrames(1);
      if (Emulator.intField(helper, "currentFrame") != frame) {
        changes++;
        frame = Emulator.intField(helper, "currentFrame");
      }
    }
    assertTrue("the hint panel's helper is animated", changes > 0);
  }

  @Test
  public void mainMenuMovesTheSelectionAndItsHintAndSelectOpensTheItem() throws Exception {
    game = Emulator.toMainMenu(true);
    // The hint is text 24 plus the selection: item 1 gives 25, and two UPs wrap from item 1
    // through 0 to item 6, the last, giving 30.
    game.press(Emulator.DOWN);
    assertEquals(1, game.i("selection"));
    assertEquals(25, game.i("textIndex"));
    game.press(Emulator.UP);
    game.press(Emulator.UP);
    assertEquals(6, game.i("selection"));
    assertEquals(30, game.i("textIndex"));
    // Two DOWNs wrap from item 6 through 0 to item 1, which opens screen 10.
    game.press(Emulator.DOWN);
    game.press(Emulator.DOWN);
    game.press(Emulator.FIRE);
    game.waitScreen(10);
  }

  @Test
  public void statisticsPanelOpensAndBackReturnsToTheMenu() throws Exception {
    game = Emulator.toMainMenu(true);
    game.press(Emulator.DOWN);
    game.press(Emulator.FIRE);
    game.waitScreen(10);
    game.waitFrames(25);
    // Going back keeps item 1 selected instead of returning to item 0.
    game.press(Emulator.RIGHT_SOFT);
    game.waitMenu(3);
    assertEquals(1, game.i("selection"));
  }

  @Test
  public void soundScreenTurnsTheMusicOnAndOff() throws Exception {
    game = Emulator.toMainMenu(true);
    game.press(Emulator.DOWN);
    game.press(Emulator.DOWN);
    game.press(Emulator.FIRE);
    // Item 2 opens menu 11; with sound off it starts on musicOffMenu, and each FIRE on its first
    // item flips soundOn and swaps the item list.
    game.waitMenu(11);
    assertArrayEquals((int[]) game.get("musicOffMenu"), (int[]) game.get("currentMenu"));
    game.press(Emulator.FIRE);
    assertTrue(game.b("soundOn"));
    assertArrayEquals((int[]) game.get("musicOnMenu"), (int[]) game.get("currentMenu"));
    assertEquals("the title tune was handed to the host's player", 0, game.i("musicIndex"));
    game.press(Emulator.FIRE);
    assertFalse(game.b("soundOn"));
    assertArrayEquals((int[]) game.get("musicOffMenu"), (int[]) game.get("currentMenu"));
    // The sound menu's second item goes back to the main menu.
    game.press(Emulator.DOWN);
    game.press(Emulator.FIRE);
    game.waitMenu(3);
  }

  @Test
  public void helpAndAboutScrollTheirTextAndGoBack() throws Exception {
    game = Emulator.toMainMenu(true);
    for (int n = 0; n < 3; n++) {
      game.press(Emulator.DOWN);
    }
    // Item 3 opens screen 17, whose text starts at scroll offset 5.
    game.press(Emulator.FIRE);
    game.waitScreen(17);
    game.waitFrames(20);
    assertEquals(5, game.i("scrollOffset"));
    // Forty frames of DOWN reach the lower limit, -(430 - 145) = -285, and forty of UP bring it
    // back to 5, so scrolling stops at both ends.
    game.hold(Emulator.DOWN);
    game.waitFrames(40);
    game.release(Emulator.DOWN);
    assertEquals(-(430 - 145), game.i("scrollOffset"));
    game.hold(Emulator.UP);
    game.waitFrames(40);
    game.release(Emulator.UP);
    assertEquals(5, game.i("scrollOffset"));
    game.press(Emulator.RIGHT_SOFT);
    game.waitMenu(3);
    // Back keeps item 3, so two DOWNs reach item 5, screen 12, whose longer text stops at -(590 -
    // 145) = -445 after 50 frames.
    game.press(Emulator.DOWN);
    game.press(Emulator.DOWN);
    game.press(Emulator.FIRE);
    game.waitScreen(12);
    game.waitFrames(20);
    game.hold(Emulator.DOWN);
    game.waitFrames(50);
    game.release(Emulator.DOWN);
    assertEquals(-(590 - 145), game.i("scrollOffset"));
    game.press(Emulator.RIGHT_SOFT);
    game.waitMenu(3);
  }

  @Test
  public void moreGamesHandsTheJadUrlToThePlatformAndEnds() throws Exception {
    game = Emulator.toMainMenu(true);
    for (int n = 0; n < 4; n++) {
      game.press(Emulator.DOWN);
    }
    // Item 4's entry in the item list is 5.
    assertEquals(5, ((int[]) game.get("currentMenu"))[game.i("selection")]);
    // Emptying the log here leaves only what the host prints after the choice.
    Emulator.takeLog();
    // hold and release stand in for press, whose waitFrames would wait on a loop that is ending;
    // waitDestroyed waits for the MIDlet instead, and the sleep gives the host time to print.
    game.hold(Emulator.FIRE);
    game.release(Emulator.FIRE);
    game.waitDestroyed();
    Thread.sleep(200);
    assertTrue(Emulator.takeLog().contains("handle the following URL: http://localhost/games"));
  }

  @Test
  public void exitAsksFirstThenBackReturnsAndExitEndsTheMidlet() throws Exception {
    game = Emulator.toMainMenu(true);
    // UP from item 0 wraps to item 6, which asks first at menu 18; its first item goes back, and
    // the second ends the MIDlet.
    game.press(Emulator.UP);
    game.press(Emulator.FIRE);
    game.waitMenu(18);
    assertArrayEquals((int[]) game.get("exitMenu"), (int[]) game.get("currentMenu"));
    game.press(Emulator.FIRE);
    game.waitMenu(3);
    game.press(Emulator.FIRE);
    game.waitMenu(18);
    game.press(Emulator.DOWN);
    game.hold(Emulator.FIRE);
    game.release(Emulator.FIRE);
    game.waitDestroyed();
  }

  @Test
  public void gameMenuOffersTheModesAwardsAndBack() throws Exception {
    game = Emulator.toMainMenu(true);
    // Item 0 opens the game menu, screen 8, whose hints start at text 31; from item 1 two more
    // DOWNs reach item 3, which goes back.
    game.press(Emulator.FIRE);
    game.waitMenu(8);
    assertArrayEquals((int[]) game.get("gameMenu"), (int[]) game.get("currentMenu"));
    assertEquals(31, game.i("textIndex"));
    game.press(Emulator.DOWN);
    assertEquals(32, game.i("textIndex"));
    game.press(Emulator.DOWN);
    game.press(Emulator.DOWN);
    game.press(Emulator.FIRE);
    game.waitMenu(3);
  }

  @Test
  public void awardsListShowsLockedEntriesAndWonOnesByName() throws Exception {
    game = Emulator.toMainMenu(true);
    ((int[]) game.get("awards"))[2] |= 1;
    game.press(Emulator.FIRE);
    game.waitMenu(8);
    game.press(Emulator.DOWN);
    game.press(Emulator.DOWN);
    game.press(Emulator.FIRE);
    game.waitMenu(16);
    assertArrayEquals(new int[] {17, 17, 14, 17, 17}, (int[]) game.get("currentMenu"));
    assertEquals(36, game.i("textIndex"));
    game.press(Emulator.DOWN);
    game.press(Emulator.DOWN);
    // Hints here are text 36 plus the selection, so the won award's text is 38, which must not be
    // empty.
    assertEquals(38, game.i("textIndex"));
    assertNotEquals("", game.text(38));
    // Back from the awards list returns to the game menu, not the main menu.
    game.press(Emulator.RIGHT_SOFT);
    game.waitMenu(8);
  }
}
