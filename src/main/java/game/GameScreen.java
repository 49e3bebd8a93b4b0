/*
 * Forwards key states, per-tick updates and painting to either the main screen or the battle
 * screen, chosen by the canvas mode. tick and drawFrame use the same mode split as enterState. The
 * constructor loads the HUD images and the font before it builds both screens, and only then
 * initializes the game data. HUD sprites advance on every tick, whatever the mode.
 */
package game;

import eng.BaseCanvas;
import eng.Draw;

import ui.Icons;

import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * 游戏的核心渲染屏幕，负责按模式分发按键、更新与渲染
 * 
 * @see MainScreen
 * @see BattleScreen
 *
 */
public class GameScreen extends BaseCanvas implements Config {

  // 各模式下显示的页面
  private MainScreen mainScreen;
  private BattleScreen battleScreen;

  /** 加载资源，初始化页面 **/
  public GameScreen(MIDlet midlet) {
    super(midlet);

    HudRenderer.loadImages();
    Icons.loadFont("/font.fmd"); // 加载字体

    // 构造主页面
    mainScreen = new MainScreen(this);

    // 构造并设置战斗页面
    battleScreen = new BattleScreen(this);

    GameData.init();
  }

  /**
   * Modes 0 and 512 both route the new state to the main screen, 256 to battle; other modes
   * ignore it.
   */
  public final void enterState(short state) {
    int mode = getMode();
    switch (mode) {

    case 0:
    case 512: {
      mainScreen.enterState(state);
    }
      break;
    case 256: {
      battleScreen.enterState(state);
      break;
    }
    }
  }

  public final short tick(long deltaTime) {
    HudRenderer.updateSprites(deltaTime);
    int mode = getMode();
    switch (mode) {
    case 0:
    case 512: {
      return mainScreen.update(deltaTime);
    }
    case 256: {
      return battleScreen.tick(deltaTime);
    }
    }
    // Any other mode has no screen to update, so the tick reports -1.
    return -1;
  }

  public final void drawFrame(Graphics g) {
    if (paused || showPause) {
      // Both strings are anchored at the centre (104, 104) of the 208-pixel square. The
      // bottom-anchored title sits just above that line and the top-anchored hint just below it.
      Draw.fillRect(g, 0, 0, 208, 208, 0x00000000);
      Draw.drawString(g, "游戏暂停", 104, 104, Graphics.HCENTER | Graphics.BOTTOM, 0x00FFFFFF);
      Draw.drawString(g, "按任意键继续", 104, 104, Graphics.HCENTER | Graphics.TOP, 0x00FFFFFF);
      return;
    }
    int mode = getMode();
    switch (mode) {
    case 0:
    case 512:
      mainScreen.paint(g);
      break;
    case 256:
      battleScreen.render(g);
      break;
    }
  }
}
