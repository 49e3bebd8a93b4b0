/*
 * Tests the main menu, its sub-screens, pausing when the screen is hidden, and the in-battle menu,
 * all through key presses that Play hands on between frames. menu() reads private fields of the
 * main screen object held by the GameScreen, so the assertions follow the menu's index, scroll and
 * popup state by name.
 */
package game;

import static org.junit.Assert.*;

import org.junit.Test;

import eng.Host;

/** The main menu, the in-battle menu and pausing, driven by keys as the loop hands them on. */
public class MenuTest {

  final Play p = new Play();

  /**
   * Two reflective reads: the mainScreen field of the screen, then the named field of that object.
   */
  Object menu(String field) {
    return Play.get(Play.get(p.screen, "mainScreen"), field);
  }

  @Test
  public void menuMovesScrollsAndOpensEachEntry() {
    p.toMenu();
    assertEquals(3, p.state());
    // DOWN moves to entry 1, the endless entry, which is locked at this point, so NUM5 shows the
    // warning and a second NUM5 hides it.
    p.key(Play.DOWN);
    p.key(Play.NUM5); // endless is locked
    assertEquals(3, p.state());
    assertEquals(Boolean.TRUE, menu("showWarning"));
    p.key(Play.NUM5);
    assertEquals(Boolean.FALSE, menu("showWarning"));

    // shop, compendium, help, about, exit: each opens and the right soft key comes back
    int[] opens = { 25, 24, 5, 6, 7 };
    // Each pass moves down one entry and opens it, by '8' and NUM5 or by DOWN and SOFT_LEFT: from
    // entry 1, entries 2 to 6 open states 25, 24, 5, 6 and 7.
    for (int i = 0; i < opens.length; i++) {
      p.key(i % 2 == 0 ? '8' : Play.DOWN);
      p.key(i % 2 == 0 ? Play.NUM5 : Play.SOFT_LEFT);
      assertEquals(opens[i], p.state());
      if (opens[i] == 5) {
        // The key is pressed without release, so three frames run while it is held; the offset is
        // then 30.
        Host.press(p.screen, Play.DOWN); // held: the help text scrolls
        p.frames(3);
        Host.release(p.screen, Play.DOWN);
        assertEquals(new Integer(30), menu("scrollOffset"));
      }
      p.key(Play.SOFT_RIGHT);
      assertEquals(3, p.state());
    }
    // At the last entry, 6, the list has scrolled so entry 2 is the first shown.
    assertEquals(new Integer(6), menu("menuIndex"));
    assertEquals(new Integer(2), menu("firstVisible"));

    // Six '2' presses go from 6 back to 0, scrolling back to the top.
    for (int i = 0; i < 6; i++) {
      p.key('2');
    }
    assertEquals(new Integer(0), menu("firstVisible"));
    // With level 0, NUM5 on the first entry goes to state 270.
    GameData.level = 0;
    p.key(Play.NUM5); // a new game begins with the story
    assertEquals(270, p.state());
  }

  @Test
  public void compendiumShowsHeroesAndEnemies() {
    p.toMenu();
    for (int i = 0; i < 3; i++) {
      p.key(Play.DOWN);
    }
    // Entry 3 opens state 24; NUM5 there opens 28, and after SOFT_RIGHT, DOWN and NUM5 open 29.
    p.key(Play.NUM5);
    p.key(Play.NUM5);
    assertEquals(28, p.state());
    p.key(Play.DOWN);
    assertEquals(new Integer(1), menu("selectedIndex"));
    p.key(Play.SOFT_RIGHT);
    p.key(Play.DOWN);
    p.key(Play.NUM5);
    assertEquals(29, p.state());
    p.key(Play.SOFT_RIGHT);
    assertEquals(24, p.state());
  }

  @Test
  public void hidingPausesAndTheNextKeyOnlyResumes() {
    Host.hide(p.screen);
    assertTrue(p.screen.paused && p.screen.showPause);
    // While paused, a 3000 ms frame leaves the state at 0, and the first key only clears both
    // flags.
    p.step(3000);
    assertEquals(0, p.state());
    p.key(Play.NUM5);
    assertFalse(p.screen.paused || p.screen.showPause);
    p.toMenu();
    Host.hide(p.screen);
    // This DOWN is spent on resuming, so menuIndex stays 0 until the next DOWN.
    p.key(Play.DOWN); // resumes only
    assertEquals(new Integer(0), menu("menuIndex"));
    p.key(Play.DOWN);
    assertEquals(new Integer(1), menu("menuIndex"));
  }

  @Test
  public void inBattleMenuOpensEachAndComesBackAndCheatsWork() {
    BattleScreen b = p.toBattle(5, 9);
    p.key(Play.SOFT_RIGHT);
    assertEquals(265, p.state());
    // shop, compendium, help and quit are the main screen's, in battle mode
    int[] opens = { 543, 544, 523, 524 };
    for (int i = 0; i < opens.length; i++) {
      p.key(Play.DOWN);
      p.key(Play.NUM5);
      assertEquals(opens[i], p.state());
      if (opens[i] == 523) {
        // Typed on state 523, these digits turn cheatMode on.
        int[] code = { '1', '5', '9', '6', '3', '5', '7' };
        for (int k = 0; k < code.length; k++) {
          p.key(code[k]);
        }
        assertTrue(MainScreen.cheatMode);
      }
      p.key(Play.SOFT_RIGHT);
      assertEquals(265, p.state());
    }
    p.key(Play.DOWN);
    p.key(Play.NUM5);
    assertEquals(274, p.state());

    int budget = ((Integer) Play.get(b, "budget")).intValue();
    // With cheatMode, '1' adds 1000 to the budget and '9' goes straight to RESULT (276).
    p.key('1');
    assertEquals(new Integer(budget + 1000), Play.get(b, "budget"));
    p.key('9');
    assertEquals(276, p.state());
    // cheatMode is static, so it is turned off before the next battle.
    MainScreen.cheatMode = false;

    b = p.toBattle(5, 9);
    p.key(Play.SOFT_RIGHT);
    // UP from the first entry, then NUM5 twice, ends at the main menu, state 3.
    p.key(Play.UP);
    p.key(Play.NUM5);
    p.key(Play.NUM5); // quit confirmed
    assertEquals(3, p.state());
  }
}
