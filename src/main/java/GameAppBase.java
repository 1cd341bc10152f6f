/*
 * Entry point on the handset: startApp runs on every start or resume, makes the GameScreen only
 * the first time, puts it on the display and resumes it; pause and destroy do nothing.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet that the handset starts. It builds the game canvas once and shows it.
 */
public final class GameAppBase extends MIDlet {

    Display display;
    GameScreen screen;

    protected final void startApp() {
        // ChargeCanvas is built inside GameScreen and reads display, so it is set first.
        display = Display.getDisplay(this);
        if (screen == null) {
            screen = new GameScreen(this);
        }
        display.setCurrent(screen);
        screen.resume();
    }

    protected final void pauseApp() {
    }

    protected final void destroyApp(boolean unconditional) {
    }
}
