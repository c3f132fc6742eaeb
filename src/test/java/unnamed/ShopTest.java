package unnamed;

import static org.junit.Assert.*;
import static unnamed.BootTest.*;
import static unnamed.Emu.*;
import static unnamed.HubTest.*;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Test;

/** The weapon shop (state 26), played with keys; what is bought is saved and read back. */
public class ShopTest {
	static final String GD = "unnamed.GameData", PR = "unnamed.Projectile";
	static final String BOUGHT = "\u8d2d\u4e70\u6210\u529f", POOR = "\u91d1\u94b1\u4e0d\u8db3", RANKED = "\u8d2d\u4e70\u6b64\u6b66\u5668\u9700\u8981\u66f4\u9ad8\u7684\u519b\u9636",
			LEVEL = "\u6b66\u5668\u7b49\u7ea7\u4e0d\u591f", OWNED = "\u5df2\u8d2d\u4e70";
	/** What each shop type 0..21 changes (MainScreen.getItemSlot, applyReward). */
	static final String[] CHANGES = { "medkits", "rifleLevel", "healLevel healAmount", "range", "bulletLevel bulletDamage", "medkits", "hasSuit",
			"rifleLevel", "pistolLevel", "bulletLevel bulletDamage", "healLevel healAmount", "grenadeLevel", "scopeLevel hit", "hasRadio",
			"healLevel healAmount", "medkits", "rifleLevel", "scopeLevel hit", "bulletLevel bulletDamage", "hasVest", "hasHelmet", "scopeLevel hit" };

	/** Boots and continues a save with training done and this gold and rank into the hub, then opens the shop. */
	static void toShop(int gold, int rank) throws Exception {
		start();
		toMenu(LEFT_SOFT);
		set(HERO, "gold", gold);
		set(HERO, "rank", rank);
		won(0, 5);
		save(0);
		select(1);
		waitState(23, 5000);
		place(2);
		key(FIRE);
		waitState(26, 3000);
	}

	@After
	public void close() throws Exception {
		stop();
	}

	static int[] row(int i) {
		return ((int[][]) get(GD, "shopData"))[i];
	}

	/** Moves the cursor to row i; the page follows it, six rows a page. */
	static void item(int i) {
		while (num("itemCursor") < i)
			key(DOWN);
		while (num("itemCursor") > i)
			key(UP);
		assertEquals(i, num("itemCursor"));
		// Six rows a page: row 8 is on page 1.
		assertEquals(i / 6, num("pageIndex"));
	}

	/** Asks to buy row i and answers yes; returns the message the shop gave. */
	static String buy(int i) {
		item(i);
		key(FIRE);
		// The first FIRE asks (buyState 1), and the second answers yes.
		assertEquals(1, num("buyState"));
		key(FIRE);
		waitFor(() -> (Boolean) get(MS, "messageVisible"), 3000);
		String m = (String) get(MS, "messageText");
		key(FIRE);
		waitFor(() -> !(Boolean) get(MS, "messageVisible"), 3000);
		assertEquals(0, num("buyState"));
		return m;
	}

	static int flag(String cls, String f) {
		Object v = get(cls, f);
		// Booleans become 0 and 1 so that both kinds of field compare in one map.
		return v instanceof Boolean ? ((Boolean) v ? 1 : 0) : (Integer) v;
	}

	/** Everything the shop can change, as the game holds it. */
	static Map<String, Integer> owned() {
		Map<String, Integer> m = new LinkedHashMap<>();
		for (String f : "medkits rifleLevel pistolLevel grenadeLevel scopeLevel bulletLevel bulletDamage hasVest hasHelmet hasSuit hasRadio hasBoots gold rank"
				.split(" "))
			m.put(f, flag(HERO, f));
		m.put("hit", ((int[][]) get(HERO, "statMods"))[1][0]);
		m.put("healLevel", flag(PR, "healLevel"));
		m.put("healAmount", flag(PR, "healAmount"));
		m.put("range", flag("unnamed.Actor", "DEFAULT_RANGE"));
		return m;
	}

