/*
 * A mutable 2D float vector; add and normalize change the receiver in place.
 */
package com.sonyericsson.slideshowwallpaper;

public final class Vector2 {
    public float x;
    public float y;

    public final void add(Vector2 v) {
        x += v.x;
        y += v.y;
    }
    
    final void normalize() {
        float length;
        // Axis-aligned vectors snap to ±1 without sqrt, e.g. (0,-3) becomes (0,-1); a zero vector
        // stays zero.
        if (x == 0) {
            if (y < 0) y = -1;
            else if (y > 0) y = 1;
        } else if (y == 0) {
            if (x < 0) x = -1;
            else if (x > 0) x = 1;
        } else {
            length = (float)Math.sqrt(x * x + y * y);
            if (length != 0) {
                x /= length;
                y /= length;
            }
        }
    }
}
