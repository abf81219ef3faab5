/*
 * Checks the first launch. Every sprite and help image must load, and there must be 20 MIDI
 * sequences with the last one non-empty. The intro must show Start and Exit, and select must open
 * the title menu. Painting along the way must print no exception.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** The packs load, the intro shows and any key opens the title menu. */
public class LaunchTest {

  @Test
  public void loadsThePacksShowsTheIntroAndOpensTheTitleMenu() throws Exception {
    Game.start();
    Image[] sprites = (Image[]) Game.get(GameScreen2.class, "sprites");
    Image[] help = (Image[]) Game.get(GameScreen2.class, "helpImages");
    // Each slot is checked for null, so an image that failed to load is reported by its index.
    for (int i = 0; i < sprites.length; i++) {
      assertNotNull("sprite " + i, sprites[i]);
    }
    for (int i = 0; i < help.length; i++) {
      assertNotNull("help image " + i, help[i]);
    }
    assertEquals(20, MidiPlayer.sequences.length);
    assertTrue(MidiPlayer.sequences[19].length > 0);
    // The intro sets its commands a little after the state changes, so the test waits before
    // reading the labels.
    Game.waitFor("the intro's commands", () -> Game.screen.getCommand(true) != null);
    assertEquals("Start", Game.screen.getCommand(true).getLabel());
    assertEquals("Exit", Game.screen.getCommand(false).getLabel());
    Game.paint();
    Game.toTitleMenu();
    Game.paint();
    assertFalse(Game.output.toString(), Game.output.toString().contains("Exception"));
  }
}
