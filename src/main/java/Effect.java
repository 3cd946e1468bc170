/**
 * An animation spawned on the map by a script command.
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

    void draw(boolean overlay) {
    }
}
