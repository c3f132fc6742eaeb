/*
 * Runs level scripts one tick at a time: loadScript caches script text from packed resources,
 * runScript hands it to the tokenizer, and the game calls executeStep each tick until it returns
 * false. Each step dispatches commands by keyword index; commands that set stepDone end the tick,
 * while the others let the next command run in the same tick. Wait commands end the tick without
 * advancing the reader until their condition holds. Any error stops the script and posts a message
 * through MainScreen, and a single shared instance comes from getInstance.
 */
package unnamed;

import tjge.GameMIDlet;

public class ScriptRunner {

	public static final String NO_STRING = null;
	/**
	 * stepDone ends the current executeStep loop, scriptRunning is what executeStep returns, and
	 * paused with pauseCounter skips whole ticks.
	 */
	private boolean stepDone, scriptRunning, paused;
	private int pauseCounter;
	/**
	 * Indexed by script id, so ids run from 0 to 49.
	 */
	private static String[] scriptCache = new String[50];
	private CommandTokenizer reader;
	private static ScriptRunner instance;

	// reader.nextInt() yields 16777215 when an argument is missing
	public final boolean executeStep(GameWorld levelScene) {
		// Counts down once per call: a pause of 3 set on one tick skips the next two ticks and
		// resumes command reading on the third, while a pause of 0 resumes on the very next call.
		if (paused) {
			pauseCounter--;
			if (pauseCounter > 0)
				return true;
			paused = false;
		}
		stepDone = false;
		// Keeps dispatching until a command sets stepDone, so several non-blocking commands can
		// run in one tick.
		do {
			switch (reader.nextKeywordIndex()) {
				case -2 : {
					reportInvalidCommand();
					break;
				}
				case -1 : {
					haltScript();
					break;
				}
				case 0 : {
					walkSprite(levelScene);
					break;
				}
				case 1 : {
					fireSprite(levelScene);
					break;
				}
				case 2 : {
					waitSprite(levelScene);
					break;
				}
				case 3 : {
					killSprite(levelScene);
					break;
				}
				case 4 : {
					pauseFor();
					break;
				}
				case 5 : {
					waitWalkEnd(levelScene);
					break;
				}
				case 6 : {
					disableSprite(levelScene);
					break;
				}
				case 7 : {
					focusCamera(levelScene);
					break;
				}
				case 8 : {
					showInfo(levelScene);
					break;
				}
				case 9 : {
					setActiveId(levelScene);
					break;
				}
				case 10 : {
					startTimer(levelScene);
					break;
				}
				case 11 : {
					passLevel(levelScene);
					break;
				}
				case 12 : {
					startRoll(levelScene);
					break;
				}
				case 13 : {
					mountArm(levelScene);
					break;
				}
				case 14 : {
					waitRollEnd(levelScene);
					break;
				}
				case 15 : {
					waitDismount(levelScene);
					break;
				}
				case 16 : {
					airBomb(levelScene);
					break;
				}
				case 17 : {
					endCutscene();
					break;
				}
				case 18 : {
					tankFire(levelScene);
					break;
				}
				case 19 : {
					moveCamera(levelScene);
					break;
				}
				case 20 : {
					resetCamera(levelScene);
					break;
				}
				case 21 : {
					waitHeroAt(levelScene);
					break;
				}
				default : {
					break;
				}
			}
		} while (!stepDone);
		return finishExecution(levelScene);
	}

	private final void passLevel(GameWorld levelScene) {
		levelScene.passLevel();
		stepDone = true;
	}

	private final void endCutscene() {
		MainScreen.cutsceneStage = 5;
		stepDone = true;
	}

	/**
	 * Once a halt or an error has stopped the script, the tokenizer's lines are cleared and the
	 * hero's pendingTarget is dropped before false is returned.
	 */
	private final boolean finishExecution(GameWorld levelScene) {
		if (!scriptRunning) {
			releaseReader();
			levelScene.getHero().pendingTarget = null;
		}
		return scriptRunning;
	}

	/**
	 * The target index is required and missing offsets become -1; the tick ends either way, and
	 * the reader advances only once the hero reports arrival, which also clears moveLocked.
	 */
	private final void waitHeroAt(GameWorld levelScene) {
		int targetIndex = reader.nextInt();
		int targetOffsetX = -1;
		int targetOffsetY = -1;
		if (targetIndex == 16777215) {
			reportError("timer invalid!");
		} else {
			targetOffsetX = reader.nextInt();
			if (targetOffsetX == 16777215)
				targetOffsetX = -1;
			targetOffsetY = reader.nextInt();
			if (targetOffsetY == 16777215)
				targetOffsetY = -1;
			levelScene.getHero().checkArrival(targetIndex, targetOffsetX, targetOffsetY);
			if (levelScene.getHero().isArrived()) {
				levelScene.getHero().moveLocked = false;
				reader.advance();
			}
			stepDone = true;
		}
	}

