/*
 * Each test writes its own photos under a fresh temporary home through Phone, starts the real
 * MIDlet in headless MicroEmulator, and checks the canvas's private fields by reflection, usually
 * after awaitGrid reports that the intro has filled its nine cells. Every started Phone is
 * recorded so the after-each hook can quit it. That hook also resets the system properties and
 * default locale that tests change, since the emulator and these settings are shared by the whole
 * JVM. Tests that depend on animation timing sleep a few hundred milliseconds before sampling
 * counters or cells.
 */
package com.sonyericsson.slideshowwallpaper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.microemu.MIDletBridge;

/**
 * Each test starts the MIDlet in MicroEmulator's headless mode (a 176x220 phone whose canvas is
 * 176x176, unless a test names the 240x320 stand-in) on photos it writes itself.
 */
class SlideShowWallpaperTest {
    /**
     * RED and BLUE differ by more than Phone.alike's tolerance of 24 in every channel (0xc0, 0x20
     * and 0xc0), so a JPEG-blurred pixel cannot match the wrong one.
     */
    private static final int RED = 0xe02020;
    private static final int BLUE = 0x2040e0;

    /**
     * JUnit gives each test an empty folder, and Phone.start points user.home at it, so each
     * test's emulated file system starts empty.
     */
    @TempDir
    Path home;

    /**
     * Every Phone this test started, in order, so endMidlets can quit each one even when an
     * assertion fails partway through.
     */
    private final List<Phone> started = new ArrayList<Phone>();
    /**
     * Read when the test instance is built, before any test changes the default locale, so
     * endMidlets can put it back.
     */
    private final Locale locale = Locale.getDefault();

    private Phone start(String device, String... jadEdits) throws Exception {
        Phone phone = Phone.start(home, device, jadEdits);
        started.add(phone);
        return phone;
    }

    @AfterEach
    void endMidlets() throws Exception {
        // A Phone a test already quit is quit again here; Phone.quit skips the Exit command once
        // stopped is set and only waits for the thread field to be null.
        for (Phone phone : started) {
            phone.quit();
        }
        // Both properties are set by some tests and read by the MIDlet at start, so clearing them
        // keeps them from reaching later tests.
        System.clearProperty("com.sonyericsson.flipopen");
        System.clearProperty("fileconn.dir.photos");
        Locale.setDefault(locale);
    }

    @Test
    void startsWithTheExitLabelOfThePhoneLanguage() throws Exception {
        // Set before start, because the MIDlet picks the Exit label from the default locale when
        // it builds its command.
        Locale.setDefault(Locale.GERMAN);
        Phone german = start(null);
        assertEquals(176, ((Displayable) german.canvas).getWidth());
        // The 176-pixel canvas gives a 40-pixel cell; config reads ScreenConfig through the
        // MIDlet's own class loader, not this test's copy.
        assertEquals(40, german.config("cellSize"));
        Command exit = (Command) german.field("exitCommand");
        assertEquals("Beenden", exit.getLabel());
        assertEquals(Command.EXIT, exit.getCommandType());
        german.quit();

        // A language with no label of its own falls back to the English "Exit".
        Locale.setDefault(Locale.JAPANESE);
        assertEquals("Exit", ((Command) start(null).field("exitCommand")).getLabel());
    }

