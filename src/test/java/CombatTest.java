/*
 * Plays the game through the Handset test driver to check combat: enemy kinds per stage, close and
 * thrown attacks, shuriken kills, the special, death with the revive prompt, and the boss. Most
 * tests plant a save so they begin mid-game, walk right until an enemy of a given kind is in view,
 * then drive keys frame by frame and check the static state of PlayerSprite, GameScreen,
 * EnemyManager and BossController.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CombatTest {

    /**
     * Plants a save for the stage at 5 HP before play(1), then waits for pose 0, which update sets
     * for a player standing on the ground with no action.
     */
    static Handset continueAt(int stage) {
        Handset handset = Handset.start().pay();
        SaveStore.save("gametop", stage + "#5");
        handset.play(1);
        assertTrue(handset.framesUntil(() -> PlayerSprite.pose == 0, 20));
        return handset;
    }

    /**
     * kind is the map letter's index, a 0 and b 1; the view test is the same box check
     * EnemyManager uses.
     */
    static EnemyManager.Enemy firstInView(Handset handset, int kind) {
        java.util.Vector enemies = handset.screen().gameScene.enemyManager.enemies;
        for (int i = 0; i < enemies.size(); i++) {
            EnemyManager.Enemy enemy = (EnemyManager.Enemy) enemies.elementAt(i);
            if (enemy.kind == kind && TileRenderer.inView(enemy.x, enemy.y, 24, 32)) {
                return enemy;
            }
        }
        return null;
    }

    /**
     * Holds right until such an enemy is in view, then lets go so the enemy comes to the player.
     */
    static EnemyManager.Enemy walkUntilInView(Handset handset, int kind) {
        handset.press(Handset.RIGHT);
        assertTrue(handset.framesUntil(() -> firstInView(handset, kind) != null, 200));
        handset.release(Handset.RIGHT);
        return firstInView(handset, kind);
    }

    @Test
    public void everyStageHasBothKinds() {
        for (int stage = 0; stage < 3; stage++) {
            java.util.Vector enemies = continueAt(stage).screen().gameScene.enemyManager.enemies;
            boolean[] kinds = new boolean[2];
            for (int i = 0; i < enemies.size(); i++) {
                kinds[((EnemyManager.Enemy) enemies.elementAt(i)).kind] = true;
            }
            assertTrue("stage " + stage, kinds[0] && kinds[1]);
        }
    }

    @Test
    public void closeRangeEnemyComesAndStrikes() {
        Handset handset = StageTest.newGame();
        StageTest.passTheTutorial(handset);
        EnemyManager.Enemy enemy = walkUntilInView(handset, 0);
        assertTrue(handset.framesUntil(() -> GameScreen.playerHp < 5, 80));
        assertTrue(Math.abs(enemy.x - PlayerSprite.x) <= 20);
        assertTrue(handset.screen().gameScene.enemyManager.shots.isEmpty());
    }

    @Test
    public void throwersHitFromAfarAndBombsBurst() {
        Handset handset = continueAt(1);
        EnemyManager.Enemy enemy = walkUntilInView(handset, 0);
        assertTrue(handset.framesUntil(() -> GameScreen.playerHp < 5, 60));
        assertTrue(Math.abs(enemy.x - PlayerSprite.x) > 20);

        java.util.Vector shots = handset.screen().gameScene.enemyManager.shots;
        handset.press(Handset.RIGHT);
        assertTrue(handset.framesUntil(() -> !shots.isEmpty() && ((EnemyManager.Shot) shots.elementAt(0)).blast > 0, 200));
    }

    @Test
    public void shurikenKillsAnEnemyWithTheGoodEffect() {
        Handset handset = continueAt(1);
        EnemyManager.Enemy enemy = walkUntilInView(handset, 0);
        java.util.Vector enemies = handset.screen().gameScene.enemyManager.enemies;
        int count = enemies.size();
        handset.tap(Handset.KEY_5);
        assertEquals(3, PlayerSprite.pose);
        assertTrue(handset.framesUntil(() -> enemy.state == 2, 20));
        assertTrue(handset.framesUntil(() -> enemy.state == 3, 10));
        assertTrue(handset.framesUntil(() -> enemies.size() < count, 20));
        assertEquals(1, GameLevelScreen.effectManager.effects.size());
    }

    @Test
    public void specialHitsEveryEnemyInViewForOneHp() {
        Handset handset = continueAt(1);
        EnemyManager.Enemy enemy = walkUntilInView(handset, 0);
        int hp = GameScreen.playerHp;
        handset.tap(Handset.KEY_7);
        assertEquals(18, PlayerSprite.pose);
        assertEquals(hp - 1, GameScreen.playerHp);
        assertEquals(2, enemy.state);
        java.util.Vector enemies = handset.screen().gameScene.enemyManager.enemies;
        for (int i = 0; i < enemies.size(); i++) {
            EnemyManager.Enemy other = (EnemyManager.Enemy) enemies.elementAt(i);
            assertEquals(TileRenderer.inView(other.x, other.y, 24, 32), other.state == 2);
        }
    }

    @Test
    public void deathOffersTheReviveThenFailsToTheMenu() {
        Handset handset = continueAt(1);
        for (int i = 0; i < 5; i++) {
            handset.tap(Handset.KEY_7);
        }
        assertEquals(0, GameScreen.playerHp);
        handset.frames(1);
        ChargeCanvas charge = handset.screen().gameLogic;
        assertTrue(ChargeCanvas.active);
        assertEquals(ChargeCanvas.STATE_ACTIVATE_CONFIRM_THIRD, charge.screenState);
        handset.key(Handset.SOFT_RIGHT).frames(1);
        assertEquals(ChargeCanvas.STATE_ACTIVATE_RECONFIRM_THIRD, charge.screenState);
        handset.key(Handset.SOFT_LEFT).frames(1);
        assertFalse(ChargeCanvas.active);
        assertEquals(14, PlayerSprite.pose);
        // The prompt hid the game, so it comes back paused.
        assertTrue(GameScreen.paused);
        handset.key(Handset.SOFT_RIGHT).frames(1);
        assertTrue(GameScreen.stageFailed);
        handset.frames(41);
        assertSame(handset.screen().menuScreen, handset.screen().currentScreen);
        assertEquals("1#5", SaveStore.read("gametop"));
        handset.play(1);
        assertEquals(1, GameScreen.stage);
        assertEquals(5, GameScreen.playerHp);
        assertTrue(handset.framesUntil(() -> PlayerSprite.pose == 0, 20));
    }

    @Test
    public void bossWakesStrikesAndDiesToTwentyShuriken() {
        Handset handset = continueAt(2);
        StageTest.fightRight(handset, () -> GameLevelScreen.dialogueActive, 40);
        handset.frames(2).tap(Handset.KEY_5).tap(Handset.KEY_5);
        assertFalse(BossController.bossActive);
        handset.press(Handset.RIGHT);
        assertTrue(handset.framesUntil(() -> BossController.bossActive, 60));
        handset.release(Handset.RIGHT);
        assertTrue(handset.framesUntil(() -> GameScreen.playerHp < 5, 60));
        BossController boss = handset.screen().gameScene.bossController;
        for (int hits = 0; hits < 20; hits++) {
            int hp = boss.hp;
            handset.tap(Handset.KEY_5);
            assertTrue(handset.framesUntil(() -> boss.hp < hp, 5));
        }
        assertTrue(handset.framesUntil(() -> GameScreen.stageCleared, 20));
        handset.frames(41);
        assertSame(handset.screen().menuScreen, handset.screen().currentScreen);
        assertNull(SaveStore.read("gametop"));
        handset.play(1);
        assertEquals(0, GameScreen.stage);
    }

    @Test
    public void bossSleepsAgainAfterAFailedTry() {
        Handset handset = continueAt(2);
        StageTest.fightRight(handset, () -> GameLevelScreen.dialogueActive, 40);
        handset.frames(2).tap(Handset.KEY_5).tap(Handset.KEY_5).press(Handset.RIGHT);
        assertTrue(handset.framesUntil(() -> BossController.bossActive, 60));
        handset.release(Handset.RIGHT);
        while (GameScreen.playerHp > 0) {
            handset.tap(Handset.KEY_7);
        }
        handset.frames(1).key(Handset.SOFT_LEFT).frames(1).key(Handset.SOFT_RIGHT).frames(42);
        assertSame(handset.screen().menuScreen, handset.screen().currentScreen);
        handset.play(1);
        assertEquals(2, GameScreen.stage);
        assertFalse(BossController.bossActive);
    }
}
