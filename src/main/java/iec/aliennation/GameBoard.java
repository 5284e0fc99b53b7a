/*
 * Runs one round of a pair-linking puzzle in which new rows of pieces push the grid upward from
 * the bottom. The board keeps a grid of encoded cell values, steps it once per tick in update,
 * draws it in paint, and turns keys and touches into cursor moves and link attempts. In play state
 * onKey only stores the key, and update replays it after gravity and the timers have run, so input
 * always sees the cells of the current tick. Painting is not read-only: drawCell, drawPlayfield
 * and drawCombo advance animation counters held in cells and fields, so paint and update must both
 * run every frame. The range of a cell value picks its meaning (plain piece, bomb, UFO, timed
 * piece, stone countdown, stone, breaking stone or clearing piece), and drawCell, applyGravity,
 * cellKind and the selection tests all decode those same ranges.
 */
package iec.aliennation;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Holds every piece of state for one round: images, the grid, timers, effects and score text.
 * Effect handling in updateEffects reads and writes the grid through GameMID.gameScreen.scene
 * rather than this, so those branches act on whichever board that field holds.
 */
public class GameBoard {
	Image boardFrameImage;
	/**
	 * Link graphics used by drawConnector: entries 0 and 2 are the plain bars tiled along
	 * horizontal and vertical links, and entries 1 and 3 are strips of animated segment frames
	 * drawn over them.
	 */
	Image[] linkImages;
	/**
	 * Length and width in pixels of one animated link segment; drawConnector steps by linkLength
	 * and centres each segment on the link line with linkThickness.
	 */
	int linkLength, linkThickness;
	/**
	 * spriteSheet holds pieces 1 to 18 in rows of nine. spriteImage holds pieces 19 and 20 in its
	 * top row and their flashing versions, drawn as 29 and 30, in the row below.
	 */
	Image selectImage, spriteSheet, spriteImage;
	/**
	 * Pieces are 27 px square and sit on a 29 px grid, so drawCell centres each piece with a 1 px
	 * margin: (29 - 27) >> 1 = 1.
	 */
	int pieceWidth, pieceHeight, cellPitch, cellHeight;
	Image starImage;
	Image blastImage;
	Image totalFont;
	/**
	 * Glyph strip read by drawText: digits 0 to 9 followed by a '+' glyph and a ':' glyph, each
	 * digitWidth wide. The clock draws glyph 11 directly as its separator.
	 */
	Image digitImage;
	int digitWidth, digitHeight;
	Image levelDigitImage;
	Image bonusFont;
	int bonusCharWidth, bonusCharHeight;
	Image lockImage;
	Image lockPiecesImage;
	/**
	 * Holds pairs of elements: an int[3] of {x, y, pixels risen} followed by the "+n" text.
	 * drawPlayfield reads them at index k << 1 and removes both elements together, so the pairing
	 * must never be broken.
	 */
	private Vector floatingTexts;
	/**
	 * Points scored for each piece cleared in the current chain. tryMatch sets it from how fast
	 * the first pair was found and raises it by a tenth for each further link.
	 */
	private int pairScore;
	/**
	 * Points won this round. Passing 2000 times the current level requests a level up, and the
	 * results tally later moves it into totalText.
	 */
	private int sessionScore;
	/**
	 * Points already counted in sessionScore but not yet shown in scoreText; flushPendingScore
	 * moves them over a little each tick so the counter rolls upward.
	 */
	private int pendingScore;
	/**
	 * Shown score as a decimal string. flushPendingScore and the tally read it back with
	 * Integer.parseInt, so it must always hold digits only.
	 */
	private String scoreText;
	private String totalText;
	private String bestScoreText;

	/**
	 * Grid indexed [row][column] with row 0 at the top. Values 1 to 20 are pieces, 98 a bomb, 99 a
	 * UFO and 0 empty; larger values keep the piece in their last three digits and a tick counter
	 * in the thousands, and negative values are pieces being cleared.
	 */
	int[][] cells;
	/**
	 * Extra vertical pixel offset per cell while it falls. A negative value means the piece is
	 * still drawn above its slot; applyGravity moves it toward 0.
	 */
	private int[][] cellOffsets;
	/**
	 * Fall speed per cell in pixels per tick, grown by 5 each tick in applyGravity and reset to 0
	 * when the piece lands.
	 */
	private int[][] cellSpeeds;
	/**
	 * Piece values allowed on the current level; every new cell is drawn uniformly from this
	 * array, so it must never be empty.
	 */
	private int[] pieceTypes;

	int columns, rows;
	private String levelText;
	private boolean levelUpPending;

	private int cursorRow, cursorCol;

	/**
	 * First piece of a pair the player has picked, or -1 and -1 when nothing is picked.
	 */
	private int selectedRow;
	private int selectedCol;
	/**
	 * Piece value modulo 50 of the chain being extended, or 0 when no chain is active; later links
	 * must match it unless a combo is running.
	 */
	private int selectedKind;

	/**
	 * Links added to the chain after its first pair. Reaching 2 spawns a UFO and reaching 4 can
	 * start a combo.
	 */
	private short chainCount;

	/**
	 * Entries are int[3] of {row, column, age}. Each already linked cell can be the source of the
	 * next link, and while any entry remains advanceRow refuses to shift the grid.
	 */
	private Vector selection;

	/**
	 * Each entry is the int[][] path of a recent link, with points as {row, column}. The first
	 * point carries a third element used as the path's age, and a row of -1 or a column of -1 or
	 * columns lies outside the grid.
	 */
	private Vector lines;

	private int[][] lastPath;

	/**
	 * Time in tenths of a second after a link during which the chain may be extended; tryMatch
	 * compares it with selectStart in milliseconds as selectTimeout * 100.
	 */
	private byte selectTimeout;

	private long selectStart;

	/**
	 * Pixels per tick by which scrollOffset eases back to 0 after a row advance.
	 */
	int scrollSpeed;

	/**
	 * Tenths of a second between automatic row advances; at level 1 the value 100 gives one new
	 * row every 10 seconds.
	 */
	private int refreshTime;

	/**
	 * Pixel shift added to the grid's drawn position. advanceRow adds one cell height so the
	 * shifted grid appears one row lower and then slides up.
	 */
	private int scrollOffset;

	private long lastScrollTime;

	/**
	 * Set by checkSparseBoard when few pieces remain; update then advances an extra row as soon as
	 * no link is in progress.
	 */
	private boolean sparseBoard;

	private byte idleTicks;

	/**
	 * Active PathBuilder animations: type 3 is a bomb blast and type 2 a UFO with its beam.
	 */
	Vector effects;

	Image comboLeftImage;
	Image comboRightImage;
	Image comboFont;
	Image comboFlash;
	int comboCharWidth;
	int comboCharHeight;
	private String comboText;
	private String timeText;
	/**
	 * Bonus points earned for fast level ups, paid out after sessionScore in the results tally.
	 */
	private int timeBonus;
	private int lastBonusSecond;
	/**
	 * Seconds between automatic bomb spawns in update.
	 */
	private byte specialInterval;
	private long lastSpecialTime;
	/**
	 * Holds pairs: a Long spawn time followed by the bomb's int[] {row, column}. Bombs older than
	 * bombLifetime tenths of a second disappear, and moves of the bomb must update the array
	 * through retargetSpawn.
	 */
	private Vector bombTimers;
	private byte bombLifetime;
	private boolean bannerShown;
	private int bannerTicks;
	private int bannerOffset;
	/**
	 * Length of a combo in tenths of a second; update ends the combo once comboWindow * 100 ms
	 * have passed since comboStartTime.
	 */
	private byte comboWindow;
	private long comboStartTime;
	private byte comboTicks;
	/**
	 * While non-zero, every piece is drawn as this piece value and tryConnect skips its type
	 * checks, so any two pieces can be linked.
	 */
	private int forcedPiece;
	/**
	 * Start time of the wait before the next timed piece, or 0 before play begins; spawnTimedPiece
	 * uses it together with spawnDelay, in seconds.
	 */
	private long nextSpawnTime;
	private byte spawnDelay;
	private byte spawnInterval;
	private byte spawnBatch;
	private byte spawnRemaining;
	/**
	 * Stone countdowns start stoneInterval seconds after stoneChangeTime. A value of 0 stops new
	 * countdowns until something restarts the timer, and a countdown becomes a stone after
	 * stoneDelay seconds.
	 */
	private byte stoneInterval;
	private long stoneChangeTime;
	private byte stoneDelay;
	private byte stoneBatch;
	/**
	 * Cell of the piece 19 or 20 picked by updateHint to flash, moved up with the grid by
	 * advanceRow.
	 */
	private int hintRow;
	private int hintCol;
	private int hintTimer;
	/**
	 * Controls what update and paint do: 0 play, 1 intro banner, 3 pause menu, 4 game-over blasts,
	 * 5 results tally, 6 results drawn over the grid.
	 */
	byte gameState;
	byte savedState;
	/**
	 * Ticks over which the score for the first pair falls from 100 to its floor of 10; loadLevel
	 * sets it as seconds times frameRate.
	 */
	private int scoreDecayTicks;
	/**
	 * Ticks since the last successful link, the input for the score of the next first pair.
	 */
	private int moveTicks;
	private long startTime;
	private int elapsedSeconds;
	Image scoreWordsImage;

	Image levelImage;

	Image levelFont;
	int levelCharWidth;
	int levelCharHeight;
	Image finishImage; // 完成界面
	/**
	 * Rank 0 to 3 reached from the total score; the results tally raises it step by step and reset
	 * leaves it as it is.
	 */
	private byte difficultyLevel;
	/**
	 * When warningTicks lies between 1 and warningLimit, drawPlayfield hides rows 0 and 1 in play
	 * state, so the top rows blink while they hold anything.
	 */
	private byte warningLimit;
	private byte warningTicks;
	/**
	 * Set by a key press or tap on the results screen to pay out the rest of the tally at once.
	 */
	private boolean pendingExit;
	boolean exitRequested;

	long pauseStart;
	/**
	 * Ticks per second assumed by every timer that counts ticks instead of reading the clock.
	 */
	private int frameRate;
	/**
	 * Percent chance that a new bottom-row cell, other than the last column, is a bomb.
	 */
	private byte spawnRate;
	/**
	 * Screen position of cell (0,0), taken on the first paint when both values are still 0.
	 * Touches and floating texts are placed from it, and it does not include scrollOffset.
	 */
	int boardX;
	int boardY;
	private int menuIndex;

	Image pauseMenuImage;
	Image pauseArrowImage;
	/**
	 * Random draw layer 0 or 1 per cell. Layer 0 cells are painted first and layer 1 cells over
	 * them.
	 */
	private byte[][] flags;
	/**
	 * Counts 0 to 3 once per painted frame while links are shown; drawConnector halves it to
	 * alternate the segment frames every two frames.
	 */
	private int lineFlicker;
	/**
	 * Frames the combo number has been shown, or 0 when hidden.
	 */
	private byte comboActive;
	private int comboX;
	private int comboY;
	private int comboOffsetY;
	private int comboVelocity;
	private byte comboGravity;
	private boolean debugDump;
	/**
	 * Cells queued for explosion after game over, exploded one every third tick by the state 4
	 * branch of update.
	 */
	private Vector blastQueue;
	/**
	 * Key stored by onKey during play and handled in the next update; 1000 means no key is
	 * waiting.
	 */
	private int pendingKey;

	/**
	 * Starts a new round at level 1 in state 1, so the intro banner shows before play begins. The
	 * lvl argument is not read.
	 */
	public GameBoard(int lvl) {
		this.pieceWidth = 27;
		this.pieceHeight = 27;
		this.cellPitch = 29;
		this.cellHeight = 29;
		this.pairScore = 0;
		this.sessionScore = 0;
		this.pendingScore = 0;
		this.scoreText = "0";
		this.totalText = "0";
		this.bestScoreText = "";
		this.columns = GameConfig.boardCols;
		this.rows = GameConfig.boardRows;
		this.levelUpPending = false;
		this.selectedRow = -1;
		this.selectedCol = -1;
		this.selectedKind = 0;
		this.chainCount = 0;
		this.selectTimeout = 20;
		this.selectStart = 0;
		this.scrollSpeed = 5;
		this.refreshTime = 100;
		this.scrollOffset = 0;
		this.lastScrollTime = 0;
		this.sparseBoard = false;
		this.idleTicks = 0;
		this.comboText = "";
		this.timeText = "";
		this.timeBonus = 0;
		this.lastBonusSecond = 0;
		this.specialInterval = 8;
		this.lastSpecialTime = 0;
		this.bombLifetime = 100;
		this.bannerShown = false;
		this.comboWindow = 60;
		this.comboStartTime = 0;
		this.comboTicks = 0;
		this.forcedPiece = 0;
		this.nextSpawnTime = 0;
		this.spawnDelay = 8;
		this.spawnInterval = 10;
		this.spawnBatch = 1;
		this.spawnRemaining = 1;
		this.stoneInterval = 10;
		this.stoneChangeTime = 0;
		this.stoneDelay = 8;
		this.stoneBatch = 1;
		this.hintRow = -1;
		this.hintCol = -1;
		this.hintTimer = 0;
		this.gameState = 1;
		this.scoreDecayTicks = 400;
		this.moveTicks = 0;
		this.difficultyLevel = 0;
		this.warningLimit = 6;
		this.warningTicks = 0;
		this.pendingExit = false;
		this.exitRequested = false;
		this.pauseStart = 0;
		this.frameRate = 20;
		this.spawnRate = 2;
		this.boardX = 0;
		this.boardY = 0;
		this.menuIndex = 0;
		this.lineFlicker = 0;
		this.comboActive = 0;
		this.comboOffsetY = 0;
		this.comboGravity = 2;
		this.debugDump = false;
		this.pendingKey = 1000;

		this.levelText = String.valueOf(1);
		// loadLevel must run before initBoard, which fills cells from pieceTypes.
		this.loadLevel(1);
		this.initBoard();
		// The cursor starts bottom left, inside the rows filled by initBoard.
		this.cursorRow = (this.rows - 1);
		this.cursorCol = 0;

		this.effects = new Vector();
		this.lines = new Vector();
		this.selection = new Vector();
		this.bombTimers = new Vector();

		this.floatingTexts = new Vector();

		// Restarts the shared clock read by the results state of update.
		Clock.reset();
	}

	/**
	 * Allocates the grid arrays for the configured size and fills only the bottom four rows with
	 * random pieces, leaving the rows above empty.
	 */
	private void initBoard() {
		this.flags = new byte[this.rows][this.columns];

		this.cells = new int[this.rows][this.columns];
		this.cellOffsets = new int[this.rows][this.columns];
		this.cellSpeeds = new int[this.rows][this.columns];
		// 设置初始的拼图
		Random rand = MainCanvas.stateManager.getRandom();
		for (int i = 0; i < this.cells.length; i++) {
			for (int j = 0; j < this.cells[i].length; j++) {
				// On a grid of 10 rows, for example, rows 6 to 9 get pieces and rows 0 to 5 stay
				// 0.
				if (i >= this.rows - 4) {
					this.cells[i][j] = this.pieceTypes[rand
							.nextInt(this.pieceTypes.length)];
				} else {
					this.cells[i][j] = 0;
				}
				// 偏移量归零、加速度归零
				this.cellOffsets[i][j] = 0;
				this.cellSpeeds[i][j] = 0;
			}
		}

		// Chooses each cell's draw layer at random, 0 or 1, for the two passes of drawPlayfield.
		for (int i = 0; i < this.flags.length; i++) {
			for (int j = 0; j < this.flags[i].length; j++) {
				// 初始化状态
				this.flags[i][j] = ((byte) rand.nextInt(2));
			}
		}
	}

	/**
	 * Starts the round again from level 1 without reloading images. It reruns loadLevel and
	 * initBoard, empties all effect and selection vectors, clears the score and timers, and
	 * returns to state 1 so the intro banner shows again.
	 */
	private void reset() {
		// 重新加载数据
		this.loadLevel(1);
		this.initBoard();

		this.effects.removeAllElements();
		this.lines.removeAllElements();
		this.selection.removeAllElements();
		this.bombTimers.removeAllElements();

		this.floatingTexts.removeAllElements();

		this.pairScore = 0;

		this.sessionScore = 0;
		this.pendingScore = 0;
		this.scoreText = "0";
		this.totalText = "0";

		this.levelText = "1";
		this.levelUpPending = false;

		this.cursorRow = (this.rows - 1);
		this.cursorCol = 0;

		this.selectedRow = -1;
		this.selectedCol = -1;
		this.selectedKind = 0;

		this.chainCount = 0;

		this.selectStart = 0;

		this.scrollOffset = 0;

		this.lastScrollTime = 0;

		this.sparseBoard = false;

		this.idleTicks = 0;

		this.comboText = "";

		this.timeBonus = 0;
		this.lastBonusSecond = 0;
		this.lastSpecialTime = 0;

		this.bannerShown = false;
		this.bannerTicks = 0;
		this.bannerOffset = 0;

		this.comboStartTime = 0;
		this.comboTicks = 0;

		this.forcedPiece = 0;

		this.nextSpawnTime = 0;
		this.stoneChangeTime = 0;

		this.hintRow = -1;
		this.hintCol = -1;
		this.hintTimer = 0;

		this.gameState = 1;

		this.moveTicks = 0;
		this.startTime = 0;
		this.warningTicks = 0;
		this.pendingExit = false;

		this.pauseStart = 0;

		// Restarts the shared clock and the music, which the pause menu turns off.
		Clock.reset();
		MainCanvas.stateManager.playMusic(true);
	}

