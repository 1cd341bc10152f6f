final class EnemyManager {
    EnemyManager(GameScreen canvas, GameImage[] a, GameImage[] b) {
    }
    final void update() {
    }
    final void draw() {
    }
}
