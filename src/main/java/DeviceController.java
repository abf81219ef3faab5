import javax.microedition.midlet.MIDlet;

public class DeviceController {

  private PhoneDevice device;
  private boolean firstCall = true;
  private boolean backlightOn = true;
  private long lastUpdate = 0L;

  public DeviceController(MIDlet owner) {
    this.device = new PhoneDevice();
  }

  public void vibrate(int durationMs) {
    this.device.vibrate(durationMs);
  }

  public void stopVibration() {
    this.device.stopVibration();
  }

  /**
   * The first call always reaches the device; later calls pass only when the value changes.
   */
  public void setBacklight(boolean on) {
    if (this.firstCall) {
      this.firstCall = false;
    } else if (!this.firstCall && on == this.backlightOn) {
      return;
    }

    this.device.setBacklight(on);
    this.backlightOn = on;
  }
}
