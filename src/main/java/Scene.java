/**
 * A Screen that a stage runs in, with the fixed 176x208 play area.
 */
public abstract class Scene extends Screen {

    GameScreen canvas;
    int screenWidth = 176;
    int screenHeight = 208;

    public abstract void start(GameScreen canvas);

    public abstract void stop();

    public abstract void handleKeyPressed(int key);

    public abstract void handleKeyReleased(int key);

    public abstract void tick();

    /**
     * gameScreen is stored before start runs, so start can already reach it; the canvas field is
     * not set here.
     */
    public final void enter(GameScreen screen) {
        gameScreen = screen;
        start(screen);
    }

    public final void release() {
        stop();
    }

    public final void handleKey(int keyCode) {
        handleKeyPressed(keyCode);
    }

    public final void onKeyReleased(int keyCode) {
        handleKeyReleased(keyCode);
    }

    /**
     * Each render runs one tick, so the stage advances once per frame drawn.
     */
    public final void render() {
        tick();
    }
}
