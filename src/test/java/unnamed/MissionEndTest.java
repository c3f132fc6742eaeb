/*
 * Plays missions through the emulator to their end and checks the game's bookkeeping: the reward
 * fields shown on the stats screen (state 13), the gold paid out, honour and rank, the unlock
 * bits, and that progress survives a restart. Each test boots to the menu in boot and stops the
 * emulator in close. The helpers read game data by reflection through Emu's get, and the tests
 * take mission entry, training play and actor access from ScriptTest and saving and menu selection
 * from BootTest.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.BootTest.*;
import static unnamed.Emu.*;
import static unnamed.ScriptTest.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** A mission ends in a win (stats, rewards, honour, rank, next mission open, saved) or a loss (game over). */
public class MissionEndTest {
	static final String HERO = "unnamed.Hero";

	@Before
	public void boot() throws Exception {
		start();
		toMenu(LEFT_SOFT);
	}

	@After
	public void close() throws Exception {
		stop();
	}

	/**
	 * Reads column k of a mission's row in GameData.missionData; the assertions use column 4 as
	 * the base term of rewardMoney and column 3 as the honour the mission adds.
	 */
	static int item(int mission, int k) {
		return ((short[][]) get("unnamed.GameData", "missionData"))[mission][k];
	}

	/**
	 * Bit i of unlockBits, packed eight to a byte with the low bit first: for i = 10, byte 1 is
	 * tested with mask 1 << 2 = 4.
	 */
	static boolean unlocked(int i) {
		return (((byte[]) get(GW, "unlockBits"))[i >> 3] & 1 << (i & 7)) != 0;
	}

	/** The reward fields the stats screen shows, for the hero's ammo, perfect shots and revives as the mission ends. */
	static void assertRewards(int mission, int grenades, int rockets, int shots, int lives) {
		assertEquals(shots * 50, get(GW, "perfectShotBonus"));
		assertEquals(grenades, get(GW, "grenadesLeft"));
		assertEquals(grenades * 10, get(GW, "grenadeBonus"));
		assertEquals(rockets, get(GW, "rocketsLeft"));
		assertEquals(rockets * 5, get(GW, "rocketBonus"));
		assertEquals(lives, get(GW, "livesUsed"));
		// With 1 perfect shot, 2 grenades, 2 rockets and 4 revives, this expects item(mission, 4)
		// + 50 + 20 + 10 - 200, which is the base minus 120.
		assertEquals(item(mission, 4) + shots * 50 + grenades * 10 + rockets * 5 - lives * 50, get(GW, "rewardMoney"));
		// rewardTotal never drops below 15, even when rewardMoney is smaller than that or
		// negative.
		assertTrue(num(GW, "rewardTotal") >= Math.max(15, num(GW, "rewardMoney")));
	}

	/** Waits on the stats screen until the money is paid, then checks gold grew by it. */
	static void paid(int gold, int reward) {
		// The test takes stateTimer passing 125 as the point where the payout has finished, after
		// which rewardMoney reads 0.
		waitFor(() -> num(MS, "stateTimer") > 125, 20000);
		assertEquals(gold + reward, num(HERO, "gold"));
		assertEquals(0, get(GW, "rewardMoney"));
		assertNull(get(MS, "errorMessage"));
	}

	/** Lines of text down the left of the screen (x 15..70, y 20..200). */
	static int textBands(java.awt.image.BufferedImage img) {
		// A row counts as lit when any pixel in x 15..69 has a bit set in the top two bits of some
		// channel; each change from unlit to lit starts a band, so lit rows 30-38, dark rows 39-44
		// and lit rows 45-53 give 2.
		int bands = 0;
		boolean inText = false;
		for (int y = 20; y < 200; y++) {
			boolean lit = false;
			for (int x = 15; x < 70; x++)
				lit |= (img.getRGB(x, y) & 0xC0C0C0) != 0;
			if (lit && !inText)
				bands++;
			inText = lit;
		}
		return bands;
	}

