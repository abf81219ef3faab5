/*
 * Checks pausing in a Time run. RIGHT_SOFT enters state 14, where timeLeft stays fixed while the
 * blink counter keeps moving, and select resumes at state 5, subState 1. hideNotify also pauses
 * and stops the game clock until showNotify.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Pause keeps the run where it stopped; a hidden canvas stops the game clock. */
public class PauseTest {

  @Test
  public void pauseBlinksKeepsTheStateAndResumes() throws Exception {
    Game.start();
    Game.toTitleMenu();
    Game.play(1);
    // In Time mode, RIGHT_SOFT on the board pauses, and the left command becomes Resume.
    Game.key(Game.RIGHT_SOFT);
    assertEquals(14, GameScreen2.state);
    assertEquals("Resume", Game.screen.getCommand(true).getLabel());
    int time = GameScreen2.timeLeft;
    byte blink = (Byte) Game.get(GameScreen2.class, "blinkCounter");
    // 25 frames pass with timeLeft unchanged, while the blink counter moves, so the loop keeps
    // drawing.
    Game.frames(25);
    assertEquals(time, GameScreen2.timeLeft);
    assertNotEquals(blink, Game.get(GameScreen2.class, "blinkCounter"));
    Game.paint();
    Game.key(Game.SELECT);
    assertEquals(5, GameScreen2.state);
    assertEquals(1, (byte) (Byte) Game.get(GameScreen2.class, "subState"));
    assertEquals("Menu", Game.screen.getCommand(true).getLabel());

    // hideNotify switches to state 14 straight away.
    Game.screen.hideNotify();
    assertEquals(14, GameScreen2.state);
    // The first 300 ms let a frame already in progress finish. After that, the clock must not move
    // for 1.2 s.
    Thread.sleep(300);
    long clock = GameScreen2.clock;
    Thread.sleep(1200);
    assertEquals(clock, GameScreen2.clock);
    Game.screen.showNotify();
    Game.key(Game.SELECT);
    assertEquals(5, GameScreen2.state);
    Game.assertClean();
  }
}
