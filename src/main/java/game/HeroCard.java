/*
 * Draws a 30x17 hero card, the hero's animated sprite and the card's countdown. The constructor
 * loads the sprite and two background images named after the hero type, reads the cooldown length
 * and hit points, and leaves the card idle. Type -1 builds an empty card with no sprite. update()
 * advances the sprite and counts the timer down while the card is active. draw() picks the
 * background and overlay from the state byte.
 */
package game;

import eng.Actor;
import eng.AnimatedSprite;
import eng.Draw;
import eng.ImageLoader;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 英雄卡片。显示英雄图标、冷却状态与精灵动画。
 *
 */
public class HeroCard extends Actor implements Config {

  /**
   * Card state as used here: 1 empty, 2 disabled, 3 active with a running timer, 4 idle. With 6
   * the card draws the full overlay without clipping.
   */
  private byte state;
  private AnimatedSprite sprite;
  private Image activeImage;
  private Image idleImage;
  private byte type;
  private byte category;
  private int maxHp;
  private int timer;
  private int duration;
  private static Image[] icons;

  protected HeroCard() {
  }

  public HeroCard(byte tp) {

    // The two overlay images are static, so the first card builds them and every later card shares
    // them.
    if (icons == null) {
      icons = new Image[2];
      icons[0] = ImageLoader.createImage(30, 17, 0, 40);
      icons[1] = ImageLoader.createImage(30, 17, 0, 70);
    }

    // 加载精灵动画数据
    if (this.sprite == null && tp > -1) {
      this.sprite = new AnimatedSprite(heroNames[tp] + ".bin");
      this.activeImage = ImageLoader.load(heroNames[tp] + "_i.png");
      this.idleImage = ImageLoader.load(heroNames[tp] + "_ia.png");
    }

    this.type = tp;
    this.category = Effect.category(type);

    // An empty card never gets a sprite, so each later use of the sprite checks the type or null
    // first.
    if (type == -1) {
      state = 1;
    } else { // 闲置，等待使用
      state = 4;
      sprite.visible = true;
      duration = computeDuration(type);
      maxHp = Effect.maxHp(type);
    }
  }

  public final byte getType() {
    return type;
  }

  public final void draw(Graphics g, int x, int y) {

    int oldClipLeft = g.getClipX();
    int oldClipTop = g.getClipY();
    int oldClipWidth = g.getClipWidth();
    int oldClipHeight = g.getClipHeight();

    if (state != 6) {
      g.clipRect(x, y, 30, 17);
    }

    if (type != -1) {
      // 背景图片
      if (state == 3) {
        Draw.drawImage(g, activeImage, x, y, 0);
      }
      else {
        Draw.drawImage(g, idleImage, x, y, 0);
      }

      if (state == 3) {
        // The overlay height follows the time left. With a duration of 3000 and 1500 ms left, it
        // is 17*1500/3000 = 8 pixels, and it shrinks to 0 as the timer runs out.
        Draw.drawClippedImage(g, x, y, 30, (17 * timer) / duration, icons[1], true);
      } else if (state == 6) {
        Draw.drawClippedImage(g, x, y, 30, 17, icons[1], true);
      } else if (state == 2) {
        Draw.drawImage(g, icons[0], x, y, 0);
      }

      if (state != 6) {
        HudRenderer.drawNumber(g, getMaxHp(), x + 30, y + 17, 40, (byte) 1);
      }
    }

    // The clip is restored only in the states where it was narrowed above.
    if (state != 6) {
      g.setClip(oldClipLeft, oldClipTop, oldClipWidth, oldClipHeight);
    }

  }

  public final void drawSprite(Graphics g, int x, int y) {
    if (type != -1) {
      // The y argument is not used here; the sprite stands at row 87, 9 pixels right of x.
      sprite.draw(g, x + 9, 87);
    }
  }

  /** Draws the hero standing on (x + 9, y + 17), as drawSprite does. */
  public final void drawPreview(Graphics g, int x, int y) {
    if (type != -1) {
      sprite.draw(g, x + 9, y + 17);
    }
  }

  public final boolean isWide() {
    return Effect.isWide(type);
  }

  /** A disabled card shows the dark overlay. */
  public final void setEnabled(boolean yes) {
    state = (yes ? (byte) 4 : (byte) 2);
  }

  public final int getNameIndex() {
    return Effect.iconOf(type);
  }

  public final int getDescIndex() {
    return Effect.labelOf(type);
  }

  public final boolean isSpecial() {
    return category == 3;
  }

  public final void setIdle(boolean onHand) {
    // 调整状态为闲置
    state = 4;
  }

  public final boolean isActive() {
    return state == 3;
  }

  public final void setActive(boolean yes) {
    state = (yes ? (byte) 3 : (byte) 4);
    // The timer is refilled on both activation and deactivation, so every activation starts from
    // the full duration.
    timer = duration;
  }

  public final void update(long deltaTime) {

    if (sprite != null) {
      sprite.advance(deltaTime);
    }

    if (isActive()) {
      timer = (int) (timer - deltaTime);
      if (timer <= 0) {
        setActive(false);
      }
    }
  }

  private static int computeDuration(byte type) {
    if (GameData.isEasy()) {
      // Easy mode gives a 1 ms cooldown, which the next update with a positive delta ends.
      return 1;
    }

    // 在表中查找英雄
    for (int i = 0; i < heroData.length; i++) {
      if (heroData[i][0] == type) {
        // Column 6 of the matching row counts half-seconds, so 6 gives 3000 ms.
        return heroData[i][6] * 500;
      }
    }

    throw new RuntimeException("Unsupported hero type : " + type);
  }

  public final int getMaxHp() {
    if (GameData.isHard()) {
      return maxHp >> 1; // 困难模式下减半
    }
    return maxHp;
  }

  public final int getPrice() {
    return Effect.price(type);
  }

  public final int getRank() {
    return Effect.rank(type);
  }

}
