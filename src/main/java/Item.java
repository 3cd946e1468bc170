import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;

/**
 * A bag item or a piece of equipment. Types: 0-2 slot 1, 3-4 slot 2, 5-6 slot 3 and 7 slot 4
 * gear (only 7 carries an accessory effect), 8 potion, 9 other consumable, 10 lasting stat boost,
 * 11 buff, 12 damage item, 13-16 socket materials for slots 1-4, 17 key item.
 */
class Item {
    /**
     * Bytes of one record in /bin/item.bin.
     */
    static final int RECORD_SIZE = 32;
    /**
     * /bin/item.bin, read once: i16 count, then per item i8 type, i16 hp mp atk def matk mdef agi
     * luck bonuses, i8 effect, i8 effectPower, i8 socketCount, i32 price, i32 forgeCost, i16
     * material, i8 materialLock, i8 dropCount.
     */
    static byte[] table;
    short id;
    byte type;
    byte count;
    short hpBonus;
    short mpBonus;
    short attackBonus;
    short defenseBonus;
    short magicAttackBonus;
    short magicDefenseBonus;
    short agilityBonus;
    short luckBonus;
    byte effect;
    byte effectPower;
    byte socketCount;
    byte socketsUsed;
    Item[] sockets;
    int price;
    int forgeCost;
    short material;
    byte materialLock;
    byte dropCount;

    /**
     * Fills this item from its record: one in the bag, no socket filled, and an empty sockets
     * array of socketCount entries, or null when it has none.
     */
    void load(short id) {
        this.id = id;
        try {
            if (table == null) {
                InputStream in = getClass().getResourceAsStream("/bin/item.bin");
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[512];
                for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
                    out.write(buffer, 0, n);
                }
                in.close();
                table = out.toByteArray();
            }
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(table, 2 + RECORD_SIZE * id, RECORD_SIZE));
            type = in.readByte();
            hpBonus = in.readShort();
            mpBonus = in.readShort();
            attackBonus = in.readShort();
            defenseBonus = in.readShort();
            magicAttackBonus = in.readShort();
            magicDefenseBonus = in.readShort();
            agilityBonus = in.readShort();
            luckBonus = in.readShort();
            effect = in.readByte();
            effectPower = in.readByte();
            socketCount = in.readByte();
            price = in.readInt();
            forgeCost = in.readInt();
            material = in.readShort();
            materialLock = in.readByte();
            dropCount = in.readByte();
        } catch (Exception e) {
        }
        count = 1;
        socketsUsed = 0;
        sockets = socketCount > 0 ? new Item[socketCount] : null;
    }
}