	@Test
	public void winTrainingMissionThenContinue() throws Exception {
		save(0);
		enterMission(0);
		set(HERO, "honor", 55);
		int gold = num(HERO, "gold");
		Object hero = actor(0);
		playTraining(false);
		waitState(13, 20000);
		// Ammo is read on the stats screen because the grenade and rocket rewards are computed
		// from what is left when the mission ends.
		int grenades = num(hero, "grenades"), rockets = num(hero, "rockets");
		assertRewards(0, grenades, rockets, 0, 0);
		int reward = num(GW, "rewardMoney");
		assertTrue(unlocked(0));
		assertEquals(0, ((byte[]) get(MIDLET, "header"))[0]);
		assertEquals(55 + item(0, 3), get(HERO, "honor"));
		assertEquals(1, get(HERO, "rank"));
		assertEquals(1, get(hero, "missionsDone"));
		paid(gold, reward);
		gold += reward;
		png("stats");
		assertTrue("stats rows not drawn", textBands(frame()) >= 7);
		key(FIRE);
		waitState(29, 3000);
		key(DOWN);
		key(FIRE);
		waitState(30, 3000);

		// A fresh boot, followed by continue, shows that the gold, honour and rank checked above
		// were saved.
		restart();
		toMenu(LEFT_SOFT);
		select(1);
		waitState(23, 5000);
		assertEquals(gold, get(HERO, "gold"));
		assertEquals(55 + item(0, 3), get(HERO, "honor"));
		assertEquals(1, get(HERO, "rank"));
		key(FIRE);
		waitState(24, 3000);
		key(DOWN);
		key(FIRE);
		waitState(30, 3000);
	}

	@Test
	public void loseMissionToGameOver() {
		save(0);
		((byte[]) get(GW, "unlockBits"))[0] = 1;
		enterMission(1);
		Object hero = actor(0);
		display().keyPressed(UP);
		// The hero walks up until it is above y 175 px. Its hp is then set to 1, so that the next
		// hit ends the world (world state 4), which leads to screen state 6, and FIRE returns to
		// the menu with cursor 1.
		waitFor(() -> px(hero, "posY") < 175, 10000);
		display().keyReleased(UP);
		set(hero, "hp", 1);
		waitFor(() -> num(world(), "state") == 4, 60000);
		assertEquals(4, state());
		waitState(6, 5000);
		frames(12);
		key(FIRE);
		waitState(2, 3000);
		assertEquals(1, menuIndex());
	}

	/** Exit only when every enemy is gone; the reward rows; honour crossing several rank thresholds; the ending after the last mission. */
	@Test
	public void exitRewardsRanksAndEnding() {
		set(GW, "tutorialSeen", true);
		call(MS, "openMission", 1);
		waitState(4, 30000);
		Object w = world(), hero = actor(0);
		// Removes enemies 1 and 2 but keeps enemy 3, so reaching the top of the map must not win
		// the mission yet.
		call(w, "releaseActor", 1);
		call(w, "releaseActor", 2);
		display().keyPressed(UP);
		waitFor(() -> px(hero, "posY") < 40, 15000);
		display().keyReleased(UP);
		frames(25);
		assertFalse("won with an enemy left", (Boolean) get(w, "won"));
		assertEquals(4, state());
		call(w, "releaseActor", 3);
		set(HERO, "perfectShots", 1);
		set(HERO, "honor", 2400 - item(1, 3));
		set(hero, "grenades", 2);
		set(hero, "rockets", 2);
		set(hero, "retryCount", 4);
		int gold = num(HERO, "gold");
		// Walks down and then back up to the top, now that the last enemy is gone, so that the win
		// can happen.
		hold(DOWN, 6);
		hold(UP, 10);
		waitState(13, 10000);
		assertRewards(1, 2, 2, 1, 4);
		int reward = num(GW, "rewardMoney");
		// The reward is base minus 120 (see assertRewards), which this mission's data puts between
		// 0 and 15.
		assertTrue(reward > 0 && reward < 15);
		assertEquals(4, get(HERO, "rank"));
		paid(gold, reward);

		key(FIRE);
		waitState(29, 3000);
		byte[] bits = (byte[]) get(GW, "unlockBits");
		// Marks missions 1..53 as done and clears bit 0, so mission 0 is the only one left;
		// passing it leads to state 5 instead of the stats screen, and FIRE then goes back to the
		// menu.
		for (int i = 1; i < 54; i++)
			bits[i >> 3] |= 1 << (i & 7);
		bits[0] &= ~1;
		gold = num(HERO, "gold");
		call(MS, "openMission", 0);
		waitState(4, 30000);
		call(world(), "passLevel");
		waitState(5, 10000);
		assertTrue(unlocked(0));
		assertEquals(gold + num(GW, "rewardMoney"), num(HERO, "gold"));
		frames(5);
		key(FIRE);
		waitState(2, 5000);
	}
}
