import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Rules the jobs rest on, called directly while the game waits on its title screen, which leaves
 * the field, the bag and the party alone.
 */
public class RulesTest {
    static GameScreen world;
    static EventDef[] eventDefs;

    @BeforeClass
    public static void start() {
        world = GameDriver.game().world;
        eventDefs = world.eventDefs;
    }

    @After
    public void restore() {
        world.eventDefs = eventDefs;
        world.eventState = -1;
        GameView.items.removeAllElements();
    }

    /**
     * A fresh leader at characters[0], at level 3 with at most 100 hp and 20 mp.
     */
    static Hero leader() {
        Hero h = GameView.characters[0] = new Hero();
        h.level = 3;
        h.maxHp = 100;
        h.maxMp = 20;
        h.skills = new short[0][];
        return h;
    }

    static Item bagItem(int id, int count) {
        Item item = new Item();
        item.load((short) id);
        item.count = (byte) count;
        GameView.items.addElement(item);
        return item;
    }

    @Test
    public void randomIsInclusiveAndShuffleIsAPermutation() {
        boolean[] seen = new boolean[3];
        for (int i = 0; i < 200; i++) {
            seen[Game.random(0, 2)] = true;
        }
        assertTrue(seen[0] && seen[1] && seen[2]);
        // startBattle draws from an empty id list as random(0, -1).
        assertEquals(0, Game.random(0, -1));
        int[] order = Game.shuffle(6);
        Arrays.sort(order);
        assertArrayEquals(new int[]{1, 2, 3, 4, 5, 6}, order);
    }

    @Test
    public void cursorWrapsAndStaysInItsWindow() {
        int[][] lists = {{5, 3}, {5, 2}, {2, 3}};
        for (int[] list : lists) {
            int count = list[0], visible = list[1];
            world.scrollTop = 0;
            short index = 0;
            for (int step = 0; step < 4 * count; step++) {
                int key = step < 2 * count ? GameDriver.DOWN : GameDriver.UP;
                int expected = (index + (key == GameDriver.DOWN ? 1 : count - 1)) % count;
                index = world.moveCursor(key, count, visible, index);
                assertEquals(expected, index);
                assertTrue(world.scrollTop >= 0 && world.scrollTop <= Math.max(0, count - visible));
                assertTrue(index >= world.scrollTop && index < world.scrollTop + visible);
                // The next row in the cursor's way stays in view (going up, from 3 rows on).
                int top = world.scrollTop;
                assertTrue(key == GameDriver.UP || index < top + visible - 1 || top == Math.max(0, count - visible));
                assertTrue(key == GameDriver.DOWN || visible < 3 || index > top || top == 0);
            }
        }
        // An empty list keeps the cursor.
        assertEquals(0, world.moveCursor(GameDriver.DOWN, 0, 3, (short) 0));
    }

    @Test
    public void spriteSetStaysWhileUsedAndFramesWrap() {
        SpriteCache cache = new SpriteCache();
        cache.load("/s/0.otr", 0);
        cache.load("/s/0.otr", 0);
        cache.release(0);
        cache.release(-1);
        // Animation 3 of set 0 has two frames: the last is followed by 0, a frame past it wraps.
        assertEquals(0, cache.draw(0, 0, 0, 3, 1, false));
        assertEquals(1, cache.draw(0, 0, 0, 3, 2, true));
        cache.release(0);
        // Released for good, the set draws nothing and the frame stays.
        assertEquals(1, cache.draw(0, 0, 0, 3, 1, false));
    }

    @Test
    public void wrapFillsEachLineAndKeepsTheText() {
        TextRenderer text = GameView.spriteRenderer;
        Font font = GameConfig.font;
        String s = "山村的长者说：森林深处住着一位隐士，他知道很多事情。Go north, then west.";
        int[][] line = {new int[0], s.chars().toArray()};
        int[][][] lines = text.wrap(line, 100);
        StringBuffer joined = new StringBuffer();
        for (int i = 0; i < lines.length; i++) {
            String part = new String(lines[i][1], 0, lines[i][1].length);
            assertTrue(font.stringWidth(part) <= 100);
            // A line breaks only where the next character would not fit.
            if (i + 1 < lines.length) {
                assertTrue(font.stringWidth(part) + font.charWidth((char) lines[i + 1][1][0]) > 100);
            }
            joined.append(part);
        }
        assertEquals(s, joined.toString());
        // A character wider than the width still takes a line of its own.
        assertEquals(s.length(), text.wrap(line, 1).length);
        assertEquals(2, text.lineLimit(47));
    }

