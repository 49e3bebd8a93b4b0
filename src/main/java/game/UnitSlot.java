package game;

import eng.Actor;

/** 战场上的部队格位，持有一个单位 **/
public class UnitSlot extends Actor implements Config {

  Effect unit;
  int[] slots = new int[4];
  boolean secondCell;
  int[] hitRect = new int[4];

  public UnitSlot(BattleScreen screen, int x, int y) {

    this.x = x;
    this.y = y;
    width = 19;
    height = 32;
  }

  public final void setUnit(Effect unit) {
    this.unit = unit;
    // Assigning any unit, including null, clears secondCell.
    secondCell = false;
  }

  public final void sendKey(short keyCode) {
    if (unit != null) {
      unit.sendKey(keyCode);
    }
  }

  public final boolean canAct() {
    if (unit != null) {
      // A unit in state 3 may still move but not act; state 5 or locked blocks both.
      if (unit.state == 3 || unit.state == 5 || unit.locked) {
        return false;
      }
      return true;
    } else {
      return false;
    }
  }

  public final boolean canMove() {
    if (unit != null) {
      if (unit.state == 5 || unit.locked) {
        return false;
      }
      return true;
    } else {
      return false;
    }
  }

  /** Every hero stops creeps but those lying on the ground (category 1). */
  public final boolean isBlocking() {
    return unit != null && Effect.category(unit.type) != 1;
  }

  /** Wears the unit down by value; the second cell of a wide unit leaves it to the first. */
  public final void applyEffect(short value) {
    if (unit != null && !secondCell) {
      unit.value -= value;
      if (unit.value <= 0) {
        unit.removeRequested = true;
      }
    }
  }

  public final boolean hasUnit() {
    return unit != null;
  }
}
