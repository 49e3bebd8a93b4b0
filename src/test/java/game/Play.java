package game;

import java.lang.reflect.Field;

import eng.Host;

/** Drives a GameScreen a frame at a time, as its loop does, with keys pressed between frames. */
class Play {

  static final int NUM0 = '0', NUM5 = '5', SOFT_LEFT = -6, SOFT_RIGHT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

  final GameScreen screen;

  Play() {
    screen = new GameScreen(Host.start("eng.Host"));
  }

  int state() {
    return screen.getState();
  }

  void frames(int n) {
    for (int i = 0; i < n; i++) {
      screen.step(50);
    }
  }

  /** A key pressed and released, then one frame. */
  void key(int keyCode) {
    Host.press(screen, keyCode);
    Host.release(screen, keyCode);
    screen.step(50);
  }

  /** Through the splash, the logo and the loading to the main menu. */
  void toMenu() {
    screen.step(2100);
    screen.step(2100);
    frames(3);
  }

  static Object get(Object o, String name) {
    try {
      Field f = (o instanceof Class ? (Class) o : o.getClass()).getDeclaredField(name);
      f.setAccessible(true);
      return f.get(o instanceof Class ? null : o);
    } catch (Exception e) {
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
