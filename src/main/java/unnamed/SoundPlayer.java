package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.media.Player;

public abstract class SoundPlayer {
	protected int volume = 80;
	protected int currentTrack;
	protected Player[] players;
	protected int trackCount;
	protected String resourceName;
	protected boolean loaded;
	protected String[] trackNames;

	public static final SoundPlayer create(int soundMode, String resourcePath,
			int trackCount) {
		SoundPlayer object = null;
		switch (soundMode) {
			case 0 :
				object = new MidiPreloadPlayer(trackCount);
				break;
			case 1 :
				object = new MidiStreamPlayer(trackCount);
				break;
			case 2 :
				object = new DeallocatingAudioPlayer(trackCount);
				break;
			case 3 :
				object = new MidiStreamPlayerMode3(trackCount);
				break;
			case 4 :
				object = new TonePlayer(trackCount);
				break;
			case 5 :
				object = new DeallocatingAudioPlayerMode5(trackCount);
				break;
			case 6 :
				object = new VibrationPlayer(trackCount);
				break;
			case 7 :
				object = new AudioPlayer(trackCount);
				break;
		}
		object.load(resourcePath);
		return object;
	}

	protected abstract boolean load(String resourcePath);

	public abstract void play(int trackIndex, int loopCount);

	public abstract void stop();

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

	public final boolean isPlaying() {
		return currentTrack >= 0
				&& (players[currentTrack] != null && players[currentTrack]
						.getState() == 400);
	}
}
