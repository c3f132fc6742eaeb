/*
 * Drives the base hub and its mission screens with key presses in the emulator, checking which
 * entries are opened or refused. Each test boots with a fresh record store and continues a level-0
 * save into the hub (state 23). The helpers read MainScreen fields through Emu's reflection and
 * mark missions won by setting bits in GameWorld's live unlockBits array, so the game sees each
 * change at once. refused() checks a gate by its message text and checks that the screen state
 * does not change.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.BootTest.*;
import static unnamed.Emu.*;

import java.awt.image.BufferedImage;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The base hub (state 23), mission categories (25), mission lists (24/29) and detail (30), played with keys. */
public class HubTest {
	/**
	 * 42 is the character code of '*', which key() accepts like any other key code.
	 */
	static final int STAR = 42;
	static final String HERO = "unnamed.Hero", GW = "unnamed.GameWorld";
	static final String TRAINING_OPEN = "\u8bad\u7ec3\u573a\u4efb\u52a1\u8fd8\u672a\u5b8c\u6210", EARLIER = "\u5148\u505a\u5b8c\u4e4b\u524d\u7684\u4efb\u52a1\u5427\uff01",
			RANK = "\u519b\u9636\u4e0d\u8db3\uff01", NO_RANK = "\u519b\u9636\u4e0d\u8db3\uff0c\u518d\u53bb\u8bad\u7ec3\u4e00\u4e0b\u5427\uff01", LOCKED = "\u8fd8\u662f\u5148\u5b8c\u6210\u4e4b\u524d\u7684\u4efb\u52a1\u5427\uff01";

	/** Boots and continues a save into the hub, as a player with a save does. */
	@Before
	public void toHub() throws Exception {
		// A fresh store means no save exists until save(0) writes one, and with a save Continue
		// leads to the hub, not to state 16.
		start();
		toMenu(LEFT_SOFT);
		save(0);
		select(1);
		waitState(23, 5000);
	}

	@After
	public void close() throws Exception {
		stop();
	}

	static int num(String field) {
		return (Integer) get(MS, field);
	}

	/** Fires and expects the screen to answer with this message, then dismisses it. */
	static void refused(String message) {
		// The state is taken before firing so the test can check that a refusal leaves the screen
		// where it was.
		int s = state();
		key(FIRE);
		waitFor(() -> (Boolean) get(MS, "messageVisible"), 3000);
		assertEquals(message, get(MS, "messageText"));
		key(FIRE);
		waitFor(() -> !(Boolean) get(MS, "messageVisible"), 3000);
		assertEquals(s, state());
	}

	/** Missions from..to-1 won, as GameWorld marks them. */
	static void won(int from, int to) {
		// Mission i is bit i&7 of byte i>>3: for example, mission 13 is bit 5 of byte 1.
		byte[] bits = (byte[]) get(GW, "unlockBits");
		for (int i = from; i < to; i++)
			bits[i >> 3] |= 1 << (i & 7);
	}

	static void place(int i) {
		// This only moves down, so reaching a lower index relies on the cursor wrapping past the
		// last place, as the loop at 854 checks.
		while (num("menuCursor") != i)
			key(DOWN);
	}

	static int[] pixels(BufferedImage img, int y0, int y1) {
		// Reads rows y0 to y1-1 across the full 240 px width, in row order.
		return img.getRGB(0, y0, 240, y1 - y0, null, 0, 240);
	}

	/** Opens category c (cursor moved with keys) and expects its mission list missions [from, to). */
	static void category(int c, int from, int to) {
		// Category 5 is reached from 4 the same way; RIGHT_SOFT returns from the list to the
		// categories (25).
		while (num("selectedMission") != c)
			key(DOWN);
		key(FIRE);
		waitState(24, 3000);
		assertEquals(from, num("missionStart"));
		assertEquals(to, num("missionEnd"));
		assertEquals(from, num("missionCursor"));
		key(RIGHT_SOFT);
		waitState(25, 3000);
	}

