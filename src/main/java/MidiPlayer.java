/*
 * Plays MIDI sequences held as byte arrays through the Mobile Media API, with one Player at a
 * time. Callers fill the static sequences table by track index, then call play with a packed track
 * and repeat value; play stops any current player first, and stop closes it and clears the field
 * that isPlaying checks.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

class MidiPlayer {

  /**
   * Static and replaced by every constructor call, so all instances share the latest table.
   */
  public static byte[][] sequences;
  private Player player;

  public MidiPlayer(int trackCount) {
    sequences = new byte[trackCount][];
  }

  public boolean isMidiSupported() {
    try {
      // Throws when the media API is absent, which the catch turns into false; any content type
      // containing "midi" counts.
      Class.forName("javax.microedition.media.Manager");
      String[] contentTypes = Manager.getSupportedContentTypes(null);
      for (int i = 0; i < contentTypes.length; i++) {
        if (contentTypes[i].indexOf("midi") >= 0) {
          return true;
        }
      }
    } catch (Exception ex) {
      System.out.println(">>" + ex);
    }
    return false;
  }

  public void play(int trackInfo, int volume) {
    // The low byte picks the track and the next byte the repeat count; 0x0203 plays track 3 with
    // loop count 2, and a count of 0 becomes -1, which loops without end.
    int trackIndex = trackInfo & 0xff;
    int repeatCount = (trackInfo & 0xff00) >> 8;
    if (repeatCount == 0) {
      repeatCount = -1;
    }
    stop();
    ByteArrayInputStream stream = new ByteArrayInputStream(sequences[trackIndex]);
    try {
      player = Manager.createPlayer(stream, "audio/midi");
      // Realizing before setVolume lets getControl find the VolumeControl, and the loop count must
      // be set before start.
      player.realize();
      setVolume(volume);
      player.setLoopCount(repeatCount);
      player.start();
    } catch (Exception ex) {
    }
  }

  void setVolume(int volume) {
    if (null != player) {
      VolumeControl volumeControl = (VolumeControl) player.getControl("VolumeControl");
      if (null != volumeControl) {
        volumeControl.setLevel(volume);
      }
    }
  }

  public void stop() {
    try {
      if (player != null) {
        player.stop();
        player.close();
        player = null;
      }
    } catch (Exception ex) {
    }
  }

  public boolean isPlaying() {
    if (this.player == null) {
      return false;
    } else {
      int playerState = this.player.getState();
      return playerState == Player.STARTED;
    }
  }
}
