import javax.microedition.lcdui.Graphics;

/**
 * Loaded sprite sets (/s/<id>.otr), shared by every view, and their drawing.
 */
class SpriteCache {
    static SpriteCache instance = new SpriteCache();

    void load(String path, int id) {
    }

    void release(int id) {
    }

    int frameCount(int id, int anim) {
        return 1;
    }

    int draw(int x, int y, int id, int anim, int frame, boolean mirror) {
        return frame;
    }
}
