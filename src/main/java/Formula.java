/**
 * Battle and healing formulas.
 */
class Formula {
    static int healAmount(Unit source, int power) {
        return 0;
    }
}
