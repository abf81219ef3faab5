/*
 * Draws a loading screen from static state: setup must run first to read the screen size, load
 * optional text lines from application properties and work out the bar, band and logo positions.
 * draw paints the black background, striped band, block logo, bar frame and text only while dirty,
 * then fills the progress bar on every call. markDirty forces the full repaint again, for example
 * after the screen was covered.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

class LoadingBar {

  static final int[] logoBlocks = {
          50393095, 117456943, 218112019, 184557651, 150999124, 16793604, 134234128, 201338882, 67121154, 50352135, 50352137, 50356234, 117444613, 16785413, 50335767, 50335748, 184553475, 167780356, 167780357, 167780357,
          50335749, 167780359, 100667398, 16781322, 50335767, 50335748, 100667397, 134221826, 134221833, 150999043, 167776264, 134221829, 83894281, 67112961, 50368523, 50348033, 100667410, 16781315, 16781315, 83890179,
          16785413, 16781325, 16781316, 67112963, 134225959, 100667409, 134221827, 134230022, 83890177, 33579098, 83890187, 83890263, 83906567, 83890181, 67137605, 67121163, 67112962, 67112965, 67112969, 67112963,
          67112970, 50335747, 67112969, 16793605, 50343985, 50343948, 16809995, 16805967, 16781375, 16781326, 16801793};
  private static int width = 0;
  private static int height = 0;
  private static int barY;
  private static int barX;
  private static int bandY;
  private static int logoX;
  private static int logoY;
  private static boolean dirty = true;
  private static String[] loadingLines;
  private static final int[] stripeColors = {
    1320009, 3628011, 1318460, 2968516, 1316654, 2308764, 1314849, 1649013, 1313300, 989518, 1311494, 329767
  };

  /**
   * Must run before draw, which does nothing while width is 0. 49152>>16 is 3/4 and 32768>>16 is
   * 1/2: height 208 without text gives barY 156, bandY 104.
   */
  public static void setup(int newWidth, int newHeight, MIDlet midlet) {
    Font defaultFont = Font.getDefaultFont();
    int textHeightPadding = defaultFont.getHeight() + 1;
    dirty = true;
    loadLoadingText(midlet);
    width = newWidth;
    height = newHeight;
    if (loadingLines != null) {
      // With text, the free height above the lines is scaled instead; height 208, font height 14
      // and two lines give (208 - 30) * 3/4 = 133.
      barY = (height - textHeightPadding * loadingLines.length) * 49152 >> 16;
    } else {
      barY = (height * 49152 >> 16);
    }
    // Centres the 150-pixel bar; the logo below is 87 pixels wide and starts 7 rows above the
    // band's centre.
    barX = (width - 150) / 2;
    if (loadingLines != null) {
      bandY = (height - textHeightPadding * loadingLines.length) * 32768 >> 16;
    } else {
      bandY = height * 32768 >> 16;
    }

    logoX = (width - 87) / 2;
    logoY = bandY - 7;
  }

  /**
   * Reads numbered properties from 1 upward and stops at the first missing one, so a gap hides
   * later lines; no property or any exception leaves loadingLines null.
   */
  private static void loadLoadingText(MIDlet midlet) {
    loadingLines = null;
    if (midlet == null) {
      return;
    }
    int count = 0;

    try {
      for (; midlet.getAppProperty("GmodeLoadingText-" + (count + 1)) != null; count++) {
      }
      if (count == 0) {
        return;
      }
      loadingLines = new String[count];
      for (int i = 0; i < count; i++) {
        loadingLines[i] = midlet.getAppProperty("GmodeLoadingText-" + (i + 1));
      }
    } catch (Exception ex) {
      loadingLines = null;
    }
  }

  public static void markDirty() {
    dirty = true;
  }

  public static void draw(Graphics graphics, int progress, int total) {
    if (width <= 0) {
      return;
    }
    // Clamping keeps the fill inside the 150-pixel bar.
    if (progress > total) {
      progress = total;
    }

    graphics.setClip(0, 0, width, height);
    if (dirty) {
      Font defaultFont = Font.getDefaultFont();
      int lineHeight = defaultFont.getHeight() + 1;
      graphics.setColor(0);
      graphics.fillRect(0, 0, width, height);
      // Twelve one-pixel rows above and below bandY form a symmetric band.
      for (int i = 0; i < stripeColors.length; i++) {
        graphics.setColor(stripeColors[i]);
        // At i = 0 both rows land on bandY, so twelve colours make a band 23 rows tall.
        graphics.fillRect(0, bandY - i, width, 1);
        graphics.fillRect(0, bandY + i, width, 1);
      }

      graphics.setColor(16777215);
      int x = logoX;
      int y = logoY;
      // Each entry packs a horizontal skip, block width and block height, wrapping every 87 pixels
      for (int i = 0; i < logoBlocks.length; i++) {
        // The low 12 bits give the skip, the next 12 the width and the top 8 the height; the skip
        // counts from the end of the previous block because x advances past each one.
        int offsetX = logoBlocks[i] & 0xfff;
        int blockWidth = (logoBlocks[i] & 0xfff000) >> 12;
        int blockHeight = (logoBlocks[i] & 0xff000000) >> 24;
        int startX = x + offsetX;
        // A start past the 87-pixel row moves down one row per 87 pixels; a start 90 pixels right
        // of logoX becomes column 3 on the next row.
        if (startX >= logoX + 87) {
          y += (startX - logoX) / 87;
          startX = (startX - logoX) % 87 + logoX;
        }

        if (blockWidth != 0) {
          graphics.fillRect(startX, y, blockWidth, blockHeight);
        }

        x = startX + blockWidth;
        if (x >= logoX + 87) {
          y += (x - logoX) / 87;
          x = (x - logoX) % 87 + logoX;
        }

      }

      graphics.setColor(4361389);
      // drawRect covers one pixel more than its size, so the outline encloses the 150 by 2 track
      // exactly.
      graphics.drawRect(barX - 1, barY - 1, 151, 3);
      graphics.setColor(6505026);
      graphics.fillRect(barX, barY, 150, 2);
      if (loadingLines != null) {
        graphics.setFont(defaultFont);
        graphics.setColor(0xFFFFFF);
        for (int i = 0; i < loadingLines.length; i++) {
          // Lines are stacked up from the bottom edge, the last one lineHeight above it.
          graphics.drawString(loadingLines[i], width / 2, height - (loadingLines.length - i) * lineHeight, Graphics.TOP | Graphics.HCENTER);
        }
      }

      dirty = false;
    }

    graphics.setColor(6513663);
    // Fill width scales with progress; 30 of 60 gives 75 pixels.
    graphics.fillRect(barX, barY, 150 * progress / total, 2);
  }
}
