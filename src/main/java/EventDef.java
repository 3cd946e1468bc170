import java.io.DataInputStream;
import java.io.IOException;

/**
 * An event: its conditions, branches and links, and its run-time state.
 */
class EventDef {
    byte active;
    short hits;
    short hitsNeeded;
    short[][] conditions;
    byte branchMode;
    short[][] branches;
    short[][] branchConditions;
    short[][] links;
    short npcId;
    short mapId;
    short balloon;
    short scriptId;
    byte scriptFile;
    byte category;
    byte listed;

    /**
     * Reads the event table: a short count, then per event its script id and file, NPC, map,
     * balloon (plus one), hits needed, branch mode, category and listed flag, then its condition,
     * branch, branch-condition and link rows, each a byte count of rows of 6, 3, 3 and 4 shorts.
     * A short count of event indices follows, and they become GameConfig.eventIds, the events
     * active at a new game.
     */
    static EventDef[] loadAll(String path) {
        try {
            DataInputStream stream = new DataInputStream(EventDef.class.getResourceAsStream(path));
            EventDef[] defs = new EventDef[stream.readShort()];
            for (int i = 0; i < defs.length; i++) {
                EventDef def = defs[i] = new EventDef();
                def.scriptId = stream.readShort();
                def.scriptFile = stream.readByte();
                def.npcId = stream.readShort();
                def.mapId = stream.readShort();
                def.balloon = stream.readByte();
                def.hitsNeeded = stream.readByte();
                def.branchMode = stream.readByte();
                def.category = stream.readByte();
                def.listed = stream.readByte();
                def.conditions = readRows(stream, 6);
                def.branches = readRows(stream, 3);
                def.branchConditions = readRows(stream, 3);
                def.links = readRows(stream, 4);
            }
            for (int i = stream.readShort(); i > 0; i--) {
                GameConfig.eventIds.addElement(new Integer(stream.readShort()));
            }
            stream.close();
            return defs;
        } catch (IOException e) {
            return new EventDef[0];
        }
    }

    /**
     * Called as the leader arrives on a tile at pixel (x, y): the first trigger rectangle of the
     * current map (column 0 holds the map) that contains it is marked in triggerIndex, and its own
     * event, column 5, is checked. Only that event is tried, since a rectangle condition counts
     * for any marked rectangle.
     */
    static void enter(GameScreen world, int x, int y) {
        for (int i = 0; i < world.triggerRects.size(); i++) {
            int[] rect = (int[]) world.triggerRects.elementAt(i);
            if (rect[0] == GameScreen.camera.mapId && x >= rect[1] && y >= rect[2] && x < rect[3] && y < rect[4]) {
                world.triggerIndex = i;
                world.checkEvents(rect[5]);
                return;
            }
        }
    }

    /**
     * A byte row count, then that many rows of width shorts.
     */
    private static short[][] readRows(DataInputStream stream, int width) throws IOException {
        short[][] rows = new short[stream.readByte()][width];
        for (int i = 0; i < rows.length; i++) {
            for (int j = 0; j < width; j++) {
                rows[i][j] = stream.readShort();
            }
        }
        return rows;
    }
}
