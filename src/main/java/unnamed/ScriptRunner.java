package unnamed;

import tjge.GameMIDlet;

public class ScriptRunner {

	public static final String NO_STRING = null;
	private boolean stepDone, scriptRunning, paused;
	private int pauseCounter;
	private static String[] scriptCache = new String[50];
	private CommandTokenizer reader;
	private static ScriptRunner instance;

	// reader.nextInt() yields 16777215 when an argument is missing
	public final boolean executeStep(GameWorld levelScene) {
		if (paused) {
			pauseCounter--;
			if (pauseCounter > 0)
				return true;
			paused = false;
		}
		stepDone = false;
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
					setSpriteSpeed(levelScene);
					break;
				}
				case 2 : {
					setSpriteState(levelScene);
					break;
				}
				case 3 : {
					setSpriteLayer(levelScene);
					break;
				}
				case 4 : {
					pauseFor();
					break;
				}
				case 5 : {
					deactivateSprite(levelScene);
					break;
				}
				case 6 : {
					disableSprite(levelScene);
					break;
				}
				case 7 : {
					setFrameState(levelScene);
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
					loadScene(levelScene);
					break;
				}
				case 11 : {
					endStep(levelScene);
					break;
				}
				case 12 : {
					startDialog(levelScene);
					break;
				}
				case 13 : {
					placeItem(levelScene);
					break;
				}
				case 14 : {
					waitUntilDone(levelScene);
					break;
				}
				case 15 : {
					waitWhileDialog(levelScene);
					break;
				}
				case 16 : {
					setSpritePosition(levelScene);
					break;
				}
				case 17 : {
					quitGame();
					break;
				}
				case 18 : {
					updateSprite(levelScene);
					break;
				}
				case 19 : {
					moveCamera(levelScene);
					break;
				}
				case 20 : {
					resetWorld(levelScene);
					break;
				}
				case 21 : {
					updateCamera(levelScene);
					break;
				}
				default : {
					break;
				}
			}
		} while (!stepDone);
		return finishExecution(levelScene);
	}

	private final void endStep(GameWorld levelScene) {
		levelScene.resetCamera();
		stepDone = true;
	}

	private final void quitGame() {
		MainScreen.cutsceneStage = 5;
		stepDone = true;
	}

	private final boolean finishExecution(GameWorld levelScene) {
		if (!scriptRunning) {
			releaseReader();
			levelScene.getHero().pendingTarget = null;
		}
		return scriptRunning;
	}

	private final void updateCamera(GameWorld levelScene) {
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
			levelScene.getHero().moveTo(targetIndex, targetOffsetX, targetOffsetY);
			if (levelScene.getHero().isArrived()) {
				levelScene.getHero().moveLocked = false;
				reader.advance();
			}
			stepDone = true;
		}
	}

	private final void updateSprite(GameWorld levelScene) {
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

	public final void moveCamera(GameWorld levelScene) {
		int cameraX1 = reader.nextInt();
		if (cameraX1 == 16777215) {
			levelScene.game
					.centerCameraOn(levelScene.getActor(0).posX,
							levelScene.getActor(0).posY);
		} else {
			int cameraY1 = reader.nextInt();
			if (cameraY1 == 16777215) {
				levelScene.game.centerCameraOn(levelScene.getActor(cameraX1).posX,
						levelScene.getActor(cameraX1).posY);
			} else {
				levelScene.game.centerCameraOn(
						(cameraX1 * (levelScene.viewport.tileWidth)) << 10,
						(cameraY1 * (levelScene.viewport.tileHeight)) << 10);
			}
		}
		stepDone = true;
		reader.advance();
	}

	private final void resetWorld(GameWorld levelScene) {
		levelScene.game.followCameraActor();
		stepDone = true;
		reader.advance();
	}

	private final void setSpritePosition(GameWorld levelScene) {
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

	private final void placeItem(GameWorld levelScene) {
		Hero player = levelScene.getHero();
		int targetIndex = reader.nextInt();
		if (targetIndex == 16777215) {
			reportError("timer invalid!");
		} else {
			player.attachTo(levelScene.getActor(targetIndex));
			player.mode = 18;
			player.followTarget(levelScene.getActor(targetIndex));
			stepDone = true;
			reader.advance();
		}
	}

	private final void waitWhileDialog(GameWorld levelScene) {
		if (levelScene.getHero().isDialogDone())
			reader.advance();
		stepDone = true;
	}

	private void waitUntilDone(GameWorld levelScene) {
		if (levelScene.getHero().isFinished())
			reader.advance();
		stepDone = true;
	}

	private final void startDialog(GameWorld levelScene) {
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

	private final void loadScene(GameWorld levelScene) {
		int worldInfo = reader.nextInt();
		if (worldInfo == 16777215) {
			reportError("timer invalid!");
		} else {
			levelScene.startTimer(worldInfo);
			reader.advance();
		}
	}

	private final void setActiveId(GameWorld levelScene) {
		int targetIndex = reader.nextInt();
		if (targetIndex == 16777215)
			reportError("active id invalid!");
		else {
			levelScene.finishActor(targetIndex);
			reader.advance();
		}
	}

	private final void setFrameState(GameWorld levelScene) {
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

	private final void deactivateSprite(GameWorld levelScene) {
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

	private final void showInfo(GameWorld levelScene) {
		int targetIndex = reader.nextInt();
		int statType = reader.nextInt();
		String textMessage = reader.nextToken();
		if (((targetIndex == 16777215) || (statType == 16777215))
				|| (textMessage == NO_STRING)) {
			reportError("show info error!");
		} else {
			levelScene.setMessage(targetIndex, statType, textMessage);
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

	private final void setSpriteLayer(GameWorld levelScene) {
		int targetIndex = reader.nextInt();
		int layerValue = reader.nextInt();
		if (targetIndex == 16777215) {
			reportError("disactive id invalid!");
		} else {
			levelScene.killActor(targetIndex,
					layerValue == 16777215 ? -1 : layerValue);
			reader.advance();
		}
	}

	private final void setSpriteSpeed(GameWorld levelScene) {
		int targetIndex = reader.nextInt();
		int speedValue = reader.nextInt();
		if (targetIndex == 16777215) {
			reportError("disactive id invalid!");
		} else {
			levelScene.fireActor(targetIndex,
					speedValue == 16777215 ? -1 : speedValue);
			reader.advance();
		}
	}

	private final void setSpriteState(GameWorld levelScene) {
		int targetIndex = reader.nextInt();
		int stateValue = reader.nextInt();
		if (targetIndex == 16777215) {
			reportError("disactive id invalid!");
		} else {
			levelScene.waitActor(targetIndex,
					stateValue == 16777215 ? -1 : stateValue);
			reader.advance();
		}
	}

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
		reader.clearTokens();
	}

	private final void haltScript() {
		stepDone = true;
		scriptRunning = false;
	}

	private final void reportInvalidCommand() {
		reportError("invalid command! ");
	}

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
