/*
 * Holds the game's shared status flags and applies score, restart, game-over, win and next-level
 * changes to the hero and world singletons. The four flags are static, so every instance reads and
 * writes the same values. Each change except nextLevel ends with repaint, which calls
 * GameMIDlet.backupState(true).
 */
package unnamed;

import tjge.GameMIDlet;

public class GameState {
	public OrderScreen game;

	public static boolean over;

	public static boolean dying;

	public static boolean finished;

	public static boolean won;

	protected static byte CODE_0 = 0;
	protected static byte CODE_1 = 1;
	protected static byte CODE_2 = 2;
	protected static byte CODE_3 = 3;
	protected static byte CODE_4 = 4;
	protected static byte CODE_5 = 5;
	protected static byte CODE_6 = 6;
	protected static byte CODE_10 = 10;
	protected static byte CODE_16 = 16;
	protected static byte CODE_12 = 12;
	protected static byte CODE_16B = 16;
	protected static byte CODE_17 = 17;
	protected static byte CODE_18 = 18;
	protected static byte CODE_19 = 19;
	protected static byte CODE_20 = 20;
	protected static byte CODE_21 = 21;
	protected static byte CODE_22 = 22;
	public static byte buffer[] = new byte[20];

	/**
	 * Creates a new instance of <code>GameState</code>.
	 * 
	 * @param game
	 *            the owning game instance.
	 */
	public GameState(OrderScreen game) {
		this.game = game;
	}

	public static boolean isPaused() {
	    // not paused
	    return false;
	}

	/**
	 * Hero.gold is reached through the class, so the points go to one shared total; repaint runs
	 * after every addition.
	 */
	public void addScore(final int p) {
		Hero.gold += p;
		repaint();
	}

	/**
	 * Counts a retry, sets world state to 0, passes null to the hero's loadFromBytes, unblocks its
	 * effects at frame (2, 0) and refills health to 100.
	 */
	public void restart() {
		final GameWorld world = GameWorld.getInstance();
		world.getHero().retryCount++;
		world.state = 0;

		world.getHero().loadFromBytes((byte[]) null);
		world.getHero().effects.blocked = false;
		world.getHero().effects.setFrame(2, 0);
		world.getHero().setHealth(100);
		repaint();
	}

	/**
	 * over and dying are set before addScore, so its inner repaint already sees them while
	 * finished is still false; a second repaint follows once finished is set.
	 */
	public void gameOver() {
		over = true;
		dying = true;
		addScore(20000);
		finished = true;
		repaint();
	}

	public void win() {
		won = true;
		repaint();
	}

	/**
	 * Unlike the other transitions this makes no repaint call. The hero's effects are replaced
	 * with a projectile at the hero's position before beginRound and resetForLevel run.
	 */
	public void nextLevel() {
		final MainScreen w = MainScreen.getInstance();
		MainScreen.getInstance();
		w.state = 4;
		GameWorld.getInstance().getHero().effects = Projectile.obtain(61,
				0, GameWorld.getInstance().getHero().posX,
				GameWorld.getInstance().getHero().posY);
		GameWorld.getInstance().beginRound();
		GameWorld.getInstance().getHero().resetForLevel();
	}

	public void repaint() {
		GameMIDlet.backupState(true);
	}
}
