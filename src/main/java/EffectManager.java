/*
 * Keeps a list of short-lived markers in map pixels, drawn each update at their place less the
 * view offset and dropped when their count runs out; EnemyManager adds one where each dead enemy
 * is removed.
 */
import java.util.Vector;

/**
 * Shows good.png for a moment where an enemy fell.
 */
final class EffectManager {

    private GameScreen canvas;
    private GameImage goodImage;
    // Each effect is {x, y, ticks left}, in map pixels.
    Vector effects = new Vector();

    EffectManager(GameScreen canvas, GameImage goodImage) {
        this.canvas = canvas;
        this.goodImage = goodImage;
    }

    final void add(int x, int y) {
        effects.addElement(new int[]{x, y, 8});
    }

    /**
     * Draws the effects and ages them.
     */
    final void update() {
        // Walks backwards so removing an entry does not skip the next; each effect is drawn 8
        // times while its count goes from 8 to 0.
        for (int i = effects.size() - 1; i >= 0; i--) {
            int[] effect = (int[]) effects.elementAt(i);
            canvas.drawSprite(effect[0] - TileRenderer.viewX, effect[1] - TileRenderer.viewY, goodImage.getWidth(), goodImage.getHeight(), 0, 0, goodImage, true);
            if (--effect[2] == 0) {
                effects.removeElementAt(i);
            }
        }
    }
}