    @Test
    void listsTheTopLevelJpgFilesOfThePhotoFolders() throws Exception {
        // Only a.jpg and B.JPG should be listed: the extension check ignores case, while
        // notes.txt, the file inside sub/ and the folder named folder.jpg are all left out.
        Path photos = Phone.photos(home);
        Phone.photo(photos.resolve("a.jpg"), true, 1, 160, 120, RED);
        Phone.photo(photos.resolve("B.JPG"), true, 1, 160, 120, BLUE);
        Files.write(photos.resolve("notes.txt"), "not a photo".getBytes("US-ASCII"));
        Phone.photo(Files.createDirectories(photos.resolve("sub")).resolve("c.jpg"), true, 1, 160, 120, RED);
        Files.createDirectories(photos.resolve("folder.jpg"));
        // Read once the grid is full: showNotify lists the folders again after the constructor
        Phone emulated = start(null);
        emulated.awaitGrid();
        assertEquals(new HashSet<Object>(Arrays.asList("file:///root1/photos/a.jpg", "file:///root1/photos/B.JPG")),
                     new HashSet<Object>((Vector<?>) emulated.field("photoPaths")));
        emulated.quit();

        // Without EMULATE: the platform photo folder's 100MSDCF/ and the camera folder
        System.setProperty("fileconn.dir.photos", "file:///c:/Pictures/");
        Phone.photo(Phone.folder(home, "c:/Pictures").resolve("top.jpg"), true, 1, 160, 120, RED);
        Phone.photo(Phone.folder(home, "c:/Pictures/100MSDCF").resolve("p.jpg"), true, 1, 160, 120, RED);
        Phone.photo(Phone.folder(home, "e:/DCIM/100MSDCF").resolve("q.jpg"), true, 1, 160, 120, BLUE);
        // "-EMULATE" removes the EMULATE line from the JAD, so the MIDlet looks at the real phone
        // folders.
        Phone phone = start(null, "-EMULATE");
        phone.awaitGrid();
        assertEquals(new HashSet<Object>(Arrays.asList("file:///c:/Pictures/100MSDCF/p.jpg",
                                                       "file:///e:/DCIM/100MSDCF/q.jpg")),
                     new HashSet<Object>((Vector<?>) phone.field("photoPaths")));
    }

    @Test
    void readsTheEmbeddedThumbnailInBothByteOrdersAndTurnsIt() throws Exception {
        Path photos = Phone.photos(home);
        // Big-endian, turned a quarter clockwise
        Phone.photo(photos.resolve("mm.jpg"), true, 6, 160, 120, RED);
        // Little-endian, upside down, and 320 wide, so halved
        Phone.photo(photos.resolve("ii.jpg"), false, 3, 320, 240, BLUE);
        Phone phone = start(null);
        phone.awaitGrid();
        List<?> paths = (Vector<?>) phone.field("photoPaths");
        Image[] thumbs = phone.images("thumbImages");
        Image[] tiles = phone.images("slideImages");
        // With two photos the nine cells alternate between them, so slot % 2 picks the path each
        // slot should show.
        for (int slot = 0; slot < 9; slot++) {
            Image thumb = thumbs[slot];
            if (paths.get(slot % 2).equals("file:///root1/photos/mm.jpg")) {
                // Orientation 6 swaps the sides, 160x120 to 120x160, and moves the 40x30 black
                // marker from the top left to the top right, where (110, 10) lies.
                assertEquals(120, thumb.getWidth());
                assertEquals(160, thumb.getHeight());
                assertTrue(Phone.alike(0, Phone.pixel(thumb, 110, 10)), "marker moves to the top right");
                assertTrue(Phone.alike(RED, Phone.pixel(thumb, 10, 10)));
            } else {
                // Orientation 3 turns the image half a circle, and the 320x240 thumbnail is halved
                // to 160x120, so the marker ends up at the bottom right, at (150, 110).
                assertEquals(160, thumb.getWidth());
                assertEquals(120, thumb.getHeight());
                assertTrue(Phone.alike(0, Phone.pixel(thumb, 150, 110)), "marker moves to the bottom right");
                assertTrue(Phone.alike(BLUE, Phone.pixel(thumb, 10, 10)));
            }
            assertEquals(40, tiles[slot].getWidth());
            assertEquals(40, tiles[slot].getHeight());
        }
    }

