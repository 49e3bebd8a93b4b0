package game;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.junit.Test;

import eng.Host;

/** The program as MicroEmulator starts it: the MIDlet, its screen and the running loop. */
public class StartTest {

  @Test
  public void startsThroughSplashLogoAndLoadingToTheMenuAndExits() throws Exception {
    // This starts the game only if no earlier test started the emulator in this JVM.
    MIDlet midlet = Host.start("game.GameMidlet");
    long end = System.currentTimeMillis() + 15000;
    // The MIDlet sets its screen on its own thread, so the test polls until the 15 s deadline.
    while (Display.getDisplay(midlet).getCurrent() == null && System.currentTimeMillis() < end) {
      Thread.sleep(5);
    }
    GameScreen screen = (GameScreen) Display.getDisplay(midlet).getCurrent();
    StringBuffer seen = new StringBuffer();
    while (screen.getState() != 3 && System.currentTimeMillis() < end) {
      String s = screen.getState() + ",";
      // Each state is recorded once per run of equal values. 0, 0, 1 gives ",0," then ",0,,1,".
      if (!seen.toString().endsWith("," + s)) {
        seen.append(",").append(s);
      }
      Thread.sleep(5);
    }
    assertEquals(",0,,1,,13,", seen.toString());
    assertEquals(3, screen.getState());

    // exit is the last of the seven entries: down six times, select, then confirm
    for (int i = 0; i < 6; i++) {
      Host.press(screen, Play.DOWN);
      // The loop runs on its own thread. 150 ms lets it take each press, and no release is sent.
      Thread.sleep(150);
    }
    Host.press(screen, Play.NUM5);
    Thread.sleep(150);
    assertEquals(7, screen.getState());
    Host.press(screen, Play.NUM5);
    Thread.sleep(300);
    assertEquals(200, screen.getState());
  }
}
