import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Loaded sprite sets (/s/<id>.otr), shared by every view, and their drawing. A set is kept while
 * it has more loads than releases. File layout (big-endian):
 * i8 imageCount {i32 len, u8 png[len]}*  i16 partCount {i8 image i16 x i16 y i16 w i16 h}*
 * i16 animCount {i16 frameCount {i8 ticks i8 pieceCount {i16 part i16 dx i16 dy i8 transform}*}*}*
 */
class SpriteCache {
    static SpriteCache instance = new SpriteCache();
    /**
     * The transform that draws a piece of transform t mirrored left to right.
     */
    static final int[] MIRRORED = {2, 3, 0, 1, 5, 4, 7, 6};
    Hashtable sets = new Hashtable();

    /**
     * One loaded sprite set.
     */
    static class Set {
        int uses;
        Image[] images;
        /**
         * Parts {image, x, y, w, h}: a region of one image.
         */
        int[][] parts;
        /**
         * frames[anim][frame] = {part, dx, dy, transform}* for the frame's pieces.
         */
        int[][][] frames;
    }

    /**
     * Loads the set at path under id, or counts one more use of the set already loaded there.
     */
    void load(String path, int id) {
        Set set = (Set) sets.get(new Integer(id));
        if (set == null) {
            set = read(path);
            sets.put(new Integer(id), set);
        }
        set.uses++;
    }

    private Set read(String path) {
        Set set = new Set();
        DataInputStream in = new DataInputStream(getClass().getResourceAsStream(path));
        try {
            set.images = new Image[in.readByte()];
            for (int i = 0; i < set.images.length; i++) {
                byte[] png = new byte[in.readInt()];
                in.readFully(png);
                set.images[i] = Image.createImage(png, 0, png.length);
            }
            set.parts = new int[in.readShort()][];
            for (int i = 0; i < set.parts.length; i++) {
                set.parts[i] = new int[]{in.readByte(), in.readShort(), in.readShort(), in.readShort(), in.readShort()};
            }
            set.frames = new int[in.readShort()][][];
            for (int a = 0; a < set.frames.length; a++) {
                set.frames[a] = new int[in.readShort()][];
                for (int f = 0; f < set.frames[a].length; f++) {
                    in.readByte();
                    int[] pieces = new int[in.readByte() * 4];
                    for (int p = 0; p < pieces.length; p += 4) {
                        pieces[p] = in.readShort();
                        pieces[p + 1] = in.readShort();
                        pieces[p + 2] = in.readShort();
                        pieces[p + 3] = in.readByte();
                    }
                    set.frames[a][f] = pieces;
                }
            }
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return set;
    }

    /**
     * Counts one use of the set less and drops it after its last use. -1 (no sprite) is ignored.
     */
    void release(int id) {
        Set set = (Set) sets.get(new Integer(id));
        if (set != null && --set.uses <= 0) {
            sets.remove(new Integer(id));
        }
    }

    /**
     * The number of frames of an animation; 1 for a set that is not loaded.
     */
    int frameCount(int id, int anim) {
        Set set = (Set) sets.get(new Integer(id));
        return set == null ? 1 : set.frames[anim].length;
    }

    /**
     * Draws a frame of an animation with its anchor at (x, y), mirrored left to right about x if
     * asked, and returns the frame that follows it (0 after the last). A set that is not loaded
     * draws nothing.
     */
    int draw(int x, int y, int id, int anim, int frame, boolean mirror) {
        Set set = (Set) sets.get(new Integer(id));
        if (set == null) {
            return frame;
        }
        int[][] frames = set.frames[anim];
        frame %= frames.length;
        int[] pieces = frames[frame];
        Graphics g = GameView.graphics;
        g.setClip(0, 0, 240, 320);
        for (int p = 0; p < pieces.length; p += 4) {
            int[] part = set.parts[pieces[p]];
            int transform = pieces[p + 3];
            int width = transform >= 4 ? part[4] : part[3];
            int left = x + pieces[p + 1];
            if (mirror) {
                left = x - pieces[p + 1] - width;
                transform = MIRRORED[transform];
            }
            g.drawRegion(set.images[part[0]], part[1], part[2], part[3], part[4], transform, left, y + pieces[p + 2], Graphics.TOP | Graphics.LEFT);
        }
        return (frame + 1) % frames.length;
    }
}
