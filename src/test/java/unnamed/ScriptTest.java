package unnamed;

import static org.junit.Assert.*;
import static unnamed.BootTest.*;
import static unnamed.Emu.*;

import java.awt.image.BufferedImage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Level scripts (ScriptRunner, CommandTokenizer) run by the world: the new-game intro and the training scripts. */
public class ScriptTest {
	/**
	 * ZERO is the key code of '0', which the training script asks for as the roll.
	 */
	static final int LEFT = -3, ZERO = 48;
	static final String GW = "unnamed.GameWorld", SR = "unnamed.ScriptRunner";

	@Before
	public void boot() throws Exception {
		start();
		toMenu(LEFT_SOFT);
	}

	@After
	public void close() throws Exception {
		stop();
	}

	static Object world() {
		return get(GW, "instance");
	}

	/** The bound actor of an id, without binding it. */
	static Object actor(int id) {
		return ((Object[]) get(GW, "actors"))[id];
	}

	static int px(Object a, String f) {
		// Positions are fixed point with 10 fraction bits. For example, 16384 >> 10 is pixel 16.
		return (Integer) get(a, f) >> 10;
	}

	static int num(Object target, String f) {
		return ((Number) get(target, f)).intValue();
	}

	static String[] script() {
		return (String[]) get(get(get(SR, "instance"), "reader"), "lines");
	}

	static int pos() {
		return num(get(get(SR, "instance"), "reader"), "position");
	}

	static boolean atLine(String prefix) {
		String l = script()[pos()];
		return l != null && l.startsWith(prefix);
	}

	/** The text of the script's last show command before the current line. */
	static String lastShown() {
		String[] lines = script();
		int i = pos();
		// A show line must come before the current line. Otherwise the index runs below 0.
		while (!lines[--i].startsWith("show"))
			;
		// The text is the fourth whitespace field: "show 0 0 A" gives "A".
		return lines[i].split("\\s+")[3];
	}

	/** Walks the hero with the arrow keys onto actor id, first along y, then along x. */
	static void walkTo(int id) {
		Object h = actor(0), t = actor(id);
		for (String f : new String[] { "posY", "posX" }) {
			int d = px(t, f) - px(h, f);
			// Within 8 pixels counts as arrived, so an axis that is already that close is skipped.
			if (Math.abs(d) < 8)
				continue;
			int code = f.equals("posY") ? (d < 0 ? UP : DOWN) : (d < 0 ? LEFT : InLevel.RIGHT);
			display().keyPressed(code);
			waitFor(() -> Math.abs(px(t, f) - px(h, f)) < 8, 20000);
			display().keyReleased(code);
			// One frame lets the release take effect before the other axis's key is pressed.
			frames(1);
		}
	}

	/** From the menu with a save: continue, the training list, mission 1 + downs, its detail, play; the first help page is closed. */
	static void enterMission(int downs) {
		select(1);
		waitState(23, 5000);
		key(FIRE);
		waitState(24, 3000);
		for (int i = 0; i < downs; i++)
			key(DOWN);
		key(FIRE);
		waitState(30, 3000);
		key(FIRE);
		waitState(10, 30000);
		key(RIGHT_SOFT);
		waitState(4, 3000);
	}

	/** Does what training mission 1's script asks: two walks to markers and a roll; with check, that it shows its text and waits. */
	static void playTraining(boolean check) {
		String[] steps = { "key_study 1", "key_study 2", "roll_end" };
		for (int i = 0; i < 3; i++) {
			String step = steps[i];
			waitFor(() -> atLine(step), 20000);
			if (check) {
				assertEquals(lastShown(), get(world(), "caption"));
				// The caption is drawn in the top 20 rows.
				assertTrue("caption not drawn", brightPixels(frame(), 0, 20) > 20);
				frames(15);
				// After 15 frames on the same line, the script is shown to wait for the player's
				// action.
				assertTrue("script went on without the player", atLine(step));
			}
			if (i < 2)
				walkTo(i + 1);
			else
				key(ZERO);
		}
	}

	static int brightPixels(BufferedImage img, int y0, int y1) {
		int n = 0;
		for (int y = y0; y < y1; y++)
			for (int x = 0; x < 240; x++)
				if ((img.getRGB(x, y) & 0xC0C0C0) == 0xC0C0C0)
					n++;
		return n;
	}

