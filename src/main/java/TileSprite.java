import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;

public final class TileSprite {
    public TileSprite() {
        lineSpacing = 0;
    }

    // Draws recorded in draw mode 2: [page][slot]
    public short[][][]    spriteData;

    // Recorded draw positions
    public short[][]      xPositions;
    public short[][]      yPositions;

    // Recorded draw dimensions
    public short[][]      widths;
    public short[][]      heights;

    // Recorded transform flags
    public int[][]        transforms;

    // Current rendering graphics context
    private static Graphics       currentGraphics;
    private static DirectGraphics directGraphics;

    // Transform remap table
    public static final int[]    TRANSFORM_MAP = {0, 2, 1, 3, 5, 7, 4, 6};

    // Slot and page written in draw mode 2
    public static int            drawCount = -1;      // next slot to fill
    public static int            pageIndex = -1;      // page being filled

    public int      glyphCount;         // number of images
    public int      cellCount;          // number of animation sequences (cells)
    public int      lineSpacing;        // extra pixels between text lines

    // Maps character codes to glyph entries
    public byte[]  charMap;

    // Image currently being decoded
    public static int currentImage = 0;

    // Word-wrap line buffer: [0] holds the line count, then interleaved char offset / line width
    public static char[] lineBreaks = new char[100];

    // Widest line found by measureText
    public static int maxLineWidth;

    // Total text height found by measureText
    public static int textHeight;

    // Byte range of the text being drawn (-1 = no limit)
    public static int textStart = -1;   // first byte
    public static int textEnd = -1;     // end byte (exclusive)

    // Raw pixel data and per-image offsets into pixelData
    public byte[] pixelData;    // concatenated compressed pixel blobs
    public int[] pixelOffsets; // byte offset of each image within pixelData

    // Cached decoded images (frameCache[paletteIndex][imageIndex])
    public short[][][] frameCache;

    // Draw modes: 0 = draw, 1 = measure bounds, 2 = record into the buffers
    public static int drawMode = 0;

    // Bounding box used in draw mode 1
    public static int boundsMinX, boundsMinY, boundsMaxX, boundsMaxY;

    // Alpha data: one byte array per image, read from the trailer
    public byte[][] alphaMasks;

    // Per-cell animation state arrays (indexed by cell ID)
    public int[]     currentFrames;     // active frame number per cell
    public boolean[] loops;             // loop at end, or hold last frame
    public boolean[] playing;           // true while the frame advances

    // Internal per-cell timing state
    public int[] frameTicks;
    public int[] frameDelays;
    public int[] frameCounters;         // ticks spent on the current frame; negative stops advancing

