/*
 * Full-screen canvas that runs the frame loop, keeps a fixed pool of 35 reusable image slots and
 * passes painting and key events to whichever Screen is current. The constructor builds the level
 * and menu screens, attaches a ScreenManager and switches to the menu. resume starts a thread in
 * run, which about every 100 ms either repaints this canvas through updateFrame or, while
 * ChargeCanvas.active is set, repaints gameLogic; pause or a newer thread ends the loop. The
 * graphics field holds the live Graphics only while paint runs, so the drawing helpers are meant
 * to be called from a screen's render. The static flags are shared with other screens and gate
 * hideNotify.
 */
import java.util.Random;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;

final class GameScreen extends GameCanvas implements Runnable, CommandListener {

    public static int stage = 0;
    public static int playerHp = 5;
    public static boolean gameStarted = false;
    public static boolean paused;
    public static boolean stageCleared;
    public static boolean stageFailed;
    public static boolean showingConfirmDialog;
    ChargeCanvas gameLogic;
    GameAppBase app;
    boolean initialized;
    public Graphics graphics = null;
    short spriteCount = 0;
    short cursor = 0;
    GameImage[] spritePool;
    public Screen currentScreen = null;
    Thread thread = null;
    private long pauseStamp;
    private long pausedDuration;
    private long lastFrameTime = -1L;
    private long frameTimeAccum = 0L;
    private int frameCount = 0;
    static int screenHeight;
    static int screenWidth;
    GameLevelScreen gameScene = null;
    MenuScreen menuScreen = null;
    ScreenManager screenManager = null;
    private Random random = new Random(System.currentTimeMillis());
    Font font;
    boolean exitRequested = false;

    /**
     * Takes the absolute value of a random int, reduces it modulo the span size max + 1 - min and
     * shifts it by min, giving min..max inclusive; for min -2 and max 2 the span is 5, so a draw
     * of 13 gives 13 % 5 = 3 and then 3 - 2 = 1.
     */
    public final int randomInt(int min, int max) {
        int nextInt = random.nextInt();
        if (nextInt < 0) {
            nextInt = -nextInt;
        }
        return nextInt % (max + 1 - min) + min;
    }

    /**
     * super(false) leaves key events delivered to keyPressed and keyReleased. The logical screen
     * size is fixed at 176x208 whatever the device reports, and every pool slot gets an empty
     * GameImage so later loads reuse objects instead of allocating.
     */
    protected GameScreen(GameAppBase app) {
        super(false);
        setFullScreenMode(true);
        this.app = app;
        gameLogic = new ChargeCanvas(this.app, this.app.display);
        screenHeight = 208;
        screenWidth = 176;
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        spritePool = new GameImage[35];
        for (int i = spritePool.length - 1; i >= 0; i--) {
            spritePool[i] = new GameImage();
        }
        gameScene = new GameLevelScreen();
        menuScreen = new MenuScreen();
        screenManager = new ScreenManager();
        screenManager.attach(this);
        // The old screen is null because no screen has been shown yet.
        screenManager.switchScreen(null, menuScreen, false);
    }

    /**
     * Empties every slot and resets both counters, so the next addSprite fills slot 0 and the next
     * nextSprite returns slot 0 again.
     */
    protected final void releaseSprites() {
        for (int i = spritePool.length - 1; i >= 0; i--) {
            spritePool[i].release();
        }
        spriteCount = 0;
        cursor = 0;
    }

    /**
     * Fills slots strictly in order, so at most 35 loads fit between calls to releaseSprites; the
     * returned object is the slot just filled.
     */
    protected final GameImage addSprite(String name) {
        spritePool[spriteCount].load(name);
        spriteCount++;
        return spritePool[spriteCount - 1];
    }

    /**
     * cursor is 1-based and cycles 1..spriteCount, so it returns the loaded slots
     * 0..spriteCount-1. With spriteCount 3 the order is 0,1,2,0,...
     */
    protected final GameImage nextSprite() {
        // With spriteCount 0 the cursor still becomes 1, so slot 0 is returned.
        if (++cursor > spriteCount) {
            cursor = 1;
        }
        return spritePool[cursor - 1];
    }

