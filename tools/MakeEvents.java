import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeMap;

/**
 * Writes the event table, the scripts and the dialogs into src/main/resources/bin. Run from the
 * project root: {@code java tools/MakeEvents.java}. Their titles, descriptions, choice labels and
 * speaker names are text groups 11, 18, 10 and 7 in tools/text.txt.
 *
 * quest.bin (EventDef.loadAll): {@code i16 n {i16 scriptId i8 scriptFile i16 npcId i16 mapId
 * i8 balloon(+1) i8 hitsNeeded i8 branchMode i8 category i8 listed i8 nc i16[6]*nc i8 nb i16[3]*nb
 * i8 nbc i16[3]*nbc i8 nl i16[4]*nl}*n i16 k i16 eventIds[k]}. Condition rows: {0, map, npc} talk,
 * {1, map, x, y, w, h} trigger rectangle, {2, member, stat, value}, {3, item, count}; branch rows
 * {target event (itself repeats, -n labels with text 10 entry n - 1), script, file}; branch
 * condition rows {0, item, count} or {member + 1, stat, value}; link rows {map, npc, script, file},
 * the NPC's own script once the event ends.
 *
 * event0.bin (GameScreen.readScriptData/loadScript): {@code i16 count {i16 scriptId i32 length
 * i32 skip}*count blob}, where skip counts from the end of the entry's own ten bytes; a script is
 * its commands back to back, each {@code i16 type bool chained payload}.
 *
 * dialog0.bin (GameScreen.loadDialog): {@code i16 count i16 ids[count] i32 end[count] blob}, where
 * end[k] is where entry k ends in the blob; an entry is {@code i16 pageCount i32 offset[pageCount]
 * page*}, a page {@code i16 header[7] i16 lineCount line*}, a line {@code i16 0 i16 byteLength
 * u16 char[byteLength/2]}. Header: [1] speaker (portrait /s/(301+[1]).otr and name text 7), [2]
 * portrait animation, [3] side (0 left, 1 right), [4] balloon target kind (0 party member, else
 * NPC), [5] its id (-1 none), [6] its balloon plus one.
 */
public class MakeEvents {
    // Maps, NPCs and tiles as tools/MakeMaps.java places them.
    static final int VILLAGE = 0, FOREST = 1;
    static final int CHIEF = 0, VILLAGER = 1, MERCHANT = 2, SMITH = 3, TRAVELLER = 4, GUARD = 5, HERMIT = 6;
    static final int START_X = 14, START_Y = 15, CHIEF_X = 14, CHIEF_Y = 12, VILLAGER_X = 11, VILLAGER_Y = 15;
    static final int VILLAGE_IN_X = 14, VILLAGE_IN_Y = 28, FOREST_IN_X = 10, FOREST_IN_Y = 22;
    /**
     * Trigger rectangles as the condition row holds them: tile x + 1, tile y + 1, then the width
     * and height less one, so that {15, 22, 1, 0} covers tiles 14-15 of row 21. The notice is on
     * the way south, the exits are the south edge of the village and of the forest.
     */
    static final int[] NOTICE = {15, 22, 1, 0}, TO_FOREST = {15, 30, 1, 0}, TO_VILLAGE = {10, 24, 2, 0};
    static final int EFFECT_X = 16, EFFECT_Y = 20;
    // Items (tools/MakeItems.java) and sprites the scripts use.
    static final int HERB = 10, LETTER = 21, EFFECT_SPRITE = 310;
    // Speakers: text group 7 and portraits 301 + speaker.
    static final int NONE = 0, LINFENG = 1, SUYUE = 2, ELDER = 3, VILLAGER_S = 4, TRAVELLER_S = 5, GUARD_S = 6, HERMIT_S = 7;
    /** Must equal GameConfig.commandSizes, with Command.ROUTE_LENGTH 3. */
    static final int[] SIZES = {14, 12, 16, 5, 7, 5, 5, 5, 6, 6, 9, 6, 7, 16, 14, 7, 13, 5, 10, 8, 3, 3, 9, 12, 4, 13, 11, 8, 6, 5};

    static TreeMap<Integer, byte[]> scripts = new TreeMap<>();
    static TreeMap<Integer, byte[]> dialogs = new TreeMap<>();
    static ByteArrayOutputStream script;
    static DataOutputStream out;
    static int scriptId = -1;
    static boolean chainNext;
    static int commandStart;

