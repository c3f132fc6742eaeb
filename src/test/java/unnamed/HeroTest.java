package unnamed;

import static org.junit.Assert.*;
import static unnamed.Emu.*;
import static unnamed.InLevel.*;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The hero in a mission, played with keys; enemies are moved into place where a job needs them. */
public class HeroTest {
	static final int GREY = 0x404040;

	@BeforeClass
	public static void boot() throws Exception {
		toMenu();
	}

	@AfterClass
	public static void close() throws Exception {
		stop();
	}

	static int ammo() {
		return (Integer) get(hero(), "ammo");
	}

	/** Mission 1: hero at (152, 296) in a 20x20-tile room walled with tiles 0 and 19. */
	@Test
	public void walksWhereKeysSayAndStopsAtWalls() {
		mission(1);
		Object h = hero();
		hold(LEFT, 30);
		// Reached after 30 frames of walking left; the wall stops it, so it moves no further.
		assertEquals(22, x(h)); // wall tile ends at x 16, half the hero's box is 6
		assertEquals(296, y(h));
		hold(DOWN, 5);
		assertEquals(304, y(h)); // bottom wall starts at y 304
		hold(RIGHT, 4);
		assertTrue(x(h) > 40);
		assertEquals(304, y(h));
		int x1 = x(h);
		hold(UP, 4);
		assertTrue(y(h) < 290);
		assertEquals(x1, x(h));
		int y1 = y(h);
		frames(3);
		assertEquals("stands without a key", y1, y(h));
	}

	@Test
	public void shotsHitByScopeChanceAndKillEnemyInAFewShots() {
		mission(1);
		Object e = actor(1);
		place(hero(), 152, 200); // rifleman 1 stands 64 px above, in sight
		int[][] mods = (int[][]) get(HERO, "statMods");
		mods[1][0] = 0; // hit chance 0 %
		for (int i = 0; i < 4; i++) {
			key(FIRE);
			frames(8);
		}
		// Four presses took the ammo count to 116.
		assertEquals(116, ammo());
		assertEquals("every shot missed", 30, hp(e));
		mods[1][0] = 100;
		int shots = 0;
		while (hp(e) > 0 && shots < 5) {
			key(FIRE);
			frames(8);
			if (shots++ == 0)
				assertTrue("hurt", hp(e) < 30);
		}
		assertTrue("dead after " + shots + " shots", hp(e) <= 0 && shots <= 3);
		waitFor(() -> actor(1) == null, 5000);
		// statMods is static and the class boots only once, so the default hit chance is put back
		// for later tests.
		mods[1][0] = 75;
	}

	@Test
	public void grenadeExplodesAndHurtsEnemiesAroundItNotTheHero() {
		mission(1);
		Object e2 = actor(2), e3 = actor(3);
		// Rifleman 1 is moved away, leaving only 2 and 3 near the blast.
		place(actor(1), 300, 40);
		place(e2, 152, 100);
		place(e3, 156, 100);
		place(hero(), 152, 180);
		frames(1);
		key('1');
		waitFor(() -> hp(e2) < 30 && hp(e3) < 30, 3000);
		// A fresh mission gives five grenades, and this throw used one.
		assertEquals(4, get(hero(), "grenades"));
		assertEquals(100, hp());
	}

	/** Each press of the right soft key uses the first ability whose slot is free: slot 0 is the medkit (20 ticks). */
	@Test
	public void specialWorksOnceThenWaitsForItsCooldown() {
		mission(1);
		Object h = hero();
		place(actor(1), 300, 40);
		set(h, "hp", 40);
		key(RIGHT_SOFT);
		assertEquals(100, hp());
		assertTrue(specFired()[0]);
		// The greyed slot fills the square [76, 94) x [298, 316): 18 x 18 = 324 pixels.
		assertEquals("slot greyed in the HUD", 18 * 18, count(frame(), GREY, 76, 298, 94, 316));
		set(h, "hp", 40);
		key(RIGHT_SOFT);
		assertEquals("no second heal during the cooldown", 40, hp());
		waitFor(() -> !specFired()[0], 5000);
		assertEquals(0, count(frame(), GREY, 76, 298, 94, 316));
		key(RIGHT_SOFT);
		assertEquals(100, hp());
	}

	/** Mission 14: the enemy machine gunner at (312, 232) shoots down-left. */
	@Test
	public void enemyFireLowersHudHealthAndAtZeroTheHeroIsDownForGood() {
		mission(14);
		Object h = hero();
		place(h, 270, 280);
		waitFor(() -> {
			int v = hp();
			// The bar is hp * 60 / 100 px, rounded down; for example hp 94 gives 5640 / 100 = 56.
			return v < 100 && hpBar(shot) == v * 60 / 100;
		}, 10000);
		waitFor(() -> hp() == 0, 20000);
		assertEquals(32, get(h, "mode"));
		assertEquals(4, get(world(), "state"));
		assertEquals(0, hpBar(frame()));
		int x0 = x(h);
		hold(LEFT, 3);
		key('1');
		assertEquals("no control while down", x0, x(h));
		assertEquals(5, get(h, "grenades"));
		waitState(6, 10000); // game over
	}

	@Test
	public void armourCutsDamageAndImmunityOrOwnBlastsDoNone() {
		mission(0); // no enemies
		Object h = hero();
		call(h, "onHit", 6, null, -1);
		// Six damage with no armour costs 6.
		assertEquals(94, hp());
		set(HERO, "hasVest", true);
		set(HERO, "hasHelmet", true);
		set(HERO, "hasSuit", true);
		call(h, "onHit", 6, null, -1);
		// With vest, helmet and suit, 6 damage costs only 2.
		assertEquals(92, hp());
		set(HERO, "hasVest", false);
		set(HERO, "hasHelmet", false);
		set(HERO, "hasSuit", false);
		// The 0x08000000 bit in the damage marks a blast of the hero's own.
		call(h, "onHit", 40 | 0x08000000, null, -1); // the hero's own grenade
		assertEquals(92, hp());
		specFired()[1] = true; // immunity
		frames(2);
		call(h, "onHit", 6, null, -1);
		assertEquals(92, hp());
		specFired()[1] = false;
	}
}
