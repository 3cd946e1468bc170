/**
 * A loaded map: its size in pixels, its NPCs and its decoration layers.
 */
class GameMap {
    int width;
    int height;
    Actor[] actors = new Actor[0];
    MapObject[][] objects = new MapObject[0][];
}
