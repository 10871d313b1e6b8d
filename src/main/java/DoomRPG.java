import java.util.Random;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

// The MIDlet main class.
public final class DoomRPG extends MIDlet {

  /**
   * instance, display, runtime and random are set only on the first startApp; they stay null until
   * then.
   */
  public static DoomRPG instance;
  public static GameScreen gameCanvas;
  public static Random random;

  public static Display display;

  // memory bookkeeping
  public static long freeMemoryAtStart;
  public static Runtime runtime;

  // set when paused while a track was playing
  public boolean trackWasPlaying;


  // startApp creates the GameScreen canvas on first launch; later calls resume rendering and sound.
  public final void startApp() throws MIDletStateChangeException {
    // gameCanvas is null only on first launch. Later startApp calls are resumes after pauseApp, so
    // the else branch undoes its render gate and sound stop.
    if (gameCanvas == null) {
      runtime = Runtime.getRuntime();
      display = Display.getDisplay(this);
      instance = this;

      // Collecting garbage before sampling keeps uncollected garbage out of freeMemoryAtStart.
      System.gc();
      freeMemoryAtStart = runtime.freeMemory();
      random = new Random();

      GameScreen.compactMemory();
      // measure how much memory the canvas takes
      GameScreen.canvasMemoryUsed = runtime.freeMemory();
      gameCanvas = new GameScreen(this);
      
      display.setCurrent(gameCanvas);

      gameCanvas.start();
      System.gc();
      // canvasMemoryUsed ends as free memory before canvas creation minus free memory after start
      // and a second gc, which is the heap the running canvas holds.
      GameScreen.canvasMemoryUsed -= runtime.freeMemory();
    } else {
      // renderPaused is only written under pauseLock, here and in pauseApp and destroyApp.
      synchronized (GameScreen.pauseLock) {
        GameScreen.renderPaused = false;
      }
      if (SoundManager.enabled) {
        SoundManager.prefetchBackground();
      }
      if (trackWasPlaying) {
        SoundManager.resumeTrack();
      }
    }
  }

  // pauseApp is called when the MIDlet is paused. it halts rendering and stops sound.
  public final void pauseApp() {
    synchronized (GameScreen.pauseLock) {
      GameScreen.renderPaused = true;
    }
    // Read before stopTrack, so it records whether a track was playing at pause time; startApp
    // resumes only then.
    trackWasPlaying = SoundManager.isTrackPlaying();
    if (SoundManager.enabled) {
      SoundManager.stopTrack();
      SoundManager.stopAll();
    }
  }

  // destroyApp is called when the MIDlet is terminated. it stops media playback and releases resources.
  public final void destroyApp(boolean destroy) throws MIDletStateChangeException {
    synchronized (GameScreen.pauseLock) {
      GameScreen.renderPaused = true;
    }

    // Sound is stopped here whether or not SoundManager.enabled is set, unlike pauseApp.
    SoundManager.stopTrack();
    MapRenderer.releaseMapData();
    WorldState.resetWorld();
    GameScreen.unloadImages(false);
  }

  // showError displays an error message and logs it.
  public static final void showError(String message) {
    Alert alertDialog = new Alert("Error!");
    alertDialog.setType(AlertType.ERROR);
    // keep the alert on screen until dismissed
    alertDialog.setTimeout(Alert.FOREVER);

    System.out.println("Error: " + message);
    alertDialog.setString("We're sorry, an error has occurred. Please try starting the application again.\n\nError Details: " + message);
    // display is set only by the first startApp, so this relies on the MIDlet having started.
    display.setCurrent(alertDialog);
  }

  public DoomRPG() {
  }
}
