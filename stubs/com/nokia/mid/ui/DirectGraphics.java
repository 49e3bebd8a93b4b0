/*
 * Stand-in for the Nokia UI API's DirectGraphics, which no package registry serves. Only the
 * members the game calls: the flip and rotation constants (a manipulation is a flag plus a
 * rotation, so their sums decode) and drawImage, which does the transformed draw with MIDP 2.0's
 * Graphics.drawRegion.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectGraphics {

  /** Rotations are counter-clockwise and applied before the flip. */
  public static final int ROTATE_90 = 1;
  /**
   * Nokia's own API gives these constants 90, 180, 270 and FLIP_HORIZONTAL 8192.
   */
  public static final int ROTATE_180 = 2;
  public static final int ROTATE_270 = 3;
  public static final int FLIP_HORIZONTAL = 8;

  // Sprite transform for each rotation, without and with the horizontal flip
  private static final int[] PLAIN = {
    Sprite.TRANS_NONE, Sprite.TRANS_ROT270, Sprite.TRANS_ROT180, Sprite.TRANS_ROT90
  };
  private static final int[] FLIPPED = {
    Sprite.TRANS_MIRROR, Sprite.TRANS_MIRROR_ROT90, Sprite.TRANS_MIRROR_ROT180, Sprite.TRANS_MIRROR_ROT270
  };

  private Graphics g;

  DirectGraphics(Graphics g) {
    this.g = g;
  }

  /**
   * Draws the whole image turned by the manipulation, anchored as Graphics.drawImage does; anchor
   * 0 is the top left corner.
   */
  public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
    int rotation = manipulation & 3;
    int transform = (manipulation & FLIP_HORIZONTAL) != 0 ? FLIPPED[rotation] : PLAIN[rotation];
    g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y,
        anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
  }
}
