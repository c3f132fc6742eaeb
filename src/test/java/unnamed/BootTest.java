package unnamed;

import static org.junit.Assert.*;
import static unnamed.Emu.*;

import java.awt.image.BufferedImage;
import java.util.HashSet;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Boot and main-menu jobs, played with keys in MicroEmulator. */
public class BootTest {
	static final int UP = -1, DOWN = -2, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
	static final String MS = "unnamed.MainScreen", MIDLET = "tjge.GameMIDlet";

	@Before
	public void boot() throws Exception {
		start();
		toMenu(LEFT_SOFT);
	}

	@After
	public void close() throws Exception {
		stop();
	}

	/** From the boot: splash, loading, the sound prompt answered with a soft key, then the menu. */
	static void toMenu(int soundKey) {
		// The sound prompt (state 7) comes after the splash and loading, so the long timeout
		// covers the whole boot.
		waitState(7, 30000);
		key(soundKey);
		// State 2 is the main menu.
		waitState(2, 5000);
	}

	static int menuIndex() {
		return (Integer) get(MS, "menuIndex");
	}

	/** Moves the menu cursor to item i and fires it. */
	static void select(int i) {
		// The cursor is moved with keys, not set, so the menu's own navigation is what gets
		// tested.
		while (menuIndex() < i)
			key(DOWN);
		while (menuIndex() > i)
			key(UP);
		assertEquals(i, menuIndex());
		key(FIRE);
	}

	static boolean soundOn() {
		return (Boolean) get(MS, "soundOn");
	}

	static byte saveSlot() {
		// header[0] is the saved level; -1 means no save, which is what a new record store boots
		// with.
		return ((byte[]) get(MIDLET, "header"))[0];
	}

	/** Makes a save as finishing a mission leaves one: header[0] = level, written to the record store. */
	static void save(int level) {
		((byte[]) get(MIDLET, "header"))[0] = (byte) level;
		// Writes the header to the record store, so a restart in the same home directory still
		// sees it.
		call(MIDLET, "backupState", false);
	}

	@Test
	public void bootsToMenuAndPaints() {
		// The boot answered the sound prompt with the left soft key, which turns sound on.
		assertTrue(soundOn());
		assertNull(get(MS, "errorMessage"));
		BufferedImage img = frame();
		assertEquals(240, img.getWidth());
		assertEquals(320, img.getHeight());
		Set<Integer> colours = new HashSet<>();
		// Every 4th pixel of a 240x320 frame is 60 x 80 = 4800 samples; one colour alone would
		// mean nothing was drawn.
		for (int y = 0; y < 320; y += 4)
			for (int x = 0; x < 240; x += 4)
				colours.add(img.getRGB(x, y));
		assertTrue("menu screen is blank", colours.size() > 1);
		assertEquals(-1, saveSlot());
	}

	@Test
	public void soundPromptNo() throws Exception {
		// Restart keeps the record store but brings the sound prompt back, which is answered the
		// other way here.
		restart();
		toMenu(RIGHT_SOFT);
		assertFalse(soundOn());
	}

	@Test
	public void soundToggle() {
		select(2);
		frames(2);
		// Item 2 toggles sound, and sound starts on after the boot.
		assertFalse(soundOn());
		key(FIRE);
		frames(2);
		assertTrue(soundOn());
		// Toggling sound leaves the game on the menu.
		assertEquals(2, state());
	}

	@Test
	public void newGameWithoutSave() {
		select(0);
		waitState(20, 5000);
		waitState(18, 20000);
	}

	@Test
	public void newGameWithSaveAsksFirst() {
		save(3);
		select(0);
		// With a save, a new game asks first (state 21).
		waitState(21, 5000);
		key(RIGHT_SOFT);
		waitState(2, 5000);
		// Backing out with the right soft key keeps the save.
		assertEquals(3, saveSlot());
		select(0);
		waitState(21, 5000);
		key(LEFT_SOFT);
		waitState(20, 5000);
		// Going on with the left soft key clears the save.
		assertEquals(-1, saveSlot());
	}

	@Test
	public void continueWithoutSave() {
		select(1);
		// Without a save, continue stops at state 16 instead of reaching the hub.
		waitState(16, 5000);
		key(RIGHT_SOFT);
		waitState(2, 5000);
	}

	@Test
	public void continueWithSave() {
		save(3);
		select(1);
		waitState(23, 5000);
	}

	@Test
	public void saveSurvivesRestart() throws Exception {
		save(5);
		restart();
		toMenu(LEFT_SOFT);
		assertEquals(5, saveSlot());
		select(1);
		waitState(23, 5000);
	}

	/** Menu items 4 and 5: text pages 0 and 1 of text.bin, paged with the left soft key, closed with the right. */
	@Test
	public void helpPages() {
		for (int item = 4; item <= 5; item++) {
			select(item);
			waitState(item == 4 ? 9 : 10, 5000);
			frames(2);
			int pages = 0;
			// The page count is capped at 50 so text that never ends fails the test instead of
			// looping forever.
			while (!(Boolean) get(MS, "textEnded") && pages++ < 50)
				key(LEFT_SOFT);
			assertTrue("text never ends", pages < 50);
			key(LEFT_SOFT);
			assertEquals(0, get(MS, "stateTimer"));
			key(RIGHT_SOFT);
			waitState(2, 5000);
		}
	}

	@Test
	public void exitAsksFirst() {
		select(6);
		waitState(28, 5000);
		key(RIGHT_SOFT);
		waitState(2, 5000);
		select(6);
		waitState(28, 5000);
		key(LEFT_SOFT);
		// Confirming exit destroys the MIDlet; stop() in the teardown then skips destroyApp.
		waitFor(() -> !alive(), 5000);
	}

	@Test
	public void pauseAndResume() {
		hide();
		waitState(11, 2000);
		// The pause screen keeps the state it paused from, so it can return to the menu.
		assertEquals(2, get(MS, "savedState"));
		assertFalse(soundOn());
		frames(3);
		// Three more frames show the game stays paused with no key.
		assertEquals(11, state());
		key(RIGHT_SOFT);
		waitState(2, 2000);
		assertTrue(soundOn());
	}

	/** A screen that fails to draw shows its error, and the frame loop goes on painting. */
	@Test
	public void paintErrorIsShownAndFramesGoOn() {
		Object controller = get(MS, "gameController");
		set(MS, "gameController", null); // state 31 draws through it
		set(MS, "state", 31);
		frames(3);
		assertNotNull(get(MS, "errorMessage"));
		set(MS, "gameController", controller);
		set(MS, "state", 2);
		frames(3);
	}
}
