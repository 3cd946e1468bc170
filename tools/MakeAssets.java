import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;

import javax.imageio.ImageIO;

/**
 * Writes the placeholder resources listed in tools/assets.txt into src/main/resources. Run from
 * the project root: {@code java tools/MakeAssets.java}. A file is only rewritten when its bytes
 * change, so running it again changes nothing. The line formats are described at the top of
 * assets.txt.
 */
public class MakeAssets {
    public static void main(String[] args) throws IOException {
        Path root = Paths.get("src/main/resources");
        int lineNo = 0;
        for (String line : Files.readAllLines(Paths.get("tools/assets.txt"), StandardCharsets.UTF_8)) {
            lineNo++;
            String[] f = line.trim().split("\\s+");
            if (f[0].isEmpty() || f[0].startsWith("#")) {
                continue;
            }
            byte[] data;
            switch (f[0]) {
                case "png":
                    data = png(num(f[2]), num(f[3]), color(f[4]));
                    break;
                case "otr":
                    data = otr(num(f[2]), num(f[3]), num(f[4]), num(f[5]), color(f[6]));
                    break;
                case "mid":
                    data = midi();
                    break;
                default:
                    throw new IllegalArgumentException("tools/assets.txt line " + lineNo + ": " + line);
            }
            Path target = root.resolve(f[1].substring(1));
            Files.createDirectories(target.getParent());
            if (!Files.exists(target) || !Arrays.equals(Files.readAllBytes(target), data)) {
                Files.write(target, data);
            }
        }
    }

    static int num(String s) {
        return Integer.parseInt(s);
    }

    static int color(String s) {
        return Integer.parseInt(s.substring(1), 16);
    }

    /** A w x h PNG of one colour. */
    static byte[] png(int w, int h, int rgb) throws IOException {
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /**
     * A sprite set of one w x h image and one part (the whole image); each of the anims
     * animations has frames frames, each one piece anchored at its bottom centre.
     */
    static byte[] otr(int w, int h, int anims, int frames, int rgb) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        byte[] image = png(w, h, rgb);
        out.writeByte(1);
        out.writeInt(image.length);
        out.write(image);
        out.writeShort(1);
        out.writeByte(0);
        out.writeShort(0);
        out.writeShort(0);
        out.writeShort(w);
        out.writeShort(h);
        out.writeShort(anims);
        for (int a = 0; a < anims; a++) {
            out.writeShort(frames);
            for (int i = 0; i < frames; i++) {
                out.writeByte(1);
                out.writeByte(1);
                out.writeShort(0);
                out.writeShort(-w / 2);
                out.writeShort(-h);
                out.writeByte(0);
            }
        }
        return bytes.toByteArray();
    }

    /** A format-0 MIDI file playing four quarter notes on a piano. */
    static byte[] midi() throws IOException {
        ByteArrayOutputStream track = new ByteArrayOutputStream();
        track.write(new byte[]{0, (byte) 0xc0, 0});
        int[] notes = {60, 64, 67, 72};
        for (int note : notes) {
            track.write(new byte[]{0, (byte) 0x90, (byte) note, 80});
            track.write(new byte[]{0x60, (byte) 0x80, (byte) note, 0});
        }
        track.write(new byte[]{0, (byte) 0xff, 0x2f, 0});
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeBytes("MThd");
        out.writeInt(6);
        out.writeShort(0);
        out.writeShort(1);
        out.writeShort(96);
        out.writeBytes("MTrk");
        out.writeInt(track.size());
        track.writeTo(out);
        return bytes.toByteArray();
    }
}
