import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the built MIDlet in MicroEmulator's headless host, in this JVM, and reaches the game's
 * classes through the MIDlet's class loader: keys go to the canvas, state is read from GameCanvas.
 */
final class Emulator {
  /**
   * Key codes as keyPressed receives them. STAR and POUND are the character codes of '*' and '#'.
   */
  static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
  static final int STAR = 42, POUND = 35;
  static final int FRAME_MS = 15;

  /** What the game and the host print, for the exceptions it shows. */
  private static final StringBuffer log = new StringBuffer();

  static {
    // This is done in a static block, so everything printed after this class loads is captured in
    // log, which is what errors() scans.
    System.setOut(tee(System.out));
    System.setErr(tee(System.err));
  }

  final Object midlet;
  final Class<?> game;
  final Object canvas;

  private Emulator(Object midlet) throws Exception {
    this.midlet = midlet;
    // GameCanvas has to be loaded through the MIDlet's own class loader. A copy loaded by the
    // test's loader would be a separate class with separate static fields.
    game = midlet.getClass().getClassLoader().loadClass("GameCanvas");
    // m_game is a static field of the MIDlet class, so it is read with a null target.
    canvas = midlet.getClass().getField("m_game").get(null);
    set("frameDelay", FRAME_MS);
  }

  /** A new MIDlet; with fresh, the record stores that earlier runs saved are removed first. */
  static Emulator start(boolean fresh) throws Exception {
    if (fresh) {
      // This deletes the host's storage under the user's home, so saved progress from earlier runs
      // does not leak into the new run.
      delete(new File(System.getProperty("user.home"), ".microemulator"));
    }
    // The log is cleared so that errors() only covers the MIDlet started here.
    log.setLength(0);
    File jad = new File(System.getProperty("program.jad", "target/program.jad"));
    // The record stores are kept in files so that progress survives a restart; ProgressTest
    // depends on this. The jar must sit next to the jad.
    Headless.main(new String[] {"--rms", "file", "--resizableDevice", "240", "320",
        "--appclasspath", new File(jad.getParentFile(), "program.jar").getPath(), "--propertiesjad", jad.getPath(), "main"});
    return new Emulator(MIDletBridge.getCurrentMIDlet());
  }

  /** Plays from the logo to the main menu, sound off. */
  static Emulator toMainMenu(boolean fresh) throws Exception {
    Emulator e = start(fresh);
    e.waitScreen(1);
    // RIGHT_SOFT answers the sound question with no. LEFT_SOFT would turn the sound on.
    e.press(RIGHT_SOFT);
    e.waitScreen(2);
    e.waitFrames(25);
    e.press(FIRE);
    e.waitMenu(3);
    return e;
  }

  /** From the main menu into a mode's stage map: 0 Adventure, 1 Challenge. */
  void toMap(int mode) throws Exception {
    press(FIRE);
    waitMenu(8);
    // DOWN moves the game menu from Adventure to Challenge. The map screen is 14 + mode: 14 for
    // Adventure, 15 for Challenge.
    if (mode == 1) {
      press(DOWN);
    }
    press(FIRE);
    waitScreen(14 + mode);
    waitFrames(25);
  }

  /** From the map, loads the stage under the cursor and plays past its intro (and tutorial). */
  void playStage() throws Exception {
    press(FIRE);
    waitScreen(129);
    // After loading (129), a stage goes either to the tutorial (120) or straight to its intro
    // (113), so both screens are watched for.
    while (i("screenId") != 120 && i("screenId") != 113) {
      waitFrames(1);
    }
    if (i("screenId") == 120) {
      waitFrames(25);
      // LEFT_SOFT skips the rest of the tutorial and goes to the intro.
      press(LEFT_SOFT);
      waitScreen(113);
    }
    waitFrames(40);
    press(FIRE);
    waitScreen(111);
  }

  /** Wins the stage in play with the game's own # # * * shortcut and reaches the results panel. */
  void winStage() throws Exception {
    press(POUND);
    press(POUND);
    press(STAR);
    press(STAR);
    // After the shortcut comes 118, the end of the stage, and then 114, the results panel.
    waitScreen(118);
    waitFrames(20);
    press(FIRE);
    waitScreen(114);
    waitFrames(20);
  }

  /** From the results panel (no award due) back to the stage map of the mode. */
  void leaveResults() throws Exception {
    // The first FIRE shows the stamp and the second leaves the panel.
    press(FIRE);
    press(FIRE);
    // gameMode holds the map screen id itself, so it is waited for directly.
    waitScreen(i("gameMode"));
    waitFrames(25);
  }

  /** Ends the game loop, which quits the MIDlet, and waits for both, so that the next MIDlet starts alone. */
  void stop() throws Exception {
    set("quitRequested", true);
    // The MIDlet's static field midlet becomes null once it quits. After three seconds this loop
    // gives up and leaves the strict check to waitDestroyed.
    long deadline = System.currentTimeMillis() + 3000;
    while (midlet.getClass().getField("midlet").get(null) != null && System.currentTimeMillis() < deadline) {
      Thread.sleep(5);
    }
    waitDestroyed();
  }

