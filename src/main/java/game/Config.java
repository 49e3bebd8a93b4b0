package game;

/**
 * 游戏数据表
 */
public interface Config {

  /** 40 levels in four worlds of ten */
  int levelCount = 40;

  /** sprite and picture base of each hero type */
  String[] heroNames = { "/h0", "/h1", "/h2", "/h3", "/h4", "/h5", "/h6", "/h7", "/h8" };

  /**
   * One row per hero in unlock order: { type, category (1 lies on the ground, 3 special), cost,
   * behavior, missile kind, strength, card cool-down in 500 ms, action time in 100 ms, price,
   * rank, wide }
   */
  short[][] heroData = {
    { 0, 0, 100, 1, 0, 30, 4, 15, 100, 1, 0 },  // 弓箭手
    { 1, 2, 50, 9, 0, 30, 4, 80, 50, 1, 0 },    // 矿工
    { 2, 0, 50, 0, 0, 120, 16, 0, 50, 1, 0 },   // 木栅
    { 3, 3, 150, 6, 2, 60, 20, 0, 150, 2, 0 },  // 火药桶
    { 4, 0, 175, 1, 1, 30, 6, 15, 175, 2, 0 },  // 冰法师
    { 5, 1, 25, 5, 0, 100, 12, 0, 25, 2, 0 },   // 地刺
    { 6, 0, 200, 4, 2, 40, 6, 30, 200, 3, 0 },  // 投石手
    { 7, 0, 300, 1, 2, 80, 10, 10, 300, 3, 1 }, // 弩车
    { 8, 0, 250, 1, 2, 40, 8, 20, 250, 3, 0 },  // 重弩手
  };

  /**
   * One row per creep: { type, name text offset, strength, speed in px per 10 s, bite per second,
   * special (1 jumps lanes, 2 summons, 3 blows up, 4 flies), first level in the waves }
   */
  short[][] creepData = {
    { 1, 0, 90, 60, 10, 0, 0 },       // 小兵
    { 2, 2, 70, 120, 8, 0, 3 },       // 斥候
    { 3, 4, 250, 50, 10, 0, 5 },      // 盾兵
    { 4, 6, 500, 40, 25, 0, 12 },     // 巨汉
    { 5, 8, 120, 80, 10, 1, 8 },      // 跳跃者
    { 6, 10, 150, 50, 10, 2, 15 },    // 召唤师
    { 7, 12, 90, 70, 0, 3, 18 },      // 自爆兵
    { 8, 14, 400, 50, 12, 0, 22 },    // 铁甲兵
    { 9, 16, 60, 90, 5, 0, 99 },      // 小鬼，只由魔王召唤
    { 10, 18, 200, 140, 15, 0, 25 },  // 骑兵
    { 11, 20, 900, 30, 40, 0, 30 },   // 攻城车
    { 12, 22, 3000, 30, 50, 0, 99 },  // 魔王，每个世界的最后一关
    { 13, 24, 80, 100, 0, 4, 10 },    // 幽灵
  };
}
