import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;

import javax.imageio.ImageIO;

/**
 * Writes the maps src/main/resources/bin/map0.bin and map1.bin, in the layout GameMap reads, and
 * their tile set /t/0.png. Run from the project root: {@code java tools/MakeMaps.java}. Map names
 * are text group 19 of tools/text.txt.
 *
 * Map 0, 村庄 (30x30 tiles). The new game's start (GameConfig.limits[2..4]): (14,15) facing down.
 * The south exit (14..15, 29) leads towards the forest. NPCs (npc id, tile, facing):
 * 0 村长 (14,12) down, two steps north of the start; 1 村民 (11,15) right, two steps west;
 * 2 商人 (17,13) down, reached from (17,14); 3 铁匠 (20,15) left, five steps east;
 * 4 旅人 (10,16) right, reached along row 16; 5 卫兵 (15,25) up, by the south exit.
 * A well at (14,19) is a wall four steps south of the start.
 *
 * Map 1, 森林 (20x24 tiles), entered at (10,22) from the village. NPC 6 隐士 (10,16) down, six
 * steps north of there. Random fights draw enemies 0 and 1, rate 10 in 100 a step.
 */
public class MakeMaps {
    static final int GRASS = 0, PATH = 1, TREE = 2, WATER = 3, WALL = 4, ROOF = 5, FLOWERS = 6, FOREST = 7, DOOR = 8;
    /**
     * Tile set colours, by tile index: 0 grass, 1 path, 2 tree, 3 water, 4 wall, 5 roof, 6 flowers,
     * 7 forest floor, 8 door, 9 well, 10 and 11 lamp frames.
     */
    static final int[] COLORS = {0x5aa84a, 0xc8a868, 0x2f6b2a, 0x3a70c8, 0xa07050, 0xb04030, 0x5aa84a, 0x3f7f3a, 0x5a3a1a, 0x8a8f98, 0xf0e060, 0xf08030};

    int columns, rows;
    int[] tiles;
    boolean[] walls;

    MakeMaps(int columns, int rows, int ground) {
        this.columns = columns;
        this.rows = rows;
        tiles = new int[columns * rows];
        walls = new boolean[columns * rows];
        Arrays.fill(tiles, ground);
    }

    void fill(int x0, int y0, int x1, int y1, int tile, boolean wall) {
        for (int y = y0; y <= y1; y++) {
            for (int x = x0; x <= x1; x++) {
                tiles[y * columns + x] = tile;
                walls[y * columns + x] = wall;
            }
        }
    }

    /**
     * A house: two rows of roof over two rows of wall with a door in the middle, all walls.
     */
    void house(int x0, int y0, int x1) {
        fill(x0, y0, x1, y0 + 1, ROOF, true);
        fill(x0, y0 + 2, x1, y0 + 3, WALL, true);
        fill((x0 + x1) / 2, y0 + 3, (x0 + x1) / 2, y0 + 3, DOOR, true);
    }

    void border() {
        fill(0, 0, columns - 1, 0, TREE, true);
        fill(0, rows - 1, columns - 1, rows - 1, TREE, true);
        fill(0, 0, 0, rows - 1, TREE, true);
        fill(columns - 1, 0, columns - 1, rows - 1, TREE, true);
    }

