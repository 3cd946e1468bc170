import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The field menu (right soft key) and the system menu (left soft key), in one game that each test
 * carries on from the one before: after the elder has given herbs and a second member, equipping,
 * a healing skill, a potion, and the return to the title.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FieldMenuTest {
    /**
     * Opens the field menu and moves right to the tab (1 equipment, 2 skills, 3 bag).
     */
    static void openTab(int tab) {
        GameDriver.press(GameDriver.RIGHT_SOFT);
        for (int i = 0; i < tab; i++) {
            GameDriver.press(GameDriver.RIGHT);
        }
    }

    /**
     * Presses back until the field (mode 0) is back.
     */
    static void toField() {
        assertTrue(GameDriver.waitFor(() -> {
            GameDriver.press(GameDriver.RIGHT_SOFT);
            return GameDriver.world().screenMode == 0;
        }, 10));
    }

    @Test
    public void a_equippingAPieceChangesStatsAndBag() {
        GameDriver.toMainMenu();
        GameDriver.selectMenuEntry(0);
        GameDriver.press(GameDriver.FIRE);
        assertTrue(GameDriver.waitFor(() -> GameDriver.game().current == GameDriver.world() && GameDriver.world().screenMode == 5, 400));
        GameDriver.runToField();
        GameDriver.walk(GameDriver.UP, 2);
        GameDriver.talk(GameDriver.UP);
        GameDriver.runToField();
        Hero leader = GameDriver.leader();
        // No script or affordable shop gives a weapon this early: an iron sword (item 1).
        GameView.addItem((short) 1);
        int attack = leader.attack - leader.slot1Item.attackBonus;

        // The second member's status, then the equipment tab, which shows the leader.
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.press(GameDriver.RIGHT);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.press(GameDriver.RIGHT);
        assertEquals(12, GameDriver.world().screenMode);
        // The weapon list: the sword worn, then the iron sword.
        GameDriver.press(GameDriver.FIRE);
        GameDriver.press(GameDriver.FIRE);
        assertEquals(14, GameDriver.world().screenMode);
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.FIRE);
        assertEquals(12, GameDriver.world().screenMode);
        assertEquals(1, leader.slot1Item.id);
        assertEquals(attack + 12, leader.attack);
        assertEquals(0, GameDriver.count(1));
        assertEquals(1, GameDriver.count(0));
        toField();
        // The leader is still drawn on the field: the menus gave back only the sprites they took.
        assertNotNull(SpriteCache.instance.sets.get(new Integer(leader.spriteId)));
    }

    @Test
    public void b_theHealingSkillHealsAndCostsMp() {
        final Hero leader = GameDriver.leader();
        leader.hp -= 60;
        int hp = leader.hp;
        int mp = leader.mp;
        Skill heal = GameConfig.skills[leader.skills[0][0]];
        openTab(2);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.press(GameDriver.FIRE);
        assertEquals(32, GameDriver.world().screenMode);
        GameDriver.press(GameDriver.FIRE);
        assertEquals(Math.min(leader.maxHp, hp + Formula.healAmount(leader, heal.effects[0][1])), leader.hp);
        assertEquals(mp - heal.cost, leader.mp);

        // With too little MP the skill is refused and nothing changes.
        GameDriver.press(GameDriver.RIGHT_SOFT);
        leader.mp = (short) (heal.cost - 1);
        GameDriver.press(GameDriver.FIRE);
        assertEquals(34, GameDriver.world().screenMode);
        assertEquals(heal.cost - 1, leader.mp);
        assertTrue(GameDriver.waitFor(() -> GameDriver.world().screenMode == 31, 50));
        toField();
    }

    @Test
    public void c_aPotionHealsAndLeavesTheBag() {
        Hero leader = GameDriver.leader();
        leader.hp = leader.maxHp - 70;
        int herbs = GameDriver.count(10);
        // The bag's fifth category (potions) and its first item, the elder's herbs.
        openTab(3);
        GameDriver.press(GameDriver.FIRE);
        for (int i = 0; i < 4; i++) {
            GameDriver.press(GameDriver.DOWN);
        }
        GameDriver.press(GameDriver.FIRE);
        assertEquals(10, GameView.hoveredItem.id);
        GameDriver.press(GameDriver.FIRE);
        assertEquals(18, GameDriver.world().screenMode);
        GameDriver.press(GameDriver.FIRE);
        assertEquals(leader.maxHp - 20, leader.hp);
        assertEquals(herbs - 1, GameDriver.count(10));
        toField();
    }

    @Test
    public void d_returnToTitleReachesAWorkingTitleMenu() {
        // Away from the elder, so that the left soft key opens the system menu; up wraps to the
        // last option.
        GameDriver.walk(GameDriver.DOWN, 1);
        GameDriver.press(GameDriver.LEFT_SOFT);
        assertEquals(50, GameDriver.world().screenMode);
        GameDriver.press(GameDriver.UP);
        GameDriver.press(GameDriver.FIRE);
        assertEquals(75, GameDriver.world().screenMode);
        GameDriver.press(GameDriver.FIRE);
        final Game game = GameDriver.game();
        assertTrue(GameDriver.waitFor(() -> game.current == game.titleScreen && game.titleScreen.screenMode == 1, 50));
        GameDriver.ticks(5);
        // The menu starts a new game again.
        GameDriver.selectMenuEntry(0);
        GameDriver.press(GameDriver.FIRE);
        assertTrue(GameDriver.waitFor(() -> game.current == GameDriver.world() && GameDriver.world().screenMode == 5, 400));
        assertEquals(1, GameView.partyCount);
    }
}