    @Test
    void dropsUnreadableFilesAndStillFillsTheGrid() throws Exception {
        Path photos = Phone.photos(home);
        // One text file and one JPEG without an EXIF thumbnail, both of which must be dropped,
        // beside one good photo.
        Files.write(photos.resolve("broken.jpg"), "plain text".getBytes("US-ASCII"));
        Files.write(photos.resolve("nothumb.jpg"),
                    Phone.jpeg(new java.awt.image.BufferedImage(300, 200, java.awt.image.BufferedImage.TYPE_INT_RGB)));
        Phone.photo(photos.resolve("good.jpg"), true, 1, 160, 120, RED);
        Phone phone = start(null);
        phone.awaitGrid();
        assertEquals(Arrays.asList("file:///root1/photos/good.jpg"), phone.field("photoPaths"));
        for (Image tile : phone.images("slideImages")) {
            // All nine tiles come from good.jpg, so each must be red at (20, 20).
            assertTrue(Phone.alike(RED, Phone.pixel(tile, 20, 20)));
        }
    }

    @Test
    void fillsTheGridWithThePlaceholderWhenNoPhotoIsReadable() throws Exception {
        // Creates the folder but leaves it empty.
        Phone.photos(home);
        Phone empty = start(null);
        empty.awaitGrid();
        // shownCount reaches 9 even with no photos, because each cell still gets the placeholder.
        assertEquals(9, empty.intField("shownCount"));
        for (int slot = 0; slot < 9; slot++) {
            assertSame(empty.field("placeholderThumb"), empty.images("slideImages")[slot]);
            assertSame(empty.field("placeholder"), empty.images("thumbImages")[slot]);
        }
        empty.quit();

        // Only an unreadable file: it is dropped and the cells fall back to the placeholder
        Files.write(Phone.photos(home).resolve("broken.jpg"), "plain text".getBytes("US-ASCII"));
        Phone unreadable = start(null);
        unreadable.awaitGrid();
        assertTrue(((Vector<?>) unreadable.field("photoPaths")).isEmpty());
        for (Image tile : unreadable.images("slideImages")) {
            assertSame(unreadable.field("placeholderThumb"), tile);
        }
    }

