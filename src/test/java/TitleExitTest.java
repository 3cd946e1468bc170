import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;

/**
 * Exit: the confirm screen (14), back to the menu, then the last screen (-8) and the MIDlet's end.
 */
public class TitleExitTest {
    @Test
    public void exitConfirmedEndsTheMidlet() throws Exception {
        GameDriver.toMainMenu();
        Game game = GameDriver.game();
        GameDriver.selectMenuEntry(6);
        GameDriver.press(GameDriver.FIRE);
        assertEquals(14, game.titleScreen.screenMode);
        GameDriver.press(GameDriver.LEFT_SOFT);
        assertEquals(1, game.titleScreen.screenMode);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        assertEquals(-8, game.titleScreen.screenMode);

        // The loop stops on this key, so no further tick runs: wait on the MIDlet instead.
        game.keyPressed(GameDriver.RIGHT_SOFT);
        Field destroyed = MIDlet.class.getDeclaredField("destroyed");
        destroyed.setAccessible(true);
        for (int i = 0; i < 100 && !destroyed.getBoolean(game.midlet); i++) {
            GameDriver.sleep(20);
        }
        assertTrue(game.quitting);
        assertTrue(destroyed.getBoolean(game.midlet));
    }
}
