/**
 * An animation spawned on the map by a script command: type 16 is drawn depth-sorted with the
 * actors, type 25 over the scene. Both stand at a map position in pixels, drawn like a unit with
 * their bottom centre at the bottom centre of the tile.
 */
class Effect {
    short commandIndex;
    short x;
    short y;
    short spriteId;
    byte animation;
    byte endAnim;
    short loops;
    boolean active;
    int frame;

    /**
     * While active, plays the animation, a frame every fourth tick like the units, and counts
     * loops down each time it comes round to frame 0, so that loops 0 tells the command it is
     * done. Once inactive, holds the first frame of endAnim (-1 for none) until the command group
     * ends. overlay only tells which pass draws it.
     */
    void draw(boolean overlay) {
        if (active) {
            int next = SpriteCache.instance.draw(x + 8 - Unit.cameraX, y + 16 - Unit.cameraY, spriteId, animation, frame, false);
            if (GameView.mainGame.frameCount % 4 == 0) {
                frame = next;
                if (next == 0 && loops > 0) {
                    loops--;
                }
            }
        } else if (endAnim >= 0) {
            SpriteCache.instance.draw(x + 8 - Unit.cameraX, y + 16 - Unit.cameraY, spriteId, endAnim, 0, false);
        }
    }
}
