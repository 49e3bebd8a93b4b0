/*
 * Creates, shows and starts the game screen once, on the first startApp.
 */
package game;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * 程序入口：创建游戏画布，显示并启动主循环
 */
public class GameMidlet extends MIDlet {

  private GameScreen screen;

  protected void startApp() {
    // A later startApp, such as after pauseApp, reuses the running screen.
    if (screen == null) {
      screen = new GameScreen(this);
      Display.getDisplay(this).setCurrent(screen);
      screen.start();
    }
  }

  protected void pauseApp() {
  }

  protected void destroyApp(boolean unconditional) {
  }
}
