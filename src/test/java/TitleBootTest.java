/*
 * Follows the title start through its modes, answers the sound prompt with left soft to turn sound
 * on, then checks the main menu wraps: from entry 0, right goes to 1 and left twice to 6.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The title start: pictures (-6), sound prompt (6), intro (-7), main menu (1).
 */
public class TitleBootTest {
    @Test
    public void bootWithSoundOnReachesTheMainMenu() {
        final GameMenu title = GameDriver.game().titleScreen;
        assertTrue(GameDriver.waitFor(() -> title.screenMode == -6, 50));
        assertTrue(GameDriver.waitFor(() -> title.screenMode == 6, 50));
        assertTrue(!GameView.soundEnabled);

        // Left soft answers yes, which enables sound and loads player 14 at once.
        GameDriver.press(GameDriver.LEFT_SOFT);
        assertEquals(-7, title.screenMode);
        assertTrue(GameView.soundEnabled);
        assertNotNull(GameView.players[14]);

        assertTrue(GameDriver.waitFor(() -> title.screenMode == 1, 200));
        assertNotNull(GameView.players[0]);
        // Sprite set 0, animation 3 has two frames.
        assertEquals(2, SpriteCache.instance.frameCount(0, 3));
        GameDriver.press(GameDriver.RIGHT);
        assertEquals(1, GameDriver.menuEntry());
        GameDriver.press(GameDriver.LEFT);
        GameDriver.press(GameDriver.LEFT);
        assertEquals(6, GameDriver.menuEntry());
    }
}
