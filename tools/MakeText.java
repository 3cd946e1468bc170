import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Builds src/main/resources/bin/text.bin from tools/text.txt. Run from the project root:
 * {@code java tools/MakeText.java}.
 *
 * text.txt (UTF-8): lines before the first group are comments; a line {@code == N} starts group N;
 * each following line is one entry, in index order; a line holding only {@code -} is an empty entry.
 *
 * text.bin (big-endian): {@code i8 groupCount {i16 entryCount line*entryCount}*groupCount}, where
 * {@code line := i16 glyphCount(0) i16 byteLength u16 char[byteLength/2]} is the line layout of the
 * dialog files without glyphs. Groups missing from text.txt are written with no entries.
 */
public class MakeText {
    public static void main(String[] args) throws IOException {
        List<List<String>> groups = new ArrayList<>();
        List<String> group = null;
        for (String line : Files.readAllLines(Paths.get("tools/text.txt"), StandardCharsets.UTF_8)) {
            if (line.startsWith("== ")) {
                int n = Integer.parseInt(line.substring(3).trim());
                while (groups.size() <= n) {
                    groups.add(new ArrayList<>());
                }
                group = groups.get(n);
            } else if (group != null) {
                group.add(line.equals("-") ? "" : line);
            }
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(groups.size());
        for (List<String> entries : groups) {
            out.writeShort(entries.size());
            for (String s : entries) {
                out.writeShort(0);
                out.writeShort(2 * s.length());
                out.writeChars(s);
            }
        }
        Path target = Paths.get("src/main/resources/bin/text.bin");
        Files.createDirectories(target.getParent());
        byte[] data = bytes.toByteArray();
        if (!Files.exists(target) || !Arrays.equals(Files.readAllBytes(target), data)) {
            Files.write(target, data);
        }
    }
}
