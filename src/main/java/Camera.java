import javax.microedition.lcdui.Image;

/**
 * Holds the current map and the previous one, and draws the map background.
 */
class Camera {
    GameScreen screen;
    short mapId;
    short entryId;
    GameMap currentMap;
    GameMap previousMap;
    Image background;

    Camera(GameScreen screen) {
        this.screen = screen;
    }

    void enter(short mapId, short entryId) {
        this.mapId = mapId;
        this.entryId = entryId;
        currentMap = new GameMap();
    }

    void drawBackground(int camX, int camY) {
    }
}
