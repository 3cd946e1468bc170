/**
 * A map NPC. The static tables are indexed by npcId.
 */
class Actor extends Unit {
    static boolean[] active = new boolean[GameConfig.limits[7]];
    static boolean[] persistent = new boolean[GameConfig.limits[7]];
    static short[][] routes = new short[GameConfig.limits[7]][Command.ROUTE_LENGTH];
    byte kind;
    boolean triggered;

    Actor() {
        side = 2;
    }

    /**
     * Shown while its NPC is active; a kind-1 NPC also needs to be triggered.
     */
    boolean shown() {
        return active[npcId] && (kind == 0 || triggered);
    }
}
