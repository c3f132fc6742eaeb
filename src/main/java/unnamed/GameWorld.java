/*
 * Holds the state of the level being played in one shared instance plus static tables. load reads
 * the level's header and spawn records from data.bin entries 4 and 5, then builds the tile map and
 * an actor array with one slot per spawn record followed by 64 dynamic slots; resetLevel must run
 * before update. Actors are bound lazily from their records and recycled through a type-keyed
 * pool, while recordState tracks each record. Each update runs a script step, then each ready
 * actor, then the end-of-mission countdown; paint draws the map, depth-sorted actors, ray lines,
 * caption, message and HUD.
 */
package unnamed;

import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import tjge.GameMIDlet;

public class GameWorld {
	public static Actor[] actors;
	public static Actor[] activeActors;
	public static int levelId = -1;
	public static int[] boostIds;
	public static int firstDynamicSlot;
	/**
	 * One bit per level index, 64 in all; finishMission sets them and isUnlocked reads them.
	 */
	public static byte[] unlockBits = new byte[8];
	public static boolean[] specFired = new boolean[4];
	public static byte[][] spawnTable;
	public static int spawnCount;
	public static boolean tutorialSeen;
	public static int rewardMoney;
	public static int rewardTotal;
	public static int perfectShotBonus;
	public static int grenadesLeft;
	public static int grenadeBonus;
	public static int rocketsLeft;
	public static int rocketBonus;
	public static int livesUsed;
	public static int lifeFactor = 49;
	public static int totalScore;
	private static final int[] RANK_HONOR = { 0, 60, 250, 1000, 2400 };
	private static final int DYNAMIC_SLOTS = 64;
	private static final int FRAMES_TO_END = 20;
	/**
	 * Idle actors kept for reuse by type; it survives level loads until clearPools empties it.
	 */
	private static Vector pool = new Vector();
	private static GameWorld instance;
	private static int scriptId;
	// per record: 0 unbound, 1 bound, 2 gone for good
	private static byte[] recordState;
	private static Actor[] drawList;
	public MainScreen game;
	public TileMap viewport;
	public int state;
	public boolean needsRedraw;
	private boolean scriptRunning;
	private boolean won;
	private boolean firstClear;
	private int endTimer;
	private int timer;
	/**
	 * Four ints per line, so at most 16 ray lines per frame; update clears them each frame.
	 */
	private int[] lines = new int[64];
	private int lineCount;
	private String message;
	private int messageColor;
	private int messageTicks;
	private String caption;
	private int captionTicks;

	public static GameWorld getInstance() {
		if (instance == null)
			instance = new GameWorld();
		return instance;
	}

	public static void load(MainScreen screen, int levelIdx) {
		GameWorld w = getInstance();
		levelId = levelIdx;
		w.game = screen;
		int mapIndex = 0;
		try {
			DataInputStream in = new DataInputStream(GameMIDlet.openResourceStream("/res/data.bin", 4));
			// The leading count is skipped. Headers vary in length, so headers 0 to levelIdx are
			// read in turn and the last one read is kept.
			in.readByte();
			for (int i = 0; i <= levelIdx; i++) {
				mapIndex = in.readByte();
				scriptId = in.readByte();
				boostIds = new int[in.readByte()];
				for (int j = 0; j < boostIds.length; j++)
					boostIds[j] = in.readByte();
			}
			in.close();
			in = new DataInputStream(GameMIDlet.openResourceStream("/res/data.bin", 5));
			// Entry 5 has no leading count, so its records are walked level by level the same way.
			for (int i = 0; i <= levelIdx; i++) {
				spawnCount = in.readByte();
				spawnTable = new byte[spawnCount][];
				for (int j = 0; j < spawnCount; j++)
					in.readFully(spawnTable[j] = new byte[in.readByte()]);
			}
			in.close();
		} catch (Exception e) {
			// On a read error the trace is printed and loading continues with whatever values were
			// read.
			e.printStackTrace();
		}
		Animation.load(6);
		Animation.load(13);
		Animation.load(17);
		w.viewport = new TileMap(240, 280);
		w.viewport.load(mapIndex, 0, 0);
		// Slots below spawnCount belong one to one to spawn records; fetchActor hands out the
		// rest.
		firstDynamicSlot = spawnCount;
		actors = activeActors = new Actor[spawnCount + DYNAMIC_SLOTS];
		drawList = new Actor[actors.length];
		recordState = new byte[spawnCount];
		ScriptRunner.clearScriptCache();
		if (scriptId >= 0)
			ScriptRunner.loadScript(scriptId);
	}

