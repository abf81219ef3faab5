/*
 * Lays text out with TextPager.layout and reads back its static lineCount, lineBounds, scrollPos
 * and text fields. These check line breaking, paging, clamped scrolling and the fallback when a
 * resource is not found.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Font;

import org.junit.Test;

/** TextPager: line breaks at the width, tags take no width, paging, and a missing text. */
public class TextPagerTest {

  static int lines() throws Exception {
    return (Integer) Game.get(TextPager.class, "lineCount");
  }

  static String text(String word, int words) {
    StringBuffer text = new StringBuffer();
    for (int i = 0; i < words; i++) {
      text.append(word).append(' ');
    }
    return text.toString();
  }

  @Test
  public void breaksLinesAtTheWidthBetweenWordsAndTagsTakeNoWidth() throws Exception {
    Game.start();
    Game.hold();
    Font font = GameScreen.smallFont;
    String text = text("word", 40);
    TextPager.layout(text, font, 100, 60, 0);
    short[] bounds = (short[]) Game.get(TextPager.class, "lineBounds");
    assertTrue(lines() > 3);
    for (int i = 0; i < lines(); i++) {
      // lineBounds holds a start and an end offset into the text for each line, two shorts per
      // line.
      String line = text.substring(bounds[2 * i], bounds[2 * i + 1]);
      assertTrue(line, font.stringWidth(line) <= 90);
      assertTrue(line, line.endsWith(" "));
    }
    int plain = lines();
    // Wrapping every word in <C1> tags must give the same line count, because tags take no width.
    TextPager.layout(text("<C1>word</C>", 40), font, 100, 60, 0);
    assertEquals(plain, lines());
    TextPager.layout("one\ntwo", font, 100, 60, 0);
    assertEquals(2, lines());
  }

  @Test
  public void pagesByAreaHeightAndClampsScrolling() throws Exception {
    Game.start();
    Game.hold();
    Font font = GameScreen.smallFont;
    // The number of lines that fit a height of 60 when each line takes the font height plus one.
    // With a font height of 12 that is 72 / 13 = 5.
    int perPage = (60 + font.getHeight()) / (font.getHeight() + 1);
    TextPager.layout("a\nb", font, 100, 60, 0);
    // When every line fits on one page, lineAt gives -1 and scrolling returns false.
    assertEquals(-1, TextPager.lineAt(0, 1));
    assertFalse(TextPager.scrollLines(1));
    TextPager.layout(text("x\n", 20), font, 100, 60, 0);
    assertEquals(perPage - 1, TextPager.lineAt(0, 1));
    assertTrue(TextPager.scrollLines(1));
    assertEquals(1, Game.get(TextPager.class, "scrollPos"));
    TextPager.scrollLines(100);
    // A large scroll stops at lineAt(lineCount, -1), and a large negative one stops at 0.
    assertEquals(TextPager.lineAt(lines(), -1), Game.get(TextPager.class, "scrollPos"));
    assertFalse(TextPager.scrollLines(1));
    TextPager.scrollLines(-100);
    assertEquals(0, Game.get(TextPager.class, "scrollPos"));
  }

  @Test
  public void missingTextGivesASingleSpace() throws Exception {
    Game.start();
    Game.hold();
    TextPager.setTextFromResource(this, "/help9.str", GameScreen.smallFont, 100, 60, 0, 1);
    assertEquals(" ", Game.get(TextPager.class, "text"));
  }
}