    /**
     * Bounds are checked against the pool length, not spriteCount, so a slot that was never loaded
     * can be returned; an out-of-range index gives null.
     */
    protected final GameImage getSprite(int index) {
        if (index >= 0 && index < spritePool.length) {
            return spritePool[index];
        }
        return null;
    }

    protected final void showNotify() {
    }

    /**
     * Suspends only during active play with no overlay showing. The paused flag stops onHide
     * firing twice.
     */
    protected final void hideNotify() {
        if (currentScreen.equals(gameScene)
                && !GameLevelScreen.introActive
                && !paused
                && !GameLevelScreen.dialogueActive
                && !stageCleared
                && !stageFailed
                && !showingConfirmDialog) {
            paused = true;
            SuspendHandler.onHide();
        }
    }

    /**
     * The Graphics is kept only for the duration of render and cleared afterwards, so helpers
     * called outside paint find graphics null.
     */
    public final void paint(Graphics graphics2) {
        graphics = graphics2;
        graphics.setFont(font);
        currentScreen.render();
        graphics = null;
    }

    /**
     * Together with pause this makes pausedDuration a running total: pausing at T stores T - d,
     * and resuming at R gives R - T + d. Starting a new thread replaces the thread field, so any
     * older loop fails its check and exits.
     */
    public final void resume() {
        pausedDuration = System.currentTimeMillis() - pauseStamp;
        thread = new Thread(this);
        thread.start();
    }

    /**
     * Clearing thread makes the run loop condition false, so the loop stops after its current
     * pass.
     */
    private void pause() {
        pauseStamp = System.currentTimeMillis() - pausedDuration;
        thread = null;
    }

    public final void requestExit() {
        exitRequested = true;
    }

    private void updateFrame() {
        if (currentScreen == null) {
            return;
        }
        // serviceRepaints forces paint to finish on the loop thread before the exit check and the
        // timing update.
        this.repaint(0, 0, screenWidth, screenHeight);
        this.serviceRepaints();
        if (exitRequested) {
            pause();
            app.notifyDestroyed();
        }
        frameCount++;
        // On the first call lastFrameTime is -1, so nearly the whole clock value is added and the
        // counters reset at once; after that they reset whenever 1000 ms have accumulated.
        frameTimeAccum += System.currentTimeMillis() - lastFrameTime;
        if (frameTimeAccum >= 1000L) {
            frameCount = 0;
            frameTimeAccum = 0L;
        }
        lastFrameTime = System.currentTimeMillis();
    }

