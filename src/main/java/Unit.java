/**
 * Base of every unit: a party member (Hero), a battle foe (Enemy) or a map NPC (Actor). It holds
 * the stats, the battle placement, and the map sprite with its walking and animation state. The
 * map scroll position is shared by all units.
 */
class Unit {
    static short cameraX;
    static short cameraY;
    byte side;
    short nameId;
    short faceIndex;
    byte level;
    int hp;
    int maxHp;
    short mp;
    short maxMp;
    int exp;
    int nextExp;
    short attack;
    short defense;
    short magicAttack;
    short magicDefense;
    short agility;
    short luck;
    byte condition;
    boolean buffed;
    byte skillCount;
    short[][] skills;
    byte slot;
    int posX;
    int posY;
    int homeX;
    int homeY;
    short npcId;
    short spriteId;
    short tileX;
    short tileY;
    short pixelX;
    short pixelY;
    byte facing;
    byte motion;
    byte animation;
    byte defaultAnim;
    int animFrame;
    short loopCount = -1;
    byte holdLast;
    byte balloon = -1;
    byte balloonFrame;
    short balloonTimer = -1;
    byte bubble = -1;
    byte bubbleEnd = -1;
    int[][] path;
    int pathStep;

    void setBattlePosition(int x, int y) {
        posX = x;
        posY = y;
    }

    void setDirection(byte dir) {
        facing = dir;
    }

    void setAction(byte action, boolean force) {
        if (motion != action || force) {
            motion = action;
            animFrame = 0;
        }
    }

    void setAnimation(byte anim, boolean restart) {
        if (animation != anim || restart) {
            animation = anim;
            animFrame = 0;
        }
    }

    void setBubble(byte anim, byte endAnim) {
        bubble = anim;
        bubbleEnd = endAnim;
    }

    void setTile(short tx, short ty) {
        tileX = tx;
        tileY = ty;
        pixelX = (short) (tx * 16);
        pixelY = (short) (ty * 16);
    }

    boolean isAt(int px, int py) {
        return pixelX == px && pixelY == py;
    }

    void walkTo(short tx, short ty) {
    }

    void startWalk() {
        pathStep = 0;
    }

    void moveStep() {
    }

    void halt() {
        motion = 0;
    }

    void update() {
    }

    void draw() {
    }
}
