package com.sonyericsson.slideshowwallpaper;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the real MIDlet in MicroEmulator's headless mode, with user.home at a test folder, and
 * reads what its canvas computed. Also writes the photos the tests give it.
 */
final class Phone {
    final MIDlet midlet;
    final Object canvas;

    private Phone(MIDlet midlet) throws Exception {
        this.midlet = midlet;
        this.canvas = get(midlet, "canvas");
    }

    /**
     * Starts the MIDlet with the project's JAD, changed by the edits: "-KEY" drops the KEY line,
     * any other edit is added as a line. A device, when given, is a descriptor under stubs/;
     * otherwise MicroEmulator's default one.
     */
    static Phone start(Path home, String device, String... jadEdits) throws Exception {
        List<String> jad = new ArrayList<String>();
        for (String line : Files.readAllLines(Paths.get("SlideShowWallpaper.jad"), StandardCharsets.UTF_8)) {
            boolean dropped = false;
            for (String edit : jadEdits) {
                // An edit "-KEY" drops only lines that begin with exactly "KEY:", so a longer key
                // with the same prefix stays. Any one of several edits is enough to drop a line.
                dropped |= edit.startsWith("-") && line.startsWith(edit.substring(1) + ":");
            }
            if (!dropped) {
                jad.add(line);
            }
        }
        // Added lines go after all kept lines. To replace a key, pass both "-KEY" and the new
        // line, or the key appears twice.
        for (String edit : jadEdits) {
            if (!edit.startsWith("-")) {
                jad.add(edit);
            }
        }
        Path jadFile = Files.write(home.resolve("test.jad"), jad, StandardCharsets.UTF_8);
        // This is set before Headless.main so that MicroEmulator's file system root falls under
        // home/.microemulator/filesystem, where folder() writes.
        System.setProperty("user.home", home.toString());
        List<String> args = new ArrayList<String>();
        args.add("--impl");
        args.add("org.microemu.cldc.file.FileSystem");
        // Named each time: MicroEmulator keeps the last device for the next start in this JVM
        args.add("--device");
        args.add(device == null ? "org/microemu/device/default/device.xml" : device);
        args.add("--appclasspath");
        args.add("target/classes");
        args.add(SlideShowWallpaper.class.getName());
        args.add("--propertiesjad");
        args.add(jadFile.toString());
        Headless.main(args.toArray(new String[0]));
        return new Phone(MIDletBridge.getCurrentMIDlet());
    }

    /** The folder that file:///root1/photos/ names, which the MIDlet reads with EMULATE. */
    static Path photos(Path home) throws IOException {
        return folder(home, "root1/photos");
    }

    /** The folder that a file:/// URL's path names under MicroEmulator's file system root. */
    static Path folder(Path home, String path) throws IOException {
        return Files.createDirectories(home.resolve(".microemulator/filesystem").resolve(path));
    }

    Object field(String name) throws Exception {
        return get(canvas, name);
    }

    Image[] images(String name) throws Exception {
        return (Image[]) field(name);
    }

    int intField(String name) throws Exception {
        return ((Integer) field(name)).intValue();
    }

    /** A static field of ScreenConfig as this MIDlet's class loader holds it. */
    int config(String name) throws Exception {
        // The MIDlet's classes come from target/classes through the emulator's own class loader.
        // The test's own ScreenConfig would be a separate class with its own statics, so it is
        // looked up through the canvas's loader.
        return canvas.getClass().getClassLoader().loadClass(ScreenConfig.class.getName())
            .getField(name).getInt(null);
    }

    Object call(String method) throws Exception {
        // getDeclaredMethod finds only a no-argument method declared on the canvas's own class,
        // not an inherited one.
        Method m = canvas.getClass().getDeclaredMethod(method);
        m.setAccessible(true);
        return m.invoke(canvas);
    }

