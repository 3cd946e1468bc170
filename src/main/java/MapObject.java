import javax.microedition.lcdui.Image;

/**
 * A map decoration. Its draw fields are filled by GameScreen.isVisible from the shared animation
 * and part tables.
 */
class MapObject {
    static short[][][] animations;
    static short[][] parts;
    static Image[] images;
    int anim;
    int frame;
    short tileX;
    short tileY;
    int part;
    int offsetX;
    int offsetY;
    int image;
    int clipX;
    int clipY;
    int width;
    int height;
    int drawX;
    int drawY;

    void draw() {
    }
}
