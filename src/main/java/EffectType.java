/**
 * A skill effect kind; kind 1 heals, kind 2 damages.
 */
class EffectType {
    byte kind;

    EffectType(int kind) {
        this.kind = (byte) kind;
    }
}
