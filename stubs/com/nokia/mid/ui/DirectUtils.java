// Stand-in for the Nokia UI API's DirectUtils, which no package registry serves: hands out a
// DirectGraphics that draws through the given MIDP Graphics with drawRGB.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectUtils {
    public static DirectGraphics getDirectGraphics(final Graphics g) {
        return new DirectGraphics() {
            public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength,
                                   int x, int y, int width, int height, int manipulation, int format) {
                // Ignores format, decoding every pixel as ARGB 4444; Nokia's decodes by the given
                // format.
                int[] argb = new int[width * height];
                for (int row = 0; row < height; row++) {
                    int srcRow = (manipulation & FLIP_VERTICAL) != 0 ? height - 1 - row : row;
                    for (int col = 0; col < width; col++) {
                        int srcCol = (manipulation & FLIP_HORIZONTAL) != 0 ? width - 1 - col : col;
                        int p = pixels[offset + srcRow * scanlength + srcCol];
                        // Each 4-bit channel n widens to n * 17, so 0xF becomes 0xFF.
                        int c = ((p & 0xF000) << 12) | ((p & 0xF00) << 8) | ((p & 0xF0) << 4) | (p & 0xF);
                        c *= 17;
                        argb[row * width + col] = transparency ? c : c | 0xFF000000;
                    }
                }
                g.drawRGB(argb, 0, width, x, y, width, height, transparency);
            }
        };
    }
}
