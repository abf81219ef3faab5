/*
 * Checks the phone's vibration and backlight by watching what the emulator prints to Game.output.
 * A cleared stage must print a 200 ms vibration and then a stop. The Backlight option must turn
 * the lights off, and running out of energy must print a 1000 ms vibration.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** A burst vibrates 200 ms and stops, the Backlight option switches the lights, a crash vibrates 1000 ms. */
public class DeviceTest {

  @Test
  public void burstVibratesThenStopsAndBacklightFollowsTheOption() throws Exception {
    Game.start();
    Game.toTitleMenu();
    Game.play(0);
    // Clears the earlier output so that only lines printed by this stage's burst can match.
    Game.output.setLength(0);
    Game.clearByPull();
    Game.waitFor("the vibration", () -> Game.output.indexOf("vibra 200 ms") >= 0);
    long start = System.currentTimeMillis();
    // The search for the stop starts at the 200 ms line, so a stop printed earlier does not count.
    Game.waitFor("its end", () -> Game.output.indexOf("vibra stop", Game.output.indexOf("vibra 200 ms")) >= 0);
    // 150 ms rather than the full 200 leaves room for timer slack while still proving the stop was
    // not immediate.
    assertTrue(System.currentTimeMillis() - start >= 150);
    assertFalse(Game.screen.vibrating);
    Game.next();

    Game.hold();
    GameScreen2.settings[7] = 1;
    Game.release();
    Game.waitFor("the lights off", () -> Game.output.indexOf("lights 0") >= 0);
    Game.hold();
    // Energy 1 with simTime set far behind the clock makes the next update drain the last energy,
    // which ends the run.
    GameScreen2.energy = 1;
    GameScreen2.simTime = GameScreen2.clock - 100000;
    Game.release();
    Game.waitFor("the crash vibration", () -> Game.output.indexOf("vibra 1000 ms") >= 0);
    Game.assertClean();
  }
}
