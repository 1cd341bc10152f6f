/*
 * Drives the menu, story and credits screens, the exit item, the stage intro, the continue item
 * and the trial prompt through a Handset, checking static game state and, where only the picture
 * changes, comparing pixel snapshots of a painted frame. Every test starts from Handset.start(),
 * which resets the statics, and steps 21 frames to reach the menu before sending keys. Key and
 * frame calls return the handset, so each test reads as one chain of player input.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class FrameTest {

    /**
     * Paints the current screen into an offscreen image of the fixed 176 by 208 size and reads it
     * back as one int per pixel, row by row, so two moments can be compared with Arrays.equals.
     */
    private static int[] snapshot(Handset handset) {
        Image image = Image.createImage(176, 208);
        handset.screen().paint(image.getGraphics());
        int[] pixels = new int[176 * 208];
        image.getRGB(pixels, 0, 176, 0, 0, 176, 208);
        return pixels;
    }

    @Test
    public void menuSelectionWrapsOverFiveItems() {
        Handset handset = Handset.start().frames(21);
        assertSame(handset.screen().menuScreen, handset.screen().currentScreen);
        // UP from item 0 lands on 4 and DOWN from 4 returns to 0, so the selection wraps over five
        // items; two DOWNs from 0 then give 2.
        handset.key(Handset.UP);
        assertEquals(4, MenuScreen.selectedIndex);
        handset.key(Handset.DOWN);
        assertEquals(0, MenuScreen.selectedIndex);
        handset.key(Handset.DOWN).key(Handset.DOWN);
        assertEquals(2, MenuScreen.selectedIndex);
    }

    @Test
    public void storyScrollsAndGoesBack() {
        // Two DOWNs select item 2, the story, and SELECT leaves the main menu.
        Handset handset = Handset.start().frames(21).key(Handset.DOWN).key(Handset.DOWN).key(Handset.SELECT);
        assertFalse(handset.screen().menuScreen.inMainMenu);
        int[] top = snapshot(handset);
        handset.key(Handset.DOWN);
        // Scrolling down must change the picture and scrolling back up must restore it pixel for
        // pixel, so the scroll offset returns exactly.
        assertFalse(Arrays.equals(top, snapshot(handset)));
        handset.key(Handset.UP);
        assertTrue(Arrays.equals(top, snapshot(handset)));
        // SOFT_RIGHT goes back to the main menu, and the selection is reset to 0 rather than left
        // on item 2.
        handset.key(Handset.SOFT_RIGHT);
        assertTrue(handset.screen().menuScreen.inMainMenu);
        assertEquals(0, MenuScreen.selectedIndex);
    }

    @Test
    public void creditsShowAnotherText() {
        Handset handset = Handset.start().frames(21).key(Handset.DOWN).key(Handset.DOWN).key(Handset.SELECT);
        int[] story = snapshot(handset);
        // The assertion of 3 below holds only if this first SELECT leaves the story with the
        // selection at 0, since two UPs then wrap 0 to 4 and then to 3.
        handset.key(Handset.SELECT).key(Handset.UP).key(Handset.UP).key(Handset.SELECT);
        assertEquals(3, MenuScreen.selectedIndex);
        assertFalse(handset.screen().menuScreen.inMainMenu);
        // Row 20, column 88 of the story must be painted, so the inequality below is not a
        // comparison of two blank frames.
        assertNotEquals(story[176 * 20 + 88], 0);
        assertFalse(Arrays.equals(story, snapshot(handset)));
    }

    @Test
    public void exitEndsTheMidlet() {
        // UP from item 0 wraps to the last item; the MIDlet counts as destroyed only after one
        // more frame, so the exit is carried out by the frame step, not by the key handler.
        Handset handset = Handset.start().frames(21).key(Handset.UP).key(Handset.SELECT);
        assertFalse(handset.destroyed());
        handset.frames(1);
        assertTrue(handset.destroyed());
    }

    @Test
    public void newGameShowsTheIntroThenPlays() {
        Handset handset = Handset.start().frames(21).key(Handset.SELECT);
        GameLevelScreen scene = handset.screen().gameScene;
        assertSame(scene, handset.screen().currentScreen);
        assertTrue(GameLevelScreen.introActive);
        handset.frames(20);
        // The story text is white over the intro's backdrop.
        assertTrue(Arrays.stream(snapshot(handset)).anyMatch(p -> (p & 0xFFFFFF) == 0xFFFFFF));
        // Eighty frames after SELECT the intro has ended and a new game is on stage 0.
        handset.frames(60);
        assertFalse(GameLevelScreen.introActive);
        assertEquals(0, GameScreen.stage);
    }

    @Test
    public void continueResumesTheSavedStage() {
        // With empty record stores, continue (item 1) starts stage 0.
        Handset.start().play(1);
        assertEquals(0, GameScreen.stage);
        Handset handset = Handset.start();
        // A fresh emulator's memory record store begins empty, so the save is written after start;
        // the record "1#3" must then bring continue to stage 1 with 3 hit points.
        SaveStore.save("gametop", "1#3");
        handset.play(1);
        assertEquals(1, GameScreen.stage);
        assertEquals(3, GameScreen.playerHp);
    }

    @Test
    public void trialPromptRefusesTheSmsAndComesBackAfterNo() {
        Handset handset = Handset.start().play(0);
        // Steps to one frame before tickCounter reaches 300, where the prompt must not yet show;
        // the next single frame must bring it up.
        handset.frames(300 - handset.screen().gameScene.tickCounter - 1);
        assertFalse(ChargeCanvas.active);
        handset.frames(1);
        ChargeCanvas charge = handset.screen().gameLogic;
        assertTrue(ChargeCanvas.active);
        assertEquals(ChargeCanvas.STATE_ACTIVATE_CONFIRM_SECOND, charge.screenState);
        // SOFT_RIGHT on the first prompt moves to the second confirmation; SOFT_LEFT there
        // refuses, and the MIDlet ends on the 21st frame after, not the 20th.
        handset.key(Handset.SOFT_RIGHT).frames(1);
        assertEquals(ChargeCanvas.STATE_ACTIVATE_RECONFIRM_SECOND, charge.screenState);
        handset.key(Handset.SOFT_LEFT).frames(20);
        assertFalse(handset.destroyed());
        handset.frames(1);
        assertTrue(handset.destroyed());

        // restart keeps the record stores, yet the prompt returns exactly when tickCounter reaches
        // 300 again.
        handset = handset.restart().play(0);
        handset.frames(300 - handset.screen().gameScene.tickCounter);
        assertTrue(ChargeCanvas.active);
        assertEquals(ChargeCanvas.STATE_ACTIVATE_CONFIRM_SECOND, handset.screen().gameLogic.screenState);
    }
}