    // Parse a TileSprite from *raw*, starting at *offset*
    public final void load(byte[] raw, int offset) {
        try {
            System.gc();
            int p = offset;
            int b;

            // Two leading bytes are skipped
            p++;
            p++;

            // Format flags: bit 24 marks palette and pixel data
            formatFlags = (raw[p++] & 0xFF) | ((raw[p++] & 0xFF) << 8)
                    | ((raw[p++] & 0xFF) << 16) | ((raw[p++] & 0xFF) << 24);
            glyphCount = (raw[p++] & 0xFF) | ((raw[p++] & 0xFF) << 8);

            // Image dimensions
            if (glyphCount > 0) {
                glyphWidths = new byte[glyphCount];
                glyphHeights = new byte[glyphCount];
                for (int i = 0; i < glyphCount; i++) {
                    glyphWidths[i] = raw[p++];
                    glyphHeights[i] = raw[p++];
                }
                // Alpha trailer is at the end of the data
                if (FormatFlags.compact) {
                    alphaMasks = null;
                    readTrailer(raw);
                }
            }

            // Animation part table
            int n = (raw[p++] & 0xFF) | ((raw[p++] & 0xFF) << 8);
            // Each part takes 4 bytes: image or animation index, X offset, Y offset, flags.
            if (n > 0) {
                glyphIndex = new byte[n];
                offsetX = new byte[n];
                offsetY = new byte[n];
                glyphFlags = new byte[n];
                for (int i = 0; i < n; i++) {
                    glyphIndex[i] = raw[p++];
                    offsetX[i] = raw[p++];
                    offsetY[i] = raw[p++];
                    glyphFlags[i] = raw[p++];
                }
            }

            // Animation header table
            n = (raw[p++] & 0xFF) | ((raw[p++] & 0xFF) << 8);
            if (n > 0) {
                animPartCounts = new byte[n];   // number of parts
                animStartOffset = new short[n];  // start index in part table
                for (int i = 0; i < n; i++) {
                    animPartCounts[i] = raw[p++];
                    // The non-compact layout has one extra byte before the 16-bit start offset,
                    // which is skipped.
                    if (!FormatFlags.compact) p++;
                    animStartOffset[i] = (short) ((raw[p++] & 0xFF) | ((raw[p++] & 0xFF) << 8));
                }
                // Four bytes of size data per animation unless compact
                if (!FormatFlags.compact) {
                    // Four size bytes per animation: 3 animations read 12 bytes.
                    b = n << 2;
                    dimensions = new byte[b];
                    for (int i = 0; i < b; i++) {
                        dimensions[i] = raw[p++];
                    }
                }
            }

            // Sequence frame table
            n = (raw[p++] & 0xFF) | ((raw[p++] & 0xFF) << 8);
            if (n > 0) {
                frameAnimIndex = new byte[n];
                partDelays = new byte[n];
                offsetCorrectionsX = new byte[n];
                offsetCorrectionsY = new byte[n];
                offsetCorrectionsFlags = new byte[n];
                for (int i = 0; i < n; i++) {
                    frameAnimIndex[i] = raw[p++];
                    partDelays[i] = raw[p++];
                    offsetCorrectionsX[i] = raw[p++];
                    offsetCorrectionsY[i] = raw[p++];
                    offsetCorrectionsFlags[i] = raw[p++];
                }
            }

            // Animation sequence data
            n = (raw[p++] & 0xFF) | ((raw[p++] & 0xFF) << 8);
            cellCount = n;
            if (n > 0) {
                animLengths = new byte[n];
                animOffsetIndex = new short[n];
                for (int i = 0; i < n; i++) {
                    animLengths[i] = raw[p++];
                    // Same extra byte as in the animation header when not compact.
                    if (!FormatFlags.compact) p++;
                    animOffsetIndex[i] = (short) ((raw[p++] & 0xFF) | ((raw[p++] & 0xFF) << 8));
                }
            }

            // Palette block
            if ((formatFlags & 0x1000000) != 0) {

                // Palette colour encoding
                short paletteType = (short) ((raw[p++] & 0xFF) | ((raw[p++] & 0xFF) << 8));
                // Number of palettes to follow
                paletteCount = raw[p++] & 0xFF;
                // Colors per palette
                int colorsPerPal = raw[p++] & 0xFF;
                // A count byte cannot hold 256, so 0 stands for a full 256-colour palette.
                if (colorsPerPal == 0) colorsPerPal = 256;
                paletteSize = colorsPerPal;

                // Room for up to 16 palettes
                palettes = new short[16][];
                for (int i = 0; i < paletteCount; i++) {
                    palettes[i] = new short[colorsPerPal];
                    // Byte k's top nibble goes to nibble k of the result, so the fourth byte
                    // becomes alpha: 0x12 0x34 0x56 0x78 gives 0x7531. Any alpha nibble below 0xF
                    // marks the sprite as having transparency.
                    if (paletteType == (short) 0x8888) { // four bytes per colour, top nibble of each kept -> ARGB4444
                        for (int j = 0; j < colorsPerPal; j++) {
                            int b0 = (raw[p++] & 0xF0) >> 4;
                            int b1 = raw[p++] & 0xF0;
                            int b2 = raw[p++] & 0xF0;
                            int argb4444 = b0 + b1 + (b2 << 4) + ((raw[p++] & 0xF0) << 8);

                            if ((argb4444 & 0xF000) != 0xF000) {
                                hasTransparency = true;
                            }
                            palettes[i][j] = (short) argb4444;
                        }
                    } else if (paletteType == (short) 0x4444) { // 0x4444  ARGB4444
                        for (int j = 0; j < colorsPerPal; j++) {
                            short argb4444 = (short) ((raw[p++] & 0xFF) | ((raw[p++] & 0xFF) << 8));
                            if ((argb4444 & 0xF000) != 0xF000) {
                                hasTransparency = true;
                            }
                            palettes[i][j] = argb4444;
                        }
                    } else if (paletteType == (short) 0x6505) { // 0x6505  RGB565 -> ARGB4444
                        for (int j = 0; j < colorsPerPal; j++) {
                            int color = (raw[p++] & 0xFF) | ((raw[p++] & 0xFF) << 8);
                            // The colour is widened to 8 bits per channel and then cut back to the
                            // top nibble of each. Red 0xF800 becomes 0xFF00.
                            int alpha = 0xFF000000; // opaque
                            if (color == 0xF81F) {
                                // Magenta (0xF81F) used as transparency key
                                alpha = 0;     // transparent
                                hasTransparency = true;
                            }
                            b = alpha | ((color & 0xF800) << 8) | ((color & 0x07E0) << 5)
                                    | ((color & 0x001F) << 3);
                            palettes[i][j]
                                    = (short) ((((b >> 24) & 0xF0) << 8) | (((b >> 16) & 0xF0) << 4)
                                    | ((b >> 8) & 0xF0) | (((b) & 0xF0) >> 4));

                        }
                    }
                }

                // Pixel encoding
                compressionType = (short) ((raw[p++] & 0xFF) | ((raw[p++] & 0xFF) << 8));
                if (compressionType == (short) 0x64F0) { // run-length: index in low bits, run in high bits
                    // The shift becomes the bit count needed for paletteSize - 1 and the mask the
                    // matching low bits: 4 colours give shift 2 and mask 3, 16 give 4 and 15, and
                    // 256 give 8 and 255, which leaves no room for a repeat count.
                    b = paletteSize - 1;
                    paletteMask = 1;
                    paletteShift = 0;
                    while (b != 0) {
                        b >>= 1;
                        paletteMask <<= 1;
                        paletteShift++;
                    }
                    paletteMask--;
                }

                // Read pixel data sizes, record offsets, then copy blobs in one pass
                if (glyphCount > 0) {
                    // Each blob is preceded by a 16-bit size that is not copied, so offsets count
                    // blob bytes only.
                    pixelOffsets = new int[glyphCount];
                    int totalSize = 0;
                    // First pass: record per-image byte offsets and total size
                    int sizeReader = p;
                    for (int i = 0; i < glyphCount; i++) {
                        int sz = (raw[sizeReader++] & 0xFF) | ((raw[sizeReader++] & 0xFF) << 8);
                        pixelOffsets[i] = totalSize;
                        sizeReader += sz;
                        totalSize += sz;
                    }
                    // Second pass: allocate and copy all image blobs
                    pixelData = new byte[totalSize];
                    for (int i = 0; i < glyphCount; i++) {
                        int sz = (raw[p++] & 0xFF) | ((raw[p++] & 0xFF) << 8);
                        System.arraycopy(raw, p, pixelData, pixelOffsets[i], sz);
                        p += sz;
                    }
                }
            }

            System.gc();

            // Allocate per-cell animation state
            allocateAnimState();
        } catch (Exception e) {
            // Silently swallow load errors
        }
    }

    // Image dimensions
    public byte[] glyphWidths;
    public byte[] glyphHeights;

    // Animation header table
    public byte[] animPartCounts;   // number of parts in the animation
    public short[] animStartOffset; // starting index in part table

    // Animation size data (4 bytes per animation)
    public byte[] dimensions;

