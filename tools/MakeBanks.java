// MakeBanks writes the placeholder resource banks RP1.rp, RP2.rp, RP3.rp and RP4.rp that the
// game reads through ResourceLoader: PNG pictures of flat colour blocks, sprite tables, animation
// sets, the string table and silent WAV sounds. The output is deterministic.
// Rerun from the project root with: java tools/MakeBanks.java src/main/resources

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import javax.imageio.ImageIO;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

public class MakeBanks {
    static final int ONCE = 1;
    static final int FOREVER = 63;

    // Entries of the bank being built, keyed by entry index (id & 1023).
    static TreeMap<Integer, byte[]> bank = new TreeMap<>();

    public static void main(String[] args) throws IOException {
        File dir = new File(args[0]);
        dir.mkdirs();

        // Bank 1: menus, item list, scene and intro.
        put(1024, anims(anim(ONCE, 500, 0, 1, 2, 3)));
        put(1025, anims(anim(ONCE, 1000, 0, 1, 0, 1), anim(FOREVER, 300, 2, 3), anim(FOREVER, 300, 4, 5),
                anim(FOREVER, 300, 6, 7), anim(ONCE, 200, 8, 9), anim(FOREVER, 300, 10, 11),
                anim(FOREVER, 300, 12, 13), anim(ONCE, 500, 14, 15, 14, 15)));
        put(1026, anims(anim(FOREVER, 400, 0, 1), anim(FOREVER, 400, 2, 3)));
        // Picture 1027: the background (frame 4) fills the top 320x240; below it, each group of
        // frames drawn over the background has a block of its own colour, and each item its own.
        put(1027, png(320, 640, 0x3060A0,
                0, 240, 200, 60, 0xF0F0F0, // 0-3: the picked item's animation
                0, 300, 200, 60, 0xE0A030, // 5-15: the item under the cursor
                0, 360, 100, 60, 0xC03030, 100, 360, 100, 60, 0x30A030, 200, 360, 100, 60, 0xA030A0,
                0, 420, 100, 60, 0x30B0B0, 100, 420, 100, 60, 0xB0B030, 200, 420, 100, 60, 0xFF80C0,
                0, 480, 100, 60, 0x804020, 100, 480, 100, 60, 0x90F090, 200, 480, 100, 60, 0xFFFF60,
                0, 540, 100, 60, 0x606060, 100, 540, 100, 60, 0x60C0FF, // 16-26: the items
                200, 240, 120, 30, 0x202020, // 27-37: the labels
                0, 600, 130, 40, 0x505050, // 38: the menu row
                130, 600, 130, 40, 0xE0C060)); // 40: the selected row
        put(1028, sprites(1027, regions(4, 0, 240, 200, 60, 1, 0, 0, 320, 240, 11, 0, 300, 200, 60,
                1, 0, 360, 100, 60, 1, 100, 360, 100, 60, 1, 200, 360, 100, 60,
                1, 0, 420, 100, 60, 1, 100, 420, 100, 60, 1, 200, 420, 100, 60,
                1, 0, 480, 100, 60, 1, 100, 480, 100, 60, 1, 200, 480, 100, 60,
                1, 0, 540, 100, 60, 1, 100, 540, 100, 60,
                11, 200, 240, 120, 30, 1, 0, 600, 130, 40, 1, 0, 0, 16, 16, 1, 130, 600, 130, 40)));
        // Picture 1032: the scene's background (frames 0 and 1) and, below it, its sprites (2-15).
        put(1032, png(320, 240, 0x408040, 0, 200, 40, 40, 0xE0E040));
        put(1029, sprites(1032, regions(2, 0, 0, 320, 200, 14, 0, 200, 40, 40)));
        // Picture 1034: animation 0's frames (0 and 1) above animation 1's (2 and 3).
        put(1034, png(320, 400, 0x804060, 0, 200, 320, 200, 0x208080));
        put(1030, sprites(1034, regions(2, 0, 0, 320, 200, 2, 0, 200, 320, 200)));
        put(1035, png(34, 32, 0xC0C0C0));
        put(1031, sprites(1035, boxes(3, 34, 32)));
        put(1033, png(200, 100, 0xA03030));
        put(1038, strings("SHARE WITH YOUR FRIENDS?^LEFT: SHARE^RIGHT: SKIP",
                "PLEASE USE THE PHONE AT 320X240",
                "EXIT GAME?",
                "ABOUT^VERSION #^HEAR I LOVE YOU IN 11 LANGUAGES^PICK WHO YOU ARE, THEN A LANGUAGE"
                        + "^UP/DOWN SCROLLS THE LIST"));
        write(dir, 1);

        // Bank 2: scroll arrows, the three sprite fonts and the sounds.
        put(2048, anims());
        put(2053, png(16, 10, 0xE0E0E0));
        put(2049, sprites(2053, boxes(4, 16, 10)));
        int[] fontColours = { 0xFFE000, 0xE02020, 0xFFFFFF };
        for (int f = 0; f < 3; f++) {
            // Glyph i is char 32 + i, a 10x14 box in a 16-column grid; originX is the advance.
            List<int[]> glyphs = new ArrayList<>();
            glyphs.add(new int[] { 0, 0, 0, 0, 0, 0, 8, 0, 0, 0 });
            for (int i = 1; i < 95; i++) {
                glyphs.add(new int[] { 0, 0, i % 16 * 10, i / 16 * 14, 10, 14, 12, 0, 0, 0 });
            }
            put(2054 + f, png(160, 84, fontColours[f]));
            put(2050 + f, sprites(2054 + f, glyphs));
        }
        for (int id = 2057; id <= 2078; id++) {
            put(id, wav(1.0));
        }
        put(2079, wav(0.2));
        put(2080, wav(0.6));
        put(2081, wav(0.6));
        put(2082, wav(0.6));
        put(2083, wav(1.5));
        write(dir, 2);

        // Bank 3: the result animation, one 320x130 frame per language from 17.
        put(3072, anims(anim(ONCE, 600, 0, 1, 2)));
        put(3074, png(320, 130, 0x6040A0));
        put(3073, sprites(3074, boxes(3, 320, 130, 14, 32, 32, 11, 320, 130)));
        write(dir, 3);

        // Bank 4: the promo screen pictures.
        put(4096, png(320, 240, 0x202040));
        put(4097, png(60, 24, 0x808080));
        put(4098, png(320, 240, 0x304050));
        put(4099, png(320, 240, 0x403050));
        put(4100, png(50, 16, 0x20A020));
        put(4101, png(32, 32, 0xA0A020));
        put(4102, png(32, 32, 0xA020A0));
        put(4103, png(50, 16, 0x2020A0));
        put(4104, png(32, 32, 0x20A0A0));
        put(4105, png(32, 32, 0xA06020));
        write(dir, 4);
    }

