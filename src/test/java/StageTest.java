/*
 * Rebuilds each listed stage through setupStage and checks the static graph it leaves. The checks
 * cover cell and link counts, a symmetric link matrix with no self links, and degrees that match
 * linkCount and stay at five or fewer. Cells must also follow grid order, and the count of cells
 * in state 1 must match.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Stage building: cell and link counts by stage, symmetric links, at most five a cell, the seeded pieces. */
public class StageTest {

  @Test
  public void stagesHaveTheirSizesAndSymmetricLinksOfAtMostFive() throws Exception {
    GameScreen2 screen = Game.start();
    Game.hold();
    // Each row holds the stage number, cell count, link count and cells in state 1. Each stage is
    // built twenty times, so every build is checked.
    int[][] stages = {{0, 4, 3, 2}, {2, 5, 5, 3}, {4, 7, 10, 4}, {10, 9, 14, 2}, {25, 14, 24, 2}, {60, 19, 34, 1}};
    for (int s = 0; s < stages.length; s++) {
      for (int round = 0; round < 20; round++) {
        Game.call(screen, "setupStage", stages[s][0]);
        int cells = GameScreen2.cellCount;
        assertEquals(stages[s][1], cells);
        assertEquals(stages[s][2], GameScreen2.totalLinks);
        int degrees = 0;
        int pieces = 0;
        for (int i = 0; i < cells; i++) {
          int degree = 0;
          for (int j = 0; j < cells; j++) {
            assertEquals(GameScreen2.linked[i][j], GameScreen2.linked[j][i]);
            degree += GameScreen2.linked[i][j] ? 1 : 0;
          }
          assertFalse(GameScreen2.linked[i][i]);
          assertEquals("stage " + stages[s][0] + " cell " + i, degree, GameScreen2.linkCount[i]);
          assertTrue(degree <= 5);
          degrees += degree;
          pieces += GameScreen2.cellState[i] == 1 ? 1 : 0;
          if (i > 0) {
            // Row times five plus column must rise strictly, so cells come in row-major order with
            // no repeats.
            int previous = GameScreen2.cellRow[i - 1] * 5 + GameScreen2.cellCol[i - 1];
            assertTrue(previous < GameScreen2.cellRow[i] * 5 + GameScreen2.cellCol[i]);
          }
        }
        // Each link is counted at both its ends, so stage 0 with three links sums to six.
        assertEquals(2 * GameScreen2.totalLinks, degrees);
        assertEquals(stages[s][3], pieces);
      }
    }
  }
}
