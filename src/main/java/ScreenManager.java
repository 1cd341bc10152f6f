/**
 * Switches the canvas between screens and fills the sprite pool for the screen that comes in.
 */
final class ScreenManager {

    GameScreen canvas;

    final void attach(GameScreen canvas) {
        this.canvas = canvas;
    }

    /**
     * The outgoing screen is released only when releaseFrom is set; the incoming screen's images
     * go into the pool before enter, so enter can already use them.
     */
    final void switchScreen(Screen from, Screen to, boolean releaseFrom) {
        if (releaseFrom && from != null) {
            from.release();
        }
        // Loaded in order, so a sprite's pool index is its path's index in imagePaths.
        for (int i = 0; i < to.imagePaths.size(); i++) {
            canvas.addSprite((String) to.imagePaths.elementAt(i));
        }
        to.enter(canvas);
        canvas.currentScreen = to;
    }
}
