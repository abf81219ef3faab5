/*
 * Tests GameScreen's input layer directly while the loop is parked. Presses go into a queue and
 * set a held bit, and pollKey moves one queued code into pendingKey. Releases clear the bit, and
 * repeats only refresh it. The second test maps raw key codes to game codes.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** GameScreen's key queue and key mapping. */
public class KeyInputTest {

  @Test
  public void queueHoldsTwoPressesAndRepeatsOnlyRefreshTheHeldBit() throws Exception {
    GameScreen2 screen = Game.start();
    Game.hold();
    screen.resetInput();
    screen.keyPressed(Game.UP);
    screen.keyPressed(Game.DOWN);
    screen.keyPressed(Game.LEFT);
    screen.pollKey();
    assertEquals(3, GameScreen.pendingKey);
    assertEquals(1 << 3 | 1 << 4 | 1 << 5, GameScreen.heldKeys);
    screen.pollKey();
    assertEquals(4, GameScreen.pendingKey);
    screen.pollKey();
    assertEquals(0, GameScreen.pendingKey);
    // Releasing UP clears bit 3. A repeat of RIGHT sets bit 6 but queues no key, so pendingKey
    // stays 0.
    screen.keyReleased(Game.UP);
    screen.keyRepeated(Game.RIGHT);
    screen.pollKey();
    assertEquals(0, GameScreen.pendingKey);
    assertEquals(1 << 4 | 1 << 5 | 1 << 6, GameScreen.heldKeys);
    screen.resetInput();
  }

  @Test
  public void mapsDigitsAndNavigationKeysToTheSameCodes() throws Exception {
    GameScreen2 screen = Game.start();
    Game.hold();
    // Pairs of raw code and game code. The digits and the navigation keys share codes 3 to 7, -10
    // is also select, '#' and '0' both give 9, and an unmapped key gives 0.
    int[][] map = {{'2', 3}, {'8', 4}, {'4', 5}, {'6', 6}, {'5', 7}, {-10, 7}, {'*', 8}, {'#', 9}, {'0', 9}, {-6, 1}, {-7, 2}, {'a', 0}};
    for (int i = 0; i < map.length; i++) {
      screen.resetInput();
      screen.keyPressed(map[i][0]);
      screen.pollKey();
      assertEquals("key " + map[i][0], map[i][1], GameScreen.pendingKey);
    }
    screen.resetInput();
  }
}
