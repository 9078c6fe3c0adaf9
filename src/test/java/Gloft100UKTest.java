/*
 * Boots the MIDlet headlessly and waits for its screen to become current. It paints one frame
 * off-screen and looks for sprite pixels and text pixels. Finally it checks that destroyApp clears
 * both statics and that a second boot builds a new screen.
 */
import static org.junit.Assert.*;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

public class Gloft100UKTest {
    @Test
    public void startShowsTheScreenAndDestroyClearsIt() throws Exception {
        Headless.main(new String[] {"--usesystemclassloader", "Gloft100UK"});
        Gloft100UK midlet = Gloft100UK.instance;
        GameScreen screen = Gloft100UK.screen;
        Display display = Display.getDisplay(midlet);
        // Polls up to 50 times at 20 ms, about a second, because the screen may become current
        // only after main returns.
        for (int i = 0; i < 50 && display.getCurrent() != screen; i++) {
            Thread.sleep(20);
        }
        assertSame(screen, display.getCurrent());

        MIDletAccess host = MIDletBridge.getMIDletAccess(midlet);
        // A repeated startApp, as on a resume, must keep the existing screen rather than build
        // another.
        host.startApp();
        assertSame(screen, Gloft100UK.screen);

        // Painted on the host's event thread, as the host paints, so no repaint runs alongside.
        int w = screen.getWidth(), h = screen.getHeight();
        Image image = Image.createImage(w, h);
        CountDownLatch painted = new CountDownLatch(1);
        display.callSerially(() -> {
            screen.paint(image.getGraphics());
            painted.countDown();
        });
        assertTrue(painted.await(5, TimeUnit.SECONDS));
        int[] rgb = new int[w * h];
        image.getRGB(rgb, 0, w, 0, 0, w, h);
        boolean sprite = false, text = false;
        for (int i = 0; i < rgb.length; i++) {
            // Only the presence of each exact ARGB value is checked, not where it lies.
            sprite |= rgb[i] == 0xFFFF8800;
            text |= rgb[i] == 0xFFFFFFFF;
        }
        assertTrue("sprite pixels", sprite);
        assertTrue("text pixels", text);

        host.destroyApp(true);
        // Nulling screen also ends the repaint thread, whose loop runs only while screen is that
        // canvas.
        assertNull(Gloft100UK.screen);
        assertNull(Gloft100UK.instance);
        Headless.main(new String[] {"--usesystemclassloader", "Gloft100UK"});
        assertNotNull(Gloft100UK.screen);
        assertNotSame(screen, Gloft100UK.screen);
    }
}
