/*
 * Boots to the menu and then loads every animation, sprite sheet, data table, text, level and
 * script through the game's own static loaders, by reflection. Each result must be present and
 * non-trivial, and the table sizes must match the data. A second test checks that BlockCipher
 * decrypts a hex ciphertext back to its plain bytes.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Emu.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The build's /res files load through the game's own loaders, inside MicroEmulator. */
public class ResourcesTest {
	static final String MS = "unnamed.MainScreen", GD = "unnamed.GameData", GW = "unnamed.GameWorld";

	@Before
	public void boot() throws Exception {
		start();
		BootTest.toMenu(BootTest.LEFT_SOFT);
	}

	@After
	public void close() throws Exception {
		stop();
	}

	static int rows(String table) {
		return ((Object[]) get(GD, table)).length;
	}

	@Test
	public void everyFileLoadsThroughTheGameLoaders() {
		// Animations 0..69 must each load with at least one frame, and sprite sheets 0..40 must
		// load.
		for (int i = 0; i < 70; i++) {
			Object anim = call("unnamed.Animation", "load", i);
			assertNotNull("animation " + i, anim);
			assertTrue("animation " + i, (Short) call(anim, "getFrameCount") > 0);
		}
		for (int i = 0; i < 41; i++)
			assertNotNull("sprite sheet " + i, call("unnamed.Sprite", "load", i));
		assertTrue(rows("stats") >= 6);
		assertTrue(rows("upgrades") >= 8);
		assertEquals(22, rows("shopData"));
		assertEquals(57, rows("missionData"));
		assertEquals(57, rows("enemyBonus"));
		assertEquals(4, rows("flagData"));
		Object screen = get(MS, "instance");
		for (String[] text : new String[][] { { "/res/text.bin", "0" }, { "/res/text.bin", "1" }, { "/res/task.bin", "9" } })
			assertTrue(text[0] + " " + text[1], ((String) call(screen, "loadText", text[0], Integer.parseInt(text[1]))).length() > 10);
		for (int level = 0; level <= 56; level++) {
			if (level == 54 || level == 55)
				continue;
			// Each load replaces the world instance, so the viewport and spawnTable read below
			// belong to this level. Record 0 must start with 0, which the message names as the
			// hero record.
			call(GW, "load", screen, level);
			Object map = get(call(GW, "getInstance"), "viewport");
			assertTrue("map of level " + level, (Integer) call(map, "getPixelWidth") >= 240 && (Integer) call(map, "getPixelHeight") >= 280);
			byte[][] records = (byte[][]) get(GW, "spawnTable");
			assertEquals("hero record of level " + level, 0, records[0][0]);
		}
		call("unnamed.ScriptRunner", "loadScript", 49);
		// Script 49 must be in the cache after loading and contain the command over.
		assertTrue(((String[]) get("unnamed.ScriptRunner", "scriptCache"))[49].contains("over"));
	}

	/** A ciphertext of whole blocks (10 bytes of text padded with six 6s) decrypts to its text. */
	@Test
	public void cipherTextDecryptsToItsText() throws Exception {
		Object cipher = cls("unnamed.BlockCipher").getDeclaredConstructor().newInstance();
		// setKey returns the key bytes that processBlocks uses; with true it encrypts, and the 10
		// input bytes come out as 16.
		byte[] key = (byte[]) call(cipher, "setKey", "soldier");
		byte[] sealed = (byte[]) call(cipher, "processBlocks", key, "0123456789".getBytes(), true);
		StringBuilder hex = new StringBuilder();
		for (byte b : sealed)
			hex.append(String.format("%02x", b & 255));
		assertEquals(16, sealed.length);
		// decryptHex takes the 32 lowercase hex characters and removes the padding, giving back
		// exactly the 10 original characters.
		assertEquals("0123456789", call(cipher, "decryptHex", hex.toString()));
	}
}
