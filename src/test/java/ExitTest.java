/*
 * Drives the Exit flow end to end. The first part answers No at the intro's exit question and
 * lands back on the intro. The second part plays a stage, takes Exit from the in-game menu and
 * answers Yes. It then checks that the MIDlet ended, the loop thread finished and the score store
 * holds the run's score.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

import javax.microedition.rms.RecordStore;

/** Exit asks first; No returns, Yes saves the run's score and ends the MIDlet. */
public class ExitTest {

  @Test
  public void exitAsksThenSavesAndEndsTheMidlet() throws Exception {
    Game.start();
    Game.waitFor("the intro's opening", () -> (Byte) Game.get(GameScreen2.class, "subState") == 2);
    // RIGHT_SOFT at the intro opens exit dialog 1, whose left command reads Yes.
    Game.key(Game.RIGHT_SOFT);
    assertEquals(1, GameScreen2.dialogMode);
    assertEquals("Yes", Game.screen.getCommand(true).getLabel());
    Game.paint();
    // The second RIGHT_SOFT answers No, which closes the dialog and leaves the state at 1.
    Game.key(Game.RIGHT_SOFT);
    assertEquals(0, GameScreen2.dialogMode);
    assertEquals(1, GameScreen2.state);

    Game.key(Game.SELECT);
    Game.waitFor("the title menu", () -> GameScreen2.state == 9);
    Game.play(0);
    Game.clearByPull();
    Game.next();
    int score = GameScreen2.score;
    Game.key(Game.LEFT_SOFT);
    Game.waitFor("the in-game menu", () -> GameScreen2.state == 11);
    // Four DOWNs from the top move to the in-game menu's Exit item.
    Game.keys(Game.DOWN, 4);
    Game.key(Game.SELECT);
    assertEquals(1, GameScreen2.dialogMode);
    // Calls keyPressed directly, because Game.key would wait for frames that never come once the
    // MIDlet ends.
    Game.screen.keyPressed(Game.LEFT_SOFT);
    Game.waitFor("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != GameScreen2.midlet);
    Game.loop.join(5000);
    assertFalse(Game.loop.isAlive());
    byte[] record = RecordStore.openRecordStore("score", false).getRecord(1);
    // Rebuilds a big-endian int from the first four bytes, which hold table 0, rank 0, the Power
    // table's best score.
    assertEquals(score, ((record[0] & 0xff) << 24) | ((record[1] & 0xff) << 16) | ((record[2] & 0xff) << 8) | (record[3] & 0xff));
    Game.assertClean();
  }
}
