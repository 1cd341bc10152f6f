/*
 * Runs the stage's enemies and their missiles. TileRenderer adds enemies while reading the map;
 * each update checks shuriken, advances hit and death timers, lets enemies in view act, then moves
 * missiles, and draw paints both lists. An enemy's state is also the index of its image in its
 * kind's array, and each missile keeps that array, finding its weapon at index 4 and its blast at
 * 5. Enemies out of view stand still, but missiles keep flying.
 */
import java.util.Vector;

/**
 * The stage's enemies and what they throw. Each kind's images are walk, attack, hit, dead, then a
 * thrown weapon and its blast where the stage loads them. A kind with a weapon throws it; a kind
 * without one strikes at close range.
 */
final class EnemyManager {

    /**
     * WALK and ATTACK are below HIT, so state < HIT is the test for a live enemy.
     */
    private static final int WALK = 0;
    private static final int ATTACK = 1;
    private static final int HIT = 2;
    private static final int DEAD = 3;
    private static final int STRIKE_RANGE = 20;
    private static final int THROW_RANGE = 96;

    private GameScreen canvas;
    private GameImage[][] kinds;
    Vector enemies = new Vector();
    /**
     * A bomb stays listed during its blast and is removed when the blast ends.
     */
    Vector shots = new Vector();

    EnemyManager(GameScreen canvas, GameImage[] firstKind, GameImage[] secondKind) {
        this.canvas = canvas;
        kinds = new GameImage[][]{firstKind, secondKind};
    }

    static final class Enemy {
        int kind;
        int x;
        int y;
        int state = WALK;
        int timer;
        int cooldown;
        boolean facingRight;
    }

    static final class Shot {
        GameImage[] images;
        int x;
        int y;
        int dir;
        int travelled;
        // Ticks left of a bomb's blast; 0 while it flies.
        int blast;
    }

    /**
     * An enemy whose feet stand at y + 32.
     */
    final void add(int kind, int x, int y) {
        Enemy enemy = new Enemy();
        enemy.kind = kind;
        enemy.x = x;
        enemy.y = y;
        enemies.addElement(enemy);
    }

    /**
     * Used by the player's special: every live enemy whose 24x32 box overlaps the view goes into
     * HIT at once; enemies already hit or dying are left alone.
     */
    final void hitAllInView() {
        for (int i = 0; i < enemies.size(); i++) {
            Enemy enemy = (Enemy) enemies.elementAt(i);
            if (enemy.state < HIT && TileRenderer.inView(enemy.x, enemy.y, 24, 32)) {
                enemy.state = HIT;
                enemy.timer = 0;
            }
        }
    }

    final void update() {
        // Backwards so removeElementAt does not skip an enemy. HIT lasts four updates (4 > 3),
        // then DEAD nine more, after which the enemy is removed and an effect added at its spot.
        for (int i = enemies.size() - 1; i >= 0; i--) {
            Enemy enemy = (Enemy) enemies.elementAt(i);
            if (enemy.state < HIT && PlayerSprite.shurikenHits(enemy.x, enemy.y, 24, 32)) {
                enemy.state = HIT;
                enemy.timer = 0;
            }
            if (enemy.state == HIT) {
                if (++enemy.timer > 3) {
                    enemy.state = DEAD;
                    enemy.timer = 0;
                }
            } else if (enemy.state == DEAD) {
                if (++enemy.timer > 8) {
                    enemies.removeElementAt(i);
                    GameLevelScreen.effectManager.add(enemy.x, enemy.y);
                }
            } else if (TileRenderer.inView(enemy.x, enemy.y, 24, 32)) {
                act(enemy);
            }
        }
        for (int i = shots.size() - 1; i >= 0; i--) {
            Shot shot = (Shot) shots.elementAt(i);
            // A bursting bomb neither moves nor hurts; it only counts down its four blast updates.
            if (shot.blast > 0) {
                if (--shot.blast == 0) {
                    shots.removeElementAt(i);
                }
                continue;
            }
            // 6 pixels per update; the limit THROW_RANGE + 24 = 120 is passed on the 21st step, at
            // 126.
            shot.x += shot.dir * 6;
            shot.travelled += 6;
            GameImage weapon = shot.images[4];
            // Overlap of the weapon image's box with the player's 24x32 box.
            boolean hitPlayer = shot.x + weapon.getWidth() > PlayerSprite.x && shot.x < PlayerSprite.x + PlayerSprite.WIDTH
                    && shot.y + weapon.getHeight() > PlayerSprite.y && shot.y < PlayerSprite.y + PlayerSprite.HEIGHT;
            if (hitPlayer) {
                PlayerSprite.hit();
            }
            // A shot stops on the player, past 120 pixels, or at a wall; without a loaded image at
            // index 5 it is dropped at once.
            if (hitPlayer || shot.travelled > THROW_RANGE + 24 || TileRenderer.blocked(shot.x, shot.y, weapon.getWidth(), weapon.getHeight())) {
                // A bomb bursts where it stops.
                if (shot.images.length > 5 && shot.images[5].image != null) {
                    shot.blast = 4;
                } else {
                    shots.removeElementAt(i);
                }
            }
        }
    }

