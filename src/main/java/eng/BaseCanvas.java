package eng;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * 全屏画布与游戏主循环。每帧调用 tick，返回的状态(非 -1)成为新状态并交给 enterState，
 * 然后清除本帧的按键，再通过 drawFrame 绘制。
 *
 * 按键位: 数字键 k 为 1 << (k + 1)，* 2048，# 4096，上 8192，下 16384，左 32768，右 65536，
 * 确定 131072，左软键 524288，右软键 1048576。
 */
public abstract class BaseCanvas extends Canvas implements Runnable {

  private static final int BIT_STAR = 2048, BIT_POUND = 4096, BIT_UP = 8192, BIT_DOWN = 16384,
      BIT_LEFT = 32768, BIT_RIGHT = 65536, BIT_FIRE = 131072, BIT_SOFT_LEFT = 524288,
      BIT_SOFT_RIGHT = 1048576;

  /** State that ends the program */
  public static final short STATE_EXIT = 200;

  // frame time in ms
  private static final int FRAME = 50;

  /** paused stops the ticks, showPause shows the pause text */
  public boolean paused, showPause;

  private MIDlet midlet;
  private short state;
  private int pressed, keys, held;
  private boolean running;

  public BaseCanvas(MIDlet midlet) {
    this.midlet = midlet;
    setFullScreenMode(true);
  }

  public final short getState() {
    return state;
  }

  /** 0, 256 or 512 */
  public final int getMode() {
    // The high byte of the state is the mode, e.g. state 259 gives mode 256.
    return state & 0xFF00;
  }

  /** A key of the mask was pressed since the last tick; -1 is any key. */
  public final boolean isPressed(int mask) {
    return (keys & mask) != 0;
  }

  /** A key of the mask is down now. */
  public final boolean isHeld(int mask) {
    return (held & mask) != 0;
  }

  public abstract void enterState(short state);

  public abstract short tick(long deltaMs);

  public abstract void drawFrame(Graphics g);

  public final void start() {
    running = true;
    new Thread(this).start();
  }

  public void run() {
    long last = System.currentTimeMillis();
    while (running) {
      long now = System.currentTimeMillis();
      // Ticks get the real elapsed ms, so game speed follows the clock even when frames run long.
      step(now - last);
      last = now;
      repaint();
      serviceRepaints();
      // Sleeps what is left of the 50 ms frame; an overrun frame still sleeps 1 ms so other
      // threads get to run.
      long wait = FRAME - (System.currentTimeMillis() - now);
      try {
        Thread.sleep(wait > 0 ? wait : 1);
      } catch (InterruptedException e) {
        return;
      }
    }
  }

  /** One frame of the game; no ticks while paused. */
  public final void step(long delta) {
    if (paused) {
      return;
    }
    // the frame sees the keys pressed since the last one; later ones wait for the next
    keys = pressed;
    pressed = 0;
    short next = tick(delta);
    // Any state other than -1 runs enterState, even one equal to the current state.
    if (next != -1) {
      state = next;
      enterState(next);
    }
    // Checked after enterState, so the exit state's entry code runs before the MIDlet is
    // destroyed.
    if (state == STATE_EXIT) {
      running = false;
      midlet.notifyDestroyed();
    }
  }

  protected final void paint(Graphics g) {
    drawFrame(g);
  }

  protected final void hideNotify() {
    paused = true;
    showPause = true;
    // Held keys are cleared so none stays down across the hide.
    held = 0;
  }

  protected final void keyPressed(int keyCode) {
    if (paused || showPause) {
      // the key that resumes is not a game key
      paused = false;
      showPause = false;
      return;
    }
    int bit = keyBit(keyCode);
    // pressed gathers presses until the next step; held tracks what is down now.
    pressed |= bit;
    held |= bit;
  }

  protected final void keyReleased(int keyCode) {
    held &= ~keyBit(keyCode);
  }

  private int keyBit(int keyCode) {
    if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
      // KEY_NUM0 to KEY_NUM9 use bits 1 to 10, e.g. 5 gives 1 << 6 = 64; bit 0 is never set.
      return 1 << (keyCode - KEY_NUM0 + 1);
    }
    switch (keyCode) {
    case KEY_STAR:
      return BIT_STAR;
    case KEY_POUND:
      return BIT_POUND;
    // Soft keys are matched by raw code before game actions: -6 is left and -7 is right.
    case -6:
      return BIT_SOFT_LEFT;
    case -7:
      return BIT_SOFT_RIGHT;
    }
    int action;
    try {
      // A code that is no key throws here and then sets no bit.
      action = getGameAction(keyCode);
    } catch (IllegalArgumentException e) {
      return 0;
    }
    switch (action) {
    case UP:
      return BIT_UP;
    case DOWN:
      return BIT_DOWN;
    case LEFT:
      return BIT_LEFT;
    case RIGHT:
      return BIT_RIGHT;
    case FIRE:
      return BIT_FIRE;
    }
    return 0;
  }
}
