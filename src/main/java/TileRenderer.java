final class TileRenderer {
    static int[][] tileFlags = new int[1][1];
    TileRenderer(GameScreen canvas, EnemyManager enemyManager) {
    }
    final void load(int stage, GameImage mapImage) {
    }
    final void setCamera(int a, int b, int c, int d) {
    }
}
