/*
 * Turns a flat Vector of Integer triples into screen-space data for one animated effect, taking
 * the board origin and cell sizes from the main screen's scene. Type 3 builds one entry per triple
 * with a position and a velocity. While doing so it asks the scene for floating scores, explosions
 * or UFO launches. Type 2 takes only the first cell, centres a point in it and packs cell and step
 * data into codes. Any other type leaves both arrays null.
 */
package iec.aliennation;

import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class PathBuilder {

  byte type = 1;

  /**
   * Shared by every instance. bombWidth and bombHeight centre the first type-3 point, so they must
   * be set before such a path is built.
   */
  public static int      ufoWidth, ufoHeight;
  public static Image    beamImage, beamEndImage, bombImage, ufoImage;
  public static int      bombWidth,  bombHeight;

  /**
   * For type 3 each row holds x, y, dx, dy; for type 2 the single row holds x, y.
   */
  int[][] points;
  int[]   codes;

  int     pointCount = 0;
  int     stepSize;

  public PathBuilder(Vector path, byte type) {
    this.type = type;
    switch (type) {
      case 3:
        int pathSize = path.size();

        // Each triple is row, column, code. Integer division drops an incomplete trailing triple.
        pointCount = pathSize / 3;
        points = new int[pointCount][4];
        codes = new int[pointCount];

        // Both stay -1 until point 0 sets them, so point 0 keeps a zero velocity.
        int lastRow = -1;
        int lastCol = -1;

        byte step = GameConfig.debrisSpeed;
        for (int i=0; i<pointCount; i++) {

          int row = ((Integer) path.elementAt(i * 3)).intValue();
          int col = ((Integer) path.elementAt(i * 3 + 1)).intValue();
          points[i][0] = GameMID.gameScreen.scene.boardX + col * GameMID.gameScreen.scene.cellPitch;
          points[i][1] = GameMID.gameScreen.scene.boardY + row * GameMID.gameScreen.scene.cellHeight;
          if (lastRow != -1) {
            // direction relative to the first point of the path
            if (row < lastRow) {
              if (col < lastCol) {
                // Diagonals use seven tenths of step per axis, close to step over root two. With
                // step 20 both dx and dy are -14.
                points[i][2] = -((step * 7) / 10);
                points[i][3] = -((step * 7) / 10);
              } else if (col == lastCol) {
                points[i][2] = 0;
                points[i][3] = -(step);
              } else {
                points[i][2] = (step * 7) / 10;
                points[i][3] = -((step * 7) / 10);
              }
            } else if (row == lastRow) {
              // A later point in the same cell as the first runs neither branch and keeps velocity
              // 0, 0.
              if (col < lastCol) {
                points[i][2] = -(step);
                points[i][3] = 0;
              } else if (col > lastCol) {
                points[i][2] = step;
                points[i][3] = 0;
              }
            } else {
              if (col < lastCol) {
                points[i][2] = -((step * 7) / 10);
                points[i][3] = (step * 7) / 10;
              } else if (col == lastCol) {
                points[i][2] = 0;
                points[i][3] = step;
              } else {
                points[i][2] = (step * 7) / 10;
                points[i][3] = (step * 7) / 10;
              }
            }
          }
          if (i == 0) {
            // center the first point in its cell
            points[i][0] += (GameMID.gameScreen.scene.cellPitch - bombWidth) >> 1;
            points[i][1] += (GameMID.gameScreen.scene.cellPitch - bombHeight) >> 1;
            lastRow = row;
            lastCol = col;
          } else {
            // Codes are stored negated, so path codes 98 and 99 are tested as -98 and -99 below.
            // Point 0's code stays 0.
            codes[i] = -((Integer) path.elementAt(i * 3 + 2)).intValue();
            // The 20-point floating score is only added while the scene's gameState is 0.
            if (GameMID.gameScreen.scene.gameState == 0)
              GameMID.gameScreen.scene.addFloatingScore(points[i][0], points[i][1], 20);
            // -98 explodes at the cell and -99 launches a UFO from it. Other codes get only the
            // score.
            if (codes[i] == -98 || codes[i] == -99) {
              if (codes[i] == -98)
                GameMID.gameScreen.scene.explodeAt(row, col);
              else
                GameMID.gameScreen.scene.launchUfo(row, col);
            }
          }
        }

        stepSize = 0;
        break;
      case 2:
        int row = ((Integer) path.elementAt(0)).intValue();
        int col = ((Integer) path.elementAt(1)).intValue();
        pointCount = 0;
        points = new int[1][2];
        points[0][0] = GameMID.gameScreen.scene.boardX + col * GameMID.gameScreen.scene.cellPitch + GameMID.gameScreen.scene.cellPitch / 2;
        points[0][1] = GameMID.gameScreen.scene.boardY + row * GameMID.gameScreen.scene.cellHeight + GameMID.gameScreen.scene.cellHeight / 2;

        // The point moves a fifth of a cell per step, so a 40-pixel cell gives 8.
        stepSize = GameMID.gameScreen.scene.cellHeight / 5;

        // 0: row, 1: column, 2 and 4: type, 3: step size, 5: flag from the path;
        // with flag 1 the cell is cleared and 0/1 are recomputed from the point's position
        codes = new int[6];
        codes[0] = row;
        codes[1] = col;
        codes[2] = 2;
        codes[3] = stepSize;
        codes[4] = 2;
        codes[5] = ((Integer) path.elementAt(2)).intValue();
        if (codes[5] == 1) {
          // Empties the board cell in the scene as soon as the effect is built.
          GameMID.gameScreen.scene.cells[codes[0]][codes[1]] = 0;
          // With width 360 and x 180, codes[0] becomes 18.
          codes[0] = (ScreenSize.width - points[0][0]) / 10;
          codes[1] = (points[0][1]) / 10;
          return;
        }
        break;
      default:
        break;
    }
  }

}
