/*
 * Tests battles through Play, which steps the GameScreen in 50 ms frames and feeds key presses,
 * while the helpers reach into BattleScreen's private fields and methods by reflection to read the
 * board, set the budget, place units and add creeps directly. Each test builds its battle through
 * the menu with battle(), which moves nextWaveIndex to the end of waveData, so the tests expect no
 * creeps but the ones they add. Because fields and methods are found by name at run time, renaming
 * boardCells, budget, placeUnit or addCreep breaks these tests only when they run. GameData is
 * static and outlives each test, so any test that changes it resets it.
 */
package game;

import static org.junit.Assert.*;

import java.lang.reflect.Method;

import org.junit.Test;

/** Battles as the player meets them: placing heroes, their behaviours, creeps, winning and losing. */
public class BattleTest {

  /**
   * State codes as GameScreen.getState reports them: CHOOSE is where NUM5 picks a hero card, PLACE
   * is where the arrow keys move over the board, RESULT follows a win, LOST follows a loss and
   * INTRO opens a battle.
   */
  static final short CHOOSE = 274, PLACE = 275, RESULT = 276, LOST = 277, INTRO = 282;

  /**
   * JUnit makes a new instance per test, so each test gets its own Play and GameScreen.
   */
  final Play p = new Play();

  /**
   * The board is indexed [row][col]; a unit two cells wide appears in both of its cells, and the
   * right one has secondCell set.
   */
  static UnitSlot cell(BattleScreen b, int row, int col) {
    return ((UnitSlot[][]) Play.get(b, "boardCells"))[row][col];
  }

  static int budget(BattleScreen b) {
    return ((Integer) Play.get(b, "budget")).intValue();
  }

  /**
   * getDeclaredMethod matches the exact parameter types, so primitive parameters need int.class or
   * byte.class with boxed arguments; it finds only methods declared on BattleScreen itself.
   */
  static Object call(BattleScreen b, String name, Class[] types, Object[] args) throws Exception {
    Method m = BattleScreen.class.getDeclaredMethod(name, types);
    m.setAccessible(true);
    return m.invoke(b, args);
  }

  /**
   * Calls placeUnit directly, skipping card choice, cursor and confirmation, and returns whatever
   * Effect then stands in the cell.
   */
  static Effect place(BattleScreen b, int row, int col, int type) throws Exception {
    call(b, "placeUnit", new Class[] { int.class, int.class, byte.class },
        new Object[] { new Integer(row), new Integer(col), new Byte((byte) type) });
    return cell(b, row, col).unit;
  }

  /** A grunt in the row at board x, added as waves add them. */
  static Creep creep(BattleScreen b, int type, int row, int x) throws Exception {
    // Type 12 is built as a Boss and every other type as a plain Creep; setPos puts it at board x
    // on its row's y before addCreep files it under that row.
    Creep c = type == 12 ? new Boss(b, (byte) type, row, 9) : new Creep(b, (byte) type, row, 9);
    c.setPos(x, BattleScreen.rowToY(row));
    call(b, "addCreep", new Class[] { int.class, Creep.class }, new Object[] { new Integer(row), c });
    return c;
  }

  /** A battle of level 5 with all heroes and no waves left to come. */
  BattleScreen battle(int level) {
    // The level comes from the argument and heroCount is 9 for every battle built here.
    BattleScreen b = p.toBattle(level, 9);
    Play.set(b, "nextWaveIndex", new Integer(((short[][]) Play.get(b, "waveData")).length));
    return b;
  }

  static int strength(Creep c) {
    return ((Integer) Play.get(c, "strength")).intValue();
  }

  static int live(BattleScreen b) {
    return ((Integer) Play.get(b, "livePending")).intValue();
  }

