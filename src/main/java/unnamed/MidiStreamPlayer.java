/*
 * Plays MIDI tracks by creating a fresh Player from the pack on each play call and freeing it on
 * stop, so only one Player is kept at a time. load only records the pack path.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public class MidiStreamPlayer extends SoundPlayer {

	public MidiStreamPlayer(int trackCount) {
		this.trackCount = trackCount;
		currentTrack = -1;
		players = new Player[trackCount];
	}

	protected boolean load(String resourcePath) {
		resourceName = resourcePath;
		loaded = true;
		return true;
	}

	public void play(int trackIndex, int loopCount) {
		if (volume <= 0 || isPlaying()) {
			return;
		}
		// A track that has finished still holds its Player; stop releases it before a new one is
		// made.
		if (currentTrack >= 0) {
			stop();
		}
		try {
			InputStream trackStream = openTrackStream(trackIndex);
			players[trackIndex] = Manager.createPlayer(trackStream,
					"audio/midi");
			// Recorded before realize, so if a later step throws, stop still finds and closes this
			// player.
			currentTrack = trackIndex;
			players[trackIndex].realize();
			players[trackIndex].prefetch();
			VolumeControl volumeCtrl = (VolumeControl) players[trackIndex]
					.getControl("VolumeControl");
			if (volumeCtrl != null)
				volumeCtrl.setLevel(volume);
			players[trackIndex].setLoopCount(loopCount);
			players[trackIndex].start();
		} catch (Exception e) {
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
			}
			// Releases the player even after it has finished on its own.
			if (currentTrack >= 0 && players[currentTrack] != null) {
				players[currentTrack].deallocate();
				players[currentTrack].close();
				players[currentTrack] = null;
			}
			currentTrack = -1;
		} catch (MediaException e) {
			e.printStackTrace();
		}
	}
}