    // Animation part table (4 bytes per part)
    public byte[] glyphIndex;       // byte 0: image or nested animation index
    public byte[] offsetX;          // byte 1: signed X offset
    public byte[] offsetY;          // byte 2: signed Y offset
    public byte[] glyphFlags;       // byte 3: bit 4 = nested animation, low 4 bits XOR'd into the flip flags

    // Sequence frame table (5 bytes per frame)
    public byte[] frameAnimIndex;           // byte 0: animation index
    public byte[] partDelays;               // byte 1: ticks before the next frame (0 = hold)
    public byte[] offsetCorrectionsX;       // byte 2: signed X offset
    public byte[] offsetCorrectionsY;       // byte 3: signed Y offset
    public byte[] offsetCorrectionsFlags;   // byte 4: low 4 bits XOR'd into the flip flags

    // Animation sequence data
    public byte[] animLengths;      // frame count for this sequence
    public short[] animOffsetIndex; // starting index in sequence frame table

    // Format flags
    public int formatFlags;

    // Per-palette color arrays (ARGB4444)
    public short[][] palettes;         // [paletteCount][paletteSize]
    public int paletteCount;
    public int paletteSize;

    // Current active palette
    private int currentPalette;

    // Some palette entry is not fully opaque
    public boolean hasTransparency;

    // Pixel data encoding
    public short compressionType;

    // Pixel extraction helpers (run-length format 0x64F0)
    public int paletteMask;   // bitmask for one index  e.g. 0x03 for 2-bit
    public int paletteShift;  // bits per palette index  e.g. 2 for 2-bit

    // Palette saved while drawing text; drawLines clears keepPalette so that drawTextBytes leaves
    // the saving to it
    public int savedPalette;
    public boolean keepPalette = true;
    /**
     * Shared output of decodePixels with room for 128 * 128 = 16384 pixels, grown for a larger
     * image; every decode overwrites it, so callers copy what they keep.
     */
    public static short[] pixelBuffer = new short[128 * 128];

    public final short[] applyAlpha(short[] colors, byte[] alpha) {
        // Colours stay unchanged when either array is missing or the alpha data is longer than the
        // colour data.
        if (alpha == null || colors == null || colors.length < alpha.length) {
            return colors;
        }
        for (int i = 0; i < alpha.length; i++) {
            colors[i] = (short) ((alpha[i] & 0xF0) << 8 | (colors[i] & 0xFFF));
        }
        return colors;
    }

    public final int getFrameDelay(int cellIdx, int frame) {
        return partDelays[((animOffsetIndex[cellIdx]) + frame)] & 0xFF;
    }

    public final int getAnimLength(int anim) {
        return animLengths[anim] & 0xFF;
    }

    public final int getPartCount(int animation) {
        return animPartCounts[animation] & 0xFF;
    }

    public final int getFrameX(int animation) {
        return dimensions[(animation * 4) + 2] & 0xFF;
    }

    public final int getFrameY(int animation) {
        return dimensions[(animation * 4) + 3] & 0xFF;
    }

    public final int getOffsetX(int animation, int frame) {
        return offsetX[((animStartOffset[animation]) + frame)];
    }

    public final int getOffsetY(int animation, int frame) {
        return offsetY[((animStartOffset[animation]) + frame)];
    }

    public final int getCellData(int cellIdx, int frame) {
        return frameAnimIndex[((animOffsetIndex[cellIdx]) + frame)] & 0xFF;
    }

    public final void measureBounds(int[] out, int animation, int centerX, int centerY, int flipState) {
        // The extremes start inverted, so if nothing is drawn out keeps min above max.
        boundsMinX = 25 * 0x100000; // = 26214400
        boundsMinY = 25 * 0x100000;
        boundsMaxX = -25 * 0x100000; // = -26214400
        boundsMaxY = -25 * 0x100000;
        // drawMode is static, so any drawing during this call on any instance only grows the
        // bounds.
        drawMode = 1;                   // measure only
        drawAnimation(animation, centerX, centerY, flipState);
        drawMode = 0;                   // back to drawing
        out[0] = boundsMinX;
        out[1] = boundsMinY;
        out[2] = boundsMaxX;
        out[3] = boundsMaxY;
    }

    public static final void setGraphics(Graphics graphics) {
        // Static, so every instance draws through the context set last.
        currentGraphics = graphics;
        directGraphics = DirectUtils.getDirectGraphics(currentGraphics);
    }

    public final void drawString(Graphics graphics, String text, int x, int y, int anchor) {
        setGraphics(graphics);
        drawTextAt(text, x, y, anchor);
    }

    public final void drawText(Graphics graphics, byte[] data, char[] lineInfo, int x, int y, int lineOffset, int lineCount, int anchor) {
        setGraphics(graphics);
        drawLines(data, lineInfo, x, y, lineOffset, lineCount, anchor);
    }

    public final void drawCellOrigin(Graphics graphics, int animation, int x, int y, int flipState, int paletteOverride, int alphaOverride) {
        setGraphics(graphics);
        drawAnimation(animation, x, y, flipState);
    }

    public final void drawCell(Graphics graphics, int cellIdx, int frame, int x, int y, int flipState, int paletteOverride, int alphaOverride) {
        setGraphics(graphics);
        drawCellAt(cellIdx, frame, x, y, flipState);
    }

    public final void measureBoundsFlags(int[] out, int animation, int x, int y, int alignment, int flip, int scale) {
        measureBounds(out, animation, x, y, alignment);
    }

