/*
 * Opens the fourth help topic from the title menu. The test checks that the text pager takes help
 * images 1 to 4 and the topic's text. It checks that DOWN, held DOWN and UP move scrollPos, and
 * that RIGHT_SOFT closes the topic before a second press leaves help.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** A help topic opens with its images, scrolls (held keys repeat) and Back closes it. */
public class HelpTest {

  /**
   * scrollPos is read as a static field of TextPager, so no pager instance is needed.
   */
  static int scroll() throws Exception {
    return (Integer) Game.get(TextPager.class, "scrollPos");
  }

  @Test
  public void topicOpensScrollsAndCloses() throws Exception {
    Game.start();
    Game.toTitleMenu();
    Game.keys(Game.DOWN, 4);
    Game.key(Game.SELECT);
    Game.waitFor("help", () -> GameScreen2.state == 13);
    // Three DOWNs select the fourth topic, whose text starts with the Chains and combos heading.
    Game.keys(Game.DOWN, 3);
    Game.key(Game.SELECT);
    OptionMenu menu = (OptionMenu) Game.get(GameScreen2.class, "menu");
    assertTrue(menu.isDialogOpen());
    Image[] slots = (Image[]) Game.get(TextPager.class, "images");
    Image[] help = (Image[]) Game.get(GameScreen2.class, "helpImages");
    // The pager's image slots are offset by one from helpImages: slot 0 holds helpImages[1].
    for (int i = 0; i < 4; i++) {
      assertSame(help[i + 1], slots[i]);
    }
    assertTrue(((String) Game.get(TextPager.class, "text")).startsWith("<C2>Chains and combos"));
    Game.paint();
    Game.key(Game.DOWN);
    assertEquals(1, scroll());
    // Holding DOWN for three frames sends repeats, and each repeat scrolls, so the position passes
    // 2.
    Game.held(Game.DOWN, 3);
    assertTrue(scroll() > 2);
    int at = scroll();
    Game.key(Game.UP);
    assertEquals(at - 1, scroll());
    Game.paint();
    // The first RIGHT_SOFT only closes the topic and leaves the state at 13. The second one
    // returns to the title menu.
    Game.key(Game.RIGHT_SOFT);
    assertFalse(menu.isDialogOpen());
    assertEquals(13, GameScreen2.state);
    Game.key(Game.RIGHT_SOFT);
    Game.waitFor("the title menu", () -> GameScreen2.state == 9);
    Game.assertClean();
  }
}
