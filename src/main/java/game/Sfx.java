/*
 * Runs one-shot board effects in eight static slots: play fills the first free one, update
 * advances each and frees it once finished, drawEffects shifts positions by the view offset, and
 * reset empties all.
 */
package game;

import eng.AnimatedSprite;

import javax.microedition.lcdui.Graphics;

/**
 * 战场上的特效，播放一遍后消失。5 为爆炸。
 */
public class Sfx {

  private static AnimatedSprite[] sprites = new AnimatedSprite[8];
  private static int[] xs = new int[8], ys = new int[8];

  /** Plays effect id at the board point (x, y); with all slots busy it is not shown. */
  public static void play(int id, int x, int y) {
    for (int i = 0; i < sprites.length; i++) {
      // A null entry marks a free slot.
      if (sprites[i] == null) {
        sprites[i] = new AnimatedSprite("/fx" + id + ".bin");
        // Without looping the sprite can reach finished, which update uses to free the slot.
        sprites[i].looping = false;
        xs[i] = x;
        ys[i] = y;
        return;
      }
    }
  }

  public static void update(long ms) {
    for (int i = 0; i < sprites.length; i++) {
      if (sprites[i] != null) {
        sprites[i].advance(ms);
        if (sprites[i].finished) {
          sprites[i] = null;
        }
      }
    }
  }

  public static void drawEffects(Graphics g, int ox, int oy) {
    for (int i = 0; i < sprites.length; i++) {
      if (sprites[i] != null) {
        sprites[i].draw(g, xs[i] + ox, ys[i] + oy);
      }
    }
  }

  public static void reset() {
    for (int i = 0; i < sprites.length; i++) {
      sprites[i] = null;
    }
  }
}