    public final void drawCellAt(int cellIdx, int frame, int x, int y, int flipState) {
        // A cell's frames are consecutive in the sequence frame table, starting at
        // animOffsetIndex.
        int subIdx = animOffsetIndex[cellIdx] + frame;
        int animation = frameAnimIndex[subIdx] & 0xFF;
        int px, py;
        // Flag 1 mirrors the X offset, flag 2 the Y offset
        if ((flipState & 4) != 0) {
            if ((flipState & 1) != 0) {
                px = x - offsetCorrectionsX[subIdx];
            } else {
                px = x + offsetCorrectionsX[subIdx];
            }
            if ((flipState & 2) != 0) {
                py = y - offsetCorrectionsY[subIdx];
            } else {
                py = y + offsetCorrectionsY[subIdx];
            }
        } else {
            if ((flipState & 1) != 0) {
                px = x - offsetCorrectionsX[subIdx];
            } else {
                px = x + offsetCorrectionsX[subIdx];
            }
            if ((flipState & 2) != 0) {
                py = y - offsetCorrectionsY[subIdx];
            } else {
                py = y + offsetCorrectionsY[subIdx];
            }
        }
        // Draw the frame's animation with the combined flip flags
        drawAnimation(animation, px, py, flipState ^ (offsetCorrectionsFlags[subIdx] & 0xF));
    }

    public final void drawAnimation(int animation, int refX, int refY, int flipState) {
        int subCount = animPartCounts[animation] & 0xFF;
        for (int n = 0; n < subCount; n++) {
            drawGlyph(animation, n, refX, refY, flipState);
        }
    }

    public final void drawGlyph(int animation, int sub, int firstX, int firstY, int flipState) {
        int si = animStartOffset[animation] + sub;
        int partFlags = glyphFlags[si] & 0xFF;
        int target = glyphIndex[si] & 0xFF;
        int sx, sy;
        // Flag 4 swaps the axes the part offsets apply to
        if ((flipState & 4) != 0) {
            if ((partFlags & 0x10) != 0) {
                sy = (flipState & 1) != 0 ? firstY - offsetX[si] : firstY + offsetX[si];

                sx = (flipState & 2) != 0 ? firstX - offsetY[si] : firstX + offsetY[si];

            } else {
                // A mirrored image subtracts its offset plus its size so it covers the mirrored
                // span: offset 3, width 10 at x 100 gives 87, covering 87..97 in place of
                // 103..113.
                sy = (flipState & 1) != 0 ? firstY - (offsetX[si] + (glyphWidths[target] & 0xFF)) : firstY + offsetX[si];

                sx = (flipState & 2) != 0 ? firstX - (offsetY[si] + (glyphHeights[target] & 0xFF)) : firstX + offsetY[si];
            }
        } else if ((partFlags & 0x10) != 0) {
            // Nested animations subtract the offset only, because their own parts apply the flip
            // again.
            sx = (flipState & 1) != 0 ? firstX - offsetX[si] : firstX + offsetX[si];

            sy = (flipState & 2) != 0 ? firstY - offsetY[si] : firstY + offsetY[si];

        } else {
            sx = (flipState & 1) != 0 ? firstX - (offsetX[si] + (glyphWidths[target] & 0xFF)) : firstX + offsetX[si];

            sy = (flipState & 2) != 0 ? firstY - (offsetY[si] + (glyphHeights[target] & 0xFF)) : firstY + offsetY[si];

        }
        // Bit 4 marks a nested animation, otherwise the part is an image
        if ((partFlags & 0x10) != 0) {
            // Part flags are XOR'd in, so flipping a part inside a flipped animation cancels out.
            drawAnimation(target, sx, sy, flipState ^ (partFlags & 0xF));
        } else {
            drawPixels(target, sx, sy, flipState ^ (partFlags & 0xF));
        }
    }

    public final void drawPixels(int glyph, int x, int y, int transform) {
        int width = glyphWidths[glyph] & 0xFF;
        int height = glyphHeights[glyph] & 0xFF;
        if (width <= 0 || height <= 0) {
            return;
        }
        // Draw mode 1: expand global bounding box and skip drawing
        if (drawMode == 1) {
            if (x < boundsMinX) {
                boundsMinX = x;
            }
            if (y < boundsMinY) {
                boundsMinY = y;
            }
            if (x + width > boundsMaxX) {
                boundsMaxX = x + width;
            }
            if (y + height > boundsMaxY) {
                boundsMaxY = y + height;
            }
            return;
        }
        // Cached pixels for the current palette, if any
        short[] pixels = null;
        // Only images filled by cacheFrame have pixels here; this path does not decode.
        if (frameCache != null && frameCache[currentPalette] != null) {
            pixels = frameCache[currentPalette][glyph];
        }

        // DirectGraphics flip flags for bits 0 and 1 of the transform
        int manipulation = (transform & 0x1) != 0 ? DirectGraphics.FLIP_HORIZONTAL : 0;
        manipulation += (transform & 0x2) != 0 ? DirectGraphics.FLIP_VERTICAL : 0;
        switch (drawMode) {
            case 0:
                directGraphics.drawPixels(pixels, hasTransparency, 0, width, x, y, width, height, manipulation, DirectGraphics.TYPE_USHORT_4444_ARGB);

                break;

            // Draw mode 2: record the draw instead of performing it
            case 2:
                // Values are stored as shorts, so only coordinates within -32768..32767 are kept
                // exactly.
                spriteData[pageIndex][drawCount] = pixels;
                xPositions[pageIndex][drawCount] = (short) x;
                yPositions[pageIndex][drawCount] = (short) y;
                widths[pageIndex][drawCount] = (short) width;
                heights[pageIndex][drawCount] = (short) height;
                transforms[pageIndex][drawCount] = TRANSFORM_MAP[transform & 7];
                drawCount++;

                break;
        }
    }

