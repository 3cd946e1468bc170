/*
 * Drives one game through key presses: a new game from the title, a move to a known map, then
 * gold, bag and a socketed sword set by hand before saving to slot 0. The test then changes that
 * state on purpose, loads slot 0 back and checks each piece, including that an empty slot is
 * refused. It finally leaves for the title and continues slot 0 to check the same values a second
 * time. Every step waits on screen modes, so a mode number changing in the game breaks it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * A game saved in the field (key '1') comes back when loaded in the field and when continued
 * from the title; an empty slot is refused.
 */
public class SaveLoadTest {
    /**
     * Changes map the way a script's map change does.
     */
    static void toMap(int map, int x, int y) {
        // Loads the map, places the leader on tile (x, y) and runs a world-to-world transition;
        // the two ticks give it time to run before the next key press.
        Game game = GameDriver.game();
        game.world.loadMap((short) map, (short) 0);
        GameView.characters[GameView.leaderIndex].placeAt((short) x, (short) y, (byte) 0);
        game.transition.start(game.world, game.world, (byte) 0);
        GameDriver.ticks(2);
    }

    @Test
    public void savedGameLoadsInTheFieldAndContinuesFromTheTitle() {
        final Game game = GameDriver.game();
        GameDriver.toMainMenu();
        GameDriver.selectMenuEntry(0);
        GameDriver.press(GameDriver.FIRE);
        // Fire is pressed again on each poll to get through the new-game dialog, until the field
        // is current in mode 0.
        assertTrue(GameDriver.waitFor(() -> {
            GameDriver.press(GameDriver.FIRE);
            return game.current == game.world && game.world.screenMode == 0;
        }, 200));
        final Hero leader = GameView.characters[GameView.leaderIndex];
        toMap(1, 10, 22);
        Hero.gold = 120;
        Item sword = new Item();
        sword.load((short) 1);
        // The load must bring back exactly this total (17 below), since the socket filled by hand
        // adds nothing to it.
        sword.attackBonus += 5;
        sword.sockets[1] = new Item();
        sword.sockets[1].load((short) 17);
        GameView.items.addElement(sword);
        Item herbs = new Item();
        herbs.load((short) 10);
        herbs.count = 3;
        GameView.items.addElement(herbs);
        // Kept to compare after the load, since activating event 0 below adds to this list.
        int events = game.world.activeEvents.size();

        // '1' opens the save tab on slot 0; fire saves it, and the slot shows level, time and map.
        GameDriver.press(49);
        // Mode 7 is the saved state of the save tab.
        GameDriver.press(GameDriver.FIRE);
        assertTrue(GameDriver.waitFor(() -> game.world.screenMode == 7, 100));
        assertEquals(leader.level, GameView.savedLevels[0]);
        assertEquals(GameScreen.camera.mapId, GameView.savedMapIds[0]);
        long saved = GameView.savedPlayTimes[0];
        assertTrue(saved > 0);
        GameDriver.press(GameDriver.RIGHT_SOFT);

        // Map, gold, bag, event 0 and switch 3 are all changed so that the load has to undo each.
        toMap(0, 12, 17);
        Hero.gold = 5;
        GameView.items.removeAllElements();
        game.world.activateEvent(0);
        GameConfig.switches[3] = true;

        // The load tab refuses the empty slot 1, then loads slot 0.
        GameDriver.press(49);
        // Right moves to the load tab and down to slot 1; mode 8 with gold still 5 shows the empty
        // slot was refused.
        GameDriver.press(GameDriver.RIGHT);
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.ticks(8);
        assertEquals(8, game.world.screenMode);
        assertEquals(5, Hero.gold);
        GameDriver.press(GameDriver.UP);
        GameDriver.press(GameDriver.FIRE);
        assertTrue(GameDriver.waitFor(() -> game.world.screenMode == 0, 50));
        Hero loaded = GameView.characters[GameView.leaderIndex];
        assertEquals(1, GameScreen.camera.mapId);
        // Positions are stored in pixels at 16 per tile: tile 10 is 160.
        assertEquals(10 * 16, loaded.pixelX);
        assertEquals(22 * 16, loaded.pixelY);
        assertEquals(120, Hero.gold);
        assertEquals(2, GameView.items.size());
        Item s = (Item) GameView.items.elementAt(0);
        assertEquals(17, s.attackBonus);
        assertEquals(17, s.sockets[1].id);
        assertEquals(null, s.sockets[0]);
        assertEquals(3, ((Item) GameView.items.elementAt(1)).count);
        assertEquals(0, game.world.eventDefs[0].active);
        assertEquals(events, game.world.activeEvents.size());
        assertFalse(GameConfig.switches[3]);
        // Play time comes back to the saved value, give or take the few ticks since.
        assertTrue(GameView.playTime - saved < 50);

        // Back to the title through the system menu, then Continue on slot 0.
        Hero.gold = 7;
        GameDriver.press(GameDriver.LEFT_SOFT);
        GameDriver.press(GameDriver.UP);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.press(GameDriver.FIRE);
        assertTrue(GameDriver.waitFor(() -> game.current == game.titleScreen && game.titleScreen.screenMode == 1, 100));
        // Entry 1 is Continue; one fire opens the slot list, the second loads slot 0, which
        // replaces the 7 gold with 120.
        GameDriver.selectMenuEntry(1);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.press(GameDriver.FIRE);
        assertTrue(GameDriver.waitFor(() -> game.current == game.world && game.world.screenMode == 0, 50));
        assertEquals(120, Hero.gold);
        assertEquals(1, GameScreen.camera.mapId);
        assertEquals(22 * 16, GameView.characters[GameView.leaderIndex].pixelY);
    }
}
