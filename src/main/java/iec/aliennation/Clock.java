package iec.aliennation;

public final class Clock {

  /**
   * Milliseconds since the epoch at the last reset; 0 before the first.
   */
  static long lastTick;

  // stamp the current time
  static void reset()
  {
    lastTick = System.currentTimeMillis();
  }

}
