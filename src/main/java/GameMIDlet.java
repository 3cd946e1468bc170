import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The class the phone starts. It creates the one Game, shows it and runs its loop.
 */
public class GameMIDlet extends MIDlet {
    Game game;

    protected void startApp() {
        if (game == null) {
            game = new Game(this);
            Display.getDisplay(this).setCurrent(game);
            new Thread(game).start();
        }
    }

    protected void pauseApp() {
        if (game != null) {
            game.world.stopAllSounds();
        }
    }

    protected void destroyApp(boolean unconditional) {
        if (game != null) {
            game.world.stopAllSounds();
        }
    }

    void exit() {
        destroyApp(true);
        notifyDestroyed();
    }
}
