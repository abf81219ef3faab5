/*
 * Tests OptionMenu on its own, off-screen, with the loop parked. The first test covers cursor
 * movement and scrolling: key 3 moves down and key 2 moves up, disabled items are skipped, and the
 * cursor wraps at both ends. It also checks the scrollTop kept by paint mode 1, and the rows that
 * paint mode 2 redraws. The second test checks that a partial paint redraws the row the cursor
 * left, with its label and its right-aligned value. drawn samples a row's band for any non-black
 * pixel.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/** OptionMenu's cursor: skips disabled items, wraps, keeps a window of seven rows, and repaints the rows it left and entered. */
public class OptionMenuTest {

  /**
   * The top y of a row slot is headerHeight + 10 + rowHeight × slot, all read from OptionMenu's
   * static fields.
   */
  static int row(int slot) throws Exception {
    return (Integer) Game.get(OptionMenu.class, "headerHeight") + 10 + (Integer) Game.get(OptionMenu.class, "rowHeight") * slot;
  }

  /** Whether anything but black lies from x0 to x1 across the band of a row that a partial paint erases. */
  static boolean drawn(Image image, int x0, int x1, int slot) throws Exception {
    // The band starts 2 pixels below the row top and is lineHeight - 6 tall, which is the part a
    // partial paint erases.
    int height = (Integer) Game.get(OptionMenu.class, "lineHeight") - 6;
    int[] rgb = new int[(x1 - x0) * height];
    image.getRGB(rgb, 0, x1 - x0, x0, row(slot) + 2, x1 - x0, height);
    for (int i = 0; i < rgb.length; i++) {
      if ((rgb[i] & 0xFFFFFF) != 0) {
        return true;
      }
    }
    return false;
  }

  @Test
  public void cursorSkipsDisabledWrapsAndScrollsASevenRowWindow() throws Exception {
    Game.start();
    Game.hold();
    MenuItem[] items = new MenuItem[10];
    for (int i = 0; i < items.length; i++) {
      items[i] = new MenuItem();
      // Only item 1 is disabled, so the cursor must jump over it in both directions.
      items[i].setItem("item " + i, 0, i != 1);
    }
    OptionMenu menu = new OptionMenu(items, null, 176, 220);
    menu.setSelected(0);
    Image image = Image.createImage(176, 220);
    Graphics g = image.getGraphics();
    // DOWN from 0 skips the disabled item 1 and returns 2. UP from 2 skips it again and returns 0.
    assertEquals(2, menu.handleKey((byte) 3));
    assertEquals(0, menu.handleKey((byte) 2));
    // Seven DOWNs from 0 visit 2, 3, 4, 5, 6, 7 and 8. A full paint after each keeps scrollTop
    // current, and it ends at 1.
    for (int i = 0; i < 7; i++) {
      menu.handleKey((byte) 3);
      menu.paint(g, 1);
    }
    assertEquals(8, menu.getSelected());
    assertEquals(1, Game.get(OptionMenu.class, "scrollTop"));
    // DOWN from 8 gives 9, and another DOWN wraps to 0, which the next paint scrolls back to the
    // top.
    assertEquals(9, menu.handleKey((byte) 3));
    assertEquals(0, menu.handleKey((byte) 3));
    menu.paint(g, 1);
    assertEquals(0, Game.get(OptionMenu.class, "scrollTop"));
    // UP from 0 wraps to the last item, 9, and the paint moves scrollTop to 2.
    assertEquals(9, menu.handleKey((byte) 2));
    menu.paint(g, 1);
    assertEquals(2, Game.get(OptionMenu.class, "scrollTop"));
    assertEquals(6, ((int[][]) Game.get(OptionMenu.class, "cursorState"))[0][0]);
    // UP moves to item 8. Paint mode 2 then redraws only the rows involved, and the sampled bands
    // at x 0 to 1 tell the two slots apart.
    menu.handleKey((byte) 2);
    menu.paint(g, 2);
    assertTrue(drawn(image, 0, 1, 5));
    assertFalse(drawn(image, 0, 1, 6));
  }

  @Test
  public void partialPaintRedrawsTheRowLeftInItsPlaceAlignmentAndValue() throws Exception {
    Game.start();
    Game.hold();
    MenuItem[] items = new MenuItem[3];
    for (int i = 0; i < items.length; i++) {
      items[i] = new MenuItem();
    }
    items[0].setItem("off", 0, false);
    // Item 1 carries the value "xy", which the menu draws right-aligned.
    items[1].setItemWithOption("ab", 5, true, "xy");
    items[2].setItem("cd", 0, true);
    OptionMenu menu = new OptionMenu(items, null, 176, 220);
    menu.setSelected(1);
    Image image = Image.createImage(176, 220);
    Graphics g = image.getGraphics();
    menu.paint(g, 1);
    menu.handleKey((byte) 3);
    menu.paint(g, 2);
    assertFalse(drawn(image, 0, 1, 0));
    assertTrue(drawn(image, 0, 1, 1));
    assertTrue(drawn(image, 30, 40, 0));
    // Font face 32, style 0, size 8 are MIDP's proportional, plain and small constants. The width
    // of "xy" gives the left x of the value that ends 25 pixels from the right edge.
    int w = Font.getFont(32, 0, 8).stringWidth("xy");
    assertTrue(drawn(image, 176 - 25 - w, 176 - 25, 0));
  }
}
