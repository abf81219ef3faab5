/*
 * Checks the records screen and the record stores. The screen opens on table 0, and LEFT and RIGHT
 * wrap through tables 0 to 3. A score saved into table 2 is still there after the scores are
 * cleared in memory and reloaded without a settings store. The second test checks that a table
 * keeps the best five in order, that a new score ranks ahead of an equal one, and the byte layout
 * of the 120-byte score record.
 */
import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.io.ByteArrayInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** The four tables cycle with wrap, and the records survive a restart without a settings store. */
public class RecordsTest {

  @Test
  public void tablesCycleAndRecordsSurviveARestart() throws Exception {
    Game.start();
    Game.toTitleMenu();
    Game.hold();
    // saveScore writes into the table named by recordTab, here table 2, with level 6 and combo 3.
    GameScreen2.recordTab = 2;
    Game.call(Game.screen, "saveScore", 4321, (byte) 6, (byte) 3);
    Game.release();
    Game.keys(Game.DOWN, 3);
    Game.key(Game.SELECT);
    Game.waitFor("records", () -> GameScreen2.state == 10);
    // The records screen opens on table 0. LEFT wraps to 3, and three RIGHTs go 3, 0, 1, 2.
    assertEquals(0, GameScreen2.recordTab);
    Game.key(Game.LEFT);
    assertEquals(3, GameScreen2.recordTab);
    Game.paint();
    Game.keys(Game.RIGHT, 3);
    assertEquals(2, GameScreen2.recordTab);
    Game.paint();
    Game.key(Game.RIGHT_SOFT);
    Game.waitFor("the title menu", () -> GameScreen2.state == 9);

    Game.hold();
    // clearScores and resetSettings empty memory, and saveRecords(1) stores the settings, which
    // are then deleted. loadRecords(0) reloads the scores, and loadRecords(1) must work with no
    // settings store and leave them intact.
    Game.call(Game.screen, "clearScores");
    Game.call(Game.screen, "resetSettings");
    Game.call(Game.screen, "saveRecords", (byte) 1);
    RecordStore.deleteRecordStore("settings");
    Game.call(Game.screen, "loadRecords", (byte) 0);
    Game.call(Game.screen, "loadRecords", (byte) 1);
    Game.release();
    assertEquals(4321, GameScreen2.highScores[2][0]);
    assertEquals(6, GameScreen2.recordLevels[2][0]);
    assertEquals(3, GameScreen2.recordCombos[2][0]);
    Game.assertClean();
  }

  @Test
  public void tableKeepsFiveOrdersTiesAndIsStoredTableByRank() throws Exception {
    Game.start();
    Game.hold();
    GameScreen2.recordTab = 1;
    // Seven scores go into table 1. Only the top five remain, sorted from highest down, so 100 and
    // 50 are dropped.
    int[] scores = {100, 300, 200, 500, 400, 50, 600};
    for (int i = 0; i < scores.length; i++) {
      Game.call(Game.screen, "saveScore", scores[i], (byte) 0, (byte) 0);
    }
    assertArrayEquals(new int[] {600, 500, 400, 300, 200}, GameScreen2.highScores[1]);
    // Two more 400s, with combos 1 and then 5, each go ahead of the 400s already there. The
    // combo-5 entry ends at rank 2, the combo-1 entry at rank 3, and the first 400 at rank 4,
    // which pushes 200 out.
    Game.call(Game.screen, "saveScore", 400, (byte) 2, (byte) 1);
    Game.call(Game.screen, "saveScore", 400, (byte) 2, (byte) 5);
    assertArrayEquals(new int[] {600, 500, 400, 400, 400}, GameScreen2.highScores[1]);
    assertArrayEquals(new byte[] {0, 0, 2, 2, 0}, GameScreen2.recordLevels[1]);
    assertArrayEquals(new byte[] {0, 0, 5, 1, 0}, GameScreen2.recordCombos[1]);

    DataInputStream in = new DataInputStream(new ByteArrayInputStream(RecordStore.openRecordStore("score", false).getRecord(1)));
    // 120 bytes: 20 ints of scores (80), then 20 level bytes, then 20 combo bytes, each block
    // ordered table by table and rank by rank.
    assertEquals(120, in.available());
    for (int table = 0; table < 4; table++) {
      for (int rank = 0; rank < 5; rank++) {
        assertEquals(GameScreen2.highScores[table][rank], in.readInt());
      }
    }
    for (int table = 0; table < 4; table++) {
      for (int rank = 0; rank < 5; rank++) {
        assertEquals(GameScreen2.recordLevels[table][rank], in.readByte());
      }
    }
    // Skipping 7 combo bytes (table 0's five and table 1's first two) reaches table 1, rank 2,
    // whose combo is 5.
    in.skip(7);
    assertEquals(5, in.readByte());
    Game.release();
  }
}