	public static void clearPools() {
		pool.removeAllElements();
		actors = activeActors = new Actor[0];
	}

	/**
	 * Tops the pool up to count actors of this type; asking for 3 with 1 already pooled creates 2.
	 */
	public static void ensurePool(int type, int count) {
		for (int i = pool.size(); --i >= 0;)
			if (((Actor) pool.elementAt(i)).type == type)
				--count;
		while (count-- > 0)
			preloadPool(type);
	}

	public static void preloadPool(int type) {
		pool.addElement(MainScreen.createActor(type, Animation.load(type)));
	}

	public static boolean isUnlocked(int i) {
		// Level i is bit i % 8 of byte i / 8, so level 10 is bit 2 of byte 1.
		return (unlockBits[i >> 3] & (1 << (i & 7))) != 0;
	}

	public Actor fetchActor(int type, int id) {
		// A negative id asks for the first free dynamic slot; null is returned when all of them
		// are taken.
		if (id < 0) {
			for (id = firstDynamicSlot; id < actors.length && actors[id] != null; ++id)
				;
			if (id == actors.length)
				return null;
		}
		Actor a = null;
		// Scans from the end and takes the first pooled actor of this type, creating a new one
		// only if none exists.
		for (int i = pool.size(); --i >= 0 && a == null;) {
			a = (Actor) pool.elementAt(i);
			if (a.type == type)
				pool.removeElementAt(i);
			else
				a = null;
		}
		if (a == null)
			a = MainScreen.createActor(type, Animation.load(type));
		actors[id] = a;
		return a.activate(id);
	}

	/**
	 * A record's first byte is its actor type, and the whole record goes to loadFromBytes.
	 */
	private Actor bind(int id) {
		recordState[id] = 1;
		Actor a = this.fetchActor(spawnTable[id][0], id);
		a.loadFromBytes(spawnTable[id]);
		return a;
	}

	public void removeActor(int id) {
		Actor a = actors[id];
		if (a != null) {
			a.active = false;
			actors[id] = null;
			pool.addElement(a);
		}
		// State 0 lets updateLoadedSections bind the record again later.
		if (id < spawnCount)
			recordState[id] = 0;
	}

	public void releaseActor(int id) {
		this.removeActor(id);
		// State 2 keeps updateLoadedSections from re-binding the record and lets checkWin count it
		// as gone.
		if (id < spawnCount)
			recordState[id] = 2;
	}

	public Actor getActor(int id) {
		// An empty slot is filled from its spawn record, so an id for an empty slot must be below
		// spawnCount.
		return actors[id] != null ? actors[id] : this.bind(id);
	}

	public Hero getHero() {
		return (Hero) actors[0];
	}

	// a record that was removed comes back when its spawn point re-enters a band around the view
	public void updateLoadedSections(int left, int top) {
		for (int i = 1; i < spawnCount; ++i) {
			if (recordState[i] == 0) {
				int x = GameMIDlet.bytesToInt(spawnTable[i], 1, 2) - left;
				int y = GameMIDlet.bytesToInt(spawnTable[i], 3, 2) - top;
				// The band lies outside the view plus a 16-pixel margin but within 64 pixels of
				// the 240x280 view. With left and top at 0, a record at x = -40 binds, one at
				// (100, 100) waits because it is in view, and one at x = -100 is too far. Record
				// 0, the hero, is never checked.
				if ((x < -16 || x > 256 || y < -16 || y > 296) && x > -64 && x < 304 && y > -64 && y < 344)
					this.bind(i);
			}
		}
	}

