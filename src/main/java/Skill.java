/**
 * A skill definition: MP cost, target (0 one enemy, 1 one ally), kind (0 usable on the field and in
 * battle, 1 in battle only) and effects ({effect type, power} rows).
 */
class Skill {
    short cost;
    byte targetType;
    byte kind;
    short effectCount;
    short[][] effects;

    Skill(int cost, int targetType, int kind, short[][] effects) {
        this.cost = (short) cost;
        this.targetType = (byte) targetType;
        this.kind = (byte) kind;
        this.effectCount = (short) effects.length;
        this.effects = effects;
    }
}
