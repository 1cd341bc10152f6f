/**
 * Runs when the phone hides the game in play, so that an interrupted game can be continued.
 */
final class SuspendHandler {

    static void onHide() {
        SaveStore.save("gametop", SaveStore.encode(GameScreen.state, GameScreen.speedLevel));
    }
}
