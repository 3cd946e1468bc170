import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A map decoration. Its draw fields are filled by GameScreen.isVisible from the shared animation
 * and part tables, which the map loader fills; part images index images, which holds the map's
 * tile set.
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

    /**
     * Draws the part isVisible chose, in view coordinates, and picks the frame for the next
     * draw: one frame every 8 ticks.
     */
    void draw() {
        Graphics g = GameView.graphics;
        g.setClip(0, 0, 240, 320);
        g.drawRegion(images[image], clipX, clipY, width, height, 0, drawX - Unit.cameraX, drawY - Unit.cameraY, Graphics.TOP | Graphics.LEFT);
        frame = GameView.mainGame.frameCount / 8 % animations[anim].length;
    }
}
