import java.io.DataInputStream;
import java.io.IOException;

/**
 * A loaded map: its size in pixels, its tiles and walls, its NPCs and its decoration layers, and
 * the enemies met on it.
 */
class GameMap {
    int width;
    int height;
    Actor[] actors = new Actor[0];
    MapObject[][] objects = new MapObject[0][];
    int columns;
    int rows;
    /**
     * The tile image set, /t/<tileset>.png: a row of 16x16 tiles.
     */
    byte tileset;
    /**
     * Per tile, row by row: its index in the tile set, and whether it is a wall.
     */
    byte[] tiles;
    boolean[] walls;
    /**
     * Chance in 100 of a random fight at each step, and the enemy ids it draws from.
     */
    byte encounterRate;
    short[] enemyIds;

    /**
     * Reads /bin/map<id>.bin (big-endian): i16 columns, i16 rows, i8 tileset, u8 tile[rows *
     * columns], u8 wall[rows * columns], i8 actorCount
     * {i16 npcId i8 kind i16 spriteId i16 x i16 y i8 facing i8 defaultAnim i8 live}, i16
     * partCount {i16 image i16 clipX i16 clipY i16 w i16 h}, i16 animCount {i16 frameCount
     * {i16 n i16 value[n]}} (values are part, dx, dy triples), i8 layerCount {i16 objectCount
     * {i16 anim i16 x i16 y}}, i8 encounterRate, i8 enemyCount i16 enemyId[enemyCount]. The
     * parts and animations go to MapObject's shared tables. A live actor gets maxHp and exp 1,
     * which lets the field update it.
     */
    GameMap(int id) {
        try {
            DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/bin/map" + id + ".bin"));
            columns = in.readShort();
            rows = in.readShort();
            width = columns * 16;
            height = rows * 16;
            tileset = in.readByte();
            tiles = new byte[columns * rows];
            in.readFully(tiles);
            walls = new boolean[tiles.length];
            for (int i = 0; i < walls.length; i++) {
                walls[i] = in.readByte() != 0;
            }
            actors = new Actor[in.readByte()];
            for (int i = 0; i < actors.length; i++) {
                Actor actor = actors[i] = new Actor();
                actor.npcId = in.readShort();
                actor.kind = in.readByte();
                actor.spriteId = in.readShort();
                actor.setTile(in.readShort(), in.readShort());
                actor.facing = in.readByte();
                actor.animation = actor.defaultAnim = in.readByte();
                actor.maxHp = actor.exp = in.readByte();
            }
            MapObject.parts = new short[in.readShort()][5];
            for (int i = 0; i < MapObject.parts.length; i++) {
                for (int j = 0; j < 5; j++) {
                    MapObject.parts[i][j] = in.readShort();
                }
            }
            MapObject.animations = new short[in.readShort()][][];
            for (int i = 0; i < MapObject.animations.length; i++) {
                MapObject.animations[i] = new short[in.readShort()][];
                for (int j = 0; j < MapObject.animations[i].length; j++) {
                    MapObject.animations[i][j] = new short[in.readShort()];
                    for (int k = 0; k < MapObject.animations[i][j].length; k++) {
                        MapObject.animations[i][j][k] = in.readShort();
                    }
                }
            }
            objects = new MapObject[in.readByte()][];
            for (int i = 0; i < objects.length; i++) {
                objects[i] = new MapObject[in.readShort()];
                for (int j = 0; j < objects[i].length; j++) {
                    MapObject object = objects[i][j] = new MapObject();
                    object.anim = in.readShort();
                    object.tileX = in.readShort();
                    object.tileY = in.readShort();
                }
            }
            encounterRate = in.readByte();
            enemyIds = new short[in.readByte()];
            for (int i = 0; i < enemyIds.length; i++) {
                enemyIds[i] = in.readShort();
            }
            in.close();
        } catch (IOException e) {
        }
    }

    /**
     * The index of the shown NPC standing on (or stepping into) the tile, or -1.
     */
    int actorAt(int tx, int ty) {
        for (int i = 0; i < actors.length; i++) {
            if (actors[i].tileX == tx && actors[i].tileY == ty && actors[i].shown()) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Whether a unit may step onto the tile: inside the map, no wall and no NPC.
     */
    boolean passable(int tx, int ty) {
        return tx >= 0 && ty >= 0 && tx < columns && ty < rows && !walls[ty * columns + tx] && actorAt(tx, ty) < 0;
    }
}
