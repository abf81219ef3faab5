/*
 * Walks the in-game menu during a Power run. The test checks that Continue resumes the board, and
 * that Help and Options both return to the menu. It also checks that Options disables item 8
 * during a run. Title first asks: No keeps the menu, and Yes goes to the intro and saves the score
 * into table 0.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** The in-game menu resumes, comes back from Help and Options, and Title asks and saves the score. */
public class InGameMenuTest {

  @Test
  public void continueHelpOptionsAndTitleSavingTheScore() throws Exception {
    Game.start();
    Game.toTitleMenu();
    Game.play(0);
    // LEFT_SOFT on the board opens the in-game menu, state 11.
    Game.key(Game.LEFT_SOFT);
    Game.waitFor("the in-game menu", () -> GameScreen2.state == 11);
    Game.paint();
    // SELECT on the first item, Continue, returns to the board.
    Game.key(Game.SELECT);
    Game.waitFor("the board", () -> GameScreen2.state == 5);
    Game.key(Game.LEFT_SOFT);
    Game.waitFor("the in-game menu", () -> GameScreen2.state == 11);
    Game.keys(Game.DOWN, 2);
    Game.key(Game.SELECT);
    Game.waitFor("help", () -> GameScreen2.state == 13);
    Game.key(Game.RIGHT_SOFT);
    Game.waitFor("the in-game menu", () -> GameScreen2.state == 11);
    // A single DOWN reaching Options shows that the cursor is back on the top item after returning
    // from Help.
    Game.key(Game.DOWN);
    Game.key(Game.SELECT);
    Game.waitFor("options", () -> GameScreen2.state == 12);
    // menuItems[8] is disabled while a run is in progress.
    assertFalse(((MenuItem[]) Game.get(GameScreen2.class, "menuItems"))[8].enabled);
    Game.key(Game.RIGHT_SOFT);
    Game.waitFor("the in-game menu", () -> GameScreen2.state == 11);

    Game.hold();
    // The score is changed only while the loop is parked, so no frame overwrites it in between.
    GameScreen2.score = 777;
    Game.release();
    Game.keys(Game.DOWN, 3);
    Game.key(Game.SELECT);
    // Title asks through dialog 4. RIGHT_SOFT answers No and stays in state 11.
    assertEquals(4, GameScreen2.dialogMode);
    Game.paint();
    Game.key(Game.RIGHT_SOFT);
    assertEquals(0, GameScreen2.dialogMode);
    assertEquals(11, GameScreen2.state);
    Game.key(Game.SELECT);
    Game.key(Game.LEFT_SOFT);
    Game.waitFor("the intro", () -> GameScreen2.state == 1);
    // Yes ends the run, and its score of 777 becomes the top entry of table 0.
    assertEquals(777, GameScreen2.highScores[0][0]);
    Game.assertClean();
  }
}
