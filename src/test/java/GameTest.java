import static org.junit.Assert.assertEquals;

import org.junit.After;

/** A test that plays one MIDlet from its start, ends it after, and finds no exception printed. */
public abstract class GameTest {
  protected Emulator game;

  @After
  public void stop() throws Exception {
    if (game != null) {
      game.stop();
    }
    // This runs after stop(), so anything printed while quitting is checked as well.
    assertEquals("", Emulator.errors());
  }
}
