package unnamed;

import static org.junit.Assert.*;
import static unnamed.Emu.*;
import static unnamed.InLevel.*;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Enemies in a mission: alert, fire by type, guns and tanks, hit, death and reward. */
public class EnemyTest {
	/**
	 * Colours are 24-bit RGB, since count() drops the alpha byte.
	 */
	static final int ALERT = 0xFFA500, TRACER = 0xFFFF80, COIN_ICON = 0x87CEFA;

	@BeforeClass
	public static void boot() throws Exception {
		// One boot serves the whole class; each test opens its mission again.
		toMenu();
		((int[][]) get(HERO, "statMods"))[1][0] = 100; // best scope: every hero shot hits
	}

	@AfterClass
	public static void close() throws Exception {
		stop();
	}

	static int state(Object e) {
		return (Integer) get(e, "state");
	}

	/** Mission 1: rifleman 1 at (152, 136), the hero put 64 px below it. */
	@Test
	public void riflemanAlertsShootsFlinchesDiesAndPays() {
		mission(1);
		Object h = hero(), e = actor(1);
		set(e, "facing", 0); // looking down at the hero
		set(e, "recoil", 100); // and not turning round for a while
		place(h, 152, 200);
		waitFor(() -> (Boolean) get(e, "alerted"), 3000);
		// Reads shot, the latest frame, without waiting for a paint, so the loop polls it.
		waitFor(() -> near(shot, ALERT, e, 40) > 100, 3000); // the "!" over its head
		waitFor(() -> state(e) == 19, 5000);
		waitFor(() -> count(shot, TRACER, 0, 0, 240, 280) > 20, 3000);
		key(FIRE);
		waitFor(() -> state(e) == 29, 2000); // flinches
		// A rifleman starts at 30 hp, so one hero hit takes 10.
		assertEquals(20, hp(e));
		waitFor(() -> state(e) != 29, 3000);
		int gold = (Integer) get(HERO, "gold"), kills = (Integer) get(h, "killCount");
		while (hp(e) > 0) {
			key(FIRE);
			frames(8);
		}
		waitFor(() -> state(e) == 32, 3000); // dying
		assertTrue(near(frame(), COIN_ICON, h, 60) > 100); // "+5"
		assertEquals(gold + 5, get(HERO, "gold"));
		assertEquals("\u91d1\u94b1\u52a05", get(world(), "message"));
		assertEquals(kills + 1, get(h, "killCount"));
		waitFor(() -> actor(1) == null, 3000); // drops out for good
		// Once the rifleman has died, entry 1 of the record state holds 2.
		assertEquals(2, ((byte[]) get(GW, "recordState"))[1]);
	}

	/** Mission 14: rocket soldier 1, grenadier 2. */
	@Test
	public void rocketSoldierFiresRocketsAndGrenadierThrowsGrenades() {
		mission(14);
		Object h = hero(), rs = actor(1), gr = actor(2);
		set(rs, "facing", 0);
		place(h, 168, 360); // 32 px below the rocket soldier
		// Type 6 actors are the rockets this soldier owns; type 7 are grenades.
		waitFor(() -> find(6, rs) != null, 8000);
		waitFor(() -> hp() < 100, 3000);
		// With the rocket soldier released and hp back at 100, any damage after this comes from
		// the grenadier.
		call(world(), "releaseActor", 1);
		set(h, "hp", 100);
		place(gr, 168, 280);
		set(gr, "facing", 0);
		waitFor(() -> find(7, gr) != null, 8000);
		assertNull("no rockets from a grenadier", find(6, gr));
		waitFor(() -> hp() < 100, 3000);
	}