  /**
   * Budget, cooldown and replacement through keys only; the cursor starts at row 2 column 0, so
   * two RIGHT presses reach cell (2, 2).
   */
  @Test
  public void placingTakesBudgetAndCooldownAndAsksBeforeReplacing() {
    BattleScreen b = battle(5);
    assertEquals(CHOOSE, p.state());
    // 50 is below the archer's cost, so NUM5 leaves the state at CHOOSE and shows a flash text
    // instead.
    Play.set(b, "budget", new Integer(50));
    p.key(Play.NUM5); // the archer costs 100
    assertEquals(CHOOSE, p.state());
    assertEquals(new Integer(94), Play.get(b, "flashText"));

    Play.set(b, "budget", new Integer(1000));
    p.key(Play.NUM5);
    assertEquals(PLACE, p.state());
    p.key(Play.RIGHT);
    p.key(Play.RIGHT);
    p.key(Play.NUM5);
    assertEquals(CHOOSE, p.state());
    Effect first = cell(b, 2, 2).unit;
    assertEquals(0, first.type);
    // 1000 - 100 = 900 after the archer.
    assertEquals(900, budget(b));
    // Choosing the same card straight away is refused with a different flash text.
    p.key(Play.NUM5); // the card cools down
    assertEquals(new Integer(95), Play.get(b, "flashText"));
    assertEquals(CHOOSE, p.state());

    // 50 frames are 2500 ms, enough for the card to be usable again.
    p.frames(50);
    p.key(Play.NUM5);
    p.key(Play.NUM5); // the same cell: asks first
    assertEquals(Boolean.TRUE, Play.get(b, "placing"));
    // SOFT_RIGHT cancels the replacement and keeps the first unit; SOFT_LEFT confirms it, and the
    // new unit is charged again: 900 - 100 = 800.
    p.key(Play.SOFT_RIGHT);
    assertEquals(Boolean.FALSE, Play.get(b, "placing"));
    assertSame(first, cell(b, 2, 2).unit);
    p.key(Play.NUM5);
    p.key(Play.SOFT_LEFT);
    assertEquals(CHOOSE, p.state());
    assertNotSame(first, cell(b, 2, 2).unit);
    assertEquals(800, budget(b));

    // the ballista takes two cells, so its column cycles over 0..7
    p.key(Play.UP);
    p.key(Play.UP);
    p.key(Play.NUM5);
    // From column 2, six RIGHT presses give 8, which wraps to 0; LEFT then wraps to 7, so the
    // ballista covers columns 7 and 8 and costs 800 - 500 = 300.
    for (int i = 0; i < 6; i++) {
      p.key(Play.RIGHT);
    }
    assertEquals(new Integer(0), Play.get(b, "selectedCol"));
    p.key(Play.LEFT);
    p.key(Play.NUM5);
    Effect wide = cell(b, 2, 7).unit;
    assertEquals(7, wide.type);
    assertSame(wide, cell(b, 2, 8).unit);
    assertTrue(cell(b, 2, 8).secondCell);
    assertEquals(500, budget(b));

    // on an empty cell whose right neighbour holds the archer, it asks, then takes both cells
    ((HeroCard[]) Play.get(b, "heroes"))[7].setActive(false);
    p.key(Play.NUM5);
    // Six LEFT presses take column 7 to 1, so the ballista would cover columns 1 and 2, where the
    // archer stands; after confirming, 500 - 300 = 200.
    for (int i = 0; i < 6; i++) {
      p.key(Play.LEFT);
    }
    p.key(Play.NUM5);
    assertEquals(Boolean.TRUE, Play.get(b, "placing"));
    p.key(Play.SOFT_LEFT);
    assertEquals(CHOOSE, p.state());
    assertEquals(7, cell(b, 2, 1).unit.type);
    assertSame(cell(b, 2, 1).unit, cell(b, 2, 2).unit);
    assertEquals(200, budget(b));
  }

