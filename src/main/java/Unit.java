/**
 * Base of every unit: a party member (Hero), a battle foe (Enemy) or a map NPC (Actor). It holds
 * the stats, the battle placement, and the map sprite with its walking and animation state. The
 * map scroll position is shared by all units.
 *
 * On the map a unit stands on tile (tileX, tileY); while it steps, the tile is already the one it
 * walks to and the pixel position catches up STEP pixels a tick. Facing is 0 up, 1 right, 2 down,
 * 3 left. A map sprite has three animations per group (up, right, down; left is right mirrored):
 * group animation stands and group animation + 1 walks, so the plain set is anims 0-2 standing
 * and 3-5 walking.
 */
class Unit {
    /**
     * Pixels a unit moves a tick on the map.
     */
    static final int STEP = 4;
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
    byte bubbleFrame;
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
        bubbleFrame = 0;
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

    /**
     * Plans a walk to the tile: along the row first, then along the column. Each path row is the
     * next tile and the direction of the step into it.
     */
    void walkTo(short tx, short ty) {
        path = new int[Math.abs(tx - tileX) + Math.abs(ty - tileY)][];
        int x = tileX;
        int y = tileY;
        for (int i = 0; i < path.length; i++) {
            int dir = x < tx ? 1 : x > tx ? 3 : y < ty ? 2 : 0;
            x += GameConfig.scrollDx[dir];
            y += GameConfig.scrollDy[dir];
            path[i] = new int[]{x, y, dir};
        }
    }

    void startWalk() {
        pathStep = 0;
    }

    /**
     * One tick along the path; a step counts once the unit stands on its tile.
     */
    void moveStep() {
        tileX = (short) path[pathStep][0];
        tileY = (short) path[pathStep][1];
        step();
        if (isAt(tileX * 16, tileY * 16)) {
            pathStep++;
        }
    }

    /**
     * Moves the pixel position STEP pixels towards the tile.
     */
    void step() {
        pixelX += Math.max(-STEP, Math.min(STEP, tileX * 16 - pixelX));
        pixelY += Math.max(-STEP, Math.min(STEP, tileY * 16 - pixelY));
    }

    void halt() {
        setAction((byte) 0, true);
    }

    /**
     * A unit that stopped between two tiles, and walks no path, finishes its step.
     */
    void update() {
        if (motion == 0 && path == null && !isAt(tileX * 16, tileY * 16)) {
            step();
        }
    }

    /**
     * Whether the unit is drawn on the map.
     */
    boolean shown() {
        return true;
    }

    /**
     * Draws the unit with its bottom centre at the bottom centre of its tile, and its bubble and
     * balloon above it. Frames move on every fourth tick; the loop count and the balloon timer count down
     * each time their animation comes round to frame 0.
     */
    void draw() {
        if (!shown()) {
            return;
        }
        int x = pixelX + 8 - cameraX;
        int y = pixelY + 16 - cameraY;
        boolean walking = motion == 1 || !isAt(tileX * 16, tileY * 16);
        boolean tick = GameView.mainGame.frameCount % 4 == 0;
        int next = SpriteCache.instance.draw(x, y, spriteId, (animation + (walking ? 1 : 0)) * 3 + (facing == 3 ? 1 : facing), animFrame, facing == 3);
        if (tick) {
            animFrame = next;
            if (next == 0 && loopCount > 0) {
                loopCount--;
            }
        }
        // A bubble plays its animation once, then its end animation stays up.
        if (bubble >= 0) {
            next = SpriteCache.instance.draw(x, y - 24, 399, bubble, bubbleFrame, false);
            if (tick) {
                bubbleFrame = (byte) next;
                if (next == 0 && bubbleEnd >= 0) {
                    bubble = bubbleEnd;
                    bubbleEnd = -1;
                }
            }
        }
        if (balloon >= 0) {
            next = SpriteCache.instance.draw(x, y - 24, 399, balloon, balloonFrame, false);
            if (tick) {
                balloonFrame = (byte) next;
                if (next == 0 && balloonTimer > 0) {
                    balloonTimer--;
                }
            }
        }
    }
}
