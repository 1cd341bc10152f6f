/**
 * The ninja: walking, crouching, falling, the rope, the shuriken and the special attack. Its
 * position is in map pixels. The pose is the index of its image in the sprite pool.
 */
final class PlayerSprite {

    static final int WIDTH = 24;
    static final int HEIGHT = 32;
    static final int ROPE_REACH = 112;
    private static final int ROPE_NONE = 0;
    private static final int ROPE_FLYING = 1;
    private static final int ROPE_RETURNING = 2;
    private static final int ROPE_HOOKED = 3;

    /**
     * Static so enemies, the boss and the camera read the player without a reference; x and y are
     * the top left of the 24x32 box.
     */
    static int x;
    static int y;
    static int pose;
    // Live shuriken, in map pixels; a direction of 0 is a free slot.
    private static int[] shurikenX = new int[4];
    private static int[] shurikenY = new int[4];
    private static int[] shurikenDir = new int[4];
    private GameScreen canvas;
    private EnemyManager enemyManager;
    private boolean facingRight = true;
    /**
     * FLYING while the hook rises, RETURNING while it comes back unhooked, HOOKED while the player
     * hangs or climbs; ropeDir is -1, 0 or 1.
     */
    private int rope = ROPE_NONE;
    private int ropeDir;
    private int hookX;
    private int hookY;
    // Ticks that the throw or special pose stays on.
    private int actionTimer;
    /**
     * Pose shown while actionTimer runs: 3 or 4 after a throw, 18 after the special.
     */
    private int actionPose;

    PlayerSprite(GameScreen canvas, EnemyManager enemyManager) {
        this.canvas = canvas;
        this.enemyManager = enemyManager;
        pose = 0;
        // A new array frees every slot, so shuriken from the last stage vanish; their old X and Y
        // remain but are ignored while the direction is 0.
        shurikenDir = new int[4];
    }

    static void setSpawn(int spawnX, int spawnY) {
        x = spawnX;
        y = spawnY;
    }

    /**
     * Takes one point of HP, unless the player is already dead.
     */
    static void hit() {
        // Pose 14 is the one update() ends the stage on; HP never goes below 0 through this
        // method.
        if (pose != 14 && GameScreen.playerHp > 0) {
            GameScreen.playerHp--;
        }
    }

    /**
     * Whether a shuriken meets the box; the first one that does is used up.
     */
    static boolean shurikenHits(int bx, int by, int bw, int bh) {
        // Shuriken are 8x8. Using up the first match means one shuriken damages only one box,
        // whichever caller asks first.
        for (int i = 0; i < shurikenDir.length; i++) {
            if (shurikenDir[i] != 0 && shurikenX[i] + 8 > bx && shurikenX[i] < bx + bw
                    && shurikenY[i] + 8 > by && shurikenY[i] < by + bh) {
                shurikenDir[i] = 0;
                return true;
            }
        }
        return false;
    }

    final void update() {
        // The revive was refused.
        if (pose == 14) {
            GameScreen.stageFailed = true;
            return;
        }
        // At 0 HP update opens the charge prompt in data mode instead of playing, and nothing else
        // runs.
        if (GameScreen.playerHp <= 0) {
            canvas.gameLogic.chargeMode = ChargeCanvas.CHARGE_DATA;
            canvas.gameLogic.activate();
            return;
        }
        // Shuriken move before input, so one thrown in this update first moves on the next.
        moveShuriken();
        // Counted down before new actions may reset it: a throw's pose shows for 2 updates, the
        // special's for 4.
        if (actionTimer > 0) {
            actionTimer--;
        }
        // While the rope is out the player never falls; otherwise, off the ground, the player
        // drops up to 8 pixels an update.
        if (rope != ROPE_NONE) {
            updateRope();
        } else if (!onGround()) {
            drop(8);
            pose = 13;
        } else if (KeyState.keyRopeLeft || KeyState.keyUp || KeyState.keyRopeRight) {
            ropeDir = KeyState.keyRopeLeft ? -1 : KeyState.keyRopeRight ? 1 : 0;
            if (ropeDir != 0) {
                facingRight = ropeDir > 0;
            }
            hookX = x + WIDTH / 2;
            hookY = y;
            rope = ROPE_FLYING;
            pose = ropeDir == 0 ? 5 : 6;
        } else {
            boolean crouching = KeyState.keyDown;
            // Special and throw may both fire in one update; the throw comes second, so its pose
            // wins.
            if (KeyState.keySpecial) {
                KeyState.keySpecial = false;
                // The special costs one HP.
                GameScreen.playerHp--;
                enemyManager.hitAllInView();
                actionPose = 18;
                actionTimer = 4;
            }
            if (KeyState.keyConfirm) {
                KeyState.keyConfirm = false;
                throwShuriken(crouching);
                actionPose = crouching ? 4 : 3;
                actionTimer = 2;
            }
            boolean walking = false;
            // Crouching blocks walking. With both sides held keyRight wins, and facing turns even
            // when the step is blocked.
            if (!crouching && (KeyState.keyLeft || KeyState.keyRight)) {
                facingRight = KeyState.keyRight;
                walking = walk(facingRight ? 4 : -4);
            }
            // Precedence: action pose, then crouch 2, walk 1, stand 0.
            pose = actionTimer > 0 ? actionPose : crouching ? 2 : walking ? 1 : 0;
        }
        // Runs after every kind of move, rope included, so marks are met wherever the box ends up.
        checkMarks();
    }