	/**
	 * Sets the piece set and timing for a level. cfg[0] lists the piece values, and cfg[1] holds
	 * the select window in tenths, the row refresh time in tenths, and the score-decay length in
	 * seconds at indexes 1, 2 and 3; index 0 is not read.
	 */
	private void loadLevel(int level) {
		int[][] cfg;

		switch (level) {
		case 1:
			cfg = (new int[][] { { 19, 20, 1, 2 }, { 0, 20, 100, 60 } });
			break;
		case 2:
			cfg = (new int[][] { { 19, 20, 1, 2, 3 }, { 0, 19, 90, 40 } });
			break;
		case 3:
			cfg = (new int[][] { { 19, 20, 1, 2, 3, 4 }, { 0, 18, 90, 40 } });
			break;
		case 4:
			cfg = (new int[][] { { 19, 20, 2, 3, 4, 5, 6 }, { 0, 17, 80, 40 } });
			break;
		case 5:
			cfg = (new int[][] { { 19, 20, 3, 4, 5, 6, 7, 8 }, { 0, 16, 80, 30 } });
			break;
		case 6:
			// Levels 6 and above leave cfg[1] empty here; the formula below fills it in.
			cfg = (new int[][] { { 19, 20, 3, 4, 5, 6, 7, 8 }, {} });
			break;
		case 7:
			cfg = (new int[][] { { 19, 20, 4, 5, 6, 7, 8, 9, 10 }, {} });
			break;
		case 8:
			cfg = (new int[][] { { 4, 5, 6, 7, 8, 9, 10, 11, 12 }, {} });
			break;
		case 9:
			cfg = (new int[][] { { 6, 7, 8, 9, 10, 11, 12, 13, 14 }, {} });
			break;
		case 10:
			cfg = (new int[][] { { 9, 10, 11, 12, 13, 14, 15, 16 }, {} });
			break;
		case 11:
			cfg = (new int[][] { { 19, 20, 11, 12, 13, 14, 15, 17 }, {} });
			break;
		case 12:
			cfg = (new int[][] { { 19, 20, 2, 4, 6, 7, 14, 17, 18 }, {} });
			break;
		// Past level 12, nine distinct pieces are drawn at random from values 1 to 20.
		default:
			int needed = 9; // 花色数量
			int chosenCount = 20;
			int[] picks = new int[needed];
			for (int i = 0; i < picks.length; i++) {
				picks[i] = -1;
			}
			int count = 0;
			// This local Random is separate from the one held by stateManager.
			Random r = new Random();
			pickLoop: while (true) {
				// Draws candidates 0 to 19. A value already in picks restarts the outer loop, so
				// the loop ends only once nine different values are stored.
				int pick = r.nextInt(chosenCount);
				// Scanning up to index count also compares picks[count], which still holds -1 and
				// so never matches a candidate.
				for (int i = 0; i <= count; i++) {
					if (picks[i] == pick) {
						// 已经选过了 --重新选择
						continue pickLoop;
					}
				}
				picks[count] = pick;
				count++;
				if (count == needed) {
					break;
				}
			}
			// Shifts the picks from 0 to 19 into the piece range 1 to 20.
			for (int i = 0; i < picks.length; i++) {
				picks[i]++;
			}
			cfg = (new int[][] { picks, {} });
		}

		// Speed and refresh time shrink with level and stop at floors: level 6 gives 15 and 77,
		// level 13 gives 8 and 56, and from level 25 the refresh time stays at 20.
		if (level > 5) {
			int speed = 16 - (level - 5);
			if (speed < 8)
				speed = 8;
			int duration = 80 - (level - 5) * 3;
			if (duration < 20)
				duration = 20;
			cfg[1] = (new int[] { 0, speed, duration, 20 });
		}

		this.pieceTypes = cfg[0];
		this.selectTimeout = (byte) cfg[1][1];
		this.refreshTime = cfg[1][2];
		// Level 1 gives 60 seconds at 20 ticks per second, so 1200 ticks.
		this.scoreDecayTicks = cfg[1][3] * this.frameRate;
		// Each call above level 2 adds one to spawnBatch, up to 3, and takes one from spawnDelay
		// and stoneDelay, down to 3. Since loadLevel runs once per level up, level 3 gives batch 2
		// and delays of 7, and the delays reach 3 at level 7.
		if (level > 2) {
			this.spawnBatch++;
			if (this.spawnBatch > 3) {
				this.spawnBatch = 3;
			}
			this.spawnDelay--;
			if (this.spawnDelay < 3) {
				this.spawnDelay = 3;
			}
			this.stoneBatch = 2;
			this.stoneDelay--;
			if (this.stoneDelay < 3) {
				this.stoneDelay = 3;
			}
		} else {
			this.spawnBatch = 1;
			this.stoneBatch = 1;
			this.spawnDelay = 8;
			this.stoneDelay = 8;
		}
	}

	/**
	 * Draws the screen for the current gameState. Several branches also move animations forward,
	 * so it must be called exactly once per frame.
	 */
	public final void paint(Graphics g) {
		switch (this.gameState) {
		case 0:
			this.drawPlayfield(g);
			// During play a level-up banner sits over the grid; after frameRate * 3 / 2 paints (30
			// at 20 fps) it moves up 10 px per frame and hides once it has risen past half the
			// screen height.
			if (this.bannerShown) {
				this.drawLevelBanner(g);

				this.bannerTicks++;

				if (this.bannerTicks > this.frameRate * 3 / 2) {
					// 标识开始上移
					this.bannerOffset += 10;
				}
				if (this.bannerOffset > ScreenSize.height >> 1) {
					this.bannerTicks = 0;
					this.bannerOffset = 0;
					this.bannerShown = false;
				}
			}
			MainCanvas.stateManager.paintSlide(g);
			break;
		// Intro banner over the grid; here update moves the banner, not paint.
		case 1:
			this.drawPlayfield(g);
			this.drawLevelBanner(g);

			break;
		case 3:
			// The pause menu image has two columns and four rows: each entry is w by h, the left
			// column holds normal labels and the right column highlighted ones.
			int w = this.pauseMenuImage.getWidth() >> 1;
			int h = this.pauseMenuImage.getHeight() / 4;
			int x = ScreenSize.width - w >> 1;
			int y = MainCanvas.stateManager.boxY;
			int offset = MainCanvas.stateManager.boxHeight / 6;
			GameMID.gameScreen.drawBackground(g);

			MainMenuScreen.paintTiledBox(g, MainCanvas.stateManager.boxX,
					MainCanvas.stateManager.boxY,
					MainCanvas.stateManager.boxHeight,
					MainCanvas.stateManager.boxImage);

			// Entry i is drawn at y + (i + 1) * offset, with the image moved up by i * h to expose
			// row i. The highlighted entry moves the image left by w to show the right column and
			// draws the arrow to its left.
			for (int i = 0; i < 4; i++) {
				if (this.menuIndex == i) {
					g.setClip(x - this.pauseArrowImage.getWidth(), y + (i + 1) * offset,
							this.pauseArrowImage.getWidth(), this.pauseArrowImage.getHeight());
					g.drawImage(this.pauseArrowImage, x - this.pauseArrowImage.getWidth(),
							y + (i + 1) * offset, 0);

					g.setClip(x, y + (i + 1) * offset, w, h);
					g.drawImage(this.pauseMenuImage, x - w, y + (i + 1) * offset - i * h, 0);
				} else {
					g.setClip(x, y + (i + 1) * offset, w, h);
					g.drawImage(this.pauseMenuImage, x, y + (i + 1) * offset - i * h, 0);
				}
			}
			MainCanvas.stateManager.paintSoftKey(g, 0, 1);

			break;
		// Game over: the grid plus the finish image, which starts bannerOffset pixels low and
		// slides into place as update shrinks the offset.
		case 4:
			this.drawPlayfield(g);

			MainCanvas.clipToScreen(g);
			int boxHeight = MainCanvas.stateManager.boxHeight;
			int boxY = MainCanvas.stateManager.boxY;
			int barHeight = boxHeight / 7;
			int centerH = boxHeight * 6 / 7;

			int yy = centerH >> 2;
			int x1 = ScreenSize.width - this.finishImage.getWidth() >> 1;
			int y2 = (boxY + (barHeight >> 1))
					+ (yy - this.finishImage.getHeight() >> 1);
			g.drawImage(this.finishImage, x1, y2 + this.bannerOffset, 0);

			break;
		// Results tally over the plain background; state 6 draws the same results over the grid.
		case 5:
			GameMID.gameScreen.drawBackground(g);
			MainCanvas.clipToScreen(g);

			this.drawResults(g);

			MainCanvas.clipToScreen(g);

			MainCanvas.stateManager.paintSoftKey(g, 0, 1);
			MainCanvas.stateManager.paintSoftKey(g, 1, 3);
			break;
		case 6:
			this.drawPlayfield(g);
			MainCanvas.clipToScreen(g);

			this.drawResults(g);

			MainCanvas.stateManager.paintSoftKey(g, 0, 1);
			MainCanvas.stateManager.paintSoftKey(g, 1, 3);
		}
	}

	/**
	 * Centres the level image, a one-glyph gap and the level number as one row; the total width is
	 * the image width plus levelCharWidth * (digits + 1). bannerOffset lifts the whole banner.
	 */
	private void drawLevelBanner(Graphics g) {
		int x = ScreenSize.width - this.levelImage.getWidth() - this.levelCharWidth
				* (this.levelText.length() + 1) >> 1;
		int y = ScreenSize.height / 2 - this.levelCharHeight - this.bannerOffset;
		MainCanvas.clipToScreen(g);
		g.drawImage(this.levelImage, x, y, 0);
		drawText(
				g,
				x + (this.levelImage.getWidth() + this.levelCharWidth),
				y + (this.levelImage.getHeight() - this.levelCharHeight >> 1),
				this.levelText, 1, this.levelCharWidth, this.levelCharHeight,
				this.levelFont);
	}

	/**
	 * Draws the clock, score, frame, cells, link paths, effects, floating scores and combo label.
	 * Besides drawing, it records boardX and boardY on first use, advances lineFlicker, raises and
	 * removes floating texts, and through drawCell and drawCombo moves cell and combo animations
	 * forward.
	 */
	private void drawPlayfield(Graphics g) {
		int r;
		MainCanvas.clipToScreen(g);

		GameMID.gameScreen.drawBackground(g);

		int w = ScreenSize.width * 5 / 6;
		int h = GameConfig.topBarHeight;
		int x = 10;
		int y = 0;
		// Centres the digit row vertically inside the top bar.
		y += h - this.digitHeight >> 1;
		w = this.digitWidth;
		h = this.digitHeight;
		// Draws the clock as MM:SS by moving the digit strip left by digit times glyph width
		// inside a one-glyph clip. For 754 seconds: 754 % 6000 / 600 = 1, 754 % 600 / 60 = 2,
		// glyph 11 as separator, 754 % 60 / 10 = 3, 754 % 10 = 4, giving 12:34.
		r = this.elapsedSeconds % 6000 / 600;
		g.setClip(x, y, w, h);
		g.drawImage(this.digitImage, x - r * w, y, 0);
		x += w;
		r = this.elapsedSeconds % 600 / 60;
		g.setClip(x, y, w, h);
		g.drawImage(this.digitImage, x - r * w, y, 0);
		x += w;

		g.setClip(x, y, w, h);
		g.drawImage(this.digitImage, x - (w * 11), y, 0);
		x += w;
		r = this.elapsedSeconds % 60 / 10;
		g.setClip(x, y, w, h);
		g.drawImage(this.digitImage, x - r * w, y, 0);
		x += w;
		r = this.elapsedSeconds % 10;
		g.setClip(x, y, w, h);
		g.drawImage(this.digitImage, x - r * w, y, 0);
		MainCanvas.clipToScreen(g);
		// The score is right-aligned and ends one glyph width before the right edge.
		drawText(
				g,
				ScreenSize.width - this.digitWidth,
				GameConfig.topBarHeight - this.digitHeight >> 1,
				this.scoreText, 3, this.digitWidth, this.digitHeight,
				this.digitImage);

		int y1 = 0 + GameConfig.topBarHeight;// 最上面边框开始的高度

		w = this.boardFrameImage.getWidth();
		h = this.rows * this.cellHeight + (GameConfig.padding << 1);
		x = ScreenSize.width - w >> 1;
		// Centres the frame vertically in the space below the top bar.
		y1 = y1 + (ScreenSize.height - h - y1 >> 1);

		MainMenuScreen.paintTiledBox(g, x, y1, h, this.boardFrameImage);
		w = this.columns * this.cellPitch;
		x = ScreenSize.width - w >> 1;
		y = y1 + GameConfig.padding;
		// Position (0,0) counts as not yet set, so the grid origin is stored once and scrollOffset
		// never changes it.
		if ((this.boardX == 0) && (this.boardY == 0)) {
			this.boardX = x;
			this.boardY = y;
		}

		// Adding scrollOffset draws a freshly advanced grid one row lower, and it slides up as
		// update reduces the offset.
		int boardTopY = y + this.scrollOffset;
		// First pass, layer 0 cells. Rows 0 and 1 are skipped while warningTicks is between 1 and
		// warningLimit in play state, which makes the top rows blink.
		for (int i = 0; i < this.rows; i++) {
			if ((i < 0)
					|| (i > 1)
					|| (this.warningTicks <= 0)
					|| (this.warningTicks > this.warningLimit)
					|| (this.gameState != 0)) {
				for (int j = 0; j < this.columns; j++) {
					if (this.flags[i][j] == 0) {
						// The picked cell is drawn with its selection frame.
						if ((i == this.selectedRow) && (j == this.selectedCol))
							drawCell(g, x + j * this.cellPitch, boardTopY + i
									* this.cellHeight + this.cellOffsets[i][j],
									i, j, 1, 0);
						else {
							drawCell(g, x + j * this.cellPitch, boardTopY + i
									* this.cellHeight + this.cellOffsets[i][j],
									i, j, 0, 0);
						}
					}
				}
			}
		}
		// Second pass, layer 1 cells, painted over the first pass under the same blinking rule.
		for (int i = 0; i < this.rows; i++) {
			if ((i < 0)
					|| (i > 1)
					|| (this.warningTicks <= 0)
					|| (this.warningTicks > this.warningLimit)
					|| (this.gameState != 0)) {
				for (int j = 0; j < this.columns; j++) {
					if (this.flags[i][j] == 1) {
						if ((i == this.selectedRow) && (j == this.selectedCol))
							drawCell(g, x + j * this.cellPitch, boardTopY + i
									* this.cellHeight + this.cellOffsets[i][j],
									i, j, 1, 0);
						else {
							drawCell(g, x + j * this.cellPitch, boardTopY + i
									* this.cellHeight + this.cellOffsets[i][j],
									i, j, 0, 0);
						}
					}
				}
			}
		}
		// Draws a strip of the second background, anchored to the screen bottom, just below the
		// frame. It covers pieces that scrollOffset still pushes below the grid.
		g.setClip(0, boardTopY + h, ScreenSize.width, this.pieceHeight);
		g.drawImage(GameMID.gameScreen.backImage2, 0, ScreenSize.height, Graphics.LEFT | Graphics.BOTTOM);

		MainCanvas.clipToScreen(g);
		// The picked cell is drawn once more so its frame lies above both layers.
		if ((this.gameState == 0) && (this.selectedRow != -1)
				&& (this.selectedCol != -1)) {
			drawCell(
					g,
					x + this.selectedCol * this.cellPitch,
					boardTopY + this.selectedRow * this.cellHeight
							+ this.cellOffsets[this.selectedRow][this.selectedCol],
					this.selectedRow, this.selectedCol, 1, 0);
		}

		int size;
		// Each path is drawn as straight connectors between cell centres. The first segment starts
		// half a cell from its start point and the last ends half a cell from its end point, so
		// links touch piece edges while inner segments run centre to centre.
		if ((size = this.lines.size()) > 0) {
			g.setColor(0xFF0000);
			for (int m = 0; m < size; m++) {
				int[][] line = (int[][]) this.lines.elementAt(m);
				for (int k = 1; k < line.length; k++) {
					int x0 = x + line[(k - 1)][1] * this.cellPitch
							+ this.cellPitch / 2;
					int y0 = boardTopY + line[(k - 1)][0] * this.cellHeight
							+ this.cellHeight / 2;

					int x1 = x + line[k][1] * this.cellPitch + this.cellPitch
							/ 2;
					int y2 = boardTopY + line[k][0] * this.cellHeight
							+ this.cellHeight / 2;
					// Vertical segment. With cellHeight 29, a first segment from row 5 up to row 2
					// starts at the upper centre and runs (5 - 2) * 29 - 14 = 73 px down, stopping
					// at the top edge of the start piece.
					if ((x0 == x1) && (y0 != y2)) {
						if (y2 > y0) {
							// Points in column -1 or column columns lie outside the grid, so x is
							// kept at least half a link from either screen edge.
							if (x0 - this.linkLength / 2 < 0) {
								x0 = this.linkLength / 2;
							}
							if (x0 + this.linkLength / 2 > ScreenSize.width) {
								x0 = ScreenSize.width - this.linkLength / 2;
							}
							if (k == 1) {
								drawConnector(g, x0, y0 + this.cellHeight / 2,
										(line[k][0] - line[(k - 1)][0])
												* this.cellHeight
												- this.cellHeight / 2, true);
							} else if (k == line.length - 1) {
								drawConnector(g, x0, y0,
										(line[k][0] - line[(k - 1)][0])
												* this.cellHeight
												- this.cellHeight / 2, true);
							} else {
								drawConnector(g, x0, y0,
										(line[k][0] - line[(k - 1)][0])
												* this.cellHeight, true);
							}
						} else {
							if (x1 - this.linkLength / 2 < 0) {
								x1 = this.linkLength / 2;
							}
							if (x1 + this.linkLength / 2 > ScreenSize.width) {
								x1 = ScreenSize.width - this.linkLength / 2;
							}
							if (k == 1) {
								drawConnector(g, x1, y2,
										(line[(k - 1)][0] - line[k][0])
												* this.cellHeight
												- this.cellHeight / 2, true);
							} else if (k == line.length - 1) {
								drawConnector(g, x1, y2 + this.cellHeight / 2,
										(line[(k - 1)][0] - line[k][0])
												* this.cellHeight
												- this.cellHeight / 2, true);
							} else {
								drawConnector(g, x1, y2,
										(line[(k - 1)][0] - line[k][0])
												* this.cellHeight, true);
							}
						}
					} else if ((x0 != x1) && (y0 == y2)) {
						// Horizontal segment, built like the vertical case with cellPitch: the
						// first and last segments lose half a cell at their outer end.
						if (x1 > x0) {
							if (k == 1) {
								drawConnector(g, x0 + this.cellPitch / 2, y0,
										(line[k][1] - line[(k - 1)][1])
												* this.cellPitch
												- this.cellPitch / 2, false);
							} else if (k == line.length - 1) {
								drawConnector(g, x0, y0,
										(line[k][1] - line[(k - 1)][1])
												* this.cellPitch
												- this.cellPitch / 2, false);
							} else {
								drawConnector(g, x0, y0,
										(line[k][1] - line[(k - 1)][1])
												* this.cellPitch, false);
							}
						} else if (k == 1) {
							drawConnector(g, x1, y2,
									(line[(k - 1)][1] - line[k][1])
											* this.cellPitch - this.cellPitch
											/ 2, false);
						} else if (k == line.length - 1) {
							drawConnector(g, x1 + this.cellPitch / 2, y2,
									(line[(k - 1)][1] - line[k][1])
											* this.cellPitch - this.cellPitch
											/ 2, false);
						} else {
							drawConnector(g, x1, y2,
									(line[(k - 1)][1] - line[k][1])
											* this.cellPitch, false);
						}
					}
				}
			}
			// Wraps after four frames, so lineFlicker / 2 in drawConnector toggles between 0 and 1
			// every two frames.
			this.lineFlicker += 1;
			if (this.lineFlicker >= 4) {
				this.lineFlicker = 0;
			}
		}

		// type 3 draws a bomb blast: points[0] holds the bomb, whose frame follows stepSize and
		// stops at 3, and points 1 and up are pieces hit by the blast.
		for (int k = 0; k < this.effects.size(); k++) {
			PathBuilder effect = (PathBuilder) this.effects.elementAt(k);
			switch (effect.type) {
			case 3:
				g.setClip(effect.points[0][0], effect.points[0][1],
						PathBuilder.bombWidth, PathBuilder.bombHeight);
				if (effect.stepSize < 3) {
					g.drawImage(PathBuilder.bombImage, effect.points[0][0],
							effect.points[0][1] - effect.stepSize
									* PathBuilder.bombHeight, 0);
				} else {
					g.drawImage(PathBuilder.bombImage, effect.points[0][0],
							effect.points[0][1] - 3 * PathBuilder.bombHeight, 0);
				}
				for (int m = 1; m < effect.codes.length; m++) {
					// Negated code modulo 100: values from 1 to 20 draw as a blast star over that
					// piece, and values from 51 to 70 are skipped.
					int d = -effect.codes[m] % 100;
					if ((d > 50) && (d <= 70)) {
						continue;
					}
					if ((d > 0) && (d <= 20)) {
						GameMID.gameScreen.scene.drawBlast(
								g,
								effect.points[m][0],
								effect.points[m][1],
								4);
						g.setClip(
								effect.points[m][0]
										+ (GameMID.gameScreen.scene.cellPitch - GameMID.gameScreen.scene.pieceWidth)
										/ 2,
								effect.points[m][1]
										+ (GameMID.gameScreen.scene.cellHeight - GameMID.gameScreen.scene.pieceHeight)
										/ 2,
								GameMID.gameScreen.scene.pieceWidth,
								GameMID.gameScreen.scene.pieceHeight);
						GameMID.gameScreen.scene.drawPiece(
								g,
								effect.points[m][0]
										+ (GameMID.gameScreen.scene.cellPitch - GameMID.gameScreen.scene.pieceWidth)
										/ 2,
								effect.points[m][1]
										+ (GameMID.gameScreen.scene.cellHeight - GameMID.gameScreen.scene.pieceHeight)
										/ 2, d);
					}
				}
				break;
			// type 2 draws a UFO. codes[3] is the beam length, codes[2] the ticks per animation
			// frame and codes[5] the phase: 0 while the beam grows, 2 and up while it waits at the
			// bottom, 1 while the UFO flies away without a beam.
			case 2:
				int t = effect.pointCount;
				if ((effect.codes[5] == 0) || (effect.codes[5] >= 2)) {
					drawTiledImage(g, effect.points[0][0]
							- PathBuilder.beamImage.getWidth() / 2,
							effect.points[0][1], effect.codes[3],
							PathBuilder.beamImage, true);
				}
				x = effect.points[0][0] - PathBuilder.ufoWidth / 2;

				y = effect.points[0][1] - PathBuilder.ufoHeight / 2;
				g.setClip(x, y, PathBuilder.ufoWidth, PathBuilder.ufoHeight);

				// pointCount / codes[2] % 2 switches between the two rows of the UFO image, so a
				// smaller codes[2] animates faster.
				g.drawImage(
						PathBuilder.ufoImage,
						x,
						y - t / effect.codes[2] % 2
								* PathBuilder.ufoHeight, 0);
				if ((effect.codes[5] == 0) || (effect.codes[5] >= 2)) {
					w = PathBuilder.beamEndImage.getWidth();
					h = PathBuilder.beamEndImage.getHeight() / 2;
					x = effect.points[0][0] - w / 2;
					y = effect.points[0][1] + effect.codes[3] - h / 2;
					g.setClip(x, y, w, h);
					g.drawImage(PathBuilder.beamEndImage, x,
							y - t / effect.codes[2] % 2 * h, 0);
				}

				break;
			default:
				break;
			}
		}
		// Each floating score rises 1 px per frame and is removed once it has risen more than
		// cellHeight / 3, 9 px with the 29 px grid.
		for (int k = 0; k < this.floatingTexts.size() / 2; k++) {
			int[] position = (int[]) this.floatingTexts.elementAt(k << 1);
			drawText(g, position[0], position[1] - position[2],
					(String) this.floatingTexts.elementAt((k << 1) + 1), 2,
					this.bonusCharWidth, this.bonusCharHeight, this.bonusFont);
			position[2] += 1;
			if (position[2] > this.cellHeight / 3) {
				this.floatingTexts.removeElementAt((k << 1) + 1);
				this.floatingTexts.removeElement(position);
			}
		}
		// The combo label is drawn only while comboActive counts frames.
		if ((this.comboActive != 0) && (this.comboText != null)) {
			drawCombo(g);
		}
	}

