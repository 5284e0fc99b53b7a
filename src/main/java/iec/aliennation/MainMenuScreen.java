/*
 * Drives the game's front end: two logo reveals, a sound prompt, a five-item sliding menu, a
 * volume screen, two scrolling text panels and an exit prompt, each chosen by the integer state
 * field. The owning canvas is expected to call updateState once per frame for timing and sliding,
 * paintIntro and paintScreen for drawing, and handleKey or the pointer methods for input. Pointer
 * taps are turned into the same key codes that handleKey reads. Images are loaded and released in
 * numbered groups through loadImages and unloadImages. The best score is read from a record store
 * at construction and written back by saveTopScore.
 */
package iec.aliennation;

import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;

/**
 * A new state number needs cases in paintScreen, updateState and handleKey, because each one
 * switches on state and silently ignores values it does not list.
 */
public final class MainMenuScreen {

    //菜单背景图
    private Image mainBackground;

    //menu图
    private Image menuStrip;
    /**
     * Arrow sheet holding two frames side by side; loadImages(9) replaces the default 16 and 22
     * with half the sheet width and its full height.
     */
    private Image arrowImage;
    private int arrowWidth = 16;
    private int arrowHeight = 22;
    /**
     * Extra horizontal spacing between the item cell and each arrow; half of it goes on each side,
     * on top of a fixed 3 pixels.
     */
    private int arrowGap = 6;
    //选中条目号
    private int selectedItem = 1;
    //滚动偏移,初始为0
    private int scrollOffset = 0;
    //移动速度
    private int scrollStep = GameConfig.menuScrollStep;
    //条目宽高
    private int itemHeight;
    /**
     * Both are set by loadImages(9): itemHeight is one fifth of the menu strip because the strip
     * stacks the five item labels vertically, and itemWidth comes from GameConfig. Both stay zero
     * until that group loads.
     */
    private int itemWidth;

    /**
     * True while the sound prompt replaces the menu; in state 0 it makes every key and pointer
     * handler answer only that prompt. The first -6 or -7 key clears it, and nothing in this class
     * sets it back to true.
     */
    private boolean introVisible = true;

    //面板背景
    Image boxImage;
    //面板大小和位置
    int boxX;
    int boxY;
    /**
     * Panel layout shared by the volume screen, text panels and exit prompt, computed once by
     * loadImages(5). openDialog and the paint code read these values, so group 5 must load first.
     */
    int boxHeight;
    //文本滚动器
    private TextScroller dialog;
    //滚动步长
    private int moveStep = GameConfig.textScrollStep;

    //音乐播放器
    private SoundPlayer musicPlayer;

    //当前界面状态
    int state;

    /**
     * Logos for states 21 and 22; each one is set to null when its reveal finishes.
     */
    private Image logoImage1;
    private Image logoImage2;
    private Image mainText;

    /**
     * Created lazily by getRandom.
     */
    private Random random;
    private int gridCols = GameConfig.boardCols;
    private int gridRows = GameConfig.boardRows;
    /**
     * One random value per cell of a mesh laid over a logo; the constructor fills it once and both
     * logo reveals reuse the same pattern.
     */
    private int[][] pixelGrid = new int[gridRows][gridCols];
    /**
     * Reveal threshold and its direction: updateState walks pulseLevel up to 15 and back down to
     * 0, and a logo cell stays covered while its grid value exceeds pulseLevel.
     */
    private int pulseLevel = 1;
    private boolean pulseUp = true;

    /**
     * Corner images: paintSoftKey picks among the icon, alt and restart images by type, and
     * paintSlide animates softKeyLeft and menuTriangle.
     */
    private Image softKeyLeft;
    private Image softKeyLeftIcon;
    private Image softKeyRightIcon;
    private Image softKeyRightAlt;
    private Image restartImage;

    /**
     * phaseStart is zero while a timed phase of paintSlide has not yet stamped its start time.
     * animPhase picks the step of that animation, and slideOffset is the current vertical shift,
     * in pixels, of the image it moves.
     */
    private long phaseStart = 0L;
    int animPhase = 1;
    private int slideOffset = 0;
    private Image menuTriangle;

    /**
     * Sheet of four title stripes stacked vertically, one of which paintStrip shows.
     */
    private Image titleImage;
    private Image musicIcon;
    private Image soundIcon;
    private Image exitImage;
    /**
     * volumeLevel is the live level from 0 to 5. savedVolume snapshots it when the volume screen
     * opens, so that -6 can restore it and a confirm key can commit it.
     */
    int savedVolume = 2;
    int volumeLevel = 2;
    private static Font font = GameConfig.smallFont;

    /**
     * recordStore is non-null only while a store is open. topScore is the first stored record, or
     * null when there was none. exitPrompt makes the state 0/5 painting add the exit overlay.
     */
    private SaveStore recordStore;
    String topScore;
    private boolean exitPrompt = false;

