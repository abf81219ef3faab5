/*
 * Drives the game through the Game helper to check sound. The star key flips the third settings
 * byte and writes it to the "settings" record store. An AudioManager built with mode 2 chooses,
 * per track value, whether to keep, replace or restart its Player. The player helper reads the
 * manager's player field, so each step can compare instances.
 */
import static org.junit.Assert.*;

import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** '*' toggles sound off and on and saves it; AudioManager plays and restarts tracks by type. */
public class SoundTest {

  static Player player() throws Exception {
    return (Player) Game.get(AudioManager.player, "player");
  }

  @Test
  public void starTogglesSoundAndTheHostFallsBackToSilence() throws Exception {
    Game.start();
    // In mode 1 the title menu leaves the player field null.
    assertEquals(1, Game.get(AudioManager.class, "mode"));
    Game.toTitleMenu();
    assertNull(player());
    Game.key(Game.STAR);
    assertEquals(1, GameScreen2.settings[2]);
    assertEquals(1, RecordStore.openRecordStore("settings", false).getRecord(1)[2]);
    Game.key(Game.STAR);
    assertEquals(0, RecordStore.openRecordStore("settings", false).getRecord(1)[2]);
    Game.assertClean();
  }

  @Test
  public void modeTwoRestartsTracksByTypeAndDecodesPlayCounts() throws Exception {
    Game.start();
    Game.hold();
    byte[][] tracks = MidiPlayer.sequences;
    AudioManager audio = new AudioManager(2, 20);
    audio.setTrackData(tracks);
    audio.playTrack(0x0302, 50);
    Player first = player();
    assertEquals(Player.STARTED, first.getState());
    assertEquals(3, Game.get(first, "iLoopCount"));
    // Asking for the same value while it plays keeps the Player, and a different value replaces it
    // with one whose loop count is -1.
    audio.playTrack(0x0302, 50);
    assertSame(first, player());
    audio.playTrack(0x0003, 50);
    Player other = player();
    assertNotSame(first, other);
    assertEquals(-1, Game.get(other, "iLoopCount"));
    // 0x300004 leaves the running Player in place. 0x100003 builds a new one on every call.
    // 0x200003 builds a new one only after the old one has been stopped.
    audio.playTrack(0x300004, 50);
    assertSame(other, player());
    audio.playTrack(0x100003, 50);
    assertNotSame(other, player());
    other = player();
    audio.playTrack(0x100003, 50);
    assertNotSame(other, player());
    audio.stopPlayback();
    assertNull(player());
    audio.playTrack(0x200003, 50);
    other = player();
    assertNotNull(other);
    other.stop();
    audio.playTrack(0x200003, 50);
    assertNotSame(other, player());
    audio.stopPlayback();
    Game.output.setLength(0);
  }
}
