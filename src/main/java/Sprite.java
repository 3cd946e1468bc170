/**
 * The event binding of one NPC: one part row per map, {map id, bound event, balloon, own script
 * id, own script file}, where -1 means none. The save keeps frame and the rows of every NPC whose
 * flag bit in GameScreen.spriteFlags is set, and binding or linking sets that bit.
 */
class Sprite {
    /**
     * Not used by the bindings; the save stores and restores it with them.
     */
    int frame;
    short[][] parts = new short[0][5];

    /**
     * Binds an event and its balloon to the NPC on a map; eventIndex -1 unbinds it.
     */
    void bindEvent(short npc, short mapId, short eventIndex, byte balloon) {
        short[] row = row(npc, mapId);
        row[1] = eventIndex;
        row[2] = balloon;
    }

    /**
     * Sets the script the NPC runs on a map when no event is bound there.
     */
    void linkEvent(short npc, short mapId, short scriptId, byte scriptFile) {
        short[] row = row(npc, mapId);
        row[3] = scriptId;
        row[4] = scriptFile;
    }

    /**
     * The event bound on the current map, or -1.
     */
    int eventIndex() {
        return field(1);
    }

    /**
     * The balloon of the event bound on the current map, or -1.
     */
    byte balloon() {
        return (byte) field(2);
    }

    short scriptId() {
        return (short) field(3);
    }

    byte scriptFile() {
        return (byte) field(4);
    }

    /**
     * A column of the current map's row, or -1 when the NPC has no row there.
     */
    private int field(int column) {
        for (int i = 0; i < parts.length; i++) {
            if (parts[i][0] == GameScreen.camera.mapId) {
                return parts[i][column];
            }
        }
        return -1;
    }

    /**
     * The row of the map, added when missing. It also flags the NPC, so that the save keeps it.
     */
    private short[] row(short npc, short mapId) {
        GameScreen.spriteFlags[npc / 31] |= 0x40000000 >>> (npc % 31);
        for (int i = 0; i < parts.length; i++) {
            if (parts[i][0] == mapId) {
                return parts[i];
            }
        }
        short[][] grown = new short[parts.length + 1][];
        System.arraycopy(parts, 0, grown, 0, parts.length);
        grown[parts.length] = new short[]{mapId, -1, -1, -1, -1};
        parts = grown;
        return grown[parts.length - 1];
    }
}
