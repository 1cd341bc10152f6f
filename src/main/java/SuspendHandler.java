/**
 * Runs when the phone hides the game in play, so that an interrupted game can be continued.
 */
final class SuspendHandler {

    static void onHide() {
        // At 0 HP the revive prompt is what hides the game; a dead player's HP is not saved.
        if (GameScreen.playerHp > 0) {
            // Stored as "stage#HP" under gametop, so stage 1 at 5 HP gives "1#5", which continuing
            // reads back.
            SaveStore.save("gametop", SaveStore.encode(GameScreen.stage, GameScreen.playerHp));
        }
    }
}