    public final short[] decodePixels(int glyph, int i) {
        if (pixelData == null || pixelOffsets == null) {
            return null;
        }

        int width = glyphWidths[glyph] & 0xFF;
        int height = glyphHeights[glyph] & 0xFF;
        byte[] data = pixelData;
        int ptr = pixelOffsets[glyph];

        // Remember which image is being decoded (used for alpha masks)
        currentImage = glyph;

        int bufPos = 0;
        int total = width * height;
        if (total > pixelBuffer.length) {
            // Whole bytes of packed indices may run up to 7 pixels past the image
            pixelBuffer = new short[(total + 7) & ~7];
        }
        short[] dst = pixelBuffer;
        // Active palette; nothing to decode without it
        short[] pal = palettes[currentPalette];
        if (pal == null) {
            return null;
        }

        // The count in the high bits is extra repeats, so each byte yields repeat + 1 pixels. With
        // 16 colours, 0x3A gives index 10 four times.
        if (compressionType == (short) 0x64F0) { // index in low bits, extra repeats in high bits
            while (bufPos < total) {
                int byteVal = data[ptr++] & 0xFF;
                short color = pal[byteVal & paletteMask];
                int repeat = byteVal >> paletteShift;
                while (repeat-- >= 0) {
                    dst[bufPos++] = color;
                }
            }
        } else if (compressionType == (short) 0x27F1) { // RLE: token/literal scheme
            while (bufPos < total) {
                int token = data[ptr++] & 0xFF;
                if (token > 127) { // run: repeat next color (token-128) times
                    short color = pal[data[ptr++] & 0xFF];
                    int runLen = token - 128;
                    while (runLen-- > 0) {
                        dst[bufPos++] = color;
                    }
                } else { // literal: emit single palette color
                    dst[bufPos++] = pal[token];
                }
            }
        } else if (compressionType == (short) 0x56F2) {
            // The reverse split: 0x82 a b gives the two indices a and b, while 0x03 0x09 gives
            // three pixels of colour 9.
            while (bufPos < total) {
                int token = data[ptr++] & 0xFF;
                if (token > 127) { // literal run: emit next (token-128) palette colors
                    int runLen = token - 128;
                    while (runLen-- > 0) {
                        dst[bufPos++] = pal[data[ptr++] & 0xFF];
                    }
                } else { // repeat run: emit same color token times
                    short color = pal[data[ptr++] & 0xFF];
                    while (token-- > 0) {
                        dst[bufPos++] = color;
                    }
                }
            }
        } else if (compressionType == (short) 0x1600) { // 4 bits per index (2 pixels per byte)
            // Packed indices run on across rows with no padding at row ends, and the last byte is
            // always unpacked whole.
            while (bufPos < total) {
                dst[bufPos++] = pal[data[ptr] >> 4 & 15];
                dst[bufPos++] = pal[data[ptr] & 15];
                ptr++;
            }
        } else if (compressionType == (short) 0x400) { // 2 bits per index (4 pixels per byte)
            while (bufPos < total) {
                dst[bufPos++] = pal[data[ptr] >> 6 & 3];
                dst[bufPos++] = pal[data[ptr] >> 4 & 3];
                dst[bufPos++] = pal[data[ptr] >> 2 & 3];
                dst[bufPos++] = pal[data[ptr] & 3];
                ptr++;
            }
        } else if (compressionType == (short) 0x200) { // 1 bit per index (8 pixels per byte)
            // Most significant bit = leftmost pixel
            while (bufPos < total) {
                dst[bufPos++] = pal[data[ptr] >> 7 & 1];
                dst[bufPos++] = pal[data[ptr] >> 6 & 1];
                dst[bufPos++] = pal[data[ptr] >> 5 & 1];
                dst[bufPos++] = pal[data[ptr] >> 4 & 1];
                dst[bufPos++] = pal[data[ptr] >> 3 & 1];
                dst[bufPos++] = pal[data[ptr] >> 2 & 1];
                dst[bufPos++] = pal[data[ptr] >> 1 & 1];
                dst[bufPos++] = pal[data[ptr] & 1];
                ptr++;
            }
        } else if (compressionType == (short) 0x5602) { // 1 byte = 1 palette index
            while (bufPos < total) {
                dst[bufPos++] = pal[data[ptr++] & 0xFF];
            }
        }

        // Apply the alpha data for this image, if present
        if (alphaMasks != null) {
            if (currentImage < alphaMasks.length) {
                dst = applyAlpha(dst, alphaMasks[currentImage]);
            }
        }

        return dst;
    }

    public final char[] wrapText(String text, int maxWidth, int anchor) {
        return wrapBytes(text.getBytes(), maxWidth, anchor);
    }

