/**
 * Battle and healing formulas.
 */
class Formula {
    /**
     * Hp a heal of the given power restores: the power plus the caster's magic attack.
     */
    static int healAmount(Unit source, int power) {
        return power + source.magicAttack;
    }

    /**
     * Damage of a plain attack: attack less half the target's defense, plus up to an eighth more by
     * chance, at least 1.
     */
    static int attackDamage(Unit source, Unit target) {
        int damage = source.attack - target.defense / 2;
        return Math.max(1, damage + Game.random(0, damage / 8));
    }

    /**
     * Damage of an attack skill: its power plus the caster's magic attack less half the target's
     * magic defense, at least 1.
     */
    static int skillDamage(Unit source, Unit target, int power) {
        return Math.max(1, power + source.magicAttack - target.magicDefense / 2);
    }
}
