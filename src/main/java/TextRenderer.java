import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Draws text lines with the phone's font, one line every 16 pixels. A line is int[2][]: [0] glyph
 * data (unused, empty), [1] its UTF-16 characters. Anchor 0 puts the line's left end at x, 2 its
 * centre; y is the top of the line. The two small ints and the flag of drawLine give the
 * decoration. Edge -1 draws the bare characters: list rows, help and about lines, the CG pages and
 * the ending's lines. Edge 0 adds a black shadow one pixel down and right (dialog text, the save
 * slot's line); edge 1 a black one-pixel outline (labels, titles, names, boxed messages). Bold 1
 * uses the bold font; decorate false leaves the edge out. The edges are black on every screen:
 * the only colours ever set (setColors) are the CG's and the ending's, whose lines pass edge -1.
 */
class TextRenderer {
    static int[] blinkColors = {0xffffff, 0xffff00, 0xff8000, 0xffff00};
    static final int LINE_HEIGHT = 16;
    Font plain = GameConfig.font;
    Font bold = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    final int shadowColor = 0;
    final int outlineColor = 0;

    /**
     * Draws one line in color with the given edge, boldness and decoration (see the class).
     */
    void drawLine(int[][] line, int x, int y, int anchor, int edge, int bold, int color, boolean decorate) {
        Graphics g = GameView.graphics;
        Font font = bold == 1 ? this.bold : plain;
        char[] chars = chars(line[1]);
        if (anchor == 2) {
            x -= font.charsWidth(chars, 0, chars.length) / 2;
        }
        g.setClip(0, 0, 240, 320);
        g.setFont(font);
        if (decorate && edge == 0) {
            g.setColor(shadowColor);
            g.drawChars(chars, 0, chars.length, x + 1, y + 1, Graphics.TOP | Graphics.LEFT);
        } else if (decorate && edge == 1) {
            g.setColor(outlineColor);
            for (int dx = -1; dx <= 1; dx++) {
                for (int dy = -1; dy <= 1; dy++) {
                    g.drawChars(chars, 0, chars.length, x + dx, y + dy, Graphics.TOP | Graphics.LEFT);
                }
            }
        }
        g.setColor(color);
        g.drawChars(chars, 0, chars.length, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws up to count lines from lines[first] on, 16 pixels apart.
     */
    void drawLines(int[][][] lines, int count, int first, int x, int y, int anchor, int edge, int bold, int color, boolean decorate) {
        for (int i = 0; i < count && first + i < lines.length; i++) {
            drawLine(lines[first + i], x, y + i * LINE_HEIGHT, anchor, edge, bold, color, decorate);
        }
    }

    /**
     * Splits a line into lines no wider than width pixels in the plain font.
     */
    int[][][] wrap(int[][] line, int width) {
        int[] text = line[1];
        int count = 0;
        int[] starts = new int[text.length + 1];
        int lineWidth = 0;
        for (int i = 0; i < text.length; i++) {
            int w = plain.charWidth((char) text[i]);
            if (lineWidth + w > width && i > starts[count]) {
                starts[++count] = i;
                lineWidth = 0;
            }
            lineWidth += w;
        }
        starts[++count] = text.length;
        int[][][] lines = new int[count][][];
        for (int i = 0; i < count; i++) {
            int[] part = new int[starts[i + 1] - starts[i]];
            System.arraycopy(text, starts[i], part, 0, part.length);
            lines[i] = new int[][]{new int[0], part};
        }
        return lines;
    }

    /**
     * The number of lines that fit in height pixels.
     */
    int lineLimit(int height) {
        return height / LINE_HEIGHT;
    }

    /**
     * Called by the CG (script command 10) and the ending (command 21) before they draw their
     * lines, all with edge -1, which draws no edge; so the colours are not kept, and the shadow and
     * outline of the lines drawn after those screens stay black.
     */
    void setColors(int shadow, int outline) {
    }

    private static char[] chars(int[] text) {
        char[] chars = new char[text.length];
        for (int i = 0; i < text.length; i++) {
            chars[i] = (char) text[i];
        }
        return chars;
    }

    /**
     * Reads the text tables (/bin/text.bin): int[group][entry] = line, each line
     * {i16 glyphCount i32 glyph[glyphCount] i16 byteLength u16 char[byteLength / 2]}.
     */
    static int[][][][] loadTable(String path) {
        DataInputStream in = new DataInputStream(TextRenderer.class.getResourceAsStream(path));
        int[][][][] table = null;
        try {
            table = new int[in.readByte()][][][];
            for (int g = 0; g < table.length; g++) {
                table[g] = new int[in.readShort()][][];
                for (int e = 0; e < table[g].length; e++) {
                    int[] glyphs = new int[in.readShort()];
                    for (int i = 0; i < glyphs.length; i++) {
                        glyphs[i] = in.readInt();
                    }
                    int[] text = new int[in.readShort() / 2];
                    for (int i = 0; i < text.length; i++) {
                        text[i] = in.readChar();
                    }
                    table[g][e] = new int[][]{glyphs, text};
                }
            }
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return table;
    }
}
