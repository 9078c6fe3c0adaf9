// Stand-in for the Nokia UI API's DirectGraphics, which no package registry serves: only the call
// TileSprite makes, drawing ARGB 4444 pixels onto the MIDP Graphics it wraps.
package com.nokia.mid.ui;

public interface DirectGraphics {
    int FLIP_HORIZONTAL = 8192;
    int FLIP_VERTICAL = 16384;
    int TYPE_USHORT_4444_ARGB = 4444;

    /**
     * Nokia's interface declares more methods.
     */
    void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength,
                    int x, int y, int width, int height, int manipulation, int format);
}