	public void resetLevel() {
		for (int i = 0; i < actors.length; ++i)
			if (actors[i] != null)
				this.removeActor(i);
		for (int i = 0; i < spawnCount; ++i)
			this.bind(i);
		for (int i = 0; i < 4; ++i)
			specFired[i] = false;
		this.state = 0;
		this.won = false;
		// Records whether the level was still locked when this attempt began.
		this.firstClear = !isUnlocked(levelId);
		this.endTimer = 0;
		this.timer = 0;
		this.lineCount = 0;
		this.messageTicks = 0;
		this.captionTicks = 0;
		this.needsRedraw = true;
		Hero.perfectShots = 0;
		Hero hero = this.getHero();
		hero.retryCount = 0;
		hero.resetForLevel();
		hero.effects = levelId == 56 ? null : Projectile.obtain(29, 0, hero.posX, hero.posY);
		this.viewport.invalidateCache();
		this.game.centerCameraOn(hero.posX, hero.posY);
		this.game.followCameraActor();
		this.scriptRunning = scriptId >= 0;
		if (this.scriptRunning)
			ScriptRunner.getInstance().runScript(scriptId);
	}

	public void resumeLevel() {
		this.needsRedraw = true;
		this.viewport.invalidateCache();
		this.game.openedInLevel = false;
		this.game.clearKeyState();
	}

	public void beginRound() {
		this.state = 0;
		this.endTimer = 0;
		this.game.followCameraActor();
		this.needsRedraw = true;
	}

	public void update() {
		// Level 56 is the intro: it skips the tutorial and pause checks, ticks actors with tick()
		// instead of think and update, and never ends by timer or win.
		boolean intro = levelId == 56;
		if (!intro) {
			// The first non-intro update opens the tutorial and does nothing else that frame.
			if (!tutorialSeen) {
				tutorialSeen = true;
				this.game.openedInLevel = true;
				this.game.openTutorialPage();
				return;
			}
			if (this.game.getKeyState() == 262144) {
				this.game.consumeKey();
				this.game.pause();
				return;
			}
		}
		this.lineCount = 0;
		// The script step runs before actors so its commands act in the same frame; scriptRunning
		// stays set until executeStep returns false.
		if (this.scriptRunning)
			this.scriptRunning = ScriptRunner.getInstance().executeStep(this);
		for (int i = 0; i < actors.length; ++i) {
			Actor a = actors[i];
			if (a != null && a.active && a.isReady()) {
				if (intro) {
					a.tick();
				} else {
					a.think();
					a.update();
				}
			}
		}
		--this.messageTicks;
		// Captions do not count down while a script runs, so a script's caption stays up until the
		// script ends.
		if (!this.scriptRunning)
			--this.captionTicks;
		this.game.updateCamera();
		if (intro)
			return;
		// The timer starts at seconds * 10; reaching 0 sets state 4, the same state Hero sets on
		// death.
		if (this.timer > 0 && --this.timer == 0)
			this.state = 4;
		if (this.won || this.state == 4) {
			// A win takes precedence over state 4. The outcome is applied once, on the 20th
			// consecutive frame, and the count restarts whenever neither holds.
			if (++this.endTimer == FRAMES_TO_END) {
				if (this.won)
					this.finishMission();
				else
					this.failMission();
			}
		} else {
			this.endTimer = 0;
		}
	}

	public void paint(Graphics g) {
		this.viewport.paint(g);
		g.setClip(0, 0, 240, 280);
		int cx = MainScreen.cameraX >> 10;
		int cy = MainScreen.cameraY >> 10;
		int n = 0;
		for (int i = 0; i < actors.length; ++i) {
			Actor a = actors[i];
			if (a != null && a.isActive()) {
				// Insertion sort by posY, so actors lower on screen are drawn later and on top;
				// equal posY keeps slot order.
				int j = n++;
				for (; j > 0 && drawList[j - 1].posY > a.posY; --j)
					drawList[j] = drawList[j - 1];
				drawList[j] = a;
			}
		}
		for (int i = 0; i < n; ++i)
			drawList[i].draw(g, cx, cy);
		g.setColor(16777088);
		for (int i = 0; i < this.lineCount; i += 4)
			g.drawLine((this.lines[i] >> 10) - cx, (this.lines[i + 1] >> 10) - cy, (this.lines[i + 2] >> 10) - cx,
					(this.lines[i + 3] >> 10) - cy);
		if (this.captionTicks > 0) {
			g.setColor(0);
			g.fillRect(0, 0, 240, MainScreen.lineHeight * 2 + 8);
			// Up to two lines of 232 / hanWidth characters each.
			drawTextBlock(g, 4, 4, MainScreen.hanWidth, MainScreen.lineHeight, this.caption, 0, 232 / MainScreen.hanWidth, 2,
					16777215, true);
		}
		if (this.messageTicks > 0)
			drawOutlinedText(g, this.message, 120, 270, Graphics.HCENTER | Graphics.BASELINE, 7949, this.messageColor);
		g.setClip(0, 0, 240, 320);
		if (levelId != 56)
			this.paintHud(g);
		this.needsRedraw = false;
	}

