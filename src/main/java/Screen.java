/*
 * Contract between the canvas and one screen: entered when switched in, fed key presses and
 * releases, rendered, and released when left.
 */
import java.util.Vector;

/**
 * One screen of the game canvas. ScreenManager loads imagePaths into the sprite pool before enter.
 */
public abstract class Screen {

    Vector imagePaths;
    GameScreen gameScreen;

    public abstract void enter(GameScreen screen);

    public abstract void release();

    public abstract void handleKey(int keyCode);

    public abstract void onKeyReleased(int keyCode);

    public abstract void render();
}