	@Test
	public void hubAndMissionGates() throws Exception {
		// Stores the text band (rows 218..292) for each of the five places, so neighbouring places
		// can be checked for different text.
		int[][] texts = new int[5][];
		for (int i = 0; i < 5; i++) {
			assertEquals(i, num("menuCursor"));
			texts[i] = pixels(frame(), 218, 293);
			key(DOWN);
		}
		assertEquals(0, num("menuCursor"));
		for (int i = 1; i < 5; i++)
			assertFalse("place " + i + " shows the text of " + (i - 1), Arrays.equals(texts[i], texts[i - 1]));

		// With nothing won, places 1 and 2 refuse with the training message and place 3 with the
		// rank message.
		place(1);
		refused(TRAINING_OPEN);
		place(2);
		refused(TRAINING_OPEN);
		place(3);
		refused(NO_RANK);
		won(0, 5);
		place(1);
		key(FIRE);
		waitState(25, 3000);
		assertEquals(1, num("selectedMission"));
		key(FIRE);
		waitState(24, 3000);
		assertEquals(5, num("missionStart"));
		assertEquals(10, num("missionEnd"));
		// Mission 6 is locked because mission 5, the one before it, is not yet won.
		key(DOWN);
		assertEquals(6, num("missionCursor"));
		refused(LOCKED);
		key(UP);
		key(FIRE);
		waitState(30, 3000);
		short[] mission = ((short[][]) get("unnamed.GameData", "missionData"))[num("missionCursor")];
		assertEquals(30, mission[3]);
		assertEquals(200, mission[4]);
		key(RIGHT_SOFT);
		waitState(29, 3000);
		key(RIGHT_SOFT);
		waitState(25, 3000);

		// Category 2 first refuses for earlier missions, then, after 5..9 are won, for rank, and
		// finally opens at rank 1.
		key(DOWN);
		assertEquals(2, num("selectedMission"));
		refused(EARLIER);
		won(5, 10);
		refused(RANK);
		set(HERO, "rank", 1);
		key(FIRE);
		waitState(24, 3000);
		// Starting at 10, pressing DOWN itemsPerPage times lands on 10+rows, the first entry of
		// page 1.
		int rows = num("itemsPerPage");
		assertEquals(2, num("pageCount"));
		for (int i = 0; i < rows; i++)
			key(DOWN);
		assertEquals(1, num("pageIndex"));
		assertEquals(10 + rows, num("missionCursor"));
		key(UP);
		assertEquals(0, num("pageIndex"));
		key(RIGHT_SOFT);
		waitState(25, 3000);
		won(10, 49);
		set(HERO, "rank", 4);
		category(3, 20, 30);
		category(4, 30, 40);
		category(5, 40, 49);
		key(RIGHT_SOFT);
		waitState(23, 3000);

		place(3);
		key(FIRE);
		waitState(24, 3000);
		assertEquals(49, num("missionStart"));
		key(RIGHT_SOFT);
		waitState(23, 3000);
		place(2);
		key(FIRE);
		waitState(26, 3000);
		key(RIGHT_SOFT);
		waitState(23, 3000);

		// Each '*' press flips hardMode; gold is expected to be 100000 with it on and 10000 with
		// it off.
		key(STAR);
		assertTrue((Boolean) get(MS, "hardMode"));
		assertEquals(100000, get(HERO, "gold"));
		key(FIRE);
		key(STAR);
		assertFalse((Boolean) get(MS, "hardMode"));
		assertEquals(10000, get(HERO, "gold"));
		key(FIRE);
		place(4);
		key(FIRE);
		waitState(2, 3000);
	}

	/** Category gates at their edges: every earlier category must be done, rank category-1; special training's own order. */
	@Test
	public void gateEdges() {
		set(HERO, "rank", 1);
		// Rank alone does not open place 3 before training; once every mission is won, rank 0
		// still gets NO_RANK.
		place(3);
		refused(TRAINING_OPEN);
		won(0, 49);
		set(HERO, "rank", 0);
		refused(NO_RANK);
		place(1);
		key(FIRE);
		waitState(25, 3000);
		// UP from category 1 wraps to category 5.
		key(UP);
		assertEquals(5, num("selectedMission"));
		((byte[]) get(GW, "unlockBits"))[1] &= ~(1 << 7);
		// Mission 15's bit was cleared just above, so categories 3..5 refuse with EARLIER even at
		// rank 4.
		for (int c = 3; c <= 5; c++) {
			while (num("selectedMission") != c)
				key(DOWN);
			set(HERO, "rank", 4);
			refused(EARLIER);
		}
		won(15, 16);
		// Each category c refuses at rank c-2 and opens at rank c-1, listing [10c-10, 10c); for c
		// = 5 the list ends at 49.
		for (int c = 3; c <= 5; c++) {
			while (num("selectedMission") != c)
				key(DOWN);
			set(HERO, "rank", c - 2);
			refused(RANK);
			set(HERO, "rank", c - 1);
			category(c, 10 * c - 10, c == 5 ? 49 : 10 * c);
		}
		key(DOWN);
		assertEquals(1, num("selectedMission"));
		key(FIRE);
		waitState(24, 3000);
		// In the list 5..9 the cursor stops at both ends: six DOWNs end on 9 and six UPs end on 5.
		for (int i = 0; i < 6; i++)
			key(DOWN);
		assertEquals(9, num("missionCursor"));
		for (int i = 0; i < 6; i++)
			key(UP);
		assertEquals(5, num("missionCursor"));
		key(RIGHT_SOFT);
		waitState(25, 3000);
		key(RIGHT_SOFT);
		waitState(23, 3000);

		set(HERO, "rank", 1);
		place(3);
		key(FIRE);
		waitState(24, 3000);
		// Two DOWNs from 49 reach 51, which is locked; back on 50, firing twice opens the detail
		// screen and then starts the mission (state 3).
		keys(DOWN, DOWN);
		refused(LOCKED);
		key(UP);
		key(FIRE);
		waitState(30, 3000);
		key(FIRE);
		waitState(3, 3000);
		assertEquals(50, num("selectedIndex"));
	}
}
