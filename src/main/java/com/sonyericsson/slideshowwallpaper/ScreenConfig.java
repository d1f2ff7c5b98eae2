/*
 * Holds layout and particle-motion settings as mutable statics with defaults, and configure
 * adjusts them for 240- and 176-pixel-wide screens. Other widths keep the defaults. Repeated
 * configure calls on a 240x320 screen add 23 to gridTop each time, while the 176 branch resets
 * gridTop first.
 */
package com.sonyericsson.slideshowwallpaper;

/**
 * Adjust static variables to tailor for specific device characteristics.
 */
public final class ScreenConfig {
    public static int stepSize = 2;
    public static int gridLeft = 15;
    public static int gridTop = 25;
    public static int cellSize = 60;

    public static int cellSizeY = 60;

    public static int margin = 15;

    /**
     * This is evaluated once at class load from the default cellSize, giving 3600.
     */
    public static int cellArea = cellSize * cellSize;
    public static int orbitGap = 8;
    public static int radius = 6;
    public static int speed = 4;
    public static int count = 15;
    public static int spread = 6;
    
    public static void configure(int width, int height){
       if (width == 240) {
          if (height == 320) { gridTop += 23; }
      } else if (width == 176) {
            stepSize = 3;
            gridLeft = 14;
            gridTop = 14;
            cellSize = 40;
            cellSizeY = 40;
            margin = 15;
            // cellArea is derived from cellSize, so it must be recomputed whenever cellSize
            // changes.
            cellArea = cellSize * cellSize;
            orbitGap = 8;
            radius = 5;
            speed = 4;
            count = 15;
            spread = 5;
            if (height == 220) { gridTop += 22; }
        }        
    }
}