    public static void main(String[] args) throws IOException {
        writeScripts();
        writeDialogs();
        ByteArrayOutputStream quest = new ByteArrayOutputStream();
        writeEvents(new DataOutputStream(quest));
        write("quest.bin", quest.toByteArray());
        write("event0.bin", indexed(scripts, true));
        write("dialog0.bin", indexed(dialogs, false));
    }

    static void writeEvents(DataOutputStream o) throws IOException {
        List<int[][][]> rows = new ArrayList<>();
        List<int[]> heads = new ArrayList<>();
        // head: script, npc, map, balloon + 1, branch mode, category, listed
        // 0 opening: no conditions, so it fires at once; its links give the NPCs their own scripts.
        heads.add(new int[]{0, -1, VILLAGE, 0, 0, 0, 0});
        rows.add(new int[][][]{{}, {}, {}, {{VILLAGE, VILLAGER, 8, 0}, {VILLAGE, MERCHANT, 9, 0}, {VILLAGE, SMITH, 10, 0}, {VILLAGE, GUARD, 11, 0}}});
        // 1 the notice: a trigger rectangle on the village map, fired once.
        heads.add(new int[]{1, -1, VILLAGE, 0, 0, 0, 1});
        rows.add(new int[][][]{{{1, VILLAGE, NOTICE[0], NOTICE[1], NOTICE[2], NOTICE[3]}}, {}, {}, {}});
        // 2 and 3: the exits between the maps; their branch repeats them.
        heads.add(new int[]{2, -1, VILLAGE, 0, 0, 0, 0});
        rows.add(new int[][][]{{{1, VILLAGE, TO_FOREST[0], TO_FOREST[1], TO_FOREST[2], TO_FOREST[3]}}, {{2, -1, -1}}, {}, {}});
        heads.add(new int[]{3, -1, FOREST, 0, 0, 0, 0});
        rows.add(new int[][][]{{{1, FOREST, TO_VILLAGE[0], TO_VILLAGE[1], TO_VILLAGE[2], TO_VILLAGE[3]}}, {{3, -1, -1}}, {}, {}});
        // 4 the elder's request: it activates 5.
        heads.add(new int[]{4, CHIEF, VILLAGE, 1, 0, 0, 1});
        rows.add(new int[][][]{{{0, VILLAGE, CHIEF}}, {{5, -1, -1}}, {}, {}});
        // 5 the elder's letter (mode 3, last match first): with the letter it ends, else it repeats.
        heads.add(new int[]{-1, CHIEF, VILLAGE, 1, 3, 0, 1});
        rows.add(new int[][][]{{{0, VILLAGE, CHIEF}, {2, 0, 1, 1}}, {{5, 5, 0}, {-1, 6, 0}}, {{1, 1, 1}, {0, LETTER, 1}}, {{VILLAGE, CHIEF, 7, 0}}});
        // 6 the traveller's question (mode 1, the player picks).
        heads.add(new int[]{14, TRAVELLER, VILLAGE, 1, 1, 1, 1});
        rows.add(new int[][][]{{{0, VILLAGE, TRAVELLER}}, {{-2, 15, 0}, {-3, 16, 0}, {6, -1, -1}}, {}, {{VILLAGE, TRAVELLER, 17, 0}}});
        // 7 the hermit's offer (mode 1): going along runs the ending.
        heads.add(new int[]{18, HERMIT, FOREST, 1, 1, 1, 1});
        rows.add(new int[][][]{{{0, FOREST, HERMIT}}, {{-4, 19, 0}, {7, -1, -1}}, {}, {}});
        // 8 the guard's trial: only with a herb (else his own script); mode 2 applies every match.
        heads.add(new int[]{-1, GUARD, VILLAGE, 0, 2, 1, 1});
        rows.add(new int[][][]{{{0, VILLAGE, GUARD}, {3, HERB, 1}}, {{8, 12, 0}, {8, 13, 0}}, {{1, 1, 1}, {0, LETTER, 1}}, {}});
        o.writeShort(heads.size());
        for (int i = 0; i < heads.size(); i++) {
            int[] h = heads.get(i);
            o.writeShort(h[0]);
            o.writeByte(h[0] < 0 ? -1 : 0);
            o.writeShort(h[1]);
            o.writeShort(h[2]);
            o.writeByte(h[3]);
            o.writeByte(1);
            o.writeByte(h[4]);
            o.writeByte(h[5]);
            o.writeByte(h[6]);
            int[] widths = {6, 3, 3, 4};
            for (int t = 0; t < 4; t++) {
                o.writeByte(rows.get(i)[t].length);
                for (int[] row : rows.get(i)[t]) {
                    for (int c = 0; c < widths[t]; c++) {
                        o.writeShort(c < row.length ? row[c] : 0);
                    }
                }
            }
        }
        int[] eventIds = {0, 1, 2, 3, 4, 6, 7, 8};
        o.writeShort(eventIds.length);
        for (int id : eventIds) {
            o.writeShort(id);
        }
    }

