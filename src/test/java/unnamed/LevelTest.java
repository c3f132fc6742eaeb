package unnamed;

import static org.junit.Assert.*;
import static unnamed.Emu.*;
import static unnamed.InLevel.*;

import java.awt.image.BufferedImage;

import org.junit.After;
import org.junit.Test;

/** From the base hub into a training mission, which loads, shows itself and runs. */
public class LevelTest {
	static final int FLOOR = 0xC2B280, HERO = 0x2E8B57, RIFLEMAN = 0xC03030, PICKUP = 0x00CED1;

	@After
	public void close() throws Exception {
		stop();
	}

	static int cameraX() {
		return (Integer) get(MS, "cameraX") >> 10;
	}

	@Test
	public void hubTrainingGroundMissionLoadsShowsAndRuns() throws Exception {
		start();
		BootTest.toMenu(LEFT_SOFT);
		((byte[]) get(GW, "unlockBits"))[0] = 1; // training one done: training two is open
		BootTest.save(0);
		BootTest.select(1); // continue
		waitState(23, 5000);
		assertEquals(0, get(MS, "menuCursor")); // training ground
		key(FIRE);
		waitState(24, 5000);
		key(DOWN);
		assertEquals(1, get(MS, "missionCursor"));
		key(FIRE);
		waitState(30, 5000);
		key(FIRE);
		waitState(3, 5000);
		// State 3 loads the mission, and state 4 is the running mission.
		waitState(4, 20000);
		// the first mission played opens the help page once; closing it goes back into the level
		waitState(10, 3000);
		key(RIGHT_SOFT);
		waitState(4, 5000);
		assertEquals(1, get(GW, "levelId"));

		frames(10); // the start banner (pinned over the screen centre) has gone
		BufferedImage img = frame();
		// More than 20000 of the 240 x 280 = 67200 map pixels are floor.
		assertTrue("map", count(img, FLOOR, 0, 0, 240, 280) > 20000);
		assertTrue("hero", near(img, HERO, hero(), 10) > 100);
		assertTrue("enemy", near(img, RIFLEMAN, actor(1), 10) > 50);
		assertTrue("pickup", count(img, PICKUP, 0, 0, 240, 280) > 50);
		assertEquals("HUD health bar", 60, hpBar(img));

		Object h = hero();
		int x0 = x(h), cam0 = cameraX();
		// The camera keeps the hero at screen x 120, the middle of the 240-px screen.
		assertEquals(120, x0 - cam0);
		hold(RIGHT, 5);
		frames(8);
		assertTrue(x(h) > x0 + 20);
		assertTrue("camera follows", cameraX() > cam0 + 20);
		assertEquals(120, x(h) - cameraX());
		assertTrue(near(frame(), HERO, h, 10) > 100);

		frames(40);
		assertEquals(4, state());
		// Forty more frames of running must paint without an error.
		assertNull(get(MS, "errorMessage"));
	}
}