    /**
     * An enemy in view turns to the player, walks up to its range, then attacks.
     */
    private void act(Enemy enemy) {
        // An enemy throws exactly when its kind has a loaded image at index 4.
        GameImage[] images = kinds[enemy.kind];
        boolean thrower = images.length > 4 && images[4].image != null;
        int dx = PlayerSprite.x - enemy.x;
        enemy.facingRight = dx > 0;
        // cooldown only counts down while act runs, that is while the enemy is alive and in view.
        if (enemy.cooldown > 0) {
            enemy.cooldown--;
        }
        // The attack pose holds for four calls, during which the enemy neither moves nor attacks
        // again.
        if (enemy.state == ATTACK) {
            if (++enemy.timer > 3) {
                enemy.state = WALK;
            }
            return;
        }
        // Level means tops within 32 pixels. In range (96 for a thrower, 20 for a striker,
        // measured between left edges) the enemy stops walking, attacks when cooldown is 0, then
        // rests 20 calls.
        boolean level = Math.abs(PlayerSprite.y - enemy.y) < 32;
        if (level && Math.abs(dx) <= (thrower ? THROW_RANGE : STRIKE_RANGE)) {
            if (enemy.cooldown == 0) {
                enemy.state = ATTACK;
                enemy.timer = 0;
                enemy.cooldown = 20;
                if (thrower) {
                    Shot shot = new Shot();
                    shot.images = images;
                    shot.dir = enemy.facingRight ? 1 : -1;
                    // The weapon starts just past the enemy's front: at x + 24 facing right, or
                    // one weapon width left of x, and 10 pixels below the top.
                    shot.x = enemy.facingRight ? enemy.x + 24 : enemy.x - images[4].getWidth();
                    shot.y = enemy.y + 10;
                    shots.addElement(shot);
                } else {
                    PlayerSprite.hit();
                }
            }
            return;
        }
        // Steps 2 pixels toward the player; y never changes, so an enemy neither falls nor climbs.
        int nx = enemy.x + (enemy.facingRight ? 2 : -2);
        // Walks only where there is ground ahead.
        if (!TileRenderer.blocked(nx, enemy.y, 24, 32) && TileRenderer.blocked(nx, enemy.y + 1, 24, 32)) {
            enemy.x = nx;
        }
    }

    final void draw() {
        int viewX = TileRenderer.viewX;
        int viewY = TileRenderer.viewY;
        for (int i = 0; i < enemies.size(); i++) {
            Enemy enemy = (Enemy) enemies.elementAt(i);
            GameImage image = kinds[enemy.kind][enemy.state];
            canvas.drawSprite(enemy.x - viewX, enemy.y - viewY, image.getWidth(), image.getHeight(), 0, 0, image, enemy.facingRight);
        }
        for (int i = 0; i < shots.size(); i++) {
            Shot shot = (Shot) shots.elementAt(i);
            GameImage image = shot.blast > 0 ? shot.images[5] : shot.images[4];
            // A blast image is centred on the point where its bomb stopped; a flying weapon is
            // drawn from its top left.
            canvas.drawSprite(shot.x - viewX - (shot.blast > 0 ? image.getWidth() / 2 : 0), shot.y - viewY - (shot.blast > 0 ? image.getHeight() / 2 : 0),
                    image.getWidth(), image.getHeight(), 0, 0, image, true);
        }
    }
}