    static void writeScripts() throws IOException {
        script(0); // the opening
        fade(1, 1, 2);
        talk(0);
        fade(0, 0, 8);
        pan(CHIEF_X, CHIEF_Y, 4);
        scroll(0, 0, 12);
        pan(START_X, START_Y, 4);
        fade(1, 0, 8);
        script(1); // the notice
        balloon(0, 0, 1, -1);
        notice(1);
        effect(false, EFFECT_X, EFFECT_Y, 0, 2, 1);
        chained();
        effect(true, EFFECT_X, EFFECT_Y, 0, 3, -1);
        screenFx(false, 1, 8);
        balloon(0, 0, 0, -1);
        script(2); // to the forest, with a fade
        talk(2);
        mapChange(FOREST, 0, FOREST_IN_X, FOREST_IN_Y, 0, true, true);
        script(3); // back to the village, without one
        mapChange(VILLAGE, 1, VILLAGE_IN_X, VILLAGE_IN_Y, 0, false, false);
        script(4); // the elder's request
        talk(3);
        anim(1, CHIEF, 2, 0, -1, 1, -1, 0, 0);
        emote(0, 1);
        item(1, HERB, 2);
        gold(1, 100);
        join(1);
        spawn(1);
        talk(4);
        hide(0, 1, false);
        stat(1, 0, 4, 2);
        flag(1, true);
        notice(5);
        script(5); // the elder waits for the letter
        talk(6);
        script(6); // the elder takes the letter
        item(0, LETTER, 1);
        talk(7);
        restore();
        stat(1, 0, 1, 1);
        lead(1);
        talk(8);
        lead(0);
        leave(1);
        notice(9);
        script(7); // the elder afterwards
        talk(10);
        script(8); // the villager
        talk(11);
        walk(1, VILLAGER, VILLAGER_X - 1, VILLAGER_Y, 3, 0);
        walk(1, VILLAGER, VILLAGER_X, VILLAGER_Y, 1, 0);
        place(1, VILLAGER, VILLAGER_X, VILLAGER_Y, -1, -1, -1, 0, true);
        balloon(1, VILLAGER, 1, -1);
        scroll(2, 4, 8);
        scroll(0, 4, 8);
        route(VILLAGER, 1, 2, 3);
        npcGroup(true);
        balloon(1, VILLAGER, 0, -1);
        talk(12);
        script(9); // the merchant
        talk(13);
        shop(0, 0);
        script(10); // the smith
        talk(14);
        shop(1, 0);
        script(11); // the guard without a herb
        talk(15);
        script(12); // the guard's fight
        talk(16);
        screenFx(true, 2, 12);
        battle(2, 0, 1, -1);
        talk(17);
        item(1, LETTER, 1);
        script(13); // the guard once the letter is won
        talk(18);
        script(14); // the traveller's question
        talk(19);
        script(15); // the story
        gold(0, 10);
        cg(20, 0, true, true);
        cg(21, 1, false, false);
        script(16); // the money
        gold(1, 50);
        notice(22);
        script(17); // the traveller afterwards
        talk(23);
        script(18); // the hermit's question
        talk(24);
        script(19); // the ending
        fade(0, 1, 2);
        ending();
        script(-1);
    }

