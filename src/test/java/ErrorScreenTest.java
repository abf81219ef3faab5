/*
 * Checks GameScreen's error path. A hook that throws on the loop thread makes the screen show the
 * exception's text and park the thread. The thread ends only after a select key.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/** An exception in a hook shows its text until select is pressed. */
public class ErrorScreenTest {

  @Test
  public void hookExceptionShowsItsTextUntilSelect() throws Exception {
    Game.start();
    Game.hold();
    // An anonymous GameScreen whose onStart throws is run on its own thread in place of the real
    // game.
    final GameScreen broken = new GameScreen() {
      protected void onStart() {
        throw new IllegalStateException("no stage");
      }
    };
    Display.getDisplay(GameScreen2.midlet).setCurrent(broken);
    Thread run = new Thread(broken);
    run.start();
    Game.waitFor("the error screen", () -> GameScreen.errorShown);
    assertEquals("java.lang.IllegalStateException: no stage", GameScreen.errorText);
    Image image = Image.createImage(176, 220);
    broken.paint(image.getGraphics());
    // After 100 ms the thread is still alive, so the error screen keeps it waiting instead of
    // letting it end.
    Thread.sleep(100);
    assertTrue(run.isAlive());
    // '5' maps to the select code, as KeyInputTest shows.
    broken.keyPressed('5');
    run.join(5000);
    assertFalse(run.isAlive());
  }
}
