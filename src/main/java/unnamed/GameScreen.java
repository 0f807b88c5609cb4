/*
 * Runs a tile puzzle game on its own thread, keeping most game data in static fields shared by the
 * loop and the drawing code. run dispatches on the static state code to menu, level start, play,
 * float, camera pan and intro steps, then repaints synchronously and sleeps to hold about 20
 * frames per second. loadLevel fills a terrain array and a packed cellData array whose bytes index
 * the blocks and targets arrays or mark the player; getSpriteAt reads those bytes and moveTo
 * rewrites them. Moves pass through moveSprite, tryStep and tryFall, which set off neighbours via
 * processSprite. The loop idles until resumeGame; pause stops it.
 */
package unnamed;

import game.ShuraMidlet;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends Thread {

	/**
	 * Direction tables indexed by a sprite's state: 0 right, 1 up, 2 left, 3 down, with y growing
	 * downward. Index 2 reverses 0 and 3 reverses 1, so (dir + 2) % 4 gives the opposite
	 * direction.
	 */
	public static final int[] dirX = {1, 0, -1, 0};
	public static final int[] dirY = {0, -1, 0, 1};
	/**
	 * Timestamp shared by several waits: startLevel sets it, panCamera uses it to step at most
	 * every 50 ms, and startWaiting marks the start of the 3000 ms delay before a restart.
	 */
	private long lastTickTime;
	/**
	 * Map-pixel point the view is centred on; pixelToScreenX and pixelToScreenY subtract half the
	 * screen from it and clamp the result to the map.
	 */
	public static int cameraX;
	public static int cameraY;
	/**
	 * Map size in pixels, recomputed by loadLevel as mapCols * tileWidth and mapRows * tileHeight.
	 */
	private static int viewWidth = 176;
	private static int viewHeight = 208;
	private static int tileWidth = 32;
	private static int tileHeight = 32;
	private static int screenWidth = 176;
	private static int screenHeight = 208;
	/**
	 * Screen origin added to every converted coordinate; isPointOnScreen subtracts it again and
	 * saveClip clips to it.
	 */
	private static int offsetX = 0;
	private static int offsetY = 0;
	public static GameScreen2 canvas = null;
	private static int level = 0;
	public boolean soundEnabled = true;
	private static int messageX;
	private static int messageY;
	private static int messageWidth;
	private static int messageHeight;
	private static boolean messageFlag;
	private GameController sceneController = null;
	private ShuraMidlet midlet = null;
	private static GameScreen instance = null;
	private boolean running = true;
	private static boolean gameLost;
	private int targetFps = 20;
	// Field initializers run in textual order, so targetFps is already 20 here and the delay is
	// 50 ms. Moving this field above targetFps would divide by zero.
	private int frameDelay = 1000 / this.targetFps;
	/**
	 * Map-pixel y at which drawPlayerShadow stops its column of tiles; focusPlayer sets it for
	 * each float.
	 */
	private static int drawLimitY;
	/**
	 * Step of the intro run by runIntro: 1 and 2 each last one second, 3 shows the first level
	 * text and advances the level, 4 makes run return.
	 */
	private static int phase = 1;
	private static int mapCols;
	private static int mapRows;
	private int exitCell;
	/**
	 * Terrain code per linear cell index row * mapCols + col; a level must fit in 450 cells.
	 */
	private static int[] terrain = new int[450];
	/**
	 * Packed occupancy per cell: bits 0-7 hold a blocks index plus one, or 255 for the player;
	 * bits 8-15 a blocks index plus one for blocks kept beneath other sprites; bits 16-23 a
	 * targets index plus one. Zero in a byte means empty, which is why indexes are stored plus
	 * one.
	 */
	private static int[] cellData = new int[450];
	/**
	 * loadLevel stores into these arrays without bounds checks, so a level with more than 20
	 * blocks, 5 crates, 10 targets or 20 extras throws ArrayIndexOutOfBoundsException.
	 */
	private static Sprite[] blocks = new Sprite[20];
	private static int blockCount = 0;
	private static Sprite[] crates = new Sprite[5];
	private static int crateCount = 0;
	private static Sprite player = Sprite.obtain();
	private static Sprite[] targets = new Sprite[10];
	private static int targetCount = 0;
	private static Sprite[] extras = new Sprite[20];
	private static int extraCount = 0;
	/**
	 * Sprite floated from the player's cell to below the map in state 9; drawPlayerShadow measures
	 * from its y while the player is visible.
	 */
	private static Sprite pendingCrate = Sprite.obtain();
	/**
	 * The sprite carried under the player during the entry or exit float; drawWorld draws it on
	 * top in states 5 and 6.
	 */
	private static Sprite lastMoved;
	/**
	 * Crate visibility kept per crate slot across reloads of the same level, so collected crates
	 * stay hidden after a restart.
	 */
	private static boolean[] crateFlags = new boolean[5];
	/**
	 * Index of the last level loaded; the initial -1 matches no level, so the first load marks
	 * every crate visible.
	 */
	private static int loadedLevel = -1;
	/**
	 * Set when a type 14 crate is collected; it sends state 9 into the intro and makes nextLevel
	 * jump to level 18.
	 */
	private static boolean canAdvance = false;
	/**
	 * Parallel arrays mapping a sprite to an animation state code; only the first stateCount
	 * entries are live, and clearLevel empties them by zeroing the count.
	 */
	private static Sprite[] stateSprites = new Sprite[11];
	private static int[] spriteStates = new int[11];
	private static int stateCount = 0;
	/**
	 * Menu text after wrapping and the scroll window over it; scrollUp and scrollDown also serve
	 * as the up and down pan arrows in state 7.
	 */
	private static String[] messageLines;
	private static int scrollOffset;
	private static int visibleLines;
	private static int lineTotal;
	private static boolean scrollUp;
	private static boolean scrollDown;
	private static boolean arrowLeft;
	private static boolean arrowRight;
	private static boolean showHint;
	/**
	 * render fills the background only while this is set and then clears it; resumeGame sets it
	 * again.
	 */
	private static boolean needsClear = true;
	/**
	 * Code dispatched by run and render: 0 menu, 1 start level, 2 play, 3 level end, 4 message, 5
	 * entry float, 6 exit float, 7 camera pan, 8 wait before restart, 9 crate float, 10 intro.
	 */
	private static int state = 0;
	private static int savedClipHeight;
	private static int savedClipWidth;
	private static int savedClipX;
	private static int savedClipY;
	public static int menuSpeedX;
	public static int menuSpeedY;

	/**
	 * Stores the controller, midlet and canvas and registers this instance; the thread is not
	 * started here, resumeGame calls start.
	 */
	public GameScreen(ShuraMidlet p_midlet, GameController p_scene, GameScreen2 p_canvas) {
		this.sceneController = p_scene;
		this.midlet = p_midlet;
		canvas = p_canvas;
		// The running flag starts false here, so the thread idles until resumeGame sets it.
		this.running = false;
		instance = this;
	}

	private void startLevel(int p_levelIndex) {
		this.lastTickTime = System.currentTimeMillis();
		// Effects are reset before the level loads, since loadLevel queues sparks for crates.
		EffectManager.getInstance().reset();
		this.loadLevel(p_levelIndex);
		int playerStartPos;
		// startCell is a linear cell index: with 6 columns, 20 is column 2, row 3.
		centerCamera(colToPixel((playerStartPos = GameResources.getInstance().startCell) % mapCols), rowToPixel(playerStartPos / mapCols));
		player.init(playerStartPos % mapCols, playerStartPos / mapCols, 26, 0);
		player.active = false;
		// OR-ing 255 sets the low byte to the player marker that getSpriteAt and drawWorld look
		// for. It has to follow loadLevel, which zeroes every cell.
		cellData[playerStartPos] |= 255;
		this.exitCell = GameResources.getInstance().exitCell;
		canvas.resetCommand();
		// State 5 makes run call updatePush each frame until the entry float ends.
		state = 5;
		this.focusPlayer(true);
	}

	public final void run() {
		try {
			Thread.yield();
			while (true) {
				Thread.yield();
				// While running is false the outer loop only yields, so pause leaves the thread
				// alive and resumeGame simply sets the flag again.
				while (running) {
					long frameStart = System.currentTimeMillis();
					if (running) {
						switch (state) {
							case 0 :
								this.runMenu(level);
								break;
							case 1 :
								this.startLevel(level);
								// continue skips the repaint and the frame sleep, so the new
								// level's first frame starts at once in state 5.
								continue;
							case 8 :
								// State 8 lets play go on for 3000 ms after startWaiting before
								// the level restarts.
								if (System.currentTimeMillis() - this.lastTickTime > 3000) {
									this.restartLevel();
									continue;
								}
								// still waiting: keep updating the game
							case 2 :
								this.updateGame();
								break;
							case 5 :
							case 6 :
							case 9 :
								updatePush();
								break;
							case 7 :
								this.panCamera();
								// panCamera paces itself at 50 ms and repaints on each move, so
								// the shared repaint and sleep are skipped.
								continue;
							case 10 :
								this.runIntro();
								if (phase == 4) {
									// After phase 3 calls nextLevel, phase is 4 and run returns,
									// which ends this thread.
									return;
								}
								break;
							default :
								break;
						}
						// repaintAll waits until the canvas has painted, so each frame is drawn
						// before the sleep.
						repaintAll();
						long elapsed;
						// Only the rest of the frame is slept: with a 50 ms frame and 30 ms of
						// work the thread sleeps 20 ms; a frame longer than 50 ms is not slept at
						// all.
						if ((elapsed = System.currentTimeMillis() - frameStart) < this.frameDelay) {
							try {
								Thread.sleep(this.frameDelay - elapsed);
							} catch (Exception sleepError) {
							}
						}
						Thread.yield();
						// When the canvas is no longer shown, the midlet's pauseApp is called from
						// this thread.
						if (!canvas.isShown()) {
							this.midlet.pauseApp();
						}
					}
				}
			}
		} catch (Exception ex) {
			// Any exception from a frame is printed and ends the loop and the thread.
			ex.printStackTrace();
			return;
		}
	}

	/**
	 * Floats the player together with the sprite one row below a cell. On entering, the start is
	 * two rows below the map and the end is the cell below startCell. On leaving, the start is the
	 * cell below exitCell and the end is row -1. The player stays one row above that sprite, and
	 * drawLimitY bounds the shadow column.
	 */
	private void focusPlayer(boolean p_entering) {
		Sprite target;
		int fromRow;
		int fromCol;
		int toRow;
		int toCol;
		int cell;
		if (p_entering) {
			drawLimitY = rowToPixel(mapRows + 2);
			// The sprite one row below the start cell must exist, or target is null and the next
			// line throws. With 6 columns and startCell 20, cell is 26: row 4, column 2.
			cell = GameResources.getInstance().startCell + mapCols;
			target = getSpriteAt(cell / mapCols, cell % mapCols);
			toRow = target.y;
			toCol = target.x;
			fromRow = mapRows + 2;
			fromCol = toCol;
		} else {
			cell = GameResources.getInstance().exitCell + mapCols;
			target = getSpriteAt(cell / mapCols, cell % mapCols);
			fromRow = target.y;
			fromCol = target.x;
			// On leaving, the shadow ends near the carried sprite's row, shifted by the y offset
			// of image 67.
			drawLimitY = rowToPixel(fromRow) + GameResources.getOffsetY(67) - 20;
			toRow = -1;
			toCol = fromCol;
			EffectManager.getInstance().clearSparks();
		}
		lastMoved = target;
		EffectManager.getInstance().addFloatWithDelta(target, fromRow, fromCol, toRow, toCol, 5);
		// The player float runs one row above the carried sprite at the same speed, so the two
		// move together.
		EffectManager.getInstance().addFloatWithDelta(player, fromRow - 1, fromCol, toRow - 1, toCol, 5);
		centerCamera(player.x, player.y);
	}

	private void updatePush() {
		EffectManager.getInstance().update();
		// State 9 waits until the crate float has made the crate visible or carried it off screen,
		// then goes to the intro when canAdvance is set, or back to play.
		if (state == 9) {
			if (pendingCrate.visible || !GameScreen.isPointOnScreen(GameScreen.pixelToScreenX(pendingCrate.x), GameScreen.pixelToScreenY(pendingCrate.y))) {
				if (canAdvance) {
					state = 10;
					resetPlayer();
				} else {
					state = 2;
				}
			}
		} else if (player.visible) {
			if (state == 6) {
				// The end of the exit float finishes the level.
				this.nextLevel();
			} else {
				// The crate float starts at the player's cell and ends two rows below the map.
				EffectManager.getInstance().addFloatWithDelta(pendingCrate, player.y, player.x, mapRows + 2, player.x, -5);
				state = 9;
			}
		} else if (!player.visible) {
			centerCamera(player.x, player.y);
		}
	}

	/**
	 * Restarts the player's timer and the intro at phase 1, so runIntro measures both one-second
	 * steps from here.
	 */
	private static void resetPlayer() {
		player.resetTime();
		phase = 1;
	}

	private void runIntro() {
		long now = System.currentTimeMillis();
		switch (phase) {
			case 1 :
				// Each step waits one second from player.startTime, which is reset at every
				// advance.
				if (now - player.startTime > 1000) {
					++phase;
					player.resetTime();
				}
				break;
			case 2 :
				if (now - player.startTime > 1000) {
					++phase;
					player.resetTime();
				}
				break;
			case 3 :
				// showMessage blocks this thread until a key arrives after at least 1500 ms;
				// nextLevel then sets state 1, so the next frame loads the level.
				showMessage(GameResources.getInstance().getLevelTexts(level)[0], false);
				this.nextLevel();
				++phase;
				break;
			default :
				break;
		}
	}

	private void handleKeys() {
		// Pausing is checked before the visibility guard, so it works during floats; the command
		// then reaches the default branch and is reset.
		if (canvas.command == 8) {
			this.pause();
		} else if (!player.visible) {
			return;
		}
		if (canvas.command == 4) {
			state = 7;
			updateArrows(tileWidth, tileHeight);
			canvas.resetCommand();
		} else {
			int key;
			switch (key = canvas.command) {
				case 0 :
				case 1 :
				case 2 :
				case 3 :
					// Direction commands are not reset here, so the same command drives the player
					// again on later frames until it changes; moveSprite clears the player's
					// direction after each step.
					player.state = key;
					player.active = true;
					break;
				case 12 :
				case 14 :
					// State 1 makes run reload the level on the next frame; updateGame returns at
					// once when it sees it.
					state = 1;
					break;
				case 13 :
				case 15 :
					this.midlet.pauseApp();
					break;
				default :
					// Any other command is discarded.
					canvas.resetCommand();
			}
		}
	}

	private void panCamera() {
		int key = canvas.command;
		long now;
		// Steps at most once per 50 ms; a command arriving sooner waits for the next step.
		if ((now = System.currentTimeMillis()) - this.lastTickTime >= 50) {
			this.lastTickTime = now;
			// Clamps the camera centre to the range that keeps the screen inside the map: with
			// viewWidth 320 and screenWidth 176, cameraX stays within 88 to 232.
			if (cameraX < screenWidth / 2) {
				cameraX = screenWidth / 2;
			} else if (cameraX > viewWidth - screenWidth / 2) {
				cameraX = viewWidth - screenWidth / 2;
			}
			if (cameraY < screenHeight / 2) {
				cameraY = screenHeight / 2;
			} else if (cameraY > viewHeight - screenHeight / 2) {
				cameraY = viewHeight - screenHeight / 2;
			}
			updateArrows(tileWidth, tileHeight);
			switch (key) {
				case 0 :
				case 1 :
				case 2 :
				case 3 :
					// One tile per command, and the command is reset, so each press moves the view
					// once.
					this.moveCamera(dirX[key] * tileWidth, dirY[key] * tileHeight);
					canvas.resetCommand();
					repaintAll();
					break;
				case 4 :
					state = 2;
					// While floating, the player's x and y are already map pixels; otherwise they
					// are cells and are converted.
					if (!player.visible) {
						centerCamera(player.x, player.y);
					} else {
						centerCamera(colToPixel(player.x), rowToPixel(player.y));
					}
					canvas.resetCommand();
					break;
			}
		}
	}

	/**
	 * Turns a tile's left x and bottom y, as colToPixel and rowToPixel give them, into its centre:
	 * column 3, row 2 give 96 and 96, so the camera centres on 112, 80.
	 */
	private static void centerCamera(int p_x, int p_y) {
		cameraX = p_x + tileWidth / 2;
		cameraY = p_y - tileHeight / 2;
	}

	/**
	 * Screen y of a row's bottom edge, matching the BOTTOM anchor drawCell uses.
	 */
	public static int rowToScreenY(int p_row) {
		return pixelToScreenY(p_row * tileHeight + tileHeight);
	}

	public static int colToScreenX(int p_col) {
		return pixelToScreenX(p_col * tileWidth);
	}

	/**
	 * A map narrower than the screen is centred and the camera is ignored. Otherwise the screen's
	 * left edge in map pixels is cameraX minus half the screen, clamped to the map: with viewWidth
	 * 320 and cameraX 300, cx is 212, clamped to 144, so map x 200 appears at 56 plus offsetX.
	 */
	public static int pixelToScreenX(int p_pixelX) {
		int cx = cameraX - screenWidth / 2;
		if (screenWidth > viewWidth) {
			int offset = screenWidth / 2 - viewWidth / 2;
			return offset + p_pixelX + offsetX;
		} else {
			if (cx < 0) {
				cx = 0;
			} else if (cx > viewWidth - screenWidth) {
				cx = viewWidth - screenWidth;
			}
			return p_pixelX - cx + offsetX;
		}
	}

	/**
	 * Same rule vertically, using cameraY, viewHeight and screenHeight.
	 */
	public static int pixelToScreenY(int p_pixelY) {
		int cy = cameraY - screenHeight / 2;
		if (screenHeight > viewHeight) {
			int offset = screenHeight / 2 - viewHeight / 2;
			return offset + p_pixelY + offsetY;
		} else {
			if (cy < 0) {
				cy = 0;
			} else if (cy > viewHeight - screenHeight) {
				cy = viewHeight - screenHeight;
			}
			return p_pixelY - cy + offsetY;
		}
	}

	private static int pixelToCol(int p_pixel) {
		return p_pixel / tileWidth;
	}

	/**
	 * Integer division. Because rowToPixel adds one tile, pixelToRow(rowToPixel(r)) is r + 1: row
	 * 2 gives 96, which maps back to 3.
	 */
	private static int pixelToRow(int p_pixel) {
		return p_pixel / tileHeight;
	}

	public static int colToPixel(int p_col) {
		return p_col * tileWidth;
	}

	/**
	 * Gives the bottom edge of a row, not its top: row 0 maps to 32, row 2 to 96.
	 */
	public static int rowToPixel(int p_row) {
		return p_row * tileHeight + tileHeight;
	}

	private static boolean isCellOnScreen(int p_row, int p_col) {
		return GameScreen.isPointOnScreen(colToScreenX(p_col), rowToScreenY(p_row));
	}

	/**
	 * Accepts points up to 32 pixels beyond each edge, so tiles partly on screen are still drawn.
	 */
	private static boolean isPointOnScreen(int p_screenX, int p_screenY) {
		int offsetSY = p_screenY - offsetY;
		int offsetSX = p_screenX - offsetX;
		return offsetSX >= -32 && offsetSY >= -32 && offsetSX <= screenWidth + 32 && offsetSY <= screenHeight + 32;
	}

	/**
	 * Only the linear index is tested, so a column past either edge lands on a neighbouring row:
	 * with 6 columns, row 1 column -1 is index 5 and counts as inside.
	 */
	private static boolean isOutside(int p_row, int p_col) {
		int pos;
		return (pos = p_row * mapCols + p_col) >= mapCols * mapRows || pos < 0;
	}

	private void loadLevel(int p_levelIndex) {
		byte[] map = GameResources.getInstance().getLevelData(p_levelIndex);
		mapCols = GameResources.getInstance().width;
		mapRows = GameResources.getInstance().height;
		int i = 0;
		int len = map.length;
		// clearLevel releases the previous sprites and zeroes terrain; cellData is zeroed here, so
		// both arrays start empty whatever the new level's size.
		this.clearLevel();
		for (int j = 0; j < cellData.length; ++j) {
			cellData[j] = 0;
		}
		for (; i < len; ++i) {
			byte cell;
			// Each byte is a cell code in row-major order: cell i sits at column i % mapCols, row
			// i / mapCols.
			switch (cell = map[i]) {
				case 0 :
					break;
				// Code 16 creates an extra sprite and also falls through to be stored as terrain.
				case 16 :
					extras[extraCount] = Sprite.obtain();
					extras[extraCount++].init(i % mapCols, i / mapCols, 16, 0);
					// falls through: also stored as terrain
				case 1 :
				case 2 :
				case 7 :
					terrain[i] = cell;
					break;
				// Code 4 becomes crate type 82 and falls into the crate case.
				case 4 :
					cell = 82;
				case 14 :
				case 21 :
					crates[crateCount] = Sprite.obtain();
					crates[crateCount++].init(i % mapCols, i / mapCols, cell, 0);
					// A type 21 crate keeps its type but shows frame 82, and its code turns to 82
					// so it gets the same spark as type 82 crates.
					if (cell == 21) {
						crates[crateCount - 1].setFrameFromIndex(82);
						cell = 82;
					}
					if (cell == 82) {
						EffectManager.getInstance().addSpark(crates[crateCount - 1], 200, 7);
					}
					break;
				// Code 5 becomes block type 68 and falls into the default case.
				case 5 :
					cell = 68;
				default :
					blocks[blockCount] = Sprite.obtain();
					// Stored as index plus one before blockCount is incremented, so the first
					// block writes 1.
					cellData[i] = blockCount + 1;
					blocks[blockCount++].init(i % mapCols, i / mapCols, cell, 0);
					if (cell == 3) {
						blocks[blockCount - 1].setType(65);
					}
					// Codes 11 to 13 show frame 4 and also get an extra sprite with the same code,
					// which deactivateLink looks up later.
					if (cell >= 11 && cell <= 13) {
						blocks[blockCount - 1].setFrameFromIndex(4);
						extras[extraCount] = Sprite.obtain();
						extras[extraCount++].init(i % mapCols, i / mapCols, cell, 0);
					}
					// these blocks live in the second byte of the cell
					if (cell >= 8 && cell <= 10 || cell >= 11 && cell <= 13) {
						// A block stored as 4 becomes 0x400, which getSpriteAt and checkTrigger
						// read from the second byte.
						cellData[i] = cellData[i] << 8;
						blocks[blockCount - 1].state = 0;
					}
					// Code 3 also keeps terrain 3, moves to the second byte and gets an extra
					// sprite of type 66.
					if (cell == 3) {
						terrain[i] = cell;
						cellData[i] = cellData[i] << 8;
						extras[extraCount] = Sprite.obtain();
						extras[extraCount++].init(i % mapCols, i / mapCols, 66, 0);
					}
					break;
				case 15 :
					targets[targetCount] = Sprite.obtain();
					// + binds tighter than <<, so the first target writes 1 << 16, which is
					// 0x10000.
					cellData[i] = targetCount + 1 << 16;
					targets[targetCount++].init(i % mapCols, i / mapCols, cell, 0);
					break;
			}
		}
		viewWidth = mapCols * tileWidth;
		viewHeight = mapRows * tileHeight;
		int i1;
		// A new level index marks every crate visible; reloading the same index restores the saved
		// flags.
		if (loadedLevel != p_levelIndex) {
			loadedLevel = p_levelIndex;
			for (i1 = 0; i1 < crateCount; ++i1) {
				crateFlags[i1] = true;
			}
		} else {
			for (i1 = 0; i1 < crateCount; ++i1) {
				crates[i1].visible = crateFlags[i1];
			}
		}
	}

	/**
	 * Sprites are released before the counts are zeroed. stateCount is reset too, which frees
	 * every state slot.
	 */
	private void clearLevel() {
		disposeSprites(crates, crateCount);
		disposeSprites(blocks, blockCount);
		disposeSprites(targets, targetCount);
		disposeSprites(extras, extraCount);
		extraCount = 0;
		crateCount = 0;
		blockCount = 0;
		targetCount = 0;
		stateCount = 0;
		for (int i = 0; i < terrain.length; ++i) {
			terrain[i] = 0;
		}
	}

	/**
	 * Releases and nulls the first p_len slots; null slots are skipped.
	 */
	private static void disposeSprites(Sprite[] p_arr, int p_len) {
		for (int i = 0; i < p_len; ++i) {
			if (p_arr[i] != null) {
				p_arr[i].release();
				p_arr[i] = null;
			}
		}
	}

	/**
	 * Every block is offered each frame; processSprite acts only on blocks that are active and
	 * visible.
	 */
	private void processBlocks() {
		for (int i = 0; i < blockCount; i++) {
			processSprite(blocks[i]);
		}
	}

	private void updateGame() {
		EffectManager.getInstance().update();
		if (state != 8) {
			// Keys are ignored while waiting for a restart in state 8.
			this.handleKeys();
		}
		// A restart command set state 1; returning lets run reload the level on the next frame.
		if (state == 1) {
			return;
		}
		if (!player.visible) {
			centerCamera(player.x, player.y);
		} else if (state != 8) {
			// If the player's cell lies outside the map, the level restarts after one more
			// repaint.
			if (GameScreen.isOutside(player.y, player.x)) {
				repaintAll();
				this.restartLevel();
				return;
			}
			if (player.active) {
				centerCamera(colToPixel(player.x), rowToPixel(player.y));
				// Reaching the exit cell drops the player, starts the exit float and switches to
				// state 6, skipping this frame's target and block updates.
				if (this.exitCell == player.y * mapCols + player.x) {
					this.dropSprite(player);
					this.focusPlayer(false);
					state = 6;
					return;
				}
				this.movePlayer();
			}
		}
		// Targets and blocks update after the player each frame.
		this.updateTargets();
		this.processBlocks();
	}

	private void updateTargets() {
		for (int i = 0; i < targetCount; i++) {
			Sprite sprite = targets[i];
			int targetRow = player.y;
			if (sprite.visible) {
				// While the player floats its y is in map pixels and is converted to a row first.
				if (!player.visible) {
					targetRow = pixelToRow(targetRow);
				}
				// A target starts chasing when nothing is above it, it shares the player's row,
				// and the player is not dressed as a guard.
				if (getSpriteAt(sprite.y - 1, sprite.x) == null && sprite.y == targetRow && player.isPrisoner()) {
					sprite.chasing = true;
				}
				if (sprite.chasing) {
					sprite.active = true;
					this.chooseDirection(sprite);
				}
				// A target made active elsewhere, for example by tryFall, also moves without
				// chasing.
				if (sprite.active) {
					this.moveSprite(sprite, false);
				}
			}
		}
	}

	// picks the direction that brings the sprite closest to the player
	private void chooseDirection(Sprite p_sprite) {
		int playerRow = player.y;
		int playerCol = player.x;
		int row = p_sprite.y;
		int col = p_sprite.x;
		if (!player.visible) {
			playerRow = pixelToRow(playerRow);
			playerCol = pixelToCol(playerCol);
		}
		// Starting one above the current distance lets a step that keeps the distance win. At
		// distance 4, a step that stays at 4 passes 4 < 5 and then becomes the new bar.
		int currentDist = distanceSquared(playerRow, playerCol, row, col) + 1;
		int bestDir = -1;
		for (int dir = 0; dir < 4; dir++) {
			int here = getTerrain(row, col);
			// Horizontal steps need no sprite above the destination. From terrain 7 or 16 they
			// also need solid terrain below.
			if ((dir != 2 && dir != 0 || here != 7 && here != 16 || Sprite.isSolid(getTerrain(row + 1, col)))
					&& (dir != 2 && dir != 0 || getSpriteAt(row - 1, col + dirX[dir]) == null)) {
				int newDist = distanceSquared(playerRow, playerCol, row + dirY[dir], col + dirX[dir]);
				int nextTerrain;
				Sprite beyond;
				// Vertical steps need terrain 7 or 16 in the next cell and no person two
				// cells away.
				if ((dir != 1 && dir != 3
						|| ((nextTerrain = getTerrain(row + dirY[dir], col + dirX[dir])) == 7 || nextTerrain == 16)
								&& ((beyond = getSpriteAt(row + dirY[dir] * 2, col + dirX[dir])) == null || !beyond.isPerson()))
						&& (newDist < currentDist || newDist == currentDist && (dir == 1 || dir == 3))) {
					bestDir = dir;
					currentDist = newDist;
				}
			}
		}
		// bestDir stays -1 when no step qualifies, which moveSprite handles as standing still.
		p_sprite.state = bestDir;
	}

	/**
	 * Squared distance is enough for comparisons; the formula is symmetric, so the order of the
	 * point pairs does not matter.
	 */
	private static int distanceSquared(int x1, int y1, int x2, int y2) {
		return (x2 - x1) * (x2 - x1) + (y2 - y1) * (y2 - y1);
	}

	private void moveSprite(Sprite p_sprite, boolean p_isPlayer) {
		boolean faced = false;
		// A falling sprite does nothing else this frame and drops its intended direction.
		if (tryFall(p_sprite)) {
			p_sprite.clearState();
			return;
		}
		int originalRow = p_sprite.y;
		int originalCol = p_sprite.x;
		if (p_isPlayer) {
			// The player collects any crate in its current cell before moving.
			this.releaseCrateAt(originalRow, originalCol);
		}
		// State -1 means no move was chosen and the sprite settles: flagged if something stands on
		// it, dropped when terrain other than 0 or 7 or a sprite is below, otherwise its spark is
		// cleared on non-empty terrain or it is dropped.
		if (p_sprite.state == -1) {
			if (getSpriteAt(originalRow - 1, originalCol) != null) {
				flagSprite(p_sprite);
				return;
			}
			if (getTerrain(originalRow + 1, originalCol) != 0
					&& getTerrain(originalRow + 1, originalCol) != 7
					|| getSpriteAt(originalRow + 1, originalCol) != null) {
				this.dropSprite(p_sprite);
				return;
			}
			if (getTerrain(originalRow, originalCol) != 0) {
				clearSprite(p_sprite);
				return;
			}
			this.dropSprite(p_sprite);
			return;
		}
		Sprite support;
		// Walking sideways on a type 68 sprite pushes that support the opposite way; (state + 2) %
		// 4 turns 0 into 2 and 2 into 0. If the support moved off, the walker turns and its own
		// direction is reversed.
		if ((support = getSpriteAt(originalRow + 1, originalCol)) != null
				&& (p_sprite.state == 2 || p_sprite.state == 0)
				&& support.isTypeSixtyEight()) {
			support.state = (p_sprite.state + 2) % 4;
			support.active = true;
			this.tryStep(support, false, 68);
			if (getSpriteAt(originalRow + 1, originalCol) == null) {
				turnSprite(p_sprite, p_sprite.state);
				p_sprite.state = (p_sprite.state + 2) % 4;
				support.state = -1;
				faced = true;
			}
		}
		// Climbing stops when a sprite is one or two rows above.
		if (p_sprite.state == 1
				&& (getSpriteAt(originalRow - 1, originalCol) != null
						|| getSpriteAt(originalRow - 2, originalCol) != null)) {
			clearSprite(p_sprite);
			p_sprite.clearState();
			return;
		}
		Sprite below = getSpriteAt(originalRow + 2, originalCol);
		// Going down stops when a person is two rows below.
		if (p_sprite.state == 3 && below != null && below.isPerson()) {
			clearSprite(p_sprite);
			p_sprite.clearState();
			return;
		}
		int topCell = getTerrain(originalRow - 1, originalCol);
		// Climbing needs ladder terrain both here and above; going down needs it below, or the
		// sprite is dropped instead.
		if (p_sprite.state == 1
				&& (!Sprite.isLadder(topCell) || !Sprite.isLadder(getTerrain(originalRow, originalCol)))) {
			clearSprite(p_sprite);
			p_sprite.clearState();
			return;
		}
		int bottomCell = getTerrain(originalRow + 1, originalCol);
		if (p_sprite.state == 3 && !Sprite.isLadder(bottomCell)) {
			this.dropSprite(p_sprite);
			p_sprite.clearState();
			return;
		}
		int nextRow = originalRow + GameScreen.dirY[p_sprite.state];
		int nextCol = originalCol + GameScreen.dirX[p_sprite.state];
		int nextTerrain;
		// Terrain 1 and 2 block the step outright.
		if ((nextTerrain = getTerrain(nextRow, nextCol)) != 1 && nextTerrain != 2) {
			Sprite nextSprite = getSpriteAt(nextRow, nextCol);
			// A non-player entering a prisoner's cell sideways catches it: the prisoner is
			// flagged, the catcher is hidden by finishMove and state 8 starts the delayed restart.
			if (!p_isPlayer && nextSprite != null && nextSprite.isPrisoner()
					&& (p_sprite.state == 2 || p_sprite.state == 0)) {
				nextSprite.clearState();
				flagSprite(nextSprite);
				finishMove(p_sprite, p_sprite.state);
				this.startWaiting();
				return;
			}
			if (nextSprite != null) {
				setSpriteDirection(p_sprite, p_sprite.state);
				faced = true;
			}
			// A type 6 or 68 sprite in the way is pushed in the same direction; passing true skips
			// the equal-kind stop in tryStep.
			if (nextSprite != null
					&& (nextSprite.isTypeSix() || nextSprite.isTypeSixtyEight())) {
				nextSprite.state = p_sprite.state;
				nextSprite.active = true;
				tryStep(nextSprite, true, nextSprite.type);
			}
			// If the pushed sprite did not leave the cell, the mover stays put.
			if (nextSprite != null && getSpriteAt(nextRow, nextCol) != null) {
				p_sprite.clearState();
				return;
			}
			if (!faced) {
				if (getSpriteState(p_sprite) == 5) {
					setSpriteDirection(p_sprite, p_sprite.state);
				} else {
					turnSprite(p_sprite, p_sprite.state);
				}
			}
			moveTo(p_sprite, p_sprite.state);
			if (p_sprite.state != 1) {
				// nextRow minus the step is the start row, so this wakes the sprite that stood on
				// the vacated cell; it is skipped when moving up, since the mover is then in that
				// cell.
				wakeCell(nextRow - GameScreen.dirY[p_sprite.state] - 1, nextCol - GameScreen.dirX[p_sprite.state]);
			}
			// Re-checks a plate under the cell just left, so it can be released.
			checkTrigger(nextRow - GameScreen.dirY[p_sprite.state], nextCol - GameScreen.dirX[p_sprite.state]);
			// Clearing the direction makes each step last one command; handleKeys sets it again
			// while the command holds.
			p_sprite.state = -1;
			return;
		}
		clearSprite(p_sprite);
		p_sprite.clearState();
	}

	/**
	 * Play continues in state 8, and run restarts the level 3000 ms after this timestamp.
	 */
	private void startWaiting() {
		state = 8;
		lastTickTime = System.currentTimeMillis();
	}

	private void movePlayer() {
		this.moveSprite(player, true);
	}

	private void releaseCrateAt(int p_row, int p_col) {
		for (int i = 0; i < crateCount; ++i) {
			Sprite crate;
			if ((crate = crates[i]).visible && p_row == crate.y && p_col == crate.x) {
				crateFlags[i] = false;
				crate.visible = false;
				clearSprite(crate);
				// Crate i shows level text i; showMessage blocks until a key arrives.
				showMessage(GameResources.getInstance().getLevelTexts(level)[i], true);
				// A type 21 crate switches the player's type to 15, the code targets are loaded
				// with.
				if (crate.type == 21) {
					clearSprite(player);
					player.setType(15);
				}
				// A type 14 crate sets canAdvance and keeps its flag true, so it is visible again
				// when the level reloads.
				if (crate.type == 14) {
					canAdvance = true;
					crateFlags[i] = true;
				}
			}
		}
	}

	/**
	 * Moves a type 6 sprite through tryStep as a non-player.
	 */
	private void moveOneStep(Sprite p_sprite) {
		this.tryStep(p_sprite, false, 6);
	}

	/**
	 * One step for a pushed or sliding sprite. It stops and clears its state when a sprite or
	 * solid terrain blocks the way. It also stops when the flip kind below outranks its sprite
	 * kind, or equals it for non-players. A type 68 sprite loses its spark on every stop.
	 */
	private void tryStep(Sprite p_sprite, boolean p_isPlayer, int p_spriteType) {
		if (tryFall(p_sprite)) {
			return;
		}
		// tryFall sets hitFlag on every fall step; the first step after landing clears it and
		// plays sound 0 when the sprite is on screen.
		if (p_sprite.hitFlag) {
			p_sprite.hitFlag = false;
			if (GameScreen.isCellOnScreen(p_sprite.y, p_sprite.x) && this.soundEnabled) {
				GameResources.getInstance().playSound(0);
			}
		}
		// With no direction the sprite stops; a type 68 sprite also loses its spark.
		if (p_sprite.state == -1) {
			if (p_spriteType == 68) {
				clearSprite(p_sprite);
			}
			p_sprite.clearState();
			return;
		}
		if (getSpriteAt(p_sprite.y + GameScreen.dirY[p_sprite.state], p_sprite.x + GameScreen.dirX[p_sprite.state]) != null
				|| Sprite.isSolid(getTerrain(p_sprite.y + GameScreen.dirY[p_sprite.state], p_sprite.x + GameScreen.dirX[p_sprite.state]))) {
			if (p_spriteType == 68) {
				clearSprite(p_sprite);
			}
			if (!p_isPlayer && GameScreen.isCellOnScreen(p_sprite.y, p_sprite.x)
					&& this.soundEnabled) {
				GameResources.getInstance().playSound(0);
			}
			p_sprite.clearState();
			return;
		}
		if (GameResources.getFlipKind(getTerrain(p_sprite.y + 1, p_sprite.x)) > GameResources.getSpriteKind(p_spriteType)
				|| GameResources.getFlipKind(getTerrain(p_sprite.y + 1, p_sprite.x)) == GameResources.getSpriteKind(p_spriteType)
						&& !p_isPlayer) {
			if (p_spriteType == 68) {
				clearSprite(p_sprite);
			}
			p_sprite.clearState();
			return;
		}
		// The support under the start cell is read before moving, since the stop check below
		// concerns where the sprite came from.
		int originalRow = p_sprite.y;
		int originalCol = p_sprite.x;
		int supportCell = getTerrain(originalRow + 1, originalCol);
		refreshSprite(p_sprite);
		moveTo(p_sprite, p_sprite.state);
		if (!p_isPlayer) {
			checkTrigger(originalRow, originalCol);
		}
		// On support whose flip kind equals the sprite kind, the sprite moves one step and then
		// stops; only a push with p_isPlayer true gets past the check above in that case.
		if (GameResources.getFlipKind(supportCell) == GameResources.getSpriteKind(p_spriteType)) {
			p_sprite.state = -1;
		}
	}

	private void checkTrigger(int p_row, int p_col) {
		// Only a block in the second byte can trigger: cellData 0x300 gives index 3, blocks[2],
		// which is updated if it is a plate.
		int objIndex = (cellData[p_row * mapCols + p_col] & 0xFF00) >> 8;
		Sprite obj;
		if (objIndex > 0 && (obj = blocks[objIndex - 1]).isPlate()) {
			obj.active = true;
			updatePlate(obj);
		}
	}

	private void updatePlate(Sprite p_sprite) {
		int row = p_sprite.y;
		int col = p_sprite.x;
		// A plate counts as pressed when getSpriteAt finds a sprite in its cell or the player's x
		// and y equal that cell; an unpressed plate goes inactive, so processBlocks stops updating
		// it.
		if (getSpriteAt(row, col) != null || player.x == col && player.y == row) {
			setPlatePressed(p_sprite, true);
		} else {
			setPlatePressed(p_sprite, false);
			p_sprite.active = false;
		}
	}

	private void setPlatePressed(Sprite p_sprite, boolean p_pressed) {
		int spriteType = p_sprite.type;
		// The type encodes link index and pressed state: pressed plates use index + 23, released
		// ones index + 8. Plate type 9 is index 1; pressing makes it 24, releasing gives 24 - 23 =
		// 1 and back to 9. The state check makes repeated calls with the same value do nothing.
		if (p_pressed) {
			if (p_sprite.state == 1) {
				return;
			}
			spriteType -= 8;
			p_sprite.state = 1;
			p_sprite.setType(spriteType + 23);
			for (int i = 0; i < blockCount; ++i) {
				Sprite sprite;
				if ((sprite = blocks[i]).isLink() && spriteType == sprite.getLinkIndex()) {
					this.activateLink(sprite);
				}
			}
		} else {
			if (p_sprite.state == 0) {
				return;
			}
			spriteType -= 23;
			p_sprite.state = 0;
			p_sprite.setType(spriteType + 8);
			for (int i = 0; i < blockCount; ++i) {
				Sprite sprite;
				if ((sprite = blocks[i]).isLink() && spriteType == sprite.getLinkIndex()) {
					this.deactivateLink(sprite);
				}
			}
		}
	}

	private void finishMove(Sprite p_sprite, int p_dir) {
		// The frame is chosen by direction, then the sprite is hidden and its x and y turn from a
		// cell into map pixels, the form updateTargets and the camera use for sprites that are not
		// visible.
		if (p_dir == 2) {
			p_sprite.setFrameFromIndex(59);
		} else {
			p_sprite.setFrameFromIndex(62);
		}
		clearSprite(p_sprite);
		p_sprite.visible = false;
		p_sprite.x = colToPixel(p_sprite.x);
		p_sprite.y = rowToPixel(p_sprite.y);
		EffectManager.getInstance().addSpark(p_sprite, 70, 3);
		if (this.soundEnabled) {
			GameResources.getInstance().playSound(1);
		}
	}

	private void activateLink(Sprite p_sprite) {
		// Opening sets state 1; getSpriteAt ignores second-byte links in state 1 or 2, so the
		// sprite above loses its support and is processed at once, which lets it fall.
		if (p_sprite.state == 1 || p_sprite.state == 2) {
			return;
		}
		p_sprite.state = 1;
		p_sprite.setFrameFromIndex(21);
		Sprite above;
		if ((above = getSpriteAt(p_sprite.y - 1, p_sprite.x)) != null) {
			above.active = true;
			this.processSprite(above);
		}
	}

	private void deactivateLink(Sprite p_sprite) {
		// An empty cell returns the link to state 0. An occupied one leaves it in state 2, which
		// neither activateLink nor this method leaves again, and swaps the matching extra to frame
		// 5 with an explosion.
		if (p_sprite.state == 2 || p_sprite.state == 0) {
			return;
		}
		int row = p_sprite.y;
		int col = p_sprite.x;
		if (getSpriteAt(row, col) == null) {
			p_sprite.state = 0;
			p_sprite.setFrameFromIndex(4);
			return;
		}
		Sprite linked = null;
		p_sprite.state = 2;
		p_sprite.setFrameFromIndex(22);
		// The loop stops at the extra with the same type and cell; loadLevel creates one for each
		// code 11 to 13 block.
		for (int i = 0; i < extraCount
				&& ((linked = extras[i]).type != p_sprite.type || linked.x != col || linked.y != row);
				i++) {
		}
		linked.setFrameFromIndex(5);
		EffectManager.getInstance().playExplosion(row, col);
	}

	private void wakeCell(int p_row, int p_col) {
		Sprite sprite;
		if ((sprite = getSpriteAt(p_row, p_col)) != null) {
			sprite.active = true;
		}
		// processSprite accepts null, so an empty cell does nothing.
		this.processSprite(sprite);
	}

	/**
	 * Dispatches by kind. A prisoner always moves the player sprite, whichever sprite was passed.
	 * Returns true only when the sprite was active and visible.
	 */
	private boolean processSprite(Sprite p_sprite) {
		if (p_sprite != null && p_sprite.active && p_sprite.visible) {
			if (p_sprite.isTypeSix()) {
				this.moveOneStep(p_sprite);
			} else if (p_sprite.isTypeSixtyEight()) {
				this.tryStep(p_sprite, false, 68);
			} else if (p_sprite.isPlate()) {
				this.updatePlate(p_sprite);
			} else if (p_sprite.isPrisoner()) {
				this.movePlayer();
			} else if (p_sprite.isGuard()) {
				this.moveSprite(p_sprite, false);
			}
			return true;
		}
		return false;
	}

	private void flagSprite(Sprite p_sprite) {
		int state;
		// States 5 and 6 are left alone; otherwise the sprite shows frame base + 15, 27 for
		// prisoners and 43 for others, with no spark and state 5.
		if ((state = getSpriteState(p_sprite)) == 5 || state == 6) {
			return;
		}
		int frameBase;
		if (p_sprite.isPrisoner()) {
			frameBase = 27;
		} else {
			frameBase = 43;
		}
		EffectManager.getInstance().removeSpark(p_sprite);
		p_sprite.setFrameFromIndex(frameBase + 15);
		setSpriteState(p_sprite, 5);
	}

	private void dropSprite(Sprite p_sprite) {
		// State 9 makes repeated drops do nothing; resetTime restarts the sprite's timer for the
		// new frame.
		if (getSpriteState(p_sprite) == 9) {
			return;
		}
		int frameBase;
		if (p_sprite.isPrisoner()) {
			frameBase = 26;
		} else {
			frameBase = 15;
		}
		clearSprite(p_sprite);
		p_sprite.setFrameFromIndex(frameBase);
		p_sprite.resetTime();
		setSpriteState(p_sprite, 9);
	}

	private void setSpriteDirection(Sprite p_sprite, int p_dir) {
		int currentState = getSpriteState(p_sprite);
		int nextState;
		int frameBase;
		if (p_sprite.isPrisoner()) {
			frameBase = 27;
		} else {
			frameBase = 43;
		}
		// Left sets state 2 with frame base + 3 and right state 4 with base + 9, returning early
		// when already there; vertical directions only clear the spark.
		if (p_dir == 2) {
			if (currentState == 2) {
				return;
			}
			p_sprite.setFrameFromIndex(frameBase + 3);
			nextState = 2;
		} else {
			if (p_dir != 0) {
				clearSprite(p_sprite);
				return;
			}
			if (currentState == 4) {
				return;
			}
			p_sprite.setFrameFromIndex(frameBase + 9);
			nextState = 4;
		}
		setSpriteState(p_sprite, nextState);
		clearSprite(p_sprite);
		EffectManager.getInstance().addSpark(p_sprite, 50, 3);
	}

	private static void clearSprite(Sprite p_sprite) {
		// Clearing a sprite means removing its spark effect.
		EffectManager.getInstance().removeSpark(p_sprite);
	}

	private void finishTurn(Sprite p_sprite) {
		clearSprite(p_sprite);
	}

	private void turnSprite(Sprite p_sprite, int p_dir) {
		int frameBase;
		int currentState = getSpriteState(p_sprite);
		if (p_sprite.isPrisoner()) {
			frameBase = 27;
		} else {
			frameBase = 43;
		}
		int nextState;
		// Vertical moves always set state 6 with frame base + 12; left sets 1 with the base frame
		// and right 3 with base + 6, skipped when already in that state. The spark is then
		// replaced.
		if (p_dir == 1 || p_dir == 3) {
			p_sprite.setFrameFromIndex(frameBase + 12);
			nextState = 6;
		} else if (p_dir == 2) {
			if (currentState == 1) {
				return;
			}
			p_sprite.setFrameFromIndex(frameBase);
			nextState = 1;
		} else {
			if (currentState == 3) {
				return;
			}
			p_sprite.setFrameFromIndex(frameBase + 6);
			nextState = 3;
		}
		clearSprite(p_sprite);
		setSpriteState(p_sprite, nextState);
		EffectManager.getInstance().addSpark(p_sprite, 50, 3);
	}

	private void refreshSprite(Sprite p_sprite) {
		// Only type 68 sprites are refreshed: frame 68 and a new spark.
		if (!p_sprite.isTypeSixtyEight()) {
			return;
		}
		clearSprite(p_sprite);
		p_sprite.setFrameFromIndex(68);
		EffectManager.getInstance().addSpark(p_sprite, 50, 2);
	}

	private int getSpriteState(Sprite p_sprite) {
		int index;
		// A sprite without a state slot reads as state 0.
		if ((index = findStateSlot(p_sprite)) == stateCount) {
			return 0;
		}
		return spriteStates[index];
	}

	private void setSpriteState(Sprite p_sprite, int p_state) {
		int index;
		// A sprite without a slot takes the next one. Only clearLevel frees slots, so more than 11
		// distinct sprites in one level overflow the arrays.
		if ((index = findStateSlot(p_sprite)) == stateCount) {
			stateSprites[index] = p_sprite;
			++stateCount;
		}
		spriteStates[index] = p_state;
	}

	/**
	 * Returns stateCount when the sprite has no slot.
	 */
	private static int findStateSlot(Sprite p_sprite) {
		int i;
		// Sprites are compared by identity.
		for (i = 0; i < stateCount && p_sprite != stateSprites[i]; ++i) {
		}
		return i;
	}

	private void moveTo(Sprite p_sprite, int p_dir) {
		int originalRow = p_sprite.y;
		int originalCol = p_sprite.x;
		int nextRow = originalRow + dirY[p_dir];
		int nextCol = originalCol + dirX[p_dir];
		// 0xFFFFFF00 clears bits 0-7 and 0xFF00FFFF clears bits 16-23.
		int clearMask = 0xFFFFFF00;
		boolean movesTarget = false;
		try {
			// no block in the low byte: the moving sprite is a target in the third byte
			if ((cellData[originalRow * mapCols + originalCol] & 255) == 0) {
				movesTarget = true;
				clearMask = 0xFF00FFFF;
			}
		} catch (Exception e) {
			System.out.println("i = " + originalRow + " j = " + originalCol);
		}
		// A step into the map copies the moving byte to the new cell and checks for a plate there;
		// a step off the map hides and deactivates the sprite instead. Either way the old byte is
		// cleared: moving right from row 2 column 3 with 6 columns moves it from index 15 to 16.
		if (!isOutside(nextRow, nextCol)) {
			if (movesTarget) {
				cellData[nextRow * mapCols + nextCol] &= 0xFF00FFFF;
				cellData[nextRow * mapCols + nextCol] |= cellData[originalRow * mapCols + originalCol]
						& 0xFF0000;
			} else {
				cellData[nextRow * mapCols + nextCol] &= 0xFFFFFF00;
				cellData[nextRow * mapCols + nextCol] |= cellData[originalRow * mapCols + originalCol]
						& 255;
			}
			checkTrigger(nextRow, nextCol);
		} else {
			p_sprite.visible = false;
			p_sprite.active = false;
		}
		cellData[originalRow * mapCols + originalCol] &= clearMask;
		// The sprite's x and y are not changed here; the float effect gets the start cell and
		// direction.
		EffectManager.getInstance().addFloatSimple(p_sprite, originalRow, originalCol, p_dir);
	}

	// returns true when the sprite is (or keeps) falling
	private boolean tryFall(Sprite p_sprite) {
		int originalRow = p_sprite.y;
		int originalCol = p_sprite.x;
		int nextCell = getTerrain(originalRow + 1, originalCol);
		Sprite pusherSprite;
		// A sprite below decides alone: a guard is flagged and stops chasing, the player is woken,
		// and another sprite that can itself fall reports this one as falling without moving it;
		// anything else supports it.
		if ((pusherSprite = getSpriteAt(originalRow + 1, originalCol)) != null) {
			if (pusherSprite.isGuard()) {
				pusherSprite.clearState();
				pusherSprite.active = true;
				pusherSprite.chasing = false;
				flagSprite(pusherSprite);
			} else if (pusherSprite.isPrisoner()) {
				pusherSprite.active = true;
			} else if (!pusherSprite.isTypeSixtyFive()
					&& !pusherSprite.isLink()
					&& getSpriteAt(originalRow + 2, originalCol) == null
					&& getTerrain(originalRow + 2, originalCol) == 0) {
				return true;
			}
			return false;
		}
		// Terrain other than 0 and 7 holds anything; terrain 7 holds guards and prisoners only.
		if (nextCell != 0 && nextCell != 7) {
			return false;
		}
		if (nextCell == 7 && (p_sprite.isGuard() || p_sprite.isPrisoner())) {
			return false;
		}
		if (p_sprite.isGuard() || p_sprite.isPrisoner()) {
			this.dropSprite(p_sprite);
		}
		// hitFlag makes tryStep play the landing sound on the next non-falling step.
		p_sprite.hitFlag = true;
		moveTo(p_sprite, 3);
		Sprite top;
		// The sprite left above is processed at once, so stacks fall together.
		if ((top = getSpriteAt(originalRow - 1, originalCol)) != null
				&& top.visible) {
			this.processSprite(top);
		}
		return true;
	}

	private static int getTerrain(int p_row, int p_col) {
		// Cells off the map read as terrain 0, empty, so sprites can fall off and moveTo then
		// hides them.
		if (GameScreen.isOutside(p_row, p_col)) {
			return 0;
		}
		return terrain[p_row * mapCols + p_col];
	}

	private static Sprite getSpriteAt(int p_row, int p_col) {
		// Checks the low byte first, then the second, then the third. A second-byte block is
		// returned only if it is a link not in state 1 or 2, or has type 65. For 0x010300 the low
		// byte is empty, so blocks[2] if it qualifies, otherwise targets[0].
		if (GameScreen.isOutside(p_row, p_col)) {
			return null;
		}
		int cellValue = cellData[p_row * mapCols + p_col];
		int blockIdx;
		if ((blockIdx = cellValue & 255) == 255) {
			return player;
		}
		if (blockIdx > 0) {
			return blocks[blockIdx - 1];
		}
		int lowerIdx;
		if ((lowerIdx = (cellValue & 0xFF00) >> 8) > 0) {
			int type = blocks[lowerIdx - 1].type;
			if (blocks[lowerIdx - 1].isLink()) {
				if (blocks[lowerIdx - 1].state != 1
						&& blocks[lowerIdx - 1].state != 2) {
					return blocks[lowerIdx - 1];
				}
				return null;
			}
			if (type == 65) {
				return blocks[lowerIdx - 1];
			}
		}
		int targetIdx;
		if ((targetIdx = (cellValue & 0xFF0000) >> 16) > 0) {
			return targets[targetIdx - 1];
		}
		return null;
	}

	private void runMenu(int p_levelIndex) {
		String levelTitle = GameResources.getText(28);
		messageLines = TextRenderer.wrapText(levelTitle, 150, 101);
		// The title is text 28 and the body for level n is text 28 + 2n + 1, so level 2 uses text
		// 33. Both wrap at width 150.
		String levelBody = GameResources.getText(28 + 2 * p_levelIndex + 1);
		String[] bodyLines = TextRenderer.wrapText(levelBody, 150, 101);
		String[] merged = new String[bodyLines.length + messageLines.length];
		for (int i = 0; i < messageLines.length; ++i) {
			merged[i] = messageLines[i];
		}
		for (int i = messageLines.length; i < messageLines.length
				+ bodyLines.length; ++i) {
			merged[i] = bodyLines[i - messageLines.length];
		}
		messageLines = merged;
		scrollOffset = 0;
		visibleLines = 9;
		lineTotal = messageLines.length;
		scrollUp = false;
		scrollDown = false;
		showHint = false;
		GameScreen2.requestRepaint();
		// mapRows and mapCols take the screen size in tiles while the menu is up; loadLevel sets
		// them again.
		mapRows = canvas.getHeight() / tileHeight;
		mapCols = canvas.getWidth() / tileWidth;
		cameraX = 0;
		cameraY = 0;
		// Drawn once without the hint and down arrow, then again with them.
		repaintAll();
		showHint = true;
		if (visibleLines < lineTotal) {
			scrollDown = true;
		} else {
			scrollDown = false;
		}
		repaintAll();
		canvas.resetCommand();
		// This loop polls the canvas on the game thread, so the run loop is held here until a
		// level starts or the game resets.
		while (true) {
			switch (canvas.command) {
				case 1 :
					if (scrollUp) {
						// Scrolling keeps scrollOffset between 0 and lineTotal - visibleLines: 12
						// lines with 9 visible allow offsets 0 to 3.
						--scrollOffset;
						if (scrollOffset == 0) {
							scrollUp = false;
						}
						if (scrollOffset + visibleLines < lineTotal) {
							scrollDown = true;
						}
					}
					canvas.resetCommand();
					repaintAll();
					break;
				case 3 :
					if (scrollDown) {
						++scrollOffset;
						if (scrollOffset > 0) {
							scrollUp = true;
						}
						if (scrollOffset + visibleLines == lineTotal) {
							scrollDown = false;
						}
					}
					canvas.resetCommand();
					repaintAll();
					break;
				case 4 :
					// Below level 17 the selection starts the level; otherwise progress is saved
					// as level 0, the loop stops, images are released and the controller starts a
					// new game.
					if (level < 17) {
						state = 1;
						return;
					}
					this.sceneController.saveLevel(0);
					this.running = false;
					GameResources.getInstance().releaseImages();
					System.gc();
					canvas.overlayActive = false;
					this.sceneController.newGame();
					return;
				default :
					break;
			}
			Thread.yield();
		}
	}

	private static void drawMenu(Graphics g) {
		// Four rows of tile 78 and one row of 94 across 176 pixels form the header, then up to
		// nine lines of text from scrollOffset, 8 pixels apart from y 110.
		canvas.fillBackground(g, 0x191910);
		Image imgTile;
		int tileH = (imgTile = GameResources.getImage(78, 0)).getHeight();
		int tileW = imgTile.getWidth();
		int py = 0;
		for (int i = 0; i < 4; ++i) {
			for (int px = 0; px < 176; px += tileW) {
				g.drawImage(imgTile, px, py, Graphics.TOP | Graphics.LEFT);
			}
			py += tileH;
		}
		Image imgBorder;
		int borderW = (imgBorder = GameResources.getImage(94, 0)).getWidth();
		for (int px = 0; px < 176; px += borderW) {
			g.drawImage(imgBorder, px, py, Graphics.TOP | Graphics.LEFT);
		}
		g.drawImage(GameResources.getImage(89, 0), canvas.getWidth() / 2, 14, Graphics.HCENTER | Graphics.TOP);
		if (scrollUp) {
			g.drawImage(GameResources.getImage(80, 0), canvas.getWidth() / 2, 95, Graphics.HCENTER | Graphics.VCENTER);
		}
		if (scrollDown) {
			g.drawImage(GameResources.getImage(79, 0), canvas.getWidth() / 2, canvas.getHeight() - 20, Graphics.HCENTER | Graphics.VCENTER);
		}
		for (int j = scrollOffset; j < scrollOffset + visibleLines && j < lineTotal; ++j) {
			TextRenderer.drawText(g, messageLines[j], canvas.getWidth() / 2, 110 + (j - scrollOffset) * 8, Graphics.HCENTER | Graphics.VCENTER);
		}
		if (showHint) {
			TextRenderer.drawTextAligned(g, GameResources.getText(16), canvas.getWidth() / 2, canvas.getHeight() - 7, Graphics.HCENTER | Graphics.VCENTER, 101);
		}
	}

	public static void render(Graphics p_graphics) {
		// Exceptions are printed rather than thrown, so a failed paint leaves the game running.
		try {
			if (needsClear) {
				canvas.fillBackground(p_graphics, 0x511F02);
				needsClear = false;
			}
			switch (state) {
				case 0 :
					drawMenu(p_graphics);
					break;
				case 2 :
				case 5 :
				case 6 :
				case 8 :
				case 9 :
					drawWorld(p_graphics);
					drawControls(p_graphics);
					break;
				case 3 :
					drawWinLose(p_graphics);
					break;
				case 4 :
					drawMessage(p_graphics);
					break;
				case 7 :
					drawWorld(p_graphics);
					drawArrows(p_graphics);
					break;
				case 10 :
					drawStartHint(p_graphics);
					break;
				default :
					break;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private static void drawControls(Graphics p_graphics) {
		// Centres image 92 vertically in the bottom 16 pixels: for an image 10 high the offset is
		// 3 and its top sits at height - 13; image 93 shares that y on the left.
		int i = 8 - GameResources.getImage(92, 0).getHeight() / 2;
		p_graphics.drawImage(GameResources.getImage(92, 0), canvas.getWidth() - 3, canvas.getHeight() - 16 + i, Graphics.RIGHT | Graphics.TOP);
		p_graphics.drawImage(GameResources.getImage(93, 0), 3, canvas.getHeight() - 16 + i, Graphics.TOP | Graphics.LEFT);
	}

	private static void drawArrows(Graphics p_graphics) {
		if (arrowLeft) {
			p_graphics.drawImage(GameResources.getImage(19, 0), 1, canvas.getHeight() / 2, Graphics.VCENTER | Graphics.LEFT);
		}
		if (scrollUp) {
			p_graphics.drawImage(GameResources.getImage(80, 0), canvas.getWidth() / 2, 1, Graphics.HCENTER | Graphics.TOP);
		}
		if (scrollDown) {
			p_graphics.drawImage(GameResources.getImage(79, 0), canvas.getWidth() / 2, canvas.getHeight(), Graphics.HCENTER | Graphics.BOTTOM);
		}
		if (arrowRight) {
			p_graphics.drawImage(GameResources.getImage(20, 0), canvas.getWidth() - 1, canvas.getHeight() / 2, Graphics.VCENTER | Graphics.RIGHT);
		}
	}

	private static void drawCell(Graphics p_graphics, int p_tileType, int p_row,
			int p_col) {
		// Terrain 0 draws nothing and 16 uses the image of 7; images are anchored at the cell's
		// bottom-left plus a per-type offset.
		if (p_tileType == 0) {
			return;
		}
		if (p_tileType == 16) {
			p_tileType = 7;
		}
		int sx = colToScreenX(p_col) + GameResources.getOffsetX(p_tileType);
		int sy = rowToScreenY(p_row) + GameResources.getOffsetY(p_tileType);
		p_graphics.drawImage(GameResources.getImage(p_tileType, 0), sx, sy, Graphics.BOTTOM | Graphics.LEFT);
	}

	public static void drawTiledBackground(Graphics g, int offX, int offY, int clipHeight) {
		// Draws a top row, then (clipHeight - bottom height - top height) / middle height + 1
		// middle rows, then a bottom row, each across 176 pixels from -offX. With heights 32, 32
		// and 16 and clipHeight 208, that is 6 middle rows.
		Image imgTop = GameResources.getImage(78, 0);
		Image imgMiddle = GameResources.getImage(78, 0);
		Image imgBottom = GameResources.getImage(94, 0);
		int topH = imgTop.getHeight();
		int topW = imgTop.getWidth();
		int sy = -offY;
		for (int sx = -offX; sx < 176; sx += topW) {
			g.drawImage(imgTop, sx, sy, Graphics.TOP | Graphics.LEFT);
		}
		sy += topH;
		int middleH = imgMiddle.getHeight();
		int middleW = imgMiddle.getWidth();
		int rows = (clipHeight - imgBottom.getHeight() - imgTop.getHeight()) / middleH + 1;
		for (int row = 0; row < rows; ++row) {
			for (int sx = -offX; sx < 176; sx += middleW) {
				g.drawImage(imgMiddle, sx, sy, Graphics.TOP | Graphics.LEFT);
			}
			sy += middleH;
		}
		int bottomW = imgBottom.getWidth();
		for (int sx = -offX; sx < 176; sx += bottomW) {
			g.drawImage(imgBottom, sx, sy, Graphics.TOP | Graphics.LEFT);
		}
	}

	private static void drawFloor(Graphics g) {
		Image imgTile;
		// Tiles image 78 over the map area; when the map is shorter than the screen, rows extend
		// by half the gap above and below. Only tiles isPointOnScreen accepts are drawn.
		int tileW = (imgTile = GameResources.getImage(78, 0)).getWidth();
		int tileH = imgTile.getHeight();
		int sy = 0;
		int endY = mapRows * tileHeight;
		if (viewHeight < screenHeight) {
			sy = -(screenHeight - viewHeight) / 2;
			endY += (screenHeight - viewHeight) / 2;
		}
		for (; sy < endY; sy += tileH) {
			for (int px = 0; px < mapCols * tileWidth; px += tileW) {
				int screenX = pixelToScreenX(px);
				int currentY = pixelToScreenY(sy);
				if (GameScreen.isPointOnScreen(screenX, currentY)) {
					g.drawImage(imgTile, screenX, currentY, Graphics.TOP | Graphics.LEFT);
				}
			}
		}
	}

	private static void drawWorld(Graphics p_graphics) {
		saveClip(p_graphics);
		drawFloor(p_graphics);
		int row = mapRows - 1;
		int col = 0;
		int width = mapCols;
		int bonusIdx;
		// First pass, bottom row upward: terrain, then the block in each cell's second byte. A
		// link with non-solid terrain to its left is drawn normally plus drawOffset; one with
		// solid terrain there uses drawSpecial.
		while (row >= 0) {
			col = 0;
			while (col < width) {
				bonusIdx = row * mapCols + col;
				if (GameScreen.isCellOnScreen(row, col)) {
					drawCell(p_graphics, terrain[bonusIdx], row, col);
					if ((bonusIdx = (cellData[bonusIdx] & 0xFF00) >> 8) > 0) {
						boolean flag = false;
						if (!Sprite.isSolid(getTerrain(blocks[bonusIdx - 1].y, blocks[bonusIdx - 1].x - 1))) {
							flag = true;
						}
						if (flag || !blocks[bonusIdx - 1].isLink()) {
							blocks[bonusIdx - 1].draw(p_graphics);
						} else {
							blocks[bonusIdx - 1].drawSpecial(p_graphics);
						}
						if (flag && blocks[bonusIdx - 1].isLink()) {
							blocks[bonusIdx - 1].drawOffset(p_graphics);
						}
					}
				}
				++col;
			}
			--row;
		}
		if (state == 5 || state == 6 || state == 3 || state == 9) {
			drawPlayerShadow(p_graphics);
		}
		// Second pass draws low-byte sprites and targets, again from the bottom row up; the player
		// is drawn even when its cell is off screen.
		for (row = mapRows - 1; row >= 0; row--) {
			for (col = 0; col < width; col++) {
				bonusIdx = row * mapCols + col;
				int giftIdx = (cellData[bonusIdx] & 0xFF0000) >> 16;
				int blockIdx = cellData[bonusIdx] & 255;
				if (GameScreen.isCellOnScreen(row, col) || blockIdx == 255) {
					if (blockIdx > 0) {
						if (blockIdx == 255) {
							player.draw(p_graphics);
						} else {
							blocks[blockIdx - 1].draw(p_graphics);
						}
					}
					if (giftIdx > 0) {
						targets[giftIdx - 1].draw(p_graphics);
					}
				}
			}
		}
		// During floats the carried sprite and the floating player are drawn over the map.
		if (state == 5 || state == 6) {
			lastMoved.draw(p_graphics);
			if (!player.visible) {
				player.draw(p_graphics);
			}
		}
		for (bonusIdx = 0; bonusIdx < crateCount; ++bonusIdx) {
			Sprite crate;
			if ((crate = crates[bonusIdx]).visible && GameScreen.isCellOnScreen(crate.y, crate.x)) {
				crates[bonusIdx].draw(p_graphics);
			}
		}
		// Extras follow the same left-neighbour rule as second-byte blocks.
		for (row = 0; row < extraCount; row++) {
			boolean flag = false;
			Sprite bonus;
			if (GameScreen.isCellOnScreen((bonus = extras[row]).y, bonus.x)) {
				if (!Sprite.isSolid(getTerrain(bonus.y, bonus.x - 1))) {
					flag = true;
				}
				if (flag || !bonus.isLink()) {
					bonus.draw(p_graphics);
				} else {
					bonus.drawSpecial(p_graphics);
				}
				if (flag && bonus.isLink()) {
					bonus.drawOffset(p_graphics);
				}
			}
		}
		// Effects go last, then the clip saved on entry is restored.
		EffectManager.getInstance().render(p_graphics);
		restoreClip(p_graphics);
	}

	private static void drawStartHint(Graphics p_graphics) {
		drawWorld(p_graphics);
		// Phase 2 points image 18 at each target and phase 1 image 17 at the player, 15 pixels
		// right and 50 up from the cell's bottom-left.
		if (phase == 2) {
			for (int j = 0; j < targetCount; j++) {
				p_graphics.drawImage(GameResources.getImage(18, 0), colToScreenX(targets[j].x) + 15, rowToScreenY(targets[j].y) - 50, Graphics.BOTTOM | Graphics.LEFT);
			}
			return;
		}
		if (phase == 1) {
			p_graphics.drawImage(GameResources.getImage(17, 0), colToScreenX(player.x) + 15, rowToScreenY(player.y) - 50, Graphics.BOTTOM | Graphics.LEFT);
		}
	}

	private static void drawPlayerShadow(Graphics p_graphics) {
		// Draws image 67 repeatedly downward from 15 pixels below the player, or below
		// pendingCrate when the player is visible, until drawLimitY; a visible player's column is
		// converted from a cell to pixels.
		int x = player.x;
		int y = player.y + 15;
		if (player.visible) {
			x = colToPixel(x);
			y = pendingCrate.y + 15;
		}
		Image imgTile;
		int tileH = (imgTile = GameResources.getImage(67, 0)).getHeight();
		for (int py = y; py < drawLimitY; py += tileH) {
			int screenX = pixelToScreenX(x);
			int screenY = pixelToScreenY(py);
			if (GameScreen.isPointOnScreen(screenX, screenY)) {
				p_graphics.drawImage(imgTile, screenX + GameResources.getOffsetX(67), screenY, Graphics.BOTTOM | Graphics.LEFT);
			}
		}
	}

	private static void drawWinLose(Graphics p_graphics) {
		String displayText;
		if (gameLost) {
			displayText = "Проиграл";
		} else {
			displayText = "Прошел";
		}
		TextRenderer.measureWidth(displayText, 101);
		TextRenderer.charMetric(101);
		p_graphics.setColor(0x65747E);
	}

	private void moveCamera(int p_deltaX, int p_deltaY) {
		// Rejects any step that would leave the range panCamera clamps to, so the camera moves
		// only in whole tiles within the map.
		if (cameraX + p_deltaX > mapCols * tileWidth - screenWidth / 2
				|| cameraY + p_deltaY > mapRows * tileHeight - screenHeight / 2
				|| cameraX + p_deltaX < screenWidth / 2
				|| cameraY + p_deltaY < screenHeight / 2) {
			return;
		}
		GameScreen.cameraX += p_deltaX;
		GameScreen.cameraY += p_deltaY;
		updateArrows(tileWidth, tileHeight);
	}

	private static void updateArrows(int p_tileWidth, int p_tileHeight) {
		// Each arrow shows when one more tile step that way would pass moveCamera's test.
		if (cameraX + p_tileWidth > mapCols * tileWidth - screenWidth / 2) {
			arrowRight = false;
		} else {
			arrowRight = true;
		}
		if (cameraX - p_tileWidth < screenWidth / 2) {
			arrowLeft = false;
		} else {
			arrowLeft = true;
		}
		if (cameraY + p_tileHeight > mapRows * tileHeight - screenHeight / 2) {
			scrollDown = false;
		} else {
			scrollDown = true;
		}
		if (cameraY - p_tileHeight < screenHeight / 2) {
			scrollUp = false;
		} else {
			scrollUp = true;
		}
	}

	private static void repaintCanvas(GameScreen2 p_canvas) {
		// serviceRepaints waits until the requested paint is done, so callers continue only after
		// the frame is drawn.
		p_canvas.repaint();
		p_canvas.serviceRepaints();
	}

	private void showMessage(String p_message, boolean p_flag) {
		int prevState = state;
		// Wraps at width 105 and sizes the panel to one line more than the text plus 5 pixels,
		// centred vertically: 3 lines with a 10-pixel line give 45 and, on a 208-pixel canvas, y
		// 81.
		messageLines = TextRenderer.wrapText(p_message, 105, 101);
		messageFlag = p_flag;
		messageX = 30;
		messageWidth = 110;
		messageHeight = TextRenderer.charMetric(101) * (messageLines.length + 1) + 5;
		messageY = (canvas.getHeight() - messageHeight) / 2;
		state = 4;
		repaintAll();
		// The command is reset before the 1500 ms sleep, so a key pressed during the sleep still
		// closes the message right after it.
		canvas.resetCommand();
		try {
			Thread.sleep(1500);
		} catch (Exception ex) {
		}
		// -1 means no command; this thread spins until one arrives.
		while (canvas.command == -1) {
			Thread.yield();
		}
		canvas.resetCommand();
		// The state from before the call is restored, so callers continue where they were.
		state = prevState;
		repaintAll();
	}

	private static void drawScrollPanel(Graphics p_graphics, int p_x, int p_y,
			int p_w, int p_h, boolean p_flag) {
		// Fills a grey rectangle and frames it with image 76 along the bottom, 77 at the right
		// middle, a top corner chosen by p_flag and image 73 tiled down both sides. The caller's
		// clip is restored at the end.
		int clipX = p_graphics.getClipX();
		int clipY = p_graphics.getClipY();
		int clipH = p_graphics.getClipHeight();
		int clipW = p_graphics.getClipWidth();
		int tileW = GameResources.getImage(73, 0).getWidth();
		int tileH = GameResources.getImage(73, 0).getHeight();
		p_graphics.setColor(0x6D6D6D);
		p_graphics.fillRect(p_x, p_y, p_w, p_h);
		p_graphics.drawImage(GameResources.getImage(76, 0), p_x, p_y + p_h, Graphics.BOTTOM | Graphics.LEFT);
		p_graphics.drawImage(GameResources.getImage(77, 0), p_x + p_w, p_y + p_h / 2, Graphics.VCENTER | Graphics.RIGHT);
		int cornerImage;
		if (p_flag) {
			cornerImage = 74;
		} else {
			cornerImage = 75;
		}
		p_graphics.drawImage(GameResources.getImage(cornerImage, 0), p_x - tileW, p_y, Graphics.BOTTOM | Graphics.LEFT);
		p_graphics.drawImage(GameResources.getImage(75, 0), p_x - tileW, p_y + p_h, Graphics.TOP | Graphics.LEFT);
		int n;
		for (n = 0; n < p_h / tileH; n++) {
			p_graphics.drawImage(GameResources.getImage(73, 0), p_x - tileW, p_y + n * tileH, Graphics.TOP | Graphics.LEFT);
			p_graphics.drawImage(GameResources.getImage(73, 0), p_x + p_w, p_y + n * tileH, Graphics.TOP | Graphics.LEFT);
		}
		// the last side segment is clipped to the remaining height
		if (n * tileH != p_h) {
			p_graphics.setClip(p_x - tileW, p_y + n * tileH, tileW, p_h - n * tileH);
			p_graphics.drawImage(GameResources.getImage(73, 0), p_x - tileW, p_y + n * tileH, Graphics.TOP | Graphics.LEFT);
			p_graphics.setClip(p_x + p_w, p_y + n * tileH, tileW, p_h - n * tileH);
			p_graphics.drawImage(GameResources.getImage(73, 0), p_x + p_w, p_y + n * tileH, Graphics.TOP | Graphics.LEFT);
		}
		p_graphics.setClip(clipX, clipY, clipW, clipH);
	}

	private static void drawMessage(Graphics p_graphics) {
		drawScrollPanel(p_graphics, messageX, messageY, messageWidth, messageHeight,
				messageFlag);
		TextRenderer.drawLines(p_graphics, messageLines, messageX, messageY, Graphics.TOP | Graphics.LEFT, 101);
	}

	public static void repaintAll() {
		repaintCanvas(canvas);
	}

	private static void drawProgressBar(Graphics p_graphics, int p_centerX, int p_y,
			int p_width, int p_height, int p_percent, boolean p_isHorizontal) {
		// White outline, black shadow lines at bottom and right, grey interior, then red filling
		// p_percent of the inner size from the left or from the bottom: width 92 at 50 percent
		// fills 45 pixels.
		p_graphics.setColor(0xFFFFFF);
		p_graphics.drawRect(p_centerX - p_width / 2, p_y, p_width, p_height);
		p_graphics.setColor(0);
		p_graphics.drawLine(p_centerX - p_width / 2 + 2, p_y + p_height + 1,
				p_centerX + p_width / 2 + 1, p_y + p_height + 1);
		p_graphics.drawLine(p_centerX + p_width / 2 + 1, p_y + p_height + 1,
				p_centerX + p_width / 2 + 1, p_y + 1);
		p_graphics.setColor(0x9B9B9B);
		p_graphics.fillRect(p_centerX - p_width / 2 + 1, p_y + 1, p_width - 1,
				p_height - 1);
		p_graphics.setColor(0xC60000);
		if (p_isHorizontal) {
			int filledWidth = (p_width - 2) * p_percent / 100;
			p_graphics.fillRect(p_centerX - p_width / 2 + 1, p_y + 1, filledWidth, p_height - 1);
		} else {
			int filledHeight = (p_height - 2) * p_percent / 100;
			p_graphics.fillRect(p_centerX - p_width / 2 + 1, p_y + p_height - filledHeight, p_width - 1, filledHeight);
		}
	}

	public static void drawLines(Graphics p_graphics, String[] p_lines) {
		// Lines are centred at x 88, the first at 104 - (n / 2 + 1) * h and the rest h + 1 apart:
		// 3 lines with h 10 sit at 84, 95 and 106.
		int charMetric = TextRenderer.charMetric(101);
		drawScrollPanel(p_graphics, canvas.getWidth() / 2 - 55, 45, 110,
				110, false);
		for (int i = 0; i < p_lines.length; i++) {
			TextRenderer.drawText(p_graphics, p_lines[i], 88, 104 - (p_lines.length / 2 + 1)
					* charMetric + i * (charMetric + 1), Graphics.HCENTER | Graphics.VCENTER);
		}
	}

	public static void saveClip(Graphics p_graphics) {
		// The saved clip lives in static fields, so saveClip and restoreClip must be paired
		// without nesting; a second save overwrites the first.
		savedClipHeight = p_graphics.getClipHeight();
		savedClipWidth = p_graphics.getClipWidth();
		savedClipX = p_graphics.getClipX();
		savedClipY = p_graphics.getClipY();
		p_graphics.setClip(offsetX, offsetY, screenWidth, screenHeight);
	}

	public static void restoreClip(Graphics p_graphics) {
		p_graphics.setClip(savedClipX, savedClipY, savedClipWidth, savedClipHeight);
	}

	/**
	 * Stops the loop but not the thread; resumeGame lets it continue.
	 */
	public final void pause() {
		this.running = false;
		if (this.soundEnabled) {
			GameResources.getInstance().playMusic();
		}
		this.showPauseMenu();
	}

	private void nextLevel() {
		// At level 17 or beyond with gameLost false the game ends: a closing message unless the
		// level is 18, the loop stops and a new game begins. Otherwise the level advances by one,
		// or straight to 18 when canAdvance is set, and is saved before state 1 loads it;
		// finishing level 5 with canAdvance set saves 18.
		state = 3;
		if (this.soundEnabled) {
			if (gameLost) {
				GameResources.getInstance().playSound(3);
			} else {
				GameResources.getInstance().playSound(2);
			}
		}
		canvas.resetCommand();
		if (level >= 17 && !gameLost) {
			if (level != 18) {
				showMessage(GameResources.getText(32), false);
			} else {
				canAdvance = false;
			}
			state = 3;
			this.running = false;
			this.clearLevel();
			sceneController.newGame();
		} else {
			if (!gameLost) {
				if (canAdvance) {
					System.out.println("lev=" + level);
					level = 18;
				} else {
					++level;
				}
			}
			sceneController.saveLevel(level);
			state = 1;
		}
		gameLost = false;
		state = 1;
	}

	private void restartLevel() {
		// Up to level 17 the level reloads with canAdvance cleared; at 18 the loop stops and the
		// controller starts a new game.
		if (this.soundEnabled) {
			GameResources.getInstance().playSound(3);
		}
		if (level <= 17) {
			canAdvance = false;
			this.startLevel(level);
			return;
		}
		this.running = false;
		this.sceneController.newGame();
	}

	private void showPauseMenu() {
		this.sceneController.showPauseMenu();
	}

	public static void setLevel(int p_level) {
		// Sets the level that the next start or menu uses.
		level = p_level;
	}

	public static void drawMeterBar(Graphics p_graphics, int p_value, int p_max) {
		// p_max must be nonzero; the value becomes an integer percent, 3 of 4 giving 75.
		drawProgressBar(p_graphics, canvas.getWidth() / 2, canvas.getHeight() - 200, 92,
				6, p_value * 100 / p_max, true);
	}

	public final void resumeGame() {
		GameScreen2.setCurrentScreen(null);
		needsClear = true;
		canvas.resetCommand();
		this.running = true;
		// isAlive is false both before the first start and after run has returned, and start may
		// be called only once per Thread. Level 0 opens the menu first; other levels load
		// directly.
		if (!this.isAlive()) {
			if (level == 0) {
				state = 0;
			} else {
				state = 1;
			}
			this.start();
		} else if (!player.visible) {
			centerCamera(player.x, player.y);
		} else {
			centerCamera(colToPixel(player.x), rowToPixel(player.y));
		}
	}

}