    static void writeDialogs() throws IOException {
        dialog(0, page(LINFENG, 0, 0, 0, "这里就是山脚下的村庄吗？", "先去找村长问问吧。"));
        dialog(1, page(NONE, 0, -1, 0, "告示：近来森林多有野兽出没，", "外出务必结伴而行。", "——村长"));
        dialog(2, page(LINFENG, 0, 0, 0, "前面就是森林了。"));
        dialog(3, page(ELDER, 1, 1, CHIEF, "年轻人，你就是林风吧？", "最近森林里不太平，我有事相托。"),
                page(LINFENG, 0, 0, 0, "村长请讲。"),
                page(ELDER, 1, 1, CHIEF, "我有封信在南边的卫兵那里，", "请帮我取来。这些止血草和盘缠你先拿着。"));
        dialog(4, page(SUYUE, 1, 0, 1, "我是苏月，村长让我与你同行。"));
        dialog(5, page(NONE, 0, -1, 0, "得到止血草×2、100金。", "苏月加入了队伍。", "攻击力提升了2点。"));
        dialog(6, page(ELDER, 1, 1, CHIEF, "信还没拿到吗？", "卫兵就在村子南边。"));
        dialog(7, page(ELDER, 1, 1, CHIEF, "正是这封信，多谢！"));
        dialog(8, page(SUYUE, 1, 0, 1, "我先回家一趟，", "你去森林找隐士吧。"));
        dialog(9, page(NONE, 0, -1, 0, "林风的等级提升了！", "苏月暂时离开了队伍。"));
        dialog(10, page(ELDER, 1, 1, CHIEF, "森林深处住着一位隐士。"));
        dialog(11, page(VILLAGER_S, 1, 1, VILLAGER, "你好，外乡人！", "我带你在村里走走。"));
        dialog(12, page(VILLAGER_S, 1, 1, VILLAGER, "村子很小，四处看看吧。"));
        dialog(13, page(NONE, 0, 1, MERCHANT, "商人：欢迎光临，看看货吧。"));
        dialog(14, page(NONE, 0, 1, SMITH, "铁匠：要锻造装备吗？"));
        dialog(15, page(GUARD_S, 1, 1, GUARD, "没有止血草就别来挑战我。", "先去找村长吧。"));
        dialog(16, page(GUARD_S, 1, 1, GUARD, "来吧，让我看看你的本事！"));
        dialog(17, page(GUARD_S, 1, 1, GUARD, "好身手！这是村长的信。"));
        dialog(18, page(GUARD_S, 1, 1, GUARD, "快把信交给村长吧。"));
        dialog(19, page(TRAVELLER_S, 1, 1, TRAVELLER, "年轻人，想听个故事，", "还是想要点盘缠？"));
        dialog(20, page(NONE, 0, -1, 0, "很久以前，", "森林里住着一位隐士。"), page(NONE, 0, -1, 0, "他在等一位有缘人。"));
        dialog(21, page(NONE, 0, -1, 0, "据说，那人会随他远行。"));
        dialog(22, page(NONE, 0, -1, 0, "得到50金。"));
        dialog(23, page(TRAVELLER_S, 1, 1, TRAVELLER, "路上小心。"));
        dialog(24, page(HERMIT_S, 1, 1, HERMIT, "年轻人，你终于来了。", "愿意随我去远方吗？"));
    }

    // ---- scripts

    /** Stores the script being written and starts script id (-1 only stores). */
    static void script(int id) {
        if (scriptId >= 0) {
            scripts.put(scriptId, script.toByteArray());
        }
        scriptId = id;
        script = new ByteArrayOutputStream();
        out = new DataOutputStream(script);
    }

    /** The next command joins the previous one's group. */
    static void chained() {
        chainNext = true;
    }

    static void begin(int type) throws IOException {
        commandStart = script.size();
        out.writeShort(type);
        out.writeBoolean(chainNext);
        chainNext = false;
    }

    static void end(int type) {
        if (script.size() - commandStart != SIZES[type]) {
            throw new IllegalStateException("command " + type + " is " + (script.size() - commandStart) + " bytes");
        }
    }

    static void anim(int kind, int target, int dir, int mode, int bubble, int loops, int bubbleEnd, int holdLast, int anim) throws IOException {
        begin(0);
        out.writeByte(kind);
        out.writeShort(target);
        out.writeByte(dir);
        out.writeByte(mode);
        out.writeByte(bubble);
        out.writeShort(loops);
        out.writeByte(bubbleEnd);
        out.writeByte(holdLast);
        out.writeByte(anim);
        end(0);
    }

