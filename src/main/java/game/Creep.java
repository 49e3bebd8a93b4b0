package game;

import eng.Actor;
import eng.AnimatedSprite;

import javax.microedition.lcdui.Graphics;

/**
 * 敌人。从右向左行走，遇到阻挡的英雄就停下来啃食，直到英雄被吃掉。
 * 精灵序列 0 行走，1 啃食，2 死亡。速度为 0 的敌人(图鉴与关卡预览)只播放动画。
 */
public class Creep extends Actor implements Config {

  BattleScreen owner;
  byte type;
  int row;
  /** px per 10 s */
  int speed;
  boolean dead;

  AnimatedSprite sprite;
  private short[] data;
  private int strength;
  private int walked, eatTime, slowTime, actTime;
  private boolean jumped;
  private int[] bounds = new int[4];
  private int[] hitBox = new int[4];

  public Creep(BattleScreen owner, byte type, int row, int col) {
    this.owner = owner;
    this.type = type;
    this.row = row;
    // No break, so the last matching row wins; a type missing from creepData leaves data null and
    // the next line throws.
    for (int j = 0; j < creepData.length; j++) {
      if (creepData[j][0] == type) {
        data = creepData[j];
      }
    }
    strength = data[2];
    speed = data[3];
    sprite = new AnimatedSprite("/c" + type + ".bin");
    setState(0, true);
  }

  public void update(long ms) {
    sprite.advance(ms);
    if (dead) {
      // the death plays out before the creep leaves the board
      if (sprite.finished) {
        owner.dropCoins(x, y);
        owner.removeCreep(this);
      }
      return;
    }
    // Preview creeps only animate.
    if (speed == 0) {
      return;
    }
    if (sprite.finished) {
      setState(0, true);
    }
    // flying creeps (special 4) pass over the heroes
    UnitSlot slot = data[5] == 4 ? null : owner.findSlotHit(this, row);
    if (slot != null) {
      meet(slot, ms);
      return;
    }
    // Nothing in the way any more, so a creep that was eating goes back to walking.
    if (sprite.sequenceIndex == 1) {
      setState(0, true);
    }
    // actTime only counts while walking, because a creep that meets a hero returns first.
    if (data[5] == 2 && (actTime += (int) ms) >= 10000) {
      // the summoner calls a soldier into its lane
      actTime = 0;
      owner.spawnCreep((byte) creepData[0][0], row, 0);
    }
    if (slowTime > 0) {
      slowTime -= ms;
    }
    // walked keeps the sub-pixel rest: speed 60 at 50 ms adds 3000, one pixel every 3.3 frames or
    // so; a slowed creep moves at half speed.
    walked += (slowTime > 0 ? speed >> 1 : speed) * ms;
    x -= walked / 10000;
    walked %= 10000;
  }

  // a blocking hero stands in the way
  private void meet(UnitSlot slot, long ms) {
    if (data[5] == 1 && !jumped) {
      // the jumper leaves for a neighbouring lane, once
      jumped = true;
      // Row 0 jumps to row 1; every other row jumps to the row above.
      int to = row > 0 ? row - 1 : row + 1;
      owner.moveCreep(this, to);
      y = BattleScreen.rowToY(to);
      return;
    }
    if (data[5] == 3) {
      // the bomber blows up, hurting the heroes around the one it met
      owner.applyToArea(row, BattleScreen.colOf(slot.x), (short) 60);
      // The bomber takes its own full strength, so it always dies after the blast.
      takeDamage(strength, (byte) 0);
      return;
    }
    if (sprite.sequenceIndex != 1) {
      setState(1, true);
    }
    // A bite lands per full second of eating; the rest carries over to the next one.
    eatTime += ms;
    if (eatTime >= 1000) {
      eatTime -= 1000;
      Effect unit = slot.unit;
      unit.value -= data[4];
      if (unit.value <= 0) {
        owner.removeEffect(unit);
      }
    }
  }

  public final void draw(Graphics g, int offsetX, int offsetY) {
    sprite.draw(g, x + offsetX, y + offsetY);
  }

  public final boolean isTargetable() {
    return !dead;
  }

  /** { x, y, width, height } in board coordinates */
  public final int[] getBounds() {
    // A 12 by 32 box: x is its centre and y lies 21 px below its top.
    bounds[0] = x - 6;
    bounds[1] = y - 21;
    bounds[2] = 12;
    bounds[3] = 32;
    return bounds;
  }

  /** the front edge, that meets the heroes */
  public final int[] getHitBox() {
    // Only the leftmost 4 px, the side that faces the heroes while walking left.
    hitBox[0] = x - 6;
    hitBox[1] = y - 21;
    hitBox[2] = 4;
    hitBox[3] = 32;
    return hitBox;
  }

  /** Kind 1 slows the creep for three seconds. */
  public final void takeDamage(int damage, byte kind) {
    // Hits after death are ignored, so the death sequence is not restarted.
    if (dead) {
      return;
    }
    strength -= damage;
    if (kind == 1) {
      // A new ice hit resets the slow to 3 s; it does not add to what is left.
      slowTime = 3000;
    }
    if (strength <= 0) {
      dead = true;
      setState(2, false);
    }
  }

  public final void setState(int sequence, boolean looping) {
    sprite.setSequence(sequence);
    // Restarts from frame 0 even when the sequence is already playing.
    sprite.frameIndex = 0;
    sprite.finished = false;
    sprite.looping = looping;
  }

  /** description text offset, from id 52 */
  public final int getInfoIndex() {
    // Name and description texts come in pairs, so the description follows the name.
    return data[1] + 1;
  }
}