    public final char[] wrapBytes(byte[] data, int maxWidth, int anchor) {
        int stop = data.length;
        short lineWidth = 0;
        // Every line adds a pair: the byte offset where it ends, then its width. After k lines
        // outPos is 1 + 2k, so [0] gets k. The shared buffer of 100 chars holds 49 pairs and is
        // overwritten by the next call.
        short outPos = 1; // start at 1 within lineBreaks[] to reserve [0] for count
        short lastSpacePos = 0;
        short wordWidthAccum = 0;
        boolean canWrap = false;

        for (int pos = 0; pos < stop; pos++) {
            int ch = data[pos] & 0xFF;
            if (ch == '<' || ch == '>') {
                continue;
            }
            if (ch == ' ') {
                // A space is half the width of image 0 plus the spacing in offsetX[0]: width 8 and
                // spacing 1 give 5.
                lineWidth += ((glyphWidths[0] & 0xFF) >> 1) + offsetX[0];
                lastSpacePos = (short) pos;
                wordWidthAccum = 0;
                canWrap = true;
                // A space that overflows removes the trailing spaces' width, skips the following
                // spaces, and ends the line just past them, so the next line starts on a
                // non-space.
                if (lineWidth > maxWidth) {
                    canWrap = false;
                    int trimBack = lastSpacePos;
                    while (trimBack >= 0 && (data[trimBack] & 0xFF) == ' ') {
                        trimBack--;
                        lineWidth -= ((glyphWidths[0] & 0xFF) >> 1) + offsetX[0];
                    }
                    int advance = lastSpacePos;
                    while (advance < stop && (data[advance] & 0xFF) == ' ') {
                        advance++;
                    }
                    lastSpacePos = (short) (advance - 1);
                    pos = lastSpacePos;
                    lineBreaks[outPos++] = (char) (lastSpacePos + 1);
                    lineBreaks[outPos++] = (char) lineWidth;
                    lineWidth = 0;
                }
            } else if (ch == '\n') {
                // The break is recorded at the newline itself, so the next line begins with it;
                // drawLines skips that byte.
                lineBreaks[outPos++] = (char) pos;
                lineBreaks[outPos++] = (char) lineWidth;
                lineWidth = 0;
                wordWidthAccum = 0;
            } else {
                int glyphIdx;
                if (ch < ' ') {
                    // Byte 1 skips itself and the next byte, and byte 2 takes the next byte as a
                    // direct glyph index; other control bytes are ignored.
                    if (ch == 1) {
                        pos++;
                        continue;
                    } else if (ch != 2) {
                        continue;
                    } else {
                        pos++;
                        glyphIdx = data[pos] & 0xFF;
                    }
                } else {
                    glyphIdx = charMap[ch] & 0xFF;
                }

                // Codes beyond the parts of animation 0, or parts naming an image that does not
                // exist, fall back to glyph 0.
                if (glyphIdx >= getPartCount(0)) {
                    glyphIdx = 0;
                }

                // Width lookups index the part table directly, so the font's animation 0 is
                // expected to start at part 0.
                int imageIdx = glyphIndex[glyphIdx] & 0xFF;
                if (imageIdx >= this.glyphCount) {
                    imageIdx = 0;
                    glyphIdx = 0;
                }

                if (glyphIdx != 32) {
                    int charWidth = (glyphWidths[imageIdx] & 0xFF) + offsetX[glyphIdx] + offsetX[0];
                    wordWidthAccum += charWidth;
                    lineWidth += charWidth;
                }

                // Breaks only after a space has been seen on this line, so a single word wider
                // than maxWidth stays on one line. The line ends after the last space and pos goes
                // back there, so the word is measured again on the next line.
                if (lineWidth > maxWidth && canWrap) {
                    canWrap = false;
                    int trimBack = lastSpacePos;
                    while (trimBack >= 0 && (data[trimBack] & 0xFF) == ' ') {
                        trimBack--;
                        lineWidth -= ((glyphWidths[0] & 0xFF) >> 1) + offsetX[0];
                    }
                    lineBreaks[outPos++] = (char) (lastSpacePos + 1);
                    lineBreaks[outPos++] = (char) (lineWidth - wordWidthAccum);
                    lineWidth = 0;
                    pos = lastSpacePos;
                }
            }
        }
        // A trailing line of zero width adds no entry.
        if (lineWidth != 0) {
            lineBreaks[outPos++] = (char) stop;
            lineBreaks[outPos++] = (char) lineWidth;
        }
        lineBreaks[0] = (char) (outPos / 2);
        return lineBreaks;
    }

    public final void drawLines(byte[] data, char[] bounds, int refX, int refY, int startIndex, int lineCount, int anchor) {
        char lineTotal = bounds[0];
        int lineHeight = glyphHeights[0] & 0xFF;
        // -1 draws every line from startIndex on.
        if (lineCount == -1) {
            lineCount = lineTotal + 1;
        }

        int spacing = lineSpacing + lineHeight;

        // BOTTOM and VCENTER shift the whole block up. Three lines with spacing 12 move up 24 for
        // BOTTOM, 12 for VCENTER.
        if ((anchor & Graphics.BOTTOM) != 0) {
            refY -= spacing * (lineTotal - 1);
        } else if ((anchor & Graphics.VCENTER) != 0) {
            refY -= (spacing * (lineTotal - 1)) >> 1;
        }

        savedPalette = currentPalette;
        int drawn = 0;
        for (int lineIdx = startIndex; lineIdx < lineTotal && drawn <= lineCount - 1; lineIdx++, drawn++) {
            // A line starts where the previous one ended; textStart and textEnd limit
            // drawTextBytes and measureText to this line and are reset to -1 afterwards.
            textStart = lineIdx > 0 ? bounds[((lineIdx - 1) * 2) + 1] : 0;
            textEnd = bounds[(lineIdx * 2) + 1];
            // Skip a newline that starts the line
            if (textStart < data.length && (data[textStart] == '\n')) {
                textStart++;
            }
            // Draw position of the current line
            int curX = refX;
            int curY = refY + drawn * spacing;
            // X is aligned with the width stored by wrapBytes.
            if ((anchor & (Graphics.BOTTOM | Graphics.RIGHT | Graphics.VCENTER | Graphics.HCENTER)) != 0) {
                // Line width is stored at bounds[(lineIdx + 1) * 2]
                if ((anchor & Graphics.RIGHT) != 0) {
                    curX -= bounds[(lineIdx + 1) * 2];
                } else if ((anchor & Graphics.HCENTER) != 0) {
                    curX -= bounds[(lineIdx + 1) * 2] >> 1;
                }

                if ((anchor & Graphics.BOTTOM) != 0) {
                    curY -= glyphHeights[1] & 0xFF;
                } else if ((anchor & Graphics.VCENTER) != 0) {
                    curY -= (glyphHeights[1] & 0xFF) >> 1;
                }
            }
            // With keepPalette false, drawTextBytes neither saves nor restores, so a '<' colour
            // change carries on into later lines until the restore at the end of this method.
            keepPalette = false;
            drawTextBytes(data, curX, curY, 0);
        }
        textStart = -1;
        textEnd = -1;
        currentPalette = savedPalette;
    }

