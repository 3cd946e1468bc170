import java.io.DataInputStream;
import java.io.IOException;

/**
 * A battle foe. npcId is the enemy type, a row of /bin/enemy.bin; exp is what it is worth.
 */
class Enemy extends Unit {
    static int rewardExp;
    static int rewardGold;
    static Enemy[] pool;
    short sprite;
    int frame;
    int gold;
    /**
     * Possible drops: {item id, chance in percent} rows.
     */
    short[][] drops;

    Enemy() {
        side = 1;
    }

    /**
     * Takes name, sprite, stats and rewards from the row of its type, reading the table on first
     * use. Rows: i16 nameId, i16 sprite, i8 level, i32 maxHp, i16 maxMp, i16 attack, defense,
     * magicAttack, magicDefense, agility, luck, i32 exp, i32 gold, i8 n, {i16 item, i8 chance}*n.
     */
    void load() throws IOException {
        if (pool == null) {
            DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/bin/enemy.bin"));
            pool = new Enemy[in.readShort()];
            for (int i = 0; i < pool.length; i++) {
                Enemy e = pool[i] = new Enemy();
                e.nameId = in.readShort();
                e.sprite = in.readShort();
                e.level = in.readByte();
                e.maxHp = in.readInt();
                e.maxMp = in.readShort();
                e.attack = in.readShort();
                e.defense = in.readShort();
                e.magicAttack = in.readShort();
                e.magicDefense = in.readShort();
                e.agility = in.readShort();
                e.luck = in.readShort();
                e.exp = in.readInt();
                e.gold = in.readInt();
                e.drops = new short[in.readByte()][2];
                for (int j = 0; j < e.drops.length; j++) {
                    e.drops[j][0] = in.readShort();
                    e.drops[j][1] = in.readByte();
                }
            }
            in.close();
        }
        Enemy e = pool[npcId];
        nameId = e.nameId;
        sprite = e.sprite;
        level = e.level;
        hp = maxHp = e.maxHp;
        mp = maxMp = e.maxMp;
        attack = e.attack;
        defense = e.defense;
        magicAttack = e.magicAttack;
        magicDefense = e.magicDefense;
        agility = e.agility;
        luck = e.luck;
        exp = e.exp;
        gold = e.gold;
        drops = e.drops;
        frame = 0;
    }
}
