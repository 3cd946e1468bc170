/**
 * Switches the running view: the old one releases its resources and the new one enters the given
 * state.
 */
class ScreenManager {
    Game game;

    ScreenManager(Game game) {
        this.game = game;
    }

    void start(GameView from, GameView to, byte state) {
        from.dispose();
        game.current = to;
        to.setState(to.screenMode, state);
    }
}
