/*
 * Runs the game's single frame loop on its own thread and acts as the central switch between the
 * menu (state 0), the board (state 1) and a two-phase loading screen (states 12 and 13). Each
 * frame reads keys, updates whichever of MainMenuScreen or GameBoard is active, clears to white,
 * paints, then sleeps out the rest of a 50 ms budget. During loading it does one resource step per
 * frame, so loading work is spread over frames while a bouncing word animates. Key and pointer
 * callbacks are routed by the same state value. Visibility callbacks pause and restore the board
 * and the music.
 */
package iec.aliennation;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;

public final class MainCanvas extends GameCanvas implements Runnable
{
	byte state;
	GameBoard scene;
	static MainMenuScreen stateManager;
	private long lastFrameTime;
	private long frameEndTime;
	private boolean wrongOrientation = false;
	private Image backImage1;
	Image backImage2;
	private Image loadingIcon;
	private Image loadingWord;
	private int loadingSegmentWidth;
	private int loadingHeight;
	byte subState = 0;
	private int stepCounter = 0;
	private int timer = 0;
	private byte loadingSegments = 10;
	private byte loadingIndex = 0;
	private int bounceOffset;
	private int bounceVelocity;
	boolean pointerHeld = false;
	int pointerId = -1;

	protected MainCanvas(boolean fullScreen)
	{
		// Passing false keeps key events flowing to keyPressed as well as to getKeyStates.
		super(false);
		setFullScreenMode(true);
		// Loading-screen images must exist before the first loading frame, and loadImages also
		// sets the segment sizes used there.
		loadImages();
		stateManager = new MainMenuScreen(this);
		state = 0;
		stateManager.state = 21;

		// The loop thread starts from inside the constructor, so every field it reads has to be
		// set before this call.
		new Thread(this).start();
	}