	// 连击数字：先上抛再下落，连击奖励期间显示闪烁标记
	private void drawCombo(Graphics g) {
		// Moves the label along a simple throw. Velocity starts at sqrt((2 * 2 * 29) << 2) = 21
		// with cellHeight 29, and each frame the offset drops by velocity minus half of gravity.
		// It rises 110 px over 11 frames and then holds, because velocity and gravity are set to 0
		// once velocity turns negative.
		MainCanvas.clipToScreen(g);
		// comboActive counts frames shown; after frameRate << 1 frames, 40 at 20 fps, it returns
		// to 0 and the label stops drawing.
		this.comboActive += 1;
		this.comboOffsetY -= this.comboVelocity - this.comboGravity / 2;
		this.comboVelocity -= this.comboGravity;
		// Centres the label, made of the two side images and the chain digits, over the linked
		// cell's column.
		int x = this.comboX
				+ (this.cellPitch - this.comboLeftImage.getWidth()
						- this.comboRightImage.getWidth() - this.comboCharWidth
						* this.comboText.length() >> 1);
		int y = this.comboY + this.comboOffsetY;
		// Keeps the whole label on screen horizontally, and the clamp against boardY below keeps
		// it from rising above the grid.
		if (ScreenSize.width - x < this.comboLeftImage.getWidth()
				+ this.comboRightImage.getWidth() + this.comboCharWidth
				* this.comboText.length()) {
			x = ScreenSize.width
					- (this.comboLeftImage.getWidth()
							+ this.comboRightImage.getWidth() + this.comboCharWidth
							* this.comboText.length());
		} else if (x < 0) {
			x = 0;
		}
		if (this.comboVelocity < 0) {
			this.comboVelocity = 0;
			this.comboGravity = 0;
		}
		if (y < this.boardY) {
			y = this.boardY;
		}
		if (this.comboActive > this.frameRate << 1) {
			this.comboActive = 0;
		}
		// While a combo runs, a flash image sits above the label. For the last 2 seconds of the
		// window, starting (comboWindow - 20) * 100 ms after the combo began (4000 ms with
		// comboWindow 60), it shows only in four short bursts.
		if (this.comboStartTime > 0L) {
			int flashX = this.comboLeftImage.getWidth()
					+ this.comboRightImage.getWidth() + this.digitWidth
					* this.comboText.length() - this.comboFlash.getWidth() >> 1;
			if (x + flashX < 0) {
				x = -flashX;
			} else if (x + flashX + this.comboFlash.getWidth() > ScreenSize.width) {
				x = ScreenSize.width - flashX - this.comboFlash.getWidth();
			}
			if (System.currentTimeMillis() - this.comboStartTime > (this.comboWindow - 20) * 100) {
				long elapsed = System.currentTimeMillis() - this.comboStartTime
						- (this.comboWindow - 20) * 100;
				if ((elapsed > 1800L) && (elapsed < 2000L)
						|| (elapsed > 1200L) && (elapsed < 1500L)
						|| (elapsed > 600L) && (elapsed < 900L)
						|| (elapsed > 0L) && (elapsed < 300L)) {
					g.drawImage(this.comboFlash, x + flashX,
							y - this.comboFlash.getHeight(), 0);
				}
			} else {
				g.drawImage(this.comboFlash, x + flashX,
						y - this.comboFlash.getHeight(), 0);
			}
		}
		// The left image, then the right image centred vertically on it, then the chain count
		// drawn after them.
		g.drawImage(this.comboLeftImage, x, y, 0);
		x += this.comboLeftImage.getWidth();
		y += (this.comboLeftImage.getHeight() - this.comboRightImage.getHeight() >> 1);
		g.drawImage(this.comboRightImage, x, y, 0);
		drawText(g, x + this.comboRightImage.getWidth(),
				y + (this.comboRightImage.getHeight() - this.comboCharHeight >> 1),
				this.comboText, 1, this.comboCharWidth, this.comboCharHeight,
				this.comboFont);
	}

	/**
	 * Draws one cell at pixel x, y, centring the piece inside its slot. A cell argument of 0 reads
	 * the grid, and a non-zero value draws that value instead; stone and breaking-stone cells use
	 * this to draw the piece underneath. Timed, stone-countdown, breaking and clearing cells also
	 * write their next animation step back into cells, so each paint moves them forward one tick.
	 */
	private void drawCell(Graphics g, int x, int y, int row, int col,
			int selected, int cell) {
		if (cell == 0) {
			cell = this.cells[row][col];
		}
		int cx;
		int cy;
		if ((cell > 0) && (cell <= 20)) {
			// During a combo every plain piece is drawn as forcedPiece.
			if (this.forcedPiece != 0) {
				cell = this.forcedPiece;
			}
			cx = x + (this.cellPitch - this.pieceWidth >> 1);
			cy = y + (this.cellHeight - this.pieceHeight >> 1);
			if (selected == 1) {
				g.setClip(cx, cy, this.pieceWidth, this.pieceHeight);
				// The hinted 19 or 20 piece shows its flashing sprite (value + 10) on ticks 5 to 7
				// and 13 to 17 of every 20, while hintTimer is below 160.
				if ((cell >= 19) && (cell <= 20) && (this.forcedPiece == 0)
						&& (this.hintRow == row) && (this.hintCol == col)) {
					int c = this.hintTimer % 20;
					if ((this.hintTimer < 160) &&
							(((c > 4) && (c < 8)) || ((c > 12) && (c < 18)))) {
						drawPiece(g, cx, cy, cell + 10);
					} else {
						drawPiece(g, cx, cy, cell);
					}
				} else {
					drawPiece(g, cx, cy, cell);
				}
				cx += (this.pieceWidth - this.selectImage.getWidth() >> 1);
				cy += (this.pieceHeight - this.selectImage.getHeight() >> 1);
				g.setClip(cx, cy, this.selectImage.getWidth(),
						this.selectImage.getHeight());
				g.drawImage(this.selectImage, cx, cy, 0);
			} else {
				g.setClip(cx, cy, this.pieceWidth, this.pieceHeight);
				if ((cell >= 19) && (cell <= 20) && (this.forcedPiece == 0)
						&& (this.hintRow == row) && (this.hintCol == col)) {
					int c = this.hintTimer % 20;
					if ((this.hintTimer < 160) &&
							(((c > 4) && (c < 8)) || ((c > 12) && (c < 18)))) {
						drawPiece(g, cx, cy, cell + 10);
					} else {
						drawPiece(g, cx, cy, cell);
					}
				} else {
					drawPiece(g, cx, cy, cell);
				}
			}
		} else if ((cell > 100000) && (cell < 200000)) {
			// 带时间效果的拼图
			int multiplier;
			// A combo turns a timed piece straight into forcedPiece and restarts the spawn timer.
			if (this.forcedPiece != 0) {
				this.cells[row][col] = this.forcedPiece;
				drawCell(g, x, y, row, col, selected, 0);

				this.nextSpawnTime = System.currentTimeMillis();
				return;
			}
			// A timed cell is 100000 + steps * 1000 + piece, so subtracting 100000 leaves steps in
			// the thousands and the piece in the last three digits.
			cell -= 100000;
			multiplier = cell / 1000;
			cell %= 1000;
			cx = x + (this.cellPitch - this.pieceWidth >> 1);
			cy = y + (this.cellHeight - this.pieceHeight >> 1);

			// The clip width shrinks from full to 0 over spawnInterval steps and then grows back.
			// With spawnInterval 10 and steps 3 the clip is 27 * 7 / 10 = 18 px wide, centred on
			// the piece.
			if (multiplier <= this.spawnInterval) {
				// 从最短的变长了
				g.setClip(cx
						+ (this.pieceWidth - this.pieceWidth
								* (this.spawnInterval - multiplier)
								/ this.spawnInterval >> 1), cy,
						this.pieceWidth * (this.spawnInterval - multiplier)
								/ this.spawnInterval, this.pieceHeight);
			} else {
				g.setClip(cx
						+ (this.pieceWidth - this.pieceWidth
								* (multiplier - this.spawnInterval)
								/ this.spawnInterval >> 1), cy,
						this.pieceWidth * (multiplier - this.spawnInterval)
								/ this.spawnInterval, this.pieceHeight);
			}
			drawPiece(g, cx, cy, cell);
			if (selected == 1) {
				cx += (this.pieceWidth - this.selectImage.getWidth() >> 1);
				cy += (this.pieceHeight - this.selectImage.getHeight() >> 1);
				g.setClip(cx, cy, this.selectImage.getWidth(),
						this.selectImage.getHeight());
				g.drawImage(this.selectImage, cx, cy, 0);
			}
			// One step per paint.
			this.cells[row][col] += 1000;

			// At its narrowest point the piece swaps to a different random type and the counter
			// jumps to spawnInterval + 1, so the new piece grows back into view.
			if (multiplier == this.spawnInterval) {
				Random rand = MainCanvas.stateManager.getRandom();

				int newCell = cell;
				while (newCell == cell) {
					newCell = this.pieceTypes[rand
							.nextInt(this.pieceTypes.length)];
				}
				this.cells[row][col] = (newCell + 100000 + (this.spawnInterval + 1) * 1000);
			} else if (multiplier > 2 * this.spawnInterval) {
				// Past twice spawnInterval the cell becomes a plain piece again, and the wait for
				// the next timed piece starts over.
				this.nextSpawnTime = System.currentTimeMillis();
				this.cells[row][col] = cell;
			}
		} else if ((cell > 1000000) && (cell < 2000000)) {
			// 即将变成石头的拼图，显示倒计时
			this.cells[row][col] += 1000;
			// A stone countdown cell is 1000000 + ticks * 1000 + piece; the cell steps forward
			// first, and the plain piece underneath is drawn from the last three digits.
			drawCell(g, x, y, row, col, selected, cell % 1000);

			// Ticks become whole seconds. With frameRate 20 and stoneDelay 8, the cell turns into
			// stone 2000000 + piece once 180 ticks give 9 seconds, and until then the seconds left
			// appear at the cell's right side.
			int o = (cell - 1000000) / 1000;
			int s = o / this.frameRate;
			if (s > this.stoneDelay) {
				this.cells[row][col] = (2000000 + this.cells[row][col] % 1000);
				this.stoneChangeTime = System.currentTimeMillis();
				return;
			}
			String info = String.valueOf(this.stoneDelay - s);

			drawText(g, x + (this.pieceWidth << 2) / 5, y, info, 3,
					this.digitWidth, this.digitHeight, this.digitImage);
		} else if ((cell > 2000000) && (cell <= 2000020)) {
			cx = x + (this.cellPitch - this.lockImage.getWidth() >> 1);
			cy = y + (this.cellHeight - this.lockImage.getHeight() / 4 >> 1);

			g.setClip(cx, cy, this.lockImage.getWidth(),
					this.lockImage.getHeight() / 4);
			g.drawImage(this.lockImage, cx, cy, 0);
		} else if ((cell > 2001000) && (cell <= 3000020)) {
			// A breaking stone is 2001000 or more plus the piece; each paint adds 1000 and every
			// two steps give one frame i. After frame 10 the cell becomes the plain piece again.
			int s = (cell - 2001000) / 1000;
			int i = s / 2;
			if (i > 10) {
				this.cells[row][col] = (this.cells[row][col] % 1000);
				return;
			}
			// On frames 0, 4 and 8 the piece underneath shows instead of the lock.
			if (i % 4 == 0) {
				drawCell(g, x, y, row, col, selected, cell % 1000);
				this.cells[row][col] += 1000;
				return;
			}
			int w = this.lockImage.getWidth();
			int h = this.lockImage.getHeight() / 4;
			int ww = this.lockPiecesImage.getWidth() / 6;
			int hh = this.lockPiecesImage.getHeight();
			x += (this.cellPitch - w >> 1);
			y += (this.cellHeight - h >> 1);
			g.setClip(x, y, w, h);
			g.drawImage(this.lockImage, x, y - i * h, 0);
			// Six lock fragments spread outward from the cell centre by w / 8 px per frame, each
			// clipped from its own sixth of the fragment strip.
			if (i > 0) {
				x += (w - ww >> 1);
				y += (h - hh >> 1);
				int offset = w / 8;
				offset *= i;
				g.setClip(x - offset, y, ww, hh);
				g.drawImage(this.lockPiecesImage, x - offset, y, 0);
				g.setClip(x - offset / 2, y - (offset << 2) / 5, ww, hh);
				g.drawImage(this.lockPiecesImage, x - offset / 2 - ww,
						y - (offset << 2) / 5, 0);

				g.setClip(x + offset / 2, y - (offset << 2) / 5, ww, hh);
				g.drawImage(this.lockPiecesImage, x + offset / 2 - ww * 2, y
						- (offset << 2) / 5, 0);

				g.setClip(x + offset, y, ww, hh);
				g.drawImage(this.lockPiecesImage, x + offset - ww * 3, y, 0);

				g.setClip(x + offset / 2, y + (offset << 2) / 5, ww, hh);
				g.drawImage(this.lockPiecesImage, x + offset / 2 - ww * 4, y
						+ (offset << 2) / 5, 0);

				g.setClip(x - offset / 2, y + (offset << 2) / 5, ww, hh);
				g.drawImage(this.lockPiecesImage, x - offset / 2 - ww * 5, y
						+ (offset << 2) / 5, 0);
			}
			this.cells[row][col] += 1000;
		} else if (cell == 99) {
			// A resting UFO or bomb is drawn only in play and state 6.
			if ((this.gameState != 0) && (this.gameState != 6)) {
				return;
			}
			cx = x + (this.cellPitch - PathBuilder.ufoWidth >> 1);
			cy = y + (this.cellHeight - PathBuilder.ufoHeight >> 1);

			g.setClip(cx, cy, PathBuilder.ufoWidth,
					PathBuilder.ufoHeight);
			g.drawImage(PathBuilder.ufoImage, cx, cy, 0);
		} else if (cell == 98) {
			if ((this.gameState != 0) && (this.gameState != 6)) {
				return;
			}
			cx = x + (this.cellPitch - PathBuilder.bombWidth >> 1);
			cy = y + (this.cellHeight - PathBuilder.bombHeight >> 1);
			g.setClip(cx, cy, PathBuilder.bombWidth, PathBuilder.bombHeight);
			g.drawImage(PathBuilder.bombImage, cx, cy, 0);
		} else if ((cell > 100) && (cell < 100000)) {
			// 199, written by launchUfo, falls here and draws nothing while its UFO effect is
			// drawn instead; any other value in this range is only logged.
			switch (cell % 100) {
			case 99:
				break;
			default:
				System.out.println("出错了 - -+:" + cell);
			}
		} else if (cell < 0) {
			// 正在消除的拼图
			int n;
			// A clearing cell is -(frame * 100 + piece). On its first frame it sets off its four
			// neighbours through triggerCell, so a match next to a bomb, UFO or stone sets that
			// cell off too.
			if (cell > -100) {
				if (row > 0) {
					triggerCell(row - 1, col);
				}
				if (row < this.rows - 1) {
					triggerCell(row + 1, col);
				}
				if (col > 0) {
					triggerCell(row, col - 1);
				}
				if (col < this.columns - 1) {
					triggerCell(row, col + 1);
				}
			}
			// frame is the hundreds digit and piece the last two digits. A UFO hit writes -1000 -
			// piece, which starts at frame 10, skips the neighbour step and is emptied on its
			// first paint.
			n = -cell / 100;
			cell = -cell % 100;
			if (this.forcedPiece != 0) {
				cell = this.forcedPiece;
			}
			cx = x + (this.cellPitch - this.pieceWidth >> 1);
			cy = y + (this.cellHeight - this.pieceHeight >> 1);
			g.setClip(cx, cy, this.pieceWidth, this.pieceHeight);
			drawPiece(g, cx, cy, cell);
			drawBlast(g, cx, cy, n);
			// One frame per paint; a piece matched by the player shows frames 0 to 6 and the cell
			// is empty after its seventh paint.
			this.cells[row][col] -= 100;

			if (n >= 6) {
				this.cells[row][col] = 0;
			}
		}
		MainCanvas.clipToScreen(g);
	}

