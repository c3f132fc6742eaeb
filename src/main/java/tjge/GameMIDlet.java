/*
 * Hosts the MIDlet lifecycle and a set of static helpers the rest of the game calls: seeded random
 * numbers, little-endian byte decoding, a 16-byte settings header, save-game persistence and
 * loading of entries from packed resource files. Saving and loading pass through the shared
 * saveData buffer, which holds the header, then GameWorld.unlockBits, then MainScreen.saveBuffer;
 * syncRecordStore moves it to or from the first record of one record store. A packed resource
 * starts with a little-endian entry count and a table of 4-byte offsets, each counted from the end
 * of that table. The static random field is set only by the constructor, so the random helpers
 * need a GameMIDlet instance first.
 */
package tjge;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import unnamed.GameWorld;
import unnamed.MainScreen;

public class GameMIDlet extends MIDlet {
	
	/**
	 * Built during field initialisation with this MIDlet; startApp shows it and destroyApp stops
	 * its thread.
	 */
	public MainScreen canvas = new MainScreen(this);
	
	public Display display =Display.getDisplay(this);
	
	public static Random random;

	/**
	 * Scratch buffers shared by every static reader below, so a value must be taken out before the
	 * next read refills the same array.
	 */
	public static byte[] oneByte = new byte[1], twoBytes = new byte[2], fourBytes = new byte[4];
	
