/*
 * Holds the state and helpers shared by the sound back ends: create picks a subclass by mode
 * number and calls its load, then callers play and stop tracks by index. openTrackStream returns a
 * track's bytes from a packed resource, using the same count-and-offset table as GameMIDlet, or
 * from a separate file under /res/ when loaded is false. A currentTrack of -1 means no track, and
 * isPlaying checks it before touching players.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.media.Player;

public abstract class SoundPlayer {
	/**
	 * Level passed to VolumeControl; the MIDI players shown here skip play at 0 or below.
	 */
	protected int volume = 80;
	protected int currentTrack;
	protected Player[] players;
	protected int trackCount;
	protected String resourceName;
	protected boolean loaded;
	protected String[] trackNames;

	public static final SoundPlayer create(int soundMode, String resourcePath,
			int trackCount) {
		SoundPlayer player = null;
		switch (soundMode) {
			case 0 :
				player = new MidiPreloadPlayer(trackCount);
				break;
			case 1 :
				player = new MidiStreamPlayer(trackCount);
				break;
			case 2 :
				player = new DeallocatingAudioPlayer(trackCount);
				break;
			case 3 :
				player = new MidiStreamPlayerMode3(trackCount);
				break;
			case 4 :
				player = new TonePlayer(trackCount);
				break;
			case 5 :
				player = new DeallocatingAudioPlayerMode5(trackCount);
				break;
			case 6 :
				player = new VibrationPlayer(trackCount);
				break;
			case 7 :
				player = new AudioPlayer(trackCount);
				break;
		}
		player.load(resourcePath);
		return player;
	}

	protected abstract boolean load(String resourcePath);

	public abstract void play(int trackIndex, int loopCount);

	public abstract void stop();

	/**
	 * Same little-endian, sign-extending decode as GameMIDlet.bytesToInt: bytes 0x2C, 0x01 give
	 * 300.
	 */
	protected final int readLittleEndian(byte[] source, int offset, int byteCount) {
		int accumulator = 0;
		for (int i = byteCount - 1; i >= 0; i--) {
			accumulator <<= 8;
			if (i == byteCount - 1) {
				accumulator |= source[i + offset];
			} else {
				accumulator |= (source[i + offset] & 255);
			}
		}
		return accumulator;
	}

	/**
	 * Track length is the next offset minus this one, and the bytes are copied into memory so the
	 * resource stream can be closed before returning; failures are printed and yield null.
	 */
	protected final InputStream openTrackStream(int trackIndex) {
		InputStream result = null;
		try {
			if (loaded) {
				DataInputStream headerStream = new DataInputStream(getClass().getResourceAsStream(resourceName));
				byte[] sharedBuffer = new byte[4];
				int trackOffset = 0;
				int trackLength = 0;
				headerStream.readFully(sharedBuffer);
				int trackCountInFile = readLittleEndian(sharedBuffer, 0, 4);
				for (int i = 0; i < trackCountInFile; i++) {
					headerStream.readFully(sharedBuffer);
					if (i == trackIndex) {
						trackOffset = readLittleEndian(sharedBuffer, 0, 4);
					} else if (i == trackIndex + 1) {
						trackLength = readLittleEndian(sharedBuffer, 0, 4) - trackOffset;
					}
				}
				headerStream.skipBytes(trackOffset);
				byte[] trackData = new byte[trackLength];
				headerStream.readFully(trackData);
				headerStream.close();
				result = new ByteArrayInputStream(trackData);
				trackData = null;
			} else {
				StringBuffer pathBuilder = new StringBuffer();
				pathBuilder.append("/res/");
				pathBuilder.append(trackNames[trackIndex]);
				result = getClass().getResourceAsStream(pathBuilder.toString());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Needs currentTrack in range and a non-null player in the STARTED state; a finished track
	 * reports false while currentTrack still names it.
	 */
	public final boolean isPlaying() {
		return currentTrack >= 0
				&& (players[currentTrack] != null && players[currentTrack]
						.getState() == Player.STARTED);
	}
}
