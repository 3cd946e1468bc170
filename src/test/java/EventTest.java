import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Events and scripts from a new game on, in one game that each test carries on from the one
 * before: the opening, talks, a choice, the notice's trigger rectangle, the way to the forest and
 * the hermit's ending back to the title.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class EventTest {
    /**
     * Presses fire through the event's dialog until its choice list (mode 2) is up.
     */
    static void runToChoice() {
        for (int i = 0; i < 300 && GameDriver.world().screenMode != 2; i++) {
            if (GameDriver.world().screenMode == 5) {
                GameDriver.press(GameDriver.FIRE);
            } else {
                GameDriver.ticks(1);
            }
        }
        assertEquals(2, GameDriver.world().screenMode);
    }

    /**
     * How many pixels of the game's screen in the rectangle have the colour rgb.
     */
    static int pixels(int x, int y, int w, int h, int rgb) {
        int[] argb = new int[w * h];
        try {
            java.lang.reflect.Field buffer = GameCanvas.class.getDeclaredField("offscreenBuffer");
            buffer.setAccessible(true);
            ((Image) buffer.get(GameDriver.game())).getRGB(argb, 0, w, x, y, w, h);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
        int count = 0;
        for (int p : argb) {
            count += (p & 0xffffff) == rgb ? 1 : 0;
        }
        return count;
    }

    @Test
    public void a_newGameRunsTheOpening() {
        GameDriver.toMainMenu();
        GameDriver.selectMenuEntry(0);
        GameDriver.press(GameDriver.FIRE);
        assertTrue(GameDriver.waitFor(() -> GameDriver.game().current == GameDriver.world() && GameDriver.world().screenMode == 5, 400));
        assertTrue(GameDriver.runToField() > 0);
        // The opening's links gave the villager his own script.
        assertEquals(8, GameScreen.sprites[1].scriptId());
    }

    @Test
    public void b_talkingRunsTheNpcsDialogToTheEnd() {
        GameDriver.walk(GameDriver.LEFT, 2);
        GameDriver.talk(GameDriver.LEFT);
        assertTrue(GameDriver.waitFor(() -> GameDriver.world().screenMode == 5, 50));
        assertTrue(GameDriver.runToField() >= 3);
        assertEquals(null, GameDriver.world().commands);
        assertEquals(11, GameScreen.camera.currentMap.actors[1].tileX);
    }

    @Test
    public void c_theEldersScriptGivesItemsAndAMember() {
        GameDriver.walk(GameDriver.RIGHT, 2);
        GameDriver.walk(GameDriver.UP, 2);
        GameDriver.talk(GameDriver.UP);
        GameDriver.runToField();
        assertEquals(2, GameDriver.count(10));
        assertEquals(100, Hero.gold);
        assertEquals(2, GameView.partyCount);
        // Event 4 handed the elder over to event 5.
        assertEquals(5, GameScreen.sprites[0].eventIndex());
    }

    @Test
    public void d_aChoicePicksItsBranch() {
        GameDriver.walk(GameDriver.DOWN, 3);
        GameDriver.walk(GameDriver.LEFT, 3);
        GameDriver.talk(GameDriver.LEFT);
        runToChoice();
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.runToField();
        assertEquals(150, Hero.gold);
        // The second branch ends the event; its link leaves the traveller his own script.
        assertEquals(-1, GameScreen.sprites[4].eventIndex());
        assertEquals(17, GameScreen.sprites[4].scriptId());
    }

    @Test
    public void e_theNoticeRectangleFiresOnce() {
        GameDriver.walk(GameDriver.RIGHT, 4);
        GameDriver.walk(GameDriver.DOWN, 5);
        assertTrue(GameDriver.waitFor(() -> GameDriver.world().screenMode != 0, 10));
        GameDriver.runToField();
        assertEquals(0, GameDriver.world().eventDefs[1].active);
        GameDriver.walk(GameDriver.UP, 1);
        GameDriver.walk(GameDriver.DOWN, 1);
        GameDriver.ticks(5);
        assertEquals(0, GameDriver.world().screenMode);
    }

    @Test
    public void f_theSouthExitTakesTheLeaderToTheForest() {
        GameDriver.walk(GameDriver.DOWN, 3);
        GameDriver.walk(GameDriver.LEFT, 1);
        GameDriver.walk(GameDriver.DOWN, 5);
        GameDriver.runToField();
        assertEquals(1, GameScreen.camera.mapId);
        assertEquals(10, GameDriver.leader().tileX);
        assertEquals(22, GameDriver.leader().tileY);
    }

    @Test(timeout = 60000)
    public void g_theHermitsEndingReturnsToTheTitle() {
        // No random fight on the way to the hermit.
        GameScreen.camera.currentMap.encounterRate = 0;
        GameDriver.walk(GameDriver.UP, 5);
        GameDriver.talk(GameDriver.UP);
        runToChoice();
        GameDriver.press(GameDriver.FIRE);
        assertTrue(GameDriver.waitFor(() -> GameDriver.world().screenMode == 53, 100));
        GameDriver.ticks(300);
        GameDriver.press(GameDriver.FIRE);
        final GameMenu title = GameDriver.game().titleScreen;
        assertTrue(GameDriver.waitFor(() -> GameDriver.game().current == title && title.screenMode == 1, 50));
        // The main menu draws what the menu released when it was left.
        assertNotNull(GameView.iconImages[0]);
        assertNotNull(GameView.imageBank[6]);
        GameDriver.ticks(5);
        assertEquals(1, title.screenMode);
        // The main menu's label (y 252) keeps the black outline it has at boot.
        assertTrue(GameDriver.waitFor(() -> pixels(95, 248, 50, 22, 0) > 0, 10));
    }
}
