package eng;

import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Image;

/**
 * 图片加载与几个常用的计算
 */
public class ImageLoader {

  private static Random random = new Random();

  // the stand-in given for a picture that cannot be read
  private static int missingWidth = 1, missingHeight = 1, missingColor = 0, missingAlpha = 0;

  /** Loads a picture from the resource root; the name may come with or without a leading "/". */
  public static Image load(String name) {
    try {
      // Resource names are taken from the JAR root, so a missing "/" is added.
      return Image.createImage(name.startsWith("/") ? name : "/" + name);
    } catch (IOException e) {
      System.out.println("ImageLoader: cannot read " + name);
      // Callers always get an image; by default it is 1 by 1 and fully transparent.
      return createImage(missingWidth, missingHeight, missingColor, missingAlpha);
    }
  }

  /** Sets the stand-in image that later loads give for a picture they cannot read. */
  public static void configure(int w, int h, int rgb, int alphaPercent) {
    missingWidth = w;
    missingHeight = h;
    missingColor = rgb;
    missingAlpha = alphaPercent;
  }

  /** A w by h image of one colour, alphaPercent opaque. */
  public static Image createImage(int w, int h, int rgb, int alphaPercent) {
    int[] argb = new int[w * h];
    // Percent to alpha byte: 50 gives 127, 100 gives 255.
    int pixel = ((alphaPercent * 255 / 100) << 24) | (rgb & 0xFFFFFF);
    for (int i = 0; i < argb.length; i++) {
      argb[i] = pixel;
    }
    return Image.createRGBImage(argb, w, h, true);
  }

  /** 0 to n - 1 */
  public static int random(int n) {
    // Clearing the sign bit keeps the remainder from being negative; n must be above 0.
    return (random.nextInt() & 0x7FFFFFFF) % n;
  }

  /** Rectangles as { x, y, width, height }. */
  public static boolean overlaps(int[] a, int[] b) {
    return overlaps(a[0], a[1], a[2], a[3], b[0], b[1], b[2], b[3]);
  }

  public static boolean overlaps(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
    // Rectangles that only touch do not overlap: x1 0, w1 10 and x2 10 give false.
    return x1 < x2 + w2 && x2 < x1 + w1 && y1 < y2 + h2 && y2 < y1 + h1;
  }
}
