/**
 * A battle foe. npcId is the enemy type.
 */
class Enemy extends Unit {
    static int rewardExp;
    static int rewardGold;
    static Enemy[] pool;
    short sprite;
    int frame;

    Enemy() {
        side = 1;
    }
}
