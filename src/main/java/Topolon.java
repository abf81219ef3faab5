/*
 * Launches the game. The first startApp creates the GameScreen2 canvas and runs it on a new
 * thread, and every startApp shows that canvas. quit ends the MIDlet.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Topolon extends MIDlet {

  private GameScreen2 screen;

  protected void startApp() {
    if (screen == null) {
      screen = new GameScreen2(this);
      new Thread(screen).start();
    }
    Display.getDisplay(this).setCurrent(screen);
  }

  protected void pauseApp() {
  }

  protected void destroyApp(boolean unconditional) {
  }

  public void quit() {
    notifyDestroyed();
  }
}
