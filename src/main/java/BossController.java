final class BossController {
    static boolean bossActive;
    BossController(GameScreen canvas, GameImage a, GameImage b, GameImage c, GameImage d, int hp) {
    }
    final void update() {
    }
}
