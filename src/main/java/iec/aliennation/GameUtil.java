/*
 * Gathers small stateless helpers that share only the seed counter. They cover a random value from
 * a freshly time-seeded Random, a wall-clock wait built from short sleeps, and a resource image
 * loader that reverses the stored bytes before decoding. A half-open point-in-rectangle test
 * completes the set.
 */
package iec.aliennation;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Image;

public final class GameUtil {

  private static int seedCounter = 0;

  // the arguments are not used; the result is always in 0..15
  public static int nextRandom(int min, int max)
  {
    seedCounter += 2;
    // Each call seeds a new Random. The counter grows by three per call, so two calls in the same
    // millisecond still get different seeds.
    Random r = new Random(System.currentTimeMillis() + (seedCounter << 1));

    int n = r.nextInt() % 16;
    if (n<0)
      n = -n;
    seedCounter++;
    return n;
  }

  // wait in milliseconds
  public static void sleep(long ms)
  {
    try
    {
      long startTime = System.currentTimeMillis();
      // The catch sits outside the loop, so an interrupt during any short sleep ends the whole
      // wait early.
      while ((System.currentTimeMillis() - startTime) < ms)
        Thread.sleep(GameConfig.sleepStep);
    }
    catch (InterruptedException e) {}
  }

  public static Image loadImage(String fileName) {
    Image image = null;
    // strip .ext from file name
    char[] b = new char[fileName.length() - 4];
    fileName.getChars(0, b.length, b, 0);
    fileName = new String(b);

    InputStream is = null;
    DataInputStream dis = null;
    try {
      dis = new DataInputStream((new Object()).getClass().getResourceAsStream(fileName));
      byte[] data = new byte[dis.available()];
      dis.read(data);
      // the stored bytes are in reverse order
      byte[] img = new byte[data.length];
      for (int i = 0; i < data.length; ++i)
        img[i] = data[data.length - 1 - i];
      is = new ByteArrayInputStream(img);
      image = Image.createImage(is);
      dis.close();
    } catch (IOException e) {
      e.printStackTrace();
    }

    return image;
  }

  /**
   * Left and top edges count as inside, right and bottom do not. With x=10 and w=5, vx 14 is
   * inside and 15 is outside.
   */
  public static boolean contains(int vx, int vy, int x, int y, int w,int h){
    if(vx >= x && vy >= y && vx < x + w && vy < y + h)
      return true;
    else
      return false;
  }

}
