/**
 * A skill effect kind; kind 1 heals.
 */
class EffectType {
    byte kind;
}