    /**
     * Unmirrored, the clip is set to the destination rectangle and the whole image is offset so
     * that (srcX, srcY) lands on (x, y); a frame at srcY 40 drawn at y 182 puts the image at y 142
     * and shows only 182 to 182 + height. The clip is then restored to the full screen. Mirrored,
     * drawRegion copies the same region flipped.
     */
    public final void drawSprite(int x, int y, int width, int height, int srcX, int srcY, GameImage sprite, boolean unmirrored) {
        if (sprite.image == null || graphics == null) {
            return;
        }
        if (unmirrored) {
            graphics.setClip(x, y, width, height);
            graphics.drawImage(sprite.image, x - srcX, y - srcY, Graphics.TOP | Graphics.LEFT);
            graphics.setClip(0, 0, screenWidth, screenHeight);
            return;
        }
        graphics.drawRegion(sprite.image, srcX, srcY, width, height, Sprite.TRANS_MIRROR, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * OK commands reach the screen as key id 21 and any other command as 22.
     */
    public final void commandAction(Command command, Displayable displayable) {
        if (command.getCommandType() == Command.OK) {
            currentScreen.handleKey(21);
            return;
        }
        currentScreen.handleKey(22);
    }

    protected final void keyPressed(int keyCode) {
        // Negative platform key codes are folded into positive ids, so the screens only switch on
        // positive values.
        int keyId = Math.abs(keyCode);
        currentScreen.handleKey(keyId);
    }

    protected final void keyReleased(int keyCode) {
        int keyId = Math.abs(keyCode);
        currentScreen.onKeyReleased(keyId);
    }

    /**
     * The loop keeps going while this thread is the registered one. Each pass aims at 100 ms: work
     * taking 30 ms is followed by a 70 ms wait on this object's monitor, which wait requires, and
     * continue skips the yield. A pass of 100 ms or more only yields, and an interrupt ends the
     * loop without any report.
     */
    public final void run() {
        Thread currentThread = Thread.currentThread();
        try {
            while (currentThread == thread) {
                long startTime = System.currentTimeMillis();
                // While ChargeCanvas.active is set, the other canvas is repainted and this one is
                // not.
                if (!ChargeCanvas.active) {
                    updateFrame();
                } else {
                    gameLogic.repaint();
                }
                long elapsed = System.currentTimeMillis() - startTime;
                if (elapsed < 100L) {
                    synchronized (this) {
                        this.wait(100L - elapsed);
                        continue;
                    }
                }
                Thread.yield();
            }
        } catch (InterruptedException ignored) {
        }
    }

    public final void drawConfirmDialog() {
        this.graphics.setFont(font);
        this.graphics.setColor(255, 255, 255);
        // The text is centred horizontally by half its width and placed with its top at
        // mid-height; it needs a live graphics, so it must run inside paint.
        this.graphics.drawString("确定返回主菜单么？",
                screenWidth / 2 - font.stringWidth("确定返回主菜单么？") / 2,
                screenHeight / 2, Graphics.TOP | Graphics.LEFT);
    }

    public final void drawPauseDialog() {
        this.graphics.setColor(255, 255, 255);
        String pauseString = "暂停游戏";
        String resumeString = "按右软键返回游戏";
        this.graphics.drawString(pauseString,
                screenWidth / 2 - font.stringWidth(pauseString) / 2,
                screenHeight / 2,
                Graphics.TOP | Graphics.LEFT);
        // The second line sits 18 px below the first, again centred by its own width.
        this.graphics.drawString(resumeString,
                screenWidth / 2 - font.stringWidth(resumeString) / 2,
                screenHeight / 2 + 18,
                Graphics.TOP | Graphics.LEFT);
    }

    /**
     * 滚屏
     */
    public final void drawTextList(String[] lines, int startIndex) {
        // With a height of 208, visibleLines is 10 and the loop condition allows 11 rows at y 15,
        // 35, ... 215. The clip from y 10 to 198 hides anything drawn past it.
        int visibleLines = screenHeight / 20;
        this.graphics.setColor(0);
        this.graphics.fillRect(0, 0, screenWidth, screenHeight);
        this.graphics.setColor(255, 255, 255);
        this.graphics.setClip(0, 10, screenWidth, screenHeight - 20);

        if (startIndex < 0) {
            startIndex = 0;
        }
        // A start past the end wraps to the first line; a start equal to the length draws no
        // lines.
        if (startIndex > lines.length) {
            startIndex = 0;
        }

        for (int i = startIndex; i < lines.length && i - startIndex <= visibleLines; i++) {
            this.graphics.drawString(lines[i], screenWidth / 2 - font.stringWidth(lines[i]) / 2, (i - startIndex) * 20 + 15, Graphics.TOP | Graphics.LEFT);
        }
        this.graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Fills the outer rectangle in the frame colour and then a black rectangle inset by 5 px,
     * leaving a 5 px border.
     */
    final void drawFrame(int x, int y, int width, int height) {
        this.graphics.setColor(0, 255, 200);
        this.graphics.fillRect(x, y, width, height);
        this.graphics.setColor(0, 0, 0);
        this.graphics.fillRect(x + 5, y + 5, width - 10, height - 10);
    }

    /**
     * For every (col, row) pair in size x size it draws a line from (x + col, y) to (endX + row,
     * endY), with the colour chosen by whether row and col share parity; the last parameter is not
     * read.
     */
    final void drawCheckerboard(int x, int y, int endX, int endY, int size, int unused) {
        for (int col = 0; col < size; col++) {
            for (int row = 0; row < size; row++) {
                if (row % 2 == col % 2) {
                    this.graphics.setColor(245, 208, 120);
                    this.graphics.drawLine(x + col, y, endX + row, endY);
                } else {
                    this.graphics.setColor(148, 56, 0);
                    this.graphics.drawLine(x + col, y, endX + row, endY);
                }
            }
        }
    }
}