  @Test
  public void eachBehaviourActsThroughTheBattle() throws Exception {
    BattleScreen b = battle(5);
    // shooter
    place(b, 1, 0, 0);
    // The test expects a type 1 creep to start at 90 strength, as
    // deadCreepsLeaveTheBoardAndTheBossCallsImps shows: 60 damage leaves 30.
    Creep target = creep(b, 1, 1, 161);
    p.frames(80);
    assertTrue(strength(target) < 90);

    // producer: 25 a period, 50 with 丰收
    place(b, 0, 0, 1);
    int before = budget(b);
    // 165 frames are 8250 ms, one producer period here; with owned[0] set, the next period gives
    // 50, so 25 + 50 = 75 in all.
    p.frames(165);
    assertEquals(before + 25, budget(b));
    GameData.owned[0] = true;
    p.frames(165);
    assertEquals(before + 75, budget(b));
    // owned is static, so it is reset before other tests see it.
    GameData.owned[0] = false;

    // the powder keg clears the 3x3 around it
    Creep[] near = { creep(b, 1, 0, 85), creep(b, 1, 2, 85), creep(b, 1, 3, 85), creep(b, 1, 1, 150) };
    place(b, 1, 4, 3);
    p.frames(30);
    assertNull(cell(b, 1, 4).unit);
    assertTrue(near[0].dead && near[1].dead);
    assertFalse(near[2].dead || near[3].dead);
    // Either flag may hold after 30 frames, depending on how far the shake has run.
    assertTrue(((Boolean) Play.get(b, "shaking")).booleanValue() || ((Integer) Play.get(b, "shakeStep")).intValue() > 0);

    // the spikes strike a creep standing on their cell, once
    Creep onCell = creep(b, 1, 3, BattleScreen.colToX(3));
    place(b, 3, 3, 5);
    p.frames(2);
    assertTrue(onCell.dead);
    assertNull(cell(b, 3, 3).unit);
  }

  @Test
  public void removingAUnitLeavesTheOthersOfItsRow() throws Exception {
    BattleScreen b = battle(5);
    // Two ballistas at columns 0 to 1 and 4 to 5, and an archer at column 7, all in row 1.
    Effect a = place(b, 1, 0, 7), w = place(b, 1, 4, 7), c = place(b, 1, 7, 0);
    b.removeEffect(a);
    assertNull(cell(b, 1, 0).unit);
    assertNull(cell(b, 1, 1).unit);
    assertFalse(cell(b, 1, 1).secondCell);
    assertSame(w, cell(b, 1, 4).unit);
    assertSame(w, cell(b, 1, 5).unit);
    assertTrue(cell(b, 1, 5).secondCell);
    assertFalse(cell(b, 1, 4).secondCell);
    assertSame(c, cell(b, 1, 7).unit);
  }

  @Test
  public void creepsWalkStopAtAHeroAndEatIt() throws Exception {
    BattleScreen b = battle(5);
    Effect wall = place(b, 0, 2, 2);
    Creep c = creep(b, 1, 0, 161);
    // 20 frames (1000 ms) take the creep from 161 to 155, 6 px.
    p.frames(20);
    assertEquals(155, c.x);
    p.frames(400);
    // It stops at 61, in front of the wall at column 2, and wears its value down.
    assertEquals(61, c.x); // at the wall, eating
    assertTrue(wall.value < 120);
    p.frames(300);
    assertNull(cell(b, 0, 2).unit);
    assertTrue(c.x < 61);
  }

  @Test
  public void deadCreepsLeaveTheBoardAndTheBossCallsImps() throws Exception {
    BattleScreen b = battle(5);
    Creep a = creep(b, 1, 2, 150), other = creep(b, 1, 2, 160);
    // livePending counts the creeps added to the rows: two here.
    assertEquals(2, live(b));
    a.takeDamage(60, (byte) 0);
    assertEquals(30, strength(a));
    // 90 - 60 = 30 after the first hit; the second kills it, and after 20 frames it is off the
    // board and livePending drops to 1.
    a.takeDamage(60, (byte) 0);
    assertTrue(a.dead && !a.isTargetable());
    p.frames(20);
    assertEquals(1, live(b));
    assertSame(other, b.findCreep(2, 0));

    creep(b, 12, 1, 150);
    // The creeps table is 4 rows of 40 slots; after 165 frames four type 9 creeps are in it, so
    // livePending is 6: the other creep, the boss and four imps.
    p.frames(165);
    int imps = 0;
    Creep[][] creeps = (Creep[][]) Play.get(b, "creeps");
    for (int r = 0; r < 4; r++) {
      for (int i = 0; i < 40; i++) {
        imps += creeps[r][i] != null && creeps[r][i].type == 9 ? 1 : 0;
      }
    }
    assertEquals(4, imps);
    assertEquals(6, live(b));
  }

