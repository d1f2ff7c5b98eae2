/*
 * A MIDlet that builds one PhotoSlideshow canvas on the first startApp, shows it, and forwards
 * pause, destroy and refresh to that canvas.
 */
package com.sonyericsson.slideshowwallpaper;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class SlideShowWallpaper extends MIDlet {

    private PhotoSlideshow canvas = null;
    private Display display;
    private boolean started;

    public SlideShowWallpaper() {
        started = false;
    }

    protected final void refresh() {
        if(canvas != null) {
            canvas.start();
        }
    }
    
    protected void destroyApp(boolean unconditional) {
        if(canvas != null) {
            canvas.stop();
        }
    }

    protected void pauseApp() {
        if(canvas != null) {
            canvas.pause();
        }
    }

    protected void startApp() {
        // startApp runs again when a paused MIDlet resumes, so this flag keeps the existing
        // canvas.
        if (!started) {
            canvas = new PhotoSlideshow(this);
            display = Display.getDisplay(this);
            display.setCurrent(canvas);
            started = true;
        }
    }

    public final void quit() {        
        // notifyDestroyed does not call destroyApp, so the canvas is stopped here first.
        destroyApp(true);
        notifyDestroyed();
    }
}
