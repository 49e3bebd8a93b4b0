package game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/**
 * 存档数据，保存在 RMS 记录中
 */
public class GameData implements Config {

  private static final String STORE = "save";

  public static int coins;
  /** shop items: 0 丰收, 1 无尽之门, 2 半价令, 3 神速令, 4 and 5 medals */
  public static boolean[] owned = new boolean[6];
  public static int level, round, heroCount;
  public static boolean tutorialEnabled;
  public static int endlessUnlocked;
  public static int endlessStage, endlessBest, endlessBudget;
  /** endless units: { type, row, col, strength, 0 } each */
  public static byte[][] endlessBoard;

  /** Loads the saved game, or sets the defaults when there is none. */
  public static void init() {
    // Defaults go in first; a record that fails partway keeps the fields read so far and defaults
    // for the rest.
    coins = 0;
    owned = new boolean[6];
    level = 0;
    round = 0;
    heroCount = 1;
    tutorialEnabled = true;
    endlessUnlocked = 0;
    endlessStage = 0;
    endlessBest = 0;
    endlessBudget = 0;
    endlessBoard = null;
    try {
      // Created when absent, so a first run finds no records and keeps the defaults.
      RecordStore rs = RecordStore.openRecordStore(STORE, true);
      // The save is always record 1, the only record save writes.
      if (rs.getNumRecords() > 0) {
        // Fields are read in exactly the order save writes them; a change to one must be made in
        // both.
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
        coins = in.readInt();
        for (int i = 0; i < owned.length; i++) {
          owned[i] = in.readBoolean();
        }
        level = in.readInt();
        round = in.readInt();
        heroCount = in.readInt();
        tutorialEnabled = in.readBoolean();
        endlessUnlocked = in.readInt();
        endlessStage = in.readInt();
        endlessBest = in.readInt();
        endlessBudget = in.readInt();
        int units = in.readInt();
        // A count of -1 leaves endlessBoard null.
        if (units >= 0) {
          endlessBoard = new byte[units][5];
          for (int i = 0; i < units; i++) {
            // Each unit is 5 bytes: type, row, col, strength, 0.
            in.readFully(endlessBoard[i]);
          }
        }
      }
      rs.closeRecordStore();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /** Writes every field to the record store. */
  public static void save() {
    try {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);
      out.writeInt(coins);
      for (int i = 0; i < owned.length; i++) {
        out.writeBoolean(owned[i]);
      }
      out.writeInt(level);
      out.writeInt(round);
      out.writeInt(heroCount);
      out.writeBoolean(tutorialEnabled);
      out.writeInt(endlessUnlocked);
      out.writeInt(endlessStage);
      out.writeInt(endlessBest);
      out.writeInt(endlessBudget);
      // -1 is no saved board
      out.writeInt(endlessBoard == null ? -1 : endlessBoard.length);
      for (int i = 0; endlessBoard != null && i < endlessBoard.length; i++) {
        out.write(endlessBoard[i]);
      }
      byte[] data = bytes.toByteArray();
      RecordStore rs = RecordStore.openRecordStore(STORE, true);
      // The first save adds record 1; every later save overwrites it.
      if (rs.getNumRecords() > 0) {
        rs.setRecord(1, data, 0, data.length);
      } else {
        rs.addRecord(data, 0, data.length);
      }
      rs.closeRecordStore();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public static void buyItem(int id) {
    owned[id] = true;
    // Item 1 also opens endless mode.
    if (id == 1) {
      endlessUnlocked = 1;
    }
  }

  /** The first heroCount rows of heroData are the player's; heroes unlock in row order. */
  public static void unlockHero(int type) {
    // Searching starts past the owned heroes, so an owned or unknown type never changes heroCount.
    for (int i = heroCount; i < heroData.length; i++) {
      if (heroData[i][0] == type) {
        heroCount = i + 1;
      }
    }
  }

  /** 神速令: hero cards need no cool-down */
  public static boolean isEasy() {
    return owned[3];
  }

  /** 半价令: heroes cost half */
  public static boolean isHard() {
    return owned[2];
  }

  /** 丰收: a miner yields 50 instead of 25 */
  public static boolean isBonusActive() {
    return owned[0];
  }
}