    public final void measureText(byte[] text) {
        maxLineWidth = 0;
        // textHeight starts at one row (initial line height)
        textHeight = glyphHeights[0] & 0xFF;
        int cursorX = 0;

        // Respect the text range; -1 means from the start / to the end
        int start = (textStart >= 0) ? textStart : 0;
        int end = (textEnd >= 0) ? textEnd : text.length;
        for (int pos = start; pos < end; pos++) {
            int ch = text[pos] & 0xFF;
            int glyphIdx;
            if (ch == '<' || ch == '>') {
                continue;
            } else if (ch > ' ') {
                glyphIdx = charMap[ch] & 0xFF;
            } else if (ch == ' ') {
                cursorX += ((glyphWidths[0] & 0xFF) >> 1) + offsetX[0];
                continue;
            } else if (ch == '\n') {
                if (cursorX > maxLineWidth) {
                    maxLineWidth = cursorX;
                }
                cursorX = 0;
                textHeight += lineSpacing + (glyphHeights[0] & 0xFF);
                continue;
            } else if (ch == 1) {
                pos++;
                continue;
            } else if (ch != 2) {
                continue;
            } else {
                pos++;
                glyphIdx = text[pos] & 0xFF;
            }
            // Advance by the glyph's image width plus spacing
            int idx = glyphIndex[glyphIdx] & 0xFF;
            if (glyphIdx != 32) {
                cursorX += (glyphWidths[idx] & 0xFF) + offsetX[glyphIdx] + offsetX[0];
            }
        }
        if (cursorX > maxLineWidth) {
            maxLineWidth = cursorX;
        }
        // Drop the spacing added after the last glyph
        if (maxLineWidth > 0) {
            // Removes the spacing added after the last glyph, which would otherwise widen the
            // measured line.
            maxLineWidth -= offsetX[0];
        }
    }

    public final void drawTextAt(String text, int refX, int refY, int anchor) {
        drawTextBytes(text.getBytes(), refX, refY, anchor);
    }

    public final int getTextWidth(String str) {
        measureText(str.getBytes());
        return maxLineWidth;
    }

    public final void drawTextBytes(byte[] data, int refX, int refY, int anchor) {
        // Only the outermost call saves and restores the palette
        boolean restoreAfter = keepPalette;
        keepPalette = true;

        // Subtracting glyph 0's Y offset puts a glyph with that same offset at refY.
        int curY = refY - offsetY[0];
        if ((anchor & (Graphics.BOTTOM | Graphics.RIGHT | Graphics.VCENTER | Graphics.HCENTER)) != 0) {
            // measureText honours textStart and textEnd, so alignment uses only the range being
            // drawn.
            measureText(data);
            if ((anchor & Graphics.RIGHT) != 0) {
                refX -= maxLineWidth;
            } else if ((anchor & Graphics.HCENTER) != 0) {
                refX -= maxLineWidth >> 1;
            }

            if ((anchor & Graphics.BOTTOM) != 0) {
                curY -= textHeight;
            } else if ((anchor & Graphics.VCENTER) != 0) {
                curY -= textHeight >> 1;
            }
        }
        int curX = refX;
        // Save palette before the loop (restored after the loop when restoreAfter is set)
        if (restoreAfter) {
            savedPalette = currentPalette;
        }

        // Respect the text range; -1 means from the start / to the end
        int start = (textStart >= 0) ? textStart : 0;
        int end = (textEnd >= 0) ? textEnd : data.length;
        for (int pos = start; pos < end; pos++) {
            int ch = data[pos] & 0xFF;
            if (ch > ' ') {
                if (ch == '<') {
                    // '<' switches to palette 4 when it exists
                    if (4 < paletteCount) {
                        currentPalette = 4;
                    }
                } else if (ch == '>') {
                    // '>' restores the saved palette
                    currentPalette = savedPalette;
                } else {
                    int glyphIndexCode = charMap[ch] & 0xFF;
                    if (glyphIndexCode >= getPartCount(0)) {
                        glyphIndexCode = 0;
                    }

                    int idx = glyphIndex[glyphIndexCode] & 0xFF;
                    if (idx >= this.glyphCount) {
                        idx = 0;
                        glyphIndexCode = 0;
                    }

                    drawGlyph(0, glyphIndexCode, curX, curY, 0);
                    curX += (glyphWidths[idx] & 0xFF) + offsetX[glyphIndexCode] + offsetX[0];
                }
            } else if (ch == ' ') {
                // FormatFlags.drawSpaces also draws glyph 0 at each space before advancing.
                if (FormatFlags.drawSpaces) {
                    drawGlyph(0, 0, curX, curY, 0);
                }
                curX += ((glyphWidths[0] & 0xFF) >> 1) + offsetX[0];
            } else if (ch == '\n') {
                curX = refX;
                curY += lineSpacing + (glyphHeights[0] & 0xFF);
            }

        }
        // Restore palette saved before the loop
        if (restoreAfter) {
            currentPalette = savedPalette;
        }
    }

    /**
     * Indices at or above paletteCount are ignored.
     */
    public final void selectPalette(int idx) {
        if (idx < paletteCount) {
            currentPalette = idx;
        }
    }

    private void allocateAnimState() {
        if (animLengths == null) {
            return;
        }
        currentFrames = new int[cellCount];
        loops = new boolean[cellCount];
        playing = new boolean[cellCount];
        frameTicks = new int[cellCount];
        frameDelays = new int[cellCount];
        frameCounters = new int[cellCount];

        for (int i = 0; i < cellCount; i++) {
            currentFrames[i] = 0;
            loops[i] = false;
            playing[i] = true;
            frameTicks[i] = 0;
            frameDelays[i] = 0;
            frameCounters[i] = 0;
        }
    }

    private void advanceFrame(int i) {
        if (frameCounters[i] < 0) {
            return;
        }

        int delay;
        // Delays count calls: with a delay of 3 the frame changes on the third call.
        if ((delay = getFrameDelay(i, currentFrames[i])) == 0) {
            return; // a zero delay holds the frame
        }

        // Count one tick on the current frame
        ++frameCounters[i];

        if (delay > frameCounters[i]) {
            return;   // wait until required ticks have elapsed
        }

        // Move to the next frame
        frameCounters[i] = 0;

        // Without looping the frame runs one past the end; drawAnimated handles that on its next
        // call.
        ++currentFrames[i];
        if (currentFrames[i] >= getAnimLength(i)) {
            if (loops[i]) {
                currentFrames[i] = 0;
            }
        }
    }

    public final int getCurrentFrame(int cell) {
        if (animLengths == null) {
            return -1;
        }
        return currentFrames[cell];
    }