	/**
	 * Single-byte fields sit at 0, 2 and 3, and two-byte little-endian fields at each even offset
	 * from 4 to 14; byte 1 has no accessor.
	 */
	public static byte[] header = new byte[] { -1, 0, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
	/**
	 * Staging area for one record: header in bytes 0–15, unlockBits from 16, saveBuffer right
	 * after; a load replaces it with the stored record, whatever its length.
	 */
	private static byte[] saveData = new byte[800];

	public GameMIDlet() {
		random = new Random();
		// Time-based seed, so each launch draws a different sequence.
		random.setSeed(System.currentTimeMillis());
	}

	protected void pauseApp() {
		canvas.hideNotify();
	}

	protected void startApp() throws MIDletStateChangeException {
		display.setCurrent(canvas);
	}

	protected void destroyApp(boolean isForce) throws MIDletStateChangeException {
		display.setCurrent(null);
		canvas.stopThread();
		notifyDestroyed();
	}

	/**
	 * Negates a negative draw before taking the remainder, e.g. a draw of -17 with max 5 becomes
	 * 17 % 5 = 2; a max of 0 throws ArithmeticException.
	 */
	public static int randomNonNegative(int max) {
		int rnd = random.nextInt();
		if (rnd < 0) {
			rnd = -rnd;
		}
		return (rnd % max);
	}

	/**
	 * Java's remainder keeps the dividend's sign, so results run from -(max-1) to max-1, e.g. -17
	 * % 5 = -2.
	 */
	public static int randomModulo(int max) {
		return (random.nextInt() % max);
	}

	/**
	 * Magnitude and sign are drawn independently, so 0 comes from both sign branches and is twice
	 * as likely as any single nonzero value.
	 */
	public static int randomSigned(int max) {
		int magnitude = randomNonNegative(max);
		return (randomNonNegative(2) == 0 ? 1 : -1) * magnitude;
	}

	public static byte readByte(InputStream dataIn) throws IOException {
		dataIn.read(oneByte);
		return oneByte[0];
	}

	/**
	 * Little-endian: bytes 0x34, 0x12 give 0x1234; masking stops the low byte from sign-extending
	 * before the cast to short.
	 */
	public static short readShort(InputStream dataIn) throws IOException {
		dataIn.read(twoBytes);
		return ((short) (((twoBytes[1] & 0xFF)) << 8 | (twoBytes[0] & 0xFF)));
	}

	/**
	 * Only the most significant byte goes in unmasked, so its sign extends and the result is
	 * signed: {0x34, 0x12} gives 0x1234 while {0xFF, 0xFF} gives -1.
	 */
	public static int bytesToInt(byte[] array, int offset, int len) {
		int valueInt = 0;
		for (int i = len - 1; i >= 0; i--) {
			valueInt <<= 8;
			if (i == len - 1) {
				valueInt |= array[i + offset];
			} else {
				valueInt |= (array[i + offset] & 0xff);
			}
		}
		return valueInt;
	}

	/**
	 * Offsets with no case, such as 1 or 5, return 0; two-byte fields come back signed, so a
	 * stored 40000 (0x9C40) reads as -25536.
	 */
	public static final int getHeaderValue(int offset) {
		switch (offset) {
			case 0 :
				return bytesToInt(header, 0, 1);
			case 2 :
				return bytesToInt(header, 2, 1);
			case 3 :
				return bytesToInt(header, 3, 1);
			case 4 :
				return bytesToInt(header, 4, 2);
			case 6 :
				return bytesToInt(header, 6, 2);
			case 8 :
				return bytesToInt(header, 8, 2);
			case 10 :
				return bytesToInt(header, 10, 2);
			case 12 :
				return bytesToInt(header, 12, 2);
			case 14 :
				return bytesToInt(header, 14, 2);
		}
		return 0;
	}

	/**
	 * Low byte first for two-byte fields, matching getHeaderValue: 300 stores 0x2C then 0x01 and
	 * reads back as 300; higher bits are dropped and unlisted offsets are ignored.
	 */
	public static void setHeaderValue(int offset, int value) {
		switch (offset) {
			case 0 :
				header[0] = (byte) value;
				break;
			case 2 :
				header[2] = (byte) value;
				break;
			case 3 :
				header[3] = (byte) value;
				break;
			case 4 :
				header[4] = (byte) (value & 0xFF);
				header[5] = (byte) (value >>> 8 & 0xFF);
				break;
			case 6 :
				header[6] = (byte) (value & 0xFF);
				header[7] = (byte) (value >>> 8 & 0xFF);
				break;
			case 8 :
				header[8] = (byte) (value & 0xFF);
				header[9] = (byte) (value >>> 8 & 0xFF);
				break;
			case 10 :
				header[10] = (byte) (value & 0xFF);
				header[11] = (byte) (value >>> 8 & 0xFF);
				break;
			case 12 :
				header[12] = (byte) (value & 0xFF);
				header[13] = (byte) (value >>> 8 & 0xFF);
				break;
			case 14 :
				header[14] = (byte) (value & 0xFF);
				header[15] = (byte) (value >>> 8 & 0xFF);
				break;
		}
	}

	/**
	 * Calls MainScreen.saveGame before copying MainScreen.saveBuffer, then writes the assembled
	 * buffer through syncRecordStore(1).
	 */
	public static void backupState(boolean isFirst) {
		MainScreen.saveGame();
		int index = 16;
		System.arraycopy(header, 0, saveData, 0, 16);
		// With isFirst the unlockBits region keeps whatever saveData already held, but index still
		// moves past it, so saveBuffer lands at the same offset as on a normal save.
		if (!isFirst) {
			System.arraycopy(GameWorld.unlockBits, 0, saveData, index, GameWorld.unlockBits.length);
		}
		index += GameWorld.unlockBits.length;
		System.arraycopy(MainScreen.saveBuffer, 0, saveData, index, MainScreen.saveBuffer.length);
		syncRecordStore(1);
	}

	/**
	 * Loads first, then splits saveData using the offsets backupState wrote; with no record yet,
	 * syncRecordStore(0) copies the current header into saveData, so the header comes back
	 * unchanged.
	 */
	public static void restoreState() {
		syncRecordStore(0);
		System.arraycopy(saveData, 0, header, 0, 16);
		int index = 16;
		System.arraycopy(saveData, index, GameWorld.unlockBits, 0, GameWorld.unlockBits.length);
		index += GameWorld.unlockBits.length;
		System.arraycopy(saveData, index, MainScreen.saveBuffer, 0, MainScreen.saveBuffer.length);
	}

	/**
	 * Same copy as restoreState without the header; syncRecordStore(2) calls it right after
	 * replacing saveData with a zeroed array, which clears both tables.
	 */
	private static void restoreTables() {
		int index = 16;
		System.arraycopy(saveData, index, GameWorld.unlockBits, 0, GameWorld.unlockBits.length);
		index += GameWorld.unlockBits.length;
		System.arraycopy(saveData, index, MainScreen.saveBuffer, 0, MainScreen.saveBuffer.length);
	}

	/**
	 * type 0 loads the first record into saveData, type 1 overwrites that record or adds one when
	 * the store is empty, type 2 resets in memory without opening the store; any exception is
	 * printed and swallowed.
	 */
	public static void syncRecordStore(int type) {
		try {
			// Only header bytes 0 and 2–5 are reset; bytes 6–15 keep their values and are copied
			// into the fresh saveData with the rest.
			if (type == 2) {
				header[0] = -1;
				header[2] = 2;
				header[3] = 0;
				header[4] = 0;
				header[5] = 0;
				saveData = null;
				saveData = new byte[800];
				restoreTables();
				System.arraycopy(header, 0, saveData, 0, 16);
			} else {
				RecordStore dataStore = RecordStore.openRecordStore("soldier1.2", true);
				RecordEnumeration enumeration = dataStore.enumerateRecords(null, null, false);
				// Only the first record the enumeration returns is read or overwritten; the store
				// is opened with create set, so a first run finds it empty.
				if (enumeration.hasNextElement()) {
					int index = enumeration.nextRecordId();
					if (type == 0) {
						saveData = dataStore.getRecord(index);
					} else if (type == 1) {
						dataStore.setRecord(index, saveData, 0, saveData.length);
					}
				} else if (type == 0) {
					System.arraycopy(header, 0, saveData, 0, 16);
				} else if (type == 1) {
					dataStore.addRecord(saveData, 0, saveData.length);
				}
				enumeration.destroy();
				dataStore.closeRecordStore();
				dataStore = null;
			}
		} catch (Exception e) {
			System.out.println(new StringBuffer().append("Exception: error: savedocument() ").append(e).toString());
		}
	}

	/**
	 * The raw entry bytes are dropped and a garbage collection requested before the decoded image
	 * is returned.
	 */
	public static Image loadImage(String filePath, int fileIndex) {
		byte[] data = loadResourceBytes(filePath, fileIndex);
		Image image = Image.createImage(data, 0, data.length);
		data = null;
		System.gc();
		return image;
	}

	/**
	 * Reads 16-bit little-endian units and skips the first one, so an 8-byte entry gives 3 chars
	 * from bytes 2–3, 4–5 and 6–7; the char cast undoes the sign extension of units of 0x8000 and
	 * above.
	 */
	public static String loadString(String filePath, int fileIndex) {
		byte[] data = loadResourceBytes(filePath, fileIndex);
		char[] charArray = new char[(data.length / 2) - 1];
		for (int i = 1; i < data.length / 2; i++) {
			charArray[i - 1] = (char) bytesToInt(data, i * 2, 2);
		}
		data = null;
		String str = new String(charArray);
		charArray = null;
		System.gc();
		return str;
	}

	/**
	 * Reads the whole offset table, then skips the chosen offset past it and returns the open
	 * stream for the caller to read and close; any exception gives null. filePath.getClass() is
	 * String.class, so paths must be absolute.
	 */
	public static InputStream openResourceStream(String filePath, int index) {
		int entryOffset = 0;
		try {
			DataInputStream in = new DataInputStream(filePath.getClass().getResourceAsStream(filePath));
			in.readFully(fourBytes);
			int entryCount = bytesToInt(fourBytes, 0, 4);
			for (int i = 0; i < entryCount; i++) {
				in.readFully(fourBytes);
				if (i == index) {
					entryOffset = bytesToInt(fourBytes, 0, 4);
				}
			}
			in.skipBytes(entryOffset);
			return in;
		} catch (Exception ex) {
		}
		return null;
	}

	/**
	 * Entry size is the next offset minus this one: offsets 0, 120, 300 with index 1 give 180
	 * bytes starting 120 bytes past the table; null comes back on any exception.
	 */
	public static byte[] loadResourceBytes(String filePath, int index) {
		int entryOffset = 0;
		int entrySize = 0;
		try {
			byte[] data = null;
			DataInputStream in = new DataInputStream(filePath.getClass().getResourceAsStream(filePath));
			in.readFully(fourBytes);
			int entryCount = bytesToInt(fourBytes, 0, 4);
			for (int i = 0; i < entryCount; i++) {
				in.readFully(fourBytes);
				if (i == index) {
					entryOffset = bytesToInt(fourBytes, 0, 4);
				} else if (i == index + 1) {
					entrySize = bytesToInt(fourBytes, 0, 4) - entryOffset;
				}
			}
			in.skipBytes(entryOffset);
			data = new byte[entrySize];
			in.readFully(data);
			in.close();
			return data;
		} catch (Exception ex) {
		}
		return null;
	}
}