	/**
	 * Picks the sprite by moving the sheet behind a clip the caller has already set. Piece 12 on
	 * the nine-wide sheet sits at column (12 - 1) % 9 = 2 and row (12 - 1) / 9 = 1. Values outside
	 * 1 to 20 and 29 to 30 draw nothing.
	 */
	public final void drawPiece(Graphics g, int x, int y, int n) {
		if ((n >= 29) && (n <= 30)) {
			g.drawImage(this.spriteImage, x - (n - 29) * this.pieceWidth, y
					- this.pieceHeight, 0);
		} else if ((n >= 19) && (n <= 20)) {
			g.drawImage(this.spriteImage, x - (n - 19) * this.pieceWidth, y, 0);
		} else if ((n > 0) && (n < 19))
			g.drawImage(this.spriteSheet, x - (n - 1) % 9 * this.pieceWidth, y
					- (n - 1) / 9 * this.pieceHeight, 0);
	}

	/**
	 * Draws the star and blast images, each two frames tall, centred on the piece; an even frame
	 * number shows the top half and an odd one the bottom half.
	 */
	public final void drawBlast(Graphics g, int x, int y, int frame) {
		int w = this.starImage.getWidth();
		int h = this.starImage.getHeight() >> 1;
		g.setClip(x + (this.pieceWidth - w >> 1), y
				+ (this.pieceHeight - h >> 1), w, h);

		g.drawImage(this.starImage, x + (this.pieceWidth - w >> 1), y
				+ (this.pieceHeight - h >> 1) - frame % 2 * h, 0);

		w = this.blastImage.getWidth();
		h = this.blastImage.getHeight() >> 1;
		g.setClip(x + (this.pieceWidth - w >> 1), y
				+ (this.pieceHeight - h >> 1), w, h);

		g.drawImage(this.blastImage, x + (this.pieceWidth - w >> 1), y
				+ (this.pieceHeight - h >> 1) - frame % 2 * h, 0);
	}

	/**
	 * Response of a cell next to a clearing piece: a bomb explodes, a UFO launches, and a stone
	 * gets its first breaking step; any other value is left alone.
	 */
	public final void triggerCell(int row, int col) {
		if (this.cells[row][col] == 98)
			explodeAt(row, col);
		else if (this.cells[row][col] == 99)
			launchUfo(row, col);
		else if ((this.cells[row][col] > 2000000)
				&& (this.cells[row][col] <= 2000020))
			this.cells[row][col] += 1000;
	}

	/**
	 * Explodes the bomb at row, col, clearing it and every occupied cell around it within the 3 by
	 * 3 square that lies on the grid. Each removed cell goes into a blast effect as a row, column,
	 * value triple, and the bomb itself is the first triple with value 98.
	 */
	public final void explodeAt(int row, int col) {
		int[] cell;
		// Drops the bomb's entry from bombTimers: the Long at index 2i and the matching position
		// array after it, so updateEffects will not expire the bomb later.
		int count = this.bombTimers.size() / 2;
		for (int i = 0; i < count; i++) {
			cell = (int[]) this.bombTimers.elementAt((i << 1) + 1);
			if ((row == cell[0]) && (col == cell[1])) {
				this.bombTimers.removeElementAt((i << 1));
				this.bombTimers.removeElement(cell);
				break;
			}
		}
		int lastRow = this.rows - 1;
		Vector cells = new Vector();
		cells.addElement(new Integer(row));
		cells.addElement(new Integer(col));
		cells.addElement(new Integer(98));
		for (int i = 0; i < 3; i++) {
			for (int j = 0; j < 3; j++) {
				// Skips the bomb's own cell, which is recorded first and cleared last.
				if ((row != row + i - 1) || (col != col + j - 1)) {
					int r = row + i - 1;
					int c = col + j - 1;
					if ((r >= 0) && (r <= lastRow) && (c >= 0) && (c < this.columns)
							&& (isOccupied(r, c))) {
						// Removing a stone countdown restarts the stone timer so spawnStones can
						// place a new one.
						if ((this.cells[r][c] > 1000000)
								&& (this.cells[r][c] < 2000000)) {
							this.stoneChangeTime = System.currentTimeMillis();

							this.cells[row][col] = (this.cells[row][col] % 100);
						}
						cells.addElement(new Integer(r));
						cells.addElement(new Integer(c));
						cells.addElement(new Integer(this.cells[r][c]));
						this.cells[r][c] = 0;
					}
				}
			}
		}
		if (cells.size() > 0) {
			this.effects.addElement(new PathBuilder(cells, (byte) 3));
		}
		this.cells[row][col] = 0;
	}

	/**
	 * Starts a UFO effect for the cell and writes 199 into it. cellKind(199) is -1, so the cell is
	 * neither selectable nor moved by gravity until updateEffects clears the cell given by the
	 * effect's codes.
	 */
	public final void launchUfo(int row, int col) {
		Vector vc = new Vector();
		vc.addElement(new Integer(row));
		vc.addElement(new Integer(col));
		vc.addElement(new Integer(0));
		this.effects.addElement(new PathBuilder(vc, (byte) 2));
		this.cells[row][col] = 199;
	}

	/**
	 * Draws a link as a tiled bar with animated segments laid over it, each segment switching
	 * frames with lineFlicker, plus a segment-sized cap at each end. Horizontal links are
	 * shortened so they stay on screen.
	 */
	private void drawConnector(Graphics g, int x, int y, int length,
			boolean vertical) {
		int span;
		int t;
		if (vertical) {
			drawTiledImage(g, x - this.linkImages[0].getWidth() / 2, y, length,
					this.linkImages[2], true);

			// Segments alternate between two frames along the link, and lineFlicker / 2 moves the
			// pattern forward over time.
			span = length / this.linkLength;
			t = this.lineFlicker / 2;
			for (int i = 0; i < span; i++) {
				t++;
				if (t > 1) {
					t = 0;
				}
				g.setClip(x - this.linkThickness / 2, y + i * this.linkLength,
						this.linkThickness, this.linkLength);

				g.drawImage(this.linkImages[3], x - this.linkThickness / 2, y
						+ i * this.linkLength - (t + 1) * this.linkLength,
						0);
			}

			g.setClip(x - this.linkThickness / 2, y - this.linkLength / 2,
					this.linkThickness, this.linkLength);

			g.drawImage(this.linkImages[3], x - this.linkThickness / 2, y
					- this.linkLength / 2, 0);

			g.setClip(x - this.linkThickness / 2, y - this.linkLength / 2
					+ length, this.linkThickness, this.linkLength);

			g.drawImage(this.linkImages[3], x - this.linkThickness / 2, y
					- this.linkLength / 2 + length, 0);
		} else {
			span = length;
			// A link starting left of the screen loses the hidden part; one running past the right
			// edge is cut to end half a link inside.
			if (x - this.linkLength / 2 < 0) {
				span += x - this.linkLength / 2;
				x = this.linkLength / 2;
			}
			if (x + span + this.linkLength / 2 > ScreenSize.width) {
				span = ScreenSize.width - x - this.linkLength / 2;
			}
			drawTiledImage(g, x, y - this.linkImages[0].getHeight() / 2,
					span, this.linkImages[0], false);

			t = this.lineFlicker / 2;
			int num = span / this.linkLength;
			for (int i = 0; i < num; i++) {
				t++;
				if (t > 1) {
					t = 0;
				}
				g.setClip(x + i * this.linkLength, y - this.linkThickness / 2,
						this.linkLength, this.linkThickness);

				g.drawImage(this.linkImages[1], x + i * this.linkLength
						- (t + 1) * this.linkLength, y - this.linkThickness
						/ 2, 0);
			}
			g.setClip(x - this.linkLength / 2, y - this.linkThickness / 2,
					this.linkLength, this.linkThickness);

			g.drawImage(this.linkImages[1], x - this.linkLength / 2, y
					- this.linkThickness / 2, 0);

			g.setClip(x - this.linkLength / 2 + span, y
					- this.linkThickness / 2, this.linkLength,
					this.linkThickness);

			g.drawImage(this.linkImages[1], x - this.linkLength / 2
					+ span, y - this.linkThickness / 2, 0);

		}
	}

	/**
	 * Tiles img along length from x, y, clipping the last copy to what is left. With length 70 and
	 * a 20 px image, copies go at 20 and 40 and a 10 px slice at 60; the first tile position at
	 * offset 0 is left for the caller to cover.
	 */
	public static void drawTiledImage(Graphics g, int x, int y, int length,
			Image img, boolean vertical) {
		int w = img.getWidth();
		int h = img.getHeight();

		if (vertical) {
			int len = length / h;

			for (int i = 1; i < len; i++) {
				g.setClip(x, y + i * h, w, h);
				g.drawImage(img, x, y + i * h, 0);
			}
			g.setClip(x, y + len * h, w, length - h * len);

			g.drawImage(img, x, y + len * h, 0);
		} else {
			int len = length / w;

			for (int i = 1; i < len; i++) {
				g.setClip(x + i * w, y, w, h);
				g.drawImage(img, x + i * w, y, 0);
			}
			g.setClip(x + len * w, y, length - w * len, h);

			g.drawImage(img, x + len * w, y, 0);
		}
	}

	/**
	 * Lays out the results box: total score centred at the top, then the best score, session
	 * score, time bonus and level, each beside its label. scoreWordsImage holds five labels of
	 * height / 5 stacked vertically; rows 4, 1, 2 and 0 are used here.
	 */
	private void drawResults(Graphics g) {
		MainMenuScreen.paintTiledBox(g, MainCanvas.stateManager.boxX,
				MainCanvas.stateManager.boxY,
				MainCanvas.stateManager.boxHeight,
				MainCanvas.stateManager.boxImage);
		int x = MainCanvas.stateManager.boxX;
		int y = MainCanvas.stateManager.boxY;
		int w = MainCanvas.stateManager.boxImage.getWidth();
		int h = MainCanvas.stateManager.boxHeight;

		// Insets the content by two paddings at the top and four in total, then splits the rest
		// into three rows.
		y += (GameConfig.padding << 1);
		h -= (GameConfig.padding << 2);

		int rowHeight = h / 3;

		int cellWidth = this.scoreWordsImage.getWidth();
		int cellHeight = this.scoreWordsImage.getHeight() / 5;

		y += (rowHeight >> 2);
		x += w / 10;

		int dy = y + (rowHeight / 2 - this.totalFont.getHeight() >> 1);
		if (this.totalText != null) {
			drawText(
					g,
					ScreenSize.width / 2,
					dy + (cellHeight - this.digitHeight >> 1),
					this.totalText,
					2,
					this.totalFont.getWidth() / 12,
					this.totalFont.getHeight(),
					this.totalFont);
		}

		dy += (rowHeight >> 1);
		g.setClip(x, dy, cellWidth, cellHeight);
		g.drawImage(this.scoreWordsImage, x, dy - cellHeight * 4, 0);

		if (this.bestScoreText != null) {
			drawText(g, x + (cellWidth << 2) / 5, dy
					+ (cellHeight - this.digitHeight >> 1), this.bestScoreText, 1,
					this.digitWidth, this.digitHeight, this.digitImage);
		}

		y += rowHeight;
		dy = y + (rowHeight / 2 - cellHeight >> 1);
		g.setClip(x, dy, cellWidth, cellHeight);

		g.drawImage(this.scoreWordsImage, x, dy - cellHeight, 0);
		if (this.scoreText != null) {
			drawText(g, x + cellWidth, dy
					+ (cellHeight - this.digitHeight >> 1), this.scoreText, 1,
					this.digitWidth, this.digitHeight, this.digitImage);
		}
		dy += (rowHeight >> 1);
		g.setClip(x, dy, cellWidth, cellHeight);
		g.drawImage(this.scoreWordsImage, x, dy - cellHeight * 2, 0);
		if (this.timeText != null) {
			drawText(g, x + cellWidth - 4, dy + (cellHeight - this.digitHeight >> 1),
					this.timeText, 1, this.digitWidth, this.digitHeight,
					this.digitImage);
		}
		y += rowHeight;
		dy = y + (rowHeight / 2 - cellHeight >> 1);
		g.setClip(x, dy, cellWidth, cellHeight);
		g.drawImage(this.scoreWordsImage, x, dy - cellHeight * 0, 0);
		drawText(g, x + cellWidth - 4, dy
				+ (cellHeight - this.levelDigitImage.getHeight() >> 1), this.levelText,
				1, this.levelDigitImage.getWidth() / 10, this.levelDigitImage.getHeight(),
				this.levelDigitImage);
	}

	/**
	 * Draws text from a glyph strip: digits 0 to 9, then '+' as glyph 10 and ':' as glyph 11. Each
	 * character is clipped to its slot, and the strip is moved so the wanted glyph lands in it.
	 * Alignment 2 centres on x and y, 3 ends the text at x, and any other value starts it at x.
	 */
	private static void drawText(Graphics g, int x, int y, String text,
			int alignment, int charWidth, int charHeight, Image image) {
		if (text == null) {
			return;
		}
		if (alignment == 2) {
			// 居中对齐
			x -= (charWidth * text.length() >> 1);
			y -= (charHeight >> 1);
		} else if (alignment == 3) {
			// 右对齐
			x -= (charWidth * text.length());
		}
		for (int i = 0; i < text.length(); i++) {
			char ch = text.charAt(i);
			g.setClip(x + (i * charWidth), y, charWidth,
					charHeight);
			// '+' and ':' are placed as if they were the first character, which fits the "+n"
			// floating scores where '+' always comes first.
			if (ch == '+') {
				g.drawImage(image, x - (charWidth * 10), y, 0);
			} else if (ch == ':') {
				g.drawImage(image, x - (charWidth * 11), y, 0);
			} else {
				g.drawImage(image,
						x + (i * charWidth)
								- ((ch - '0') * charWidth), y, 0);
			}
		}
		MainCanvas.clipToScreen(g);
	}

	/**
	 * Adds points to the round score and queues a "+num" text over the cell at px, py. Level 1
	 * asks for a level up once sessionScore passes 2000 and level 2 once it passes 4000, counting
	 * all points from the start of the round.
	 */
	public final void addFloatingScore(int px, int py, int num) {
		this.sessionScore += num;
		if (this.sessionScore > Integer.parseInt(this.levelText) * 2000) {
			this.levelUpPending = true;
		}
		this.pendingScore += num;

		int[] pos = new int[3];

		// Starts the text at the cell's horizontal centre, a tenth of a cell below its top;
		// drawText later centres it there.
		pos[0] = (px + (this.cellPitch >> 1));
		pos[1] = (py + this.cellHeight / 10);

		this.floatingTexts.addElement(pos);
		this.floatingTexts.addElement("+" + num);
	}