  @Test
  public void winningRewardsAndLosingOffersRetry() throws Exception {
    BattleScreen b = battle(5);
    GameData.coins = 0;
    // Setting progress to goalProgress wins on the next frame: level 5 becomes 6 and coins go from
    // 0 to 150.
    Play.set(b, "progress", Play.get(b, "goalProgress"));
    p.frames(1);
    assertEquals(RESULT, p.state());
    assertEquals(6, GameData.level);
    assertEquals(150, GameData.coins);
    p.key(Play.NUM5);
    assertEquals(INTRO, p.state());

    b = battle(39);
    Play.set(b, "progress", Play.get(b, "goalProgress"));
    p.frames(1);
    // At level 39 one extra NUM5 comes before RESULT, and the next ends at state 3 with round 1
    // and level 0.
    p.key(Play.NUM5); // the ending page first
    assertEquals(RESULT, p.state());
    p.key(Play.NUM5);
    assertEquals(3, p.state());
    assertEquals(1, GameData.round);
    assertEquals(0, GameData.level);

    b = battle(5);
    // A creep at x -10 has passed the left edge, so the next frame loses; NUM0 goes to state 30
    // and NUM5 from there back to INTRO.
    creep(b, 1, 1, -10);
    p.frames(1);
    assertEquals(LOST, p.state());
    p.key(Play.NUM0);
    assertEquals(30, p.state());
    p.key(Play.NUM5);
    assertEquals(INTRO, p.state());
  }

  @Test
  public void endlessCarriesTheBoardAndBudgetAndRecordsTheBest() throws Exception {
    // With endless unlocked, DOWN and NUM5 on the main menu start an endless battle.
    GameData.endlessUnlocked = 1;
    p.toMenu();
    p.key(Play.DOWN);
    p.key(Play.NUM5);
    assertEquals(INTRO, p.state());
    BattleScreen b = BattleScreen.instance;
    int pan = 0;
    // Frames run until CHOOSE, keeping the widest scrollX seen during the intro.
    while (p.state() != CHOOSE) {
      p.frames(1);
      pan = Math.max(pan, ((Integer) Play.get(b, "scrollX")).intValue());
    }
    assertEquals(110, pan); // the intro pans to the lane preview before the board opens
    place(b, 0, 0, 0);
    place(b, 3, 5, 2);
    place(b, 2, 3, 7);
    Play.set(b, "budget", new Integer(777));
    // Ends the waves and fills progress, so the next frame clears stage 0 and endlessStage becomes
    // 1.
    Play.set(b, "nextWaveIndex", new Integer(((short[][]) Play.get(b, "waveData")).length));
    Play.set(b, "progress", Play.get(b, "goalProgress"));
    p.frames(1);
    assertEquals(1, GameData.endlessStage);
    p.key(Play.NUM5);
    // The next stage starts with the same units in the same cells and the budget of 777 set
    // before.
    while (p.state() != CHOOSE) {
      p.frames(1);
    }
    assertEquals(0, cell(b, 0, 0).unit.type);
    assertEquals(2, cell(b, 3, 5).unit.type);
    assertSame(cell(b, 2, 3).unit, cell(b, 2, 4).unit); // the ballista is one unit on two cells
    assertTrue(cell(b, 2, 4).secondCell);
    assertEquals(777, budget(b));

    // Losing in endless records stage 1 as the best, sets newRecord and resets endlessStage to 0.
    creep(b, 1, 1, -10);
    p.frames(1);
    assertEquals(1, GameData.endlessBest);
    assertTrue(BattleScreen.newRecord);
    assertEquals(0, GameData.endlessStage);
  }
}
