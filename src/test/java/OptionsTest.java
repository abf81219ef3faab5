/*
 * Checks that each change in the options screen is written at once to record 1 of the "settings"
 * store. resetSettings alone changes only memory, since loadRecords brings the stored values back.
 * Default Settings and Reset Game each open a dialog first. Yes on the first writes the defaults,
 * and Yes on the second clears scores and the level reached.
 */
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Each option change is saved to "settings"; Default Settings and Reset Game ask first. */
public class OptionsTest {

  /**
   * Opens the existing store without creating it and reads the whole settings record.
   */
  static byte[] stored() throws Exception {
    return RecordStore.openRecordStore("settings", false).getRecord(1);
  }

  @Test
  public void changesAreSavedAndDefaultsAndResetAskFirst() throws Exception {
    Game.start();
    Game.toTitleMenu();
    Game.keys(Game.DOWN, 2);
    Game.key(Game.SELECT);
    Game.waitFor("options", () -> GameScreen2.state == 12);
    Game.keys(Game.DOWN, 2);
    // The third option steps settings[4] by 10, so RIGHT takes the default 50 to 60, and the store
    // matches at once.
    Game.key(Game.RIGHT);
    assertEquals(60, GameScreen2.settings[4]);
    assertEquals(60, stored()[4]);
    // Six LEFTs already reach 0. The seventh shows the value holds at 0 instead of going below.
    Game.keys(Game.LEFT, 7);
    assertEquals(0, stored()[4]);
    Game.key(Game.DOWN);
    Game.key(Game.RIGHT);
    assertEquals(1, stored()[6]);
    Game.key(Game.UP);
    Game.key(Game.UP);
    Game.key(Game.LEFT);
    assertEquals(1, stored()[2]);
    Game.paint();
    // resetSettings changes only memory. loadRecords(1) then reads the store back, so 0 and 1
    // return.
    Game.hold();
    Game.call(Game.screen, "resetSettings");
    Game.call(Game.screen, "loadRecords", (byte) 1);
    Game.release();
    assertEquals(0, GameScreen2.settings[4]);
    assertEquals(1, GameScreen2.settings[6]);

    // Default Settings asks through dialog 2. LEFT_SOFT answers Yes, and the stored defaults are
    // 50, 0 and 0.
    Game.keys(Game.DOWN, 4);
    Game.key(Game.SELECT);
    assertEquals(2, GameScreen2.dialogMode);
    Game.paint();
    Game.key(Game.LEFT_SOFT);
    Game.waitFor("the title menu", () -> GameScreen2.state == 9);
    assertEquals(50, stored()[4]);
    assertEquals(0, stored()[6]);
    assertEquals(0, stored()[2]);

    // These values are set only in memory, so the checks after Reset Game show that it clears both
    // memory and the stores.
    GameScreen2.highScores[0][0] = 900;
    GameScreen2.settings[8] = 7;
    Game.keys(Game.DOWN, 2);
    Game.key(Game.SELECT);
    Game.waitFor("options", () -> GameScreen2.state == 12);
    // UP from the top option wraps to the last item, Reset Game, which asks through dialog 3.
    Game.key(Game.UP);
    Game.key(Game.SELECT);
    assertEquals(3, GameScreen2.dialogMode);
    Game.key(Game.LEFT_SOFT);
    Game.waitFor("the intro", () -> GameScreen2.state == 1);
    assertEquals(0, GameScreen2.highScores[0][0]);
    assertEquals(0, GameScreen2.savedLevel[0]);
    assertEquals(0, stored()[8]);
    // Byte 3 is the low byte of the first stored score, table 0, rank 0.
    assertEquals(0, RecordStore.openRecordStore("score", false).getRecord(1)[3]);
    Game.assertClean();
  }
}
