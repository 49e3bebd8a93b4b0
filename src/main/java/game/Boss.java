/*
 * Creep that summons minions beside itself every eight seconds.
 */
package game;

/**
 * 魔王：每隔一段时间在身边召唤小鬼
 */
public class Boss extends Creep {

  private int callTime;

  public Boss(BattleScreen owner, byte type, int row, int col) {
    super(owner, type, row, col);
  }

  public void update(long ms) {
    super.update(ms);
    // Preview bosses (speed 0) never summon; any overshoot past 8000 is dropped.
    if (!dead && speed > 0 && (callTime += (int) ms) >= 8000) {
      callTime = 0;
      owner.spawnMinions(row, x);
    }
  }
}
