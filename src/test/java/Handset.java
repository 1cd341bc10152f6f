/*
 * Gives tests a scripted handset: start or restart resets the game's static fields, boots the
 * MIDlet in the headless emulator and detaches its frame thread. After that, frames, key, press,
 * release and tap step the game and inject keys, each ending in settle so every event posted to
 * the display has run before the test reads state. A frame calls the private
 * GameScreen.updateFrame by reflection, or only repaints the ChargeCanvas while it is active.
 * Methods return this so calls chain.
 */
import java.lang.reflect.Method;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Runs the MIDlet in MicroEmulator's headless mode and plays it: frames are stepped by the test
 * instead of the game's frame thread, and keys go through the emulator's display as a player's do.
 */
final class Handset {

    /**
     * Passed unchanged to DisplayAccess.keyPressed and keyReleased.
     */
    static final int UP = -1, LEFT = -2, RIGHT = -5, DOWN = -6, SELECT = -20, SOFT_LEFT = -21, SOFT_RIGHT = -22;
    static final int KEY_2 = 50, KEY_5 = 53, KEY_7 = 55;

    /**
     * Looked up once; if the method is missing, class initialisation fails and every test that
     * uses Handset fails at once.
     */
    private static final Method UPDATE_FRAME;

    static {
        try {
            UPDATE_FRAME = GameScreen.class.getDeclaredMethod("updateFrame");
            UPDATE_FRAME.setAccessible(true);
        } catch (NoSuchMethodException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    GameAppBase app;

    /**
     * A fresh handset: a new emulator with empty record stores and the game's statics as a new
     * process has them.
     */
    static Handset start() {
        newProcess();
        Headless.main(new String[]{"--rms", "memory", "--appclassloader", "system", "GameAppBase"});
        return attach();
    }

    /**
     * Starts the MIDlet again in the same emulator, so the record stores are kept.
     */
    Handset restart() {
        newProcess();
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        return attach();
    }

    /**
     * Statics outlive the MIDlet in the test JVM, so each start puts back these starting values;
     * without this, one test's stage, hit points or flags would carry into the next.
     */
    private static void newProcess() {
        GameScreen.stage = 0;
        GameScreen.playerHp = 5;
        GameScreen.paused = GameScreen.stageCleared = GameScreen.stageFailed = GameScreen.showingConfirmDialog = false;
        ChargeCanvas.active = false;
        GameLevelScreen.dialogueActive = false;
        GameLevelScreen.dialogueTriggered = new boolean[]{false, false};
        BossController.bossActive = false;
        MenuScreen.selectedIndex = 0;
    }

    private static Handset attach() {
        Handset handset = new Handset();
        // The cast holds because GameAppBase is the MIDlet class named on the emulator's command
        // line in start.
        handset.app = (GameAppBase) MIDletBridge.getMIDletAccess().midlet;
        // The test steps the frames itself.
        handset.app.screen.thread = null;
        // Lets startup events posted to the display finish before the first frame is stepped.
        handset.settle();
        return handset;
    }

    GameScreen screen() {
        return app.screen;
    }

    /**
     * Waits until the display has handled every event posted so far.
     */
    void settle() {
        // A destroyed MIDlet's display runs no more events.
        if (destroyed()) {
            return;
        }
        // callSerially runs its Runnable after the events already queued, so the latch opening
        // means they have all been handled; await has no timeout.
        final CountDownLatch done = new CountDownLatch(1);
        app.display.callSerially(new Runnable() {
            public void run() {
                done.countDown();
            }
        });
        try {
            done.await();
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * One pass of GameScreen.run's loop: the game frame, or the activation screen while it shows.
     */
    Handset frames(int count) {
        for (int i = 0; i < count; i++) {
            // While the activation screen is active the game frame is not advanced;
            // serviceRepaints forces that canvas's paint now rather than later.
            if (ChargeCanvas.active) {
                app.screen.gameLogic.repaint();
                app.screen.gameLogic.serviceRepaints();
            } else {
                try {
                    // Exceptions thrown by the game arrive wrapped by invoke and are rethrown
                    // unchecked, so the test fails at that frame.
                    UPDATE_FRAME.invoke(app.screen);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
            // Settling after each frame lets repaints and callbacks the frame queued run before
            // the next frame.
            settle();
        }
        return this;
    }

    Handset press(int keyCode) {
        display().keyPressed(keyCode);
        settle();
        return this;
    }

    Handset release(int keyCode) {
        display().keyReleased(keyCode);
        settle();
        return this;
    }

    Handset key(int keyCode) {
        return press(keyCode).release(keyCode);
    }

    /**
     * Holds a key for one frame, as a short press on the handset does.
     */
    Handset tap(int keyCode) {
        // A press alone stays down through all later frames, as fightRight relies on; tap lets
        // exactly one frame see the key.
        return press(keyCode).frames(1).release(keyCode);
    }

    /**
     * Steps frames until done holds, at most max of them.
     */
    boolean framesUntil(BooleanSupplier done, int max) {
        // done is checked before each frame, so no frame is stepped if it already holds; the
        // return value rechecks it after the last frame.
        for (int i = 0; i < max && !done.getAsBoolean(); i++) {
            frames(1);
        }
        return done.getAsBoolean();
    }

    /**
     * Sets what a paid activation sets, so that play goes on past the trial.
     */
    Handset pay() {
        // gameLogic belongs to the current MIDlet, so this must be called again after restart, as
        // the stage tests do.
        app.screen.gameLogic.dataSendStatus = 1;
        return this;
    }

    private static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    boolean destroyed() {
        // Compares by identity with the MIDlet captured in attach; after restart the old Handset
        // reports destroyed and the returned one must be used.
        return MIDletBridge.getCurrentMIDlet() != app;
    }

    /**
     * From the menu, starts item 0 or 1 and waits out the stage intro.
     */
    Handset play(int menuItem) {
        // Item 0 is a new game and item 1 continue, reached from selection 0 by that many DOWN
        // presses.
        frames(21);
        for (int i = 0; i < menuItem; i++) {
            key(DOWN);
        }
        key(SELECT);
        return frames(52);
    }
}
