/*
 * Checks both move modes on a Power board. In Auto, RIGHT jumps the cursor onto a cell. After
 * Options sets settings[0] to 1 (Manual), LEFT walks columns with wrap, and DOWN changes row. The
 * selected cell is then whichever cell sits at that column and row, or cellCount where there is
 * none. A paint must show the grid guide's color.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** Auto jumps to a cell; Manual walks the 5 x 5 grid with wrap and draws the grid guide. */
public class MoveModesTest {

  @Test
  public void autoJumpsToACellAndManualWalksTheGridWithWrap() throws Exception {
    Game.start();
    Game.toTitleMenu();
    Game.play(0);
    // In Auto, RIGHT lands on a real cell, and selCol and selRow copy that cell's column and row.
    Game.key(Game.RIGHT);
    int cell = GameScreen2.selected;
    assertTrue(cell < GameScreen2.cellCount);
    assertEquals(GameScreen2.cellCol[cell], GameScreen2.selCol);
    assertEquals(GameScreen2.cellRow[cell], GameScreen2.selRow);

    Game.key(Game.LEFT_SOFT);
    Game.waitFor("the in-game menu", () -> GameScreen2.state == 11);
    Game.key(Game.DOWN);
    Game.key(Game.SELECT);
    Game.waitFor("options", () -> GameScreen2.state == 12);
    // RIGHT on the first options item switches settings[0] from 0 to 1.
    Game.key(Game.RIGHT);
    assertEquals(1, GameScreen2.settings[0]);
    Game.key(Game.RIGHT_SOFT);
    Game.waitFor("the in-game menu", () -> GameScreen2.state == 11);
    Game.key(Game.SELECT);
    Game.waitFor("the board", () -> GameScreen2.state == 5);
    // selCol + 1 LEFTs pass column 0 and wrap to column 4, whatever column the cursor started in.
    Game.keys(Game.LEFT, GameScreen2.selCol + 1);
    assertEquals(4, GameScreen2.selCol);
    Game.key(Game.DOWN);
    int row = GameScreen2.selRow;
    // cellCount is the value expected when no cell lies at column 4 of the new row. The loop
    // replaces it with the index of the cell found there.
    int expected = GameScreen2.cellCount;
    for (int i = 0; i < GameScreen2.cellCount; i++) {
      if (GameScreen2.cellCol[i] == 4 && GameScreen2.cellRow[i] == row) {
        expected = i;
      }
    }
    assertEquals(expected, GameScreen2.selected);
    Image image = Game.paint();
    int[] pixel = new int[1];
    // Reads one pixel at (31, 53) shifted by the screen offset, where the grid guide is drawn. The
    // alpha byte is masked off before comparing with gridColor.
    image.getRGB(pixel, 0, 1, 31 + GameScreen.offsetX, 43 + GameScreen.offsetY + 10, 1, 1);
    assertEquals(GameScreen2.gridColor, pixel[0] & 0xffffff);
    Game.assertClean();
  }
}