    /** Waits until the nine cells of the intro are filled. */
    void awaitGrid() {
        await(new BooleanSupplier() {
            public boolean getAsBoolean() {
                try {
                    return !((Boolean) field("intro")).booleanValue();
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }
        }, "the grid to fill");
    }

    /** Ends the MIDlet as its Exit command does, unless it has ended, and waits for its thread. */
    void quit() throws Exception {
        if (!((Boolean) field("stopped")).booleanValue()) {
            midlet.getClass().getMethod("quit").invoke(midlet);
        }
        await(new BooleanSupplier() {
            public boolean getAsBoolean() {
                try {
                    return field("thread") == null;
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }
        }, "the animation thread to end");
    }

    static void await(BooleanSupplier condition, String what) {
        // This gives the condition up to 30 s, checked every 20 ms. The error is thrown only after
        // a check made past the deadline still fails.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    static Object get(Object target, String name) throws Exception {
        // Only fields declared on the object's own class are found; a superclass field gives
        // NoSuchFieldException.
        Field f = target.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(target);
    }

    /** The RGB of a pixel of a MIDP image. */
    static int pixel(Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        // The alpha byte is masked off so results compare with plain 0xRRGGBB constants.
        return rgb[0] & 0xffffff;
    }

    /** Whether two RGB colours are alike, allowing for JPEG's loss. */
    static boolean alike(int a, int b) {
        for (int shift = 0; shift < 24; shift += 8) {
            // Each of the three channels may differ by at most 24 of 255.
            if (Math.abs((a >> shift & 0xff) - (b >> shift & 0xff)) > 24) {
                return false;
            }
        }
        return true;
    }

    /**
     * Writes a photo as a camera does: the EXIF APP1 segment right after the start marker, in the
     * given byte order, with the orientation in IFD0 and, in IFD1, an embedded JPEG thumbnail of
     * the given size and colour, with a black marker in its top-left quarter.
     */
    static void photo(Path file, boolean bigEndian, int orientation, int width, int height, int rgb)
        throws IOException {
        BufferedImage thumb = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = thumb.createGraphics();
        g.setColor(new Color(rgb));
        g.fillRect(0, 0, width, height);
        g.setColor(Color.BLACK);
        // The marker shows where the top-left corner ends up after the turn. For 160x120 it is a
        // 40x30 block.
        g.fillRect(0, 0, width / 4, height / 4);
        g.dispose();
        byte[] thumbJpeg = jpeg(thumb);

        // TIFF header, IFD0 with the orientation at 8, IFD1 with the thumbnail at 26, thumbnail at 56
        ByteBuffer tiff = ByteBuffer.allocate(56 + thumbJpeg.length)
            .order(bigEndian ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN);
        // Offsets in the TIFF data count from this header. "MM" means big-endian and "II"
        // little-endian, and the buffer's order must match that mark.
        tiff.put((byte) (bigEndian ? 'M' : 'I')).put((byte) (bigEndian ? 'M' : 'I')).putShort((short) 42).putInt(8);
        tiff.putShort((short) 1);
        // A SHORT value sits in the first two bytes of the four-byte value field. The zero pads it
        // in either byte order.
        tiff.putShort((short) 0x112).putShort((short) 3).putInt(1).putShort((short) orientation).putShort((short) 0);
        // IFD0 ends at 8 + 2 + 12 = 22, and its next-IFD offset points to IFD1 at 26.
        tiff.putInt(26);
        tiff.putShort((short) 2);
        // Tag 0x201 gives the thumbnail's offset and 0x202 its length, both as LONGs. 26 + 2 + 24
        // + 4 = 56.
        tiff.putShort((short) 0x201).putShort((short) 4).putInt(1).putInt(56);
        tiff.putShort((short) 0x202).putShort((short) 4).putInt(1).putInt(thumbJpeg.length);
        tiff.putInt(0);
        tiff.put(thumbJpeg);

        byte[] main = jpeg(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0xff);
        out.write(0xd8);
        out.write(0xff);
        out.write(0xe1);
        // The APP1 length counts its own 2 bytes, the 6 bytes of "Exif\0\0" and the TIFF data. It
        // must fit in 16 bits, so the thumbnail JPEG has to stay under about 65,470 bytes.
        int length = 2 + 6 + tiff.capacity();
        out.write(length >> 8);
        out.write(length & 0xff);
        out.write("Exif\0\0".getBytes(StandardCharsets.US_ASCII));
        out.write(tiff.array());
        // The main JPEG's own start marker is skipped because one was already written at the
        // front.
        out.write(main, 2, main.length - 2);
        Files.write(file, out.toByteArray());
    }

    /** A JPEG with no EXIF segment and so no embedded thumbnail. */
    static byte[] jpeg(BufferedImage image) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }
}