    private static boolean onGround() {
        // True when the box moved one pixel down would overlap a solid tile or the map's bottom.
        return TileRenderer.blocked(x, y + 1, WIDTH, HEIGHT);
    }

    /**
     * Moves down by up to the given pixels, stopping on the ground; tells whether it is there.
     */
    private static boolean drop(int pixels) {
        // One pixel at a time so the feet stop exactly on the ground: with ground 3 pixels below,
        // drop(8) moves 3 and returns true.
        for (int i = 0; i < pixels && !onGround(); i++) {
            y++;
        }
        return onGround();
    }

    /**
     * Steps up one tile where the way ahead is blocked only at the feet.
     */
    private boolean walk(int dx) {
        // If the higher spot is blocked too, nothing moves. No ground is checked after a step; a
        // player left in the air falls on the next update.
        if (!TileRenderer.blocked(x + dx, y, WIDTH, HEIGHT)) {
            x += dx;
            return true;
        }
        if (!TileRenderer.blocked(x + dx, y - 16, WIDTH, HEIGHT)) {
            x += dx;
            y -= 16;
            return true;
        }
        return false;
    }

    private void updateRope() {
        // Each update the hook rises up to 4 steps of 4 pixels, plus 4 sideways per step on a
        // slant, stopping at the first solid pixel. At 112 pixels above the player's top, 7
        // updates of open air, it turns back.
        if (rope == ROPE_FLYING) {
            for (int step = 0; step < 4 && rope == ROPE_FLYING; step++) {
                hookX += ropeDir * 4;
                hookY -= 4;
                if (TileRenderer.solidAt(hookX, hookY)) {
                    rope = ROPE_HOOKED;
                } else if (y - hookY >= ROPE_REACH) {
                    rope = ROPE_RETURNING;
                }
            }
        } else if (rope == ROPE_RETURNING) {
            // Comes back 16 pixels per update on the same slant until it is level with the
            // player's top.
            hookX -= ropeDir * 16;
            hookY += 16;
            if (hookY >= y) {
                rope = ROPE_NONE;
            }
        } else if (KeyState.keyUp) {
            climb();
            return;
        } else if (KeyState.keyDown) {
            // Slides down the rope and lets go on the ground.
            if (drop(4)) {
                rope = ROPE_NONE;
            }
            pose = 9;
            return;
        } else {
            pose = 8;
            return;
        }
        // Flying and returning keep the throwing pose.
        pose = ropeDir == 0 ? 5 : 6;
    }

    /**
     * Pulls the player up toward the hook. With the head at the hooked tile, the player flips onto
     * it where there is room.
     */
    private void climb() {
        // Example: a hook at (100, 40) is row 2, col 6; the player heads for x = 88 by at most 4
        // pixels and rises 4 per update. At y 48, the tile's bottom, it tries the box at (92, 0),
        // centred on top of that tile, and leaves the rope if that box is clear; if not, it stays
        // under the tile.
        int hookRow = hookY / 16;
        int hookCol = hookX / 16;
        int targetX = hookX - WIDTH / 2;
        x += Math.max(-4, Math.min(4, targetX - x));
        y -= 4;
        pose = 8;
        int tileBottom = hookRow * 16 + 16;
        if (y <= tileBottom) {
            y = tileBottom;
            int roofX = hookCol * 16 - 4;
            int roofY = hookRow * 16 - HEIGHT;
            if (!TileRenderer.blocked(roofX, roofY, WIDTH, HEIGHT)) {
                x = roofX;
                y = roofY;
                rope = ROPE_NONE;
                pose = 10;
            }
        }
    }

