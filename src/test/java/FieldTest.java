import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * New Game from the title menu, then walking the start map (map 0, see tools/MakeMaps.java).
 */
public class FieldTest {
    @Test
    public void newGameWalksTheVillageAndFacesItsHead() {
        final Game game = GameDriver.game();
        GameDriver.toMainMenu();
        GameDriver.selectMenuEntry(0);
        GameDriver.press(GameDriver.FIRE);
        assertTrue(GameDriver.waitFor(() -> game.current == game.world, 100));

        // The party's leader stands at entry 0 of the start map in its starting gear.
        final Hero leader = GameView.characters[GameView.leaderIndex];
        assertEquals(GameConfig.limits[5], GameView.characters.length);
        assertEquals(1, GameView.partyCount);
        assertEquals(GameConfig.limits[0], GameScreen.camera.mapId);
        assertEquals(14 * 16, leader.pixelX);
        assertEquals(15 * 16, leader.pixelY);
        assertEquals(2, leader.facing);
        assertEquals(8, leader.slot4Item.id);
        assertEquals(7, leader.slot4Item.type);
        assertEquals(12 + leader.slot1Item.attackBonus, leader.attack);
        assertTrue(GameView.playTime < 25);

        // Past the opening event's dialogs.
        assertTrue(GameDriver.waitFor(() -> {
            GameDriver.press(GameDriver.FIRE);
            return game.world.screenMode == 0;
        }, 100));

        // South one tile at a time, until the well at (14, 19) stops the leader; the view follows.
        GameDriver.hold(GameDriver.DOWN);
        for (int i = 0; i < 20; i++) {
            int tile = leader.tileY;
            GameDriver.ticks(1);
            assertTrue(leader.tileY - tile <= 1);
            assertEquals(leader.tileY, (leader.pixelY + 15) / 16);
        }
        GameDriver.release(GameDriver.DOWN);
        assertEquals(18 * 16, leader.pixelY);
        assertEquals(14 * 16 + 8 - 120, Unit.cameraX);
        assertEquals(18 * 16 + 8 - 160, Unit.cameraY);

        // North up to the village head (npc 0 at (14, 12)), who stops the leader and is in focus
        // for the left soft key.
        GameDriver.hold(GameDriver.UP);
        assertTrue(GameDriver.waitFor(() -> GameScreen.focusActor != null, 50));
        GameDriver.ticks(4);
        GameDriver.release(GameDriver.UP);
        assertEquals(13 * 16, leader.pixelY);
        assertEquals(0, GameScreen.focusActor.npcId);
        assertEquals(1, leader.interactState);
    }
}
