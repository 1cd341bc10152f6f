final class PlayerSprite {
    static int pose;
    PlayerSprite(GameScreen canvas, EnemyManager enemyManager) {
    }
    static void setSpawn(int x, int y) {
    }
    final void update() {
    }
    final void draw() {
    }
}
