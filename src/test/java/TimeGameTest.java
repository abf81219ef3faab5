/*
 * Plays a timed run on record tab 1. It checks that the clock counts down, that a cleared stage
 * adds its bonus, and that reaching 0 ends the run and stores the score.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** The clock ticks each game second, a clear adds a time bonus and time 0 ends the run. */
public class TimeGameTest {

  @Test
  public void clockTicksClearAddsBonusAndTimeOutEnds() throws Exception {
    Game.start();
    Game.toTitleMenu();
    Game.play(1);
    assertEquals(1, GameScreen2.recordTab);
    Game.waitFor("a tick", () -> GameScreen2.timeLeft == 89);
    Game.hold();
    GameScreen2.timeLeft = 30;
    Game.release();
    Game.clearByPull();
    Game.waitFor("the stage summary", () -> GameScreen2.state == 7);
    int bonus = GameScreen2.bonus;
    assertTrue(bonus > 0);
    Game.next();
    // One more tick may land before the bonus is added, so 29 plus the bonus is accepted too.
    assertTrue(GameScreen2.timeLeft == 30 + bonus || GameScreen2.timeLeft == 29 + bonus);

    Game.hold();
    GameScreen2.timeLeft = 1;
    Game.release();
    Game.waitFor("the time out", () -> GameScreen2.state == 8);
    assertEquals(0, GameScreen2.timeLeft);
    assertEquals(GameScreen2.baseScore, GameScreen2.highScores[1][0]);
    Game.assertClean();
  }
}