    /**
     * Groups 1, 5, 9 and 10 load the logos, panel layout, menu art and corner images; group 3
     * loads nothing. Group 5 must load before any openDialog call, because that method reads boxX,
     * boxY, boxHeight and boxImage.
     */
    MainMenuScreen(MainCanvas gs) {
        //初始化随机数数组
        for (int c = gridCols - 1; c >= 0; c--) {
            for (int r = gridRows - 1; r >= 0; r--) {
                // Values come from GameUtil.nextRandom(0, 15), the same range pulseLevel sweeps,
                // so at the peak of the reveal the threshold reaches the top of that range.
                pixelGrid[r][c] = GameUtil.nextRandom(0, 15);
            }
        }
        loadImages(1);
        loadImages(3);
        loadImages(5);
        loadImages(9);
        loadImages(10);
        //初始状态
        this.state = 0;

        recordStore = new SaveStore();
        try {
            // Only the first record is kept as the best score; when the store has no records,
            // topScore is set to null.
            if (recordStore.hasRecords(GameConfig.storeName)) {
                String[] recs = recordStore.readAll(GameConfig.storeName);
                System.out.println("最高分是:" + recs[0]);
                topScore = recs[0];
            } else {
                System.out.println("还没有数据!!!");
                topScore = null;
            }
            // The store is closed and dropped right after reading, so saveTopScore opens its own.
            // If a call here throws, the stack trace is printed, the store stays referenced, and
            // topScore is left as it was at the point of failure.
            recordStore.close();

            recordStore = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 向屏幕绘制东西
     */
    final void paintScreen(Graphics g) {
        // Each state draws its own full frame. State 20 and unlisted values draw nothing. States 0
        // and 5 share the menu drawing, and exitPrompt adds the overlay on top.
        switch (state) {
            case 2:
                GameMID.gameScreen.drawBackground(g);
                // Volume screen: the panel over the game background, title stripe 0 centred in the
                // band above the panel, then five level icons.
                paintTiledBox(g, boxX, boxY, boxHeight, boxImage);

                paintStrip(g, 0, 0, ScreenSize.width, boxY, 0);
                int startX = boxX + GameConfig.boxMarginX;
                // Shift binds looser than subtraction, so this is boxY plus half of (boxHeight
                // minus icon height), which centres the icons vertically in the panel.
                int startY = boxY + (boxHeight - musicIcon.getHeight() >> 1);

                // The panel's inner width is split into five equal segments, and the music sheet
                // holds two frames side by side. Example: a 180-wide panel with margin 15 gives
                // 30-wide segments; a 40-wide sheet gives 20-wide frames, each inset 5 pixels to
                // centre it.
                int segmentWidth = (boxImage.getWidth() - (GameConfig.boxMarginX << 1)) / 5;
                int iconWidth = musicIcon.getWidth() >> 1;
                startX = startX + (segmentWidth - iconWidth >> 1);

                for (int i = 0; i < 5; i++) {

                    // Levels below volumeLevel draw the sheet shifted left by one frame, so the
                    // clip shows its right frame; the rest show the left frame. At volumeLevel 3,
                    // icons 0 to 2 use the right frame and icons 3 and 4 the left.
                    if (i < this.volumeLevel) {
                        g.setClip(startX + i * segmentWidth, startY, iconWidth, musicIcon.getHeight());
                        g.drawImage(musicIcon, startX + i * segmentWidth - iconWidth, startY, 0);
                    } else {
                        g.setClip(startX + i * segmentWidth, startY, iconWidth, musicIcon.getHeight());
                        g.drawImage(musicIcon, startX + i * segmentWidth, startY, 0);
                    }
                }
                // The left corner gets image type 1 and the right corner type 0, the same pair the
                // exit prompt uses.
                paintSoftKey(g, 0, 1);
                paintSoftKey(g, 1, 0);
                break;
            case 0:
            case 5:
                // While the sound prompt is up, only it is drawn, centred over the game
                // background, and the menu is skipped.
                if (introVisible) {
                    MainCanvas.clipToScreen(g);
                    GameMID.gameScreen.drawBackground(g);
                    int bgx = (ScreenSize.width - soundIcon.getWidth()) >> 1;
                    int bgy = (ScreenSize.height - soundIcon.getHeight()) >> 1;
                    g.drawImage(soundIcon, bgx, bgy, 0);
                    return;
                }
                //绘制左右箭头
                g.setClip(GameConfig.menuLeft - arrowWidth - 3 - arrowGap / 2, GameConfig.menuTop + GameConfig.arrowOffsetY + (itemHeight - arrowHeight >> 1), arrowWidth, arrowHeight);
                g.drawImage(arrowImage, GameConfig.menuLeft - arrowWidth - 3 - (arrowGap / 2), GameConfig.menuTop + GameConfig.arrowOffsetY + (itemHeight - arrowHeight >> 1), Graphics.LEFT | Graphics.TOP);
                g.setClip(GameConfig.menuLeft + itemWidth + 3 + (arrowGap / 2), GameConfig.menuTop + GameConfig.arrowOffsetY + (itemHeight - arrowHeight >> 1), arrowWidth, arrowHeight);
                g.drawImage(arrowImage, GameConfig.menuLeft + itemWidth + 3 + (arrowGap / 2) - arrowWidth, GameConfig.menuTop + GameConfig.arrowOffsetY + (itemHeight - arrowHeight >> 1), Graphics.LEFT | Graphics.TOP);
                MainCanvas.clipToScreen(g);
                //绘制菜单条目
                g.setClip(GameConfig.menuLeft, GameConfig.menuTop, itemWidth, itemHeight);
                // Raising the strip by itemHeight times (n minus 1) puts label n inside the
                // clipped cell.
                final int p = GameConfig.menuLeft + (itemWidth - menuStrip.getWidth() >> 1);
                final int q = GameConfig.menuTop + (itemHeight - itemHeight >> 1);
                final int off = itemHeight;
                //左侧相邻项,选中第一项时取最后一项
                if ((selectedItem - 2) >= 0) {
                    g.drawImage(menuStrip, p - itemWidth - scrollOffset, q - off * (selectedItem - 2), 0);
                } else {
                    g.drawImage(menuStrip, p - itemWidth - scrollOffset, q - off * 4, 0);
                }
                g.drawImage(menuStrip, p - scrollOffset, q - off * (selectedItem - 1), 0);
                if ((selectedItem) < 5) {
                    g.drawImage(menuStrip, p + itemWidth - scrollOffset, q - off * (selectedItem), 0);
                } else {
                    g.drawImage(menuStrip, p + itemWidth - scrollOffset, q, 0);
                }
                // Exit overlay: whites out the screen, then draws the panel, exit image, title
                // stripe 3 and both corner images over the menu just drawn.
                if (exitPrompt) {
                    MainCanvas.clipToScreen(g);
                    g.setColor(0xFFFFFF);
                    g.fillRect(0, 0, ScreenSize.width, ScreenSize.height);
                    GameMID.gameScreen.drawBackground(g);
                    paintTiledBox(g, boxX, boxY, boxHeight, boxImage);
                    g.drawImage(exitImage, ScreenSize.width - exitImage.getWidth() >> 1, ScreenSize.height - exitImage.getHeight() >> 1, 0);
                    paintStrip(g, 0, 0, ScreenSize.width, boxY, 3);
                    paintSoftKey(g, 0, 1);
                    paintSoftKey(g, 1, 0);
                }
                //释放对话框
                if (dialog != null) {
                    dialog = null;
                }
                break;
            case 3:
            case 4:
                //绘制面板
                GameMID.gameScreen.drawBackground(g);
                paintTiledBox(g, boxX, boxY, boxHeight, boxImage);
                g.setColor(0x000000);
                //绘制对话框
                if (dialog != null) {
                    dialog.paint(g);
                }
                if (state == 4) {
                    paintStrip(g, 0, 0, ScreenSize.width, boxY, 1);
                } else {
                    paintStrip(g, 0, 0, ScreenSize.width, boxY, 2);
                }
                paintSoftKey(g, 0, 1);
                break;
            case 21:

                // Logo reveal: the logo is drawn centred on white, then covered with white cells
                // wherever the grid value exceeds pulseLevel. Example: a cell with value 7 stays
                // covered while pulseLevel is 1 to 6, shows from 7 upward, and is covered again
                // once the threshold drops below 7.
                g.setColor(255, 255, 255);
                g.fillRect(0, 0, ScreenSize.width, ScreenSize.height);
                int offsetX1 = (ScreenSize.width - logoImage1.getWidth()) / 2;
                int offsetY1 = (ScreenSize.height - logoImage1.getHeight()) / 2;
                g.drawImage(logoImage1, offsetX1, offsetY1, Graphics.TOP | Graphics.LEFT);
                // Cell sizes get one extra pixel so integer division leaves no visible seams
                // between neighbouring cells.
                int cellW1 = logoImage1.getWidth() / gridCols + 1;
                int cellH1 = logoImage1.getHeight() / gridRows + 1;
                int cellX1, cellY1;
                //按随机矩阵用白块遮盖图标
                for (int col = gridCols - 1; col >= 0; col--) {
                    // Cell origins use width*col/cols rather than col times the cell width, so the
                    // last cells end at the logo's edge despite rounding.
                    cellX1 = logoImage1.getWidth() * col / gridCols + offsetX1;
                    for (int row = gridRows - 1; row >= 0; row--) {
                        cellY1 = logoImage1.getHeight() * row / gridRows + offsetY1;
                        if (pixelGrid[row][col] > pulseLevel) {
                            g.fillRect(cellX1, cellY1, cellW1, cellH1);
                        }
                    }
                }
                break;
            case 20:
                return;
            case 22:
                // Same reveal, applied to the second logo.
                g.setColor(255, 255, 255);
                g.fillRect(0, 0, ScreenSize.width, ScreenSize.height);
                int offsetX2 = (ScreenSize.width - logoImage2.getWidth()) / 2;
                int offsetY2 = (ScreenSize.height - logoImage2.getHeight()) / 2;
                g.drawImage(logoImage2, offsetX2, offsetY2, Graphics.TOP | Graphics.LEFT);
                int cellW2 = logoImage2.getWidth() / gridCols + 1;
                int cellH2 = logoImage2.getHeight() / gridRows + 1;
                int cellX2, cellY2;
                //按随机矩阵用白块遮盖图标
                for (int col = gridCols - 1; col >= 0; col--) {
                    cellX2 = logoImage2.getWidth() * col / gridCols + offsetX2;
                    for (int row = gridRows - 1; row >= 0; row--) {
                        cellY2 = logoImage2.getHeight() * row / gridRows + offsetY2;
                        if (pixelGrid[row][col] > pulseLevel) {
                            g.fillRect(cellX2, cellY2, cellW2, cellH2);
                        }
                    }
                }
                return;
        }
    }

    /**
     * Background layer for the menu: in states 0 and 5, once the sound prompt is gone, this draws
     * the game background, the main art anchored bottom-centre, and the title text centred in the
     * space above the art.
     */
    final void paintIntro(Graphics g) {
        g.setClip(0, 0, ScreenSize.width, ScreenSize.height);
        switch (state) {
            case 20:
                return;
            case 0:
            case 5:
                if (introVisible) {
                    return;
                }
                GameMID.gameScreen.drawBackground(g);

                int x = (ScreenSize.width - mainBackground.getWidth()) / 2;
                int y = ScreenSize.height - (mainBackground.getHeight());
                g.drawImage(mainBackground, x, y, 0);
                // x and y are reused here. y becomes half of the gap left above the art after the
                // text's height, clamped at zero. Example: a 320-high screen with 200-high art
                // puts the art at 120, and 40-high text then starts at (120-40)/2 = 40.
                x = (ScreenSize.width - mainText.getWidth());
                x >>= 1;
                y -= (mainText.getHeight());
                y >>= 1;
                if (y < 0) {
                    y = 0;
                }
                g.drawImage(mainText, x, y, 0);
                break;
        }
    }

    /**
     * col 0 anchors the chosen image 3 pixels in from the bottom-left corner; any other col
     * anchors it from the bottom-right. type 0 to 3 selects softKeyLeftIcon, softKeyRightIcon,
     * softKeyRightAlt or restartImage, and any other type draws nothing.
     */
    final void paintSoftKey(Graphics g, int col, int type) {
        MainCanvas.clipToScreen(g);
        if (col == 0) {
            if (type == 0) {
                g.drawImage(softKeyLeftIcon, 3, ScreenSize.height - 3, Graphics.LEFT | Graphics.BOTTOM);
                return;
            } else if (type == 1) {
                g.drawImage(softKeyRightIcon, 3, ScreenSize.height - 3, Graphics.LEFT | Graphics.BOTTOM);
                return;
            } else if (type == 2) {
                g.drawImage(softKeyRightAlt, 3, ScreenSize.height - 3, Graphics.LEFT | Graphics.BOTTOM);
                return;
            } else if (type == 3) {
                g.drawImage(restartImage, 3, ScreenSize.height - 3, Graphics.LEFT | Graphics.BOTTOM);
                return;
            }
        } else if (type == 0) {
            g.drawImage(softKeyLeftIcon, ScreenSize.width - 3, ScreenSize.height - 3, Graphics.RIGHT | Graphics.BOTTOM);
            return;
        } else if (type == 1) {
            g.drawImage(softKeyRightIcon, ScreenSize.width - 3, ScreenSize.height - 3, Graphics.RIGHT | Graphics.BOTTOM);
            return;
        } else if (type == 2) {
            g.drawImage(softKeyRightAlt, ScreenSize.width - 3, ScreenSize.height - 3, Graphics.RIGHT | Graphics.BOTTOM);
            return;
        } else if (type == 3) {
            g.drawImage(restartImage, ScreenSize.width - 3, ScreenSize.height - 3, Graphics.RIGHT | Graphics.BOTTOM);
            return;
        }

    }

    /**
     * Frame-driven animation in the bottom-left corner that swaps softKeyLeft for menuTriangle and
     * back. Each call advances one step, so slide speed depends on how often it is called, while
     * the hold times use the wall clock.
     */
    public final void paintSlide(Graphics g) {

        MainCanvas.clipToScreen(g);
        switch (animPhase) {
            // Phase 1 holds softKeyLeft 5 pixels above the bottom edge for 1500 ms; the first call
            // only stamps phaseStart.
            case 1:

                if (phaseStart == 0L) {
                    phaseStart = System.currentTimeMillis();
                } else if (System.currentTimeMillis() - phaseStart > 1500L) {
                    animPhase = 2;
                    phaseStart = 0L;
                    slideOffset = 0;
                }
                g.drawImage(softKeyLeft, 4, ScreenSize.height - softKeyLeft.getHeight() - 5, Graphics.LEFT | Graphics.TOP);
                break;
            // Phase 2 lowers softKeyLeft one pixel per call until it has dropped by its own height
            // plus 5. It then primes phase 3 with the triangle fully below the screen.
            case 2:
                slideOffset++;
                g.drawImage(softKeyLeft, 4, ScreenSize.height - softKeyLeft.getHeight() - 5 + slideOffset, Graphics.LEFT | Graphics.TOP);
                if (slideOffset >= softKeyLeft.getHeight() + 5) {
                    slideOffset = menuTriangle.getHeight();
                    animPhase = 3;
                }
                return;
            // Phase 3 raises the triangle one pixel per call until it sits flush with the bottom,
            // then clears the timer for phase 4.
            case 3:
                slideOffset--;
                g.drawImage(menuTriangle, 4, ScreenSize.height - menuTriangle.getHeight() + slideOffset, Graphics.LEFT | Graphics.TOP);
                if (slideOffset <= 0) {
                    slideOffset = 0;
                    phaseStart = 0L;
                    animPhase = 4;
                }
                return;
            // Phase 4 holds the triangle for 1000 ms, then lowers it two pixels per call. Once it
            // is hidden, slideOffset is primed for softKeyLeft and the animation stops in phase 5,
            // which draws nothing until startSlide picks a phase. Example: a 20-pixel triangle
            // takes 10 calls to leave.
            case 4:

                if (phaseStart == 0L) {
                    phaseStart = System.currentTimeMillis();
                    g.drawImage(menuTriangle, 4, ScreenSize.height - menuTriangle.getHeight(), Graphics.LEFT | Graphics.TOP);
                } else {
                    long elapsed = System.currentTimeMillis() - phaseStart;
                    if (elapsed > 1000L) {
                        slideOffset += 2;
                        g.drawImage(menuTriangle, 4, ScreenSize.height - menuTriangle.getHeight() + slideOffset, Graphics.LEFT | Graphics.TOP);
                        if (slideOffset >= menuTriangle.getHeight()) {
                            slideOffset = softKeyLeft.getHeight();
                            animPhase = 5;
                        }
                    } else {
                        g.drawImage(menuTriangle, 4, ScreenSize.height - menuTriangle.getHeight(), Graphics.LEFT | Graphics.TOP);
                    }
                }
                return;
            case 5:
                return;
            // Phase 6 raises softKeyLeft two pixels per call from hidden to offset -5, the same
            // spot phases 1 and 7 use, then hands over to phase 7.
            case 6:
                slideOffset -= 2;
                g.drawImage(softKeyLeft, 4, ScreenSize.height - softKeyLeft.getHeight() + slideOffset, Graphics.LEFT | Graphics.TOP);
                if (slideOffset <= -5) {
                    slideOffset = 0;
                    animPhase = 7;
                }
                return;
            // Phase 7 holds softKeyLeft for 1500 ms, then loops back to phase 1.
            case 7:
                if (phaseStart == 0L) {
                    phaseStart = System.currentTimeMillis();
                } else if (System.currentTimeMillis() - phaseStart > 1500L) {
                    animPhase = 1;
                    phaseStart = 0L;
                    slideOffset = 0;
                }
                g.drawImage(softKeyLeft, 4, ScreenSize.height - softKeyLeft.getHeight() - 5, Graphics.LEFT | Graphics.TOP);
                return;
            // Phase 8 lowers the triangle from flush to hidden, then brings softKeyLeft back
            // through phase 6.
            case 8:
                slideOffset += 2;
                g.drawImage(menuTriangle, 4, ScreenSize.height - menuTriangle.getHeight() + slideOffset, Graphics.LEFT | Graphics.TOP);
                if (slideOffset >= menuTriangle.getHeight()) {
                    slideOffset = softKeyLeft.getHeight();
                    animPhase = 6;
                }
                return;
        }

    }

    /**
     * Jumps the animation into phase 6, 7 or 8 with the starting offset each one expects; phase 6
     * starts with softKeyLeft fully below the screen. Any other value is ignored.
     */
    public final void startSlide(int i) {
        switch (i) {
            case 6:
                animPhase = 6;
                phaseStart = 0L;
                slideOffset = softKeyLeft.getHeight();
                break;
            case 7:
                animPhase = 7;
                phaseStart = 0L;
                break;
            case 8:
                animPhase = 8;
                phaseStart = 0L;
                slideOffset = 0;
                break;
        }
    }

    /**
     * 绘制标题条. 标题图共四段
     */
    private void paintStrip(Graphics g, int pagex, int pagey, int w, int h,
            int whichStripe) {
        // The clip is one stripe tall and centred in the given rectangle, and the sheet is raised
        // by whichStripe stripes so only that stripe shows. Example: a 120-pixel sheet gives
        // 30-pixel stripes, and whichStripe 2 draws the sheet 60 pixels above the clip.
        int labelWidth = titleImage.getWidth();
        int stripHeight = titleImage.getHeight() / 4;

        int p = pagex + (w - labelWidth >> 1);
        int q = pagey + (h - stripHeight >> 1);

        g.setClip(p, q, labelWidth, stripHeight);
        g.drawImage(titleImage, p, q - whichStripe * stripHeight, Graphics.LEFT | Graphics.TOP
);
        MainCanvas.clipToScreen(g); // 恢复为全屏大小
    }

    /**
     * 绘制平铺的面板框
     */
    public static void paintTiledBox(Graphics g, int x, int y, int width, Image tiledimage) {
        byte offsetX = GameConfig.boxBorder;// 图片边沿宽度
        // The fourth argument is the total height to fill downward from y. The tile is a framed
        // image whose top and bottom borders are each offsetX tall.
        int tileHeight = tiledimage.getHeight();
        //从上往下依次画头部,中间部分(如果不够,会一直截取中间部分画,模糊背景变长),底部
        g.setClip(x, y, ScreenSize.width, tileHeight - offsetX);
        g.drawImage(tiledimage, x, y, Graphics.LEFT | Graphics.TOP);
        // From here on, tileHeight is the tile's inner height without either border. middleHeight
        // counts how many inner sections fit in the target height minus both borders.
        tileHeight = tileHeight - (offsetX << 1);

        final int middleHeight = (width - (offsetX << 1)) / tileHeight;
        // Draws middleHeight-1 inner sections. Each clip starts where the previous one ended, and
        // the image sits offsetX above its clip so only the inner band shows.
        for (int i = 0; i < middleHeight - 1; i++) {
            g.setClip(x, y + tileHeight + offsetX + i * tileHeight, ScreenSize.width, tileHeight);
            g.drawImage(tiledimage, x, y + tileHeight + i * tileHeight, Graphics.LEFT | Graphics.TOP);
        }

        // The last clip runs from the end of the sections down to y+width, and the tile is drawn
        // bottom-aligned to it, so it supplies the leftover inner part and the bottom border.
        // Example: tile 40, border 4 and height 150 give inner 32 and middleHeight 4; the top
        // covers 36, three sections reach 132, and the last 18 pixels come from a tile drawn at
        // y+110.
        g.setClip(x, y + offsetX + tileHeight * middleHeight, ScreenSize.width, width - (offsetX + tileHeight * middleHeight));
        g.drawImage(tiledimage, x, (y + offsetX + tileHeight * middleHeight) - ((tileHeight + (offsetX << 1)) - (width - (offsetX + tileHeight * middleHeight))), Graphics.LEFT | Graphics.TOP);
        MainCanvas.clipToScreen(g); // 画完模糊背景就必须立即恢复为全屏大小
    }

    /**
     * 修改并更新逻辑
     */
    final void updateState(int keyState) {
        // Advances the per-frame logic of the current state; keyState is a GameCanvas key-state
        // bitmask and only the text panels read it.
        switch (state) {
            case 21:
            case 22:
                // At the peak the thread sleeps 1200 ms, holding the fully revealed logo, and the
                // threshold then turns downward; at 0 it turns upward again.
                if (pulseLevel == 15) {
                    GameUtil.sleep(1200L);
                    pulseUp = false;
                } else if (pulseLevel == 0) {
                    pulseUp = true;
                }
                if (pulseUp) {
                    pulseLevel++;
                } else {
                    pulseLevel--;
                }
                // Back at 0 the logo is fully covered. State 21 moves on to the second logo, and
                // 22 moves to state 20, which updateState turns into the menu on the next frame.
                // The finished logo image is dropped.
                if (pulseLevel == 0) {
                    switch (state) {
                        case 21:
                            state = 22;
                            logoImage1 = null;
                            break;
                        case 22:
                            state = 20;
                            logoImage2 = null;
                            break;

                    }

                }

                break;
            case 0:
                //滚动条处理
                if (scrollOffset > 0) {
                    scrollOffset -= scrollStep;
                    if (scrollOffset < 0) {
                        scrollOffset = 0;
                    } else {
                        return;
                    }
                } else if (scrollOffset < 0) {
                    scrollOffset += scrollStep;
                    if (scrollOffset > 0) {
                        scrollOffset = 0;
                    } else {
                        return;
                    }
                }
                break;
            case 3:
            case 4:
                // Held up or down keys keep scrolling while a text panel is open. openDialog
                // builds dialog before states 3 and 4 are entered, so it must be set here.
                if ((keyState & GameCanvas.UP_PRESSED) != 0) {
                    dialog.scroll(-moveStep);
                }
                if ((keyState & GameCanvas.DOWN_PRESSED) != 0) {
                    dialog.scroll(moveStep);
                }
                break;
            case 20:
                state = 0;
                return;
        }

    }

    // 按键处理
    final void handleKey(int gameAction) {

        // While the sound prompt is up, -7 (sent by pressPointer for the right half of the screen)
        // sets the volume to 0, and -6 (left half) keeps it. Both dismiss the prompt; other keys
        // are ignored.
        if (state == 0 && introVisible) {
            if (gameAction == -7) {
                this.volumeLevel = 0;
                introVisible = false;
                return;
            } else if (gameAction == -6) {
                introVisible = false;
                return;
            }
            return;
        }
        //详细处理
        switch (state) {
            case 20:
                break;

            case 2:
                switch (gameAction) {

                    // The listed keys lower or raise volumeLevel by one, clamped to 0..5.
                    case Canvas.KEY_NUM8:
                    case Canvas.KEY_NUM4:
                    case -3:
                    case -2:
                        this.volumeLevel--;
                        if (this.volumeLevel < 0) {
                            this.volumeLevel = 0;
                        }
                        break;
                    case Canvas.KEY_NUM6:
                    case Canvas.KEY_NUM2:
                    case -4:
                    case -1:
                        this.volumeLevel++;
                        if (this.volumeLevel > 5) {
                            this.volumeLevel = 5;
                        }
                        break;

                    // Confirm keys commit the level into savedVolume and return to the menu. If
                    // the game scene raised exitRequested, the flag is cleared and the game canvas
                    // state is set to 1.
                    case Canvas.KEY_NUM5:
                    case -7:
                    case -5:
                        this.savedVolume = this.volumeLevel;
                        state = 0;
                        if (GameMID.gameScreen.scene != null && GameMID.gameScreen.scene.exitRequested) {
                            GameMID.gameScreen.scene.exitRequested = false;
                            GameMID.gameScreen.state = 1;
                        } else {
                            state = 0;
                        }
                        break;
                    case -6:
                        // -6 cancels by restoring the level saved when the screen opened.
                        this.volumeLevel = this.savedVolume;
                        state = 0;
                        if (GameMID.gameScreen.scene != null && GameMID.gameScreen.scene.exitRequested) {
                            GameMID.gameScreen.scene.exitRequested = false;
                            GameMID.gameScreen.state = 1;
                            break;
                        }

                }
                break;
            case 3:
            case 4:
                // -2 or 8 and -1 or 2 scroll one step. -6 closes the panel with the same
                // exitRequested handoff as the volume screen.
                switch (gameAction) {
                    case -2:
                    case Canvas.KEY_NUM8:
                        dialog.scroll(moveStep);
                        break;
                    case -1:
                    case Canvas.KEY_NUM2:
                        dialog.scroll(-moveStep);
                        break;
                    case -6:
                        state = 0;
                        if (GameMID.gameScreen.scene != null) {
                            if (GameMID.gameScreen.scene.exitRequested) {
                                GameMID.gameScreen.scene.exitRequested = false;
                                GameMID.gameScreen.state = 1;

                            }
                        }
                        break;
                }
                break;
            case 0:
                switch (gameAction) {
                    // Left moves the selection back, wrapping from 1 to 5, and sets scrollOffset
                    // to +itemWidth. Right moves it forward, wrapping from 5 to 1, and sets
                    // -itemWidth. updateState then slides the new label into place.
                    case -3:
                    case Canvas.KEY_NUM4:
                        //选择上
                        selectedItem--;
                        if (selectedItem == 0) {
                            selectedItem = 5;
                        }
                        //设置滚动偏移
                        scrollOffset = itemWidth;
                        break;
                    case -4:
                    case Canvas.KEY_NUM6:
                        //选择下面一项
                        selectedItem++;
                        if (selectedItem == 6) {
                            selectedItem = 1;
                        }
                        scrollOffset = -itemWidth;
                        break;
                    case -2:
                    case Canvas.KEY_NUM8:

                        break;
                    case -1:
                    case Canvas.KEY_NUM2:

                        break;
                    case -5:
                    case Canvas.KEY_NUM5:
                        //加载相关图片
                        loadImages(2);
                        loadImages(3);
                        scrollOffset = 0;
                        if (selectedItem == 1) {
                            //初始化游戏状态
                            GameMID.gameScreen.scene = new GameBoard(1);

                            GameMID.gameScreen.subState = 1;
                            GameMID.gameScreen.state = 12;

                            return;
                        } else if (selectedItem == 2) {
                            //音量调节
                            loadImages(4);
                            state = 2;
                            //记住当前选项
                            savedVolume = volumeLevel;
                            return;

                        } else if (selectedItem == 4) {
                            openDialog(0);
                            state = 4;
                            return;
                        } else if (selectedItem == 3) {
                            openDialog(1);
                            state = 3;
                            return;
                        } else if (selectedItem == 5) {
                            //退出确认
                            exitPrompt = true;
                            state = 5;
                            return;
                        }
                        break;
                    case -6:
                        if (state == 5) {
                            GameMID.instance.notifyDestroyed();
                        }
                        break;
                    case -7:
                        switch (state) {
                            case 3:
                            case 4:
                            case 5:
                                state = 0;
                                break;
                            default:

                        }
                        break;

                }
                break;
            case 5:

                // Exit prompt: -7 ends the MIDlet through notifyDestroyed, and -6 closes the
                // prompt and returns to the menu.
                if (gameAction == -7) {

                    GameMID.instance.notifyDestroyed();
                } else if (gameAction == -6) {
                    state = 0;
                    exitPrompt = false;
                }
                break;

        }
    }

    /**
     * 游戏介绍和游戏规则的加载
     */
    public final void openDialog(int type) {
        // Builds a TextScroller over the panel's inner area, inset by boxMarginX on the left and
        // right and by boxBorder at the top and bottom. type 1 shows instructionsText and any
        // other value shows aboutText.
        InfoText infoText = new InfoText();
        if (type == 1) {
            dialog = new TextScroller(infoText.instructionsText,
                    boxX + GameConfig.boxMarginX,
                    boxY + GameConfig.boxBorder,
                    boxImage.getWidth() - (GameConfig.boxMarginX << 1),
                    boxHeight - (GameConfig.boxBorder << 1),
                    font);
        } else {
            dialog = new TextScroller(infoText.aboutText,
                    boxX + GameConfig.boxMarginX,
                    boxY + GameConfig.boxBorder,
                    boxImage.getWidth() - (GameConfig.boxMarginX << 1),
                    boxHeight - (GameConfig.boxBorder << 1),
                    font);
        }
    }

    public final boolean isLeftKeyHit(int x, int y) {
        // Hit area from the screen's left edge, softKeyLeft's width plus 5 wide and its height
        // plus 8 tall, anchored at the bottom.
        if (GameUtil.contains(x, y, 0,
                ScreenSize.height - softKeyLeft.getHeight() - 8,
                softKeyLeft.getWidth() + 5,
                softKeyLeft.getHeight() + 8)) {
            return true;
        }
        return false;
    }

    public final boolean isRightKeyHit(int x, int y) {
        // Mirror of isLeftKeyHit at the bottom-right corner; it is also sized from softKeyLeft.
        if (GameUtil.contains(x, y, ScreenSize.width - softKeyLeft.getWidth() - 5,
                ScreenSize.height - softKeyLeft.getHeight() - 8,
                softKeyLeft.getWidth() + 5,
                softKeyLeft.getHeight() + 8)) {
            return true;
        }
        return false;
    }

    /**
     * Turns a tap into handleKey codes, so touch and keys share one path.
     */
    public final void pressPointer(int x, int y) {
        if (state == 0 && introVisible) {
            if (GameUtil.contains(x, y, 0, 0, ScreenSize.width >> 1, ScreenSize.height)) {
                this.handleKey(-6);
            } else {
                this.handleKey(-7);
            }
            return;
        }
        switch (state) {
            case 0:
                // In the band around the item row, taps left of the item cell act as a left key
                // and taps right of it as a right key. A tap on the cell itself is handled on
                // release.
                int offsetX = ScreenSize.width - itemWidth >> 1;
                if (GameUtil.contains(x, y, 0, GameConfig.menuTop - 5, offsetX, itemHeight + 10)) {
                    handleKey(-3);
                    return;
                }
                if (GameUtil.contains(x, y, offsetX + itemWidth, GameConfig.menuTop - 5, offsetX, itemHeight + 10)) {
                    handleKey(-4);
                    return;
                }
                break;
            case 2:
                if (isLeftKeyHit(x, y)) {
                    this.handleKey(-6);
                    return;
                }
                if (isRightKeyHit(x, y)) {
                    this.handleKey(-7);
                    return;
                }

                //如果在面板启始范围
                int segmentWidth = (boxImage.getWidth() - (GameConfig.boxMarginX << 1)) / 5;
                if (GameUtil.contains(x, y, 0, boxY + (boxHeight >> 2), ScreenSize.width, boxHeight >> 1)) {
                    int numShift = x / segmentWidth;
                    if (numShift <= 0) {
                        this.volumeLevel = 0;
                        return;
                    } else if (numShift > 0 && numShift <= 5) {
                        this.volumeLevel = numShift;
                        return;
                    } else {
                        this.volumeLevel = 5;
                        return;
                    }

                }
                break;
            case 3:
            case 4:
            case 5:
                if (isLeftKeyHit(x, y)) {
                    this.handleKey(-6);
                    return;
                } else if (isRightKeyHit(x, y)) {
                    this.handleKey(-7);
                    return;
                }
                if (state != 5) {
                    // In the text panels the tap's y becomes the drag anchor that dragPointer
                    // reads.
                    GameMID.gameScreen.pointerId = y;
                }
                break;
        }

    }

    public final void dragPointer(int y) {
        if (state == 0 && introVisible) {
            return;
        }
        switch (state) {
            case 0:

                break;
            case 2:
                break;
            case 3:
            case 4:
                // Scrolls by the distance moved since the last event and then moves the anchor, so
                // the content follows the finger. Dragging up by 10 pixels scrolls by +10, the
                // same direction as the down key.
                dialog.scroll(GameMID.gameScreen.pointerId - y);

                GameMID.gameScreen.pointerId = y;
                break;
            case 5:
                break;
        }
    }

    public final void releasePointer(int x, int y) {
        if (state == 0 && introVisible) {
            return;
        }
        switch (state) {
            case 0:

                // Releasing on the item cell activates it; the case then falls into default, which
                // does nothing.
                if (GameUtil.contains(x, y, ScreenSize.width - itemWidth >> 1, GameConfig.menuTop - 5, itemWidth, itemHeight + 10)) {

                    handleKey(-5);
                }
            default:
                break;
        }

    }

    /**
     * Loads one numbered group of images. Groups 2 and 5 skip loading when the image is already
     * present, the others reload each time, and group 3 loads nothing.
     */
    final void loadImages(final int type) {
        switch (type) {
            case 1:

                logoImage1 = GameUtil.loadImage("/logo1.png");
                logoImage2 = GameUtil.loadImage("/logo2.png");

                break;
            case 2:

                if (titleImage == null) {
                    titleImage = GameUtil.loadImage("/title.png");
                }
                break;
            case 3:
                break;
            case 4:
                musicIcon = GameUtil.loadImage("/music.png");
                break;
            case 5:

                if (boxImage == null) {
                    //加载模糊背景
                    boxImage = GameUtil.loadImage("/kuang.png");
                    // The panel is three quarters of the screen height, centred horizontally, with
                    // its top one eighth of the way down. Example: a 320-high screen gives boxY 40
                    // and boxHeight 240.
                    boxHeight = ScreenSize.height * 3 / 4;
                    boxX = (ScreenSize.width - boxImage.getWidth()) >> 1;
                    boxY = ScreenSize.height >> 3;
                }
                break;
            case 9:
                mainBackground = GameUtil.loadImage("/mainback.png");
                mainText = GameUtil.loadImage("/mainstr.png");
                menuStrip = GameUtil.loadImage("/menustr.png");
                // The strip stacks the five labels vertically and the arrow sheet holds two frames
                // side by side, hence these divisions.
                itemHeight = menuStrip.getHeight() / 5;
                itemWidth = GameConfig.menuItemWidth;
                arrowImage = GameUtil.loadImage("/arrow.png");
                arrowWidth = arrowImage.getWidth() >> 1;
                arrowHeight = arrowImage.getHeight();
                soundIcon = GameUtil.loadImage("/issound.png");

                exitImage = GameUtil.loadImage("/exit.png");
                break;
            case 10:
                Image softKey = GameUtil.loadImage("/softl.png");
                int softKeyWidth = softKey.getWidth();
                int softKeyHeight = softKey.getHeight() >> 1;
                // Image.createImage with a region cuts a sub-image. softKeyLeft is the lower half
                // of softl.png and softKeyLeftIcon its upper-left quarter; softr.png is split into
                // an upper and a lower half.
                softKeyLeft = Image.createImage(softKey, 0, softKeyHeight, softKeyWidth, softKeyHeight, Sprite.TRANS_NONE);
                softKeyLeftIcon = Image.createImage(softKey, 0, 0, softKeyWidth >> 1, softKeyHeight, Sprite.TRANS_NONE);
                menuTriangle = GameUtil.loadImage("/menu_triang.png");
                softKey = GameUtil.loadImage("/softr.png");
                softKeyWidth = softKey.getWidth();
                softKeyHeight = softKey.getHeight() >> 1;
                softKeyRightIcon = Image.createImage(softKey, 0, 0, softKeyWidth, softKeyHeight, Sprite.TRANS_NONE);
                softKeyRightAlt = Image.createImage(softKey, 0, softKeyHeight, softKeyWidth, softKeyHeight, Sprite.TRANS_NONE);
                restartImage = GameUtil.loadImage("/restart.png");
                break;

        }
    }

    //删除选定资源
    final void unloadImages(final int type) {
        // Releases a group's images so they can be collected. It mirrors loadImages for groups 1,
        // 4, 5 and 9, does nothing for 2 and 3, and has no case for 10. A cleared group must be
        // loaded again before any state that draws it.
        System.out.println("清空menu的res" + type);
        switch (type) {
            case 1:

                logoImage1 = null;
                logoImage2 = null;
                break;
            case 2:

                break;
            case 3:
                break;
            case 4:
                musicIcon = null;
                break;
            case 5:

                boxImage = null;
                break;
            case 9:
                mainBackground = null;
                mainText = null;
                menuStrip = null;
                arrowImage = null;
                soundIcon = null;

                exitImage = null;
                break;
        }
    }

    public final Random getRandom() {
        // Creates the Random on first use and returns the same instance afterwards.
        if (random == null) {
            random = new Random();
        }
        return this.random;
    }

    public final void playMusic(boolean b) {
        // Creates the player for the bundled MIDI file on the first call. true maps volumeLevel
        // 0..5 to 0..100 in steps of 20; false mutes without dropping the player.
        if (musicPlayer == null) {
            musicPlayer = new SoundPlayer("/alien_nation_low.mid");
        }
        if (b) {
            musicPlayer.setVolume(this.volumeLevel * 20);
        } else {
            musicPlayer.setVolume(0);
        }
    }

    public final void saveTopScore(String s) {
        System.out.println("保存有数据是:" + s);

        // Opens a store if none is held, writes s through saveRecord with 1 as its third argument,
        // then closes and drops the store so each save works on a fresh one.
        if (recordStore == null) {
            recordStore = new SaveStore();
        }
        recordStore.saveRecord(GameConfig.storeName, s, 1);
        recordStore.close();
        recordStore = null;
    }

}