	/**
	 * Moves the game one tick for the current gameState. In play it runs the timers, row advances,
	 * gravity, spawns, hints, effects, score roll-up and the stored key in a fixed order, then
	 * applies any level up.
	 */
	public final void update() {
		int i;
		switch (this.gameState) {
		case 0:
			// moveTicks feeds the score of the next first pair; elapsedSeconds drives the clock
			// and the level-up time bonus.
			this.moveTicks += 1;
			this.elapsedSeconds = ((int) ((System.currentTimeMillis() - this.startTime) / 1000L));

			// A combo ends comboWindow * 100 ms (6 seconds) after it starts; startCombo(0) clears
			// forcedPiece. Otherwise comboTicks counts up to 25, and tryMatch needs more than 20
			// before a new combo may start.
			if ((this.comboStartTime != 0L)
					&& (System.currentTimeMillis() - this.comboStartTime > this.comboWindow * 100)) {
				startCombo(0);
				this.comboStartTime = 0L;
			} else {
				this.comboTicks += 1;
				if (this.comboTicks > 25) {
					this.comboTicks = 25;
				}
			}
			// Drops a bomb every specialInterval seconds. The first one comes about 2 seconds
			// later than the others, because state 1 sets lastSpecialTime 2 seconds ahead.
			if (System.currentTimeMillis() - this.lastSpecialTime > this.specialInterval * 1000) {
				spawnSpecial(98);
				this.lastSpecialTime = System.currentTimeMillis();
			}
			// Clears the chain timestamp once the window has passed, so the next tryMatch ends the
			// pick.
			if (this.selectStart != 0L
					&& System.currentTimeMillis() - this.selectStart > this.selectTimeout * 100) {
				this.selectStart = 0L;
			}
			// Eases scrollOffset toward 0. With cellHeight 29 and scrollSpeed 5 the offset goes
			// 29, 24, 19, 14, 9, 4, 0 over six ticks.
			if (this.scrollOffset > 0) {
				this.scrollOffset -= this.scrollSpeed;
				if (this.scrollOffset < 0) {
					this.scrollOffset = 0;
				}
			} else if (this.scrollOffset < 0) {
				this.scrollOffset += this.scrollSpeed;
				if (this.scrollOffset > 0) {
					this.scrollOffset = 0;
				}
			}
			// Timed row advance. advanceRow refuses while a link is in progress and leaves
			// lastScrollTime unchanged, so it is tried again each tick until it succeeds.
			if (System.currentTimeMillis() - this.lastScrollTime > this.refreshTime * 100) {
				advanceRow();
			}
			// A sparse grid gets an extra row once no link is in progress; otherwise the grid is
			// checked for sparseness every frameRate * 5 ticks.
			if ((this.sparseBoard) && (this.selection.size() == 0)
					&& (this.lines.size() == 0)) {
				advanceRow();
				this.sparseBoard = false;
			} else {
				this.idleTicks += 1;
				if (this.idleTicks > this.frameRate * 5) {
					checkSparseBoard();
					this.idleTicks = 0;
				}
			}
			// The warning counter runs from 1 to 2 * warningLimit, hiding the top rows for the
			// first half. At the end it starts over if rows 0 or 1 still hold anything, and
			// otherwise stops at 0.
			if (this.warningTicks > 0) {
				this.warningTicks += 1;
				if (this.warningTicks > this.warningLimit << 1) {
					if (!hasDangerousRow()) {
						this.warningTicks = 0;
					} else {
						this.warningTicks = 1;
					}
				}
			}
			// Gravity runs first so spawns, hints and the stored key all see settled cells.
			applyGravity();
			spawnTimedPiece();
			spawnStones();
			updateHint();

			updateEffects();

			flushPendingScore();
			if (this.pendingKey != 1000) {
				handleKey(this.pendingKey);
			}
			// Level up. The time bonus is (new level - 1 + 30 - seconds since the last level up) *
			// 200: reaching level 2 after 20 seconds gives (1 + 30 - 20) * 200 = 2200, while after
			// 40 seconds the result is negative and nothing is added.
			if (this.levelUpPending) {
				i = Integer.parseInt(this.levelText) + 1;
				this.levelText = String.valueOf(i);
				loadLevel(i);
				this.levelUpPending = false;

				int timeScore = (i - 1 + 30 - (this.elapsedSeconds - this.lastBonusSecond)) * 200;
				if (timeScore > 0) {
					this.timeBonus += timeScore;
				}
				this.lastBonusSecond = this.elapsedSeconds;
				this.bannerShown = true;
				this.bannerTicks = 0;
				this.bannerOffset = 0;
			}
			break;
		// Intro banner: it holds for frameRate * 3 / 2 ticks, rises 10 px per tick, and once past
		// half the screen height play starts with every timer stamped to now.
		case 1:
			this.bannerTicks += 1;
			if (this.bannerTicks > this.frameRate * 3 / 2) {
				// 标识开始上移
				this.bannerOffset += 10;
			}
			if (this.bannerOffset > ScreenSize.height >> 1) {
				this.bannerTicks = 0;
				this.bannerOffset = 0;
				this.gameState = 0;

				this.lastScrollTime = System.currentTimeMillis();
				this.startTime = this.lastScrollTime;
				this.lastSpecialTime = (System.currentTimeMillis() + 2000L);
				this.nextSpawnTime = System.currentTimeMillis();
				this.stoneChangeTime = System.currentTimeMillis();
			}
			break;
		case 3:
			break;
		// Game over: queued cells explode one every third tick. Once the queue and effects are
		// empty, the finish image slides up by a tenth of its offset per tick (2 px when near),
		// and when it rests and the score has finished rolling the state moves to the results.
		case 4:
			flushPendingScore();
			this.bannerTicks += 1;
			if ((this.blastQueue.size() <= 0) && (this.effects.size() <= 0)) {
				if (this.bannerOffset < 10) {
					this.bannerOffset -= 2;
				} else {
					this.bannerOffset -= (this.bannerOffset / 10);
				}
				if ((this.bannerOffset <= 0) && (this.effects.size() == 0)
						&& (this.pendingScore == 0)) {
					this.bannerTicks = 0;
					this.bannerOffset = 0;
					this.gameState = 5;
					System.out.println("时间得分:" + this.timeBonus);
					System.out.println("elemen得分:" + this.sessionScore);
					// A null topScore means no record exists; the new total is saved and
					// bestScoreText is left null, to be filled in once the tally ends. A tie or a
					// better score replaces the record and is shown as best; otherwise the old
					// record is shown.
					if (MainCanvas.stateManager.topScore == null) {
						this.bestScoreText = null;
						MainCanvas.stateManager.topScore = String.valueOf(this.sessionScore + this.timeBonus);
						MainCanvas.stateManager
								.saveTopScore(MainCanvas.stateManager.topScore);

					} else if (Integer
							.parseInt(MainCanvas.stateManager.topScore) <= this.sessionScore
							+ this.timeBonus) {
						this.bestScoreText = String.valueOf(this.sessionScore + this.timeBonus);
						MainCanvas.stateManager.topScore = this.bestScoreText;
						MainCanvas.stateManager.saveTopScore(this.bestScoreText);
					} else {
						this.bestScoreText = MainCanvas.stateManager.topScore;
					}

					this.timeText = String.valueOf(this.timeBonus);
				}
			} else if (this.bannerTicks % 3 == 0 && this.blastQueue.size() > 0) {
				// Queue entries are {row, column} of a blast centre chosen by advanceRow.
				int[] piece = (int[]) this.blastQueue.elementAt(0);
				explodeAt(piece[0], piece[1]);

				this.blastQueue.removeElementAt(0);
			}
			updateEffects();
			break;
		// Results tally: each tick moves the leading decimal place of the shown score into the
		// total, then the same for the time bonus, and finally raises the rank.
		case 5:
			i = 0;
			Random rand = new Random();
			// Once set, the next tick pays out everything left at once, and the flag clears when
			// both amounts are zero.
			if (this.pendingExit) {
				if (this.sessionScore <= 0 && this.timeBonus <= 0) {
					this.pendingExit = false;
				} else {
					this.totalText = String.valueOf(Integer.parseInt(this.totalText)
							+ this.sessionScore + this.timeBonus);
					this.sessionScore = 0;
					this.timeBonus = 0;
					this.scoreText = String.valueOf(0);
					this.timeText = String.valueOf(0);
					this.totalText = String.valueOf(Integer.parseInt(this.totalText)
							+ i);
				}

			} else if (this.sessionScore > 0) {
				// Takes the step from the length of the shown number: "4321" gives 1000 per tick.
				// The shown value jitters by a random amount below a tenth of the step, so the
				// digits appear to spin.
				i = powerOfTen(this.scoreText.length());

				this.sessionScore -= i;
				int displayed;
				if (i >= 10) {
					displayed = this.sessionScore - rand.nextInt(i / 10);
				} else {
					displayed = this.sessionScore;
				}
				if (displayed < 0) {
					displayed = 0;
				}
				this.scoreText = String.valueOf(displayed);
				this.totalText = String.valueOf(Integer.parseInt(this.totalText)
						+ i);
			} else if (this.timeBonus <= 0) {
				// With no earlier record the best score shown becomes this round's total.
				if (this.bestScoreText == null) {
					this.bestScoreText = this.totalText;
				}
				int score = Integer.parseInt(this.totalText);
				// The rank comes from the total: 2000 to 7999 gives 1, 8000 to 14999 gives 2, and
				// 15000 or more gives 3.
				int highestLevel = (score >= 2000) && (score < 8000) ? 1
						: (score >= 8000) && (score < 15000) ? 2
								: score >= 15000 ? 3 : 0;
				// The rank climbs one step at a time. At 20 fps the thresholds fall at 16, 32 and
				// 48 ticks, and each step applies only if the total allows it.
				if (this.difficultyLevel < highestLevel) {
					this.bannerTicks += 1;
					if ((this.bannerTicks >= (this.frameRate << 2) / 5)
							&& (this.bannerTicks < (2 * this.frameRate << 2) / 5)) {
						if (highestLevel >= 1)
							this.difficultyLevel = 1;
					} else if ((this.bannerTicks >= (2 * this.frameRate << 2) / 5)
							&& (this.bannerTicks < (3 * this.frameRate << 2) / 5)) {
						if (highestLevel >= 2)
							this.difficultyLevel = 2;
					} else if ((this.bannerTicks >= (3 * this.frameRate << 2) / 5)
							&& (highestLevel >= 3))
						this.difficultyLevel = 3;
				}
			} else {
				// Same step rule as above, applied to the time bonus.
				i = powerOfTen(this.timeText.length());

				this.timeBonus -= i;

				int displayed;
				if (i >= 10) {
					displayed = this.timeBonus - rand.nextInt(i / 10);
				} else {
					displayed = this.timeBonus;
				}
				if (displayed < 0) {
					displayed = 0;
				}
				this.timeText = String.valueOf(displayed);
				this.totalText = String.valueOf(Integer.parseInt(this.totalText)
						+ i);
			}
			if (System.currentTimeMillis() - Clock.lastTick > 1000L) {
				return;
			}
			break;
		}
	}

	/**
	 * Ages every short-lived item once per tick: chain cells, link paths, bomb blasts, UFO flights
	 * and bomb lifetimes.
	 */
	private void updateEffects() {
		for (int i = 0; i < this.selection.size(); i++) {
			int[] cell = (int[]) this.selection.elementAt(i);
			cell[2] += 1;
			// A chain cell lasts selectTimeout * frameRate / 10 ticks, 20 * 20 / 10 = 40 ticks or
			// 2 seconds at level 1, the same length as the selectTimeout * 100 ms window in
			// tryMatch.
			if (cell[2] > this.selectTimeout * this.frameRate / 10) {
				this.selection.removeElementAt(i);
				i--;
			}
		}
		for (int i = 0; i < this.lines.size(); i++) {
			int[][] line = (int[][]) this.lines.elementAt(i);
			line[0][2] += 1;
			// A link path is shown for 5 ticks and then dropped; advanceRow waits until these are
			// gone.
			if (line[0][2] >= 5) {
				this.lines.removeElementAt(i);
				i--;
			}
		}
		for (int i = 0; i < this.effects.size(); i++) {
			PathBuilder effect = (PathBuilder) this.effects.elementAt(i);
			boolean expired = false;
			switch (effect.type) {
			// Bomb blast: every code falls by 100 per tick, and each hit piece moves by its own
			// step in points[j][2] and points[j][3] for 7 ticks; the effect ends after 10 ticks.
			case 3:
				for (int j = 1; j < effect.codes.length; j++) {
					effect.codes[j] -= 100;
					if (effect.stepSize < 7) {
						effect.points[j][0] += effect.points[j][2];
						effect.points[j][1] += effect.points[j][3];
					}
				}
				effect.stepSize += 1;
				if (effect.stepSize >= 10) {
					expired = true;
				}
				break;
			case 2:
				effect.pointCount++;
				// Fly-away phase: codes[0] and codes[1] now hold the per-tick x and y steps, and
				// the effect ends once the UFO is both right of the screen and above it.
				if (effect.codes[5] == 1) {
					// 飞向屏幕右上角
					effect.points[0][0] += effect.codes[0];
					effect.points[0][1] -= effect.codes[1];
					if ((effect.points[0][0] > ScreenSize.width)
							&& (effect.points[0][1] < 0)) {
						expired = true;
					}
					break;
				}
				// The beam grows by stepSize per tick until its tip would reach the bottom of the
				// grid.
				effect.codes[3] += effect.stepSize;
				if (effect.codes[3] + effect.points[0][1] >= GameMID.gameScreen.scene.boardY
						+ GameMID.gameScreen.scene.cellHeight
						* GameMID.gameScreen.scene.rows) {
					// 已到底部
					effect.codes[3] -= effect.stepSize;
					// At the bottom, phase 0 becomes 2 and then counts up to 10 while the beam
					// rests there; after that the UFO empties its own cell and starts flying away.
					if (effect.codes[5] >= 2) {
						effect.codes[5] += 1;
						if (effect.codes[5] < 10)
							break;
					} else if (effect.codes[5] == 0) {
						effect.codes[5] = 2;
						break;
					}
					effect.codes[5] = 1;
					if (effect.codes[0] >= 0) {
						GameMID.gameScreen.scene.cells[effect.codes[0]][effect.codes[1]] = 0;
					}
					byte stepLong = GameConfig.ufoSpeed;

					// The flight goes toward the screen's top-right corner at GameConfig.ufoSpeed
					// pixels per tick. From (100, 150) on a 240 px wide screen with speed 8, the
					// distance is 205 and the steps are 8 * 140 / 205 = 5 across and 8 * 150 / 205
					// = 5 up.
					int len = (int) Math.sqrt((ScreenSize.width - effect.points[0][0])
							* (ScreenSize.width - effect.points[0][0])
							+ effect.points[0][1] * effect.points[0][1]);
					effect.codes[0] = (stepLong
							* (ScreenSize.width - effect.points[0][0]) / len);

					effect.codes[1] = (stepLong * effect.points[0][1] / len);
					break;
				}
				int num;
				// A hit happens when the beam tip, measured from half a cell below the UFO, first
				// passes zero or crosses a multiple of cellHeight during this tick. So one cell is
				// hit each time the beam enters a new row below the UFO's row, codes[0].
				if (((num = effect.codes[3] - GameMID.gameScreen.scene.cellHeight / 2) >= 0)
						&& ((num - effect.stepSize < 0)
								|| ((num - effect.stepSize)
										/ GameMID.gameScreen.scene.cellHeight != num
										/ GameMID.gameScreen.scene.cellHeight))) {
					int row = num
							/ GameMID.gameScreen.scene.cellHeight
							+ 1;
					int hitRow = effect.codes[0] + row;
					int hitCol = effect.codes[1];
					if ((hitRow < GameMID.gameScreen.scene.rows)
							&& (hitCol < GameMID.gameScreen.scene.columns)) {
						// Only kind 5 cells are hit. releaseCell first strips timed and countdown
						// wrappers, then a UFO starts another UFO effect, a bomb explodes, and a
						// plain piece becomes -1000 - piece, clearing on its next paint and
						// scoring 20 during play.
						int kind = cellKind(GameMID.gameScreen.scene.cells[hitRow][hitCol]);
						if ((kind != -1) && (kind != 0)) {
							GameMID.gameScreen.scene.releaseCell(hitRow, hitCol);

							if (kind == 5) {
								int cell = GameMID.gameScreen.scene.cells[hitRow][hitCol];
								switch (cell) {
								case 99:
									Vector vc = new Vector();
									vc.addElement(new Integer(hitRow));
									vc.addElement(new Integer(hitCol));
									vc.addElement(new Integer(1));
									GameMID.gameScreen.scene.effects
											.addElement(new PathBuilder(vc, (byte) 2));
									break;
								case 98:
									GameMID.gameScreen.scene
											.triggerCell(hitRow, hitCol);
									break;
								default:
									GameMID.gameScreen.scene.cells[hitRow][hitCol] = (-1000 - GameMID.gameScreen.scene.cells[hitRow][hitCol]);

									if (GameMID.gameScreen.scene.gameState == 0) {
										GameMID.gameScreen.scene
												.addFloatingScore(
														this.boardX + hitCol * this.cellPitch, this.boardY + hitRow * this.cellHeight, 20);
									}
								}
							} else if (kind == 1) {
								GameMID.gameScreen.scene.cells[hitRow][hitCol] = (-1000 - GameMID.gameScreen.scene.cells[hitRow][hitCol]);

								GameMID.gameScreen.scene.cells[hitRow][(hitCol + 1)] = 96;
								if (hitRow < GameMID.gameScreen.scene.rows - 1) {
									GameMID.gameScreen.scene.cells[(hitRow + 1)][hitCol] = 96;
									GameMID.gameScreen.scene.cells[(hitRow + 1)][(hitCol + 1)] = 96;
								}
							} else if (kind == 2) {
								GameMID.gameScreen.scene.cells[hitRow][(hitCol - 1)] = (-1000 - GameMID.gameScreen.scene.cells[hitRow][(hitCol - 1)]);

								GameMID.gameScreen.scene.cells[hitRow][hitCol] = 96;
								if (hitRow < GameMID.gameScreen.scene.rows - 1) {
									GameMID.gameScreen.scene.cells[(hitRow + 1)][hitCol] = 96;
									GameMID.gameScreen.scene.cells[(hitRow + 1)][(hitCol - 1)] = 96;
								}
							} else {
								System.out.println("出错了d:"
										+ kind);
							}
						}
						// Every row the beam hits lowers codes[2] and codes[4] by one, down to 2;
						// codes[2] is the ticks per UFO animation frame.
						effect.codes[2] -= 1;
						if (effect.codes[2] < 2) {
							effect.codes[2] = 2;
						}
						effect.codes[4] -= 1;
						if (effect.codes[4] < 2) {
							effect.codes[4] = 2;
						}
					}
				}
				break;
			}
			if (expired) {
				this.effects.removeElementAt(i);
				i--;
			}
		}
		// A bomb older than bombLifetime * 100 ms, 10 seconds with the default, vanishes. A row
		// below 0, left by advanceRow shifting the bomb off the top, is not written.
		for (int i = 0; i < this.bombTimers.size() / 2; i++) {
			Long time = (Long) this.bombTimers.elementAt(i << 1);
			if (System.currentTimeMillis() - time.longValue() > this.bombLifetime * 100) {
				int[] cell = (int[]) this.bombTimers.elementAt((i << 1) + 1);
				if ((cell[0] >= 0) && (cell[1] >= 0)) {
					this.cells[cell[0]][cell[1]] = 0;
				}
				this.bombTimers.removeElement(time);
				this.bombTimers.removeElement(cell);
				i--;
			}
		}
	}

	/**
	 * Moves one step of the waiting points into scoreText per tick, using the largest of 1000,
	 * 100, 10 or 1 not above the amount. 1234 waiting points take 1 + 2 + 3 + 4 = 10 ticks.
	 */
	private void flushPendingScore() {
		if (this.pendingScore >= 1000) {
			this.pendingScore -= 1000;
			this.scoreText = String.valueOf(Integer.parseInt(this.scoreText) + 1000);
		} else if ((this.pendingScore < 1000) && (this.pendingScore >= 100)) {
			this.pendingScore -= 100;
			this.scoreText = String.valueOf(Integer.parseInt(this.scoreText) + 100);
		} else if ((this.pendingScore < 100) && (this.pendingScore >= 10)) {
			this.pendingScore -= 10;
			this.scoreText = String
					.valueOf(Integer.parseInt(this.scoreText) + 10);
		} else if ((this.pendingScore < 10) && (this.pendingScore > 0)) {
			this.pendingScore -= 1;
			this.scoreText = String.valueOf(Integer.parseInt(this.scoreText) + 1);
		}
	}

	/**
	 * Returns 10 to the power length - 1, and 1 for a length of 1 or less; a length of 4 gives
	 * 1000.
	 */
	private static int powerOfTen(int length) {
		int result = 1;
		for (int i = 1; i < length; i++) {
			result *= 10;
		}
		return result;
	}

	/**
	 * Hint cycle: at tick 100 it picks one random piece 19 or 20 for drawCell to flash until tick
	 * 160, and at 261 the cycle starts over. If no such piece exists the timer drops to -1000, so
	 * the next try comes 1100 ticks later.
	 */
	private void updateHint() {
		this.hintTimer += 1;
		if (this.hintTimer == 100) {
			int count = 0;
			for (int i = 0; i < this.rows; i++) {
				for (int j = 0; j < this.columns; j++) {
					if ((this.cells[i][j] >= 19) && (this.cells[i][j] <= 20)) {
						count++;
					}
				}
			}
			if (count == 0) {
				this.hintTimer = (-1000);
				return;
			}
			Random rand = MainCanvas.stateManager.getRandom();

			// Counts the candidates, then walks the grid in the same order to the one at a random
			// index, so each candidate is equally likely.
			int choice = rand.nextInt(count);
			for (int i = 0; i < this.rows; i++) {
				for (int j = 0; j < this.columns; j++) {
					if ((this.cells[i][j] >= 19) && (this.cells[i][j] <= 20)) {
						if (choice == 0) {
							this.hintTimer = 100;
							this.hintRow = i;
							this.hintCol = j;
							return;
						}
						choice--;
					}
				}
			}
		}
		if (this.hintTimer > 260) {
			this.hintTimer = 0;
			this.hintRow = -1;
			this.hintCol = -1;
		}
	}

