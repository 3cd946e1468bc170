import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Writes src/main/resources/bin/item.bin, the item table Item.load reads. Run from the project
 * root: {@code java tools/MakeItems.java}. Names and descriptions are text groups 4 and 5 of
 * tools/text.txt, by item id.
 *
 * item.bin (big-endian): i16 count, then per item 32 bytes: i8 type, i16 hp mp atk def matk mdef
 * agi luck bonuses, i8 effect, i8 effectPower, i8 socketCount, i32 price, i32 forgeCost, i16
 * material, i8 materialLock, i8 dropCount.
 */
public class MakeItems {
    /**
     * One row per item id: type, hp, mp, atk, def, matk, mdef, agi, luck, effect, effectPower,
     * socketCount, price, forgeCost, material, materialLock, dropCount.
     */
    static final int[][] ITEMS = {
        {0, 0, 0, 5, 0, 0, 0, 0, 0, 0, 0, 1, 50, 20, 0, 0, 1},        // 0 木剑, 林风's weapon
        {0, 0, 0, 12, 0, 0, 0, 0, 0, 0, 0, 2, 200, 40, 1, 1, 1},      // 1 铁剑, takes only material 1
        {1, 0, 0, 2, 0, 6, 0, 0, 0, 0, 0, 1, 60, 20, 0, 0, 1},        // 2 木杖, 苏月's weapon
        {2, 0, 0, 8, 0, 0, 0, 2, 0, 0, 0, 1, 120, 30, 0, 0, 1},       // 3 猎弓
        {3, 0, 0, 0, 4, 0, 0, 0, 0, 0, 0, 1, 40, 20, 0, 0, 1},        // 4 布衣, 林风's armour
        {4, 0, 10, 0, 2, 0, 5, 0, 0, 0, 0, 1, 60, 20, 0, 0, 1},       // 5 法袍, 苏月's armour
        {5, 0, 0, 0, 2, 0, 0, 0, 0, 0, 0, 1, 30, 15, 0, 0, 1},        // 6 皮帽, 林风's helmet
        {6, 0, 0, 0, 0, 0, 3, 0, 0, 0, 0, 1, 30, 15, 0, 0, 1},        // 7 头巾, 苏月's helmet
        {7, 0, 0, 0, 0, 0, 0, 0, 3, 1, 5, 1, 80, 30, 0, 0, 1},        // 8 护身符, 林风's accessory
        {7, 0, 0, 0, 0, 0, 0, 1, 2, 2, 3, 1, 80, 30, 0, 0, 1},        // 9 幸运坠, 苏月's accessory
        {8, 50, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 10, 0, 0, 0, 1},        // 10 止血草
        {8, 0, 30, 0, 0, 0, 0, 0, 0, 0, 0, 0, 20, 0, 0, 0, 1},        // 11 魔力水
        {9, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 15, 0, 0, 0, 1},         // 12 烟雾弹
        {10, 0, 0, 2, 0, 0, 0, 0, 0, 0, 0, 0, 100, 0, 0, 0, 1},       // 13 力量果
        {11, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 40, 0, 0, 0, 1},        // 14 勇气药
        {12, 60, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 30, 0, 0, 0, 1},       // 15 火焰瓶
        {13, 0, 0, 3, 0, 0, 0, 0, 0, 3, 2, 0, 50, 0, 1, 0, 1},        // 16 红宝石
        {13, 0, 0, 5, 0, 0, 0, 0, 0, 0, 0, 0, 80, 0, 2, 0, 1},        // 17 黑曜石
        {14, 0, 0, 0, 3, 0, 0, 0, 0, 0, 0, 0, 50, 0, 1, 0, 1},        // 18 蓝宝石
        {15, 0, 0, 0, 0, 0, 3, 0, 0, 0, 0, 0, 50, 0, 1, 0, 1},        // 19 绿宝石
        {16, 0, 0, 0, 0, 0, 0, 0, 3, 1, 2, 0, 50, 0, 1, 0, 1},        // 20 黄宝石
        {17, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1},         // 21 村长的信
        {3, 0, 0, 0, 7, 0, 0, 0, 0, 0, 0, 1, 120, 20, 0, 0, 1},       // 22 皮甲, armour no one starts with
        {5, 0, 0, 0, 4, 0, 1, 0, 0, 0, 0, 1, 90, 15, 0, 0, 1},        // 23 铁盔
        {7, 0, 0, 0, 0, 0, 0, 0, 2, 0, 0, 1, 100, 30, 0, 0, 1},       // 24 银戒
    };

    public static void main(String[] args) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(ITEMS.length);
        for (int[] r : ITEMS) {
            out.writeByte(r[0]);
            for (int i = 1; i <= 8; i++) {
                out.writeShort(r[i]);
            }
            out.writeByte(r[9]);
            out.writeByte(r[10]);
            out.writeByte(r[11]);
            out.writeInt(r[12]);
            out.writeInt(r[13]);
            out.writeShort(r[14]);
            out.writeByte(r[15]);
            out.writeByte(r[16]);
        }
        Path target = Paths.get("src/main/resources/bin/item.bin");
        Files.createDirectories(target.getParent());
        Files.write(target, bytes.toByteArray());
    }
}
