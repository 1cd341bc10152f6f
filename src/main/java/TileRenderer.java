/*
 * Loads a stage's text map into a grid of tile flags, adding enemies as it reads, and answers
 * collision and view questions for all other classes through static state. setCamera moves the
 * view to follow the player and draws the visible solid tiles; solidAt, blocked and inView then
 * work in map pixels against that grid and view. PlayerSprite also writes to the grid when it
 * clears the boss mark.
 */
import java.io.InputStream;

/**
 * The stage's tile map, read from /res/map0.txt to map2.txt: one line per row of 16x16 tiles,
 * one character per tile.
 *   .  empty            #  solid (ground, roof or wall)
 *   0  dialogue slot 0  1  dialogue slot 1
 *   E  stage exit       B  the boss's mark (stage 2)
 *   a  enemy of the first kind, b  enemy of the second kind, standing with its feet on this row
 */
final class TileRenderer {

    static final int EMPTY = 0;
    static final int SOLID = 1;
    static final int TALK_0 = 2;
    static final int TALK_1 = 3;
    static final int EXIT = 4;
    static final int BOSS = 5;

    /**
     * With no map loaded the width is 0, so every point counts as solid.
     */
    static int[][] tileFlags = new int[0][0];
    // Top left of the view, in map pixels.
    static int viewX;
    static int viewY;
    private GameScreen canvas;
    private EnemyManager enemyManager;
    private GameImage mapImage;

    TileRenderer(GameScreen canvas, EnemyManager enemyManager) {
        this.canvas = canvas;
        this.enemyManager = enemyManager;
    }

    final void load(int stage, GameImage mapImage) {
        this.mapImage = mapImage;
        // A missing or unreadable file leaves the text empty, which gives a map with no rows.
        String text = "";
        try {
            InputStream in = getClass().getResourceAsStream("/res/map" + stage + ".txt");
            StringBuffer buffer = new StringBuffer();
            int c;
            // Each byte becomes one char, and carriage returns are dropped so both line endings
            // split the same way.
            while ((c = in.read()) != -1) {
                if (c != '\r') {
                    buffer.append((char) c);
                }
            }
            in.close();
            // trim drops blank lines at the ends, which would otherwise add rows.
            text = buffer.toString().trim();
        } catch (Exception e) {
        }
        String[] lines = SaveStore.split(text, "\n");
        // Every row is as wide as the first line: shorter lines end in EMPTY, longer ones are cut.
        tileFlags = new int[lines.length][lines.length == 0 ? 0 : lines[0].length()];
        for (int row = 0; row < lines.length; row++) {
            for (int col = 0; col < lines[row].length() && col < tileFlags[row].length; col++) {
                char mark = lines[row].charAt(col);
                // Position in "#01EB" plus one gives SOLID 1, TALK_0 2, TALK_1 3, EXIT 4, BOSS 5;
                // any other character, enemy letters included, gives -1 + 1 = EMPTY.
                int flag = "#01EB".indexOf(mark) + 1;
                if (mark == 'a' || mark == 'b') {
                    // Kind 0 for a and 1 for b; y = row * 16 - 16 puts the 32-pixel enemy's feet
                    // on the bottom of this row.
                    enemyManager.add(mark - 'a', col * 16, row * 16 - 16);
                }
                tileFlags[row][col] = flag;
            }
        }
    }

    /**
     * Takes the values that GameLevelScreen stored for the stage; only keepRow has a meaning: the
     * row of the view at which the player is kept. The view stays inside the map. Draws the
     * visible tiles.
     */
    final void setCamera(int cameraWidth, int keepRow, int cameraX, int cameraY) {
        // Centres the player's middle, x + 12, then clamps to the map: with a 176-wide screen and
        // a 640-wide map, x = 300 gives 300 + 12 - 88 = 224, under the limit 464. A map narrower
        // than the screen pins the view at 0.
        viewX = clamp(PlayerSprite.x + 12 - GameScreen.screenWidth / 2, width() - GameScreen.screenWidth);
        viewY = clamp(PlayerSprite.y - keepRow * 16, tileFlags.length * 16 - GameScreen.screenHeight);
        // Counts the 16-pixel frames across the map image, at least 1 so the modulo never divides
        // by zero; with one frame both tile types use frame 0.
        int tiles = Math.max(1, mapImage.getWidth() / 16);
        // Rows and columns partly shown at the far edges are drawn too.
        for (int row = viewY / 16; row <= (viewY + GameScreen.screenHeight) / 16 && row < tileFlags.length; row++) {
            for (int col = viewX / 16; col <= (viewX + GameScreen.screenWidth) / 16 && col < tileFlags[row].length; col++) {
                if (tileFlags[row][col] == SOLID) {
                    // A tile with open space above is a surface tile (0); below the surface, the fill tile (1).
                    int tile = (row > 0 && tileFlags[row - 1][col] == SOLID ? 1 : 0) % tiles;
                    canvas.drawSprite(col * 16 - viewX, row * 16 - viewY, 16, 16, tile * 16, 0, mapImage, true);
                }
            }
        }
    }

    private static int clamp(int value, int max) {
        return Math.max(0, Math.min(value, max));
    }

    private static int width() {
        return tileFlags.length == 0 ? 0 : tileFlags[0].length * 16;
    }

    /**
     * The map's sides and bottom are walls; above the map is open.
     */
    static boolean solidAt(int px, int py) {
        // Left of, right of or below the map counts as solid; above the top is open, so the rope
        // can rise past it.
        if (px < 0 || px >= width() || py >= tileFlags.length * 16) {
            return true;
        }
        return py >= 0 && tileFlags[py / 16][px / 16] == SOLID;
    }

    /**
     * Whether a box in map pixels overlaps a solid tile.
     */
    static boolean blocked(int x, int y, int w, int h) {
        // Samples points 16 pixels apart, clamped to the far edge, so every tile the box touches
        // gets a sample: a 24-wide box tests x, x + 16 and x + 23.
        for (int py = y; py < y + h + 15; py += 16) {
            for (int px = x; px < x + w + 15; px += 16) {
                if (solidAt(Math.min(px, x + w - 1), Math.min(py, y + h - 1))) {
                    return true;
                }
            }
        }
        return false;
    }

    static boolean inView(int x, int y, int w, int h) {
        // True when any part of the box overlaps the screen.
        return x + w > viewX && x < viewX + GameScreen.screenWidth && y + h > viewY && y < viewY + GameScreen.screenHeight;
    }
}
