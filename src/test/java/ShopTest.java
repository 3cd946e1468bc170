import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The merchant (npc 2) and the smith (npc 3) of the start map, in one new game that each test
 * carries on: buying, selling, forging and detaching with the keys.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ShopTest {
    /**
     * Turns to the NPC ahead, talks to it and presses through its dialog until the mode is up.
     */
    static void talkUntil(int key, int mode) {
        GameDriver.talk(key);
        GameDriver.waitFor(() -> GameDriver.world().screenMode != 0, 20);
        runTo(mode);
    }

    static void runTo(int mode) {
        for (int i = 0; i < 300 && GameDriver.world().screenMode != mode; i++) {
            if (GameDriver.world().screenMode == 5 || GameDriver.world().screenMode == 54) {
                GameDriver.press(GameDriver.FIRE);
            } else {
                GameDriver.ticks(1);
            }
        }
        assertEquals(mode, GameDriver.world().screenMode);
    }

    static void keys(int key, int times) {
        for (int i = 0; i < times; i++) {
            GameDriver.press(key);
        }
    }

    static Item bagItem(int id) {
        for (int i = 0; i < GameView.items.size(); i++) {
            Item item = (Item) GameView.items.elementAt(i);
            if (item.id == id) {
                return item;
            }
        }
        return null;
    }

    static int count(int id) {
        return bagItem(id) == null ? 0 : bagItem(id).count;
    }

    @Test
    public void a_buyingTakesGoldAndAddsTheItem() {
        GameDriver.toMainMenu();
        GameDriver.selectMenuEntry(0);
        GameDriver.press(GameDriver.FIRE);
        assertTrue(GameDriver.waitFor(() -> GameDriver.game().current == GameDriver.world() && GameDriver.world().screenMode == 5, 400));
        runTo(0);
        // The elder's request gives 100 gold and two herbs.
        GameDriver.walk(GameDriver.UP, 2);
        talkUntil(GameDriver.UP, 0);
        assertEquals(100, Hero.gold);
        GameDriver.walk(GameDriver.DOWN, 1);
        GameDriver.walk(GameDriver.RIGHT, 3);
        talkUntil(GameDriver.UP, 22);
        // Buy, down to the socket materials, the first (红宝石, 50 gold), one of them.
        GameDriver.press(GameDriver.FIRE);
        GameDriver.press(GameDriver.DOWN);
        keys(GameDriver.FIRE, 3);
        assertEquals(29, GameDriver.world().screenMode);
        assertEquals(50, Hero.gold);
        assertEquals(1, count(16));
        // Two more cost 100: not enough gold, and nothing changes.
        keys(GameDriver.FIRE, 2);
        GameDriver.press(GameDriver.RIGHT);
        assertEquals(100, GameScreen.purchaseCost);
        GameDriver.press(GameDriver.FIRE);
        assertEquals(28, GameDriver.world().screenMode);
        assertEquals(50, Hero.gold);
        assertEquals(1, count(16));
    }

    @Test
    public void b_sellingAddsAQuarterOfThePrice() {
        GameDriver.press(GameDriver.FIRE);
        keys(GameDriver.RIGHT_SOFT, 2);
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.FIRE);
        assertEquals(25, GameDriver.world().screenMode);
        // Down to the items: both herbs (price 10) sell for 2 each.
        keys(GameDriver.DOWN, 4);
        keys(GameDriver.FIRE, 2);
        GameDriver.press(GameDriver.RIGHT);
        GameDriver.press(GameDriver.FIRE);
        assertEquals(30, GameDriver.world().screenMode);
        assertEquals(54, Hero.gold);
        assertEquals(0, count(10));
        GameDriver.press(GameDriver.FIRE);
        keys(GameDriver.RIGHT_SOFT, 3);
        runTo(0);
    }

    @Test
    public void c_forgingFillsASocketAndRefusesAWrongMaterial() {
        GameDriver.walk(GameDriver.DOWN, 1);
        GameDriver.walk(GameDriver.RIGHT, 2);
        talkUntil(GameDriver.RIGHT, 23);
        // The locked 铁剑 and a second material cost more than the game has given by now.
        Hero.gold = 1000;
        // Buy 铁剑 (weapons, second row) and 黑曜石 (materials, second row).
        GameDriver.press(GameDriver.FIRE);
        keys(GameDriver.UP, 5);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.press(GameDriver.DOWN);
        keys(GameDriver.FIRE, 3);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.press(GameDriver.UP);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.press(GameDriver.DOWN);
        keys(GameDriver.FIRE, 3);
        assertEquals(1, count(17));
        keys(GameDriver.RIGHT_SOFT, 2);
        // Forge: 铁剑 takes only material 1, so 黑曜石 (material 2) is refused.
        keys(GameDriver.DOWN, 2);
        keys(GameDriver.FIRE, 3);
        assertEquals(38, GameDriver.world().screenMode);
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.FIRE);
        assertEquals(40, GameDriver.world().screenMode);
        Item sword = bagItem(1);
        assertNull(sword.sockets[0]);
        // 红宝石 goes in for the forge cost of 40 and adds its attack 3.
        GameDriver.press(GameDriver.FIRE);
        GameDriver.press(GameDriver.UP);
        keys(GameDriver.FIRE, 2);
        assertEquals(43, GameDriver.world().screenMode);
        assertEquals(1000 - 200 - 80 - 40, Hero.gold);
        assertEquals(16, sword.sockets[0].id);
        assertEquals(15, sword.attackBonus);
        assertEquals(0, count(16));
    }

    @Test
    public void d_detachingReturnsTheMaterial() {
        GameDriver.press(GameDriver.FIRE);
        keys(GameDriver.RIGHT_SOFT, 2);
        GameDriver.press(GameDriver.DOWN);
        keys(GameDriver.FIRE, 4);
        assertEquals(48, GameDriver.world().screenMode);
        Item sword = bagItem(1);
        assertNull(sword.sockets[0]);
        assertEquals(12, sword.attackBonus);
        assertEquals(1, count(16));
    }
}
