/*
 * Tests GameData's save and init through MicroEmulator's in-memory record store, the shop's
 * purchase rules driven by keys through Play, and the endless wave tables that Stages builds.
 * Before each test Host.start runs, but it starts the emulator only on its first call. After each
 * test the "save" record store is deleted and cheatMode cleared, since both are static and would
 * otherwise carry into the next test.
 */
package game;

import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import eng.Host;

/** The saved game, the shop's buying rules and the endless waves. */
public class DataTest {

  @Before
  public void host() {
    Host.start("eng.Host");
  }

  @After
  public void clearSave() {
    MainScreen.cheatMode = false;
    try {
      // Deleting throws when no store exists; that case is ignored.
      RecordStore.deleteRecordStore("save");
    } catch (Exception e) {
      // nothing saved
    }
  }

  @Test
  public void saveAndInitRoundTripEveryField() {
    boolean[] owned = { true, false, true, true, false, true };
    // Rows of five bytes, including 120 and -2, to check that values outside a small positive
    // range come back unchanged.
    byte[][] board = { { 1, 2, 3, 4, 0 }, { 5, 0, 8, 120, 0 }, { 7, 3, 1, -2, 9 } };
    set(123456, (boolean[]) owned.clone(), board, 17);
    GameData.save();
    set(9, new boolean[6], new byte[1][5], 2);
    GameData.init();
    assertEquals(123456, GameData.coins);
    for (int i = 0; i < 6; i++) {
      assertEquals("owned " + i, owned[i], GameData.owned[i]);
    }
    assertEquals(17, GameData.level);
    // set derives the fields from n: 17 gives round 18 up to endlessBudget 23, and tutorialEnabled
    // false because 17 is not below 5.
    assertEquals(18, GameData.round);
    assertEquals(19, GameData.heroCount);
    assertFalse(GameData.tutorialEnabled);
    assertEquals(20, GameData.endlessUnlocked);
    assertEquals(21, GameData.endlessStage);
    assertEquals(22, GameData.endlessBest);
    assertEquals(23, GameData.endlessBudget);
    assertEquals(3, GameData.endlessBoard.length);
    for (int i = 0; i < 3; i++) {
      assertArrayEquals(board[i], GameData.endlessBoard[i]);
    }

    // A null board is saved, then a board is put in memory; init must bring back null while
    // keeping the other fields.
    GameData.endlessBoard = null;
    GameData.save();
    GameData.endlessBoard = new byte[2][5];
    GameData.init();
    assertNull(GameData.endlessBoard);
    assertEquals(17, GameData.level);
  }

  private static void set(int coins, boolean[] owned, byte[][] board, int n) {
    GameData.coins = coins;
    GameData.owned = owned;
    GameData.endlessBoard = board;
    GameData.level = n;
    GameData.round = n + 1;
    GameData.heroCount = n + 2;
    GameData.tutorialEnabled = n < 5;
    GameData.endlessUnlocked = n + 3;
    GameData.endlessStage = n + 4;
    GameData.endlessBest = n + 5;
    GameData.endlessBudget = n + 6;
  }

  @Test
  public void shopBuysWithEnoughCoinsOnlyOnceAndCheatGrantsFree() {
    Play p = new Play();
    p.toMenu();
    GameData.owned = new boolean[6];
    // Endless locked, nothing owned and 15000 coins, saved, so init later reads this state.
    GameData.endlessUnlocked = GameData.endlessStage = 0;
    GameData.coins = 15000;
    GameData.save();
    Object ms = Play.get(p.screen, "mainScreen");
    // endless is locked: its entry only shows the warning
    p.key(Play.DOWN);
    p.key(Play.NUM5);
    assertEquals(3, p.state());
    assertEquals(Boolean.TRUE, Play.get(ms, "showWarning"));
    p.key(Play.NUM5);
    p.key(Play.DOWN);
    p.key(Play.NUM5);
    assertEquals(25, p.state());

    p.key(Play.NUM5);
    // Buying item 0 takes its price and shows popup 78; after init the coins are 5000, so item 0
    // costs 10000 and the purchase was saved.
    assertEquals(15000 - MainScreen.shopItems[0][3], GameData.coins);
    assertTrue(GameData.owned[0]);
    assertEquals(78, popup(ms));
    GameData.init();
    assertTrue(GameData.owned[0]);
    assertEquals(5000, GameData.coins);
    p.key(Play.NUM5);
    assertEquals(Boolean.FALSE, Play.get(ms, "purchasePopup"));

    // Buying the owned item again shows popup 80 and leaves the coins at 5000.
    p.key(Play.NUM5);
    assertEquals(80, popup(ms));
    assertEquals(5000, GameData.coins);
    p.key(Play.NUM5);

    p.key(Play.DOWN);
    p.key(Play.NUM5);
    // Item 1 is not bought with 5000 coins: popup 79, and endless stays locked.
    assertEquals(79, popup(ms));
    assertFalse(GameData.owned[1]);
    assertEquals(0, GameData.endlessUnlocked);
    p.key(Play.NUM5);

    MainScreen.cheatMode = true;
    // With cheatMode the same item is granted without coins, and owning it unlocks endless.
    p.key(Play.NUM5);
    assertEquals(78, popup(ms));
    assertTrue(GameData.owned[1]);
    assertEquals(5000, GameData.coins);
    assertTrue(GameData.endlessUnlocked > 0);
    MainScreen.cheatMode = false;
    p.key(Play.NUM5);

    p.key(Play.SOFT_RIGHT);
    assertEquals(3, p.state());
    // From state 3, UP and NUM5 reach state 282.
    p.key(Play.UP);
    p.key(Play.NUM5);
    assertEquals(282, p.state());
  }

  /**
   * Fails unless a popup is open, then returns its type.
   */
  private static int popup(Object ms) {
    assertEquals(Boolean.TRUE, Play.get(ms, "purchasePopup"));
    return ((Integer) Play.get(ms, "popupType")).intValue();
  }

  @Test
  public void endlessWavesAreSortedValidAndGrowDenser() {
    // For each stage, wave rows are sorted on column 0, column 2 lies in 0..3, and column 1 names
    // a creep type listed in Config.creepData.
    for (int s = 0; s < 12; s++) {
      short[][] w = Stages.endlessWaves(s);
      for (int i = 0; i < w.length; i++) {
        assertTrue(i == 0 || w[i - 1][0] <= w[i][0]);
        assertTrue(w[i][2] >= 0 && w[i][2] <= 3);
        boolean known = false;
        for (int j = 0; j < Config.creepData.length; j++) {
          known |= Config.creepData[j][0] == w[i][1];
        }
        assertTrue("stage " + s + " type " + w[i][1], known);
      }
    }
    short[][] a = Stages.endlessWaves(0), b = Stages.endlessWaves(5);
    assertTrue(b.length > a.length);
    // The mean gap is span over row count less one; gapB * 10 < gapA * 9 means gapB below 90 % of
    // gapA, e.g. gapA 100 needs gapB of 89 or less.
    int gapA = (a[a.length - 1][0] - a[0][0]) / (a.length - 1);
    int gapB = (b[b.length - 1][0] - b[0][0]) / (b.length - 1);
    // at least a tenth closer, beyond what the random jitter gives
    assertTrue(gapA + " " + gapB, gapB * 10 < gapA * 9);
  }
}
