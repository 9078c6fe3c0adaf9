/*
 * Loads a sprite and a bitmap font from bundled resources. showNotify then starts a thread that
 * asks for a repaint every 100 ms. That thread stops once Gloft100UK.screen no longer refers to
 * this canvas. Each paint clears the screen and draws the sprite's cell 0, looping, at (10, 30).
 * It then centres the title and draws the paragraph wrapped to leave a 10-pixel margin on each
 * side.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

// The game's screen: loads the sprite and font data, then repaints a few times a second while it
// is Gloft100UK's screen.
public class GameScreen extends Canvas implements Runnable {
    public static final String TITLE = "Ready";
    public static final String TEXT = "A short paragraph in the bitmap font, wrapped to the width of the screen.";

    public TileSprite sprite = new TileSprite();
    public TileSprite font = new TileSprite();
    private boolean running;

    public GameScreen() {
        sprite.load(readResource("/sprite.bin"), 0);
        sprite.cacheFrame(0, 0, -1, -1);
        // The font data starts with its 256-byte character map
        byte[] raw = readResource("/font.bin");
        font.charMap = new byte[256];
        // The map is copied out first, and the sprite data is parsed from offset 256, just past
        // it.
        System.arraycopy(raw, 0, font.charMap, 0, 256);
        font.load(raw, 256);
        font.cacheFrame(0, 0, -1, -1);
        font.lineSpacing = 3;
    }

    private byte[] readResource(String name) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            InputStream in = getClass().getResourceAsStream(name);
            byte[] buf = new byte[1024];
            int n;
            // Read failures are swallowed, so the result holds whatever bytes arrived, possibly
            // none.
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            in.close();
        } catch (IOException e) {
        }
        return out.toByteArray();
    }

    protected void showNotify() {
        // running is never cleared, so each screen starts at most one repaint thread.
        if (!running) {
            running = true;
            new Thread(this).start();
        }
    }

    public void run() {
        while (Gloft100UK.screen == this) {
            repaint();
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
            }
        }
    }

    protected void paint(Graphics g) {
        g.setColor(0x000040);
        g.fillRect(0, 0, getWidth(), getHeight());
        sprite.drawAnimated(0, g, 10, 30, true);
        font.drawString(g, TITLE, getWidth() / 2, 70, Graphics.HCENTER | Graphics.TOP);
        char[] lines = font.wrapText(TEXT, getWidth() - 20, 0);
        font.drawText(g, TEXT.getBytes(), lines, 10, 90, 0, -1, 0);
    }
}