	/**
	 * Marks random plain pieces as stone countdowns, at most stoneBatch per round of the timer. A
	 * 0 timestamp means the timer is stopped, and finding 5 or more stones skips the step without
	 * resetting the timer, so it is checked again next tick.
	 */
	private void spawnStones() {
		if (this.stoneChangeTime == 0L)
			return;
		if (System.currentTimeMillis() - this.stoneChangeTime > this.stoneInterval * 1000) {
			Random rand = MainCanvas.stateManager.getRandom();

			int stoneCount = 0;
			for (int i = 0; i < this.rows; i++) {
				for (int j = 0; j < this.columns; j++) {
					if ((this.cells[i][j] > 2000000)
							&& (this.cells[i][j] <= 2000020)) {
						stoneCount++;
					}
				}
			}
			if (stoneCount >= 5) {
				return;
			}
			// One budget of 20 random probes is shared by all picks; running out restarts the
			// timer instead of looping forever on a grid with no plain pieces.
			int jj = 0;
			for (int i = 0; i < this.stoneBatch; i++) {
				boolean found = true;
				while (found) {
					jj++;
					if (jj > 20) {
						this.stoneChangeTime = System.currentTimeMillis();
						break;
					}
					int rr = rand.nextInt(this.rows);
					int cc = rand.nextInt(this.columns);
					if ((this.cells[rr][cc] > 0) && (this.cells[rr][cc] <= 20)) {
						// The second countdown of a batch starts 10 to 40 ticks ahead: (1 to 4) *
						// 10000 adds 10 to 40 to the thousands counter.
						if (i == 1) {
							this.cells[rr][cc] = (1000000 + this.cells[rr][cc]
									+ (rand.nextInt(4) + 1) * 10000);
						} else {
							this.cells[rr][cc] = (1000000 + this.cells[rr][cc]);
						}
						found = false;
						// Stopping the timer means no new countdown starts until releaseCell,
						// explodeAt or drawCell restarts it when a countdown ends.
						this.stoneChangeTime = 0L;
					}
				}
			}
		}
	}

	/**
	 * Turns a random plain piece into a timed piece once spawnDelay seconds have passed; a piece
	 * in the picked cell's row or column is skipped.
	 */
	private void spawnTimedPiece() {
		if (this.nextSpawnTime == 0L)
			return;
		if (System.currentTimeMillis() - this.nextSpawnTime > this.spawnDelay * 1000) {
			Random rand = MainCanvas.stateManager.getRandom();

			boolean found = true;
			int jj = 0;
			while (found) {
				jj++;
				// After 20 failed probes it tries again in 2 seconds, by backdating the timer to
				// spawnDelay - 2 seconds ago.
				if (jj > 20) {
					this.nextSpawnTime = (System.currentTimeMillis() - (this.spawnDelay - 2) * 1000);
					return;
				}
				int rr = rand.nextInt(this.rows);
				int cc = rand.nextInt(this.columns);
				if ((this.cells[rr][cc] <= 0) || (this.cells[rr][cc] > 20)
						|| (rr == this.selectedRow) || (cc == this.selectedCol)) {
					continue;
				}
				this.cells[rr][cc] = (100000 + this.cells[rr][cc]);
				this.spawnRemaining -= 1;
				// More pieces left in this batch come 100 to 999 ms later: the timer is backdated
				// by spawnDelay * 1000 minus that short delay. A full batch resets the count and
				// waits the whole delay again.
				if (this.spawnRemaining > 0) {
					this.nextSpawnTime = (System.currentTimeMillis() - (this.spawnDelay * 1000 - rand
							.nextInt(900) - 100));
				} else {
					this.spawnRemaining = this.spawnBatch;
					this.nextSpawnTime = System.currentTimeMillis();
				}
				found = false;
			}
		}
	}

	/**
	 * Strips the timed or stone-countdown wrapper from a cell before it is cleared, leaving the
	 * plain piece in the last three digits and restarting that spawn timer.
	 */
	public final void releaseCell(int row, int col) {
		if ((this.cells[row][col] > 100000) && (this.cells[row][col] < 200000)) {
			this.nextSpawnTime = System.currentTimeMillis();
			this.cells[row][col] = (this.cells[row][col] % 1000);
		} else if ((this.cells[row][col] > 1000000)
				&& (this.cells[row][col] < 2000000)) {
			this.stoneChangeTime = System.currentTimeMillis();
			this.cells[row][col] = (this.cells[row][col] % 1000);
		}
	}

	/**
	 * Makes pieces fall in two passes from the bottom row up. The first pass moves cells already
	 * falling; the second starts a fall for any resting cell with an empty cell below. Going
	 * bottom up lets a whole stack above a gap start moving in the same tick.
	 */
	private void applyGravity() {
		for (int i = this.rows - 1; i >= 0; i--) {
			for (int j = 0; j < this.columns; j++) {
				if (this.cellOffsets[i][j] < 0) {
					// Fall speed grows each tick. From -29: -29 + 2 = -27, then -27 + 7 = -20, -20
					// + 12 = -8, -8 + 17 = 9, so a one-cell drop lands in 4 ticks.
					this.cellOffsets[i][j] += (this.cellSpeeds[i][j] + 2);
					this.cellSpeeds[i][j] += 5;
					if (this.cellOffsets[i][j] >= 0) {
						if (i < this.rows - 1) {
							// Landing on something snaps the offset to 0. If the cell below is
							// empty, the piece moves down one slot with its offset lowered by a
							// cell, so it keeps falling without a jump on screen.
							if (this.cells[(i + 1)][j] != 0) {
								this.cellOffsets[i][j] = 0;
								this.cellSpeeds[i][j] = 0;
							} else {
								int n;
								if ((n = cellKind(this.cells[i][j])) != -1) {
									if (n == 5) {
										int cell = this.cells[i][j];
										// A bomb carries its timer entry along when it moves.
										if ((cell == 98) || (cell == 99)) {
											retargetSpawn(i, j, i + 1, j);
										}
										// swapCells moves value, offset and speed together, so the
										// falling piece keeps its momentum in the new slot.
										swapCells(i + 1, j, i, j);
										this.cellOffsets[(i + 1)][j] -= this.cellHeight;
									} else if (n == 0) {
										this.cellOffsets[i][j] = 0;
										this.cellSpeeds[i][j] = 0;
									} else if ((n == 1) || (n == 2)) {
										swapCells(i + 1, j, i, j);
										this.cellOffsets[(i + 1)][j] -= this.cellHeight;
									} else if (n == 3) {
										if ((i < this.rows - 1)
												&& (j < this.columns - 1)
												&& (cellKind(this.cells[(i + 1)][(j + 1)]) == 0)) {
											swapCells(i + 1, j, i, j);
											this.cellOffsets[(i + 1)][j] -= this.cellHeight;
											swapCells(i + 1, j + 1, i, j + 1);
											this.cellOffsets[(i + 1)][(j + 1)] -= this.cellHeight;
										} else {
											this.cellOffsets[i][j] = 0;
											this.cellSpeeds[i][j] = 0;
											this.cellOffsets[i][(j + 1)] = 0;
											this.cellSpeeds[i][(j + 1)] = 0;
										}
										j++;
									} else if (n == 4) {
										if ((j >= this.columns - 1)
												|| (cellKind(this.cells[(i + 1)][(j - 1)]) != 0)) {
											this.cellOffsets[i][j] = 0;
											this.cellSpeeds[i][j] = 0;
										}
									} else {
										this.cellOffsets[i][j] = 0;
										this.cellSpeeds[i][j] = 0;
									}
								}
							}
						} else {
							this.cellOffsets[i][j] = 0;
							this.cellSpeeds[i][j] = 0;
						}
					}
				}
			}
		}
		// Resting cells with an empty cell below drop one slot at once, and their offset of minus
		// one cell height makes the first pass animate the fall on later ticks.
		for (int i = this.rows - 1; i >= 0; i--) {
			for (int j = 0; j < this.columns; j++) {
				if (this.cellOffsets[i][j] >= 0) {
					if (i < this.rows - 1) {
						int n;
						if ((n = cellKind(this.cells[i][j])) != 0) {
							if (cellKind(this.cells[(i + 1)][j]) == 0) {
								if (n == 5) {
									int cell = this.cells[i][j];
									if ((cell == 98) || (cell == 99)) {
										retargetSpawn(i, j, i + 1, j);
									}
									this.cells[(i + 1)][j] = this.cells[i][j];
									this.cells[i][j] = 0;
									this.cellOffsets[(i + 1)][j] -= this.cellHeight;
								} else if ((n != -1) && (n == 3)) {
									if (cellKind(this.cells[(i + 1)][(j + 1)]) == 0) {
										this.cells[(i + 1)][j] = this.cells[i][j];
										this.cells[(i + 1)][(j + 1)] = this.cells[i][(j + 1)];

										this.cells[i][j] = this.cells[(i - 1)][j];
										this.cells[i][(j + 1)] = this.cells[(i - 1)][(j + 1)];

										this.cells[(i - 1)][j] = 0;
										this.cells[(i - 1)][(j + 1)] = 0;

										this.cellOffsets[(i + 1)][j] -= this.cellHeight;
										this.cellOffsets[(i + 1)][(j + 1)] -= this.cellHeight;
										this.cellOffsets[i][j] -= this.cellHeight;
										this.cellOffsets[i][(j + 1)] -= this.cellHeight;
									}
									j++;
								}
							}
						} else {
							this.cellOffsets[i][j] = 0;
							this.cellSpeeds[i][j] = 0;
						}
					} else {
						this.cellOffsets[i][j] = 0;
						this.cellSpeeds[i][j] = 0;
					}
				}
			}
		}
		// Debug dump of the grid and offsets after each gravity step; it turns itself off once a
		// positive offset is seen.
		if (this.debugDump) {
			System.out.println("----------------------------------------------");
			for (int i = 0; i < this.rows; i++) {
				System.out.print("},");
				System.out.println("");
				System.out.print("{");
				for (int j = 0; j < this.columns; j++) {
					System.out.print(",");
					for (int m = 0; m < 4 - String.valueOf(this.cells[i][j]).length(); m++) {
						System.out.print(" ");
					}
					System.out.print(this.cells[i][j]);
					System.out
							.print("(" + this.cellOffsets[i][j] + ")");
					if (this.cellOffsets[i][j] > 0) {
						this.debugDump = false;
					}
				}
			}
			System.out.println("");
			System.out.println("要变石头的时间changStoneTime:"
					+ this.stoneChangeTime);
		}
	}

	/**
	 * Swaps two cells together with their offsets and speeds, so a fall in progress moves with its
	 * piece.
	 */
	private void swapCells(int r1, int c1, int r2, int c2) {
		int cell = this.cells[r1][c1];
		this.cells[r1][c1] = this.cells[r2][c2];
		this.cells[r2][c2] = cell;

		int offset = this.cellOffsets[r1][c1];
		this.cellOffsets[r1][c1] = this.cellOffsets[r2][c2];
		this.cellOffsets[r2][c2] = offset;

		int speed = this.cellSpeeds[r1][c1];
		this.cellSpeeds[r1][c1] = this.cellSpeeds[r2][c2];
		this.cellSpeeds[r2][c2] = speed;
	}

	/**
	 * Points any bombTimers entry at row, col to the new position, so the bomb's lifetime follows
	 * it as it falls.
	 */
	private void retargetSpawn(int row, int col, int newRow, int newCol) {
		for (int i = 0; i < this.bombTimers.size() / 2; i++) {
			int[] cell = (int[]) this.bombTimers.elementAt((i << 1) + 1);
			if ((cell[0] == row) && (cell[1] == col)) {
				cell[0] = newRow;
				cell[1] = newCol;
			}
		}
	}

	/**
	 * Sorts a cell by its last three digits: 5 for any piece 1 to 20 in any wrapper, or a bomb or
	 * resting UFO; 0 for empty; -1 for everything else. For example 1000012 gives 5 while -12 and
	 * 199 give -1, so clearing cells and launched UFOs block gravity.
	 */
	public static int cellKind(int cell) {
		if ((cell %= 1000) > 0 && cell <= 20 || cell == 99 || cell == 98)
			return 5;
		if (cell == 0)
			return 0;
		return -1;
	}

	/**
	 * Places a special cell in a random empty cell that has at least one occupied cell above,
	 * below, left or right of it; a bomb also gets its lifetime entry. If no such cell exists
	 * nothing is placed.
	 */
	private void spawnSpecial(int cell) {
		Vector empty = new Vector();
		int lastRow = this.rows - 1;
		for (int i = lastRow; i >= 0; i--) {
			for (int j = 0; j < this.columns; j++) {
				if ((i < 0) || (this.cells[i][j] != 0))
					continue;
				if (((i > 0) && (isOccupied(i - 1, j)))
						|| ((i < this.rows - 1) && (isOccupied(i + 1, j)))
						|| ((j > 0) && (isOccupied(i, j - 1)))
						|| ((j < this.columns - 1) && (isOccupied(i, j + 1))))

					empty.addElement(new int[] { i, j });
			}
		}
		if (empty.size() > 0) {
			int[] args = (int[]) empty.elementAt(MainCanvas.stateManager
					.getRandom().nextInt(empty.size()));

			this.cells[args[0]][args[1]] = cell;
			if (cell == 98) {
				this.bombTimers.addElement(new Long(System.currentTimeMillis()));
				this.bombTimers.addElement(args);
			}
		}
	}

	/**
	 * Marks the grid sparse when at most 2 * columns cells hold a positive value; with 8 columns,
	 * 16 or fewer. The count stops as soon as the limit is passed. Clearing cells are negative and
	 * are not counted.
	 */
	private void checkSparseBoard() {
		int possible = 0;
		for (int i = this.rows - 1; i >= 0; i--) {
			for (int j = 0; j < this.columns; j++) {
				if (this.cells[i][j] > 0) {
					possible++;
					if (possible > this.columns << 1) {
						return;
					}
				}
			}
		}
		this.sparseBoard = true;
	}

	/**
	 * Pushes every row up one and fills the bottom row with new cells, or ends the game if a piece
	 * already sits in the top row. It does nothing while a link is in progress, so a chain is
	 * never shifted under the cursor.
	 */
	private void advanceRow() {
		if ((this.selection.size() > 0) || (this.lines.size() > 0))
			return;
		boolean blocked = false;
		for (int i = 0; i < this.columns; i++) {
			int j;
			// Value modulo 100 in 1 to 20 catches plain pieces and pieces wrapped as timed,
			// countdown or stone cells; a bomb or UFO in the top row does not end the game.
			if (((j = this.cells[0][i] % 100) > 0) && (j <= 20)) {
				blocked = true;
				break;
			}
		}
		if (blocked) {
			// 顶到最上面一行，游戏结束
			this.gameState = 4;
			// Game over: a local map marks each occupied cell 1, or 2 for a bomb. Blast centres
			// are then queued so each 3 by 3 explosion covers cells not yet marked as covered.
			if (this.blastQueue == null) {
				this.blastQueue = new Vector();
			}
			byte[][] cells = new byte[this.rows][this.columns];

			for (int i = 0; i < this.rows; i++) {
				for (int j = 0; j < this.columns; j++) {
					if ((cells[i][j] != 0 || !isOccupied(i, j))) {
						continue;
					}
					if (this.cells[i][j] == 98)
						cells[i][j] = 2;
					else {
						cells[i][j] = 1;
					}
				}
			}
			for (int i = 0; i < this.rows; i++) {
				for (int j = 0; j < this.columns; j++) {
					// In the top row the centre moves one column right when that cell is also
					// occupied, so the blast covers both.
					if (i == 0 && cells[i][j] == 1) {
						if ((j < this.columns - 1) && (cells[i][(j + 1)] == 1)) {
							int[] cell = { i, j + 1 };
							this.blastQueue.addElement(cell);
							markNeighbors(i, j + 1, cells);
						} else {
							int[] cell = { i, j };
							this.blastQueue.addElement(cell);
							markNeighbors(i, j, cells);
						}
					} else if (cells[i][j] == 1) {
						// Below the top row the centre moves right, then diagonally down-right, or
						// straight down, to the first of these still occupied, so the blast
						// reaches further into cells not yet covered.
						if ((j < this.columns - 1) && (cells[i][(j + 1)] == 1)) {
							if ((i < this.rows - 1) && (cells[(i + 1)][(j + 1)] == 1)) {
								int[] cell = { i + 1, j + 1 };
								this.blastQueue.addElement(cell);
								markNeighbors(i + 1, j + 1, cells);
							} else {
								int[] cell = { i, j + 1 };
								this.blastQueue.addElement(cell);
								markNeighbors(i, j + 1, cells);
							}
						} else if ((i < this.rows - 1) && (cells[(i + 1)][j] == 1)) {
							int[] cell = { i + 1, j };
							this.blastQueue.addElement(cell);
							markNeighbors(i + 1, j, cells);
						} else {
							int[] cell = { i, j };
							this.blastQueue.addElement(cell);
							markNeighbors(i, j, cells);
						}

					} else if (cells[i][j] == 2) {
						// Bombs are queued as their own centres and are never marked as covered,
						// since explodeAt clears their neighbours anyway.
						int[] cell = { i, j };
						this.blastQueue.addElement(cell);
					}
				}
			}

			// The finish image starts a quarter of the box height low; update slides it up before
			// the results appear.
			this.bannerOffset = MainCanvas.stateManager.boxHeight >> 2;
			this.bannerTicks = 0;
			return;
		}
		this.lastScrollTime = System.currentTimeMillis();

		// Each row takes the row below, so row 0 is lost; the game-over check above guarantees it
		// held no piece.
		for (int i = 0; i < this.rows; i++) {
			for (int j = 0; j < this.columns; j++) {
				if (i != this.rows - 1) {
					this.cells[i][j] = this.cells[(i + 1)][j];
				} else {
					Random rand = MainCanvas.stateManager.getRandom();

					// The last column never gets a bomb.
					if (j < this.columns - 1) {
						if (rand.nextInt(100) < this.spawnRate)
							this.cells[i][j] = 98;
						else {
							this.cells[i][j] = this.pieceTypes[rand
									.nextInt(this.pieceTypes.length)];
						}
					} else
						this.cells[i][j] = this.pieceTypes[rand
								.nextInt(this.pieceTypes.length)];
				}
			}
		}
		// Bomb positions move up with the grid; a bomb shifted off the top gets row -1, which
		// updateEffects skips.
		for (int i = 0; i < this.bombTimers.size() / 2; i++) {
			int[] cell = (int[]) this.bombTimers.elementAt((i << 1) + 1);
			cell[0] -= 1;
		}
		// The grid is drawn one row lower and update slides it back, so the shift looks like a
		// scroll.
		this.scrollOffset += this.cellHeight;
		// Cursor, pick and hint follow their cells up; the cursor stays at row 0 if it is already
		// there.
		if (this.cursorRow > 0) {
			this.cursorRow -= 1;
		}
		if (this.selectedRow != -1) {
			this.selectedRow -= 1;
		}
		if (this.hintRow != -1) {
			this.hintRow -= 1;
		}
		// A UFO that is not flying away yet moves up with its row, both in grid row codes[0] and
		// in screen position.
		for (int i = 0; i < this.effects.size(); i++) {
			PathBuilder effect = (PathBuilder) this.effects.elementAt(i);
			switch (effect.type) {
			case 2:
				if (effect.codes[5] != 1) {
					effect.codes[0] -= 1;
					effect.points[0][1] -= GameMID.gameScreen.scene.cellHeight;
				}
			}
		}
		checkSparseBoard();

		// Starts the blinking warning if rows 0 or 1 now hold anything.
		if ((this.warningTicks == 0) && (hasDangerousRow())) {
			this.warningTicks = 1;
			System.out.println("警告/有危险了.....................");
		}
	}