    public static void main(String[] args) throws IOException {
        MakeMaps village = new MakeMaps(30, 30, GRASS);
        village.border();
        village.fill(14, 1, 15, 29, PATH, false);
        village.fill(1, 15, 28, 16, PATH, false);
        village.house(8, 3, 12);
        village.house(17, 3, 22);
        village.house(21, 19, 26);
        village.fill(3, 21, 8, 25, WATER, true);
        village.fill(9, 19, 11, 20, FLOWERS, false);
        village.fill(14, 19, 14, 19, PATH, true);
        village.fill(13, 17, 13, 17, GRASS, true);
        village.fill(16, 17, 16, 17, GRASS, true);
        write(0, village,
                new int[][]{{0, 20, 14, 12, 2}, {1, 21, 11, 15, 1}, {2, 22, 17, 13, 2}, {3, 23, 20, 15, 3}, {4, 24, 10, 16, 1}, {5, 25, 15, 25, 0}},
                // layer 0: flowers on the bed; layer 1: the well and two lamps
                new int[][][]{{{2, 9, 19}, {2, 11, 20}}, {{0, 14, 19}, {1, 13, 17}, {1, 16, 17}}},
                0, new int[0]);

        MakeMaps forest = new MakeMaps(20, 24, FOREST);
        forest.border();
        forest.fill(10, 4, 10, 23, PATH, false);
        forest.fill(9, 23, 11, 23, PATH, false);
        int[][] trees = {{3, 3}, {6, 7}, {14, 5}, {16, 9}, {4, 12}, {7, 15}, {13, 14}, {15, 18}, {3, 19}, {6, 21}, {16, 21}};
        for (int[] t : trees) {
            forest.fill(t[0], t[1], t[0], t[1], TREE, true);
        }
        forest.fill(12, 11, 12, 11, FOREST, true);
        write(1, forest,
                new int[][]{{6, 26, 10, 16, 2}},
                new int[][][]{{}, {{0, 12, 11}}},
                10, new int[]{0, 1});

        BufferedImage set = new BufferedImage(16 * COLORS.length, 16, BufferedImage.TYPE_INT_RGB);
        for (int t = 0; t < COLORS.length; t++) {
            for (int y = 0; y < 16; y++) {
                for (int x = 0; x < 16; x++) {
                    int rgb = COLORS[t];
                    // a darker dot every few pixels, so that scrolling shows
                    if ((x + 3 * y) % 7 == 0 && y % 4 == 1) {
                        rgb = (rgb >> 1) & 0x7f7f7f;
                    }
                    if (t == FLOWERS && (x % 5 == 2 && y % 5 == 2)) {
                        rgb = (x + y) % 10 == 4 ? 0xe03030 : 0xf0e040;
                    }
                    set.setRGB(t * 16 + x, y, rgb);
                }
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(set, "png", png);
        save("src/main/resources/t/0.png", png.toByteArray());
    }

    /**
     * Writes /bin/map<id>.bin. actors: {npcId, spriteId, x, y, facing}
     * (kind 0, default anim 0, live); layers of objects {anim, x, y}. Every map shares the
     * object parts (well, lamp frames, flowers) and animations (0 well, 1 lamp, 2 flowers).
     */
    static void write(int id, MakeMaps map, int[][] actors, int[][][] layers, int rate, int[] enemies) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(map.columns);
        out.writeShort(map.rows);
        out.writeByte(0);
        for (int t : map.tiles) {
            out.writeByte(t);
        }
        for (boolean w : map.walls) {
            out.writeByte(w ? 1 : 0);
        }
        out.writeByte(actors.length);
        for (int[] a : actors) {
            out.writeShort(a[0]);
            out.writeByte(0);
            out.writeShort(a[1]);
            out.writeShort(a[2]);
            out.writeShort(a[3]);
            out.writeByte(a[4]);
            out.writeByte(0);
            out.writeByte(1);
        }
        int[][] parts = {{0, 144, 0, 16, 16}, {0, 160, 0, 16, 16}, {0, 176, 0, 16, 16}, {0, 96, 0, 16, 16}};
        out.writeShort(parts.length);
        for (int[] p : parts) {
            for (int v : p) {
                out.writeShort(v);
            }
        }
        int[][][] anims = {{{0, 0, 0}}, {{1, 0, -4}, {2, 0, -4}}, {{3, 0, 0}}};
        out.writeShort(anims.length);
        for (int[][] frames : anims) {
            out.writeShort(frames.length);
            for (int[] values : frames) {
                out.writeShort(values.length);
                for (int v : values) {
                    out.writeShort(v);
                }
            }
        }
        out.writeByte(layers.length);
        for (int[][] layer : layers) {
            out.writeShort(layer.length);
            for (int[] o : layer) {
                for (int v : o) {
                    out.writeShort(v);
                }
            }
        }
        out.writeByte(rate);
        out.writeByte(enemies.length);
        for (int e : enemies) {
            out.writeShort(e);
        }
        save("src/main/resources/bin/map" + id + ".bin", bytes.toByteArray());
    }

    static void save(String path, byte[] data) throws IOException {
        Path target = Paths.get(path);
        Files.createDirectories(target.getParent());
        Files.write(target, data);
    }
}
