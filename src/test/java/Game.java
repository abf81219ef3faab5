import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

import static org.junit.Assert.fail;

/**
 * Test helper: starts the game's MIDlet in MicroEmulator's headless runner and drives its canvas
 * with the phone's key codes. Everything printed is kept in {@link #output}.
 */
class Game {
  static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, STAR = 42;
  static final StringBuffer output = new StringBuffer();
  static GameScreen2 screen;
  static Thread loop;

  static GameScreen2 start() throws Exception {
    if (screen != null) {
      return screen;
    }
    final PrintStream out = System.out;
    System.setOut(new PrintStream(new OutputStream() {
      public void write(int b) {
        output.append((char) b);
        out.write(b);
      }
    }, true));
    System.setErr(System.out);
    Headless.main(new String[] {"--appclassloader", "system", "--rms", "memory", "Topolon"});
    waitFor("the intro", () -> GameScreen2.state == 1 && GameScreen2.midlet != null
        && Display.getDisplay(GameScreen2.midlet).getCurrent() instanceof GameScreen2);
    screen = (GameScreen2) Display.getDisplay(GameScreen2.midlet).getCurrent();
    for (Thread t : Thread.getAllStackTraces().keySet()) {
      for (StackTraceElement e : t.getStackTrace()) {
        if (e.getMethodName().equals("onStart") && e.getClassName().equals("GameScreen2")) {
          loop = t;
        }
      }
    }
    return screen;
  }

  /** Waits on a condition for at most 20 s. */
  static void waitFor(String what, Callable<Boolean> condition) throws Exception {
    long end = System.currentTimeMillis() + 20000;
    while (!condition.call()) {
      if (System.currentTimeMillis() > end) {
        fail("timed out waiting for " + what + " (state " + GameScreen2.state + ")");
      }
      Thread.sleep(5);
    }
  }

  /** Waits for n frames of the game loop. */
  static void frames(int n) throws Exception {
    final long until = GameScreen2.clock + 50L * n;
    waitFor(n + " frames", () -> GameScreen2.clock >= until);
  }

  /** A press and release that the game loop has taken, then two frames. */
  static void key(int code) throws Exception {
    screen.keyPressed(code);
    screen.keyReleased(code);
    waitFor("key " + code, () -> GameScreen.queueHead == GameScreen.queueTail);
    frames(2);
  }

  /** Holds a key down for n frames, as the phone repeats it. */
  static void held(int code, int n) throws Exception {
    screen.keyPressed(code);
    for (int i = 0; i < n; i++) {
      screen.keyRepeated(code);
      frames(1);
    }
    screen.keyReleased(code);
    frames(2);
  }

  static void keys(int code, int times) throws Exception {
    for (int i = 0; i < times; i++) {
      key(code);
    }
  }

  /** Parks the game loop in waitWhilePaused, so the test may touch its state alone. */
  static void hold() throws Exception {
    GameScreen.paused = true;
    waitFor("the loop to park", () -> {
      for (StackTraceElement e : loop.getStackTrace()) {
        if (e.getMethodName().equals("waitWhilePaused")) {
          return loop.getState() == Thread.State.TIMED_WAITING;
        }
      }
      return false;
    });
  }

  static void release() {
    GameScreen.paused = false;
  }

  /** Paints the canvas into an image while the loop is parked. */
  static Image paint() throws Exception {
    hold();
    Image image = Image.createImage(GameScreen.screenWidth, GameScreen.screenHeight);
    screen.paint(image.getGraphics());
    release();
    return image;
  }

  static Object get(Object owner, String name) throws Exception {
    Class<?> type = owner instanceof Class ? (Class<?>) owner : owner.getClass();
    Field field = type.getDeclaredField(name);
    field.setAccessible(true);
    return field.get(owner instanceof Class ? null : owner);
  }

  static Object call(Object owner, String name, Object... args) throws Exception {
    for (Method method : owner.getClass().getDeclaredMethods()) {
      if (method.getName().equals(name) && method.getParameterTypes().length == args.length) {
        method.setAccessible(true);
        return method.invoke(owner, args);
      }
    }
    throw new NoSuchMethodException(name);
  }

  /** From the intro to the title menu (state 9). */
  static void toTitleMenu() throws Exception {
    waitFor("the intro's opening", () -> (Byte) get(GameScreen2.class, "subState") == 2);
    key(SELECT);
    waitFor("the title menu", () -> GameScreen2.state == 9);
  }

  /** From the title menu to a board in play (state 5): mode 0 Power, 1 Time. */
  static void play(int mode) throws Exception {
    keys(DOWN, mode);
    key(SELECT);
    waitFor("level select", () -> GameScreen2.state == 2);
    key(SELECT);
    waitFor("the board", () -> GameScreen2.state == 5);
  }

  /**
   * Leaves pieces only on two cells linked to an empty cell and selects that cell, so the pull
   * bursts both and clears the stage. Returns the empty cell.
   */
  static int clearByPull() throws Exception {
    hold();
    int cell = 0;
    while (GameScreen2.linkCount[cell] < 2) {
      cell++;
    }
    int pieces = 0;
    for (int i = 0; i < GameScreen2.cellCount; i++) {
      boolean piece = GameScreen2.linked[cell][i] && pieces < 2;
      GameScreen2.cellState[i] = (byte) (piece ? 1 : 0);
      pieces += piece ? 1 : 0;
    }
    GameScreen2.blocksLeft = 2;
    GameScreen2.selected = (byte) cell;
    GameScreen2.selCol = GameScreen2.cellCol[cell];
    GameScreen2.selRow = GameScreen2.cellRow[cell];
    GameScreen2.simTime = GameScreen2.clock + 100000;
    release();
    key(SELECT);
    return cell;
  }

  /** After a clear: waits for the summary's Next and takes it to the next board. */
  static void next() throws Exception {
    waitFor("the summary's Next", () -> GameScreen2.state == 7 && screen.getCommand(true).getLabel().equals("Next"));
    key(LEFT_SOFT);
    waitFor("the next board", () -> GameScreen2.state == 5);
  }

  static void assertClean() {
    if (output.indexOf("Exception") >= 0) {
      fail(output.toString());
    }
  }
}