    static void walk(int kind, int target, int x, int y, int dir, int anim) throws IOException {
        begin(1);
        out.writeByte(kind);
        out.writeShort(target);
        out.writeShort(x);
        out.writeShort(y);
        out.writeByte(dir);
        out.writeByte(anim);
        end(1);
    }

    static void place(int kind, int target, int x, int y, int bubble, int loops, int bubbleEnd, int holdLast, boolean keep) throws IOException {
        begin(2);
        out.writeByte(kind);
        out.writeShort(target);
        out.writeShort(x);
        out.writeShort(y);
        out.writeByte(bubble);
        out.writeShort(loops);
        out.writeByte(bubbleEnd);
        out.writeByte(holdLast);
        out.writeBoolean(keep);
        end(2);
    }

    /** Types 3, 5, 6 and 7: spawn at the leader, make leader, join, leave. */
    static void hero(int type, int hero) throws IOException {
        begin(type);
        out.writeShort(hero);
        end(type);
    }

    static void spawn(int hero) throws IOException {
        hero(3, hero);
    }

    static void lead(int hero) throws IOException {
        hero(5, hero);
    }

    static void join(int hero) throws IOException {
        hero(6, hero);
    }

    static void leave(int hero) throws IOException {
        hero(7, hero);
    }

    static void hide(int kind, int target, boolean keep) throws IOException {
        begin(4);
        out.writeByte(kind);
        out.writeShort(target);
        out.writeBoolean(keep);
        end(4);
    }

    static void emote(int hero, int emote) throws IOException {
        begin(8);
        out.writeShort(hero);
        out.writeByte(emote);
        end(8);
    }

    /** Types 9 (dialog) and 11 (notice) from dialog file 0. */
    static void dialogCommand(int type, int dialog) throws IOException {
        begin(type);
        out.writeShort(dialog);
        out.writeByte(0);
        end(type);
    }

    static void talk(int dialog) throws IOException {
        dialogCommand(9, dialog);
    }

    static void notice(int dialog) throws IOException {
        dialogCommand(11, dialog);
    }

    static void cg(int dialog, int cgId, boolean fade, boolean resume) throws IOException {
        begin(10);
        out.writeShort(dialog);
        out.writeByte(cgId);
        out.writeByte(0);
        out.writeBoolean(fade);
        out.writeBoolean(resume);
        end(10);
    }

    /** Speed 0 or less waits steps ticks. */
    static void scroll(int dir, int speed, int steps) throws IOException {
        begin(12);
        out.writeByte(dir);
        out.writeByte(speed);
        out.writeShort(steps);
        end(12);
    }

    /** A fixed fight: the three enemy ids (-1 empty), then three unused extra ids. */
    static void battle(int count, int a, int b, int c) throws IOException {
        begin(13);
        out.writeByte(count);
        for (int id : new int[]{a, b, c, -1, -1, -1}) {
            out.writeShort(id);
        }
        end(13);
    }

    static void mapChange(int map, int entry, int x, int y, int dir, boolean fade, boolean resume) throws IOException {
        begin(14);
        out.writeShort(map);
        out.writeShort(entry);
        out.writeShort(x);
        out.writeShort(y);
        out.writeByte(dir);
        out.writeBoolean(fade);
        out.writeBoolean(resume);
        end(14);
    }

    static void screenFx(boolean shake, int level, int loops) throws IOException {
        begin(15);
        out.writeBoolean(shake);
        out.writeByte(level);
        out.writeShort(loops);
        end(15);
    }

    /** Type 16, or 25 drawn over the scene. */
    static void effect(boolean overlay, int x, int y, int anim, int loops, int endAnim) throws IOException {
        int type = overlay ? 25 : 16;
        begin(type);
        out.writeShort(x);
        out.writeShort(y);
        out.writeShort(EFFECT_SPRITE);
        out.writeByte(anim);
        out.writeShort(loops);
        out.writeByte(endAnim);
        end(type);
    }

    static void shop(int kind, int list) throws IOException {
        begin(17);
        out.writeByte(kind);
        out.writeByte(list);
        end(17);
    }

