/**
 * A party member: equipment, party flags and the leader's walking on the field.
 */
class Hero extends Unit {
    static int gold;
    static int fame;
    static byte sharedState;
    short classId;
    short cardSprite;
    short sprite;
    short spriteVariant;
    int bodyFrame;
    Item slot1Item;
    Item slot2Item;
    Item slot3Item;
    Item slot4Item;
    short slot1Id;
    short slot2Id;
    short slot3Id;
    short slot4Id;
    short slot1DefaultId;
    short slot2DefaultId;
    short slot3DefaultId;
    short slot4DefaultId;
    byte slot1Type;
    byte slot2Type;
    byte slot3Type;
    byte slot4Type;
    byte accessoryEffect;
    byte accessoryPower;
    boolean fighting;
    boolean visible;
    byte interactState = -1;
    byte emoteId;
    int emoteFrame;
    int emoteTimer;
    short baseHp;
    short baseMp;
    int totalExp;
    int statusTimer;

    Hero() {
        side = 0;
    }

    void equipAll(Item a, Item b, Item c, Item d) {
        slot1Item = a;
        slot2Item = b;
        slot3Item = c;
        slot4Item = d;
        recalcStats();
    }

    void recalcStats() {
    }

    void placeAt(short tx, short ty, byte dir) {
        setTile(tx, ty);
        setDirection(dir);
    }

    boolean canAdvance() {
        return false;
    }

    void advance() {
    }

    void restore() {
        hp = maxHp;
        mp = maxMp;
    }
}
