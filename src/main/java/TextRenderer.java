/**
 * Draws text lines. A line is int[2][]: [0] style data, [1] its UTF-16 characters.
 */
class TextRenderer {
    static int[] blinkColors = {0xffffff, 0xffff00, 0xff8000, 0xffff00};

    void drawLine(int[][] line, int x, int y, int anchor, int a, int b, int color, boolean c) {
    }

    void drawLines(int[][][] lines, int count, int first, int x, int y, int anchor, int a, int b, int color, boolean c) {
    }

    int[][][] wrap(int[][] line, int width) {
        return new int[][][]{line};
    }

    int lineLimit(int height) {
        return height / 16;
    }

    void setColors(int fg, int bg) {
    }

    static int[][][][] loadTable(String path) {
        return new int[22][0][][];
    }
}
