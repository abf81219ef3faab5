import com.nokia.mid.ui.DeviceControl;

/**
 * Vibration and backlight of the phone: setVolume vibrates for the given milliseconds, stop ends
 * it and setEnabled switches the backlight.
 */
class MusicPlayer {

  public void setVolume(int durationMs) {
    DeviceControl.startVibra(100, durationMs);
  }

  public void stop() {
    DeviceControl.stopVibra();
  }

  public void setEnabled(boolean on) {
    DeviceControl.setLights(0, on ? 100 : 0);
  }
}
