package unnamed;

import static unnamed.Emu.*;

import java.awt.image.BufferedImage;

/** Helpers for tests played inside a mission (LevelTest, HeroTest, EnemyTest). */
final class InLevel {
	/**
	 * Key codes as MicroEmulator delivers them; see Emu.key.
	 */
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
	static final String MS = "unnamed.MainScreen", GW = "unnamed.GameWorld", HERO = "unnamed.Hero";

	/** Boots to the menu with new-game progress and the in-level help page already seen. */
	static void toMenu() throws Exception {
		start();
		BootTest.toMenu(LEFT_SOFT);
		// Fresh progress, and no help page on the first mission (which LevelTest sees open once).
		call(HERO, "resetProgress");
		set(GW, "tutorialSeen", true);
	}

	/** Opens mission i as the mission detail screen does and waits until it runs. */
	static void mission(int i) {
		// Opens the mission directly, skipping the hub screens; loading can take up to 20 s.
		call(MS, "openMission", i);
		waitState(4, 20000);
		frames(2);
	}

	// read as fields: Method.invoke through the MIDlet's class loader fails after 15 calls (reflection inflation)
	static Object world() {
		return get(GW, "instance");
	}

	static Object hero() {
		return actor(0);
	}

	static Object actor(int id) {
		return ((Object[]) get(GW, "actors"))[id];
	}

	/** The first run-time actor of a type, and (if owner != null) of that owner. */
	static Object find(int type, Object owner) {
		for (Object a : (Object[]) get(GW, "actors"))
			if (a != null && (Integer) get(a, "type") == type && (owner == null || get(a, "owner") == owner))
				return a;
		return null;
	}

	static int x(Object a) {
		// Positions are 22.10 fixed point: posX 155648 >> 10 = pixel 152.
		return (Integer) get(a, "posX") >> 10;
	}

	static int y(Object a) {
		return (Integer) get(a, "posY") >> 10;
	}

	static void place(Object a, int px, int py) {
		set(a, "posX", px << 10);
		set(a, "posY", py << 10);
	}

	static int hp() {
		return (Integer) get(hero(), "hp");
	}

	static int hp(Object a) {
		return (Integer) get(a, "hp");
	}

	static boolean[] specFired() {
		return (boolean[]) get(GW, "specFired");
	}

	/** Width of the red health bar of the HUD (60 px at full health). */
	static int hpBar(BufferedImage img) {
		// The bar is one row, y 286, x 0 to 63.
		return count(img, 0xE00000, 0, 286, 64, 287);
	}

	/** Pixels of colour rgb in the rectangle [x0, x1) x [y0, y1) of the screen. */
	static int count(BufferedImage img, int rgb, int x0, int y0, int x1, int y1) {
		int n = 0;
		// Clamped to the 240x320 screen, so rectangles partly off screen count only their visible
		// part.
		for (int y = Math.max(y0, 0); y < Math.min(y1, 320); y++)
			for (int x = Math.max(x0, 0); x < Math.min(x1, 240); x++)
				if ((img.getRGB(x, y) & 0xFFFFFF) == rgb)
					n++;
		return n;
	}

	/** Pixels of colour rgb within r px of actor a on the screen. */
	static int near(BufferedImage img, int rgb, Object a, int r) {
		// Screen position is world position minus camera; the square is 2r px on a side.
		int sx = x(a) - ((Integer) get(MS, "cameraX") >> 10), sy = y(a) - ((Integer) get(MS, "cameraY") >> 10);
		return count(img, rgb, sx - r, sy - r, sx + r, sy + r);
	}
}