	private void paintHud(Graphics g) {
		Hero hero = this.getHero();
		g.setColor(0);
		g.fillRect(0, 280, 240, 40);
		g.setColor(8421504);
		g.drawRect(3, 283, 61, 7);
		g.setColor(14680064);
		// The bar is 60 pixels wide at 100 HP, so 50 HP fills 30.
		g.fillRect(4, 284, hero.hp * 60 / 100, 6);
		g.setColor(16777215);
		g.drawString("\u5f39", 68, 281, Graphics.LEFT | Graphics.TOP);
		MainScreen.drawDigits(g, hero.ammo, 100, 283);
		g.drawString("\u96f7", 112, 281, Graphics.LEFT | Graphics.TOP);
		MainScreen.drawDigits(g, hero.grenades, 136, 283);
		g.drawString("\u7bad", 148, 281, Graphics.LEFT | Graphics.TOP);
		MainScreen.drawDigits(g, hero.rockets, 170, 283);
		MainScreen.fxFrames.drawFrame(g, 186, 290, 8, 0);
		MainScreen.drawDigits(g, Hero.gold, 232, 283);
		for (int i = 0; i < 4; ++i) {
			// A slot is greyed exactly when Hero.special would skip it.
			if (specFired[i] || i == 3 && !Hero.hasRadio) {
				g.setColor(4210752);
				g.fillRect(76 + i * 22, 298, 18, 18);
			} else {
				Sprite.get(8).paint(g, 76 + i * 22, 298, MainScreen.weaponIds[i]);
			}
		}
		// Above 100 ticks the timer shows steadily; at 100 or below it blinks.
		if (this.timer > 0 && (this.timer > 100 || this.game.isBlinkOn(2)))
			MainScreen.drawDigits(g, this.timer / 10, 124, 4);
		this.game.drawLeftSoftKey(g);
		this.game.drawRightSoftKey(g);
	}

	public void addLine(int x1, int y1, int x2, int y2) {
		if (this.lineCount < this.lines.length) {
			this.lines[this.lineCount++] = x1;
			this.lines[this.lineCount++] = y1;
			this.lines[this.lineCount++] = x2;
			this.lines[this.lineCount++] = y2;
		}
	}

	public void onKill(int code) {
		if (code == 12)
			this.getHero().killCount++;
	}

	public void enqueueMessage(String text, int a, int b, int color, boolean f) {
		this.message = text;
		this.messageColor = color;
		this.messageTicks = 15;
	}

	// every enemy record (types 1..3) is gone
	public boolean checkWin() {
		for (int i = 1; i < spawnCount; ++i) {
			int t = spawnTable[i][0];
			// Only state 2 counts as gone; a record that was merely removed (state 0) still blocks
			// the win.
			if (t >= 1 && t <= 3 && recordState[i] != 2)
				return false;
		}
		this.passLevel();
		return true;
	}

	// script passLevel: mission passed
	public void passLevel() {
		this.won = true;
	}

