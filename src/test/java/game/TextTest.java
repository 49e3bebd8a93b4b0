/*
 * Loads the HUD digit images and the font once, then draws into one shared 208 x 208 image,
 * clearing it to black before each drawing. Each check locates the non-black pixels and compares
 * their bounds or every pixel with what the anchor, row wrapping or typed-out character count
 * should give.
 */
package game;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import eng.Host;
import ui.Icons;

/** Numbers from the digit strips, and text cut into rows and typed out. */
public class TextTest {

  /**
   * Shared by every test; each one clears it before drawing.
   */
  static Image im;
  static Graphics g;

  @BeforeClass
  public static void load() {
    Host.start("eng.Host");
    HudRenderer.loadImages();
    Icons.loadFont("/font.fmd");
    im = Image.createImage(208, 208);
    g = im.getGraphics();
  }

  @Test
  public void placesANumberByItsAnchor() {
    // 123 gives an 18 x 9 box; RIGHT moves its left edge to 100 - 18 = 82, HCENTER|VCENTER to (91,
    // 96) since 9 / 2 is 4, and BOTTOM its top to 91.
    int[][] cases = { // anchor, then the 18 x 9 box of 123 drawn at (100, 100)
      { 0, 100, 100 }, { Graphics.RIGHT | Graphics.TOP, 82, 100 },
      { Graphics.HCENTER | Graphics.VCENTER, 91, 96 }, { Graphics.BOTTOM, 100, 91 } };
    for (int i = 0; i < cases.length; i++) {
      clear();
      HudRenderer.drawNumber(g, 123, 100, 100, cases[i][0], (byte) 0);
      int[] b = ink(0, 208);
      assertTrue("case " + i, b[0] >= cases[i][1] && b[1] >= cases[i][2]
          && b[2] <= cases[i][1] + 18 && b[3] <= cases[i][2] + 9 && b[2] > b[0]);
    }
    // the lowest digit rightmost: 123 is 1, 2 and 3 side by side
    clear();
    HudRenderer.drawNumber(g, 123, 100, 100, 0, (byte) 0);
    int[] whole = pixels();
    clear();
    // Single digits at x 100, 106 and 112 must give the same pixels, so each digit is 6 px wide.
    for (int d = 1; d <= 3; d++) {
      HudRenderer.drawNumber(g, d, 94 + 6 * d, 100, 0, (byte) 0);
    }
    assertArrayEquals(whole, pixels());
  }

  @Test
  public void wrapsTextIntoFullRowsNoWiderThanTheWidth() {
    // wrapLines returns the row count, then a from and to index for each row, so its length is 1 +
    // 2 * count and the last to is t.length.
    short[] t = Icons.getItemList(1), r = Icons.wrapLines(t, 158);
    assertEquals(1 + 2 * r[0], r.length);
    assertTrue(r[0] > 3);
    assertEquals(t.length, r[2 * r[0]]);
    for (int i = 0; i < r[0]; i++) {
      int from = r[1 + 2 * i], to = r[2 + 2 * i];
      // Each row starts where the one before ended, fits in 158, and, except for the last, would
      // overflow with one more character.
      assertEquals(i == 0 ? 0 : r[2 * i], from);
      assertTrue(from < to && Icons.textWidth(t, from, to) <= 158);
      assertTrue(to == t.length ? i == r[0] - 1 : Icons.textWidth(t, from, to + 1) > 158);
    }
  }

  @Test
  public void typesOutOnlyTheFirstCharsOfTheStory() {
    short[] t = Icons.getItemList(29), r = Icons.wrapLines(t, 142);
    // rowEnd is where the first row ends and next is where the second starts.
    int rowEnd = r[2], next = r[3];
    assertTrue(r[0] > 1);
    clear();
    // Typing rowEnd characters fills only the first row at y 50..70; the second row's band, y
    // 70..90, stays black, so its right bound is 0.
    HudRenderer.drawTextListByIndex(g, 30, 50, 142, rowEnd, 0, 29);
    int[] b0 = ink(50, 70), b1 = ink(70, 90);
    assertTrue(b0[2] > b0[0] && b0[2] <= 30 + Icons.textWidth(t, 0, rowEnd) && b1[2] == 0);
    clear();
    // With next + 1 characters the second row shows one character, no wider than that character's
    // width; with all of them it runs past that width.
    HudRenderer.drawTextListByIndex(g, 30, 50, 142, next + 1, 0, 29);
    b1 = ink(70, 90);
    assertTrue(b1[0] >= 30 && b1[2] > b1[0] && b1[2] <= 30 + Icons.textWidth(t, next, next + 1));
    clear();
    HudRenderer.drawTextListByIndex(g, 30, 50, 142, t.length, 0, 29);
    b1 = ink(70, 90);
    assertTrue(b1[2] > 30 + Icons.textWidth(t, next, next + 1));
  }

  static void clear() {
    g.setColor(0);
    g.fillRect(0, 0, 208, 208);
  }

  static int[] pixels() {
    int[] px = new int[208 * 208];
    im.getRGB(px, 0, 208, 0, 0, 208, 208);
    return px;
  }

  /** Bounds { left, top, right, bottom } of the non-black pixels in rows y0..y1; right 0 if none. */
  static int[] ink(int y0, int y1) {
    int[] px = pixels(), b = { 208, 208, 0, 0 };
    // Starts at index y0 * 208, so whole rows y0 to y1 - 1 are scanned across all 208 columns.
    for (int i = y0 * 208; i < y1 * 208; i++) {
      int x = i % 208, y = i / 208;
      if ((px[i] & 0xFFFFFF) != 0) {
        b = new int[] { Math.min(b[0], x), Math.min(b[1], y), Math.max(b[2], x + 1), Math.max(b[3], y + 1) };
      }
    }
    return b;
  }
}
