/*
 * Plays stage 0 through its tutorial into stage 1, checks the player's movement in pixels, the
 * dialogues of later stages and the pause and quit soft keys, all by holding and tapping keys on a
 * paid Handset and stepping frames. Progress is read from static game state: PlayerSprite position
 * and pose, GameLevelScreen dialogue flags and step, TileRenderer tile flags and GameScreen stage
 * fields. newGame reaches play, passTheTutorial clears the first dialogue and fightRight pushes on
 * until a condition holds, so later tests build on one another's sequences.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import org.junit.Test;

public class StageTest {

    /**
     * Walks right throwing a shuriken every other frame, until done.
     */
    static void fightRight(Handset handset, BooleanSupplier done, int max) {
        // RIGHT stays held for the whole loop while KEY_5 is pressed on even frames and released
        // on odd ones, so each throw starts from a released key.
        handset.press(Handset.RIGHT);
        for (int i = 0; i < max && !done.getAsBoolean(); i++) {
            if (i % 2 == 0) {
                handset.press(Handset.KEY_5);
            } else {
                handset.release(Handset.KEY_5);
            }
            handset.frames(1);
        }
        // Both keys are released even when done held from the start, so the next step begins with
        // nothing down; the assert fails the test if max frames ran out.
        handset.release(Handset.KEY_5).release(Handset.RIGHT);
        assertTrue(done.getAsBoolean());
    }

    static Handset newGame() {
        // pay comes before play so the trial prompt never takes over the stage; the wait allows up
        // to 20 frames for pose 0.
        Handset handset = Handset.start().pay().play(0);
        assertTrue(handset.framesUntil(() -> PlayerSprite.pose == 0, 20));
        return handset;
    }

    static void passTheTutorial(Handset handset) {
        handset.press(Handset.RIGHT);
        assertTrue(handset.framesUntil(() -> GameLevelScreen.dialogueActive, 40));
        // The panel grows for two frames before it takes a key.
        handset.release(Handset.RIGHT).frames(2);
        // Three taps bring dialogueStep to 3; from there only a held KEY_2 advances it, and it
        // climbs on to step 6 while the key stays down.
        handset.tap(Handset.KEY_5).tap(Handset.KEY_5).tap(Handset.KEY_5);
        handset.press(Handset.KEY_2);
        assertTrue(handset.framesUntil(() -> handset.screen().gameScene.dialogueStep == 6, 60));
        handset.release(Handset.KEY_2).tap(Handset.KEY_5);
    }

    @Test
    public void playerStandsWalksAndCrouches() {
        Handset handset = newGame();
        assertEquals(256, PlayerSprite.y);
        int x = PlayerSprite.x;
        // Walking moves 4 pixels a frame, so three frames add 12 to x.
        handset.press(Handset.RIGHT).frames(3);
        assertEquals(1, PlayerSprite.pose);
        assertEquals(x + 12, PlayerSprite.x);
        handset.release(Handset.RIGHT).press(Handset.DOWN).frames(1);
        assertEquals(2, PlayerSprite.pose);
        // With DOWN held the player crouches, and LEFT then leaves x unchanged.
        handset.press(Handset.LEFT).frames(2);
        assertEquals(x + 12, PlayerSprite.x);
    }

    @Test
    public void tutorialTeachesTheRopeOnce() {
        Handset handset = newGame();
        GameLevelScreen scene = handset.screen().gameScene;
        handset.press(Handset.RIGHT);
        assertTrue(handset.framesUntil(() -> GameLevelScreen.dialogueActive, 40));
        handset.release(Handset.RIGHT).frames(2);
        // The first dialogue is marked triggered, so crossing its spot again must not reopen it,
        // as the end of this test checks.
        assertTrue(GameLevelScreen.dialogueTriggered[0]);
        handset.tap(Handset.KEY_5).tap(Handset.KEY_5).tap(Handset.KEY_5);
        assertEquals(3, scene.dialogueStep);
        // A KEY_5 tap at step 3 changes nothing, even after three more frames; only KEY_2 moves it
        // to 4.
        handset.tap(Handset.KEY_5).frames(3);
        assertEquals(3, scene.dialogueStep);
        handset.press(Handset.KEY_2).frames(1);
        assertEquals(4, scene.dialogueStep);
        assertTrue(handset.framesUntil(() -> scene.dialogueStep == 6, 60));
        // At step 6 the player is in pose 10 at y = 12 * 16 - 32 = 160 pixels.
        assertEquals(10, PlayerSprite.pose);
        assertEquals(12 * 16 - 32, PlayerSprite.y);
        handset.release(Handset.KEY_2).tap(Handset.KEY_5);
        assertFalse(GameLevelScreen.dialogueActive);
        // Ending the dialogue clears the flag of tile [17][8].
        assertEquals(0, TileRenderer.tileFlags[17][8]);

        // Off the roof's edge, down to the ground, and back past the mark.
        handset.press(Handset.RIGHT);
        // Walking on reaches pose 13 when leaving the roof and then pose 1 on landing, back at y
        // 256.
        assertTrue(handset.framesUntil(() -> PlayerSprite.pose == 13, 40));
        assertTrue(handset.framesUntil(() -> PlayerSprite.pose == 1, 20));
        assertEquals(256, PlayerSprite.y);
        // Thirty frames walking left bring x below 8 * 16 = 128 without the tutorial dialogue
        // opening a second time.
        handset.release(Handset.RIGHT).press(Handset.LEFT).frames(30);
        assertFalse(GameLevelScreen.dialogueActive);
        assertTrue(PlayerSprite.x < 8 * 16);
    }

    @Test
    public void stageZeroLeadsToStageOneAndIsSaved() {
        Handset handset = newGame();
        passTheTutorial(handset);
        fightRight(handset, () -> GameLevelScreen.dialogueActive, 400);
        assertTrue(GameLevelScreen.dialogueTriggered[1]);
        handset.tap(Handset.KEY_5).tap(Handset.KEY_5);
        assertFalse(GameLevelScreen.dialogueActive);
        // Closing the second dialogue clears the flag of tile [9][67], after which the way to the
        // stage's end is fought through.
        assertEquals(0, TileRenderer.tileFlags[9][67]);
        fightRight(handset, () -> GameScreen.stageCleared, 100);
        assertFalse(GameLevelScreen.dialogueActive);
        // stageCleared is set before the stage changes; 41 more frames move to stage 1, start its
        // intro and write "1#" plus the current hit points to the gametop record.
        handset.frames(41);
        assertEquals(1, GameScreen.stage);
        assertTrue(GameLevelScreen.introActive);
        assertEquals("1#" + GameScreen.playerHp, SaveStore.read("gametop"));

        // restart keeps that record, so continue opens stage 1; pay is repeated because restart
        // brings up a new MIDlet.
        handset = handset.restart().pay().play(1);
        assertEquals(1, GameScreen.stage);
    }

    @Test
    public void laterStagesPlayTheirDialogues() {
        Handset handset = Handset.start().pay();
        // Written after start into the empty memory store, this record makes continue open stage 1
        // with 5 hit points.
        SaveStore.save("gametop", "1#5");
        handset.play(1);
        fightRight(handset, () -> GameLevelScreen.dialogueActive, 400);
        handset.frames(2);
        // Stage 1's dialogue must still be active before each of five KEY_5 taps and closed after
        // the fifth.
        for (int i = 0; i < 5; i++) {
            assertTrue(GameLevelScreen.dialogueActive);
            handset.tap(Handset.KEY_5);
        }
        assertFalse(GameLevelScreen.dialogueActive);
        assertEquals(0, TileRenderer.tileFlags[16][74]);

        handset = Handset.start().pay();
        SaveStore.save("gametop", "2#5");
        handset.play(1);
        // Only 40 frames are allowed for stage 2's dialogue to start, and two taps close it.
        fightRight(handset, () -> GameLevelScreen.dialogueActive, 40);
        handset.frames(2).tap(Handset.KEY_5).tap(Handset.KEY_5);
        assertFalse(GameLevelScreen.dialogueActive);
        assertEquals(0, TileRenderer.tileFlags[10][4]);
    }

    @Test
    public void softKeysPauseAndReturnToTheMenu() {
        Handset handset = newGame();
        // SOFT_RIGHT pauses: held RIGHT moves nothing while paused, and after the second
        // SOFT_RIGHT three frames move 12 pixels again.
        handset.key(Handset.SOFT_RIGHT);
        int x = PlayerSprite.x;
        handset.press(Handset.RIGHT).frames(3).release(Handset.RIGHT);
        assertEquals(x, PlayerSprite.x);
        handset.key(Handset.SOFT_RIGHT).press(Handset.RIGHT).frames(3);
        assertEquals(x + 12, PlayerSprite.x);
        // SOFT_LEFT opens a confirmation on the next frame; SOFT_RIGHT in that dialogue returns to
        // the menu.
        handset.release(Handset.RIGHT).key(Handset.SOFT_LEFT).frames(1);
        assertTrue(GameScreen.showingConfirmDialog);
        handset.key(Handset.SOFT_RIGHT);
        assertSame(handset.screen().menuScreen, handset.screen().currentScreen);
    }
}
