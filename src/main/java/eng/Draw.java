package eng;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 绘图工具。锚点 0 表示左上角。
 */
public class Draw {

  public static void fillRect(Graphics g, int x, int y, int w, int h, int rgb) {
    g.setColor(rgb);
    g.fillRect(x, y, w, h);
  }

  /** Outlines the w by h rectangle, its right and bottom edges inside it. */
  public static void strokeRect(Graphics g, int x, int y, int w, int h, int rgb) {
    g.setColor(rgb);
    // drawRect covers w + 1 by h + 1 pixels, so 1 is taken off: w 10 spans x to x + 9.
    g.drawRect(x, y, w - 1, h - 1);
  }

  public static void drawImage(Graphics g, Image img, int x, int y, int anchor) {
    // Anchor 0 becomes TOP | LEFT; any other value is passed on as it is.
    g.drawImage(img, x, y, anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
  }

  /** Draws the w by h region at (sx, sy) of img, e.g. one digit of a digit strip. */
  public static void drawRegion(Graphics g, Image img, int sx, int sy, int w, int h, int dx, int dy, int anchor) {
    // Transform 0 draws the region without rotating or mirroring it.
    g.drawRegion(img, sx, sy, w, h, 0, dx, dy, anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
  }

  public static void drawString(Graphics g, String str, int x, int y, int anchor, int rgb) {
    g.setColor(rgb);
    g.drawString(str, x, y, anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
  }

  /**
   * Tiles img over the rectangle from its top left corner; a zero or negative size draws nothing.
   * With clip set the last row and column are cut at the rectangle's edge.
   */
  public static void fillTiled(Graphics g, int x, int y, int w, int h, Image img, boolean clip) {
    if (w <= 0 || h <= 0) {
      return;
    }
    // The caller's clip is saved here and restored at the end, because clipRect only narrows it.
    int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
    if (clip) {
      g.clipRect(x, y, w, h);
    }
    int tw = img.getWidth(), th = img.getHeight();
    // Without clip the last tiles spill over: w 20 with 16 px tiles draws 32 px across.
    for (int ty = y; ty < y + h; ty += th) {
      for (int tx = x; tx < x + w; tx += tw) {
        g.drawImage(img, tx, ty, Graphics.TOP | Graphics.LEFT);
      }
    }
    g.setClip(cx, cy, cw, ch);
  }

  /**
   * Draws img at (x, y); with clip set only the part inside the w by h rectangle shows, as in
   * fillTiled, and a zero or negative size draws nothing.
   */
  public static void drawClippedImage(Graphics g, int x, int y, int w, int h, Image img, boolean clip) {
    if (w <= 0 || h <= 0) {
      return;
    }
    int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
    if (clip) {
      g.clipRect(x, y, w, h);
    }
    g.drawImage(img, x, y, Graphics.TOP | Graphics.LEFT);
    g.setClip(cx, cy, cw, ch);
  }
}
