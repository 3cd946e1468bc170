/**
 * A skill definition: MP cost, target and effects ({effect type, power} rows).
 */
class Skill {
    short cost;
    byte targetType;
    byte kind;
    short effectCount;
    short[][] effects;
}
