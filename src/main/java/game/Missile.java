package game;

import eng.AnimatedSprite;

import javax.microedition.lcdui.Graphics;

/**
 * 飞行道具，取自一个固定大小的池。种类 0 箭，1 冰弹(减速)，2 重击。
 */
public class Missile {

  private static final int[] damages = { 20, 15, 60 };

  // px per second
  private static final int SPEED = 150;

  private static Missile[] pool = new Missile[40];

  int x;
  private int y, startX, targetX, moved;
  private byte kind;
  private boolean used, lob;
  private AnimatedSprite sprite;
  private int[] bounds = new int[4];

  /** A free missile of the pool flying right from (x, y), or null when all are in flight. */
  public static Missile create(BattleScreen screen, Effect source, byte kind, int x, int y, int targetX) {
    for (int i = 0; i < pool.length; i++) {
      // Missiles are made on first need and then reused; at most 40 fly at once.
      if (pool[i] == null) {
        pool[i] = new Missile();
      }
      Missile m = pool[i];
      if (!m.used) {
        m.used = true;
        m.kind = kind;
        m.x = m.startX = x;
        m.y = y;
        m.targetX = targetX;
        m.moved = 0;
        // a hero that winds up (behavior 4) throws in an arc that comes down at the target
        m.lob = source.behavior == 4;
        m.sprite = new AnimatedSprite("/m" + kind + ".bin");
        return m;
      }
    }
    return null;
  }

  /** Every missile of the pool is free again. */
  public static void reset() {
    for (int i = 0; i < pool.length; i++) {
      if (pool[i] != null) {
        pool[i].used = false;
      }
    }
  }

  public final void update(long ms) {
    sprite.advance(ms);
    // Sub-pixel motion: at 150 px/s a 50 ms frame adds 7500, so 7 px now and 500 kept.
    moved += SPEED * ms;
    x += moved / 1000;
    moved %= 1000;
  }

  public final void draw(Graphics g, int ox, int oy) {
    int lift = 0;
    int span = targetX - startX;
    // Without a positive span, or once past the target, the missile flies flat.
    if (lob && span > 0 && x < targetX) {
      // A parabola that is 0 at both ends and peaks at span / 4 halfway: a span of 100 lifts 25 px
      // at 50.
      lift = (x - startX) * (targetX - x) / span;
    }
    sprite.draw(g, x + ox, y + oy - lift);
  }

  public final int[] getBounds() {
    bounds[0] = x - 3;
    bounds[1] = y - 2;
    bounds[2] = 6;
    bounds[3] = 4;
    return bounds;
  }

  public final void hit(Creep creep) {
    // The kind is also the damage type, so an ice missile (1) slows the creep as well.
    creep.takeDamage(damages[kind], kind);
  }

  public final void release() {
    used = false;
  }
}
