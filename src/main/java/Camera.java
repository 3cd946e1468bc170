import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Holds the current map and the previous one, and draws the map background: the map's tiles,
 * cut from its tile set image.
 */
class Camera {
    GameScreen screen;
    short mapId;
    short entryId;
    GameMap currentMap;
    GameMap previousMap;
    /**
     * The tile set of the current map; null until acquire loads it, and again after the field's
     * dispose.
     */
    Image background;

    Camera(GameScreen screen) {
        this.screen = screen;
    }

    /**
     * Builds the map; the caller then places the leader. NPCs whose shown state is not kept
     * (Actor.persistent) start as the map has them: kind 0 shown, kind 1 hidden. Each takes the
     * balloon of the event bound to it here. The sprites and tiles are loaded later, by acquire.
     */
    void enter(short mapId, short entryId) {
        this.mapId = mapId;
        this.entryId = entryId;
        currentMap = new GameMap(mapId);
        for (int i = 0; i < currentMap.actors.length; i++) {
            Actor actor = currentMap.actors[i];
            if (!Actor.persistent[actor.npcId]) {
                Actor.active[actor.npcId] = actor.kind == 0;
            }
            actor.balloon = GameScreen.sprites[actor.npcId].balloon();
        }
        background = null;
    }

    /**
     * Loads what the field's dispose releases, unless it is loaded already: every hero's sprite,
     * the current map's NPC sprites, the balloon sprites (399) and the tile set; then plays the
     * map's music (GameConfig.tracks, row map id).
     */
    void acquire() {
        if (background != null) {
            return;
        }
        background = GameView.loadImage("/t/" + currentMap.tileset + ".png");
        MapObject.images = new Image[]{background};
        for (int i = 0; i < GameView.characters.length; i++) {
            load(GameView.characters[i].spriteId);
        }
        for (int i = 0; i < currentMap.actors.length; i++) {
            load(currentMap.actors[i].spriteId);
        }
        load(399);
        screen.prepareTrack(mapId);
        screen.playMusic(GameView.musicTrack, -1);
    }

    private static void load(int spriteId) {
        SpriteCache.instance.load("/s/" + spriteId + ".otr", spriteId);
    }

    /**
     * Draws the tiles in view, the view's top left corner being map pixel (camX, camY).
     */
    void drawBackground(int camX, int camY) {
        Graphics g = GameView.graphics;
        g.setClip(0, 0, 240, 320);
        int perRow = background.getWidth() / 16;
        for (int ty = camY / 16; ty <= (camY + 319) / 16 && ty < currentMap.rows; ty++) {
            for (int tx = camX / 16; tx <= (camX + 239) / 16 && tx < currentMap.columns; tx++) {
                int tile = currentMap.tiles[ty * currentMap.columns + tx];
                g.drawRegion(background, tile % perRow * 16, tile / perRow * 16, 16, 16, 0, tx * 16 - camX, ty * 16 - camY, Graphics.TOP | Graphics.LEFT);
            }
        }
    }
}