    @Test
    void theFeaturedCellGetsTheNextPhoto() throws Exception {
        Path photos = Phone.photos(home);
        // Ten hues spaced a tenth of the colour wheel apart, so the featured photo can be
        // identified by its colour.
        int[] colours = new int[10];
        for (int i = 0; i < colours.length; i++) {
            colours[i] = java.awt.Color.HSBtoRGB(i / 10f, 0.8f, 0.9f) & 0xffffff;
            Phone.photo(photos.resolve("p" + i + ".jpg"), true, 1, 160, 120, colours[i]);
        }
        final Phone phone = start(null);
        phone.awaitGrid();
        // The first featured cell is picked just after the intro ends
        Thread.sleep(500);
        final int cell = phone.intField("currentIndex");
        final Image old = phone.images("slideImages")[cell];
        // The cell has changed only when its image is a new object and loading has finished.
        Phone.await(new BooleanSupplier() {
            public boolean getAsBoolean() {
                try {
                    return phone.images("slideImages")[cell] != old && !((Boolean) phone.field("loading"));
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }
        }, "the featured cell to change");
        // The intro showed the first nine listed photos, so the tenth comes next
        String tenth = (String) ((Vector<?>) phone.field("photoPaths")).elementAt(9);
        int colour = colours[Integer.parseInt(tenth.replaceAll(".*/p|\\.jpg", ""))];
        assertTrue(Phone.alike(colour, Phone.pixel(phone.images("slideImages")[cell], 20, 20)));
    }

    @Test
    void theBackgroundIsTintedByTheTimeBand() throws Exception {
        // Red, green and blue tint levels, one row per time band.
        int[][] tints = { { 0xee, 0x83, 0x64 }, { 0xad, 0xed, 0x5b }, { 0x70, 0xb0, 0xc8 }, { 0xb3, 0x68, 0xd5 } };
        Phone phone = start(null);
        // Shifting the hour by 2 makes the bands start at 22:00, 04:00, 10:00 and 16:00; for
        // example 03:00 gives 5 / 6 = 0 and 09:00 gives 11 / 6 = 1.
        int band = (Calendar.getInstance().get(Calendar.HOUR_OF_DAY) + 2) % 24 / 6;
        assertEquals(band, phone.intField("timeBand"));
        assertEquals(176, ((Image) phone.field("background")).getWidth());
        assertEquals(tinted(tints[band]), Phone.pixel((Image) phone.field("background"), 5, 5));
        phone.quit();

        // COLORTEST starts at the first band and steps on at each cycle's end, whatever the hour
        Phone test = start(null, "COLORTEST: true");
        assertEquals(0, test.intField("timeBand"));
        // Calling updateTint directly stands for the end of one cycle.
        test.call("updateTint");
        assertEquals(1, test.intField("timeBand"));
        assertEquals(tinted(tints[1]), Phone.pixel((Image) test.field("background"), 5, 5));
    }

    /** The base background's top-left pixel, each channel scaled by the tint. */
    private static int tinted(int[] tint) throws Exception {
        int base = ImageIO.read(new File("src/main/resources/176x220/BG_Base.gif")).getRGB(5, 5);
        int rgb = 0;
        for (int channel = 0; channel < 3; channel++) {
            // Shift binds looser than * and /, so each channel is scaled and then shifted back
            // into place; a channel of 128 with tint 0xee gives 128 * 238 / 255 = 119.
            rgb |= (base >> 16 - 8 * channel & 0xff) * tint[channel] / 255 << 16 - 8 * channel;
        }
        return rgb;
    }

    @Test
    void aClosedFlipHoldsTheAnimationUntilItOpens() throws Exception {
        // "0" reports the flip as closed when the MIDlet starts.
        System.setProperty("com.sonyericsson.flipopen", "0");
        Phone phone = start(null);
        // A full second with no frames drawn and no cells shown proves the animation is held back.
        Thread.sleep(1000);
        assertEquals(0, phone.intField("frameCounter"));
        assertEquals(0, phone.intField("shownCount"));
        // Opening the flip lets the intro run and fill the grid.
        System.setProperty("com.sonyericsson.flipopen", "1");
        phone.awaitGrid();
    }

    @Test
    void hidingPausesTheAnimationAndExitEndsTheMidlet() throws Exception {
        Phone phone = start(null);
        phone.awaitGrid();
        phone.call("hideNotify");
        assertTrue(((Boolean) phone.field("paused")));
        // A frame under way when the pause came still ends
        Thread.sleep(300);
        int frame = phone.intField("frameCounter");
        Thread.sleep(300);
        assertEquals(frame, phone.intField("frameCounter"));
        phone.call("showNotify");
        assertFalse(((Boolean) phone.field("paused")));
        Thread.sleep(300);
        assertTrue(phone.intField("frameCounter") != frame);

        // The Exit soft key hands its command to the canvas's listener
        MIDletBridge.getMIDletAccess(phone.midlet).getDisplayAccess()
            .commandAction((Command) phone.field("exitCommand"), (Displayable) phone.canvas);
        assertTrue(((Boolean) phone.field("stopped")));
        phone.quit();
        // Once the MIDlet has ended, the emulator no longer reports it as the current one.
        assertTrue(MIDletBridge.getCurrentMIDlet() != phone.midlet);
    }

    @Test
    void onThe240x320StandInTheTilesAre60Pixels() throws Exception {
        Phone.photo(Phone.photos(home).resolve("a.jpg"), true, 1, 160, 120, RED);
        // Names the 240x320 device descriptor in place of the default.
        Phone phone = start("phone240x320/device.xml");
        assertEquals(240, ((Displayable) phone.canvas).getWidth());
        assertEquals(320, ((Displayable) phone.canvas).getHeight());
        phone.awaitGrid();
        for (Image tile : phone.images("slideImages")) {
            assertEquals(60, tile.getWidth());
            assertEquals(60, tile.getHeight());
        }
    }
}
