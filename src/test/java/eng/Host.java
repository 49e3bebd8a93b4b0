package eng;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** A MIDlet that does nothing: it only brings up MicroEmulator's device and record stores. */
public class Host extends MIDlet {

  private static MIDlet midlet;

  /** Starts MicroEmulator headless in this JVM and class loader with the MIDlet class, once. */
  public static MIDlet start(String midletClass) {
    // Only the first call starts the emulator. Later calls ignore the class name and return that
    // first MIDlet, so every test in the JVM shares whichever MIDlet started first.
    if (midlet == null) {
      Headless.main(new String[] { "--usesystemclassloader", "--rms", "memory", midletClass });
      midlet = MIDletBridge.getCurrentMIDlet();
    }
    return midlet;
  }

  public static void press(BaseCanvas canvas, int keyCode) {
    canvas.keyPressed(keyCode);
  }

  public static void release(BaseCanvas canvas, int keyCode) {
    canvas.keyReleased(keyCode);
  }

  public static void hide(BaseCanvas canvas) {
    canvas.hideNotify();
  }

  protected void startApp() {
  }

  protected void pauseApp() {
  }

  protected void destroyApp(boolean unconditional) {
  }
}
