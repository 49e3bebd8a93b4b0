package game;

import eng.Actor;
import eng.AnimatedSprite;

/**
 * 战场上的英雄。行为由 BattleScreen.updateBattle 读取：1 射手，4 攻击结束时射出一发，
 * 5 敌人踩到时十字突刺，6 3×3 爆炸，9 产出资源，其他值只站着阻挡。
 * 精灵序列 0 闲置，1 攻击。
 */
public class Effect extends Actor implements Config {

  BattleScreen owner;
  int row, col;
  byte type;
  int behavior;
  /** ms between actions: a shooter's reload, a miner's yield period */
  int duration;
  int elapsed, timer;
  Creep target;
  byte damageType;
  /** strength that creeps eat away; the spikes' strike */
  short value;
  AnimatedSprite sprite;
  boolean removeRequested;
  int state;
  boolean locked;

  public Effect(BattleScreen owner, UnitSlot slot, byte type, int row, int col, int x, int y) {
    this.owner = owner;
    this.type = type;
    this.row = row;
    this.col = col;
    setPos(x, y);
    short[] data = data(type);
    behavior = data[3];
    damageType = (byte) data[4];
    value = data[5];
    // Stored in 100 ms units: 15 gives 1500 ms.
    duration = data[7] * 100;
    sprite = new AnimatedSprite(heroNames[type] + ".bin");
    setState(0, true);
  }

  public final boolean isWide() {
    return isWide(type);
  }

  /** Plays the sprite sequence from its start and restarts the action time. */
  public final void setState(int sequence, boolean looping) {
    sprite.setSequence(sequence);
    sprite.frameIndex = 0;
    sprite.finished = false;
    sprite.looping = looping;
    state = sequence;
    // Any new sequence also restarts the action timer.
    elapsed = 0;
  }

  /** Strikes with v of its strength; a unit whose strength is spent is removed. */
  public final void trigger(short v) {
    setState(1, false);
    // A unit whose strength drops to 0 or below is only flagged here; the removal itself happens
    // elsewhere.
    value -= v;
    if (value <= 0) {
      removeRequested = true;
    }
  }

  /** Units act by themselves and take no keys. */
  public final void sendKey(short keyCode) {
  }

  static boolean isWide(byte type) {
    return data(type)[10] != 0;
  }

  public static byte category(byte type) {
    return (byte) data(type)[1];
  }

  /** the card's cost */
  public static int maxHp(byte type) {
    // Returns the cost column of heroData, not a strength.
    return data(type)[2];
  }

  public static int price(byte type) {
    return data(type)[8];
  }

  public static int rank(byte type) {
    return data(type)[9];
  }

  /** name text offset, from id 34 */
  public static int iconOf(byte type) {
    // Name and description take turns by type: type 3 has name 6 and description 7.
    return type * 2;
  }

  /** description text offset, from id 34 */
  public static int labelOf(byte type) {
    return type * 2 + 1;
  }

  // the heroData row of the type; an empty card (type -1) reads zeros
  private static short[] data(byte type) {
    for (int i = 0; i < heroData.length; i++) {
      if (heroData[i][0] == type) {
        return heroData[i];
      }
    }
    // A fresh row each time, so an unknown type costs 0, is not wide and has rank 0.
    return new short[heroData[0].length];
  }
}
