/**
 * A bag item or a piece of equipment.
 */
class Item {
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

    void load(short id) {
        this.id = id;
        count = 1;
    }
}
