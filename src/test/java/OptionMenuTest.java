import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** OptionMenu's cursor: skips disabled items, wraps, and keeps a window of seven rows. */
public class OptionMenuTest {

  @Test
  public void cursorSkipsDisabledWrapsAndScrollsASevenRowWindow() throws Exception {
    Game.start();
    Game.hold();
    MenuItem[] items = new MenuItem[10];
    for (int i = 0; i < items.length; i++) {
      items[i] = new MenuItem();
      items[i].setItem("item " + i, 0, i != 1);
    }
    OptionMenu menu = new OptionMenu(items, null, 176, 220);
    menu.setSelected(0);
    javax.microedition.lcdui.Graphics g = Image.createImage(176, 220).getGraphics();
    assertEquals(2, menu.handleKey((byte) 3));
    assertEquals(0, menu.handleKey((byte) 2));
    for (int i = 0; i < 7; i++) {
      menu.handleKey((byte) 3);
      menu.paint(g, 1);
    }
    assertEquals(8, menu.getSelected());
    assertEquals(1, Game.get(OptionMenu.class, "scrollTop"));
    assertEquals(9, menu.handleKey((byte) 3));
    assertEquals(0, menu.handleKey((byte) 3));
    menu.paint(g, 1);
    assertEquals(0, Game.get(OptionMenu.class, "scrollTop"));
    assertEquals(9, menu.handleKey((byte) 2));
    menu.paint(g, 1);
    assertEquals(2, Game.get(OptionMenu.class, "scrollTop"));
  }
}