	@Test
	public void newGamePlaysIntroThenOpensTraining() throws Exception {
		select(0);
		waitState(18, 30000);
		assertEquals(56, get(GW, "levelId"));
		waitFor(() -> num(MS, "cutsceneStage") == 4, 30000);
		Object hero = actor(0);
		int x = num(hero, "posX"), y = num(hero, "posY");
		hold(LEFT, 5);
		key(FIRE);
		// The intro's fourth stage must ignore movement and fire keys.
		assertEquals("the player moved the hero in the intro", x, num(hero, "posX"));
		assertEquals(y, num(hero, "posY"));
		waitFor(() -> num(MS, "cutsceneStage") >= 5, 30000);
		assertTrue(atLine("over"));
		assertEquals(lastShown(), get(world(), "caption"));
		assertEquals(18, state());
		// The training level opens either on its help page (state 10) or straight into play (state
		// 4).
		waitFor(() -> num(GW, "levelId") == 0 && (state() == 4 || state() == 10), 30000);
		png("intro_end");
	}

	@Test
	public void trainingScriptTeachesKeysAndPasses() {
		save(0);
		enterMission(0);
		assertEquals(0, get(GW, "levelId"));
		playTraining(true);
		waitFor(() -> atLine("passLevel"), 20000);
		waitState(13, 10000);
	}

	/** Opens the intro level (hero 0, riflemen 1 and 2, tank 3) with the in-level help page already seen. */
	static void openIntro() {
		set(GW, "tutorialSeen", true);
		call(MS, "openMission", 56);
		waitState(4, 30000);
		frames(3);
	}

	/** Runs these lines in place of script 0. */
	static void runScript(String... lines) {
		((String[]) get(SR, "scriptCache"))[0] = String.join("\r\n", lines);
		call(call(SR, "getInstance"), "runScript", 0);
	}

	/** A small script in the intro level sends each command to its target. */
	@Test
	public void everyCommandReachesItsTarget() {
		openIntro();
		Object w = world(), hero = actor(0), r1 = actor(1), r2 = actor(2), tank = actor(3);
		set(r2, "ready", false);
		runScript("active 2", "walk 1 6 8", "walk_end 1", "time 30", "show 0 0 A",
				"fire 2 2", "pause 10", "wait 2 1", "pause 10", "dead 2 0", "disactive 1", "mov_camera 10 10", "pause 10",
				"mov_camera_force 3", "pause 10", "reset_camera_force", "air_bomb 1 10 8", "pause 10", "tank_fire 3", "pause 10",
				"throw 3", "throw_end", "show 0 0 B", "passLevel");
		waitFor(() -> (Boolean) get(r2, "ready"), 5000);
		waitFor(() -> "A".equals(get(w, "caption")), 20000);
		// Walk targets are 16-pixel tiles: pixel x 96..111 is tile 6.
		assertEquals(6, px(r1, "posX") / 16);
		assertEquals(8, px(r1, "posY") / 16);
		assertTrue(num(w, "timer") > 0);
		waitFor(() -> num(r2, "state") == 19, 5000);
		waitFor(() -> num(r2, "state") == 0 && num(r2, "facing") == 1, 5000);
		waitFor(() -> actor(2) == null || num(r2, "state") >= 29, 5000);
		waitFor(() -> actor(1) == null && num(MS, "cameraMode") == 0, 5000);
		// Tile 10 is pixel 160. Minus 120, half the 240-pixel width, is 40, so targetX is 40 << 10
		// = 40960.
		assertEquals((160 - 120) << 10, get(MS, "targetX"));
		waitFor(() -> num(MS, "cameraMode") == 2, 5000);
		waitFor(() -> num(MS, "cameraMode") == 1 && get(MS, "cameraTarget") == hero, 5000);
		waitFor(() -> {
			for (Object a : (Object[]) get(GW, "actors"))
				if (a != null && num(a, "type") == 26 && (Boolean) get(a, "active"))
					return true;
			return false;
		}, 5000);
		waitFor(() -> num(tank, "state") == 5, 5000);
		waitFor(() -> get(hero, "arm") == tank, 5000);
		frames(10);
		assertTrue(atLine("throw_end"));
		set(hero, "arm", null);
		waitFor(() -> (Boolean) get(w, "won"), 5000);
		assertEquals("B", get(w, "caption"));
		assertNull(get(MS, "errorMessage"));
	}

	/** A walk to the tile the actor stands on ends at once: it stays there and stops walking. */
	@Test
	public void walkToOwnTileEndsWhereItStands() {
		openIntro();
		Object r1 = actor(1);
		int x = px(r1, "posX"), y = px(r1, "posY");
		// Targets the tile under the actor: its pixel position divided by 16.
		runScript("walk 1 " + x / 16 + " " + y / 16, "walk_end 1", "show 0 0 A");
		waitFor(() -> "A".equals(get(world(), "caption")), 5000);
		frames(10);
		assertEquals(x, px(r1, "posX"));
		assertNotEquals(3, num(r1, "state"));
	}
}
