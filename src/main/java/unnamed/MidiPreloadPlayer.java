/*
 * Plays MIDI tracks from a SoundPlayer pack by building and realizing a Player for every track up
 * front in load, then starting and stopping those same players. Only one track sounds at a time,
 * tracked through currentTrack.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public class MidiPreloadPlayer extends SoundPlayer {

	public MidiPreloadPlayer(int trackCount) {
		this.trackCount = trackCount;
		currentTrack = -1;
		players = new Player[trackCount];
	}

	protected boolean load(String resourcePath) {
		// Set before reading any track because openTrackStream reads from the pack only while
		// loaded is true.
		loaded = true;
		resourceName = resourcePath;
		try {
			for (int i = 0; i < trackCount; i++) {
				InputStream inStream = openTrackStream(i);
				players[i] = Manager.createPlayer(inStream, "audio/midi");
				players[i].realize();
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	public void play(int trackIndex, int loopCount) {
		try {
			// A request made while another track plays is ignored rather than replacing it.
			if (volume <= 0 || isPlaying())
				return;
			VolumeControl volumeCtrl = (VolumeControl) players[trackIndex].getControl("VolumeControl");
			if (volumeCtrl != null)
				volumeCtrl.setLevel(volume);
			players[trackIndex].setLoopCount(loopCount);
			players[trackIndex].start();
			currentTrack = trackIndex;
		} catch (MediaException e) {
			e.printStackTrace();
		}
	}

	public void stop() {
		try {
			if (isPlaying()) {
				players[currentTrack].stop();
				while (players[currentTrack].getState() == Player.STARTED) {
					System.out.println("wait..");
				}
				currentTrack = -1;
			}
		} catch (MediaException e) {
			e.printStackTrace();
		}
	}
}
