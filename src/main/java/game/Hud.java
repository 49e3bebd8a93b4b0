package game;

import eng.Draw;

import javax.microedition.lcdui.Graphics;

/**
 * 拾取金币时飘起的 "+N"
 */
public class Hud {

  // frames a gain stays up, rising a pixel each
  private static final int LIFE = 20;

  private static int[] amounts = new int[8], xs = new int[8], ys = new int[8], lives = new int[8];

  /** Shows +amount rising from the board point (x, y); the oldest gives way when all are up. */
  public static void showGain(int amount, int x, int y) {
    int slot = 0;
    // Takes the slot with the least life left: a free one (life 0) first, else the gain closest to
    // its end.
    for (int i = 1; i < lives.length; i++) {
      if (lives[i] < lives[slot]) {
        slot = i;
      }
    }
    amounts[slot] = amount;
    xs[slot] = x;
    ys[slot] = y;
    lives[slot] = LIFE;
  }

  public static void update() {
    for (int i = 0; i < lives.length; i++) {
      if (lives[i] > 0) {
        lives[i]--;
        // y drops a pixel per update, so a gain rises 20 px in all.
        ys[i]--;
      }
    }
  }

  public static void draw(Graphics g, int ox, int oy) {
    for (int i = 0; i < lives.length; i++) {
      if (lives[i] > 0) {
        // Anchored at bottom centre, so the text sits just above the point.
        Draw.drawString(g, "+" + amounts[i], xs[i] + ox, ys[i] + oy, Graphics.HCENTER | Graphics.BOTTOM, 0xFFFF00);
      }
    }
  }

  public static void reset() {
    for (int i = 0; i < lives.length; i++) {
      lives[i] = 0;
    }
  }
}
