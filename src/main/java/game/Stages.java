package game;

import java.util.Random;

import eng.AnimatedSprite;

/**
 * 关卡数据：关卡名、关卡信息与每关的敌人波次
 */
public class Stages implements Config {

  public static String[] names = new String[levelCount];

  /** { world, creep count, hero type unlocked by winning or -1, coin reward, starting budget / 100 } */
  public static short[][] levelInfo = new short[levelCount][];

  // the level that unlocks each hero after the first, in heroData order
  private static final int[] unlockLevels = { 0, 1, 2, 4, 7, 11, 15, 20 };

  static {
    for (int i = 0; i < levelCount; i++) {
      // Names run from 1-1 to 4-10: index 13 gives 2-4.
      names[i] = (i / 10 + 1) + "-" + (i % 10 + 1);
      int hero = -1;
      for (int h = 0; h < unlockLevels.length; h++) {
        if (unlockLevels[h] == i) {
          // unlockLevels[h] gives heroData row h + 1, so row 0 is owned from the start: level 4
          // unlocks row 3.
          hero = heroData[h + 1][0];
        }
      }
      // Creeps 5 + level; coins (world + 1) * 100 + level * 10, so level 12 gives 420; budget 300
      // on the first two levels, then 200.
      levelInfo[i] = new short[] { (short) (i / 10), (short) (5 + i), (short) hero,
          (short) ((i / 10 + 1) * 100 + i * 10), (short) (i < 2 ? 3 : 2) };
    }
  }

  /**
   * Rows { start, creep type, row } sorted by start; a row spawns once progress passes start *
   * 100, and progress grows 2 per ms, so 20 is a second. The last level of each world ends with
   * the boss.
   */
  public static short[][] levelWaves(int level) {
    int count = levelInfo[level][1];
    boolean boss = level % 10 == 9;
    // Seeded from the level, so a level gets the same waves on every play.
    Random rnd = new Random(level * 7919 + 17);
    short[][] waves = new short[count + (boss ? 1 : 0)][];
    // The gap shrinks 2 per level: 160 at level 0, 82 at level 39.
    int gap = 160 - 2 * level;
    for (int i = 0; i < count; i++) {
      // Level 0 uses lane 2 only, level 1 lanes 1 to 3, and later levels all four.
      int row = level == 0 ? 2 : level == 1 ? 1 + next(rnd, 3) : next(rnd, 4);
      waves[i] = new short[] { (short) (200 + i * gap + next(rnd, gap / 2)), pickCreep(rnd, level), (short) row };
    }
    if (boss) {
      // The boss comes one gap after the last regular start, in lane 1 or 2.
      waves[count] = new short[] { (short) (200 + count * gap), 12, (short) (1 + next(rnd, 2)) };
    }
    return waves;
  }

  /** Endless stage n: more creeps, closer together, and a boss every fifth stage. */
  public static short[][] endlessWaves(int stage) {
    // 10 + 3n creeps, capped at 60 from stage 17 on.
    int count = 10 + 3 * stage;
    if (count > 60) {
      count = 60;
    }
    // 120 - 5n, floored at 40 from stage 16 on.
    int gap = 120 - 5 * stage;
    if (gap < 40) {
      gap = 40;
    }
    // Creeps are picked as at level 3n, but never past the last level.
    int level = stage * 3 > levelCount - 1 ? levelCount - 1 : stage * 3;
    // A boss on stages 4, 9, 14 and so on.
    boolean boss = stage % 5 == 4;
    Random rnd = new Random(stage * 104729 + 3);
    short[][] waves = new short[count + (boss ? 1 : 0)][];
    for (int i = 0; i < count; i++) {
      waves[i] = new short[] { (short) (100 + i * gap + next(rnd, gap / 2)), pickCreep(rnd, level), (short) next(rnd, 4) };
    }
    if (boss) {
      waves[count] = new short[] { (short) (100 + count * gap), 12, (short) (1 + next(rnd, 2)) };
    }
    return waves;
  }

  /**
   * Loads the sprite data that the level's fight needs and the lane preview has not: the imps its
   * boss calls, the missiles and the blast, so that their first use does not stall the game.
   */
  public static void loadLevel(int level) {
    if (level % 10 == 9) {
      new AnimatedSprite("/c9.bin");
    }
    for (int kind = 0; kind < 3; kind++) {
      new AnimatedSprite("/m" + kind + ".bin");
    }
    new AnimatedSprite("/fx5.bin");
  }

  // a creep type that has appeared by the level
  private static short pickCreep(Random rnd, int level) {
    int count = 0;
    for (int j = 0; j < creepData.length; j++) {
      // Types with first level 99 (imp and boss) never come from here, since levels stop at 39.
      if (creepData[j][6] <= level) {
        count++;
      }
    }
    int pick = next(rnd, count);
    for (int j = 0; j < creepData.length; j++) {
      if (creepData[j][6] <= level && pick-- == 0) {
        return creepData[j][0];
      }
    }
    return creepData[0][0];
  }

  private static int next(Random rnd, int n) {
    // The sign bit is cleared so the remainder is never negative.
    return (rnd.nextInt() & 0x7FFFFFFF) % n;
  }
}