	public final void run()
	{
		Graphics graphics = getGraphics();

		while(true)
		{
			lastFrameTime = System.currentTimeMillis();

			// A height equal to the stored width is treated as a rotated screen; the notice is
			// redrawn every 50 ms until that stops being true.
			if(getHeight() == ScreenSize.width)
			{
				// Landscape is not supported: show a notice until the screen is turned back
				(graphics = this.getGraphics()).setClip(0, 0, this.getWidth(), this.getHeight());
				int width = this.getWidth();
				int height = this.getHeight();
				graphics.setColor(0);
				graphics.fillRect(0, 0, width, height);
				graphics.setFont(GameConfig.smallFont);
				graphics.setColor(16777215);
				final String line1 = "This game doesn’t support ";
				final String line2 = "horizontal screen mode,please ";
				final String line3 = "change to vertical screen mode.";
				final int x1 = (width - GameConfig.smallFont.stringWidth(line1)) / 2;
				final int y1 = (height - GameConfig.smallFont.getHeight() * 6) / 2;
				graphics.drawString(line1, x1, y1, 0);
				final int x2 = (width - GameConfig.smallFont.stringWidth(line2)) / 2;
				final int y2 = y1 + (GameConfig.smallFont.getHeight() << 1);
				graphics.drawString(line2, x2, y2, 0);
				graphics.drawString(line3, (width - GameConfig.smallFont.stringWidth(line3)) / 2, y2 + (GameConfig.smallFont.getHeight() << 1), 0);
				this.flushGraphics();
				// While this flag is set, keyPressed ignores keys; pointer callbacks do not check
				// it.
				this.wrongOrientation = true;

				try
				{
					Thread.sleep(50L);
				}
				catch(InterruptedException e)
				{
					e.printStackTrace();
				}
			}
			else
			{
				// Graphics is fetched again after the notice because the landscape branch replaced
				// the reference.
				if(this.wrongOrientation)
				{
					graphics = this.getGraphics();
					this.wrongOrientation = false;
				}

				int keyStates = this.getKeyStates();
				if(state == 1)
				{
					scene.update();
				}
				else if(state == 0)
				{
					stateManager.updateState(keyStates);
				}

				graphics.setClip(0, 0, ScreenSize.width, ScreenSize.height);
				graphics.setColor(255, 255, 255);
				// Each state's painting starts from a white, full-screen clipped buffer.
				graphics.fillRect(0, 0, ScreenSize.width, ScreenSize.height);
				switch(state)
				{
					case 0:
						stateManager.paintIntro(graphics);
						stateManager.paintScreen(graphics);
						break;
					case 1:
						if(scene != null)
						{
							scene.paint(graphics);
						}
						break;
					case 12:
					case 13:
						// One loading step per frame while the loading screen animates
						switch(subState)
						{
							case 1:
								// Step 0 frees menu images 4 and 9 before any board image is
								// loaded; later even steps load board assets in order.
								if(stepCounter == 0)
								{
									stateManager.unloadImages(4);
									stateManager.unloadImages(9);
								}
								else
								{
									GameBoard board = scene;
									switch(stepCounter)
									{
										case 2:
											board.boardFrameImage = GameUtil.loadImage("/gamekuang.png");
											break;
										case 4:
											board.spriteSheet = GameUtil.loadImage("/elements_2.png");
											board.spriteImage = GameUtil.loadImage("/elements_1.png");
											// The sheet is laid out as 9 columns by 2 rows; cells
											// are 8/10 of a piece, e.g. pieceHeight 40 gives
											// cellHeight 32 and scrollSpeed 6.
											board.pieceWidth = board.spriteSheet.getWidth() / 9;
											board.pieceHeight = board.spriteSheet.getHeight() / 2;
											board.cellHeight = (board.pieceHeight << 3) / 10;
											board.cellPitch = (board.pieceWidth << 3) / 10;
											board.scrollSpeed = board.cellHeight / 5;
											break;
										case 8:
											board.comboFlash = GameUtil.loadImage("/super_combo.png");
											break;
										case 10:
											board.totalFont = GameUtil.loadImage("/elementfunc.png");
											board.starImage = GameUtil.loadImage("/elementfunc_star.png");
											break;
										case 14:
											board.digitImage = GameUtil.loadImage("/score_num.png");
											// The digit strips hold 12 glyphs here, 11 in the
											// bonus font and 10 in the combo font, each glyph
											// being the full image height.
											board.digitWidth = board.digitImage.getWidth() / 12;
											board.digitHeight = board.digitImage.getHeight();
											board.blastImage = GameUtil.loadImage("/final_score.png");
											board.levelDigitImage = GameUtil.loadImage("/scorelevel_num.png");
											board.bonusFont = GameUtil.loadImage("/bonus_score.png");
											board.bonusCharWidth = board.bonusFont.getWidth() / 11;
											board.bonusCharHeight = board.bonusFont.getHeight();
											break;
										case 16:
											board.linkImages = new Image[4];
											board.linkImages[0] = GameUtil.loadImage("/link_1.png");
											board.linkImages[1] = GameUtil.loadImage("/link_2.png");
											// link_2 holds three frames side by side, so one frame
											// is a third of its width.
											board.linkLength = board.linkImages[1].getWidth() / 3;
											board.linkThickness = board.linkImages[1].getHeight();
											// Indices 2 and 3 are the 90-degree rotated copies of
											// indices 0 and 1.
											board.linkImages[2] = Image.createImage(board.linkImages[0], 0, 0, board.linkImages[0].getWidth(), board.linkImages[0].getHeight(), Sprite.TRANS_ROT90);
											board.linkImages[3] = Image.createImage(board.linkImages[1], 0, 0, board.linkLength * 3, board.linkThickness, Sprite.TRANS_ROT90);
											break;
										case 18:
											board.selectImage = GameUtil.loadImage("/select.png");
											break;
										case 22:
											board.comboLeftImage = GameUtil.loadImage("/combox.png");
											board.comboRightImage = GameUtil.loadImage("/combox_x.png");
											board.comboFont = GameUtil.loadImage("/combox_num.png");
											board.comboCharWidth = board.comboFont.getWidth() / 10;
											board.comboCharHeight = board.comboFont.getHeight();
											break;
										case 24:
											board.pauseMenuImage = GameUtil.loadImage("/stop_menu.png");
											board.pauseArrowImage = GameUtil.loadImage("/stop_select.png");
											break;
										case 28:
											board.scoreWordsImage = GameUtil.loadImage("/score_word.png");
											break;
										case 30:
											board.levelImage = GameUtil.loadImage("/level.png");
											// The level counter reuses the combo digit image, so
											// this step depends on step 22 having run first.
											board.levelFont = board.comboFont;
											board.levelCharWidth = board.levelFont.getWidth() / 10;
											board.levelCharHeight = board.levelFont.getHeight();
											break;
										case 32:
											board.finishImage = GameUtil.loadImage("/gameover.png");
											break;
										case 34:
											board.lockImage = GameUtil.loadImage("/lock_1.png");
											board.lockPiecesImage = GameUtil.loadImage("/lock_2.png");
											break;
										case 36:
											PathBuilder.ufoImage = GameUtil.loadImage("/ufo_1.png");
											PathBuilder.beamImage = GameUtil.loadImage("/ufo_2.png");
											PathBuilder.beamEndImage = GameUtil.loadImage("/ufo_3.png");
											PathBuilder.bombImage = GameUtil.loadImage("/bomb.png");
											PathBuilder.ufoWidth = PathBuilder.ufoImage.getWidth();
											// The UFO image holds two frames stacked vertically,
											// and the bomb image holds four.
											PathBuilder.ufoHeight = PathBuilder.ufoImage.getHeight() >> 1;
											PathBuilder.bombWidth = PathBuilder.bombImage.getWidth();
											PathBuilder.bombHeight = PathBuilder.bombImage.getHeight() / 4;
											break;
										default:
											break;
									}
								}
								break;
							case 10:
								if(stepCounter == 0)
								{
									// Dropping the board at step 0 lets its images be collected
									// before the menu images are reloaded on the following steps.
									scene = null;
								}
								else
								{
									stateManager.loadImages(stepCounter);
								}
								break;
							default:
								break;
						}

						// The resource switch above runs before the counter moves, so each step
						// value is acted on once during state 12; in state 13 it runs again with
						// the final value each frame.
						if(state == 12)
						{
							++stepCounter;
							// Steps 0 through 45 run in state 12, and then state 13 holds the
							// screen for about six more frames.
							if(stepCounter > 45)
							{
								state = 13;
							}
						}
						else
						{
							++timer;
							if(timer > 5)
							{
								// subState decides where loading ends: 1 enters the board and
								// starts music, 10 returns to the menu.
								switch(subState)
								{
									case 1:
										state = 1;
										stateManager.playMusic(true);
										break;
									case 10:
										state = 0;
										stateManager.state = 0;
										break;
									default:
										break;
								}

								// All loading counters are reset here so the next loading sequence
								// starts from step 0 with a fresh bounce.
								timer = 0;
								stepCounter = 0;
								loadingIndex = 0;
								bounceOffset = 0;
								bounceVelocity = loadingHeight / 2;
							}
						}

						// If the background is missing this frame only loads it, and drawing
						// resumes on the next frame.
						if(backImage1 != null)
						{
							drawBackground(graphics);
							graphics.drawImage(loadingIcon, ScreenSize.width - loadingIcon.getWidth() >> 1, ScreenSize.height >> 1, 0);
							// The shift applies after the subtraction, so the row of ten segments
							// is centred on the screen.
							int startX = ScreenSize.width - loadingSegmentWidth * loadingSegments >> 1;
							int baseY = ScreenSize.height / 3;

							// The segment at loadingIndex bounces, the others stay on the base line
							for(int segment = 0; segment < loadingSegments; ++segment)
							{
								// Once loadingIndex passes the last segment, every segment stays
								// on the base line until the reset above.
								if(loadingIndex == segment)
								{
									int gravity = -loadingHeight / 4;
									// With loadingHeight 20, gravity is -5 and the velocity starts
									// at 10, giving offsets 8, 11, 9, 2 and then -10, which ends
									// that segment's bounce after five frames.
									bounceOffset = bounceOffset + bounceVelocity + (gravity / 2);
									bounceVelocity += gravity;
									if(bounceOffset <= 0)
									{
										++loadingIndex;
										bounceOffset = 0;
										bounceVelocity = loadingHeight / 2;
									}

									// Each segment is a clip window onto the word image, which is
									// split into loadingSegments - 2 slices of
									// loadingSegmentWidth.
									graphics.setClip(startX + segment * loadingSegmentWidth, baseY - bounceOffset, loadingSegmentWidth, loadingHeight);
									if(segment >= loadingSegments - 2)
									{
										// Shifting the image for the last two positions shows the
										// word's final slice again, so that slice appears in each
										// of the last three positions.
										graphics.drawImage(loadingWord, startX + (segment - (loadingSegments - 3)) * loadingSegmentWidth, baseY - bounceOffset, 0);
									}
									else
									{
										graphics.drawImage(loadingWord, startX, baseY - bounceOffset, 0);
									}
								}
								else
								{
									graphics.setClip(startX + segment * loadingSegmentWidth, baseY, loadingSegmentWidth, loadingHeight);
									if(segment >= loadingSegments - 2)
									{
										graphics.drawImage(loadingWord, startX + (segment - (loadingSegments - 3)) * loadingSegmentWidth, baseY, 0);
									}
									else
									{
										graphics.drawImage(loadingWord, startX, baseY, 0);
									}
								}
							}

							clipToScreen(graphics);
						}
						else
						{
							loadImages();
						}
						break;
					default:
						break;
				}

				this.flushGraphics();
				this.frameEndTime = System.currentTimeMillis();

				try
				{
					// Only the unused part of the 50 ms frame is slept, so a slow frame is not
					// delayed further.
					if(this.frameEndTime - lastFrameTime < 50L)
					{
						Thread.sleep(50L - (this.frameEndTime - lastFrameTime));
					}
				}
				catch(InterruptedException e)
				{
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * The second background is anchored to the bottom edge, whatever its height.
	 */
	public final void drawBackground(Graphics graphics)
	{
		graphics.setClip(0, 0, ScreenSize.width, ScreenSize.height);
		graphics.drawImage(this.backImage1, 0, 0, 0);
		graphics.drawImage(this.backImage2, 0, ScreenSize.height - this.backImage2.getHeight(), 0);
	}

	public static void clipToScreen(Graphics graphics) {
		graphics.setClip(0, 0, ScreenSize.width, ScreenSize.height);
	}

	protected final void keyPressed(int keyCode)
	{
		if(!wrongOrientation)
		{
			switch(state)
			{
			case 0:
				stateManager.handleKey(keyCode);
				break;
			case 1:
			// State 10 sends input to the board as well, so the board must be non-null in that
			// state.
			case 10:
				scene.onKey(keyCode);
			}
		}
	}

	protected final void pointerDragged(int x, int y)
	{
		switch(state)
		{
		case 0:
			// The menu only receives the vertical coordinate of a drag.
			stateManager.dragPointer(y);
			break;
		case 1:
		case 10:
			scene.onDrag(x, y);
		}
	}

	protected final void pointerPressed(int x, int y)
	{
		switch(state)
		{
		case 0:
			stateManager.pressPointer(x, y);
			break;
		case 1:
		case 10:
			scene.onTouch(x, y);
		}
	}

	protected final void pointerReleased(int x, int y)
	{
		switch(state)
		{
		case 0:
			stateManager.releasePointer(x, y);
			break;
		}

		// The held pointer is cleared on every release, whatever the state.
		pointerHeld = false;
		pointerId = -1;
	}

	protected final void showNotify()
	{
		if(state == 1)
		{
			scene.gameState = scene.savedState;
			// A saved state of 0 is turned into 3 on return, so a board that was running when
			// hidden comes back in state 3 rather than resuming at once.
			if(scene.gameState == 0)
			{
				scene.gameState = 3;
			}

			// Music restarts only if the volume is on and the restored state is not 3.
			if(stateManager.volumeLevel != 0 && scene.gameState != 3)
			{
				stateManager.playMusic(true);
			}
		}
		else if(state == 13 || state == 12)
		{
			// Volume muted by hideNotify during loading is restored here; a saved volume of 0
			// leaves the current level untouched.
			if(stateManager.savedVolume != 0)
			{
				stateManager.volumeLevel = stateManager.savedVolume;
			}

			if(scene != null)
			{
				scene.gameState = scene.savedState;
			}
		}

		super.showNotify();
	}

	protected final void hideNotify()
	{
		if(state == 1)
		{
			scene.savedState = scene.gameState;
			// The time the board was left in state 0 is recorded so the board can account for the
			// pause.
			if(scene.gameState == 0)
			{
				scene.pauseStart = System.currentTimeMillis();
			}

			if(stateManager.volumeLevel != 0)
			{
				stateManager.playMusic(false);
			}

			scene.gameState = 3;
		}
		else if((state == 13 || state == 12) && stateManager.volumeLevel != 0)
		{
			stateManager.savedVolume = stateManager.volumeLevel;
			stateManager.volumeLevel = 0;
			if(scene != null)
			{
				scene.savedState = 1;
				scene.gameState = 3;
			}
		}

		super.hideNotify();
	}

	/**
	 * Loads only the images that are still null, so it can be called again to refill any that have
	 * been cleared.
	 */
	private void loadImages()
	{
		if(backImage1 == null)
		{
			backImage1 = GameUtil.loadImage("/back_1.png");
		}

		if(backImage2 == null)
		{
			backImage2 = GameUtil.loadImage("/back_2.png");
		}

		if(loadingIcon == null)
		{
			loadingIcon = GameUtil.loadImage("/loading_icon.png");
		}

		if(loadingWord == null)
		{
			loadingWord = GameUtil.loadImage("/loading_word.png");
			// Two of the ten segment positions repeat a slice, so the word is divided into eight
			// slices.
			loadingSegmentWidth = loadingWord.getWidth() / (loadingSegments - 2);
			loadingHeight = loadingWord.getHeight();
			bounceVelocity = loadingHeight / 2;
		}
	}
}
