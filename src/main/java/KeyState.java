/**
 * Keys held in play. GameLevelScreen sets and clears them; the names are kept from the handset
 * code, so each stands for the action listed in the README, not for its direction.
 */
final class KeyState {

    static boolean keyUp;
    static boolean keyDown;
    static boolean keyLeft;
    static boolean keyRight;
    static boolean keyAttack;
    static boolean keyJump;
    static boolean keyFire;
    static boolean keyConfirm;
}
