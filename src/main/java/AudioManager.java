/**
 * player exists only when the mode is 2, so isReady answers false in any other mode.
 */
public class AudioManager {
	/**
	 * Static like player and currentTrack, so all instances share the mode set by the last
	 * constructor call.
	 */
	private static int mode;
	public static MidiPlayer player;
	static int currentTrack;

	public AudioManager(int audioMode, int trackCount) {


		switch (audioMode) { 
		case 1:	
			break;
		case 2:
			player = new MidiPlayer(trackCount);
			break;
		default:
			break;
		}

		mode = audioMode;
	}

	public boolean isReady() {

		return mode == 2 && player.isMidiSupported();
	}

	public void setTrackData(byte[][] sequences) {
		MidiPlayer.sequences = sequences;

	}

	public void playTrack(int track, int volume) {
		boolean playing=false;
		// Bits 20 to 23 of the id pick the replay rule: e.g. 0x100003 is type 1, which always
		// plays; types 0 and 2 play only a track other than the current one or one that has
		// stopped; other types play nothing.
		int type = (track & 0xF00000) >> 20;

		if (mode == 2)
			playing = player.isPlaying();
		if (type==1||
				((type==2||type==0) && (currentTrack!=track || (currentTrack==track && !playing)))) {

			if (mode == 2)
				player.play(track, volume);
			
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

	public void setVolume(int vol,boolean isMusic) {
		switch (mode) {

		case 1:
			
			break;

		case 2:
			player.setVolume(vol); 
			break;
		}
		

	}

}
