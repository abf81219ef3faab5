/*
 * Plays the first Power board, a 4-cell board. clearByPull clears it in one move, and the score is
 * checked: 30 base plus 100 × 1 × 10 gives 1030, which the next level takes as its base. Draining
 * the energy then crashes the run into state 8, where 1030 at level 1 becomes a new record in
 * table 0.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** A move bursts pieces and scores, a clear shows the summary and Next the next level; energy 0 ends the run. */
public class PowerGameTest {

  @Test
  public void pullClearsTheStageAndEnergyOutEndsTheRunWithARecord() throws Exception {
    Game.start();
    Game.toTitleMenu();
    Game.play(0);
    assertEquals(0, GameScreen2.level);
    assertEquals(4, GameScreen2.cellCount);
    Game.paint();
    int cell = Game.clearByPull();
    Game.waitFor("the stage summary", () -> GameScreen2.state == 7);
    assertEquals(0, GameScreen2.cellState[cell]);
    assertEquals(30, GameScreen2.baseScore);
    assertEquals(1, GameScreen2.moves);
    // The expected score is written as its parts: baseScore 30 plus 100 × 1 × 10, which makes
    // 1030.
    assertEquals(30 + 100 * 1 * 10, GameScreen2.score);
    Game.next();
    assertEquals(1, GameScreen2.level);
    assertEquals(1030, GameScreen2.baseScore);

    Game.hold();
    // energy 1 with simTime far behind the clock makes the next update use up the last energy.
    GameScreen2.energy = 1;
    GameScreen2.simTime = GameScreen2.clock - 100000;
    Game.release();
    Game.waitFor("the crash", () -> GameScreen2.state == 8);
    assertEquals(0, GameScreen2.energy);
    assertEquals(1030, GameScreen2.highScores[0][0]);
    assertEquals(1, GameScreen2.recordLevels[0][0]);
    assertTrue(GameScreen2.newRecord);
    // The crash summary sets its Title command after the state change, so the test waits for it
    // before painting and selecting.
    Game.waitFor("the crash summary", () -> Game.screen.getCommand(true).getLabel().equals("Title"));
    Game.paint();
    Game.key(Game.SELECT);
    Game.waitFor("the intro", () -> GameScreen2.state == 1);
    Game.assertClean();
  }
}
