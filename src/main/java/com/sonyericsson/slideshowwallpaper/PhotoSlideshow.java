/*
 * Animates a photo wallpaper on a full-screen canvas: JPEG files from the photos and camera
 * folders are turned into square tiles, using the small image embedded in each file's EXIF header,
 * and the tiles fill a three-by-three grid. An intro fills the nine cells, one every cycleLength
 * frames, with rotating transition effects. After that, run repeats a timeline: particles circle a
 * cell, the cell's larger image fades in at screen centre over a dimmed background and fades out,
 * and the tile is replaced by the next photo through a randomly chosen dissolve, motion, crossfade
 * or strip effect. Each frame, run advances state against the phaseEnds boundaries and render then
 * draws background, tiles, overlays and particles. scanPhotos and the two photo loaders share
 * photoPaths and take turns through the scanning and loading flags under the object's lock, while
 * pause, resume and a closed flip block the loop.
 */
package com.sonyericsson.slideshowwallpaper;

import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Random;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemListener;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;

/**
 * Extends GameCanvas, so every frame is drawn into the canvas's buffer and shown by flushGraphics.
 * Its own thread runs the animation, any file-system root change triggers a rescan, and the exit
 * command asks the wallpaper to quit.
 */
public final class PhotoSlideshow extends GameCanvas
    implements Runnable, FileSystemListener, CommandListener {
    /**
     * Codes from the localefile1, localefile2, ... application properties, in that order; static,
     * filled by loadLocales and indexed by localeIndex.
     */
    private static String[]       localeCodes         = null;
    /**
     * Exit label for the entry of localeCodes at the same index, copied from knownLocaleLabels; an
     * entry stays null when its code has no exact match in knownLocales.
     */
    private static String[]       localeLabels        = null;
    /**
     * Paired by index with knownLocaleLabels, so both arrays must keep the same length and order
     * when a locale is added.
     */
    private static String[]       knownLocales        = {
        "en-UK", "de-DE", "es-ES", "fr-FR", "it-IT", "zh-ZS", "zh-ZH", "zh-ZT" };
    /**
     * Entry j is the exit label for knownLocales[j]; loadLocales copies it only on an exact code
     * match.
     */
    private static String[]       knownLocaleLabels   = {
        "Exit", "Beenden", "Salir", "Quitter", "Esci", "\u9000\u51fa", "\u7d50\u675f", "\u7d50\u675f"
    };
    /**
     * Chosen by selectLocale. It picks both the exit label and the "/nothumb-<code>.gif"
     * placeholder resource, and start and resume compare it before and after reselecting to detect
     * a change of platform locale.
     */
    private int                   localeIndex         = 0;
    /**
     * Overwritten with the microedition.locale property on every selectLocale call.
     */
    private String                locale              = "en-UK";
    // General
    private boolean               paused              = false;
    /**
     * Set by stop; run checks it only at the top of each frame, so the frame in progress finishes
     * before the loop exits.
     */
    private boolean               stopped             = false;
    /**
     * True only when the flipopen system property exists and is not "-1"; run then stalls while
     * the property's first character is '0'.
     */
    private boolean               hasFlip             = false;
    /**
     * First character of the flipopen property as last polled by run.
     */
    private char                  flipState           = '1';

    // Slideshow behaviour
    private boolean               autoStep            = false;
    /**
     * Frames per intro cell: run loads one cell every cycleLength frames, and forward motion
     * velocities are divided by it so a tile arrives in exactly that many frames. The main
     * timeline also starts at -cycleLength so that the last intro effect can finish.
     */
    private int                   cycleLength         = 12;
    /**
     * Set when the platform reports no photos directory; scanPhotos then reads only the camera
     * folder.
     */
    private boolean               noPhotoDir          = false;

    // Effect times (in frames)
    private int                   margin              = 10;
    /**
     * These frame counts, with margin above, are summed in order into phaseEnds by the
     * constructor, so changing one shifts every later phase boundary.
     */
    private int                   gapA                = 10;
    private int                   gapB                = 50;
    private int                   fadeInFrames        = 10;
    private int                   showFrames          = 100;
    private int                   fadeOutFrames       = 10;
    private int                   returnFrames        = 20;
    /**
     * stripSteps also divides the cell height into rows per strip step and the reverse motion
     * distance into a per-frame velocity; fadeSteps bounds the strip counter during the intro.
     */
    private int                   stripSteps          = 12;
    private int                   fadeSteps           = 12;
    /**
     * Size of the centred photo, captured at phaseEnds[3]; orbitCorner adds these to drawX and
     * drawY to reach the photo's right and bottom corners.
     */
    private int                   imageWidth;
    private int                   imageHeight;
    // Timeline
    private int                   cycleFrames;
    /**
     * Cumulative phase boundaries in frames; cycleFrames above is the last boundary plus one.
     */
    private int[]                 phaseEnds;

    /**
     * Fade step of the centred photo, from 0 to 8. It also indexes shadeImages, so the screen
     * darkens as the photo fades in and lightens as it fades out.
     */
    private int                   fadeLevel;
    /**
     * True while the cell in currentSlot is mid-transition. render then draws motion, crossfade
     * and strip transitions instead of the plain tile, and run clears the flag when the transition
     * ends.
     */
    private boolean               dirty;
    /**
     * Owning application, used for application properties, refresh, pause and quit.
     */
    private SlideShowWallpaper    wallpaper;
    /**
     * Created by start and cleared when run returns, so start only makes a thread when none
     * exists.
     */
    private Thread                thread;
    /**
     * Normally the canvas graphics; render swaps it to the offscreen image for one frame per cycle
     * and swaps it back.
     */
    private Graphics              screenGraphics;
    /**
     * Static screen size, read once in the constructor; all grid and centring arithmetic uses it.
     */
    private static int            screenWidth;
    private static int            screenHeight;
    // Animation and emulator settings, adjust to suite
    private int                   frameDelay          = 30;
    /**
     * From the EMULATE application property; selects a fixed emulator photo root and skips the
     * camera folder. frameDelay above is the sleep in milliseconds after each frame.
     */
    private boolean               emulate             = false;
    // General variables
    public static Random          random;
    /**
     * Frame within the timeline, 0 to cycleFrames - 1. It also counts intro frames, and it runs
     * from -cycleLength up to 0 right after the intro.
     */
    private int                   frameCounter        = 0;
    /**
     * Number of grid cells render draws. It counts up from 0 as the intro fills the cells in
     * order, so only filled cells are painted, and it stays at 9 afterwards.
     */
    private int                   shownCount          = 0;

    // Slideshow runtime
    private Image[]               slideImages;
    /**
     * For each grid cell (index = row * 3 + column), the larger image shown centred during the
     * cycle; the square tiles are in slideImages above. fadeIn and fadeOut replace entries with
     * alpha-adjusted copies.
     */
    private Image[]               thumbImages;
    /**
     * The platform photos directory with a fixed subfolder appended, or a fixed emulator root;
     * null when the platform reports no directory.
     */
    private String                photoDirUrl         = null;
    /**
     * Fixed camera folder URL, scanned in addition to the photos folder unless emulating.
     */
    private String                cameraDirUrl        = null;
    /**
     * scanning and loading keep scanPhotos from rebuilding photoPaths while a photo is being
     * opened, and the reverse. Each side waits for the other's flag to clear, then sets its own
     * under the object lock.
     */
    private boolean               scanning            = false;
    private boolean               loading             = false;
    /**
     * Full file URLs of the JPEG files found. scanPhotos rebuilds it, and the loaders remove
     * entries whose thumbnail cannot be read.
     */
    private Vector                photoPaths;
    /**
     * Next entry of photoPaths to load; wraps to 0 after the last entry.
     */
    private int                   photoIndex          = 0;
    /**
     * Next cell the intro fills, 0 to 8; wrapping back to 0 ends the intro.
     */
    private int                   slot                = 0;
    /**
     * True until all nine cells have been filled once.
     */
    private boolean               intro               = true;

    // Overlay
    private int[]                 overlay             = new int[] {
        -1, 0, 0                                      };

    // Slide effect
    private int                   currentSlot         = -1;
    /**
     * Motion state as {offset x, offset y, velocity x, velocity y}. While effect is 1, run adds
     * each velocity to its offset every frame, and render draws the tile at drawX and drawY plus
     * the offsets.
     */
    private float[]               motion              = new float[4];
    /**
     * One-row image of cell width holding the row that the strip effect repeats.
     */
    private Image                 stripImage;
    /**
     * Strip steps done so far; render multiplies it by the rows per step to get how many rows are
     * painted.
     */
    private int                   stripProgress;
    /**
     * 1 reveals a tile from the bottom up, -1 removes it from the bottom up.
     */
    private int                   stripDirection;
    /**
     * Eight dissolve masks loaded from resources. prepareDissolve keeps each mask's alpha and
     * refills its colour from the background behind the current cell.
     */
    private Image[]               fadeImages;
    /**
     * Grid cell featured in the cycle; the initial 4 is replaced before it is used.
     */
    private int                   currentIndex        = 4;
    /**
     * Top-left of the current cell during transitions and of the centred photo while it is
     * displayed; fadeOut and the intro loader reset it to the cell's grid position.
     */
    private float                 drawX               = 90, drawY = 100;
    /**
     * Nine full-screen black layers of rising opacity, indexed by fadeLevel.
     */
    private Image[]               shadeImages;
    /**
     * While true, render leaves cell currentIndex blank, so only the background shows between
     * removing the old tile and loading the next photo.
     */
    private boolean               pendingEffect       = false;
    /**
     * Particle sprites: entries 0 to 4 by remaining life, and entry 5 for the first particle.
     */
    private Image[]               particleImages;
    /**
     * Point handed to ParticleSystem.setCenter as the particles' next destination.
     */
    private int                   targetX;
    private int                   targetY;
    /**
     * Corner the particles head for, around the cell or the photo: 0 top left, 1 top right, 2
     * bottom right, 3 bottom left.
     */
    private int                   corner;
    /**
     * Render target for the single frame at phaseEnds[1] in each cycle.
     */
    private Image                 offscreen;

    // Crossfade
    private Image                 transitionImage;
    /**
     * Mutable cell-sized canvas for the crossfade. render blends transitionImage, the translucent
     * target declared above, onto it again each frame and then draws it at drawX, drawY.
     */
    private Image                 transitionBuffer;

    // Placeholder shown when there are no photos
    private Image                 placeholder;
    /**
     * The placeholder above and this square tile made from it fill cells when no photos are found;
     * start and resume swap them by reference when the locale changes.
     */
    private Image                 placeholderThumb;

    // Daytime tints{ RGB }
    private int[][]               tints               = { { 0xee, 0x83,
                                                        0x64 },
        { 0xad, 0xed, 0x5b }, { 0x70, 0xb0, 0xc8 },
                                                          {
                                                        0xb3, 0x68,
                                                        0xd5 } };
    /**
     * Base background multiplied by the current band's row of tints above (red, green and blue
     * factors out of 255). It is drawn first in every frame to clear the previous one.
     */
    private Image                 background;
    /**
     * Current transition: 0 dissolve, 1 motion, 2 crossfade, 3 strip. It starts at -1 so that the
     * first intro increment yields 0.
     */
    private int                   effect              = -1;
    /**
     * Band from 0 to 3 last used to tint the background; the initial -1 forces the first
     * updateTint to load it.
     */
    private int                   timeBand            = -1;
    /**
     * Reused by updateTint to read the current hour.
     */
    private Date                  now;
    private Calendar              calendar;
    /**
     * From the COLORTEST property; makes updateTint step to the next band on every call instead of
     * reading the clock.
     */
    private boolean               colorTest           = false;

    // Menu commands
    private Command exitCommand;
    /**
     * exitCommand above carries the locale's exit label and is rebuilt when the locale changes.
     * This command has an empty label, and commandAction takes no action for it.
     */
    private Command backCommand;

    /**
     * Builds all images and state, then scans for photos; the run thread is not started here. The
     * order matters: ScreenConfig.configure comes before any use of cell geometry, loadLocales
     * must fill localeCodes before selectLocale reads it, the locale must be known before the
     * placeholder and exit label are picked, and updateTint must load the background before render
     * can draw.
     */
    public
    PhotoSlideshow(final SlideShowWallpaper wallpaper)
    {
        // Passing false keeps normal key-event delivery for this canvas.
        super(false);
        this.wallpaper = wallpaper;
        screenHeight = this.getHeight();
        screenWidth = this.getWidth();
        // Only widths 240 and 176 have resource folders (/240x320 and /176x220); any other width
        // asks the wallpaper to quit, and the fade masks stay unloaded.
        if (screenWidth != 240 && screenWidth != 176)
        {
            wallpaper.quit();
        }

        // Cell size, grid origin, margin, orbit gap and step size are all read from ScreenConfig
        // after this call.
        ScreenConfig.configure(screenWidth, screenHeight);

        // The property is read twice; a missing property stops at the null test before
        // equalsIgnoreCase.
        if (System.getProperty("com.sonyericsson.flipopen") != null
            && !System.getProperty("com.sonyericsson.flipopen").equalsIgnoreCase("-1"))
        {
            hasFlip = true;
        }
        if (this.wallpaper.getAppProperty("EMULATE") != null
            && this.wallpaper.getAppProperty("EMULATE").equalsIgnoreCase("true"))
        {
            emulate = true;
        }

        if (this.wallpaper.getAppProperty("COLORTEST") != null
            && this.wallpaper.getAppProperty("COLORTEST").equalsIgnoreCase("true"))
        {
            colorTest = true;
        }
        // Particles start aimed at the top-left corner.
        corner = 0;
        fadeLevel = 0;
        // With the default durations the boundaries are 10, 20, 70, 80, 180, 190, 210, 222 and
        // 234, so cycleFrames is 235. The photo fades in during frames 70 to 79, is shown until
        // 179 and fades out until 189; removal of the old tile starts at 210, and the next photo
        // is loaded at 222.
        phaseEnds = new int[9];
        phaseEnds[0] = margin;
        phaseEnds[1] = phaseEnds[0] + gapA;
        phaseEnds[2] = phaseEnds[1] + gapB;
        phaseEnds[3] = phaseEnds[2] + fadeInFrames;
        phaseEnds[4] = phaseEnds[3] + showFrames;
        phaseEnds[5] = phaseEnds[4] + fadeOutFrames;
        phaseEnds[6] = phaseEnds[5] + returnFrames;
        phaseEnds[7] = phaseEnds[6] + stripSteps;
        phaseEnds[8] = phaseEnds[7] + fadeSteps;
        cycleFrames = phaseEnds[8] + 1;

        // Shared by the cell and effect choices in run.
        random = new Random(System.currentTimeMillis());
        this.screenGraphics = this.getGraphics();
        // Dim overlays for the view
        shadeImages = new Image[9];
        // Slides
        slideImages = new Image[9];
        // All three per-cell arrays have nine entries, one per grid cell.
        thumbImages = new Image[9];
        // The Vector grows by 16 entries at a time.
        photoPaths = new Vector(16, 16);
        // For fade in and fade out
        fadeImages = new Image[8];
        // Particle sprites
        particleImages = new Image[6];
        try
        {
            // A missing sprite ends the loop through the exception, leaving later entries null.
            for (int i = 0; i < 6; i++)
            {
                particleImages[i] = Image.createImage("/particle" + i + ".png");
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        }

        // Particle system centred on the screen
        ParticleSystem.init(250, screenWidth / 2, screenHeight / 2);
        try
        {
            // Fade masks come from the resource folder that matches the screen width.
            if (screenWidth == 240)
            {
                for (int i = 0; i < 8; i++)
                {
                    fadeImages[i] = Image.createImage("/240x320/fade" + i + ".png");
                }
            } else if (screenWidth == 176)
            {
                for (int i = 0; i < 8; i++)
                {
                    fadeImages[i] = Image.createImage("/176x220/fade" + i + ".png");
                }
            }

            // Dim the view in certain phases
            int k;
            // One full-screen buffer is refilled for each of the nine shade layers.
            int[] rgb = new int[screenHeight * screenWidth];
            for (int i = 0; i < 9; i++)
            {
                // Alpha is i * 24, so layer 3 is 72 out of 255 and layer 7 is 168; layer 8 is set
                // to 0xc0 (192).
                k = i * 24 << 24;
                if (i == 8)
                {
                    k = 0xc0 << 24;
                }
                for (int j = 0; j < rgb.length; j++)
                {
                    rgb[j] = k;
                }
                // processAlpha is true, so a layer darkens the screen rather than covering it.
                shadeImages[i] = Image.createRGBImage(rgb, screenWidth, screenHeight, true);
            }
            // Mutable and screen-sized, matching what render draws into it on its one offscreen
            // frame.
            offscreen = Image.createImage(screenWidth, screenHeight);
            System.gc();
        } catch (Exception e)
        {
            System.out.println("Unable to load images.");
            e.printStackTrace();
        }

        try
        {
            // Both are mutable so that render and prepareCrossfade can draw into them through
            // getGraphics.
            stripImage = Image.createImage(ScreenConfig.cellSize, 1);
            transitionBuffer = Image.createImage(ScreenConfig.cellSize, ScreenConfig.cellSize);
        } catch (Exception e)
        {
            System.out.println("Unable to create slices");
        }
        // Set photo album URLs
        if (emulate)
        {
            // Emulator runs use a fixed file root and skip the camera folder in scanPhotos.
            photoDirUrl = "file:///root1/photos/";
        } else
        {
            // The photos directory comes from the standard FileConnection system property; a fixed
            // subfolder is appended to it.
            photoDirUrl = System.getProperty("fileconn.dir.photos");
            if (photoDirUrl == null)
            {
                noPhotoDir = true;
            } else
            {
                photoDirUrl += "100MSDCF/";
            }
        }
        // Scanned in addition to photoDirUrl when not emulating.
        cameraDirUrl = "file:///e:/DCIM/100MSDCF/";
        calendar = Calendar.getInstance();
        now = new Date();
        // Loads and tints the background for the current hour; render needs it from the first
        // frame.
        updateTint();
        // Adding or removing any root calls rootChanged, which rescans.
        FileSystemRegistry.addFileSystemListener(this);
        // selectLocale iterates localeCodes, which stays null until loadLocales has run.
        loadLocales();
        selectLocale();
        try
        {
            // The placeholder resource name carries the selected locale code, and its square tile
            // uses the same reduction as real photos.
            placeholder = Image.createImage("/nothumb-" + localeCodes[localeIndex] + ".gif");
            placeholderThumb = PhotoSlideshow.toThumbnail(placeholder);
        } catch (Exception e)
        {
            e.printStackTrace();
        }

        backCommand = new Command("", Command.ITEM, 1);
        // Label from the selected locale's entry in localeLabels.
        exitCommand = new Command(localeLabels[localeIndex], Command.EXIT, 3);
        this.addCommand(backCommand);
        this.addCommand(exitCommand);
        this.setCommandListener(this);

        // Fills photoPaths on the constructing thread before any frame loads a photo.
        scanPhotos();
    }

    /**
     * Sets up the motion transition for currentIndex as offsets plus per-frame velocities that run
     * accumulates. Forward (grid) starts the tile just outside the screen edge nearest its row and
     * column and brings it back over cycleLength frames. Reverse (tile) starts at the cell and
     * carries the tile to that edge over stripSteps frames. The middle row and column get no
     * movement, so the centre cell would not move at all.
     */
    private void
    prepareMotion(final boolean reverse)
    {
        this.motion[1] = this.motion[0] = 0;
        currentSlot = currentIndex;
        // Row and column come from the row-major cell index; index 5 is row 1, column 2.
        int row = currentIndex / 3;
        int col = currentIndex % 3;
        if (reverse)
        {
            // tile
            this.motion[1] = this.motion[0] = 0;
            switch (row)
            {
            case 0:
                // Row 0 moves up by gridTop + cellSizeY, which takes the tile's top from the cell
                // to one tile height above the screen.
                motion[3] = (float) (-(ScreenConfig.cellSizeY + ScreenConfig.gridTop)) / stripSteps;
                break;
            case 1:
                motion[3] = 0;
                break;
            case 2:
                // Row 2 moves down by the screen height minus the cell's top, gridTop + 2 *
                // (cellSizeY + margin), which takes the tile's top to the screen's bottom edge.
                motion[3] = ((float) (screenHeight - 2 * (ScreenConfig.cellSizeY + ScreenConfig.margin) - ScreenConfig.gridTop)) / stripSteps;
                break;
            default:
                break;
            }

            switch (col)
            {
            case 0:
                // Column 0 moves left by gridLeft + cellSize, just past the left edge; column 2
                // moves right until its left side meets the screen's right edge.
                motion[2] = (float) (-(ScreenConfig.gridLeft + ScreenConfig.cellSize)) / stripSteps;
                break;
            case 1:
                motion[2] = 0;
                break;
            case 2:
                motion[2] = (float) (screenWidth - 2 * (ScreenConfig.cellSize + ScreenConfig.margin) - ScreenConfig.gridLeft) / stripSteps;
                break;
            default:
                break;
            }
        } else
        {
            // Grid
            switch (row)
            {
            case 0:
                // The tile's top starts at drawY - gridTop - cellSizeY, one tile height above the
                // screen, and the velocity brings the offset back to 0 after cycleLength frames.
                motion[1] = -(ScreenConfig.gridTop + ScreenConfig.cellSizeY);
                motion[3] = (float) (ScreenConfig.gridTop + ScreenConfig.cellSizeY)
                            / cycleLength;
                break;
            case 1:
                motion[1] = 0;
                motion[3] = 0;
                break;
            case 2:
                // The tile's top starts on the screen's bottom edge, and the negative velocity
                // returns the offset to 0 in cycleLength frames.
                motion[1] = screenHeight
                            - (ScreenConfig.gridTop + 2 * (ScreenConfig.margin + ScreenConfig.cellSizeY));
                motion[3] = (float) (ScreenConfig.gridTop
                                     + 2
                                     * (ScreenConfig.margin + ScreenConfig.cellSizeY) - screenHeight)
                            / cycleLength;
                break;
            default:
                break;
            }
            switch (col)
            {
            case 0:
                // The tile starts one tile width left of the screen and slides right to its cell.
                motion[0] = -(ScreenConfig.gridLeft + ScreenConfig.cellSize);
                motion[2] = (float) (ScreenConfig.gridLeft + ScreenConfig.cellSize)
                            / cycleLength;
                break;
            case 1:
                motion[2] = 0;
                motion[2] = 0;
                break;
            case 2:
                // The tile starts with its left side on the screen's right edge and slides left to
                // its cell.
                motion[0] = screenWidth
                            - (ScreenConfig.gridLeft + 2 * (ScreenConfig.margin + ScreenConfig.cellSize));
                motion[2] = (float) (ScreenConfig.gridLeft
                                     + 2
                                     * (ScreenConfig.margin + ScreenConfig.cellSize) - screenWidth)
                            / cycleLength;
                break;
            default:
                break;
            }
        }
        // Marks the cell as mid-transition so that render draws it at the moving position.
        dirty = true;
    }

    /**
     * Resets the strip counter for currentIndex and sets its direction; run advances the counter
     * and render turns it into rows.
     */
    private void
    prepareStrip(final boolean reverse)
    {
        currentSlot = currentIndex;
        stripProgress = 0;

        if (!reverse)
        {
            stripDirection = 1;
        } else
        {
            stripDirection = -1;
        }

        dirty = true;
    }

    /**
     * Puts the starting picture in transitionBuffer and a translucent copy of the target in
     * transitionImage. Each frame, render blends that copy over the buffer, so the buffer moves
     * toward the target. At alpha 0x30 (48 of 255), ordinary blending keeps about 81% of the
     * previous picture per frame, and about 8% after 12 frames.
     */
    private void
    prepareCrossfade(final boolean reverse)
    {
        this.currentSlot = this.currentIndex;
        int[] rgb = new int[ScreenConfig.cellArea];
        if (reverse)
        {
            // Capture the background of this cell area
            this.transitionImage = null;
            // Reverse removes the tile: the target is the background behind the cell at drawX,
            // drawY, which fadeOut has moved back to the cell's grid position.
            background.getRGB(rgb, 0, ScreenConfig.cellSize, (int) drawX, (int) drawY, ScreenConfig.cellSize,
                              ScreenConfig.cellSize);
            for (int i = 0; i < ScreenConfig.cellArea; i++)
            {
                // Keeps the background colour and sets alpha to 0x30.
                rgb[i] = 0x30 << 24 | rgb[i] & 0xffffff;
            }
            this.transitionImage = Image.createRGBImage(rgb, ScreenConfig.cellSize, ScreenConfig.cellSize,
                                                        true);
            // The buffer starts as the tile being removed.
            this.transitionBuffer.getGraphics().drawImage(slideImages[currentIndex], 0, 0, 0);
        } else
        {
            // Capture the last instance on the view
            transitionBuffer.getGraphics().drawRegion(background, (int) drawX, (int) drawY,
                                                      ScreenConfig.cellSize, ScreenConfig.cellSize, 0, 0, 0, 0);
            // Forward reveals the new tile: the buffer, just filled with the background behind the
            // cell, is the start, and the new tile is the target.
            slideImages[currentSlot].getRGB(rgb, 0, ScreenConfig.cellSize, 0, 0, ScreenConfig.cellSize,
                                            ScreenConfig.cellSize);
            for (int i = 0; i < ScreenConfig.cellArea; i++)
            { // set the alpha channel to 0x30
                rgb[i] = 0x30 << 24 | rgb[i] & 0xffffff;
            }
            this.transitionImage = null;
            this.transitionImage = Image.createRGBImage(rgb, ScreenConfig.cellSize, ScreenConfig.cellSize,
                                                        true);
        }

        this.dirty = true;
    }

    /**
     * Recolours the eight dissolve masks with the background behind the current cell and starts
     * the overlay counter that run steps each frame. Only each mask's alpha is kept from the
     * previous array contents, so repeated calls keep the original mask shapes. run adds the step
     * before render draws, so forward draws masks 0 to 7 and reverse, starting at 8, draws 7 down
     * to 0.
     */
    private void
    prepareDissolve(final boolean reverse)
    {
        currentSlot = currentIndex;
        int[] rgb = new int[ScreenConfig.cellArea];
        int[] fadeRgb = new int[ScreenConfig.cellArea];

        // Reads the background area of the cell, cellSize wide and cellSizeY tall, with a scan
        // length of cellSize.
        background.getRGB(rgb, 0, ScreenConfig.cellSize, (int) drawX, (int) drawY, ScreenConfig.cellSize,
                          ScreenConfig.cellSizeY);
        for (int i = 0; i < 8; i++)
        {
            fadeImages[i].getRGB(fadeRgb, 0, ScreenConfig.cellSize, 0, 0, ScreenConfig.cellSize,
                                 ScreenConfig.cellSizeY);

            for (int j = 0; j < ScreenConfig.cellArea; j++)
            {
                // Alpha comes from the mask, colour from the background.
                fadeRgb[j] = fadeRgb[j] & 0xff000000 | rgb[j] & 0x00ffffff;
            }

            fadeImages[i] = null;
            fadeImages[i] = Image.createRGBImage(fadeRgb, ScreenConfig.cellSize,
                                                 ScreenConfig.cellSizeY, true);
        }

        if (reverse)
        {
            // The overlay ends when run steps the counter past index 0 to -1.
            overlay[0] = currentIndex;
            overlay[1] = 8; // start index
            overlay[2] = -1; // step
        } else
        {
            // The overlay ends when run steps the counter past index 7 to 8.
            overlay[0] = currentIndex;
            overlay[1] = -1; // start index
            overlay[2] = 1; // step
        }

        dirty = true;
        System.gc();
    }

    /**
     * While the photo is displayed, moves the particle target to another corner of the photo each
     * time ParticleSystem reports a collision, stepping the corners 0, 3, 2, 1 in turn. The
     * corners come from drawX and drawY plus the imageWidth and imageHeight captured at
     * phaseEnds[3].
     */
    private void
    orbitCorner()
    {
        if (ParticleSystem.collided)
        {
            targetX = (int) drawX;
            targetY = (int) drawY;
            if (corner == 0)
            {
                corner = 3;
            } else
            {
                corner--;
            }
            switch (corner)
            {
            case 0:
                break;
            case 1:
                targetX += imageWidth;
                break;
            case 2:
                // Case 2 falls through into case 3, so the bottom-right corner gets both the width
                // and the height added.
                targetX += imageWidth;
            case 3:
                targetY += imageHeight;
                break;
            default:
                break;
            }
            ParticleSystem.setCenter(targetX, targetY);
        }
    }

    /**
     * Once the particles report a collision, they step counterclockwise around the current cell's
     * outline, sitting orbitGap outside it.
     */
    private void
    moveToSlot()
    {
        // Same backward corner step as orbitCorner, but around the current grid cell.
        if (ParticleSystem.collided)
        {
            if (corner == 0)
            {
                corner = 3;
            } else
            {
                corner--;
            }
            // The cell outline is widened by orbitGap on every side. For cell 5 (row 1, column 2),
            // the top-left target is gridLeft + 2 * (cellSize + margin) - orbitGap across and
            // gridTop + (cellSize + margin) - orbitGap down.
            targetX = ScreenConfig.gridLeft
                      + (ScreenConfig.cellSize + ScreenConfig.margin)
                      * (currentIndex % 3)
                      - ScreenConfig.orbitGap;
            targetY = ScreenConfig.gridTop
                      + (ScreenConfig.cellSize + ScreenConfig.margin)
                      * (currentIndex / 3)
                      - ScreenConfig.orbitGap;

            if (corner == 0)
            {
                // top left, keep
            } else if (corner == 1)
            {
                // top right
                targetX += ScreenConfig.cellSize + 2 * ScreenConfig.orbitGap;
            } else if (corner == 2)
            {
                // bottom right
                targetX += ScreenConfig.cellSize + 2 * ScreenConfig.orbitGap;
                targetY += ScreenConfig.cellSize + 2 * ScreenConfig.orbitGap;
            } else if (corner == 3)
            {
                // bottom left
                targetY += ScreenConfig.cellSize + 2 * ScreenConfig.orbitGap;
            }
            ParticleSystem.setCenter(targetX, targetY);
        }
    }

    /**
     * Raises fadeLevel by one and rewrites the alpha of every pixel of the cell's large image,
     * keeping its colour. Alpha is 27 times the level, so level 4 gives 108, and level 8 is forced
     * to a fully opaque 255. The fade-in phase lasts longer than eight frames, and calls after
     * level 8 change nothing.
     */
    private void
    fadeIn()
    {
        if (fadeLevel < 8)
        {
            fadeLevel++;

            // The image is read back from the array, so each step starts from the previous step's
            // copy; only its colour bits are reused.
            final int h = thumbImages[currentIndex].getHeight();
            final int w = thumbImages[currentIndex].getWidth();
            final int[] rgb = new int[h * w];
            thumbImages[currentIndex].getRGB(rgb, 0, w, 0, 0, w, h);
            int alpha = 0x1b * fadeLevel << 24;
            if (fadeLevel == 8)
            {
                alpha = 0xff << 24;
            }
            for (int i = 0; i < rgb.length; i++)
            {
                rgb[i] = rgb[i] & 0x00ffffff | alpha;
            }
            thumbImages[currentIndex] = Image.createRGBImage(rgb, w, h, true);
        }

    }

    /**
     * Lowers fadeLevel by one with the same alpha rule as fadeIn; level 7 gives 189, and level 0
     * makes the image fully transparent.
     */
    private void
    fadeOut()
    {
        if (fadeLevel > 0)
        {
            fadeLevel--;
            final int h = thumbImages[currentIndex].getHeight();
            final int w = thumbImages[currentIndex].getWidth();
            final int[] rgb = new int[h * w];
            thumbImages[currentIndex].getRGB(rgb, 0, w, 0, 0, w, h);
            int alpha = 0x1b * fadeLevel << 24;
            if (fadeLevel == 0)
            {
                alpha = 0x00 << 24;
            }
            for (int i = 0; i < rgb.length; i++)
            {
                rgb[i] = rgb[i] & 0x00ffffff | alpha;
            }
            thumbImages[currentIndex] = Image.createRGBImage(rgb, w, h, true);
        }

        // On the last fade-out frame, drawX and drawY move from the centred photo back to the
        // cell's grid position, so the removal effects prepared at phaseEnds[6] read the right
        // background area.
        if (frameCounter == phaseEnds[5] - 1)
        {
            // Pre-calculated coordinates for the effects
            drawX = ScreenConfig.gridLeft
                    + (ScreenConfig.cellSize + ScreenConfig.margin)
                    * (currentIndex % 3);
            drawY = ScreenConfig.gridTop
                    + (ScreenConfig.cellSizeY + ScreenConfig.margin)
                    * (currentIndex / 3);
        }
    }

    /**
     * Loads the next photo into cell currentIndex, then starts the forward version of the effect
     * used to remove the old tile. An entry whose thumbnail cannot be read or reduced is removed,
     * and the next one is tried. When no entry is left, or opening a file throws, the cell keeps
     * its previous images. run calls it at phaseEnds[7].
     */
    private void
    showPhoto()
    {
        // Waits out scanPhotos. The loading flag is set under the same lock as that test, so
        // scanPhotos waits in turn and the path list is never rebuilt while an element is being
        // opened.
        synchronized (this)
        {
            while (scanning)
            {
                try
                {
                    this.wait(100);
                } catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
            loading = true;
        }
        if (photoPaths.size() > 0)
        {
            // Kept so the cell can be restored if loading fails.
            final Image oldImage = slideImages[currentIndex];
            final Image oldThumb = thumbImages[currentIndex];
            FileConnection f = null;
            try
            {
                slideImages[currentIndex] = null;
                // Loops until a tile is produced. Removing a bad entry leaves photoIndex on the
                // following path, or wraps it to 0 when the removed entry was the last.
                while (slideImages[currentIndex] == null)
                {
                    thumbImages[currentIndex] = slideImages[currentIndex] = null;
                    f = (FileConnection) Connector.open((String) photoPaths.elementAt(photoIndex));
                    thumbImages[currentIndex] = readThumbnail(f.openInputStream());
                    // The same 320-pixel test appears in the intro loading in run(). A thumbnail
                    // with either side of 320 is halved before the grid tile is made; an unreadable
                    // file has no thumbnail, and toThumbnail's null result marks it bad below.
                    if (thumbImages[currentIndex] != null
                        && (thumbImages[currentIndex].getWidth() == 320 || thumbImages[currentIndex].getHeight() == 320))
                    {
                        thumbImages[currentIndex] = PhotoSlideshow.halveImage(thumbImages[currentIndex]);
                    }
                    slideImages[currentIndex] = PhotoSlideshow.toThumbnail(thumbImages[currentIndex]);

                    if (slideImages[currentIndex] == null)
                    {
                        System.out.println("Bad picture: " + photoPaths.elementAt(photoIndex));
                        photoPaths.removeElementAt(photoIndex);
                        if (photoIndex == photoPaths.size())
                        {
                            if (photoIndex == 0)
                            {
                                // Thrown when removals empty the list; the catch below restores
                                // the cell's previous images.
                                throw new Exception("All pictures unreadable");
                            }
                            photoIndex = 0;
                        }
                    }
                }
                // Moves past the photo just loaded so that the next call takes the following one.
                photoIndex++;
                if (photoIndex == photoPaths.size())
                {
                    photoIndex = 0;
                }
            } catch (Exception e)
            {
                System.out.println(e.getMessage());
                slideImages[currentIndex] = oldImage;
                thumbImages[currentIndex] = oldThumb;
            } finally
            {
                try
                {
                    // The connection is closed on every path, and readThumbnail has already closed
                    // its stream.
                    if (f != null)
                    {
                        f.close();
                    }
                } catch (Exception e)
                {
                }
            }
        }
        // Cleared without notify; scanPhotos polls every 100 ms and sees the change.
        loading = false;

        // Ends the blank period started by the removal effect, so render draws the cell again.
        this.pendingEffect = false;
        // The effect chosen at phaseEnds[6] removed the old tile in reverse; the same effect now
        // reveals the new one.
        switch (effect)
        {
        case 0:
            prepareDissolve(false);
            break;
        case 1:
            prepareMotion(false);
            break;
        case 2:
            prepareCrossfade(false);
            break;
        case 3:
            prepareStrip(false);
            break;
        default:
            break;
        }
    }

    /**
     * Draws particles 1 onward with a sprite chosen by remaining life: above 4 uses sprite 0,
     * above 3 sprite 1, and so on down to above 0 for sprite 4; particles with no life left are
     * skipped. Particle 0 is drawn last with sprite 5 so it lies on top. Each sprite is placed 8
     * pixels up and left of its particle's position.
     */
    private void
    drawParticles(Graphics g)
    {

        for (int i = 1; i < ParticleSystem.particles.length; i++)
        {
            if (ParticleSystem.particles[i].life > 4.0)
            {
                g.drawImage(particleImages[0], (int) (ParticleSystem.particles[i].posX) - 8,
                            (int) (ParticleSystem.particles[i].posY) - 8, Graphics.TOP | Graphics.LEFT);
            } else if (ParticleSystem.particles[i].life > 3.0)
            {
                g.drawImage(particleImages[1], (int) (ParticleSystem.particles[i].posX) - 8,
                            (int) (ParticleSystem.particles[i].posY) - 8, Graphics.TOP | Graphics.LEFT);
            } else if (ParticleSystem.particles[i].life > 2.0)
            {
                g.drawImage(particleImages[2], (int) (ParticleSystem.particles[i].posX) - 8,
                            (int) (ParticleSystem.particles[i].posY) - 8, Graphics.TOP | Graphics.LEFT);
            } else if (ParticleSystem.particles[i].life > 1.0)
            {
                g.drawImage(particleImages[3], (int) (ParticleSystem.particles[i].posX) - 8,
                            (int) (ParticleSystem.particles[i].posY) - 8, Graphics.TOP | Graphics.LEFT);
            } else if (ParticleSystem.particles[i].life > 0.0)
            {
                g.drawImage(particleImages[4], (int) (ParticleSystem.particles[i].posX) - 8,
                            (int) (ParticleSystem.particles[i].posY) - 8, Graphics.TOP | Graphics.LEFT);
            }
        }
        g.drawImage(particleImages[5], (int) (ParticleSystem.particles[0].posX) - 8,
                    (int) (ParticleSystem.particles[0].posY) - 8, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws one frame into screenGraphics and flushes it: the background, the filled tiles with
     * any transition or dissolve overlay, then, after the intro, the dim layer, the particles and
     * the centred photo. run calls it once per frame.
     */
    private void
    render()
    {
        // At phaseEnds[1] the whole frame goes into the offscreen image instead of the canvas; the
        // canvas graphics is restored at the end of the same call.
        if (!intro && frameCounter == phaseEnds[1])
        {
            screenGraphics = offscreen.getGraphics();
        }

        // Redraw background before rendering: if we skip this necessary
        // operation, all the slides will create a piling effect drawing
        // one over another.
        screenGraphics.drawImage(background, 0, 0, 0);

        for (int i = 0; i < shownCount; i++)
        {
            // The cell stays empty between its removal and the next photo.
            if (!(i == currentIndex && pendingEffect))
            {
                // Dissolve is drawn through the plain tile path with its overlay, so it is
                // excluded here.
                if (i == currentSlot && dirty && effect != 0)
                {
                    switch (effect)
                    {
                    case 1:
                        // Motion
                        screenGraphics.drawImage(slideImages[i], (int) drawX + (int) motion[0],
                                                 (int) drawY + (int) motion[1], Graphics.TOP
                                                                                | Graphics.LEFT);
                        break;
                    case 2:
                        // Crossfade
                        transitionBuffer.getGraphics().drawImage(transitionImage, 0, 0, 0);
                        // Blends the translucent target into the buffer once more, then draws the
                        // buffer; the buffer keeps the result for the next frame.
                        screenGraphics.drawImage(transitionBuffer, (int) drawX, (int) drawY,
                                                 Graphics.TOP | Graphics.LEFT);
                        break;
                    case 3:
                        // Strip
                        final int rowsToPaint = stripProgress * (ScreenConfig.cellSizeY / stripSteps);
                        // rowsToPaint grows by cellSizeY / stripSteps per step; for a cellSizeY of
                        // 60 and 12 steps, step 3 paints 15 rows.
                        if (stripDirection == 1)
                        {
                            // Forward: the bottom rowsToPaint rows of the new tile are drawn in
                            // place.
                            screenGraphics.drawRegion(slideImages[i], 0, ScreenConfig.cellSizeY - rowsToPaint, ScreenConfig.cellSize,
                                                      rowsToPaint, 0, (int) drawX, (int) drawY + (ScreenConfig.cellSizeY - rowsToPaint),
                                                      0);

                            // With 60 rows at step 3, bar is 45, and row 44 of the tile is copied
                            // and repeated over rows 0 to 44, so the tile seems to unroll upward.
                            int bar = ScreenConfig.cellSizeY - rowsToPaint;
                            // Once every row is painted, the source row would be -1, so the copy
                            // is skipped.
                            if (bar != 0)
                            {
                                stripImage.getGraphics().drawRegion(slideImages[i], 0,
                                                                    ScreenConfig.cellSizeY - ((rowsToPaint + 1)), ScreenConfig.cellSize, 1, 0,
                                                                    0, 0, 0);
                            }
                            for (int ii = 0; ii < bar; ii++)
                            {
                                screenGraphics.drawImage(stripImage, (int) drawX, (int) drawY + ii, 0);
                            }
                        } else
                        {
                            // Reverse: only the top cellSizeY - rowsToPaint rows stay in place.
                            screenGraphics.drawRegion(slideImages[i], 0, 0, ScreenConfig.cellSize,
                                                      ScreenConfig.cellSizeY - rowsToPaint, 0, (int) drawX, (int) drawY, 0);

                            if (rowsToPaint < ScreenConfig.cellSizeY)
                            {
                                // The copied row is the last one still drawn, cellSizeY -
                                // rowsToPaint - 1, and it is smeared down over the rows already
                                // removed.
                                stripImage.getGraphics().drawRegion(slideImages[i], 0,
                                                                    ScreenConfig.cellSizeY - ((rowsToPaint + 1)), ScreenConfig.cellSize, 1, 0,
                                                                    0, 0, 0);
                            }
                            // Repeat the one-row strip over the uncovered rows
                            for (int ii = ScreenConfig.cellSizeY - rowsToPaint; ii < ScreenConfig.cellSizeY; ii++)
                            {
                                screenGraphics.drawImage(stripImage, (int) drawX, (int) drawY + ii, 0);
                            }
                        }
                        break;
                    default:
                        break;
                    }
                } else
                {
                    // Tile
                    screenGraphics.drawImage(slideImages[i], ScreenConfig.gridLeft
                                             + (ScreenConfig.cellSize + ScreenConfig.margin) * (i % 3),
                                             ScreenConfig.gridTop
                                             + (ScreenConfig.cellSize + ScreenConfig.margin) * (i / 3), 0);

                    // Draw any fading elements
                    if (overlay[0] == i)
                    {
                        // overlay[1] is the current mask index, kept between 0 and 7 by run.
                        screenGraphics.drawImage(fadeImages[overlay[1]], ScreenConfig.gridLeft
                                                 + (ScreenConfig.cellSize + ScreenConfig.margin) * (i % 3),
                                                 ScreenConfig.gridTop
                                                 + (ScreenConfig.cellSize + ScreenConfig.margin)
                                                 * (i / 3), 0);
                    }

                }
            }
        }

        if (!intro)
        {
            // With default timings the dim layer and the photo appear only in frames 71 to 189.
            if (frameCounter > phaseEnds[2] && frameCounter < phaseEnds[5])
            {
                // Firstly, dim the screen
                screenGraphics.drawImage(shadeImages[fadeLevel], 0, 0, 0);
                // Particles sit between the dim layer and the photo.
                drawParticles(screenGraphics);
                screenGraphics.drawImage(thumbImages[currentIndex], (int) drawX, (int) drawY,
                                         Graphics.TOP | Graphics.LEFT);
                // A black outline marks the photo while it is fully shown, frames 81 to 179 by
                // default.
                if (frameCounter > phaseEnds[3] && frameCounter < phaseEnds[4])
                {
                    screenGraphics.setColor(0, 0, 0);
                    screenGraphics.drawRect((int) drawX, (int) drawY,
                                            thumbImages[currentIndex].getWidth(),
                                            thumbImages[currentIndex].getHeight());
                }
            } else
            {
                drawParticles(screenGraphics);
            }

            if (frameCounter == phaseEnds[1])
            {
                // Restores canvas drawing after the offscreen frame.
                screenGraphics = this.getGraphics();
            }
        }
        // On the offscreen frame the canvas buffer is untouched, so the previous frame stays on
        // screen.
        flushGraphics();
    }

    /**
     * Rebuilds photoPaths from the photos folder and, unless emulating, from the camera folder,
     * hidden files included. Only names longer than four characters, with no slash and ending in
     * ".jpg" in any case, are kept, so subfolders (listed with a trailing slash) and names such as
     * "a.jpeg" are skipped. It runs at construction, on showNotify and on every root change, each
     * time on the calling thread.
     */
    private void
    scanPhotos()
    {
        synchronized (this)
        {
            while (loading)
            {
                try
                {
                    this.wait(100);
                } catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
            scanning = true;
        }
        FileConnection dir = null;
        FileConnection cameraDir = null;
        Enumeration e = null;
        // The list is cleared before any folder is opened, so a failure partway through leaves
        // only the entries found so far.
        photoPaths.removeAllElements();
        try
        {
            if (!noPhotoDir)
            {
                dir = (FileConnection) Connector.open(photoDirUrl);
                if (dir.exists())
                {
                    // Passing true includes hidden files in the listing.
                    e = dir.list("*", true);
                    while (e.hasMoreElements())
                    {
                        String filename = (String) e.nextElement();
                        String ext = null;
                        if (filename.length() > 4)
                        {
                            ext = filename.substring(filename.length() - 4);
                        }
                        if (filename.indexOf("/") == -1 && (ext != null)
                            && ext.equalsIgnoreCase(".jpg"))
                        {
                            photoPaths.addElement(photoDirUrl + filename);
                        }
                    }
                }
            }
            if (!emulate)
            {
                cameraDir = (FileConnection) Connector.open(cameraDirUrl);
                if (cameraDir.exists())
                {
                    e = cameraDir.list("*", true);
                    while (e.hasMoreElements())
                    {
                        String filename = (String) e.nextElement();
                        String ext = null;
                        if (filename.length() > 4)
                        {
                            ext = filename.substring(filename.length() - 4);
                        }
                        if (filename.indexOf("/") == -1 && (ext != null)
                            && ext.equalsIgnoreCase(".jpg"))
                        {
                            photoPaths.addElement(cameraDirUrl + filename);
                        }
                    }
                }
            }
        } catch (Exception ex)
        {
            ex.printStackTrace();
        } finally
        {
            try
            {
                if (dir != null)
                {
                    dir.close();
                }
            } catch (Exception ex)
            {
            }
            try
            {
                if (cameraDir != null)
                {
                    cameraDir.close();
                }
            } catch (Exception ex)
            {
            }
        }
        // Keeps the next load index inside a list that may have shrunk; an empty list gives 0.
        if (photoIndex >= photoPaths.size())
        {
            photoIndex = 0;
        }
        // Cleared without notify; the loaders poll every 100 ms and see the change.
        scanning = false;
        System.gc();
    }

    /**
     * Runs one frame per loop until stopped. Each frame waits while paused or while the flip is
     * closed, updates the particles, advances either the intro or the main timeline by
     * frameCounter, steps the dissolve overlay and the motion, renders, and then sleeps for
     * frameDelay ms. The intro fills one cell every cycleLength frames; after it, each cycle of
     * cycleFrames takes one cell from the particles' approach to its new tile.
     */
    public final void
    run()
    {
        while (!stopped)
        {
            synchronized (this)
            {
                // pause sets the flag; resume clears it and calls notify to end this wait.
                while (paused)
                {
                    try
                    {
                        this.wait();
                    } catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
                if (hasFlip)
                {
                    flipState = System.getProperty("com.sonyericsson.flipopen").charAt(0);
                    // While the flip is closed, the property is polled every 500 ms, since nothing
                    // notifies this wait.
                    while (flipState == '0')
                    {
                        try
                        {
                            this.wait(500);
                        } catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                        flipState = System.getProperty("com.sonyericsson.flipopen").charAt(0);
                    }
                }
            }

            // Particles move every frame, during the intro and the quiet phases too.
            ParticleSystem.update();
            if (intro)
            {
                // Fill the next cell of the grid
                if (frameCounter % cycleLength == 0)
                {
                    synchronized (this)
                    {
                        while (scanning)
                        {
                            try
                            {
                                this.wait(100);
                            } catch (Exception e)
                            {
                                e.printStackTrace();
                            }
                        }
                        loading = true;
                    }
                    FileConnection f = null;
                    try
                    {
                        // With no photos, every cell gets the placeholder.
                        if (photoPaths.size() == 0)
                        {
                            thumbImages[slot] = placeholder;
                            slideImages[slot] = placeholderThumb;
                        } else
                        {
                            slideImages[slot] = null;
                            // Loops past unreadable files in the same way as showPhoto.
                            while (slideImages[slot] == null)
                            {
                                thumbImages[slot] = slideImages[slot] = null;

                                f = (FileConnection) Connector.open((String) photoPaths.elementAt(photoIndex));
                                thumbImages[slot] = readThumbnail(f.openInputStream());

                                // Zoom out if the main picture size is too large.
                                if (thumbImages[slot] != null
                                    && (thumbImages[slot].getWidth() == 320 || thumbImages[slot].getHeight() == 320))
                                {
                                    thumbImages[slot] = PhotoSlideshow.halveImage(thumbImages[slot]);
                                }

                                slideImages[slot] = PhotoSlideshow.toThumbnail(thumbImages[slot]);
                                System.gc();

                                if (slideImages[slot] == null)
                                {
                                    System.out.println("Bad picture: "
                                                       + photoPaths.elementAt(photoIndex));
                                    photoPaths.removeElementAt(photoIndex);
                                    if (photoIndex == photoPaths.size())
                                    {
                                        if (photoIndex == 0)
                                        {
                                            // Revert to placeholder since the scan found no good photos
                                            thumbImages[slot] = placeholder;
                                            slideImages[slot] = placeholderThumb;
                                            // The placeholder tile is not null, so the loop ends
                                            // here.
                                            continue;
                                        }
                                        photoIndex = 0;
                                    }
                                }
                            }
                        }
                        // Starting from -1, slots 0 to 8 get effects 0, 1, 2, 3, 0, 1, 2, 3, 0
                        // (dissolve, motion, crossfade, strip).
                        effect++;
                        effect %= 4;
                        // No motion effect for the centre cell
                        while (slot == 4 && effect == 1)
                        {
                            effect++;
                        }

                        // Intro transitions are drawn at the cell being filled.
                        drawX = ScreenConfig.gridLeft
                                + (ScreenConfig.cellSize + ScreenConfig.margin) * (slot % 3);
                        drawY = ScreenConfig.gridTop
                                + (ScreenConfig.cellSizeY + ScreenConfig.margin) * (slot / 3);
                        currentIndex = slot;
                        currentSlot = currentIndex;
                        switch (effect)
                        {
                        case 0:
                            prepareDissolve(false);
                            break;
                        case 1:
                            prepareMotion(false);
                            break;
                        case 2:
                            prepareCrossfade(false);
                            break;
                        case 3:
                            currentSlot = slot;
                            prepareStrip(false);
                            break;
                        default:
                            break;
                        }

                        // shownCount grows together with slot, so render starts drawing this cell
                        // in the same frame its transition begins.
                        shownCount++;
                        slot++;
                        if (slot == 9)
                        {
                            slot = 0;
                        }
                        photoIndex++;
                        if (photoIndex >= photoPaths.size())
                        {
                            photoIndex = 0;
                        }
                        // After cell 8 the intro ends. frameCounter restarts at -cycleLength so
                        // that the last cell's transition can run before phase 0.
                        if (slot == 0)
                        {
                            intro = false;
                            frameCounter = -cycleLength;
                            currentIndex = 4;
                            // The first featured cell is never the centre; the loop draws again
                            // until the index is not 4.
                            while (currentIndex == 4)
                            {
                                currentIndex = Math.abs(random.nextInt()) % 9;
                            }
                        }
                    } catch (Exception e)
                    {
                        // A failure leaves slot, shownCount and effect unchanged, so the same cell
                        // is tried again at the next cycleLength boundary.
                        System.out.println(e.getMessage());
                    } finally
                    {
                        try
                        {
                            if (f != null)
                            {
                                f.close();
                            }
                        } catch (Exception e)
                        {
                        }
                    }
                    // Cleared only after the finally block has closed the connection.
                    loading = false;
                } else if (frameCounter % cycleLength != cycleLength - 1 || effect != 2)
                {
                    // Between loads only the strip needs stepping here; dissolve and motion
                    // advance through run's overlay and motion updates, and crossfade through
                    // render's blending.
                    switch (effect)
                    {
                    case 0:
                        break;
                    case 1:
                        break;
                    case 2:
                        break;
                    case 3:
                        // Strip
                        if (stripProgress < fadeSteps)
                        {
                            stripProgress++;
                        } else
                        {
                            // Strip finished; the plain tile takes over.
                            dirty = false;
                        }
                        break;
                    default:
                        break;
                    }
                } else
                {
                    // Crossfade stops on the last frame of the cell's slot, when frameCounter %
                    // cycleLength equals cycleLength - 1, leaving the plain tile.
                    dirty = false;
                }
                System.gc();
            } else if (frameCounter == 0)
            {
                // On frame 0 of each cycle, the particle target moves one corner forward around
                // the newly chosen cell.
                corner++;
                corner %= 4;
                targetX = ScreenConfig.gridLeft
                          + (ScreenConfig.cellSize + ScreenConfig.margin)
                          * (currentIndex % 3)
                          - ScreenConfig.orbitGap;
                targetY = ScreenConfig.gridTop
                          + (ScreenConfig.cellSize + ScreenConfig.margin)
                          * (currentIndex / 3)
                          - ScreenConfig.orbitGap;

                if (corner == 0)
                {
                    // top left, keep
                } else if (corner == 1)
                {
                    // top right
                    targetX += ScreenConfig.cellSize + 2 * ScreenConfig.orbitGap;
                } else if (corner == 2)
                {
                    // bottom right
                    targetX += ScreenConfig.cellSize + 2 * ScreenConfig.orbitGap;
                    targetY += ScreenConfig.cellSize + 2 * ScreenConfig.orbitGap;
                } else if (corner == 3)
                {
                    // bottom left
                    targetY += ScreenConfig.cellSize + 2 * ScreenConfig.orbitGap;
                }
                ParticleSystem.setCenter(targetX, targetY);
            } else if (frameCounter < phaseEnds[2] - 1)
            {
                // Waiting
                moveToSlot();
            } else if (frameCounter == phaseEnds[2] - 1)
            {
                // At phaseEnds[2] - 1 (frame 69 by default) the photo is centred: drawX =
                // (screenWidth - w) / 2, so a 160-wide photo on a 240-wide screen sits at x 40.
                moveToSlot();
                // Position the photo for display
                final int h = thumbImages[currentIndex].getHeight();
                final int w = thumbImages[currentIndex].getWidth();
                drawX = (screenWidth - w) / 2;
                drawY = (screenHeight - h) / 2;
            } else if (frameCounter < phaseEnds[3])
            {
                // Waiting
                moveToSlot();
                // Fading in the photo
                fadeIn();
            } else if (frameCounter == phaseEnds[3])
            {
                // Pick the corner of the photo the particles start from
                moveToSlot();

                // At phaseEnds[3] the particles leave the cell for a starting corner on the photo:
                // first the corner of the head particle's screen quadrant, then one corner back
                // when either heading component is negative, otherwise one corner forward.
                final int h = thumbImages[currentIndex].getHeight();
                final int w = thumbImages[currentIndex].getWidth();

                targetX = (int) drawX;
                targetY = (int) drawY; // top left
                imageWidth = w;
                imageHeight = h;

                if (ParticleSystem.headPosition.x < screenWidth / 2)
                {
                    if (ParticleSystem.headPosition.y < screenHeight / 2)
                    {
                        corner = 0;
                    } else
                    {
                        corner = 3;
                    }
                } else
                {
                    if (ParticleSystem.headPosition.y < screenHeight / 2)
                    {
                        corner = 1;
                    } else
                    {
                        corner = 2;
                    }
                }

                if (ParticleSystem.heading.y < 0 || ParticleSystem.heading.x < 0)
                {
                    if (corner == 0)
                    {
                        corner = 3;
                    } else
                    {
                        corner--;
                    }
                    autoStep = false;
                } else
                {
                    corner++;
                    corner %= 4;
                }

                switch (corner)
                {
                case 0:
                    break;
                case 1:
                    targetX += imageWidth;
                    break;
                case 2:
                    targetX += imageWidth;
                // Case 2 falls through, as in orbitCorner, adding both width and height.
                case 3:
                    targetY += imageHeight;
                    break;
                default:
                    break;
                }
                // From here orbitCorner walks the particles around the photo's corners.
                ParticleSystem.setCenter(targetX, targetY);
            } else if (frameCounter < phaseEnds[4])
            {
                // displaying photo
                orbitCorner();
            } else if (frameCounter < phaseEnds[5])
            {
                // The orbit continues during the fade-out.
                orbitCorner();
                // Fading out the photo
                fadeOut();
            } else if (frameCounter == phaseEnds[5])
            {
                // just after the photo faded out
            } else if (frameCounter < phaseEnds[6])
            {
                moveToSlot();
            } else if (frameCounter == phaseEnds[6])
            {
                moveToSlot();
                // A random effect removes the old tile. The centre cell draws again until the
                // effect is not motion, because its offsets and velocities would all be zero.
                effect = Math.abs(random.nextInt()) % 4;
                // No motion effect for the centre cell
                while (currentIndex == 4 && effect == 1)
                {
                    effect = Math.abs(random.nextInt()) % 4;
                }
                switch (effect)
                {
                case 0:
                    prepareDissolve(true);
                    break;
                case 1:
                    prepareMotion(true);
                    break;
                case 2:
                    prepareCrossfade(true);
                    break;
                case 3:
                    prepareStrip(true);
                    break;
                default:
                    break;
                }
            } else if (frameCounter < phaseEnds[7])
            {
                moveToSlot();
                switch (effect)
                {
                case 0:
                    // Dissolve: once mask 0, the last one in reverse order, has been drawn, the
                    // cell is blanked.
                    if (overlay[1] == 0)
                    {
                        this.pendingEffect = true;
                    }
                    break;
                case 1:
                    break;
                case 2:
                    // Crossfade: the cell is blanked on the frame before phaseEnds[7].
                    if (frameCounter == phaseEnds[7] - 1)
                    {
                        this.pendingEffect = true;
                    }
                    break;
                case 3:
                    // Strip: counts up to stripSteps, then blanks the cell.
                    if (stripProgress < stripSteps)
                    {
                        stripProgress++;
                    } else
                    {
                        this.pendingEffect = true;
                    }
                    break;
                default:
                    break;
                }
            } else if (frameCounter == phaseEnds[7])
            {
                // Set up the next photo now that the old one is completely gone.
                this.showPhoto();
            } else if (frameCounter < phaseEnds[8])
            {
                // Proportionally showing the replacement strip of the new photo
                moveToSlot();
                switch (effect)
                {
                case 0:
                    break;
                case 1:
                    // Waiting period
                    break;
                case 2:
                    break;
                case 3:
                    // Forward strip reveal of the new tile.
                    if (stripProgress < stripSteps)
                    {
                        stripProgress++;
                    } else
                    {
                        dirty = false;
                    }
                    break;
                default:
                    break;
                }
            } else
            {
                // At phaseEnds[8] the transition ends and another cell is picked; the loop
                // prevents the same cell from being featured twice in a row.
                dirty = false;
                // Pick another random cell
                final int t = currentIndex;
                while (currentIndex == t)
                {
                    currentIndex = Math.abs(random.nextInt()) % 9;
                }
            }
            if (!intro)
            {
                // Frames -cycleLength to -1 after the intro finish the last intro cell's strip;
                // the other effects advance on their own.
                if (frameCounter < 0)
                {
                    // Proportionally revealing the new strip of the effect
                    switch (effect)
                    {
                    case 0:
                        break;
                    case 1:
                        // Waiting period
                        break;
                    case 2:
                        break;
                    case 3:
                        if (stripProgress < stripSteps)
                        {
                            stripProgress++;
                        } else
                        {
                            dirty = false;
                        }
                        break;
                    default:
                        break;
                    }
                } else if (frameCounter == 0)
                {
                    // At frame 0 any leftover intro transition is ended.
                    dirty = false;
                }
            }
            frameCounter++;
            // The tint is checked once per cycle, every 235 frames by default.
            if (frameCounter == cycleFrames)
            {
                frameCounter = 0;
                updateTint();
            }

            if (overlay[0] != -1)
            // display index of the photo which is fading out
            {
                // The counter moves one mask per frame, and the overlay ends when it steps past
                // either end, so index 8 and -1 are never drawn.
                overlay[1] += overlay[2];
                if (overlay[1] == 8 || overlay[1] == -1)
                {
                    overlay[0] = -1;
                }
            }

            // Only motion uses the offsets; they keep accumulating until the next prepareMotion
            // resets them.
            if (effect == 1)
            {
                motion[0] += motion[2];
                motion[1] += motion[3];
            }
            System.gc();
            render();
            if (frameDelay > 0)
            {
                try
                {
                    Thread.sleep(frameDelay);
                } catch (Exception e)
                {
                }
            }
        }
        // Lets start create a new thread after the loop ends.
        thread = null;
    }

    /**
     * Reloads the base background and multiplies each colour channel by the band's tint out of
     * 255, but only when the band differs from the last one; the reload means tints never
     * compound. A failure leaves the previous background in place.
     */
    private void
    updateTint()
    {
        now.setTime(System.currentTimeMillis());
        calendar.setTime(now);
        // Example: hour 9 gives (9 + 2) % 24 / 6 = 1, and hour 23 gives 1 / 6 = 0.
        final int hour = calendar.get(Calendar.HOUR_OF_DAY);
        // Six-hour bands starting at 22, 04, 10 and 16 o'clock
        int i = (hour + 2) % 24 / 6;
        if (colorTest)
        {
            // Test mode advances one band per call, so each timeline cycle shows the next tint.
            i = (timeBand + 1) % 4;
        }
        if (i != timeBand)
        {
            timeBand = i;
            // Don't recreate another graphics if the timeBand hasn't changed
            // Tint the background
            try
            {
                if (screenWidth == 240)
                {
                    background = Image.createImage("/240x320/BG_Base.gif");
                } else if (screenWidth == 176)
                {
                    background = Image.createImage("/176x220/BG_Base.gif");
                }
                final int[] rgb = new int[background.getHeight() * background.getWidth()];
                background.getRGB(rgb, 0, background.getWidth(), 0, 0, background.getWidth(),
                                  background.getHeight());
                for (int j = 0; j < rgb.length; j++)
                {
                    // Red uses long arithmetic because 0xff0000 * 0xee exceeds the int range,
                    // while the green and blue products fit. Example: red 0x80 with tint 0xee
                    // gives 0x80 * 238 / 255 = 119, or 0x77, once the mask drops the bits that
                    // spill below the red byte.
                    rgb[j] = 0xff0000 & (int) ((long) (rgb[j] & 0xff0000) * tints[timeBand][0] / 255)
                             | 0xff00 & (rgb[j] & 0xff00) * tints[timeBand][1] / 255
                             | 0xff & (rgb[j] & 0x0000ff) * tints[timeBand][2] / 255;
                }
                // processAlpha is false, so the background is opaque.
                background = Image.createRGBImage(rgb, background.getWidth(), background.getHeight(), false);
            } catch (Exception e)
            {
            }
        }
    }

    /**
     * Pulls the small JPEG embedded in a photo's EXIF header instead of decoding the full picture.
     * Only the first read into a 30000-byte buffer is examined, so the embedded image must lie
     * inside that span. It returns null when the file does not start with a JPEG start marker or
     * when any read or decode throws. It applies the EXIF orientation as a rotation, and closes
     * the stream.
     */
    private static Image
    readThumbnail(final InputStream is)
    {
        final byte buffer[] = new byte[30000];
        // The search for the embedded image starts after the file's own start marker at bytes 0
        // and 1.
        int start = 2;
        boolean msb = false;
        try
        {
            // A single read; it may fill less than the buffer, and unfilled bytes stay 0.
            is.read(buffer);

            // The parser expects the EXIF block straight after the start marker, which puts the
            // TIFF header at byte 12; 0x4d there is the big-endian "MM" mark, and anything else is
            // read as little-endian.
            if (buffer[12] == 0x4d)
            {
                msb = true;
            }

            // The first directory is expected 8 bytes into the TIFF header, so its entry count is
            // the 16-bit value at bytes 20 and 21, in the file's byte order.
            int tags = 0;
            if (msb)
            {
                final int high = buffer[20] < 0 ? 256 + buffer[20] : buffer[20];
                tags = (high << 8) + (buffer[21] < 0 ? 256 + buffer[21] : buffer[21]);
            } else
            {
                final int high = buffer[21] < 0 ? 256 + buffer[21] : buffer[21];
                tags = (high << 8) + (buffer[20] < 0 ? 256 + buffer[20] : buffer[20]);
            }
            System.out.println("tags: " + tags);

            int orientation = 1;
            // Directory entries are 12 bytes long and start at byte 22, hence 10 plus 12 before
            // the first test.
            int tagOffset = 10;
            for (int i = 0; i < tags; i++)
            {
                tagOffset += 12;
                if (msb)
                {
                    // Tag 0x0112 is the EXIF orientation. Its 16-bit value sits 8 bytes into the
                    // entry, so the low byte is at +9 in big-endian files and at +8 in
                    // little-endian ones.
                    if (buffer[tagOffset + 1] == (byte) 0x12 && buffer[tagOffset] == (byte) 0x1)
                    {
                        orientation = buffer[tagOffset + 9];
                        break;
                    }
                } else
                {
                    if (buffer[tagOffset] == (byte) 0x12 && buffer[tagOffset + 1] == (byte) 0x1)
                    {
                        orientation = buffer[tagOffset + 8];
                        break;
                    }
                }
            }

            System.out.println("Finding thumbnail");
            if (buffer[0] == (byte) 0xff && buffer[1] == (byte) 0xd8)
            {
                // Run forwards to find the embedded thumbnail
                while (true)
                {
                    // The first later FF D8 pair is taken as the embedded JPEG's start marker, and
                    // start is moved back onto the FF byte.
                    if (buffer[start] == (byte) 0xff)
                    {
                        start++;
                        if (buffer[start] == (byte) 0xd8)
                        {
                            start--;
                            // This is the thumbnail tag
                            break;
                        }
                    } else
                    {
                        start++;
                    }
                }
                System.out.println("Start: " + start);
                // Now run to the end
                int end = start + 2;
                System.out.println("Finding end tag");
                // If no FF D9 end marker lies inside the buffer, indexing past its end throws, and
                // the method returns null.
                while (true)
                {
                    if (buffer[end] == (byte) 0xff)
                    {
                        end++;
                        if (buffer[end] == (byte) 0xd9)
                        {
                            // This is the end of thumbnail tag
                            break;
                        }
                    } else
                    {
                        end++;
                    }
                }
                // Steps past the D9 byte, so the slice includes the whole end marker.
                end++;
                System.out.println("End: " + end);
                // Decodes only the slice from start, end - start bytes long.
                Image jfif = Image.createImage(buffer, start, end - start);
                // Orientations 3, 6 and 8 map to 180, 90 and 270 degree Sprite rotations; any
                // other value keeps the image as decoded.
                switch (orientation)
                {
                case 3:
                    jfif = Image.createImage(jfif, 0, 0, jfif.getWidth(), jfif.getHeight(), Sprite.TRANS_ROT180);
                    break;
                case 6:
                    jfif = Image.createImage(jfif, 0, 0, jfif.getWidth(), jfif.getHeight(), Sprite.TRANS_ROT90);
                    break;
                case 8:
                    jfif = Image.createImage(jfif, 0, 0, jfif.getWidth(), jfif.getHeight(), Sprite.TRANS_ROT270);
                    break;
                default:
                    break;
                }
                return jfif;
            }
        } catch (Exception e)
        {
            System.out.println("Error reading thumbnail.");
            e.printStackTrace();
        } finally
        {
            try
            {
                is.close();
            } catch (Exception e)
            {
            }
        }
        return null;
    }

    /**
     * Averages each 2 x 2 block into one opaque pixel, halving both sides and returning null for
     * null. The output sizes round down, so an odd last row or column is dropped: a 321 x 240
     * image gives 160 x 120. Results are written into the same array from the front, and each
     * output index is never above the first index its block reads, so no pixel is overwritten
     * before it is read.
     */
    private static Image
    halveImage(Image srcImage)
    {
        if (srcImage == null)
        {
            return null;
        }
        final int h = srcImage.getHeight();
        final int w = srcImage.getWidth();
        final int[] rgb = new int[h * w];
        srcImage.getRGB(rgb, 0, w, 0, 0, w, h);
        final int outputWidth = w >> 1;
        final int outputHeight = h >> 1;

        int r = 0, g = 0, b = 0, k = 0;
        int n = 0;
        for (int i = 0; i < outputHeight; i++)
        {
            for (int j = 0; j < outputWidth; j++)
            {
                r = g = b = 0;
                for (int y = 0; y < 2; y++)
                {
                    n = ((i << 1) + y) * w + (j << 1);
                    if (i * 2 + y >= h)
                    {
                        // Stick with the last available row
                        n = (h - 1) * w + (j << 1);
                    }
                    for (int x = 0; x < 2; x++)
                    {
                        r += rgb[n + x] & 0xff0000;
                        g += rgb[n + x] & 0x00ff00;
                        b += rgb[n + x] & 0x0000ff;
                    }
                }
                // Each channel sum is divided by 4 and masked back to its own byte, dropping bits
                // the division pushes below it.
                rgb[k] = ((r / 4) & 0xff0000) | ((g / 4) & 0x00ff00) | (b / 4);
                k++;
            }
        }
        return Image.createRGBImage(rgb, outputWidth, outputHeight, false);
    }

    /**
     * Averages stepSize x stepSize blocks into single opaque pixels, then keeps the centre square,
     * whose side is the smaller reduced dimension; returns null for null. As in halveImage,
     * results go into the same array from the front, ahead of the pixels still to be read.
     */
    private static Image
    toThumbnail(Image srcImage)
    {
        if (srcImage == null)
        {
            return null;
        }
        final int h = srcImage.getHeight();
        final int w = srcImage.getWidth();
        final int[] rgb = new int[h * w + ScreenConfig.stepSize];
        srcImage.getRGB(rgb, 0, w, 0, 0, w, h);
        // The width rounds up while the height rounds down. With stepSize 2, a 161 x 121 image
        // gives 81 x 60 blocks before cropping. A row's last block then reads on into the next
        // row, and the bottom row's into the stepSize spare entries at the end of the array.
        int outputWidth = w / ScreenConfig.stepSize;
        if (w % ScreenConfig.stepSize != 0)
        {
            outputWidth++;
        }
        final int outputHeight = h / ScreenConfig.stepSize;

        int r = 0, g = 0, b = 0, k = 0;
        int n = 0;
        for (int i = 0; i < outputHeight; i++)
        {
            for (int j = 0; j < outputWidth; j++)
            {
                r = g = b = 0;
                for (int y = 0; y < ScreenConfig.stepSize; y++)
                {
                    n = (i * ScreenConfig.stepSize + y) * w + j * ScreenConfig.stepSize;
                    // Rows past the bottom edge reuse the offset formula with h - 1 in place of
                    // the pixel row.
                    if (i * ScreenConfig.stepSize + y >= h)
                    {
                        // Stick with the last available row
                        n = (h - 1) * w + j * ScreenConfig.stepSize;
                    }
                    for (int x = 0; x < ScreenConfig.stepSize; x++)
                    {
                        r += rgb[n + x] & 0xff0000;
                        g += rgb[n + x] & 0x00ff00;
                        b += rgb[n + x] & 0x0000ff;
                    }
                }
                // Each channel sum is divided by stepSize squared, the number of pixels in a
                // block, and masked back to its own byte.
                rgb[k] = ((r / (ScreenConfig.stepSize * ScreenConfig.stepSize)) & 0xff0000) | ((g / (ScreenConfig.stepSize * ScreenConfig.stepSize)) & 0x00ff00) | (b / (ScreenConfig.stepSize * ScreenConfig.stepSize));
                k++;
            }
        }
        // Portrait: skips (outputHeight - outputWidth) / 2 rows and keeps the next outputWidth
        // rows; copying forward is fine because the source index is never below the target.
        if (outputHeight > outputWidth)
        {
            int verticalStart = ((outputHeight - outputWidth) / 2) * outputWidth;
            int size = outputWidth * outputWidth;
            for (int j = 0; j < size; j++)
            {
                // Needs to be moved
                rgb[j] = rgb[j + verticalStart];
            }
            return Image.createRGBImage(rgb, outputWidth, outputWidth, false);
        } else
        {
            // Landscape: drops n columns on each side. With a stepSize of 2, a 160 x 120 image
            // gives 80 x 60 blocks, n = 10 and k = 20, so output row r, column c reads r * 80 + c
            // + 10, the middle 60 columns.
            n = (outputWidth - outputHeight) / 2;
            // Horizontal displacement
            k = n << 1;
            final int size = outputHeight * outputHeight;
            for (int j = 0; j < size; j++)
            {
                // Needs to be moved
                rgb[j] = rgb[j + n + (j / outputHeight) * k];
            }
            return Image.createRGBImage(rgb, outputHeight, outputHeight, false);
        }
    }

    /**
     * The first call starts the animation thread after rechecking the platform locale. If the
     * locale changed since construction, the exit command is replaced and the placeholder
     * reloaded, and when there are no photos, any cell still holding the old placeholder (compared
     * by reference) gets the new one. Later calls only resume a paused loop.
     */
    public final void
    start()
    {
        if (thread == null)
        {
            thread = new Thread(this);

            int oldLocaleIndex = localeIndex;
            selectLocale();
            if (oldLocaleIndex != localeIndex)
            {
                removeCommand(exitCommand);
                exitCommand = null;
                exitCommand = new Command(localeLabels[localeIndex], Command.EXIT, 3);
                addCommand(exitCommand);
                try
                {
                    Image oldNoThumb = placeholder;
                    Image oldNoThumbThumb = placeholderThumb;
                    placeholder = Image.createImage("/nothumb-" + localeCodes[localeIndex] + ".gif");
                    placeholderThumb = PhotoSlideshow.toThumbnail(placeholder);
                    if (photoPaths.size() == 0)
                    {
                        for (int j = 0; j < 9; j++)
                        {
                            if (thumbImages[j] == oldNoThumb)
                            {
                                thumbImages[j] = placeholder;
                            }
                            if (slideImages[j] == oldNoThumbThumb)
                            {
                                slideImages[j] = placeholderThumb;
                            }
                        }
                    }
                } catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
            // Starts run on its own thread.
            thread.start();

        } else
        {
            if (paused)
            {
                resume();
            }
        }
    }

    /**
     * Rescans each time the canvas becomes visible, so files added meanwhile are picked up; this
     * runs on the calling thread and may wait for a photo load to finish.
     */
    protected final void
    showNotify()
    {
        wallpaper.refresh();
        scanPhotos();
    }

    /**
     * Hiding the canvas is forwarded to the wallpaper's pauseApp.
     */
    protected final void
    hideNotify()
    {
        wallpaper.pauseApp();
    }

    /**
     * run blocks at the top of its next frame.
     */
    public final synchronized void
    pause()
    {
        paused = true;
    }

    /**
     * Repeats start's locale refresh, then clears paused and notifies run's wait; the method is
     * synchronized because notify needs the lock. flushGraphics shows the current buffer at once.
     */
    private synchronized void
    resume()
    {
        int oldLocaleIndex = localeIndex;
        selectLocale();
        if (oldLocaleIndex != localeIndex)
        {
            removeCommand(exitCommand);
            exitCommand = null;
            exitCommand = new Command(localeLabels[localeIndex], Command.EXIT, 3);
            addCommand(exitCommand);
            try
            {
                Image oldNoThumb = placeholder;
                Image oldNoThumbThumb = placeholderThumb;
                placeholder = Image.createImage("/nothumb-" + localeCodes[localeIndex] + ".gif");
                placeholderThumb = PhotoSlideshow.toThumbnail(placeholder);
                if (photoPaths.size() == 0)
                {
                    for (int j = 0; j < 9; j++)
                    {
                        if (thumbImages[j] == oldNoThumb)
                        {
                            thumbImages[j] = placeholder;
                        }
                        if (slideImages[j] == oldNoThumbThumb)
                        {
                            slideImages[j] = placeholderThumb;
                        }
                    }
                }
            } catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        paused = false;
        this.notify();
        flushGraphics();
    }

    /**
     * run exits after the frame in progress.
     */
    public final void
    stop()
    {
        stopped = true;
    }

    /**
     * Rescans on any root change; the state and root name are not used.
     */
    public final void
    rootChanged(final int state, final String rootName)
    {
        System.out.println("root changed, resetting");
        scanPhotos();
    }

    /**
     * Only the exit command has an action.
     */
    public final void
    commandAction(final Command c, final Displayable d)
    {
        if (c == exitCommand)
        {
            wallpaper.quit();
        }
    }

    /**
     * Counts localefile1, localefile2, ... up to the first missing number, so a gap ends the list.
     * For example, localefile1 en-UK and localefile2 de-DE give codes [en-UK, de-DE] and labels
     * [Exit, Beenden]; with none defined both arrays are empty.
     */
    private void
    loadLocales()
    {
        boolean notFound = false;
        int localeCount = 0;
        while (!notFound)
        {
            if (this.wallpaper.getAppProperty("localefile" + (localeCount + 1)) == null)
            {
                notFound = true;
            } else
            {
                localeCount++;
            }
        }
        localeCodes = new String[localeCount];
        localeLabels = new String[localeCount];
        for (int i = 0; i < localeCount; i++)
        {
            localeCodes[i] = this.wallpaper.getAppProperty("localefile" + (i + 1));
            for (int j = 0; j < knownLocales.length; j++)
            {
                if (localeCodes[i].equals(knownLocales[j]))
                {
                    localeLabels[i] = knownLocaleLabels[j];
                    break;
                }
            }
        }
    }

    /**
     * Two passes. The first looks for an exact match, or a platform locale equal to a code's first
     * two characters ("de" picks "de-DE"); the second compares language prefixes only ("de-AT"
     * also picks "de-DE"). With no match the index is 0. Every code and the platform locale need
     * at least two characters for substring(0, 2).
     */
    private void
    selectLocale()
    {
        locale = System.getProperty("microedition.locale");
        for (int i = 0; i < localeCodes.length; i++)
        {
            if (locale.equals(localeCodes[i]) || locale.equals(localeCodes[i].substring(0, 2)))
            {
                localeIndex = i;
                return;
            }
        }
        for (int i = 0; i < localeCodes.length; i++)
        {
            if (locale.substring(0, 2).equals(localeCodes[i].substring(0, 2)))
            {
                localeIndex = i;
                return;
            }
        }
        System.out.println("Platform locale " + locale
                           + " not found in application defined locale list, will use English for labels");
        localeIndex = 0;
    }
}
