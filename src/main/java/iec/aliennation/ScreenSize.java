/*
 * Screen size in pixels; PathBuilder measures x from the right edge using width.
 */
package iec.aliennation;

public final class ScreenSize {

  static int width  = 360;
  static int height = 640;

}