	/**
	 * Marks as covered each of the up to eight cells around a queued blast centre that is still
	 * marked occupied, keeping within the grid.
	 */
	private void markNeighbors(int r, int c, byte[][] flags) {
		if (r > 0) {
			if (c > 0) {
				markReachable(r - 1, c - 1, flags);
			}
			markReachable(r - 1, c, flags);
			if (c < this.columns - 1) {
				markReachable(r - 1, c + 1, flags);
			}
		}
		if (c > 0) {
			markReachable(r, c - 1, flags);
		}
		if (c < this.columns - 1) {
			markReachable(r, c + 1, flags);
		}
		if (r < this.rows - 1) {
			if (c > 0) {
				markReachable(r + 1, c - 1, flags);
			}
			markReachable(r + 1, c, flags);
			if (c < this.columns - 1)
				markReachable(r + 1, c + 1, flags);
		}
	}

	private static void markReachable(int r, int c, byte[][] flags) {
		if (flags[r][c] == 1)
			flags[r][c] = 3;
	}

	/**
	 * True when rows 0 or 1 hold anything not empty, including clearing cells and launched UFOs.
	 */
	private boolean hasDangerousRow() {
		for (int i = 0; i < 2; i++) {
			for (int j = 0; j < this.columns; j++) {
				if (cellKind(this.cells[i][j]) != 0) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * True for a plain piece, a bomb, a resting UFO, or any value whose last three digits are 1 to
	 * 20 (timed, countdown, stone or breaking stone); negative clearing values give false.
	 */
	private boolean isOccupied(int x, int y) {
		if ((this.cells[x][y] > 0) && (this.cells[x][y] < 21)
				|| (this.cells[x][y] == 98) || (this.cells[x][y] == 99)) {
			return true;
		}
		if ((this.cells[x][y] % 1000 > 0) && (this.cells[x][y] % 1000 <= 20)) {
			return true;
		}
		return false;
	}

	/**
	 * Only plain pieces, timed pieces and stone countdowns can be picked; stones, bombs, UFOs and
	 * clearing cells cannot.
	 */
	private boolean isSelectable(int row, int col) {
		if (((this.cells[row][col] > 0) && (this.cells[row][col] <= 20))
				|| ((this.cells[row][col] > 100000) && (this.cells[row][col] <= 200020))
				|| ((this.cells[row][col] > 1000000) && (this.cells[row][col] < 2000000))) {
			return true;
		}
		return false;
	}

	private static void backToMenu() {
		MainCanvas.stateManager.playMusic(false);
		GameMID.gameScreen.subState = 10;
		GameMID.gameScreen.state = 12;
	}

	/**
	 * Handles one stored key during play, called from update. Arrow and number keys move the
	 * cursor to the nearest selectable cell and, while a chain is active, try to link the cell
	 * reached. The select key ends a chain and picks again, -6 pauses, and -7 dumps the grid for
	 * debugging.
	 */
	private void handleKey(int keyPressed) {
		switch (keyPressed) {
		case -7:
			this.debugDump = (!this.debugDump);
			System.out.println("最后的----------------------------------------------");
			for (int i = 0; i < this.cells.length; i++) {
				System.out.print("},");
				System.out.println("");
				System.out.print("{");
				for (int j = 0; j < this.cells[i].length; j++) {
					System.out.print(",");
					for (int m = 0; m < 4 - String.valueOf(this.cells[i][j]).length(); m++) {
						System.out.print(" ");
					}
					System.out.print(this.cells[i][j]);
				}
			}
			System.out.println("");
			System.out.println("selectData剩余:");
			for (int i = 0; i < this.selection.size(); i++) {
				int[] sel = (int[]) this.selection.elementAt(i);
				System.out.print("第" + i + "个(" + sel[0] + ":" + sel[1]
						+ ")   ");
			}
			System.out.println();
			System.out.println("lindData剩余:");
			for (int i = 0; i < this.lines.size(); i++) {
				int[][] line = (int[][]) this.lines.elementAt(i);
				System.out.print("第" + i + "个("
						+ line[(line.length - 1)][0] + ":"
						+ line[(line.length - 1)][1] + ")   ");
			}
			System.out.println();
			break;
		case -6:
			// In animation phases 4 and 5 of stateManager, key -6 starts a slide instead of
			// pausing. Otherwise pausing records pauseStart so that resume can shift every timer
			// by the time spent paused.
			if (MainCanvas.stateManager.animPhase == 4) {
				MainCanvas.stateManager.startSlide(8);
			} else if (MainCanvas.stateManager.animPhase == 5) {
				MainCanvas.stateManager.startSlide(6);
			} else {
				this.gameState = 3;
				this.pauseStart = System.currentTimeMillis();
				MainCanvas.stateManager.startSlide(7);
				MainCanvas.stateManager.playMusic(false);
			}
			break;
		case -4:
		case Canvas.KEY_NUM6:
			// Moving right first looks along the cursor's row. Failing that, it scans columns from
			// the new one rightward, wrapping past the last to the first, and in each column
			// searches from the cursor row up to row 0, then below it down to the bottom.
			this.cursorCol += 1;
			int[] pos;
			int col = findSelectableInRow(this.cursorRow,
					this.cursorCol - 1, 1);
			if (col == -1) {
				pos = null;
				int yy = this.rows - 1;
				search: for (int offset = 0; offset < this.columns; offset++) {
					int x = this.cursorCol + offset;
					if (x >= this.columns) {
						x -= this.columns;
					}
					for (int y = 0; y < this.cursorRow + 1; y++) {
						if (isSelectable(this.cursorRow - y, x)) {
							pos = new int[] { this.cursorRow - y, x };

							break search;
						}
					}
					for (int y = 0; y < yy - this.cursorRow; y++) {
						if (isSelectable(this.cursorRow + y + 1, x)) {
							pos = new int[] { this.cursorRow + y + 1, x };

							break search;
						}
					}
				}
			} else {
				pos = new int[] { this.cursorRow, col };
			}
			if (pos != null) {
				this.cursorRow = pos[0];
				this.cursorCol = pos[1];
			} else {
				// If nothing is selectable anywhere, the column step is undone.
				this.cursorCol -= 1;
			}
			// Moving while a chain is active links the reached cell straight away.
			if ((this.selectedRow == -1) || (this.selection.size() == 0))
				break;
			tryMatch();

			break;
		case -3:
		case Canvas.KEY_NUM4:
			// Mirror of moving right: columns are scanned leftward from the new one, wrapping from
			// column 0 to the last.
			this.cursorCol -= 1;
			int[] pos1;
			int col1 = findSelectableInRow(this.cursorRow,
					this.cursorCol + 1, -1);
			if (col1 == -1) {
				pos1 = null;
				int yy = this.rows - 1;
				search: for (int offset = 0; offset < this.columns; offset++) {
					int x = this.cursorCol - offset;
					if (x < 0) {
						x += this.columns;
					}
					for (int y = 0; y < this.cursorRow + 1; y++) {
						if (isSelectable(this.cursorRow - y, x)) {
							pos1 = new int[] { this.cursorRow - y, x };

							break search;
						}
					}
					for (int y = 0; y < yy - this.cursorRow; y++) {
						if (isSelectable(this.cursorRow + y + 1, x)) {
							pos1 = new int[] { this.cursorRow + y + 1, x };

							break search;
						}
					}
				}
			} else {
				pos1 = new int[] { this.cursorRow, col1 };
			}
			if (pos1 != null) {
				this.cursorRow = pos1[0];
				this.cursorCol = pos1[1];
			} else {
				this.cursorCol += 1;
			}
			if ((this.selectedRow == -1) || (this.selection.size() == 0))
				break;
			tryMatch();

			break;
		case -1:
		case Canvas.KEY_NUM2:
			// Moving up takes the nearest selectable cell above in the same column. If there is
			// none, it moves one row up to the nearest selectable cell in that row, taking the
			// left one only when the right one is strictly farther away.
			int row2 = findSelectableInColumn(this.cursorRow,
					this.cursorCol, this.rows - 1, 0, -1);

			if (row2 != -1) {
				this.cursorRow = row2;
			} else if (this.cursorRow != 0) {
				int r = this.cursorRow - 1;
				int co = this.cursorCol;
				int cLeft = findSelectableInRow(r, co, -1);

				int cRight = findSelectableInRow(r, co, 1);

				if ((cLeft != -1) || (cRight != -1)) {
					if ((cLeft != -1) && (cRight == -1)) {
						this.cursorRow -= 1;
						this.cursorCol = cLeft;
					} else if ((cLeft == -1) && (cRight != -1)) {
						this.cursorRow -= 1;
						this.cursorCol = cRight;
					} else {
						this.cursorRow -= 1;
						if (cRight - this.cursorCol > this.cursorCol - cLeft)
							this.cursorCol = cLeft;
						else {
							this.cursorCol = cRight;
						}
					}
				}

			}

			if ((this.selectedRow == -1) || (this.selection.size() == 0))
				break;
			tryMatch();

			break;
		case -2:
		case Canvas.KEY_NUM8:
			// Moving down only searches the same column; with nothing below, the cursor stays
			// where it is.
			int row3 = findSelectableInColumn(this.cursorRow,
					this.cursorCol, this.rows - 1, 0, 1);

			if (row3 != -1)
				this.cursorRow = row3;
			if ((this.selectedRow == -1) || (this.selection.size() == 0))
				break;
			tryMatch();

			break;
		case -5:
		case Canvas.KEY_NUM5:
			// Select during a chain drops the chain, and tryMatch then picks the cell under the
			// cursor as a fresh first piece if it is selectable.
			if (this.selection.size() > 0) {
				this.selectedRow = -1;
				this.selectedCol = -1;
				this.selection.removeAllElements();
				this.selectedKind = 0;
			}
			tryMatch();
		}
		// Clears the stored key so it is handled only once.
		this.pendingKey = 1000;
	}

	/**
	 * Routes a key by gameState. Play stores it for the next update, the results screen
	 * fast-forwards or exits, and the pause menu moves its highlight, activates an entry or
	 * resumes.
	 */
	public final void onKey(int keyCode) {
		if (this.gameState == 0) {
			// 延迟处理按键
			this.pendingKey = keyCode;

			return;
		}
		if ((this.gameState == 6) || (this.gameState == 5)) {
			// On the results screen the first key while points remain pays out the tally at once.
			// After the tally, -7 (also sent by a touch on the right soft key) restarts and -6
			// returns to the menu.
			if (((this.sessionScore > 0 || this.timeBonus > 0) && (!this.pendingExit)))
				this.pendingExit = true;
			else if ((this.sessionScore <= 0) && (this.timeBonus <= 0))
				switch (keyCode) {
				case -7:
					reset();
					break;
				case -6:
					backToMenu();
				}
			return;
		}
		if (this.gameState == 3) {
			switch (keyCode) {
			case -5:
			case Canvas.KEY_NUM5:
				// Entry 0 restarts the round and entry 3 returns to the menu; entries 1 and 2 set
				// exitRequested and hand control to other screens through stateManager.
				switch (this.menuIndex) {
				case 0:
					reset();
					break;
				case 1:
					this.exitRequested = true;
					MainCanvas.stateManager.savedVolume = MainCanvas.stateManager.volumeLevel;

					MainCanvas.stateManager.loadImages(4);
					GameMID.gameScreen.state = 0;
					MainCanvas.stateManager.state = 2;
					break;
				case 2:
					this.exitRequested = true;
					MainCanvas.stateManager.unloadImages(1);
					MainCanvas.stateManager.openDialog(1);
					GameMID.gameScreen.state = 0;
					MainCanvas.stateManager.state = 3;
					break;
				case 3:
					backToMenu();
				}
				break;
			case -2:
			case Canvas.KEY_NUM8:
				// The highlight wraps around the four entries in both directions.
				this.menuIndex += 1;
				if (this.menuIndex > 3) {
					this.menuIndex = 0;
				}
				break;
			case -1:
			case Canvas.KEY_NUM2:
				this.menuIndex -= 1;
				if (this.menuIndex < 0) {
					this.menuIndex = 3;
				}
				break;
			case -6:
				// 从暂停恢复，所有计时顺延暂停的时长
				long elapsed = System.currentTimeMillis();
				// Shifts every running timestamp forward by the pause length, so a 5 second pause
				// adds 5000 ms to each one and all timers go on as if no time had passed. Stamps
				// still at 0 are left alone, except startTime and lastSpecialTime, which are
				// always shifted.
				elapsed -= this.pauseStart;
				if (this.pauseStart == 0L)
					elapsed = 0L;
				if (this.selectStart != 0L)
					this.selectStart += elapsed;
				if (this.lastScrollTime != 0L) {
					this.lastScrollTime += elapsed;
				}
				this.startTime += elapsed;
				this.lastSpecialTime += elapsed;
				if (this.nextSpawnTime != 0L)
					this.nextSpawnTime += elapsed;
				if (this.stoneChangeTime != 0L)
					this.stoneChangeTime += elapsed;
				if (this.comboStartTime != 0L)
					this.comboStartTime += elapsed;

				// Long cannot be changed, so each bomb's spawn time is replaced in place at the
				// same index to keep the pairs in order.
				for (int i = 0; i < this.bombTimers.size() / 2; i++) {
					Long time = (Long) this.bombTimers.elementAt(i << 1);

					time = new Long(time.longValue() + elapsed);
					this.bombTimers.removeElementAt(i << 1);
					this.bombTimers.insertElementAt(time, i << 1);
				}
				this.gameState = 0;
				MainCanvas.stateManager.playMusic(true);
			}

		}
	}

	/**
	 * Returns the nearest selectable column in row, starting one step from startCol in the given
	 * direction, or -1 if none exists or the first step leaves the grid. With 8 columns, startCol
	 * 3 and direction 1 it checks columns 4 to 7.
	 */
	private int findSelectableInRow(int row, int startCol, int direction) {
		int colEnd;
		if (((colEnd = startCol + direction) < 0) || (colEnd >= this.columns))
			return -1;
		if (direction == 1) {
			for (int i = 0; i < this.columns - colEnd; i++)
				if (isSelectable(row, colEnd + i))
					return colEnd + i;
			return -1;
		}
		for (int i = 0; i < colEnd + 1; i++) {
			if (isSelectable(row, colEnd - i))
				return colEnd - i;
		}
		return -1;
	}

	/**
	 * Vertical form of findSelectableInRow: the nearest selectable row in col, starting one step
	 * from row in the given direction and ending at lastRow or row 0; -1 if none.
	 */
	private int findSelectableInColumn(int row, int col, int lastRow,
			int startRow, int direction) {
		int rowEnd;
		if (((rowEnd = row + direction) > lastRow) || (rowEnd < 0))
			return -1;
		if (direction == 1) {
			for (int i = 0; i < lastRow - rowEnd + 1; i++) {
				if (isSelectable(rowEnd + i, col))
					return rowEnd + i;
			}
			return -1;
		}
		for (int i = 0; i < rowEnd + 1; i++) {
			if (isSelectable(rowEnd - i, col)) {
				return rowEnd - i;
			}
		}
		return -1;
	}

	/**
	 * Acts on the cursor cell in one of three modes. With nothing picked it picks the cursor cell.
	 * With a first piece but no chain, it tries to link the pair and start clearing it. With a
	 * chain active and its window open, it tries to link the cursor cell to any cell already in
	 * the chain.
	 */
	private void tryMatch() {
		if ((this.cursorRow < 0) || (this.cursorRow >= this.rows))
			return;
		if (this.selectedRow == -1) {
			if (isSelectable(this.cursorRow, this.cursorCol)) {
				this.selectedRow = this.cursorRow;
				this.selectedCol = this.cursorCol;
				// A new pick resets the score per piece; linking the first pair sets it again.
				this.pairScore = 0;
			}
		} else if (this.selection.size() == 0) {
			if ((isSelectable(this.cursorRow, this.cursorCol))
					&& ((this.selectedRow != this.cursorRow) || (this.selectedCol != this.cursorCol))) {
				// first = true compares the two pieces directly, and on success the path is
				// recorded and both cells join selection.
				if (tryConnect(this.selectedRow, this.selectedCol,
						this.cursorRow, this.cursorCol, true)) {
					releaseCell(this.selectedRow, this.selectedCol);
					releaseCell(this.cursorRow, this.cursorCol);

					// The chain's piece type is taken before the cell is negated, since value
					// modulo 50 of a negative number would not match.
					this.selectedKind = (this.cells[this.selectedRow][this.selectedCol] % 50);
					// Score per piece falls with time since the last link. At level 1 after 240
					// ticks it is (1200 - 240) * 100 / 1200 = 80; it never goes below 10.
					this.pairScore = ((this.scoreDecayTicks - this.moveTicks) * 100 / this.scoreDecayTicks);
					if (this.pairScore < 10) {
						this.pairScore = 10;
					}
					// A negated cell is a clearing piece at frame 0; drawCell plays its animation
					// and then empties it.
					this.cells[this.selectedRow][this.selectedCol] = (-this.cells[this.selectedRow][this.selectedCol]);

					addFloatingScore(this.boardX + this.selectedCol
							* this.cellPitch, this.boardY + this.selectedRow
							* this.cellHeight, this.pairScore);

					this.cells[this.cursorRow][this.cursorCol] = (-this.cells[this.cursorRow][this.cursorCol]);

					addFloatingScore(this.boardX + this.cursorCol
							* this.cellPitch, this.boardY + this.cursorRow
							* this.cellHeight, this.pairScore);

					// Resets the decay and the chain count, and opens the chain window.
					this.moveTicks = 0;
					this.chainCount = 0;

					this.selectStart = System.currentTimeMillis();

					checkSparseBoard();
					return;
				}
				// A failed link makes the cursor cell the new first pick.
				this.selectedRow = this.cursorRow;
				this.selectedCol = this.cursorCol;
				return;
			}
			// Picking the same cell again clears the pick.
			if ((this.selectedRow != this.cursorRow)
					|| (this.selectedCol != this.cursorCol)) {
				return;
			}
			// 再次点中已选中的拼图则取消选择
			this.selectedRow = -1;
			this.selectedCol = -1;
		} else if (System.currentTimeMillis() - this.selectStart < this.selectTimeout * 100) {
			// The cursor cell must be selectable, or match the chain's piece type.
			if ((!isSelectable(this.cursorRow, this.cursorCol))
					&& ((this.selectedKind == 0) || (this.selectedKind != this.cells[this.cursorRow][this.cursorCol] % 50))) {
				return;
			}
			int selEnd = this.selection.size() - 1;
			// Tries the newest chain cell first, so a link prefers the most recently added source.
			for (int i = selEnd; i >= 0; i--) {
				int[] sel = (int[]) this.selection.elementAt(i);
				if (tryConnect(sel[0], sel[1], this.cursorRow, this.cursorCol,
						false)) {
					releaseCell(this.cursorRow, this.cursorCol);
					int piece = this.cells[this.cursorRow][this.cursorCol] % 50;
					// Each further link adds a tenth, rounded down, and stops at 500: 80, 88, 96,
					// 105 and so on.
					this.pairScore += this.pairScore / 10;
					if (this.pairScore > 500) {
						this.pairScore = 500;
					}
					this.cells[this.cursorRow][this.cursorCol] = (-this.cells[this.cursorRow][this.cursorCol]);
					addFloatingScore(this.boardX + this.cursorCol
							* this.cellPitch, this.boardY + this.cursorRow
							* this.cellHeight, this.pairScore);

					this.chainCount = ((short) (this.chainCount + 1));
					this.selectStart = System.currentTimeMillis();

					// Launches the combo number from the linked cell with a fresh throw.
					this.comboX = (this.boardX + this.cellPitch * this.cursorCol);
					this.comboY = (this.boardY + this.cellHeight * this.cursorRow);
					this.comboActive = 1;
					this.comboOffsetY = 0;
					this.comboGravity = 2;
					// Launch speed sqrt((2 * gravity * cellHeight) << 2), 21 with the defaults;
					// see drawCombo for the flight it gives.
					this.comboVelocity = ((int) Math
							.sqrt(2 * this.comboGravity
									* this.cellHeight << 2));
					this.comboText = String.valueOf(this.chainCount);
					this.moveTicks = 0;
					checkSparseBoard();
					// The fourth link starts a combo with its piece only when none is running and
					// more than 20 ticks have passed since the last combo began or ended; the
					// second link drops a UFO beside the grid's pieces.
					if ((this.comboStartTime == 0L)
							&& (this.comboTicks > 20)
							&& (this.chainCount == 4)) {
						startCombo(piece);
					} else if (this.chainCount == 2)
						spawnSpecial(99);
					return;
				}
			}
		} else {
			// The chain window has closed, so the pick is dropped.
			this.selectedRow = -1;
			this.selectedCol = -1;
		}
	}

	/**
	 * Starts a combo with the given piece, or ends one when piece is 0: all pieces then draw as
	 * normal and must match again.
	 */
	private void startCombo(int piece) {
		this.forcedPiece = piece;
		this.comboStartTime = System.currentTimeMillis();
		this.comboTicks = 0;
	}

	/**
	 * Looks for a path of at most three straight legs joining two cells through empty cells only,
	 * trying a straight line, then one corner, then two corners. The two-corner paths may run
	 * along row -1 above the grid or along columns -1 and columns beside it. On success lastPath
	 * holds the path starting at r1, c1, and recordMatch adds it to lines and selection.
	 */
	private boolean tryConnect(int r1, int c1, int r2, int c2, boolean first) {
		if ((r1 >= this.rows) || (r2 >= this.rows)) {
			return false;
		}
		// With first set, both cells must hold the same piece modulo 50. Without it, r1, c1 is a
		// chain cell that is already negated, so its type is read as -value modulo 50. A running
		// combo skips both checks.
		if ((this.forcedPiece == 0) && (first)
				&& (this.cells[r1][c1] % 50 != this.cells[r2][c2] % 50)) {
			return false;
		}
		if ((this.forcedPiece == 0) && (!first)
				&& ((-this.cells[r1][c1] % 50 != this.cells[r2][c2] % 50)
						|| ((this.selectedKind != 0) && (this.selectedKind != this.cells[r2][c2] % 50)))
				&& (this.selectedKind != this.cells[r2][c2] % 50)) {
			return false;
		}
		// 直线相连
		if ((c1 == c2) && (isClearHorizontal(r1, r2, c1))) {
			// Same column with only empty cells between the two rows; adjacent cells always pass.
			// The third entry of the first point is the path's age for updateEffects.
			this.lastPath = new int[][] { { r1, c1, 0 }, { r2, c2 } };

			recordMatch(r1, c1, r2, c2, first);
			return true;
		}
		// Same row with only empty cells between the two columns.
		if ((r1 == r2) && (isClearVertical(r1, c1, c2))) {
			this.lastPath = new int[][] { { r1, c1, 0 }, { r2, c2 } };

			recordMatch(r1, c1, r2, c2, first);
			return true;
		}
		// 一个拐角
		int cc1 = c1;
		// Works on copies ordered so rr1 is the upper row. beginCol records a swap so the stored
		// path can be reversed to still start at r1, c1.
		int cc2 = c2;
		int rr1 = r1;
		int rr2 = r2;
		boolean nextSel = false;
		if ((rr1 != rr2) || (cc1 != cc2)) {
			int beginCol = -1;
			if (rr1 > rr2) {
				int t = rr1;
				rr1 = rr2;
				rr2 = t;

				beginCol = cc1;
				cc1 = cc2;
				cc2 = beginCol;
			}
			// The corner may be at the upper row in the lower cell's column, or at the lower row
			// in the upper cell's column; the corner cell must be empty and both legs clear.
			if ((this.cells[rr1][cc2] == 0) && (isClearVertical(rr1, cc1, cc2))
					&& (isClearHorizontal(rr1, rr2, cc2))) {
				if (beginCol == -1) {
					this.lastPath = new int[][] { { rr1, cc1, 0 }, { rr1, cc2 }, { rr2, cc2 } };
				} else {
					this.lastPath = new int[][] { { rr2, cc2, 0 }, { rr1, cc2 }, { rr1, cc1 } };
				}

				nextSel = true;
			} else if ((this.cells[rr2][cc1] == 0)
					&& (isClearVertical(rr2, cc1, cc2))
					&& (isClearHorizontal(rr1, rr2, cc1))) {
				if (beginCol == -1) {
					this.lastPath = new int[][] { { rr1, cc1, 0 }, { rr2, cc1 }, { rr2, cc2 } };
				} else {
					this.lastPath = new int[][] { { rr2, cc2, 0 }, { rr2, cc1 }, { rr1, cc1 } };
				}

				nextSel = true;
			}

		}

		if (nextSel) {
			recordMatch(r1, c1, r2, c2, first);
			return true;
		}

		// 两个拐角，可经过棋盘外一圈
		cc1 = c1;
		rr1 = r1;
		cc2 = c2;
		rr2 = r2;

		int beginCol = -1;

		if (rr1 > rr2) {
			int r = rr1;
			rr1 = rr2;
			rr2 = r;

			beginCol = cc1;
			cc1 = cc2;
			cc2 = beginCol;
		}
		int endRow = this.rows - 1;

		// Two-corner search. Rows are tried upward from just above the upper cell to row -1
		// outside the grid, then downward from below it to the last row, skipping the lower cell's
		// row. Columns are then tried to the left down to -1 and to the right up to columns. Each
		// side stops at the first blocked line.
		search: {
			if (cc1 != cc2) {
				for (int t = rr1 - 1; t >= -1; t--) {
					// Row -1 is always clear; it only needs the lower cell's column open from row
					// 0 to that cell. For rows equal, both cells reach the top edge directly.
					if (t == -1) {
						if ((rr1 == rr2)
								|| ((this.cells[0][cc2] == 0) && (isClearHorizontal(0, rr2, cc2)))) {
							if (beginCol == -1) {
								this.lastPath = new int[][] {
										{ rr1, cc1, 0 },
										{ -1, cc1 },
										{ -1, cc2 },
										{ rr2, cc2 }
								};
							} else {
								this.lastPath = new int[][] {
										{ rr2, cc2, 0 },
										{ -1, cc2 },
										{ -1, cc1 },
										{ rr1, cc1 }
								};
							}

							nextSel = true;
							break search;
						}
					} else {
						if ((this.cells[t][cc1] != 0) || (this.cells[t][cc2] != 0)
								|| (!isClearHorizontal(rr1, t, cc1))
								|| (!isClearHorizontal(rr2, t, cc2))) {
							break;
						}
						// Example: cells (3,1) and (3,5) with pieces between them. Row 2 works if
						// (2,1) and (2,5) are empty and row 2 is clear from column 1 to 5, giving
						// (3,1), (2,1), (2,5), (3,5).
						if (isClearVertical(t, cc1, cc2)) {
							if (beginCol == -1) {
								this.lastPath = new int[][] { { rr1, cc1, 0 }, { t, cc1 }, { t, cc2 }, { rr2, cc2 } };
							} else {
								this.lastPath = new int[][] { { rr2, cc2, 0 }, { t, cc2 }, { t, cc1 }, { rr1, cc1 } };
							}

							nextSel = true;

							break search;
						}
					}
				}
				for (int t = rr1 + 1; t <= endRow + 1; t++) {
					// In the downward scan a blocked row ends the search only once it lies below
					// the lower cell, since the upper cell's leg must pass that row.
					if ((t != rr2) && (t != endRow + 1)) {
						if ((this.cells[t][cc1] == 0) && (this.cells[t][cc2] == 0)
								&& (isClearHorizontal(rr1, t, cc1))
								&& (isClearHorizontal(rr2, t, cc2))) {
							if (isClearVertical(t, cc1, cc2)) {
								if (beginCol == -1) {
									this.lastPath = new int[][] { { rr1, cc1, 0 }, { t, cc1 }, { t, cc2 }, { rr2, cc2 } };
								} else {
									this.lastPath = new int[][] { { rr2, cc2, 0 }, { t, cc2 }, { t, cc1 }, { rr1, cc1 } };
								}

								nextSel = true;

								break search;
							}
						} else if (t > rr2) {
							break;
						}
					}
				}
			}
			if (rr1 != rr2) {
				// Column -1 left of the grid needs each cell's row clear out to column 0, with the
				// edge cell empty, unless the cell is already in column 0.
				for (int t = cc1 - 1; t >= -1; t--) {
					if (cc2 == t) {
						continue;
					}
					if (t == -1) {
						if ((cc1 == cc2)
								|| ((cc2 == 0) || ((this.cells[rr2][0] == 0) && (isClearVertical(rr2, 0, cc2))))
								&& ((cc1 == 0) || ((this.cells[rr1][0] == 0) && (isClearVertical(rr1, 0, cc1))))) {
							if (beginCol == -1) {
								this.lastPath = new int[][] { { rr1, cc1, 0 }, { rr1, -1 }, { rr2, -1 }, { rr2, cc2 } };
							} else {
								this.lastPath = new int[][] { { rr2, cc2, 0 }, { rr2, -1 }, { rr1, -1 }, { rr1, cc1 } };
							}

							nextSel = true;
							break search;
						}
					} else if ((this.cells[rr1][t] == 0) && (this.cells[rr2][t] == 0)
							&& (isClearVertical(rr1, cc1, t))
							&& (isClearVertical(rr2, cc2, t))) {
						if (isClearHorizontal(rr1, rr2, t)) {
							if (beginCol == -1) {
								this.lastPath = new int[][] {
										{ rr1, cc1, 0 },
										{ rr1, t },
										{ rr2, t },
										{ rr2, cc2 }
								};
							} else {
								this.lastPath = new int[][] {
										{ rr2, cc2, 0 },
										{ rr2, t },
										{ rr1, t },
										{ rr1, cc1 }
								};
							}

							nextSel = true;

							break search;
						}
					} else if (t < cc2) {
						break;
					}
				}
				// Column columns, right of the grid, has the same rules as column -1 on the left,
				// mirrored.
				for (int t = cc1 + 1; t <= this.columns; t++) {
					if (cc2 == t) {
						continue;
					}
					if (t == this.columns) {
						if ((cc1 == cc2)
								|| ((cc2 == this.columns - 1) || ((this.cells[rr2][(this.columns - 1)] == 0) && (isClearVertical(rr2, this.columns - 1, cc2))))
								&& ((cc1 == this.columns - 1) || ((this.cells[rr1][(this.columns - 1)] == 0) && (isClearVertical(rr1, this.columns - 1, cc1))))) {
							if (beginCol == -1) {
								this.lastPath = new int[][] {
										{ rr1, cc1, 0 },
										{ rr1, this.columns },
										{ rr2, this.columns },
										{ rr2, cc2 }
								};
							} else {
								this.lastPath = new int[][] {
										{ rr2, cc2, 0 },
										{ rr2, this.columns },
										{ rr1, this.columns },
										{ rr1, cc1 }
								};
							}

							nextSel = true;
							break search;
						}
					} else if ((this.cells[rr1][t] == 0) && (this.cells[rr2][t] == 0)
							&& (isClearVertical(rr1, cc1, t))
							&& (isClearVertical(rr2, cc2, t))) {
						if (isClearHorizontal(rr1, rr2, t)) {
							if (beginCol == -1) {
								this.lastPath = new int[][] {
										{ rr1, cc1, 0 },
										{ rr1, t },
										{ rr2, t },
										{ rr2, cc2 }
								};
							} else {
								this.lastPath = new int[][] {
										{ rr2, cc2, 0 },
										{ rr2, t },
										{ rr1, t },
										{ rr1, cc1 }
								};
							}

							nextSel = true;

							break search;
						}
					} else if (t > cc2) {
						break;
					}
				}
			}
		}
		if (nextSel) {
			recordMatch(r1, c1, r2, c2, first);
			return true;
		}
		return false;
	}

	/**
	 * Stores the found path for drawing, and adds the linked cells to selection: both cells for a
	 * first pair, only the new cell for a chain link.
	 */
	private void recordMatch(int r1, int c1, int r2, int c2, boolean first) {
		this.lines.addElement(this.lastPath);
		if (first) {
			addSelection(r1, c1);
		}
		addSelection(r2, c2);
	}

	private void addSelection(int r, int c) {
		this.selection.addElement(new int[] { r, c, 0 });
	}

	/**
	 * True when every cell strictly between rows r1 and r2 in column c is empty: rows 2 and 5
	 * check rows 3 and 4. Equal rows give false and are logged.
	 */
	private boolean isClearHorizontal(int r1, int r2, int c) {
		if (r1 == r2) {
			System.out.println("horizon的两个值都相等了:");
			return false;
		}
		int yStart = r1 < r2 ? r1 : r2;
		int yEnd = r1 < r2 ? r2 : r1;
		for (int i = yStart + 1; i < yEnd; i++) {
			if (this.cells[i][c] != 0) {
				return false;
			}
		}
		return true;
	}

	/**
	 * True when every cell strictly between columns c1 and c2 in row r is empty; equal columns
	 * give false and are logged.
	 */
	private boolean isClearVertical(int r, int c1, int c2) {
		if (c1 == c2) {
			System.out.println("vertical的两个值都相等了:");
			return false;
		}
		int xStart = c1 < c2 ? c1 : c2;
		int xEnd = c1 < c2 ? c2 : c1;
		for (int i = xStart + 1; i < xEnd; i++) {
			if (this.cells[r][i] != 0) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Maps a touch to game input. A hit on the left soft key acts as key -6. In play the touch
	 * maps to a cell; on the pause menu to an entry; on the results screen to a restart or a tally
	 * fast-forward.
	 */
	public final void onTouch(int x, int y) {
		if (MainCanvas.stateManager.isLeftKeyHit(x, y)) {
			onKey(-6);
			return;
		}
		switch (this.gameState) {
		case 0:
			// Cell from screen position using boardX and boardY from the first paint; scrollOffset
			// is not included, so during a scroll the touch lands on the cell's resting position.
			int col = (x - this.boardX) / this.cellPitch;
			int row = (y - this.boardY) / this.cellHeight;
			if ((row >= 0) && (row < this.rows) && (col >= 0)
					&& (col < this.columns)) {
				touchCell(row, col, (byte) 1);

			}

			// Marks the pointer as held so onDrag follows the finger across cells.
			GameMID.gameScreen.pointerHeld = true;
			break;
		case 3:
			// Menu rows are boxHeight / 6 tall and start one row below boxY. With boxHeight 180, a
			// touch at boxY + 75 gives dy 45, so entry 1, which is then activated as if key -5
			// were pressed.
			int y0 = MainCanvas.stateManager.boxY;
			int offset = MainCanvas.stateManager.boxHeight / 6;
			int dy = y - (y0 + offset);
			if (dy > 0) {
				int pos = dy / offset;
				if ((pos >= 0) && (pos < 4)) {
					this.menuIndex = pos;
					onKey(-5);
				}
			}

			break;
		case 5:
			if (MainCanvas.stateManager.isRightKeyHit(x, y))
				onKey(-7);
			else
				this.pendingExit = true;
			break;
		}
	}

	/**
	 * While the pointer is held in play, each newly entered cell is handled as a drag through
	 * touchCell; staying on the cursor cell does nothing.
	 */
	public final void onDrag(int x, int y) {
		if (GameMID.gameScreen.pointerHeld) {
			if (this.gameState != 0)
				return;
			int col = (x - this.boardX) / this.cellPitch;
			int row = (y - this.boardY) / this.cellHeight;
			if ((row >= 0) && (row < this.rows) && (col >= 0)
					&& (col < this.columns) && ((this.cursorRow != row) || (this.cursorCol != col)))
				touchCell(row, col, (byte) 2);
		}
	}

	/**
	 * Moves the cursor to a tapped or dragged selectable cell and tries a link. Outside a combo, a
	 * tap on a different piece type during a chain queues the select key, so the next update ends
	 * the chain and picks this cell; a drag onto a different type is ignored.
	 */
	private void touchCell(int row, int col, byte type) {
		if (isSelectable(row, col)) {
			this.cursorRow = row;
			this.cursorCol = col;

			if (type == 1) {
				if ((this.selection.size() > 0) && (this.forcedPiece == 0)
						&& (this.cells[this.cursorRow][this.cursorCol] % 50 != this.selectedKind)) {
					onKey(Canvas.KEY_NUM5);
					return;
				}
			} else if (type == 2) {
				if ((this.selection.size() > 0) && (this.forcedPiece == 0)
						&& (this.cells[this.cursorRow][this.cursorCol] % 50 != this.selectedKind)) {
					return;
				}
			}
			tryMatch();
		}
	}

	/**
	 * Builds no grid, vectors or level settings; every field keeps its Java default.
	 */
	public GameBoard() {
	}
}
