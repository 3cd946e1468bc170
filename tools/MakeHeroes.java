import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Writes src/main/resources/bin/general.bin, the heroes of a new game, in the layout
 * GameMenu.loadGeneralData reads. Run from the project root: {@code java tools/MakeHeroes.java}.
 * Names are text group 0; faces and sprites are Hero.looks; item ids are tools/MakeItems.java's.
 *
 * general.bin (big-endian): i16 count, i16 (ignored), then per hero: i16 (ignored), i16 hp, mp,
 * attack, defense, i8 level, i32 exp, i16 maxHp, maxMp, baseMp, agility, magicAttack, luck,
 * magicDefense, i8 slot1..4 type, i16 slot1..4 default id, i16 slot1..4 id (-1 = the default),
 * i8 skillCount, i16 skills[GameConfig.limits[8]][2] ({skill id, level it is learnt at; 0 never}).
 * hp and mp are the full values with the starting gear's bonuses; maxHp and maxMp are without
 * them, since Hero.equipAll adds them.
 */
public class MakeHeroes {
    static final int SKILL_ROWS = 4;

    public static void main(String[] args) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(2);
        out.writeShort(0);
        // 林风: sword (type 0), armour 3, helmet 5, accessory 7; items 0, 4, 6, 8.
        hero(out, new int[]{120, 20, 12, 8}, new int[]{120, 20, 20, 7, 3, 5, 4}, new int[]{0, 3, 5, 7}, new int[]{0, 4, 6, 8},
                1, new int[][]{{0, 1}, {1, 2}, {-1, 0}, {-1, 0}});
        // 苏月: staff (type 1), robe 4, hat 6, accessory 7; items 2, 5, 7, 9 (the robe adds 10 mp).
        hero(out, new int[]{80, 60, 6, 5}, new int[]{80, 50, 50, 8, 12, 6, 9}, new int[]{1, 4, 6, 7}, new int[]{2, 5, 7, 9},
                2, new int[][]{{0, 1}, {1, 1}, {-1, 0}, {-1, 0}});
        Path target = Paths.get("src/main/resources/bin/general.bin");
        Files.createDirectories(target.getParent());
        Files.write(target, bytes.toByteArray());
    }

    /**
     * first = hp, mp, attack, defense; rest = maxHp, maxMp, baseMp, agility, magicAttack, luck,
     * magicDefense. Level 1, exp 0; every slot starts with its default piece. The first
     * skillCount skill rows are learnt (skills 0 治疗术, 1 火球术; -1 none).
     */
    static void hero(DataOutputStream out, int[] first, int[] rest, int[] types, int[] ids, int skillCount, int[][] skills) throws IOException {
        out.writeShort(0);
        for (int v : first) {
            out.writeShort(v);
        }
        out.writeByte(1);
        out.writeInt(0);
        for (int v : rest) {
            out.writeShort(v);
        }
        for (int v : types) {
            out.writeByte(v);
        }
        for (int v : ids) {
            out.writeShort(v);
        }
        for (int i = 0; i < 4; i++) {
            out.writeShort(-1);
        }
        out.writeByte(skillCount);
        for (int i = 0; i < SKILL_ROWS; i++) {
            out.writeShort(skills[i][0]);
            out.writeShort(skills[i][1]);
        }
    }
}
