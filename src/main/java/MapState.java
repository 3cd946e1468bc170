/**
 * The dialog being shown: its pages of lines, the page headers and the position in them.
 */
class MapState {
    int[][][][] mapPages;
    short[][] headers;
    int mapIndex;
    int lineIndex;
    short portraitId = -1;
    Unit speaker;

    void clear() {
        mapPages = null;
        headers = null;
        mapIndex = 0;
        lineIndex = 0;
        speaker = null;
    }
}
