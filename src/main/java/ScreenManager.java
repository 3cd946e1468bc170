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
        // The menu's dispose released the main menu's images, which its states 13 and 1 draw on
        // coming back, so the set of state -7 that holds them is loaded again.
        if (to == game.titleScreen) {
            game.titleScreen.loadImageSet((byte) -7);
        }
        to.setState(to.screenMode, state);
    }
}
