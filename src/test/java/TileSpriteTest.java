/*
 * Builds sprite data byte by byte in the loader's little-endian layout and loads it into
 * TileSprite. The checks cover parsing, decoding pixels into ARGB 4444 caches, placing nested and
 * mirrored parts, measuring bounds, and measuring, wrapping and drawing bitmap-font text, plus
 * animation timing. Drawing tests paint into small mutable Images and read single pixels back. The
 * shared statics FormatFlags.compact and TileSprite.drawMode are restored in finally blocks, so
 * later tests see their defaults.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.Headless;

public class TileSpriteTest {
    /**
     * These are the opaque ARGB values the stub produces from the 4444 colours 0xFF00, 0xF0F0,
     * 0xF00F and 0xF000, plus the white of a new mutable Image.
     */
    private static final int RED = 0xFFFF0000, GREEN = 0xFF00FF00, BLUE = 0xFF0000FF, BLACK = 0xFF000000,
            WHITE = 0xFFFFFFFF;

    /** Writes sprite data in TileSprite's layout, little-endian. */
    private static final class Bytes {
        private final ByteArrayOutputStream out = new ByteArrayOutputStream();

        Bytes b(int... v) {
            // Only the low 8 bits of each value are written, so larger values are truncated.
            for (int x : v) out.write(x);
            return this;
        }

        Bytes s(int... v) {
            // Each value goes out as 16 bits, low byte first: 0x1234 writes 0x34, then 0x12.
            for (int x : v) b(x, x >> 8);
            return this;
        }

        Bytes i(int v) {
            // Writes two little-endian halves, low half first, so 0x1000000 gives the bytes 00 00
            // 00 01.
            return s(v, v >> 16);
        }

        /** Two skipped bytes, format flags with palette and pixel data, then the image sizes. */
        static Bytes header(int... sizes) {
            // header(4, 2, 2, 2) writes an image count of 2, then each width and height as one
            // byte.
            return new Bytes().b(0, 0).i(0x1000000).s(sizes.length / 2).b(sizes);
        }

        Bytes table(int width, int... v) {
            // The 16-bit count is the number of whole entries of width bytes, and each field is a
            // single byte.
            return s(v.length / width).b(v);
        }

        /** Compact (count, 16-bit start) entries of the animation and sequence tables. */
        Bytes index(int... v) {
            s(v.length / 2);
            // index(2, 0, 1, 2) gives two entries: a count of 2 starting at 0, and a count of 1
            // starting at 2.
            for (int k = 0; k < v.length; k += 2) b(v[k]).s(v[k + 1]);
            return this;
        }

        Bytes palette(int... colors) {
            return s(0x4444).b(1, colors.length).s(colors);
        }

        Bytes pixels(int encoding, int[]... blobs) {
            s(encoding);
            for (int[] blob : blobs) s(blob.length).b(blob);
            return this;
        }

        byte[] bytes() {
            return out.toByteArray();
        }

        /** Compact trailer with no alpha data. */
        byte[] end() {
            return i(0).b(0).bytes();
        }
    }

    private static TileSprite load(byte[] raw) {
        TileSprite sprite = new TileSprite();
        sprite.load(raw, 0);
        return sprite;
    }

    /**
     * Image 0 is 4x2, image 1 is 2x2. Animation 0: image 0 at (1, 2) and image 1 mirrored at (5, 0);
     * animation 1: animation 0 nested at (10, 10). Cell 0: animation 0 for 2 ticks, then animation 1
     * moved by (3, 0) for 1 tick.
     */
    private static TileSprite scene() {
        // Part entries are (image, x, y, flags): flag 1 mirrors a part, and 0x10 makes the first
        // field an animation. Frame entries are (animation, ticks, dx, dy, a fifth byte left 0).
        // Palette indices 1, 2, 3 and 0 give red, green, blue and black.
        TileSprite sprite = load(Bytes.header(4, 2, 2, 2)
                .table(4, 0, 1, 2, 0, 1, 5, 0, 1, 0, 10, 10, 0x10)
                .index(2, 0, 1, 2)
                .table(5, 0, 2, 0, 0, 0, 1, 1, 3, 0, 0)
                .index(2, 0)
                .palette(0xF000, 0xFF00, 0xF0F0, 0xF00F)
                .pixels(0x5602, new int[] {1, 1, 2, 2, 3, 3, 0, 0}, new int[] {1, 2, 3, 0})
                .end());
        sprite.cacheFrame(0, 0, -1, -1);
        return sprite;
    }

    /** Glyphs 'a' (3 wide) and 'b' (5 wide) and glyph 0 (4 wide, spacing 1), 3 high; palette 4 is blue. */
    private static TileSprite font() {
        // There are three parts, image 0 at x 1 and images 1 and 2 at x 0, indexed as one
        // animation of three.
        TileSprite font = load(Bytes.header(4, 3, 3, 3, 5, 3)
                .table(4, 0, 1, 0, 0, 1, 0, 0, 0, 2, 0, 0, 0)
                .index(3, 0)
                .table(5)
                .index()
                .s(0x4444).b(5, 2).s(0xF000, 0xFF00, 0xF000, 0xFF00, 0xF000, 0xFF00, 0xF000, 0xFF00, 0xF000, 0xF00F)
                .pixels(0x5602, new int[12], new int[9], new int[15])
                .end());
        // Every pixel takes colour 1 of its palette, so palettes 0 to 3 draw red and palette 4
        // draws blue; only palettes 0 and 4 are cached.
        Arrays.fill(font.pixelData, (byte) 1);
        font.charMap = new byte[256];
        font.charMap['a'] = 1;
        font.charMap['b'] = 2;
        font.cacheFrame(0, 0, -1, -1);
        font.cacheFrame(4, 0, -1, -1);
        return font;
    }

    private static int pixel(Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0];
    }

    @BeforeClass
    public static void startHost() {
        // Images need the host's device
        Headless.main(new String[0]);
    }

    @Test
    public void loadsBothLayoutsAndEachPaletteEncoding() {
        // This static is read by every load, so it is restored in finally even if loading throws.
        FormatFlags.compact = false;
        TileSprite sprite;
        try {
            sprite = load(Bytes.header(2, 1)
                    .table(4, 0, 3, 4, 0)
                    .s(1).b(1, 0xEE).s(0).b(9, 8, 7, 6)
                    .table(5, 0, 5, 1, 2, 0)
                    .s(1).b(1, 0xEE).s(0)
                    .s(0x8888).b(1, 2, 0x12, 0x34, 0x56, 0x78, 0xF0, 0xF0, 0xF0, 0xF0)
                    .pixels(0x5602, new int[] {0, 1})
                    .bytes());
        } finally {
            FormatFlags.compact = true;
        }
        assertEquals(7, sprite.getFrameX(0));
        assertEquals(6, sprite.getFrameY(0));
        assertEquals(3, sprite.getOffsetX(0, 0));
        assertEquals(5, sprite.getFrameDelay(0, 0));
        assertEquals(1, sprite.cellCount);
        assertArrayEquals(new short[] {0x7531, (short) 0xFFFF}, sprite.palettes[0]);
        assertTrue(sprite.hasTransparency);
        assertArrayEquals(new byte[] {0, 1}, sprite.pixelData);

        sprite = load(Bytes.header(1, 1, 2, 1).table(4).index().table(5).index(2, 0)
                .s(0x6505).b(1, 3).s(0xF800, 0xF81F, 0x07E0)
                .pixels(0x5602, new int[] {2}, new int[] {0, 1})
                .end());
        assertEquals(1, sprite.cellCount);
        // The second colour is expected with alpha 0, which fits hasTransparency being true.
        assertArrayEquals(new short[] {(short) 0xFF00, 0x0F0F, (short) 0xF0F0}, sprite.palettes[0]);
        assertTrue(sprite.hasTransparency);
        // These are offsets into the concatenated pixelData: image 0's single byte sits at 0 and
        // image 1's two bytes start at 1, giving {2, 0, 1}.
        assertArrayEquals(new int[] {0, 1}, sprite.pixelOffsets);
        assertArrayEquals(new byte[] {2, 0, 1}, sprite.pixelData);

        sprite = load(Bytes.header(1, 1).table(4).index().table(5).index()
                .palette(0xF123, 0xFABC).pixels(0x5602, new int[] {1}).end());
        assertArrayEquals(new short[] {(short) 0xF123, (short) 0xFABC}, sprite.palettes[0]);
        assertFalse(sprite.hasTransparency);
    }

    @Test
    public void cachesEachPixelEncodingSiblingPalettesAndAlphaMasks() {
        // These are the eight indices of the 4x2 image. Each encoding must decode its bytes to
        // them, except 0x200, which carries its own expected indices.
        int[] runs = {1, 1, 1, 2, 2, 3, 0, 0};
        Object[][] encodings = {
            {0x64F0, new int[] {0x09, 0x06, 0x03, 0x04}, runs},
            {0x27F1, new int[] {0x83, 1, 0x82, 2, 3, 0x82, 0}, runs},
            {0x56F2, new int[] {3, 1, 0x83, 2, 2, 3, 2, 0}, runs},
            {0x1600, new int[] {0x11, 0x12, 0x23, 0x00}, runs},
            {0x400, new int[] {0x56, 0xB0}, runs},
            {0x200, new int[] {0xB2}, new int[] {1, 0, 1, 1, 0, 0, 1, 0}},
            {0x5602, runs, runs},
        };
        short[] palette = {0x0F00, 0x1F10, 0x2F20, 0x3F30};
        for (Object[] e : encodings) {
            TileSprite sprite = load(Bytes.header(4, 2).table(4).index().table(5).index()
                    .palette(0x0F00, 0x1F10, 0x2F20, 0x3F30).pixels((Integer) e[0], (int[]) e[1]).end());
            sprite.cacheFrame(0, 0, -1, -1);
            int[] indices = (int[]) e[2];
            short[] expected = new short[indices.length];
            for (int k = 0; k < indices.length; k++) expected[k] = palette[indices[k]];
            assertArrayEquals(Integer.toHexString((Integer) e[0]), expected, sprite.frameCache[0][0]);
        }

        TileSprite sprite = load(Bytes.header(2, 1).table(4).index().table(5).index()
                .s(0x4444).b(2, 2).s(0xF123, 0xF456, 0xF789, 0xFABC)
                .pixels(0x5602, new int[] {0, 1})
                .i(2).b(0, 0x80, 0x3C).i(7).b(1).bytes());
        sprite.cacheFrame(0, 0, -1, -1);
        // Palette 1, cached with 0 as its last argument, is expected to share palette 0's array
        // rather than hold its own colours.
        sprite.cacheFrame(1, 0, -1, 0);
        assertArrayEquals(new short[] {(short) 0x8123, 0x3456}, sprite.frameCache[0][0]);
        assertSame(sprite.frameCache[0][0], sprite.frameCache[1][0]);
        assertTrue(sprite.hasTransparency);
    }

    @Test
    public void recordsAndDrawsNestedAndMirroredParts() {
        TileSprite sprite = scene();
        // The record arrays hold one page of four parts. drawMode 2 fills them, and drawCount
        // counts the parts recorded.
        sprite.spriteData = new short[1][4][];
        sprite.xPositions = new short[1][4];
        sprite.yPositions = new short[1][4];
        sprite.widths = new short[1][4];
        sprite.heights = new short[1][4];
        sprite.transforms = new int[1][4];
        TileSprite.pageIndex = 0;
        TileSprite.drawCount = 0;
        TileSprite.drawMode = 2;
        try {
            // The last argument 1 mirrors the whole animation. Part 0 lands at x = 100 - (10 + 1)
            // - 4 = 85 and y = 50 + 10 + 2 = 62, and part 1 lands at 100 - (10 + 5) - 2 = 83.
            // Their transforms flip to 2 and 0.
            sprite.drawAnimation(1, 100, 50, 1);
        } finally {
            TileSprite.drawMode = 0;
        }
        assertEquals(2, TileSprite.drawCount);
        assertArrayEquals(new short[] {85, 83, 0, 0}, sprite.xPositions[0]);
        assertArrayEquals(new short[] {62, 60, 0, 0}, sprite.yPositions[0]);
        assertArrayEquals(new short[] {4, 2, 0, 0}, sprite.widths[0]);
        assertArrayEquals(new short[] {2, 2, 0, 0}, sprite.heights[0]);
        assertArrayEquals(new int[] {2, 0, 0, 0}, sprite.transforms[0]);
        // The recorded part holds the cache array itself, not a copy.
        assertSame(sprite.frameCache[0][1], sprite.spriteData[0][1]);

        Image image = Image.createImage(10, 4);
        // Cell 0 at the origin draws its first frame, animation 0 unmirrored: image 0 from (1, 2)
        // and image 1 mirrored from (5, 0).
        sprite.drawCellOrigin(image.getGraphics(), 0, 0, 0, 0, 0, 0);
        assertEquals(WHITE, pixel(image, 0, 0));
        assertEquals(RED, pixel(image, 1, 2));
        assertEquals(GREEN, pixel(image, 4, 2));
        assertEquals(BLUE, pixel(image, 2, 3));
        assertEquals(BLACK, pixel(image, 4, 3));
        // image 1 is [red green / blue black], mirrored left-right
        assertEquals(GREEN, pixel(image, 5, 0));
        assertEquals(RED, pixel(image, 6, 0));
        assertEquals(BLACK, pixel(image, 5, 1));
        assertEquals(BLUE, pixel(image, 6, 1));
    }

    @Test
    public void measuresBoundsWithoutDrawing() {
        int[] out = new int[4];
        // Unmirrored, part 0 spans x 111 to 115 and y 62 to 64, and part 1 spans x 115 to 117 and
        // y 60 to 62. out receives their union as left, top, right, bottom.
        scene().measureBounds(out, 1, 100, 50, 0);
        assertArrayEquals(new int[] {111, 60, 117, 64}, out);
        assertEquals(0, TileSprite.drawMode);
    }

    @Test
    public void drawsAndMeasuresText() {
        TileSprite font = font();
        // 'ab' measures 4 + 5, since each glyph except the last adds 1 of spacing; in 'a b' the
        // space adds 3.
        assertEquals(9, font.getTextWidth("ab"));
        assertEquals(12, font.getTextWidth("a b"));

        Image image = Image.createImage(40, 10);
        Graphics g = image.getGraphics();
        // an unclosed marker in the first text drawn leaves the palette as it was
        font.drawString(g, "<", 0, 0, Graphics.TOP | Graphics.LEFT);
        font.drawString(g, "a<b>a", 0, 0, Graphics.TOP | Graphics.LEFT);
        // Glyph 'a' covers x 0 to 2 and advances 4, so the marked 'b' spans 4 to 8 in blue and the
        // last 'a' spans 10 to 12 in red, leaving 13 unpainted.
        assertEquals(RED, pixel(image, 1, 1));
        assertEquals(BLUE, pixel(image, 5, 1));
        assertEquals(RED, pixel(image, 11, 1));
        assertEquals(WHITE, pixel(image, 13, 1));

        // Right-aligned at 39, 'ab' of width 9 starts at 30, so x 29 stays white.
        font.drawString(g, "ab", 39, 5, Graphics.TOP | Graphics.RIGHT);
        assertEquals(WHITE, pixel(image, 29, 6));
        assertEquals(RED, pixel(image, 30, 6));
        assertEquals(RED, pixel(image, 38, 6));
    }

    @Test
    public void wrapsWordsAndDrawsTheChosenLines() {
        TileSprite font = font();
        // pairs of (end offset, width) after the line count
        assertArrayEquals(new char[] {3, 3, 8, 6, 8, 8, 8}, Arrays.copyOf(font.wrapText("aa aa aa", 12, 0), 7));
        // A word wider than the limit is not split: 'bbbb ' ends at 5 with width 24, four glyphs
        // of 5 plus 1 spacing each.
        assertArrayEquals(new char[] {2, 5, 24, 6, 4}, Arrays.copyOf(font.wrapText("bbbb a", 10, 0), 5));
        // The newline ends the first line at 2. wrapText widths include trailing spacing, so 'ab'
        // is 10 here against 9 from getTextWidth.
        char[] lines = font.wrapText("ab\nb", 100, 0);
        assertArrayEquals(new char[] {2, 2, 10, 4, 6}, Arrays.copyOf(lines, 5));

        font.lineSpacing = 2;
        Image image = Image.createImage(20, 10);
        font.drawText(image.getGraphics(), "ab\nb".getBytes(), lines, 0, 0, 1, 1, 0);
        assertEquals(RED, pixel(image, 3, 1));
        assertEquals(WHITE, pixel(image, 6, 1));
        assertEquals(WHITE, pixel(image, 1, 6));

        font.drawText(image.getGraphics(), "ab\nb".getBytes(), lines, 0, 0, 0, -1, 0);
        assertEquals(RED, pixel(image, 6, 1));
        assertEquals(RED, pixel(image, 1, 6));
        assertEquals(WHITE, pixel(image, 1, 4));

        // a 2 pixel X offset on the part of 'a' widens "ab" from 10 to 12, as in drawing
        font.offsetX[1] = 2;
        assertEquals(12, font.wrapText("ab", 100, 0)[2]);
    }

    @Test
    public void playsLoopsAndHoldsAnimations() {
        TileSprite sprite = scene();
        Graphics g = Image.createImage(20, 20).getGraphics();
        assertFalse(sprite.isFinished(0));
        int[] frames = new int[8];
        for (int k = 0; k < 8; k++) {
            sprite.drawAnimated(0, g, 0, 0, k < 4);
            frames[k] = sprite.getCurrentFrame(0);
        }
        // frame 0 lasts 2 calls and frame 1 one; looping starts over, holding stops on the last frame
        assertArrayEquals(new int[] {0, 1, 2, 0, 1, 2, 1, 1}, frames);
        assertTrue(sprite.isFinished(0));
        // Resetting returns the cell to frame 0 and clears its finished state.
        sprite.resetAnimation(0);
        assertEquals(0, sprite.getCurrentFrame(0));
        assertFalse(sprite.isFinished(0));
    }
}
