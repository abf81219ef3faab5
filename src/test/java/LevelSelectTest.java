/*
 * Checks level select. A fresh start with settings[8] = 5 stored makes Power begin at level 5, and
 * LEFT and RIGHT stay at or below 5. In Time mode, the difficulty chosen with RIGHT and LEFT
 * decides the starting level, the record table and the board size.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Power levels start and stop at the highest reached; Time difficulties set level and table. */
public class LevelSelectTest {

  @Test
  public void powerLevelsStartAndStopAtTheHighestReachedAndTimeDifficultiesPickLevelAndTable() throws Exception {
    GameScreen2 screen = Game.start();
    // a new start over the stored settings: onCreate runs again on the loading screen
    Game.hold();
    GameScreen2.state = 0;
    GameScreen2.settings[8] = 5;
    Game.call(screen, "saveRecords", (byte) 1);
    screen.onCreate();
    Game.release();
    Game.toTitleMenu();
    Game.key(Game.SELECT);
    Game.waitFor("level select", () -> GameScreen2.state == 2);
    // DOWN moves the cursor onto the level row, and it shows the highest level reached, 5.
    Game.key(Game.DOWN);
    assertEquals(5, GameScreen2.savedLevel[0]);
    // From 5, three LEFTs reach 2 and one RIGHT gives 3.
    Game.keys(Game.LEFT, 3);
    Game.key(Game.RIGHT);
    assertEquals(3, GameScreen2.savedLevel[0]);
    // Three held repeats of RIGHT would reach 6, but the level stops at 5, the highest reached.
    Game.held(Game.RIGHT, 3);
    assertEquals(5, GameScreen2.savedLevel[0]);
    Game.paint();
    Game.key(Game.RIGHT_SOFT);
    Game.waitFor("the title menu", () -> GameScreen2.state == 9);

    Game.key(Game.DOWN);
    Game.key(Game.SELECT);
    Game.waitFor("level select", () -> GameScreen2.state == 2);
    assertEquals(1, GameScreen2.gameMode);
    // After DOWN to the difficulty row, three RIGHTs leave savedLevel[1] at 2. The following LEFT
    // lowers it before UP and SELECT start the run.
    Game.key(Game.DOWN);
    Game.keys(Game.RIGHT, 3);
    assertEquals(2, GameScreen2.savedLevel[1]);
    Game.key(Game.LEFT);
    Game.key(Game.UP);
    Game.key(Game.SELECT);
    Game.waitFor("scanning", () -> GameScreen2.state == 3);
    Game.paint();
    // The chosen Time difficulty starts at level 29 and records into table 2, and the board has 16
    // cells.
    assertEquals(29, GameScreen2.level);
    assertEquals(2, GameScreen2.recordTab);
    Game.waitFor("the board", () -> GameScreen2.state == 5);
    assertEquals(16, GameScreen2.cellCount);
    Game.assertClean();
  }
}