  /** Waits until the host has ended this MIDlet and gone back to its launcher. */
  void waitDestroyed() throws Exception {
    long deadline = System.currentTimeMillis() + 5000;
    // This compares identity with this MIDlet, so a newer MIDlet taking over also ends the wait.
    while (MIDletBridge.getCurrentMIDlet() == midlet) {
      if (System.currentTimeMillis() > deadline) {
        throw new AssertionError("the MIDlet did not end");
      }
      Thread.sleep(5);
    }
  }

  /** Holds the game loop between frames, so that a test can call into the game alone. */
  void freeze() throws Exception {
    set("frameDelay", 3600000);
    // The sleep is longer than FRAME_MS, so a frame already under way can finish before the test
    // calls into the game.
    Thread.sleep(200);
  }

  void unfreeze() throws Exception {
    set("frameDelay", FRAME_MS);
    // Waiting two frames shows the loop runs again. waitFrames fails after five seconds without a
    // frame.
    waitFrames(2);
  }

  /** All that the game and the host printed since the last call. */
  static String takeLog() {
    String all = log.toString();
    log.setLength(0);
    return all;
  }

  /** The exceptions printed since the start, but for the host's note that it has no MIDI line. */
  static String errors() {
    StringBuilder found = new StringBuilder();
    for (String line : log.toString().split("\n")) {
      String lower = line.toLowerCase();
      // Notes about having no MIDI output are left out, so a host without audio does not fail
      // every test.
      if ((line.contains("Exception") || line.contains("Error")) && !lower.contains("midi") && !lower.contains("no line matching")) {
        found.append(line).append('\n');
      }
    }
    return found.toString();
  }

  private static PrintStream tee(final PrintStream out) {
    return new PrintStream(new OutputStream() {
      public void write(int b) {
        out.write(b);
        log.append((char) b);
      }

      public void write(byte[] b, int off, int len) {
        out.write(b, off, len);
        log.append(new String(b, off, len));
      }
    }, true);
  }

  private static void delete(File f) {
    // listFiles gives null for a plain file or a missing path, which ends the recursion; a missing
    // directory is not an error.
    File[] children = f.listFiles();
    if (children != null) {
      for (File c : children) {
        delete(c);
      }
    }
    f.delete();
  }

  Object get(String name) throws Exception {
    return game.getField(name).get(null);
  }

  int i(String name) throws Exception {
    return ((Integer) get(name)).intValue();
  }

  boolean b(String name) throws Exception {
    return ((Boolean) get(name)).booleanValue();
  }

  void set(String name, Object value) throws Exception {
    game.getField(name).set(null, value);
  }

  int[][][] grid() throws Exception {
    return (int[][][]) get("levelGrid");
  }

  String text(int index) throws Exception {
    return ((String[]) get("texts"))[index];
  }

  /** Calls a method of GameCanvas, private ones too. */
  Object call(String name, Object... args) throws Exception {
    return invoke(game, null, name, args);
  }

  static Object invoke(Class<?> type, Object target, String name, Object... args) throws Exception {
    for (Method m : type.getDeclaredMethods()) {
      // The first method with this name and number of arguments wins, so overloads of the same
      // arity cannot be told apart.
      if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
        // This lets private methods of the game be called.
        m.setAccessible(true);
        return m.invoke(target, args);
      }
    }
    throw new NoSuchMethodException(name);
  }

  static Object field(Object target, String name) throws Exception {
    return target.getClass().getField(name).get(target);
  }

  static int intField(Object target, String name) throws Exception {
    return ((Integer) field(target, name)).intValue();
  }

  /** Presses and releases a key the way the host does, then lets the game read it. */
  void press(int keyCode) throws Exception {
    hold(keyCode);
    release(keyCode);
    // Three frames give the game time to read the key before the next step checks its state.
    waitFrames(3);
  }

  void hold(int keyCode) throws Exception {
    game.getMethod("keyPressed", int.class).invoke(canvas, keyCode);
  }

  void release(int keyCode) throws Exception {
    game.getMethod("keyReleased", int.class).invoke(canvas, keyCode);
  }

  void waitFrames(int frames) throws Exception {
    for (int n = 0; n < frames; n++) {
      // frameStart changes once per frame, so each change counts one frame. Five seconds without a
      // change means the loop has stopped.
      long start = ((Long) get("frameStart")).longValue();
      long deadline = System.currentTimeMillis() + 5000;
      while (((Long) get("frameStart")).longValue() == start) {
        if (System.currentTimeMillis() > deadline) {
          throw new AssertionError("the game loop stopped on screen " + i("screenId"));
        }
        Thread.sleep(1);
      }
    }
  }

  void waitScreen(int screen) throws Exception {
    // The long timeout covers stage loading.
    long deadline = System.currentTimeMillis() + 60000;
    while (i("screenId") != screen) {
      if (System.currentTimeMillis() > deadline) {
        throw new AssertionError("screen " + screen + " never came; still on " + i("screenId"));
      }
      waitFrames(1);
    }
  }

  /**
   * Waits for a menu screen and the end of its items' slide-in. The state is read while the game
   * paints, which may be between setting the screen and starting its slide-in, so it must hold
   * across two frames.
   */
  void waitMenu(int screen) throws Exception {
    do {
      waitScreen(screen);
      while (!b("menuReady") || i("nextScreen") != -1) {
        waitFrames(1);
      }
      // The state is checked again after two frames. If a transition started in between, the loop
      // waits once more.
      waitFrames(2);
    } while (!b("menuReady") || i("nextScreen") != -1 || i("screenId") != screen);
  }
}
