/**
 * Keys held in play: the four directions, the rope keys 1 and 3, the special attack key 7 and
 * select. GameLevelScreen sets and clears them.
 */
final class KeyState {

    static boolean keyLeft;
    static boolean keyRight;
    static boolean keyUp;
    static boolean keyDown;
    static boolean keyRopeLeft;
    static boolean keyRopeRight;
    /**
     * PlayerSprite clears keySpecial and keyConfirm as it acts on them, so each setting gives one
     * special or one throw.
     */
    static boolean keySpecial;
    static boolean keyConfirm;
}
