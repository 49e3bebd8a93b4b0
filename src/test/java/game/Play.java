package game;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import eng.Host;

/** Drives a GameScreen a frame at a time, as its loop does, with keys pressed between frames. */
class Play {

  /**
   * Key codes as the canvas receives them: digits as their chars, soft keys and arrows negative.
   */
  static final int NUM0 = '0', NUM5 = '5', SOFT_LEFT = -6, SOFT_RIGHT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

  final GameScreen screen;
  final Graphics g;

  Play() {
    screen = new GameScreen(Host.start("eng.Host"));
    // An offscreen 208 x 208 image to paint into. Painting runs every frame, so paint code is
    // exercised too.
    g = Image.createImage(208, 208).getGraphics();
  }

  /** One frame: the step, then the paint. */
  void step(long ms) {
    screen.step(ms);
    screen.drawFrame(g);
  }

  int state() {
    return screen.getState();
  }

  void frames(int n) {
    for (int i = 0; i < n; i++) {
      // 50 ms a frame, so frames(20) is one second of play.
      step(50);
    }
  }

  /** A key pressed and released, then one frame. */
  void key(int keyCode) {
    Host.press(screen, keyCode);
    Host.release(screen, keyCode);
    // A frame follows the release so the key's effect is in place before the test looks.
    step(50);
  }

  /** Through the splash, the logo and the loading to the main menu. */
  void toMenu() {
    // Two 2100 ms steps pass the splash and the logo, and three frames finish the loading.
    step(2100);
    step(2100);
    frames(3);
  }

  /** From the main menu's "new game" (continue) to the battle of the level, no tutorial. */
  BattleScreen toBattle(int level, int heroCount) {
    GameData.level = level;
    GameData.heroCount = heroCount;
    GameData.tutorialEnabled = false;
    toMenu();
    key(NUM5);
    key(NUM5);
    // At most 400 frames for state 274. The instance comes back even if the state is never
    // reached.
    for (int i = 0; i < 400 && state() != 274; i++) {
      frames(1);
    }
    return BattleScreen.instance;
  }

  static Object get(Object o, String name) {
    try {
      // Given a Class, the static field is read. Only fields declared on the exact class are
      // found, not inherited ones.
      Field f = (o instanceof Class ? (Class) o : o.getClass()).getDeclaredField(name);
      f.setAccessible(true);
      return f.get(o instanceof Class ? null : o);
    } catch (Exception e) {
      // Reflection failures surface as unchecked errors so tests need no throws clause.
      throw new RuntimeException(e);
    }
  }

  static void set(Object o, String name, Object value) {
    try {
      Field f = (o instanceof Class ? (Class) o : o.getClass()).getDeclaredField(name);
      f.setAccessible(true);
      f.set(o instanceof Class ? null : o, value);
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }
}