    public final void resetAnimation(int cell) {
        currentFrames[cell] = 0;
        playing[cell] = true;
    }

    public final void clampFrame(int cell) {
        if (playing == null) {
            return;
        }
        boolean validFrame = currentFrames[cell] >= 0 && currentFrames[cell] <= getAnimLength(cell) - 1;

        if (!validFrame) {
            // An out-of-range frame is moved to the last frame.
            currentFrames[cell] = getAnimLength(cell) - 1;
        }
        playing[cell] = false;
    }

    public final void drawAnimated(int cell, Graphics g, int x, int y, boolean loop) {
        try {
            if (currentFrames == null) {
                return;
            }

            // Each call draws first and then counts one tick, so a frame shows for its full delay.
            if (currentFrames[cell] < getAnimLength(cell)) {
                drawCell(g, cell, currentFrames[cell], x, y, 0, 0, 0);
                if (playing[cell]) {
                    advanceFrame(cell);
                }
            } else if (loop) {
                currentFrames[cell] = 0;
                drawCell(g, cell, currentFrames[cell], x, y, 0, 0, 0);
                if (playing[cell]) {
                    advanceFrame(cell);
                }
            } else {
                // Without looping, steps back to the last frame and stops it, after which
                // isFinished returns true.
                currentFrames[cell] -= 1;
                clampFrame(cell);
                drawClamped(cell, g, x, y);
            }
        } catch (Exception e) {
        }
    }

    public final void drawClamped(int cell, Graphics g, int x, int y) {
        try {
            if (currentFrames == null) {
                return;
            }
            if (currentFrames[cell] > getAnimLength(cell) - 1) {
                currentFrames[cell] = getAnimLength(cell) - 1;
            }
            drawCell(g, cell, currentFrames[cell], x, y, 0, 0, 0);
        } catch (Exception e) {
            currentFrames[cell] = 0;
            drawCell(g, cell, currentFrames[cell], x, y, 0, 0, 0);
        }
    }

    public final boolean isFinished(int cell) {
        if (playing == null) {
            return true;
        }
        if (!playing[cell]) {
            return true;
        }
        return false;
    }

    public final void readTrailer(byte[] data) {
        // Trailer layout from the end: a flag byte (1 = alpha data present), and before it a
        // 4-byte distance back to the alpha table. For a 100-byte array the distance sits at
        // 95..98, and 40 puts the table at 55.
        int p = data.length - 1; // last byte: alpha data present
        hasTransparency = data[p] == 1;
        p -= 4; // 4-byte distance back to the alpha data
        if (hasTransparency) {
            int ptr = p - ((data[p + 3] & 0xFF) << 24)
                    - ((data[p + 2] & 0xFF) << 16)
                    - ((data[p + 1] & 0xFF) << 8)
                    - (data[p] & 0xFF);
            alphaMasks = new byte[glyphCount][];
            for (int i = 0; i < glyphCount; i++) {
                // Each entry is a 4-byte length, one skipped byte and then that many alpha bytes;
                // a zero length leaves the image with no mask.
                int len = ((data[ptr + 3] & 0xFF) << 24)
                        | ((data[ptr + 2] & 0xFF) << 16)
                        | ((data[ptr + 1] & 0xFF) << 8)
                        | (data[ptr] & 0xFF);
                ptr += 4;
                ptr++; // one unused byte per entry
                if (len > 0) {
                    alphaMasks[i] = new byte[len];
                    System.arraycopy(data, ptr, alphaMasks[i], 0, len);
                    ptr += len;
                }
            }
        }
    }

    public final void cacheFrame(int targetPalette, int startIdx, int endIdx, int sourcePalette) {
        if (glyphCount == 0) {
            return;
        }

        // -1 means through the last image; the range is inclusive.
        if (endIdx == -1) {
            endIdx = glyphCount - 1;
        }

        if (frameCache == null) {
            // Sized on first use by the palette count at that time.
            frameCache = new short[paletteCount][][];
        }

        if ((formatFlags & 0x1000000) != 0) {
            if (frameCache[targetPalette] == null) {
                frameCache[targetPalette] = new short[glyphCount][];
            }

            if (sourcePalette >= 0) {
                // COPY from an already-decoded sibling palette (avoids redundant decoding)
                for (int i = startIdx; i <= endIdx; i++) {
                    // The target shares the source's arrays, so the source range must be cached
                    // first.
                    frameCache[targetPalette][i] = frameCache[sourcePalette][i];
                }
            } else {
                // DECODE from compressed pixel data
                int prevPalette = currentPalette;
                // decodePixels reads currentPalette, so it is switched for the decode and restored
                // after.
                currentPalette = targetPalette;
                System.gc();

                for (int i = startIdx; i <= endIdx; i++) {
                    int width = glyphWidths[i] & 0xFF;
                    int height = glyphHeights[i] & 0xFF;
                    if (width > 0 && height > 0) {
                        short[] pixels = decodePixels(i, 0);
                        if (pixels != null) {
                            int size = width * height;
                            frameCache[targetPalette][i] = new short[size];
                            // Copied because decodePixels returns the shared pixelBuffer.
                            System.arraycopy(pixels, 0, frameCache[targetPalette][i], 0, size);
                        }
                    }
                }

                System.gc();
                currentPalette = prevPalette;
            }
        }

        System.gc();
    }

    public final void releaseBuffers() {
        // header arrays
        glyphWidths = null;
        glyphHeights = null;
        animPartCounts = null;
        animStartOffset = null;
        dimensions = null;
        frameAnimIndex = null;
        offsetCorrectionsX = null;
        offsetCorrectionsY = null;
        offsetCorrectionsFlags = null;
        partDelays = null;
        animLengths = null;
        animOffsetIndex = null;
        glyphIndex = null;
        offsetX = null;
        offsetY = null;
        glyphFlags = null;
        palettes = null;
        // pixel data
        pixelData = null;
        pixelOffsets = null;
        // frame cache
        frameCache = null;

        System.gc();
    }
}
