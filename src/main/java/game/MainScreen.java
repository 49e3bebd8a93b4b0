/*
 * Runs the game's front-end screens: splash and logo, a staged resource load, the main menu, the
 * help and about pages, the shop, the hero and creep codex, level select, confirmation dialogs and
 * result panels. The canvas holds the current state number. update reads it with getState, handles
 * keys and returns the next state, or -1 to stay. paint draws whatever state is current. Selection
 * and scroll fields persist between frames and are shared by paint and update. enterState resets
 * the scroll and codex fields. Help and about text are wrapped on first paint and cached.
 */
package game;

import ui.Icons;
import eng.BaseCanvas;
import eng.Draw;
import eng.ImageLoader;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MainScreen implements Config {
  /**
   * Source of both the current state and key presses; paint and update each branch on
   * input.getState() every call.
   */
  private BaseCanvas input;

  /**
   * menuIndex indexes menuOrder, not label ids; choice is the continue/new pick in state 22;
   * cursor picks between the two codex entries in states 24 and 544.
   */
  private int menuIndex, choice, cursor;
  /**
   * Milliseconds spent in splash states 0 and 1; reset when leaving state 0 so the logo also stays
   * up for more than 2000 ms.
   */
  private long elapsed = 0;
  /**
   * Count of cheatKeys matched so far on the help screen.
   */
  private int cheatIndex = 0;
  /**
   * Maps each menu position to the item id that menuLabel and the select switch in update use;
   * seven entries, of which paint shows five at a time.
   */
  private static final int[] menuOrder = new int[]{0, 1, 7, 2, 4, 5, 6};

  /**
   * Drawn centred at the top behind every state except 0 and 1.
   */
  private Image mainImage;
  private Image coinImage;
  /**
   * Holds splash.png, then logo.png, and is set to null once state 1 ends.
   */
  private Image splashImage;

  public MainScreen(BaseCanvas canvas) {
    mainImage = ImageLoader.load("main.png");
    input = canvas;
    splashImage = ImageLoader.load("splash.png");
    coinImage = ImageLoader.load("coin.png");
  }

  /**
   * Index into menuOrder of the top visible menu row; update keeps menuIndex between firstVisible
   * and firstVisible + 4.
   */
  private int firstVisible;
  /**
   * While true, the menu draws text list 92 over itself and select only clears the flag.
   */
  private boolean showWarning;

  //<editor-fold defaultstate="collapsed" desc="scrolled list">
  private short[] helpText, helpOffsets;
  /**
   * Row count comes from element 0 of the wrapLines result; the height in pixels is rows * 16.
   */
  private int helpRows, helpHeight;
  /**
   * One pixel offset shared by the help and about pages; enterState sets it to 0.
   */
  private int scrollOffset;
  private short[] aboutText, aboutOffsets;
  private int aboutRows, aboutHeight;
  /**
   * Flipped on every paint of state 30, so a new record number appears on alternate frames.
   */
  private boolean blink;

  /**
   * Paints a scrollable list.
   */
  private void drawScrolledList(Graphics g, short[] text, short[] offsets, int rows, int height) {
    // Clipping to the 158x95 viewport at (25,70) trims rows that lie partly outside it.
    g.setClip(25, 70, 158, 95);

    // Rows sit 16 px apart, starting at the top of the viewport and shifted up by the scroll
    // offset.
    int y = 70 - scrollOffset;
    for(int i = 0;i < rows;i++,y += 16) {
      // Skips rows whose 14 px of text end at or above the top edge. With offset 20, row 0 at y=50
      // ends at 64 and is skipped; row 1 at y=66 is drawn clipped.
      if(y + 14 <= 70)
        continue;
      // Rows start at 70 + 16i - offset and only grow, so the first one below y=165 ends the loop.
      if(y > 70 + 95)
        break;
      // After the count at index 0, offsets holds one pair per row, so row i uses elements 2i+1
      // and 2i+2.
      Icons.drawItemRow(g, text, 25, y, offsets[(i << 1) + 1], offsets[(i << 1) + 2], 0);
    }

    // Restores the full 208x208 clip so the arrows below the viewport can be drawn.
    g.setClip(0, 0, 208, 208);
    if(scrollOffset > 0)
      HudRenderer.drawArrow(g, (byte)1, 94, 190, 17);
    // The down arrow shows while content remains below; if the text is 95 px high or less, it
    // never appears.
    if(scrollOffset < height - 95)
      HudRenderer.drawArrow(g, (byte)0, 114, 190, 17);
  }
  //</editor-fold>



  //<editor-fold defaultstate="collapsed" desc="shop">
  private int shopIndex;
  /**
   * shopTop is the first of the four rows drawn; shopIndex is the highlighted row.
   */
  private int shopTop;

  /**
   * Per row: column 0 is the item id passed to GameData.owned and buyItem, column 1 is the label
   * text id, and column 3 is the price in coins.
   */
  public final static int[][] shopItems = new int[][]{
    {0, 17, 18, 10000, 0,},
    {1, 19, 20, 10000, 0,},
    {2, 21, 22, 20000, 0,},
    {3, 23, 24, 20000, 0,},
    {4, 25, 26, 100000, 0,},
    {5, 27, 28, 100000, 0},
  };
  /**
   * While true, the shop ignores back and up/down, and select closes the popup.
   */
  private boolean purchasePopup;
  /**
   * Text list shown in the popup: 78 after a purchase, 79 when coins are short, 80 when the item
   * is already owned.
   */
  private int popupType;
  //</editor-fold>
  private int tickCount;

  /**
   * Draws four rows from shopTop, 23 px apart; update keeps shopTop at or below shopItems.length -
   * 4 so shopTop + 3 stays in range.
   */
  private void drawShop(Graphics g) {
    HudRenderer.drawBox(g, 10, 40, 188, 150, (byte)0, (byte)1, 104);

    for(int i = 0;i < 4;i++) {
      HudRenderer.drawToggleWithLabel(g, 104, 63 + i * 23 + 10, shopItems[shopTop + i][1], shopItems[shopTop + i][3], shopIndex == shopTop + i);
      // Ownership is read by row position, which matches column 0 because each id equals its row
      // index.
      if(GameData.owned[shopTop + i])
        Icons.drawIcon(g, 81, 200, 63 + i * 23 + 5, 24);
    }

    // The arrows depend on the highlighted item, not on whether the four-row window can move.
    if(shopIndex > 0)
      HudRenderer.drawArrow(g, (byte)1, 94, 170, 17);
    if(shopIndex < shopItems.length - 1)
      HudRenderer.drawArrow(g, (byte)0, 114, 170, 17);

    // The coin icon and GameData.coins appear in the top-left area on every shop frame.
    Draw.drawImage(g, coinImage, 60, 18, 24);
    HudRenderer.drawNumber(g, GameData.coins, 60, 18, 0, (byte)2);

    // Drawn last so the popup covers the list.
    if(purchasePopup) {
      HudRenderer.drawItemList(g, popupType, (byte)0, (byte)-1);
    }
  }

  /**
   * Text id of the label shown for a main menu entry.
   */
  private static int menuLabel(int item) {
    // Unknown item ids get -1.
    switch(item) {
    case 0:
      return 101;
    case 1:
      return 102;
    case 2:
      return 105;
    case 3:
      return 103;
    case 4:
      return 106;
    case 5:
      return 107;
    case 6:
      return 108;
    case 7:
      return 104;
    default:
      return -1;
    }
  }

  //<editor-fold defaultstate="collapsed" desc="state">
  public final void paint(Graphics g) {
    short gameState = input.getState();
    // States 0 and 1 fill white themselves; every other state starts from black with mainImage at
    // top centre (anchor 17 is HCENTER|TOP in MIDP).
    if(gameState != 1 && gameState != 0) {
      Draw.fillRect(g, 0, 0, 208, 208, 0);
      Draw.drawImage(g, mainImage, 104, 0, 17);
    }
    switch(gameState) {
    case 0:
      Draw.fillRect(g, 0, 0, 208, 208, 0xFFFFFF);
      Draw.drawImage(g, splashImage, 104, 104, 3);
      break;
    case 1:
      Draw.fillRect(g, 0, 0, 208, 208, 0xFFFFFF);
      Draw.drawImage(g, splashImage, 104, 104, 3);
      break;
    case 23:
      HudRenderer.drawPanel(g, 15);
      break;
    case 3:
      HudRenderer.drawBox(g, 10, 40, 188, 150, (byte)0, (byte)-1);
      // firstVisible + 4 never passes the last menuOrder index, because update moves firstVisible
      // with menuIndex.
      for(int i = 0;i < 5;i++) {
        HudRenderer.drawToggle(g, 104, 65 + i * 20, 3, menuLabel(menuOrder[firstVisible + i]), menuIndex == firstVisible + i);
      }

      if(menuIndex > 0) {
        HudRenderer.drawArrow(g, (byte)1, 94, 170, 17);
      }
      if(menuIndex < menuOrder.length - 1) {
        HudRenderer.drawArrow(g, (byte)0, 114, 170, 17);
      }
      if(showWarning) {
        HudRenderer.drawItemList(g, 92, (byte)0, (byte)-1);
      }
      // The best endless score is shown top-left only once it is above 0.
      if(GameData.endlessBest > 0) {
        Icons.drawValue(g, 100, 0, 3, 0, 3);
        HudRenderer.drawNumber(g, GameData.endlessBest, Icons.textWidth(100), 0, 0, (byte)0);
      }
      break;
    case 24:
    // Both chooser states draw the same view; they differ only in where update returns on back.
    case 544:
      HudRenderer.drawBox(g, 10, 40, 188, 150, (byte)0, (byte)1, 105);
      HudRenderer.drawToggle(g, 104, 90, 3, 3, cursor == 0);
      HudRenderer.drawToggle(g, 104, 120, 3, 4, cursor == 1);
      break;
    case 523:
    case 5:
      HudRenderer.drawBox(g, 10, 40, 188, 150, (byte)-1, (byte)1, 106);

      // Text is fetched and wrapped to 158 px once and cached. For example, 10 rows give 160 px,
      // which allows scrolling to 65.
      if(helpText == null) {
        helpText = Icons.getItemList(1);
        helpOffsets = Icons.wrapLines(helpText, 158);
        helpRows = helpOffsets[0];
        helpHeight = helpRows << 4;
      }

      drawScrolledList(g, helpText, helpOffsets, helpRows, helpHeight);

      // Static flag set by the key sequence in update; it also shows while cheatMode stays on.
      if(cheatMode) {
        Draw.drawString(g, "CHEAT MODE", 0, 0, 0, 0xFFFF00);
      }
      break;
    case 6:
      HudRenderer.drawBox(g, 10, 40, 188, 150, (byte)-1, (byte)1, 107);

      if(aboutText == null) {
        aboutText = Icons.getItemList(2);
        aboutOffsets = Icons.wrapLines(aboutText, 158);
        aboutRows = aboutOffsets[0];
        aboutHeight = aboutRows << 4;
      }

      drawScrolledList(g, aboutText, aboutOffsets, aboutRows, aboutHeight);
      break;
    case 543:
    case 25:
      drawShop(g);
      break;
    case 7:
      HudRenderer.drawPanel(g, 7);
      break;
    case 27:
      Draw.drawString(g, "<", 94, 84, 17, menuIndex == 0 ? 0xFF0000 : 0xFFFF00);
      Draw.drawString(g, ">", 114, 84, 17, menuIndex == 1 ? 0xFF0000 : 0xFFFF00);
      // update wraps GameData.level into 0..levelCount-1, so the names lookup stays in range.
      Draw.drawString(g, Stages.names[GameData.level], 104, 114, 17, menuIndex == 1 ? 0xFF0000 : 0xFFFF00);
      break;
    case 28:
    case 33:
      HudRenderer.drawBox(g, 10, 40, 188, 150, (byte)-1, (byte)1);
      if(selectedIndex > 0)
        HudRenderer.drawArrow(g, (byte)1, 94, 180, 33);
      if(selectedIndex < BattleScreen.heroTypes.length - 1)
        HudRenderer.drawArrow(g, (byte)0, 114, 180, 33);
      // Name and description text ids are the hero's indices offset by 34.
      Icons.drawIcon(g, 34 + BattleScreen.heroTypes[selectedIndex].getNameIndex(), 110, 95, 17);
      BattleScreen.heroTypes[selectedIndex].drawPreview(g, 101, 70);
      HudRenderer.drawTextListById(g, 25, 115, 158, 0, 34 + BattleScreen.heroTypes[selectedIndex].getDescIndex());
      break;
    case 29:
    case 34:
      HudRenderer.drawBox(g, 10, 40, 188, 150, (byte)-1, (byte)1);
      if(selectedIndex > 0)
        HudRenderer.drawArrow(g, (byte)1, 94, 180, 33);
      if(selectedIndex < BattleScreen.creepTypes.length - 1)
        HudRenderer.drawArrow(g, (byte)0, 114, 180, 33);
      // Resets the clip so the creep preview is not cut by clipping left from the box.
      g.setClip(0, 0, 208, 208);
      BattleScreen.creepTypes[selectedIndex].draw(g, 110, 90);
      Creep creep = BattleScreen.creepTypes[selectedIndex];
      // look up the name text of this enemy type
      for(int i = 0;i < Config.creepData.length;i++) {
        if(Config.creepData[i][0] == creep.type) {
          Icons.drawIcon(g, 52 + Config.creepData[i][1], 110, 95, 17);
          HudRenderer.drawTextListById(g, 25, 115, 158, 0, 52 + BattleScreen.creepTypes[selectedIndex].getInfoIndex());
          return;
        }
      }
      // Every creep type must have an entry in creepData; otherwise painting this screen fails.
      throw new RuntimeException("Unsupported enemy type : " + creep.type);
    case 30:
      HudRenderer.drawPanel(g, 8);
      // The record display only appears after an endless run that set a new best.
      if(BattleScreen.endlessMode && BattleScreen.newRecord) {
        Icons.drawIcon(g, 99, 104, 30, 17);
        if(blink)
          HudRenderer.drawNumber(g, GameData.endlessBest, 104, 50, 17, (byte)3);
        blink = !blink;
      }
      break;
    case 524:
      HudRenderer.drawPanel(g, 90);
      break;
    case 13:
      // Shown in state 13 while update loads resources over several frames.
      Draw.drawString(g, "加载中...", 104, 104, 17, 0xFFFF00);
      break;

    case 22:

      HudRenderer.drawBox(g, 10, 40, 188, 150, (byte)0, (byte)1);
      HudRenderer.drawToggle(g, 104, 88, 3, 5, choice == 0);
      HudRenderer.drawToggle(g, 104, 118, 3, 6, choice == 1);
      // Endless mode shows the stage 1-based. Otherwise, level 23 shows 3 and 4 (23/10+1 and
      // 23%10+1) with a -1 number drawn between them.
      if(BattleScreen.endlessMode) {
        HudRenderer.drawNumber(g, (GameData.endlessStage + 1), 104, 144, 3, (byte)3);
      } else {
        HudRenderer.drawNumber(g, (GameData.level / 10 + 1), 84, 144, 10, (byte)3);
        HudRenderer.drawNumber(g, -1, 104, 144, 3, (byte)3);
        HudRenderer.drawNumber(g, (GameData.level % 10 + 1), 124, 144, 6, (byte)3);
      }
      break;
    }
  }
//</editor-fold>


  private static final int[] cheatKeys = new int[]{4, 64, 1024, 128, 16, 64, 256};
  /**
   * Static, so it survives leaving the help page; while on, shop purchases skip the coin check and
   * the cost.
   */
  public static boolean cheatMode;
  /**
   * Added to in the menu state and set to 0 on each up or down move.
   */
  private int accumTime;
  /**
   * Index into heroTypes or creepTypes for the codex; viewTop is its five-item window; enterState
   * resets both.
   */
  private int selectedIndex;
  private int viewTop;

  //<editor-fold defaultstate="collapsed" desc="update">
  public final short update(long deltaTime) {
    // Returns the next state number, or -1 to remain in the current one.
    switch(input.getState()) {
    case 0:
      elapsed += deltaTime;
      // The splash is nulled and gc runs before logo.png loads, so the old image can be collected
      // first.
      if(elapsed > 2000) {
        splashImage = null;
        System.gc();
        splashImage = ImageLoader.load("logo.png");
        elapsed = 0;
        return 1;
      } else {
        return -1;
      }
    case 1:
      elapsed += deltaTime;
      if(elapsed > 2000) {
        splashImage = null;
        System.gc();
        return 13;
      }
      return -1;
    case 13:
      // load the menu resources one step per frame
      switch(tickCount) {
      case 0:
        ImageLoader.load("menuitem.png");
        ImageLoader.load("picbox.png");
        break;
      case 1:
        BattleScreen.instance.loadImages();
        break;
      case 2:
        return 3;
      }
      tickCount++;
      return -1;
    case 524:
      if(input.isPressed(1048576)) {
        return 265;
      }
      if(input.isPressed(655424)) {
        BattleScreen.pause();
        return 3;
      }
      return -1;
    case 30:
      if(input.isPressed(1048576)) {
        BattleScreen.pause();
        return 3;
      }
      if(input.isPressed(655424)) {
        return 282;
      }
      return -1;
    case 28:
    case 33:
      // Every type is animated each frame, not only the selected one.
      for(int i = 0;i < BattleScreen.heroTypes.length;i++)
        BattleScreen.heroTypes[i].update(deltaTime);
      if(input.isPressed(1048576)) {
        // Back returns to the chooser variant that led here: 28 goes to 24, and 33 goes to 544.
        return input.getState() == 28 ? (short)24 : (short)544;
      }
      if(input.isPressed(8200)) {
        if(selectedIndex > 0) {
          selectedIndex--;
          // The window moves up when the selection comes within 2 of its top, never below 0.
          if(viewTop > 0 && selectedIndex - viewTop < 2)
            viewTop--;
        }
      } else if(input.isPressed(16896)) {
        if(selectedIndex < BattleScreen.heroTypes.length - 1) {
          selectedIndex++;
          // The window moves down when the selection is more than 2 below its top, never past
          // length - 5.
          if(viewTop < BattleScreen.heroTypes.length - 5 && selectedIndex - viewTop > 2)
            viewTop++;
        }
      }
      return -1;
    case 29:
    case 34:
      for(int i = 0;i < BattleScreen.creepTypes.length;i++)
        BattleScreen.creepTypes[i].update(deltaTime);
      if(input.isPressed(1048576)) {
        return input.getState() == 29 ? (short)24 : (short)544;
      }
      if(input.isPressed(8200)) {
        if(selectedIndex > 0) {
          selectedIndex--;
          if(viewTop > 0 && selectedIndex - viewTop < 2)
            viewTop--;
        }
      } else if(input.isPressed(16896)) {
        if(selectedIndex < BattleScreen.creepTypes.length - 1) {
          selectedIndex++;
          if(viewTop < BattleScreen.creepTypes.length - 5 && selectedIndex - viewTop > 2) {
            viewTop++;
          }
        }
      }
      return -1;
    case 6:
      if(input.isPressed(1048576)) {
        return 3;
      }
      // Held keys scroll 10 px per frame; the offset moves in steps of 10 from 0, so the up check
      // keeps it from going negative.
      if(input.isHeld(8200)) {
        if(scrollOffset > 0)
          scrollOffset -= 10;
      } else if(input.isHeld(16896)) {
        // Scrolls in 10 px steps while held; since the check comes before the add, the offset can
        // go up to 9 px past aboutHeight - 95.
        if(scrollOffset < aboutHeight - 95)
          scrollOffset += 10;
      }
      return -1;
    case 24:
    case 544:

      if(input.isPressed(1048576)) {
        // Back from chooser 24 goes to the menu (3); back from 544 goes to 265. Select opens the
        // hero or creep codex of the matching pair.
        return (short)(input.getState() == 24 ? 3 : 265);
      } else if(input.isPressed(655424)) {
        if(cursor == 0) {
          return input.getState() == 24 ? (short)28 : (short)33;
        } else {
          return input.getState() == 24 ? (short)29 : (short)34;
        }
      } else if(input.isPressed(25096)) {
        // Up, down or the other mask keys toggle cursor between 0 and 1.
        cursor = 1 - cursor;
      }
      return -1;
    case 543:
    case 25:
      if(input.isPressed(1048576)) {
        if(!purchasePopup) {
          return (short)(input.getState() == 25 ? 3 : 265);
        }
      } else if(input.isPressed(8200)) {
        if(!purchasePopup && shopIndex > 0) {
          shopIndex--;
          // Moving up past the window's top row shifts the window up. For example, with shopTop 2,
          // going to index 2 gives 2-2=0<1, so shopTop becomes 1.
          if(shopTop > 0 && shopIndex - shopTop < 1)
            shopTop--;
        }
      } else if(input.isPressed(16896)) {
        if(!purchasePopup && shopIndex < shopItems.length - 1) {
          shopIndex++;
          // Moving down shifts the window once the selection is more than one row below its top,
          // capped at length - 4 (2 for six items).
          if(shopTop < shopItems.length - 4 && shopIndex - shopTop > 1) {
            shopTop++;
          }
        }
      } else if(input.isPressed(655424)) {
        if(!purchasePopup) {
          int id = shopItems[shopIndex][0];
          int price = shopItems[shopIndex][3];
          if(GameData.owned[id]) {
            purchasePopup = true;
            popupType = 80;
          } else {
            // With cheatMode on, the item is given and saved without any coin check or deduction;
            // otherwise the price is deducted and saved.
            if(GameData.coins >= price || cheatMode) {
              GameData.buyItem(id);
              if(!cheatMode)
                GameData.coins -= price;
              GameData.save();
              purchasePopup = true;
              popupType = 78;
            } else {
              purchasePopup = true;
              popupType = 79;
            }
          }
        } else {
          purchasePopup = false;
        }
      }
      return -1;
    case 5:
    case 523:
      //<editor-fold defaultstate="collapsed" desc="cheat detect">
      if(cheatIndex < cheatKeys.length && input.isPressed(cheatKeys[cheatIndex])) {
        cheatIndex++;
        if(cheatIndex == cheatKeys.length) {
          cheatIndex = 0;
          cheatMode = !cheatMode;
        }
      } else if(input.isPressed(-1)) {
        cheatIndex = 0;
      }
      //</editor-fold>
      if(input.isPressed(1048576)) {
        // Help reached as state 5 returns to the menu; as 523, it returns to 265.
        if(input.getState() == 5) {
          return 3;
        } else {
          return 265;
        }
      } else if(input.isHeld(8200)) {
        if(scrollOffset > 0)
          scrollOffset -= 10;
      } else if(input.isHeld(16896)) {
        if(scrollOffset < helpHeight - 95)
          scrollOffset += 10;
      }
      return -1;
    case 7:
      if(input.isPressed(1048576)) {
        return 3;
      } else if(input.isPressed(655424)) {
        return BaseCanvas.STATE_EXIT;
      }
      return -1;
    case 27:
      if(input.isPressed(32800)) {
        // Adding levelCount - 1 before the modulo steps back without going negative: level 0 wraps
        // to levelCount - 1.
        GameData.level = (GameData.level + Config.levelCount - 1) % Config.levelCount;
      } else if(input.isPressed(65664)) {
        GameData.level = (GameData.level + 1) % Config.levelCount;
      } else if(input.isPressed(655424)) {
        return 282;
      } else if(input.isPressed(1048576)) {
        return 3;
      }
      return -1;
    case 23:
      // New-game confirmation: back returns to the continue/new dialog; in endless mode, select
      // clears the saved stage and board before starting.
      if(input.isPressed(1048576)) {
        return 22;
      }
      if(input.isPressed(655424)) {
        if(!BattleScreen.endlessMode) {
          return 270;
        }
        GameData.endlessStage = 0;
        GameData.endlessBoard = null;
        return 282;
      }
      return -1;
    case 3:
      accumTime += deltaTime;

      if(input.isPressed(8200)) {
        if(menuIndex > 0) {
          menuIndex--;
          // Moving above the window makes the selection the top row.
          if(firstVisible > menuIndex)
            firstVisible = menuIndex;
        }
        accumTime = 0;
      } else if(input.isPressed(16896)) {
        if(menuIndex < menuOrder.length - 1) {
          menuIndex++;
          // Moving below the window makes the selection the bottom of the five rows; for example,
          // menuIndex 5 sets firstVisible to 1.
          if(firstVisible < menuIndex - 5 + 1) {
            firstVisible = menuIndex - 5 + 1;
          }
        }
        accumTime = 0;
      } else if(input.isPressed(655424)) {
        if(!showWarning) {
          switch(menuOrder[menuIndex]) {
          case 0:
            BattleScreen.endlessMode = false;
            // A campaign with saved progress opens the continue/new dialog with 1 preselected;
            // otherwise it goes straight to 270.
            if(GameData.level > 0) {
              choice = 1;
              return 22;
            }
            return 270;
          case 1:
            if(GameData.endlessUnlocked > 0) {
              BattleScreen.endlessMode = true;
              if(GameData.endlessStage > 0) {
                choice = 1;
                return 22;
              }
              return 282;
            }
            // Locked endless mode stays on the menu and shows the warning.
            showWarning = true;
            break;
          case 2:
            cursor = 0;
            return 24;
          case 4:
            return 5;
          case 5:
            return 6;
          case 6:
            return 7;
          case 7:
            return 25;
          }
        } else {
          showWarning = false;
        }
      }
      break;
    case 22:
      if(input.isPressed(655424)) {
        // Choice 0 asks for confirmation in state 23; choice 1 goes to 282. Back resets choice to
        // 0.
        if(choice == 0) {
          return 23;
        } else if(choice == 1) {
          return 282;
        }
      } else if(input.isPressed(1048576)) {
        choice = 0;
        return 3;
      } else if(input.isPressed(25096)) {
        choice = 1 - choice;
      }
      return -1;
    }

    return -1;
  }

  public final void enterState(short state) {
    // Every state change resets scrolling and the codex selection, so pages open at the top; menu
    // and shop positions are kept.
    scrollOffset = 0;
    viewTop = 0;
    selectedIndex = 0;
    switch(state) {
    case 3:
      // mainImage is reloaded only when it is null, after a gc to free memory first.
      if(mainImage == null) {
        System.gc();
        mainImage = ImageLoader.load("main.png");
      }
      break;
    }
  }
//</editor-fold>
}