    @Test
    public void socketsAddAndTakeBackBonusesAndEffect() {
        Item sword = bagItem(1, 1);
        assertEquals(sword.socketCount, sword.sockets.length);
        assertNull(bagItem(10, 1).sockets);
        // 红宝石: attack 3, effect 3 of power 2; 铁剑 has two sockets.
        Item ruby = bagItem(16, 3);
        GameView.forgeItem(sword, 0, ruby);
        GameView.forgeItem(sword, 1, ruby);
        GameView.forgeItem(sword, 0, ruby);
        assertEquals(1, ruby.count);
        assertEquals(18, sword.attackBonus);
        assertEquals(4, sword.effectPower);
        GameView.detachItem(sword, 0);
        assertEquals(15, sword.attackBonus);
        assertEquals(3, sword.effect);
        assertEquals(2, sword.effectPower);
        assertEquals(2, ruby.count);
        // The last piece out clears the effect; a bonus cannot go below 0.
        sword.attackBonus = 1;
        GameView.detachItem(sword, 1);
        assertEquals(0, sword.attackBonus);
        assertEquals(0, sword.effect);
        assertNull(sword.sockets[1]);
        assertEquals(3, ruby.count);
        GameView.detachItem(sword, 1);
        assertEquals(3, ruby.count);
    }

    @Test
    public void damageIsAtLeastOne() {
        Hero a = new Hero(), b = new Hero();
        a.attack = 1;
        b.defense = 100;
        b.magicDefense = 100;
        assertEquals(1, Formula.attackDamage(a, b));
        assertEquals(1, Formula.skillDamage(a, b, 5));
    }

    @Test
    public void nextExpFollowsTheLevelUpRuleOnRecalc() {
        for (short c = 0; c < 2; c++) {
            Hero h = leader();
            h.classId = c;
            h.level = 1;
            h.recalcStats();
            assertEquals(50, h.nextExp);
            GameDriver.game().battleScreen.levelUp(h);
            int next = h.nextExp;
            h.recalcStats();
            assertEquals(next, h.nextExp);
        }
    }

    /**
     * Runs one stat-change command (23) on characters[0] as a script tick does.
     */
    static void changeStat(int stat, int sign, int amount) {
        Command command = new Command();
        command.type = 23;
        command.param = (short) stat;
        command.sign = (byte) sign;
        command.amount = amount;
        world.commands = new Command[]{command};
        GameScreen.commandIndex = 0;
        GameScreen.groupSize = 1;
        world.updateScript();
        world.commands = null;
    }

    @Test
    public void scriptStatChangeKeepsHpAndMpInRange() {
        Hero h = leader();
        changeStat(2, 1, 500);
        assertEquals(100, h.hp);
        changeStat(2, 0, 500);
        assertEquals(0, h.hp);
        changeStat(3, 1, 500);
        assertEquals(20, h.mp);
        changeStat(3, 0, 500);
        assertEquals(0, h.mp);
    }

    /**
     * Whether event 0 fires when checked directly, as talking to its NPC does.
     */
    static boolean fires(short[][] conditions) {
        world.eventDefs[0].conditions = conditions;
        // acquire loads nothing while the field has a tile set.
        GameScreen.camera.background = Image.createImage(1, 1);
        world.checkEvents(0);
        boolean fired = world.screenMode == 1 && GameScreen.pendingEvent == 0;
        world.screenMode = 0;
        GameScreen.pendingEvent = -1;
        GameScreen.camera.background = null;
        return fired;
    }

    @Test
    public void eventFiresOnlyWhenStatAndSummedItemConditionsHold() {
        leader();
        world.eventDefs = new EventDef[]{new EventDef()};
        bagItem(10, 2);
        bagItem(10, 3);
        // Leader's level at least 3 (kind 2: member, stat 1, value) and five herbs (kind 3).
        assertTrue(fires(new short[][]{{2, 0, 1, 3, 0, 0}, {3, 10, 5, 0, 0, 0}}));
        assertFalse(fires(new short[][]{{2, 0, 1, 3, 0, 0}, {3, 10, 6, 0, 0, 0}}));
        assertFalse(fires(new short[][]{{2, 0, 1, 4, 0, 0}, {3, 10, 5, 0, 0, 0}}));
    }

    @Test
    public void branchModeThreeAppliesOnlyTheLastMatch() {
        leader();
        EventDef event = new EventDef();
        event.branchMode = 3;
        // Branches to events 1-3: five herbs (holds), leader's level at least 3 (holds), a potion.
        event.branches = new short[][]{{1, -1, -1}, {2, -1, -1}, {3, -1, -1}};
        event.branchConditions = new short[][]{{0, 10, 5}, {1, 1, 3}, {0, 11, 1}};
        world.eventDefs = new EventDef[]{event, new EventDef(), new EventDef(), new EventDef()};
        for (int i = 1; i < 4; i++) {
            world.eventDefs[i].hitsNeeded = 99;
        }
        bagItem(10, 5);
        world.eventState = 2;
        world.processEvent(0);
        assertEquals(3, world.eventState);
        assertEquals(1, world.branchIndex);
        assertEquals(0, world.eventDefs[1].hits);
        assertEquals(1, world.eventDefs[2].hits);
        assertEquals(0, world.eventDefs[3].hits);
    }
}