	static void leaveAndContinue() throws Exception {
		key(RIGHT_SOFT);
		waitState(23, 3000);
		restart();
		toMenu(LEFT_SOFT);
		select(1);
		waitState(23, 5000);
	}

	@Test
	public void buyAndRefuseThenRestart() throws Exception {
		toShop(500, 0);
		// 22 rows at six a page make 4 pages.
		assertEquals(4, num("pageCount"));
		assertEquals(BOUGHT, buy(0));
		assertEquals(400, get(HERO, "gold"));
		assertEquals(1, get(HERO, "medkits"));
		// Refused at rank 0, with no gold taken.
		assertEquals(RANKED, buy(8));
		assertEquals(BOUGHT, buy(5));
		assertEquals(1, get(HERO, "rifleLevel"));
		assertEquals(POOR, buy(2));
		assertEquals(0, get(HERO, "bulletLevel"));
		// 500 - 100 for row 0 - 300 for row 5 leaves 100, too little for row 2.
		assertEquals(100, get(HERO, "gold"));
		leaveAndContinue();
		assertEquals(1, get(HERO, "medkits"));
		assertEquals(1, get(HERO, "rifleLevel"));
		assertEquals(100, get(HERO, "gold"));
	}

	/** Every row, bought in order at the top rank, applies its own item at its level and takes its cost; all of it is saved. */
	@Test
	public void everyItemAppliesAndIsSaved() throws Exception {
		toShop(20000, 4);
		int[][] upgrades = (int[][]) get(GD, "upgrades");
		int rows = ((int[][]) get(GD, "shopData")).length;
		for (int i = 0; i < rows; i++) {
			Map<String, Integer> before = owned();
			assertEquals("row " + i, BOUGHT, buy(i));
			Map<String, Integer> after = owned();
			String changed = "";
			for (String k : after.keySet())
				if (!after.get(k).equals(before.get(k)) && !k.equals("gold"))
					changed += (changed.isEmpty() ? "" : " ") + k;
			assertEquals("row " + i, CHANGES[row(i)[0]], changed);
			assertEquals("row " + i, before.get("gold") - row(i)[1], (int) after.get("gold"));
			String level = changed.split(" ")[0];
			// A level, medkit count or heal level goes up by exactly one per purchase.
			if (level.endsWith("Level") || level.equals("medkits") || level.equals("healLevel"))
				assertEquals("row " + i, before.get(level) + 1, (int) after.get(level));
		}
		Map<String, Integer> all = owned();
		// After every row is bought, the stats equal the last column of upgrade rows 5, 6 and 7.
		assertEquals(300, (int) all.get("range"));
		assertEquals(upgrades[5][3], (int) all.get("hit"));
		assertEquals(upgrades[6][3], (int) all.get("bulletDamage"));
		assertEquals(upgrades[7][3], (int) all.get("healAmount"));
		leaveAndContinue();
		// The whole map must be the same after a restart, so every changed field was saved.
		assertEquals(all, owned());
	}

	/** The shop's other refusals and the "no" answer. */
	@Test
	public void refusals() throws Exception {
		toShop(5000, 1);
		// Refused for too low a weapon level. A row already owned is then refused on a second
		// purchase.
		assertEquals(LEVEL, buy(10));
		assertEquals(BOUGHT, buy(4));
		assertEquals(OWNED, buy(4));
		assertEquals(BOUGHT, buy(0));
		assertEquals(OWNED, buy(0));
		assertEquals(BOUGHT, buy(8));
		assertEquals(OWNED, buy(8));
		int gold = (Integer) get(HERO, "gold");
		item(10);
		key(FIRE);
		assertEquals(1, num("buyState"));
		// Right soft at the question answers no: the shop stays open and nothing is spent.
		key(RIGHT_SOFT);
		assertEquals(0, num("buyState"));
		assertEquals(26, state());
		assertEquals(gold, get(HERO, "gold"));
		assertEquals(1, get(HERO, "medkits"));
	}
}
