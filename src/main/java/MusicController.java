import javax.microedition.midlet.MIDlet;

public class MusicController {

  private MusicPlayer player;
  private boolean firstCall = true;
  private boolean enabled = true;
  private long lastUpdate = 0L;

  public MusicController(MIDlet owner) {
    this.player = new MusicPlayer();
  }

  public void setVolume(int volume) {
    this.player.setVolume(volume);
  }

  public void stop() {
    this.player.stop();
  }

  /**
   * The first call always reaches the player; later calls pass only when the value changes.
   */
  public void setEnabled(boolean enabledValue) {
    if (this.firstCall) {
      this.firstCall = false;
    } else if (!this.firstCall && enabledValue == this.enabled) {
      return;
    }

    this.player.setEnabled(enabledValue);
    this.enabled = enabledValue;
  }
}
