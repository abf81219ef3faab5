/**
 * player exists only when the mode is 2, so isReady answers false in any other mode.
 */
public class AudioManager {
	private static int mode;
	public static MidiPlayer player;
	static int currentTrack;

	public AudioManager(int settings, int playerSetting) {


		switch (settings) { 
		case 1:	
			break;
		case 2:
			player = new MidiPlayer(playerSetting);
			break;
		default:
			break;
		}

		mode = settings;
	}

	public boolean isReady() {

		return mode == 2 && player.isMidiSupported();
	}

	public void setTrackData(byte[][] highlandsdmd_raw) {
		MidiPlayer.sequences = highlandsdmd_raw;

	}

	public void playTrack(int track, int loopTimes) {
		boolean playing=false;
		// Bits 20 to 23 give the track type, e.g. 0x100005 has type 1.
		int type = (track & 0xF00000) >> 20;

		if (mode == 2)
			playing = player.isPlaying();
		// Type 1 always restarts. Types 0 and 2 restart only for a different track, or when the
		// same track has stopped. Any other type is ignored.
		if (type==1||
				((type==2||type==0) && (currentTrack!=track || (currentTrack==track && !playing)))) {

			if (mode == 2)
				player.play(track, loopTimes);
			
			currentTrack = track;
		}
	}

	public void stopPlayback() {
		switch (mode) {

		case 1:
			break;

		case 2:
			player.stop();
			break;
		}
	}

	public void setVolume(int vol,boolean flag) {
		switch (mode) {

		case 1:
			
			break;

		case 2:
			player.setVolume(vol); 
			break;
		}
		

	}

}
