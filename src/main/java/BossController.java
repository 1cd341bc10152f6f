/**
 * Stage 2's boss. It wakes at its mark, notices the player, comes at it and strikes at close
 * range. Each shuriken takes one point; at none it dies and the stage is passed.
 */
final class BossController {

    private static final int SEE = 0;
    private static final int CHASE = 1;
    private static final int FALL = 2;
    private static final int DEAD = 3;
    private static final int WIDTH = 32;
    private static final int HEIGHT = 48;

    /**
     * Set true by PlayerSprite when the player first steps on the boss mark; each new
     * BossController sets it back to false, so a retried stage starts with the boss asleep.
     */
    static boolean bossActive;
    private GameScreen canvas;
    private GameImage[] images;
    int hp;
    private int x;
    private int y;
    private int state = SEE;
    /**
     * timer counts updates since the last change of state; cooldown counts down the gap between
     * strikes.
     */
    private int timer;
    private int cooldown;
    private boolean facingRight;

    BossController(GameScreen canvas, GameImage boss, GameImage see, GameImage fall, GameImage dead, int hp) {
        this.canvas = canvas;
        // Indexed by state.
        images = new GameImage[]{see, boss, fall, dead};
        this.hp = hp;
        bossActive = false;
        int[][] flags = TileRenderer.tileFlags;
        // Scans every tile, so with several marks the last in row order wins, and with none x and
        // y stay 0. y puts the 48-pixel body's feet on the mark's bottom edge: a mark on row 10
        // gives y = 10 * 16 + 16 - 48 = 128, feet at 176.
        for (int row = 0; row < flags.length; row++) {
            for (int col = 0; col < flags[row].length; col++) {
                if (flags[row][col] == TileRenderer.BOSS) {
                    x = col * 16;
                    y = row * 16 + 16 - HEIGHT;
                }
            }
        }
    }

    /**
     * Moves the boss and draws it.
     */
    final void update() {
        timer++;
        if (cooldown > 0) {
            cooldown--;
        }
        // A shuriken counts in SEE, CHASE or FALL alike, so hits while it reels still take HP.
        // timer is reset after the ++ above, so FALL lasts three more updates (timer 1, 2, then 3
        // > 2) and DEAD eleven before the stage clears.
        if (state != DEAD && PlayerSprite.shurikenHits(x, y, WIDTH, HEIGHT)) {
            hp--;
            state = hp > 0 ? FALL : DEAD;
            timer = 0;
        }
        if (state == DEAD) {
            if (timer > 10) {
                GameScreen.stageCleared = true;
            }
        } else if (state == SEE || state == FALL) {
            // SEE ends on the ninth update, when timer 9 > 8.
            if (timer > (state == SEE ? 8 : 2)) {
                state = CHASE;
            }
        } else {
            // Compares centres, the player being 24 wide and the boss 32. Farther than 20 pixels
            // it steps 2 pixels, held back by walls; closer, it strikes when cooldown is 0 and its
            // feet are within 32 pixels of the player's, then waits 15 updates.
            int dx = PlayerSprite.x + PlayerSprite.WIDTH / 2 - (x + WIDTH / 2);
            facingRight = dx > 0;
            if (Math.abs(dx) > 20) {
                int nx = x + (facingRight ? 2 : -2);
                if (!TileRenderer.blocked(nx, y, WIDTH, HEIGHT)) {
                    x = nx;
                }
            } else if (cooldown == 0 && Math.abs(PlayerSprite.y + PlayerSprite.HEIGHT - (y + HEIGHT)) < 32) {
                PlayerSprite.hit();
                cooldown = 15;
            }
        }
        // The image is picked by state and drawn at the map position less the view offset.
        GameImage image = images[state];
        canvas.drawSprite(x - TileRenderer.viewX, y - TileRenderer.viewY, image.getWidth(), image.getHeight(), 0, 0, image, facingRight);
    }
}