    static void item(int sign, int id, int amount) throws IOException {
        begin(18);
        out.writeByte(sign);
        out.writeShort(id);
        out.writeInt(amount);
        end(18);
    }

    static void gold(int sign, int amount) throws IOException {
        begin(19);
        out.writeByte(sign);
        out.writeInt(amount);
        end(19);
    }

    static void restore() throws IOException {
        begin(20);
        end(20);
    }

    static void ending() throws IOException {
        begin(21);
        end(21);
    }

    static void balloon(int kind, int target, int balloon, int loops) throws IOException {
        begin(22);
        out.writeByte(kind);
        out.writeShort(target);
        out.writeByte(balloon);
        out.writeShort(loops);
        end(22);
    }

    static void stat(int sign, int hero, int stat, int amount) throws IOException {
        begin(23);
        out.writeByte(sign);
        out.writeShort(hero);
        out.writeShort(stat);
        out.writeInt(amount);
        end(23);
    }

    static void npcGroup(boolean enable) throws IOException {
        begin(24);
        out.writeBoolean(enable);
        end(24);
    }

    static void route(int npc, int a, int b, int c) throws IOException {
        begin(26);
        out.writeShort(npc);
        out.writeShort(a);
        out.writeShort(b);
        out.writeShort(c);
        end(26);
    }

    static void pan(int x, int y, int speed) throws IOException {
        begin(27);
        out.writeShort(x);
        out.writeShort(y);
        out.writeByte(speed);
        end(27);
    }

    /** sign 0 turns on (mode 0 letterbox) or fades out (other modes); steps sets the bar height 320 / steps. */
    static void fade(int sign, int mode, int steps) throws IOException {
        begin(28);
        out.writeByte(sign);
        out.writeByte(mode);
        out.writeByte(steps);
        end(28);
    }

    static void flag(int id, boolean value) throws IOException {
        begin(29);
        out.writeByte(id);
        out.writeBoolean(value);
        end(29);
    }

    // ---- dialogs

    /** A page: speaker and portrait side, the balloon's target kind and id (-1 none), then its lines. */
    static byte[] page(int speaker, int side, int balloonKind, int balloonId, String... lines) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(bytes);
        for (int h : new int[]{0, speaker, 0, side, Math.max(balloonKind, 0), balloonKind < 0 ? -1 : balloonId, balloonKind < 0 ? 0 : 1}) {
            o.writeShort(h);
        }
        o.writeShort(lines.length);
        for (String line : lines) {
            o.writeShort(0);
            o.writeShort(2 * line.length());
            o.writeChars(line);
        }
        return bytes.toByteArray();
    }

    static void dialog(int id, byte[]... pages) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(bytes);
        o.writeShort(pages.length);
        int offset = 0;
        for (byte[] page : pages) {
            o.writeInt(offset);
            offset += page.length;
        }
        for (byte[] page : pages) {
            o.write(page);
        }
        dialogs.put(id, bytes.toByteArray());
    }

    // ---- files

    /**
     * An id table and a blob. Scripts: per entry id, length and the skip from the end of the
     * entry to its data. Dialogs: all ids, then the end offset of every entry.
     */
    static byte[] indexed(TreeMap<Integer, byte[]> entries, boolean scriptLayout) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(bytes);
        int count = entries.size();
        o.writeShort(count);
        int offset = 0;
        int k = 0;
        if (scriptLayout) {
            for (var e : entries.entrySet()) {
                o.writeShort(e.getKey());
                o.writeInt(e.getValue().length);
                o.writeInt(10 * (count - 1 - k++) + offset);
                offset += e.getValue().length;
            }
        } else {
            for (int id : entries.keySet()) {
                o.writeShort(id);
            }
            for (byte[] entry : entries.values()) {
                offset += entry.length;
                o.writeInt(offset);
            }
        }
        for (byte[] entry : entries.values()) {
            o.write(entry);
        }
        return bytes.toByteArray();
    }

    /** Writes src/main/resources/bin/name when its bytes change. */
    static void write(String name, byte[] data) throws IOException {
        Path target = Paths.get("src/main/resources/bin", name);
        Files.createDirectories(target.getParent());
        if (!Files.exists(target) || !Arrays.equals(Files.readAllBytes(target), data)) {
            Files.write(target, data);
        }
    }
}
