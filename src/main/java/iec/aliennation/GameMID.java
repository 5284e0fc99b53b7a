package iec.aliennation;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMID extends MIDlet {

  static MainCanvas gameScreen;
  private Display display;
  static GameMID instance;

  // MIDlet constructor
  public GameMID()
  {
    // Kept static so other classes can reach the running MIDlet.
    instance = this;
    display = Display.getDisplay(this);
    // PathBuilder reads its board geometry through this static screen, so the screen has to be
    // built before any path.
    gameScreen = new MainCanvas(false);
    display.setCurrent(gameScreen);
  }

  // Standard MIDlet start method
  protected void startApp()
  {
    // Runs on first start and again on every resume after pauseApp.
    gameScreen.showNotify();
  }

  // Standard MIDlet pause method
  protected void pauseApp()
  {
    gameScreen.hideNotify();
  }

  // Standard MIDlet end method
  protected void destroyApp(boolean unconditional) { }

}