	private final void tankFire(GameWorld levelScene) {
		int spriteIndex = reader.nextInt();
		if (spriteIndex == 16777215) {
			reportError("timer invalid!");
		} else {
			((Arm) levelScene.getActor(spriteIndex))
					.fire();
			stepDone = true;
			reader.advance();
		}
	}

	/**
	 * No argument centres on actor 0, one on that actor, two on a tile: column 3 with tileWidth 16
	 * becomes (3 * 16) << 10 = 49152.
	 */
	public final void moveCamera(GameWorld levelScene) {
		int cameraX = reader.nextInt();
		if (cameraX == 16777215) {
			levelScene.game
					.centerCameraOn(levelScene.getActor(0).posX,
							levelScene.getActor(0).posY);
		} else {
			int cameraY = reader.nextInt();
			if (cameraY == 16777215) {
				levelScene.game.centerCameraOn(levelScene.getActor(cameraX).posX,
						levelScene.getActor(cameraX).posY);
			} else {
				levelScene.game.centerCameraOn(
						(cameraX * (levelScene.viewport.tileWidth)) << 10,
						(cameraY * (levelScene.viewport.tileHeight)) << 10);
			}
		}
		stepDone = true;
		reader.advance();
	}

	private final void resetCamera(GameWorld levelScene) {
		levelScene.game.followCameraActor();
		stepDone = true;
		reader.advance();
	}

	/**
	 * All three arguments are read and the coordinates scaled before the check; only targetIndex
	 * is validated.
	 */
	private final void airBomb(GameWorld levelScene) {
		int targetIndex = reader.nextInt();

		int worldX = reader.nextInt();
		worldX *= levelScene.viewport.tileWidth;
		worldX <<= 10;

		int worldY = reader.nextInt();
		worldY *= levelScene.viewport.tileHeight;
		worldY <<= 10;

		if (targetIndex == 16777215) {
			reportError("timer invalid!");
		} else {
			Missile.spawnWave(targetIndex, worldX, worldY, true);
			stepDone = true;
			reader.advance();
		}
	}

	/**
	 * attachTo, the mode change and placeAtArm run in that order on the same actor.
	 */
	private final void mountArm(GameWorld levelScene) {
		Hero player = levelScene.getHero();
		int targetIndex = reader.nextInt();
		if (targetIndex == 16777215) {
			reportError("timer invalid!");
		} else {
			player.attachTo(levelScene.getActor(targetIndex));
			player.mode = 18;
			player.placeAtArm(levelScene.getActor(targetIndex));
			stepDone = true;
			reader.advance();
		}
	}

	/**
	 * Ends the tick either way, but the reader advances only once the hero is dismounted.
	 */
	private final void waitDismount(GameWorld levelScene) {
		if (levelScene.getHero().isDismounted())
			reader.advance();
		stepDone = true;
	}

	private void waitRollEnd(GameWorld levelScene) {
		if (levelScene.getHero().isFinished())
			reader.advance();
		stepDone = true;
	}

	private final void startRoll(GameWorld levelScene) {
		int duration = reader.nextInt();
		if (duration == 16777215) {
			reportError("timer invalid!");
		} else {
			levelScene.getHero().waitTicks = duration;
			levelScene.getHero().startWait();
			levelScene.getHero().resetAnim();
			stepDone = true;
			reader.advance();
		}
	}

	/**
	 * Does not set stepDone, so the next command runs in the same tick.
	 */
	private final void startTimer(GameWorld levelScene) {
		int seconds = reader.nextInt();
		if (seconds == 16777215) {
			reportError("timer invalid!");
		} else {
			levelScene.startTimer(seconds);
			reader.advance();
		}
	}

	private final void setActiveId(GameWorld levelScene) {
		int targetIndex = reader.nextInt();
		if (targetIndex == 16777215)
			reportError("active id invalid!");
		else {
			levelScene.activateActor(targetIndex);
			reader.advance();
		}
	}

	/**
	 * Same argument pattern as moveCamera, but routed through GameWorld's focusActor and
	 * moveCamera; no argument passes -1 to focusActor.
	 */
	private final void focusCamera(GameWorld levelScene) {
		int cameraX = reader.nextInt();
		if (cameraX == 16777215) {
			levelScene.focusActor(-1);
		} else {
			int cameraY = reader.nextInt();
			if (cameraY == 16777215)
				levelScene.focusActor(cameraX);
			else {
				levelScene.moveCamera(cameraX, cameraY);
			}
		}
		stepDone = true;
		reader.advance();
	}

