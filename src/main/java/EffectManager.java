final class EffectManager {
    EffectManager(GameScreen canvas, GameImage good) {
    }
    final void update() {
    }
}
