import java.util.Vector;

import javax.microedition.lcdui.Font;

/**
 * The game's fixed tables. They are filled by this class's own static initialiser, before GameView
 * and GameScreen read them in theirs.
 */
class GameConfig {
    /**
     * 0 and 1 start map and entry, 2 to 4 the leader's start tile x, y and facing, 5 heroes, 6
     * party slots, 7 NPC slots, 8 skill rows per hero, 13 music tracks, 14 help pages.
     */
    static short[] limits = {0, 0, 14, 15, 2, 2, 4, 32, 4, 0, 0, 0, 0, 16, 2};
    /**
     * Script switches; 0 allows changing equipment, on from the start.
     */
    static boolean[] switches = {true, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false};
    /**
     * Skills by id (names text group 2, descriptions 3): 0 治疗术 heals one ally, 1 火球术 hurts one
     * enemy in battle.
     */
    static Skill[] skills = {new Skill(6, 1, 0, new short[][]{{0, 30}}), new Skill(5, 0, 1, new short[][]{{1, 20}})};
    /**
     * Effect types by id: 0 heal, 1 damage.
     */
    static EffectType[] effectTypes = {new EffectType(1), new EffectType(2)};
    /**
     * Per classId, the gains of one level: hp, mp, attack, defense, magicAttack, magicDefense,
     * agility, luck.
     */
    static short[][] baseStats = {{20, 3, 3, 2, 1, 1, 1, 1}, {12, 6, 1, 1, 3, 2, 1, 1}};
    /**
     * Per map id; column 2 is the map's music.
     */
    static byte[][] tracks = {{0, 0, 1}, {0, 0, 2}};
    static Vector eventIds = new Vector();
    static short[] commandSizes = {14, 12, 16, 5, 7, 5, 5, 5, 6, 6, 9, 6, 7, 4 + 4 * Command.ROUTE_LENGTH, 14, 7, 13, 5, 10, 8, 3, 3, 9, 12, 4, 13, 5 + 2 * Command.ROUTE_LENGTH, 8, 6, 5};
    static int[] scrollDx = {0, 1, 0, -1};
    static int[] scrollDy = {-1, 0, 1, 0};
    static int[] flashColors = {0xffffff, 0xff0000, 0xffff00, 0x0000ff, 0x00ff00};
    /**
     * Shop lists by script command 17's list number (the quest screen opens 6): {item id, type}
     * rows. The shop opens on the category of its list (0: 投掷, 1, 4 and 6: 道具, 2: 镶嵌, 3:
     * 武器, 5: 护甲); up and down in the category pane show the list's rows of the other types.
     */
    static short[][][] shopItems = {
        {{0, 0}, {1, 0}, {2, 1}, {3, 2}, {4, 3}, {5, 4}, {6, 5}, {7, 6}, {8, 7}, {9, 7}, {10, 8}, {11, 8}, {12, 9}, {13, 10}, {14, 11}, {15, 12}, {16, 13}, {17, 13}, {18, 14}, {19, 15}, {20, 16}, {22, 3}, {23, 5}, {24, 7}},
        {{10, 8}, {11, 8}, {12, 9}, {14, 11}, {15, 12}},
        {{16, 13}, {17, 13}, {18, 14}, {19, 15}, {20, 16}},
        {{0, 0}, {1, 0}, {2, 1}, {3, 2}, {4, 3}, {5, 4}, {6, 5}, {7, 6}, {16, 13}, {18, 14}},
        {{10, 8}, {11, 8}, {13, 10}},
        {{4, 3}, {5, 4}, {6, 5}, {7, 6}, {8, 7}, {9, 7}, {22, 3}, {23, 5}, {24, 7}},
        {{10, 8}, {11, 8}}
    };
    static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    static int fontHeight = font.getHeight();
}