	/** Mission 14: machine gun 6 at (312, 232) aiming down-left, its gunner 7 beside it. */
	@Test
	public void gunnerMansFreeGunAndKeepsFiringWhileTheHeroMoves() {
		mission(14);
		Object h = hero(), gun = actor(6), gunner = actor(7);
		place(gunner, 280, 232);
		set(gunner, "state", 0);
		waitFor(() -> state(gunner) != 24, 2000);
		// The gunner walks to the gun and mans it (state 24, gun hold mode 2).
		waitFor(() -> state(gunner) == 24 && (Integer) get(gun, "holdMode") == 2, 5000);
		place(h, 270, 280);
		waitFor(() -> (Integer) get(gun, "state") == 5 && hp() < 100, 20000); // an idle gunner turns at random every 40 ticks until it sees the hero
		waitFor(() -> count(shot, TRACER, 0, 0, 240, 280) > 20, 3000);
		hold(RIGHT, 7); // to just below the gun
		// Seven frames of walking right take the hero past x 300, under the gun at 312.
		assertTrue(x(h) > 300);
		set(h, "hp", 100);
		waitFor(() -> hp() < 90, 3000);
		// The gun's aim follows the hero to straight below.
		assertEquals(0, get(gun, "aim"));
	}

	/** Mission 3: the script puts the hero on machine gun 1 at (152, 248). */
	@Test
	public void heroUsesGunAndTank() {
		mission(3);
		Object h = hero(), gun = actor(1), e = actor(4);
		waitFor(() -> get(h, "arm") == gun, 5000);
		keys(UP, UP);
		assertEquals(4, get(gun, "aim"));
		set(e, "mode", 0);
		set(e, "speedX", 0);
		place(e, 152, 180);
		// 25 frames give about 12 hits, 48 damage in all.
		hold(FIRE, 25); // 4 damage a hit, every other frame
		assertTrue(hp(e) <= 0);
		// Key 7 gets off the gun, and a second press gets back on.
		key('7');
		assertNull(get(h, "arm"));
		key('7');
		assertSame(gun, get(h, "arm"));

		keys(RIGHT_SOFT, RIGHT_SOFT, RIGHT_SOFT); // medkit, immunity, tank
		Object tank = get(h, "arm");
		assertEquals(4, get(tank, "type"));
		int x0 = x(tank);
		hold(LEFT, 4);
		// Four frames carry the tank more than 12 px, and the hero rides at its x.
		assertTrue(x(tank) < x0 - 12);
		assertEquals(x(tank), x(h));
		hold(LEFT, 30);
		int x1 = x(tank);
		hold(LEFT, 3);
		// Thirty more frames reach the wall, after which the tank no longer moves.
		assertEquals("stopped by a wall", x1, x(tank));
		for (int i = 0; i < 2; i++) {
			waitFor(() -> find(6, tank) == null, 5000);
			frames(20); // reload
			key(FIRE);
			waitFor(() -> find(6, tank) != null, 3000);
		}
		call(tank, "onHit", 100, null, 0); // blown up
		waitFor(() -> get(h, "arm") == null && (Integer) get(h, "mode") == 0, 2000);
		int hx = x(h);
		hold(RIGHT, 3);
		assertTrue(x(h) > hx);
	}

	/** Mission 1 (map 0, wall column 19 at x 304..319): every box reaching into the wall is not free, wherever its left edge lies. */
	@Test
	public void wallUnderTheFarEdgeStopsAWalk() {
		mission(1);
		Object e = actor(1);
		int right = (Integer) get(e, "boxRight");
		// isPathFree takes the box centre in 22.10 fixed point; py puts the box's vertical middle
		// at y 160.
		int py = 160 - ((Integer) get(e, "boxTop") + (Integer) get(e, "boxBottom")) / 2;
		for (int edge = 290; edge < 320; edge++)
			assertEquals("right edge " + edge, edge <= 304, call(e, "isPathFree", (edge - right) << 10, py << 10));
	}

	/** A spawn record with a mode and target but no hidden flag (9 bytes) loads. */
	@Test
	public void shortEnemyRecordLoads() {
		mission(1);
		Object e = actor(1);
		// (byte) 200 is -56 in Java, so x 200 shows the coordinate byte is read unsigned.
		call(e, "loadFromBytes", new byte[] { 1, (byte) 200, 0, 100, 0, 0, 0, 0, 0 });
		assertEquals(200, x(e));
		assertTrue((Boolean) get(e, "ready"));
	}
}
