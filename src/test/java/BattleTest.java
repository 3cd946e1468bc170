import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Battles in one game, each test going on from the one before: the guard's scripted fight won by
 * attacking, then a random fight in the forest, which is lost.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleTest {
    static Game game() {
        return GameDriver.game();
    }

    static BattleScreen battle() {
        return game().battleScreen;
    }

    /**
     * Has every hero attack the first living enemy until the battle is won (state 6) or lost (9),
     * and checks which.
     */
    static void attackUntil(int end) {
        for (int i = 0; i < 100 && battle().screenMode < 6; i++) {
            GameDriver.waitFor(() -> battle().screenMode == 1 || battle().screenMode >= 6, 100);
            if (battle().screenMode == 1) {
                GameDriver.press(GameDriver.FIRE);
                GameDriver.press(GameDriver.FIRE);
            }
        }
        assertEquals(end, battle().screenMode);
    }

    @Test
    public void a_theGuardsFightIsWonAndItsScriptGoesOn() {
        // New game, the opening, then the elder (two tiles north) gives herbs and a second hero.
        GameDriver.toMainMenu();
        GameDriver.selectMenuEntry(0);
        GameDriver.press(GameDriver.FIRE);
        assertTrue(GameDriver.waitFor(() -> game().current == game().world && GameDriver.world().screenMode == 5, 400));
        GameDriver.runToField();
        GameDriver.walk(GameDriver.UP, 2);
        GameDriver.talk(GameDriver.UP);
        GameDriver.runToField();
        // South past the notice to the guard by the south exit.
        GameDriver.walk(GameDriver.DOWN, 3);
        GameDriver.walk(GameDriver.RIGHT, 1);
        GameDriver.walk(GameDriver.DOWN, 5);
        GameDriver.runToField();
        GameDriver.walk(GameDriver.DOWN, 3);
        Hero leader = GameDriver.leader();
        Hero second = GameView.characters[GameView.partyMembers[1]];
        leader.exp = leader.nextExp - 1;
        int level = leader.level;
        int gold = Hero.gold;
        int[] stats = {leader.maxHp, leader.maxMp, leader.attack, leader.defense, leader.magicAttack, leader.magicDefense, leader.agility, leader.luck};

        GameDriver.talk(GameDriver.DOWN);
        assertTrue(GameDriver.waitFor(() -> {
            if (GameDriver.world().screenMode == 5) {
                GameDriver.press(GameDriver.FIRE);
            }
            return game().current == battle() && battle().screenMode == 1;
        }, 300));
        assertEquals(2, battle().enemies.length);
        attackUntil(6);
        // Wolf and mushroom: 20 + 16 exp and 12 + 8 gold.
        assertEquals(36, Enemy.rewardExp);
        assertEquals(gold + 20, Hero.gold);
        assertEquals(36, second.exp);

        // The leader's level-up: every stat rises by its class's gains, and a skill is learnt.
        GameDriver.press(GameDriver.FIRE);
        assertEquals(7, battle().screenMode);
        assertEquals(level + 1, leader.level);
        assertEquals(35, leader.exp);
        int[] after = {leader.maxHp, leader.maxMp, leader.attack, leader.defense, leader.magicAttack, leader.magicDefense, leader.agility, leader.luck};
        for (int i = 0; i < 8; i++) {
            assertEquals(stats[i] + GameConfig.baseStats[leader.classId][i], after[i]);
        }
        assertTrue(GameDriver.waitFor(() -> {
            GameDriver.press(GameDriver.FIRE);
            return battle().screenMode == 8;
        }, 60));
        assertEquals(2, leader.skillCount);
        GameDriver.press(GameDriver.FIRE);

        // Back on the field, the script that started the fight gives the elder's letter.
        assertTrue(GameDriver.waitFor(() -> game().current == game().world, 10));
        assertTrue(GameDriver.waitFor(() -> GameDriver.world().screenMode == 5, 50));
        GameDriver.runToField();
        assertEquals(1, GameDriver.count(21));
    }

    @Test
    public void b_walkingTheForestMeetsEnemies() {
        GameDriver.walk(GameDriver.LEFT, 1);
        GameDriver.walk(GameDriver.DOWN, 5);
        GameDriver.runToField();
        assertEquals(1, GameScreen.camera.mapId);
        for (int i = 0; i < 100 && game().current == game().world; i++) {
            GameDriver.walk(i % 2 == 0 ? GameDriver.UP : GameDriver.DOWN, 3);
        }
        assertTrue(GameDriver.waitFor(() -> game().current == battle() && battle().screenMode == 1, 50));
        assertTrue(BattleScreen.randomEncounter);
    }

    @Test
    public void c_aLostFightEndsAtTheTitle() {
        for (int i = 0; i < battle().enemies.length; i++) {
            battle().enemies[i].hp = battle().enemies[i].maxHp = 9999;
            battle().enemies[i].attack = 9999;
        }
        attackUntil(9);
        GameDriver.press(GameDriver.FIRE);
        final GameMenu title = game().titleScreen;
        assertTrue(GameDriver.waitFor(() -> game().current == title && title.screenMode == 1, 100));
    }
}
