/**
 * The event binding of one NPC: per map, the bound event, its balloon and the NPC's own script.
 */
class Sprite {
    int frame;
    short[][] parts = new short[0][5];

    void bindEvent(short npc, short mapId, short eventIndex, byte balloon) {
    }

    void linkEvent(short npc, short mapId, short scriptId, byte scriptFile) {
    }

    int eventIndex() {
        return -1;
    }

    short scriptId() {
        return -1;
    }

    byte scriptFile() {
        return -1;
    }
}
