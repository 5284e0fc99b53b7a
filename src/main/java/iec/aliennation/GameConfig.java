/*
 * Holds the game's tuning values as mutable statics that other classes read directly. These
 * include board size in cells, menu and box layout, scroll steps, effect speeds, the sound flag
 * and the sleep granularity.
 */
package iec.aliennation;

import javax.microedition.lcdui.Font;

public final class GameConfig {

  // a medium font is requested but not kept
  static {
    Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
  }

  static Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

  static int    textScrollStep = 8;
  static int    boardCols = 19;
  static int    boardRows = 15;

  static String 	 storeName 		= "octopusBarrier_rms";

  static int    menuScrollStep = 20;
  static int    menuLeft = 94;
  static int    menuTop = 540;
  static int    menuItemWidth = 172;
  static byte   arrowOffsetY = 3;
  static int    comboCount = 0;
  static int    bonusCount = 0;
  static byte   lockDelay = 6;
  static byte   bombChance = 8;
  static byte   boxMarginX = 24;
  static byte   boxBorder = 20;
  static int    topBarHeight = 60;
  static int    padding = 8;

  static byte   ufoSpeed = 20;
  /**
   * PathBuilder moves debris by this many pixels per step on a straight line. A diagonal step uses
   * seven tenths of it on each axis, so 20 gives 14.
   */
  static byte   debrisSpeed = 20;

  static boolean soundOn = true;

  /**
   * Length in milliseconds of each Thread.sleep call inside GameUtil.sleep, which keeps looping
   * until the full wait has passed.
   */
  static int sleepStep = 10;

}
