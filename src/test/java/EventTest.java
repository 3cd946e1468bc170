import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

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
    static GameScreen world() {
        return GameDriver.game().world;
    }

    static Hero leader() {
        return GameView.characters[GameView.leaderIndex];
    }

    /**
     * Holds a direction key until the leader has walked the tiles, then lets it go.
     */
    static void walk(int key, int tiles) {
        int dx = key == GameDriver.RIGHT ? 1 : key == GameDriver.LEFT ? -1 : 0;
        int dy = key == GameDriver.DOWN ? 1 : key == GameDriver.UP ? -1 : 0;
        final int x = leader().tileX + dx * tiles;
        final int y = leader().tileY + dy * tiles;
        GameDriver.hold(key);
        GameDriver.waitFor(() -> leader().tileX == x && leader().tileY == y, 20 * tiles);
        GameDriver.release(key);
        GameDriver.waitFor(() -> leader().isAt(x * 16, y * 16), 20);
    }

    /**
     * Turns to the NPC next to the leader and talks to it with the left soft key.
     */
    static void talk(int key) {
        GameDriver.press(key);
        GameDriver.ticks(2);
        GameDriver.press(GameDriver.LEFT_SOFT);
    }

    /**
     * Presses fire through dialogs and notices until the field is back (mode 0); returns how many
     * dialog pages or lines it pressed through.
     */
    static int runToField() {
        int pressed = 0;
        for (int i = 0; i < 600 && world().screenMode != 0; i++) {
            int mode = world().screenMode;
            if (mode == 5 || mode == 54 || mode == 55) {
                GameDriver.press(GameDriver.FIRE);
                pressed++;
            } else {
                GameDriver.ticks(1);
            }
        }
        assertEquals(0, world().screenMode);
        return pressed;
    }

    /**
     * Presses fire through the event's dialog until its choice list (mode 2) is up.
     */
    static void runToChoice() {
        for (int i = 0; i < 300 && world().screenMode != 2; i++) {
            if (world().screenMode == 5) {
                GameDriver.press(GameDriver.FIRE);
            } else {
                GameDriver.ticks(1);
            }
        }
        assertEquals(2, world().screenMode);
    }

    static int count(int itemId) {
        int total = 0;
        for (int i = 0; i < GameView.items.size(); i++) {
            Item item = (Item) GameView.items.elementAt(i);
            if (item.id == itemId) {
                total += item.count;
            }
        }
        return total;
    }

    @Test
    public void a_newGameRunsTheOpening() {
        GameDriver.toMainMenu();
        GameDriver.selectMenuEntry(0);
        GameDriver.press(GameDriver.FIRE);
        assertTrue(GameDriver.waitFor(() -> GameDriver.game().current == world() && world().screenMode == 5, 400));
        assertTrue(runToField() > 0);
        // The opening's links gave the villager his own script.
        assertEquals(8, GameScreen.sprites[1].scriptId());
    }

    @Test
    public void b_talkingRunsTheNpcsDialogToTheEnd() {
        walk(GameDriver.LEFT, 2);
        talk(GameDriver.LEFT);
        assertTrue(GameDriver.waitFor(() -> world().screenMode == 5, 50));
        assertTrue(runToField() >= 3);
        assertEquals(null, world().commands);
        assertEquals(11, GameScreen.camera.currentMap.actors[1].tileX);
    }

    @Test
    public void c_theEldersScriptGivesItemsAndAMember() {
        walk(GameDriver.RIGHT, 2);
        walk(GameDriver.UP, 2);
        talk(GameDriver.UP);
        runToField();
        assertEquals(2, count(10));
        assertEquals(100, Hero.gold);
        assertEquals(2, GameView.partyCount);
        // Event 4 handed the elder over to event 5.
        assertEquals(5, GameScreen.sprites[0].eventIndex());
    }

    @Test
    public void d_aChoicePicksItsBranch() {
        walk(GameDriver.DOWN, 3);
        walk(GameDriver.LEFT, 3);
        talk(GameDriver.LEFT);
        runToChoice();
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.FIRE);
        runToField();
        assertEquals(150, Hero.gold);
        // The second branch ends the event; its link leaves the traveller his own script.
        assertEquals(-1, GameScreen.sprites[4].eventIndex());
        assertEquals(17, GameScreen.sprites[4].scriptId());
    }

    @Test
    public void e_theNoticeRectangleFiresOnce() {
        walk(GameDriver.RIGHT, 4);
        walk(GameDriver.DOWN, 5);
        assertTrue(GameDriver.waitFor(() -> world().screenMode != 0, 10));
        runToField();
        assertEquals(0, world().eventDefs[1].active);
        walk(GameDriver.UP, 1);
        walk(GameDriver.DOWN, 1);
        GameDriver.ticks(5);
        assertEquals(0, world().screenMode);
    }

    @Test
    public void f_theSouthExitTakesTheLeaderToTheForest() {
        walk(GameDriver.DOWN, 3);
        walk(GameDriver.LEFT, 1);
        walk(GameDriver.DOWN, 5);
        runToField();
        assertEquals(1, GameScreen.camera.mapId);
        assertEquals(10, leader().tileX);
        assertEquals(22, leader().tileY);
    }

    @Test(timeout = 60000)
    public void g_theHermitsEndingReturnsToTheTitle() {
        // No random fight on the way to the hermit.
        GameScreen.camera.currentMap.encounterRate = 0;
        walk(GameDriver.UP, 5);
        talk(GameDriver.UP);
        runToChoice();
        GameDriver.press(GameDriver.FIRE);
        assertTrue(GameDriver.waitFor(() -> world().screenMode == 53, 100));
        GameDriver.ticks(300);
        GameDriver.press(GameDriver.FIRE);
        final GameMenu title = GameDriver.game().titleScreen;
        assertTrue(GameDriver.waitFor(() -> GameDriver.game().current == title && title.screenMode == 1, 50));
        // The main menu draws what the menu released when it was left.
        assertNotNull(GameView.iconImages[0]);
        assertNotNull(GameView.imageBank[6]);
        GameDriver.ticks(5);
        assertEquals(1, title.screenMode);
    }
}