    static void put(int id, byte[] data) {
        bank.put(id & 1023, data);
    }

    // Bank file: header 1 (4-byte sizes), u16 count, sizes, one zero flag per entry, blob.
    static void write(File dir, int n) throws IOException {
        int count = bank.isEmpty() ? 0 : bank.lastKey() + 1;
        ByteArrayOutputStream blob = new ByteArrayOutputStream();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(1);
        out.writeShort(count);
        for (int i = 0; i < count; i++) {
            byte[] data = bank.getOrDefault(i, new byte[0]);
            out.writeInt(data.length);
            blob.write(data);
        }
        out.write(new byte[count]);
        out.writeInt(blob.size());
        blob.writeTo(out);
        try (FileOutputStream file = new FileOutputStream(new File(dir, "RP" + n + ".rp"))) {
            bytes.writeTo(file);
        }
        bank.clear();
    }

    // A picture filled with rgb, then with the flat blocks given as (x, y, width, height, rgb)
    // painted over it.
    static byte[] png(int w, int h, int rgb, int... blocks) throws IOException {
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(rgb));
        g.fillRect(0, 0, w, h);
        for (int b = 0; b < blocks.length; b += 5) {
            g.setColor(new Color(blocks[b + 4]));
            g.fillRect(blocks[b], blocks[b + 1], blocks[b + 2], blocks[b + 3]);
        }
        g.dispose();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(image, "png", bytes);
        return bytes.toByteArray();
    }

    // Silent mono 16-bit signed little-endian PCM at 8000 Hz.
    static byte[] wav(double seconds) throws IOException {
        int frames = (int) Math.round(seconds * 8000);
        AudioFormat format = new AudioFormat(8000f, 16, 1, true, false);
        AudioInputStream audio = new AudioInputStream(new ByteArrayInputStream(new byte[frames * 2]), format, frames);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        AudioSystem.write(audio, AudioFileFormat.Type.WAVE, bytes);
        return bytes.toByteArray();
    }

    // Frame rows from (count, width, height) triples; every region sits at the picture's top
    // left, and offsets, origins, frame index and duration are 0.
    static List<int[]> boxes(int... spec) {
        List<int[]> list = new ArrayList<>();
        for (int t = 0; t < spec.length; t += 3) {
            for (int i = 0; i < spec[t]; i++) {
                list.add(new int[] { 0, 0, 0, 0, spec[t + 1], spec[t + 2], 0, 0, 0, 0 });
            }
        }
        return list;
    }

    // Frame rows from (count, srcX, srcY, width, height) groups; the frames of a group share one
    // region, and offsets, origins, frame index and duration are 0.
    static List<int[]> regions(int... spec) {
        List<int[]> list = new ArrayList<>();
        for (int t = 0; t < spec.length; t += 5) {
            for (int i = 0; i < spec[t]; i++) {
                list.add(new int[] { 0, 0, spec[t + 1], spec[t + 2], spec[t + 3], spec[t + 4],
                        0, 0, 0, 0 });
            }
        }
        return list;
    }

    // Sprite table: image entry, 0, payload length + 4, lowFlags 0, frame count, then ten
    // columns of 2-byte values, one per field: offsetX, offsetY, srcX, srcY, width, height,
    // originX, originY, frameIndex, duration.
    static byte[] sprites(int imageId, List<int[]> frames) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(imageId & 1023);
        out.writeByte(0);
        out.writeShort(10 * frames.size() * 2 + 4);
        out.writeShort(0);
        out.writeShort(frames.size());
        for (int field = 0; field < 10; field++) {
            for (int[] frame : frames) {
                out.writeShort(frame[field]);
            }
        }
        return bytes.toByteArray();
    }

    // One animation: loops (1 = once, 63 = forever), the same duration for every segment, and
    // the sprite frame of each segment.
    static int[] anim(int loops, int ms, int... frames) {
        int[] a = new int[frames.length + 2];
        a[0] = loops;
        a[1] = ms;
        System.arraycopy(frames, 0, a, 2, frames.length);
        return a;
    }

    // Animation set: animCount, frame table, segCount, frame data, segment data, durations.
    static byte[] anims(int[]... list) throws IOException {
        List<Integer> durations = new ArrayList<>();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(list.length);
        int segCount = 0;
        for (int[] a : list) {
            out.writeInt(segCount << 16 | (a[0] & 0x3F) << 10 | (a.length - 2));
            segCount += a.length - 2;
            if (!durations.contains(a[1])) {
                durations.add(a[1]);
            }
        }
        out.writeShort(segCount);
        for (int[] a : list) {
            for (int s = 2; s < a.length; s++) {
                out.writeInt(a[s] << 22);
            }
        }
        for (int[] a : list) {
            for (int s = 2; s < a.length; s++) {
                out.writeByte(durations.indexOf(a[1]));
            }
        }
        out.writeShort(durations.size());
        for (int ms : durations) {
            out.writeShort(ms);
        }
        return bytes.toByteArray();
    }

    static byte[] strings(String... list) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(list.length);
        for (String s : list) {
            out.writeUTF(s);
        }
        return bytes.toByteArray();
    }
}