    private void throwShuriken(boolean crouching) {
        // Takes the first of four free slots; with all four flying no shuriken is made, though the
        // throw pose still shows.
        for (int i = 0; i < shurikenDir.length; i++) {
            if (shurikenDir[i] == 0) {
                shurikenDir[i] = facingRight ? 1 : -1;
                shurikenX[i] = facingRight ? x + WIDTH : x - 8;
                shurikenY[i] = y + (crouching ? 18 : 8);
                return;
            }
        }
    }

    private void moveShuriken() {
        for (int i = 0; i < shurikenDir.length; i++) {
            if (shurikenDir[i] != 0) {
                // 10 pixels per update; the slot is freed on touching a wall or leaving the view.
                shurikenX[i] += shurikenDir[i] * 10;
                if (TileRenderer.blocked(shurikenX[i], shurikenY[i], 8, 8) || !TileRenderer.inView(shurikenX[i], shurikenY[i], 8, 8)) {
                    shurikenDir[i] = 0;
                }
            }
        }
    }

    private void checkMarks() {
        int[][] flags = TileRenderer.tileFlags;
        // Scans only the tiles the 24x32 box covers, clipped to the map: 2 or 3 rows by 2 or 3
        // columns.
        for (int row = Math.max(0, y / 16); row <= (y + HEIGHT - 1) / 16 && row < flags.length; row++) {
            for (int col = Math.max(0, x / 16); col <= (x + WIDTH - 1) / 16 && col < flags[row].length; col++) {
                int flag = flags[row][col];
                // Subtracting TALK_0 maps TALK_0 and TALK_1 to dialogue slots 0 and 1.
                if (flag == TileRenderer.TALK_0 || flag == TileRenderer.TALK_1) {
                    GameLevelScreen.dialogueActive = true;
                    GameLevelScreen.dialogueTriggered[flag - TileRenderer.TALK_0] = true;
                } else if (flag == TileRenderer.EXIT && GameScreen.stage < 2) {
                    GameScreen.stageCleared = true;
                } else if (flag == TileRenderer.BOSS) {
                    // Clearing the mark wakes the boss only once; loading the map again brings the
                    // mark back.
                    flags[row][col] = TileRenderer.EMPTY;
                    BossController.bossActive = true;
                }
            }
        }
    }

    final void draw() {
        int viewX = TileRenderer.viewX;
        int viewY = TileRenderer.viewY;
        // pose indexes the sprite pool directly; the same pool gives the shuriken at 11, the hook
        // at 12 and image 19 shown during the special.
        GameImage image = canvas.getSprite(pose);
        canvas.drawSprite(x - viewX, y - viewY, image.getWidth(), image.getHeight(), 0, 0, image, facingRight);
        if (rope != ROPE_NONE) {
            canvas.graphics.setColor(255, 255, 255);
            // White line from the player's centre, 4 pixels below the top, to the hook point; the
            // hook sprite is offset 4 pixels up and left of that point.
            canvas.graphics.drawLine(x + WIDTH / 2 - viewX, y + 4 - viewY, hookX - viewX, hookY - viewY);
            GameImage hook = canvas.getSprite(12);
            canvas.drawSprite(hookX - 4 - viewX, hookY - 4 - viewY, hook.getWidth(), hook.getHeight(), 0, 0, hook, true);
        }
        GameImage shuriken = canvas.getSprite(11);
        for (int i = 0; i < shurikenDir.length; i++) {
            if (shurikenDir[i] != 0) {
                canvas.drawSprite(shurikenX[i] - viewX, shurikenY[i] - viewY, shuriken.getWidth(), shuriken.getHeight(), 0, 0, shuriken, true);
            }
        }
        // Drawn in screen, not map, coordinates: centred on the screen while the special pose
        // lasts.
        if (actionTimer > 0 && actionPose == 18) {
            GameImage tool = canvas.getSprite(19);
            canvas.drawSprite((GameScreen.screenWidth - tool.getWidth()) / 2, (GameScreen.screenHeight - tool.getHeight()) / 2, tool.getWidth(), tool.getHeight(), 0, 0, tool, true);
        }
    }
}
