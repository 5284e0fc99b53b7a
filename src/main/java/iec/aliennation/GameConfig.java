package iec.aliennation;

import javax.microedition.lcdui.Font;

public final class GameConfig {

  // a medium font is requested but not kept
  static {
    Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
  }

  static Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

  static int    cellSize = 8;
  static int    boardCols = 19;
  static int    boardRows = 15;

  static String 	 storeName 		= "octopusBarrier_rms";

  static int    startAliens = 20;
  static int    menuLeft = 94;
  static int    gridHeight = 540;
  static int    gridTop = 172;
  static byte   alienKinds = 3;
  static int    comboCount = 0;
  static int    bonusCount = 0;
  static byte   lockDelay = 6;
  static byte   bombChance = 8;
  static byte   scoreBase = 24;
  static byte   timeLimit = 20;
  static int    frameTime = 60;
  static int    padding = 8;

  static byte   minRun = 20;
  static byte   moveStep = 20;

  static boolean soundOn = true;

  static int sleepStep = 10;

}
