import com.nokia.mid.ui.DeviceControl;

/**
 * Vibration and backlight of the phone: vibrate runs for the given milliseconds, stopVibration
 * ends it and setBacklight switches the backlight.
 */
class PhoneDevice {

  public void vibrate(int durationMs) {
    DeviceControl.startVibra(100, durationMs);
  }

  public void stopVibration() {
    DeviceControl.stopVibra();
  }

  public void setBacklight(boolean on) {
    DeviceControl.setLights(0, on ? 100 : 0);
  }
}
