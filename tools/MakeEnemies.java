import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Builds src/main/resources/bin/enemy.bin, the enemy table that Enemy.load reads. Run from the
 * project root: {@code java tools/MakeEnemies.java}.
 *
 * enemy.bin (big-endian): {@code i16 count} then per enemy {@code i16 nameId (text group 1),
 * i16 sprite (/s/<sprite>.otr), i8 level, i32 maxHp, i16 maxMp, i16 attack, defense, magicAttack,
 * magicDefense, agility, luck, i32 exp, i32 gold, i8 dropCount {i16 itemId, i8 chance%}*dropCount}.
 */
public class MakeEnemies {
    /**
     * nameId, sprite, level, maxHp, maxMp, attack, defense, magicAttack, magicDefense, agility,
     * luck, exp, gold, then {itemId, chance} pairs.
     */
    static final int[][] ENEMIES = {
        // 野狼: may drop 止血草 (item 10).
        {0, 600, 1, 30, 0, 9, 2, 0, 2, 5, 3, 20, 12, 10, 30},
        // 毒蘑菇: may drop 魔力水 (item 11).
        {1, 601, 1, 24, 10, 7, 4, 4, 3, 3, 3, 16, 8, 11, 50},
    };

    public static void main(String[] args) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(ENEMIES.length);
        for (int[] e : ENEMIES) {
            out.writeShort(e[0]);
            out.writeShort(e[1]);
            out.writeByte(e[2]);
            out.writeInt(e[3]);
            for (int i = 4; i < 11; i++) {
                out.writeShort(e[i]);
            }
            out.writeInt(e[11]);
            out.writeInt(e[12]);
            out.writeByte((e.length - 13) / 2);
            for (int i = 13; i < e.length; i += 2) {
                out.writeShort(e[i]);
                out.writeByte(e[i + 1]);
            }
        }
        Path target = Paths.get("src/main/resources/bin/enemy.bin");
        Files.createDirectories(target.getParent());
        Files.write(target, bytes.toByteArray());
    }
}
