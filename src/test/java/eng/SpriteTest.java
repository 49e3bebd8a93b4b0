package eng;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** A sprite file (/h3.bin: sequence 0 two 500 ms steps, sequence 1 four 300 ms steps) played and drawn. */
public class SpriteTest {

  @BeforeClass
  public static void host() {
    Host.start("eng.Host");
  }

  @Test
  public void stepsFramesByTheirDurationsLoopingOrStoppingAtTheEnd() {
    AnimatedSprite s = new AnimatedSprite("/h3.bin");
    assertEquals(2, s.getFrameCount());
    assertFalse(s.advance(400));
    // 400 + 150 = 550 ms passes the 500 ms of step 0, leaving 50 ms over.
    assertTrue(s.advance(150));
    assertEquals(1, s.frameIndex);
    assertFalse(s.advance(449)); // the 50 ms over carried on
    // 50 + 449 + 1 reaches 500. Past the last of two frames, a looping sprite wraps to 0.
    assertTrue(s.advance(1));
    assertEquals(0, s.frameIndex);

    s.looping = false;
    s.setSequence(1);
    assertEquals(4, s.getFrameCount());
    // 4 x 300 ms runs through the whole sequence. Not looping, it stays on the last frame and is
    // marked finished.
    for (int i = 0; i < 4; i++) {
      s.advance(300);
    }
    assertEquals(3, s.frameIndex);
    assertTrue(s.finished);
    // Changing sequence restarts the frame and clears finished.
    s.setSequence(0);
    assertEquals(0, s.frameIndex);
    assertFalse(s.finished);
  }

  @Test
  public void drawsTheCurrentFrameStandingOnThePoint() {
    AnimatedSprite s = new AnimatedSprite("/h3.bin");
    Image im = Image.createImage(208, 208);
    Graphics g = im.getGraphics();
    g.setColor(0);
    g.fillRect(0, 0, 208, 208);
    s.draw(g, 50, 100); // frame 0: 14 x 20 at (-7, -14)
    s.setSequence(1);
    s.frameIndex = 2; // frame 2: 16 x 24 at (-8, -18)
    s.draw(g, 150, 100);
    // The point plus the offset gives the box: (50 - 7, 100 - 14) to (43 + 14, 86 + 20). Splitting
    // the columns at 104 measures each sprite alone.
    assertArrayEquals(new int[] { 43, 86, 57, 106 }, ink(im, 0, 104));
    assertArrayEquals(new int[] { 142, 82, 158, 106 }, ink(im, 104, 208));
  }

  @Test
  public void drawsEachFlipAndTurnOfAPartInItsPlace() throws Exception {
    // /flip.bin: an 8 x 4 frame of three colours, sequence k shows it with part flag k, centred
    AnimatedSprite s = new AnimatedSprite("/flip.bin");
    Image picture = Image.createImage("/flip.png");
    int[] transforms = { 0, 2, 1, 3, 5, 4, 7, 6 }; // the Sprite transform each flag stands for
    // the second round clips above y 106, which a turned part crosses and an unturned one does not
    for (int r = 0; r < 16; r++) {
      // Flags 0..7 run twice, first unclipped, then with the clip top at 106.
      int k = r % 8, top = r < 8 ? 0 : 106;
      Image drawn = Image.createImage(208, 208), expected = Image.createImage(208, 208);
      Graphics dg = drawn.getGraphics(), eg = expected.getGraphics();
      dg.setClip(0, top, 208, 208 - top);
      eg.setClip(0, top, 208, 208 - top);
      s.setSequence(k);
      s.draw(dg, 104, 104);
      // Flags 0..3 keep the 8 x 4 shape and 4..7 turn it to 4 x 8. Either way it is centred on
      // (104, 104).
      int w = k < 4 ? 8 : 4, h = 12 - w;
      eg.drawRegion(picture, 0, 0, 8, 4, transforms[k], 104 - w / 2, 104 - h / 2, Graphics.TOP | Graphics.LEFT);
      int[] a = new int[208 * 208], b = new int[208 * 208];
      drawn.getRGB(a, 0, 208, 0, 0, 208, 208);
      expected.getRGB(b, 0, 208, 0, 0, 208, 208);
      assertArrayEquals("flag " + k + " clip top " + top, b, a);
    }
  }

  /** Bounds { left, top, right, bottom } of the non-black pixels in columns x0..x1. */
  static int[] ink(Image im, int x0, int x1) {
    // The bounds start inverted so the first ink pixel sets them. With no ink, { 208, 208, 0, 0 }
    // comes back.
    int[] px = new int[208 * 208], b = { 208, 208, 0, 0 };
    im.getRGB(px, 0, 208, 0, 0, 208, 208);
    for (int i = 0; i < px.length; i++) {
      int x = i % 208, y = i / 208;
      // Alpha is masked off, so only a colour other than black counts as ink.
      if (x >= x0 && x < x1 && (px[i] & 0xFFFFFF) != 0) {
        b = new int[] { Math.min(b[0], x), Math.min(b[1], y), Math.max(b[2], x + 1), Math.max(b[3], y + 1) };
      }
    }
    return b;
  }
}