	private void finishMission() {
		Hero hero = this.getHero();
		unlockBits[levelId >> 3] |= 1 << (levelId & 7);
		GameMIDlet.header[0] = (byte) levelId;
		// With 2 perfect shots, 3 grenades, 1 rocket and 1 retry, the bonus is 100 + 30 + 5 - 50 =
		// 85. It is added to the mission's base reward and to 100 + hp for the score, and
		// rewardTotal never shows less than 15.
		perfectShotBonus = Hero.perfectShots * 50;
		grenadesLeft = hero.grenades;
		grenadeBonus = grenadesLeft * 10;
		rocketsLeft = hero.rockets;
		rocketBonus = rocketsLeft * 5;
		livesUsed = hero.retryCount;
		int bonus = perfectShotBonus + grenadeBonus + rocketBonus - livesUsed * 50;
		rewardMoney = GameData.missionData[levelId][4] + bonus;
		rewardTotal = Math.max(rewardMoney, 15);
		totalScore = 100 + hero.hp + bonus;
		Hero.honor += GameData.missionData[levelId][3];
		// Rank can rise several steps at once: honour 300 from rank 0 reaches rank 2, since 300 >=
		// 60 and 250 but < 1000.
		while (Hero.rank < 4 && Hero.honor >= RANK_HONOR[Hero.rank + 1])
			++Hero.rank;
		hero.missionsDone++;
		int i = 0;
		// Counts how many levels from 0 upward are unlocked without a gap; only a first clear with
		// all 54 unlocked pays gold here and shows the task text.
		while (i < 54 && isUnlocked(i))
			++i;
		if (this.firstClear && i == 54) {
			Hero.gold += Math.max(rewardMoney, 0);
			this.game.showTaskText();
		} else {
			this.game.openResultsScreen();
		}
	}

	private void failMission() {
		// When not paused this starts training; otherwise each flag entry of kind 3 starts an
		// order.
		if (!GameState.isPaused()) {
			this.game.startTraining();
			return;
		}
		for (int k = 0; k < GameData.flagData.length; ++k)
			if (GameData.flagData[k][0] == 3)
				MainScreen.gameController.startOrder(3, GameData.flagTexts[k][1], 4);
	}

	public void walkActor(int id, int x, int y) {
		this.getActor(id).scriptWalk(x, y);
	}

	public void fireActor(int id, int v) {
		this.getActor(id).scriptFire(v);
	}

	public void waitActor(int id, int v) {
		this.getActor(id).scriptWait(v);
	}

	public void killActor(int id, int v) {
		this.getActor(id).scriptDead(v);
	}

	public boolean isActorDone(int id) {
		// Script actors are cast to PathFollower, and an actor counts as done when it has no path
		// left.
		return ((PathFollower) this.getActor(id)).path == null;
	}

	public void activateActor(int id) {
		this.getActor(id).markReady();
	}

	public void focusActor(int id) {
		if (id < 0)
			this.game.followCameraActor();
		else
			this.game.setCameraTarget(this.getActor(id));
	}

	public void moveCamera(int x, int y) {
		// Script positions are in tiles and are scaled to pixels here.
		this.game.setCameraPosition(x * this.viewport.tileWidth, y * this.viewport.tileHeight);
	}

	public void showCaption(int id, int type, String text) {
		this.caption = text;
		this.captionTicks = 40;
	}

	public void startTimer(int seconds) {
		this.timer = seconds * 10;
	}

	/**
	 * '&' followed by '0' switches to the highlight colour, and '&' followed by any other
	 * character restores color; neither pair is drawn. Text wraps every charsPerLine characters,
	 * and false is returned when it needs more than maxLines lines.
	 */
	public static boolean drawTextBlock(Graphics g, int x, int y, int charW, int lineH, String text, int start,
			int charsPerLine, int maxLines, int color, boolean flag) {
		g.setColor(color);
		int col = 0;
		int line = 0;
		for (int i = start; i < text.length(); ++i) {
			char c = text.charAt(i);
			if (flag && c == '&') {
				g.setColor(text.charAt(++i) == '0' ? 16724736 : color);
				continue;
			}
			if (col == charsPerLine) {
				col = 0;
				if (++line == maxLines)
					return false;
			}
			g.drawChar(c, x + col++ * charW, y + line * lineH, Graphics.LEFT | Graphics.TOP);
		}
		return true;
	}

	public static void drawOutlinedText(Graphics g, String s, int x, int y, int anchor, int c1, int c2) {
		// The outline is the string drawn in c1 at four one-pixel offsets, with c2 drawn on top.
		g.setColor(c1);
		g.drawString(s, x - 1, y, anchor);
		g.drawString(s, x + 1, y, anchor);
		g.drawString(s, x, y - 1, anchor);
		g.drawString(s, x, y + 1, anchor);
		g.setColor(c2);
		g.drawString(s, x, y, anchor);
	}
}
