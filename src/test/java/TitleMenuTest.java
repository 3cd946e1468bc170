/*
 * Opens main menu entries one by one and checks the screen mode each reaches and the return to the
 * menu (mode 1). Help, about, sound, website and continue each get a test; all rely on the fixture
 * reaching the menu first, so each test starts from the same state whatever ran before.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

/**
 * The main menu's entries, each opened from the menu and left back to it.
 */
public class TitleMenuTest {
    GameMenu title;

    /**
     * Runs before each test and fails it at once if the menu was not reached.
     */
    @Before
    public void atMainMenu() {
        GameDriver.toMainMenu();
        title = GameDriver.game().titleScreen;
        assertEquals(1, title.screenMode);
    }

    @Test
    public void helpTurnsItsPages() {
        GameDriver.selectMenuEntry(4);
        GameDriver.press(GameDriver.FIRE);
        assertEquals(2, title.screenMode);
        // The help text has limits[14] lines.
        assertEquals(GameConfig.limits[14], GameView.textLines.length);
        assertEquals(0, GameDriver.menuEntry());
        // Help has two pages and the page index wraps both ways: right from 1 goes to 0, left from
        // 0 to 1.
        GameDriver.press(GameDriver.RIGHT);
        assertEquals(1, GameDriver.menuEntry());
        GameDriver.press(GameDriver.RIGHT);
        assertEquals(0, GameDriver.menuEntry());
        GameDriver.press(GameDriver.LEFT);
        assertEquals(1, GameDriver.menuEntry());
        GameDriver.press(GameDriver.RIGHT_SOFT);
        assertEquals(1, title.screenMode);
        // Leaving help keeps the cursor on the help entry.
        assertEquals(4, GameDriver.menuEntry());
    }

    @Test
    public void aboutOpensAndCloses() {
        GameDriver.selectMenuEntry(5);
        GameDriver.press(GameDriver.FIRE);
        assertEquals(4, title.screenMode);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        assertEquals(1, title.screenMode);
    }

    @Test
    public void soundTurnsOnAndOff() {
        GameDriver.selectMenuEntry(3);
        GameDriver.press(GameDriver.FIRE);
        assertEquals(5, title.screenMode);
        // On the sound screen the first row turns sound on and the second, after one down, turns
        // it off; either choice returns to the menu.
        GameDriver.press(GameDriver.FIRE);
        assertTrue(GameView.soundEnabled);
        assertNotNull(GameView.players[0]);
        assertEquals(1, title.screenMode);

        GameDriver.press(GameDriver.FIRE);
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.FIRE);
        assertTrue(!GameView.soundEnabled);
        assertEquals(1, title.screenMode);
    }

    @Test
    public void websiteAsksTheHostToOpenTheAddress() {
        final String[] shown = new String[1];
        // Catches the text of the message the emulator host shows when the game asks it to open an
        // address.
        Message.addListener(new MessageListener() {
            public void showMessage(int level, String title, String text, Throwable error) {
                shown[0] = text;
            }
        });
        GameDriver.selectMenuEntry(2);
        GameDriver.press(GameDriver.FIRE);
        assertTrue(GameDriver.waitFor(() -> shown[0] != null, 50));
        assertTrue(shown[0].endsWith("http://portal.example/go/game"));
        assertEquals(1, title.screenMode);
    }

    @Test
    public void continueWithNoSaveShowsThreeEmptySlots() {
        GameDriver.selectMenuEntry(1);
        GameDriver.press(GameDriver.FIRE);
        assertEquals(3, title.screenMode);
        for (int i = 0; i < 3; i++) {
            assertEquals(-1, GameView.savedLevels[i]);
        }
        // Fire on an empty slot does nothing, so the list stays open.
        GameDriver.press(GameDriver.FIRE);
        assertEquals(3, title.screenMode);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        assertEquals(1, title.screenMode);
    }
}