	/**
	 * A finished actor advances the reader and reading goes on in this tick; otherwise the tick
	 * ends without advancing.
	 */
	private final void waitWalkEnd(GameWorld levelScene) {
		int targetIndex = reader.nextInt();
		if (targetIndex == 16777215) {
			reportError("disactive id invalid!");
		} else if (levelScene.isActorDone(targetIndex)) {
			reader.advance();
		} else {
			stepDone = true;
		}
	}

	private final void walkSprite(GameWorld levelScene) {
		int targetIndex = reader.nextInt();
		int targetX = reader.nextInt();
		int targetY = reader.nextInt();
		if (((targetIndex == 16777215) || (targetX == 16777215))
				|| (targetY == 16777215)) {
			reportError("walk param error!");
		} else {
			levelScene.walkActor(targetIndex, targetX, targetY);
			reader.advance();
		}
	}

	/**
	 * Needs an index, a stat type and a text token; a missing token comes back as NO_STRING and is
	 * caught by the reference comparison.
	 */
	private final void showInfo(GameWorld levelScene) {
		int targetIndex = reader.nextInt();
		int statType = reader.nextInt();
		String textMessage = reader.nextToken();
		if (((targetIndex == 16777215) || (statType == 16777215))
				|| (textMessage == NO_STRING)) {
			reportError("show info error!");
		} else {
			levelScene.showCaption(targetIndex, statType, textMessage);
			stepDone = true;
			reader.advance();
		}
	}

	private final void disableSprite(GameWorld levelScene) {
		int targetIndex = reader.nextInt();
		if (targetIndex == 16777215) {
			reportError("disactive id invalid!");
		} else {
			levelScene.releaseActor(targetIndex);
			reader.advance();
		}
	}

	/**
	 * The second argument is optional and defaults to -1, as in fireSprite and waitSprite.
	 */
	private final void killSprite(GameWorld levelScene) {
		int targetIndex = reader.nextInt();
		int facing = reader.nextInt();
		if (targetIndex == 16777215) {
			reportError("disactive id invalid!");
		} else {
			levelScene.killActor(targetIndex,
					facing == 16777215 ? -1 : facing);
			reader.advance();
		}
	}

	private final void fireSprite(GameWorld levelScene) {
		int targetIndex = reader.nextInt();
		int frame = reader.nextInt();
		if (targetIndex == 16777215) {
			reportError("disactive id invalid!");
		} else {
			levelScene.fireActor(targetIndex,
					frame == 16777215 ? -1 : frame);
			reader.advance();
		}
	}

	private final void waitSprite(GameWorld levelScene) {
		int targetIndex = reader.nextInt();
		int facing = reader.nextInt();
		if (targetIndex == 16777215) {
			reportError("disactive id invalid!");
		} else {
			levelScene.waitActor(targetIndex,
					facing == 16777215 ? -1 : facing);
			reader.advance();
		}
	}

	/**
	 * The count goes straight into pauseCounter for executeStep to count down; a missing or
	 * negative count stops the script.
	 */
	private final void pauseFor() {
		pauseCounter = reader.nextInt();
		if (pauseCounter == 16777215) {
			reportError("no set pause time!");
		} else if (pauseCounter < 0) {
			reportError("pause time less 0!");
		} else {
			stepDone = true;
			paused = true;
			reader.advance();
		}
	}

	/**
	 * Ends the step and the script together, so finishExecution clears the reader on this same
	 * call.
	 */
	private final void reportError(String msg) {
		System.out.println(new StringBuffer().append(msg).append("  line is : ")
				.append(reader.getPosition()).toString());
		stepDone = true;
		scriptRunning = false;
		MainScreen.setErrorMessage(new StringBuffer()
				.append("execute error: line is  ")
				.append(reader.getPosition()).toString());
	}

	private final void releaseReader() {
		reader.clearLines();
	}

	private final void haltScript() {
		stepDone = true;
		scriptRunning = false;
	}

	private final void reportInvalidCommand() {
		reportError("invalid command! ");
	}

	/**
	 * Splits the id into file and entry: id 23 loads entry 3 of /res/script2.bin; an id already
	 * cached is not reloaded.
	 */
	public static void loadScript(int id) {
		int fileID = id / 10;
		int entryID = id % 10;
		if (scriptCache[id] == null)
			scriptCache[id] = GameMIDlet.loadString(new StringBuffer().append(
					"/res/script").append(fileID).append(".bin").toString(),
					entryID);
	}

	public static void clearScriptCache() {
		for (int i = 0; i < 50; i++)
			scriptCache[i] = null;
	}

	/**
	 * loadScript must have filled this id first.
	 */
	public final void runScript(int scriptID) {
		reader.parse(scriptCache[scriptID]);
		scriptRunning = true;
	}

	public static final ScriptRunner getInstance() {
		if (instance == null)
			instance = new ScriptRunner();
		return instance;
	}

	private ScriptRunner() {
		reader = new CommandTokenizer();
	}
}
