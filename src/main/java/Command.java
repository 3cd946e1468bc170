/**
 * One script command. The fields read for each type are listed in GameScreen.loadScript.
 */
class Command {
    /**
     * Sets the length of ids and extraIds here and of each NPC's row in Actor.routes, so all of
     * these arrays hold 3 shorts.
     */
    static final int ROUTE_LENGTH = 3;
    short type;
    boolean chained;
    int amount;
    byte animation;
    byte balloon;
    byte battleSize;
    byte bubble;
    byte bubbleEnd;
    byte cgId;
    byte dialogFile;
    short dialogId;
    byte direction;
    byte effectLevel;
    short effectSprite;
    short effectX;
    short effectY;
    byte emote;
    boolean enable;
    short entryId;
    short[] extraIds = new short[ROUTE_LENGTH];
    boolean fade;
    byte fadeMode;
    byte fadeSteps;
    byte holdLast;
    short[] ids = new short[ROUTE_LENGTH];
    boolean keepAfter;
    short loops;
    short mapId;
    byte mode;
    short param;
    boolean resume;
    byte scrollDir;
    boolean shake;
    byte shopKind;
    byte shopList;
    byte sign;
    byte speed;
    short steps;
    byte switchId;
    boolean switchValue;
    short target;
    byte targetKind;
    short tileX;
    short tileY;
    short distance;
    boolean done;
    /**
     * Starts true on every new Command, unlike the other boolean fields, which start false.
     */
    boolean firstRun = true;
    short scrollX;
    short scrollY;
    boolean spawned;
    short targetX;
    short targetY;
    short velocity;
}
