/*
 * Checks the splash, About and Exit screens in one running MIDlet. Each test starts on the screen
 * the one before left, so the test1 to test3 names and name ordering fix their sequence. Screens
 * are told apart by the centre pixel of the canvas painted off-screen.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Start, About and Exit, in that order, on one running MIDlet. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class HomeTest extends MidletHarness {
    /** The centre pixel of a splash screen, that is of its image. */
    private static int centre(final SplashCanvas splash) {
        final Image shot = Image.createImage(GameData.screenWidth, GameData.screenHeight);
        splash.paint(shot.getGraphics());
        return pixel(shot, GameData.screenWidth / 2, GameData.screenHeight / 2);
    }

    @Test
    public void test1SplashWaitsForAKeyThenShowsTheHomeList() throws Exception {
        final SplashCanvas splash = (SplashCanvas) waitFor(SplashCanvas.class);
        assertEquals(0xEEEEEE, centre(splash));
        // After 300 ms with no key the splash is still shown; key 53, the 5 key, moves on.
        Thread.sleep(300);
        assertSame(splash, PMM.display.getCurrent());
        press(53);
        final List home = (List) waitFor(List.class);
        // Continue, levelCount levels, Search, About and Exit: 7 items for three levels.
        assertEquals(GameData.levelCount + 4, home.size());
        assertEquals("Continue", home.getString(0));
        assertEquals("Exit", home.getString(home.size() - 1));
    }

    @Test
    public void test2AboutWaitsForAKeyThenShowsTheHomeList() throws Exception {
        select(GameData.levelCount + 2);
        final SplashCanvas about = (SplashCanvas) waitFor(SplashCanvas.class);
        assertEquals(0xDDEEFF, centre(about));
        Thread.sleep(300);
        assertSame(about, PMM.display.getCurrent());
        press(53);
        waitFor(List.class);
    }

    @Test
    public void test3ExitScreenEndsTheMidletOnTheNextKey() throws Exception {
        // With three levels, index 6 is Exit.
        select(GameData.levelCount + 3);
        final SplashCanvas exit = (SplashCanvas) waitFor(SplashCanvas.class);
        assertEquals(0xFFEEDD, centre(exit));
        // The emulator's current MIDlet is PMM before the key and another one after it, so the key
        // ends the MIDlet.
        assertSame(PMM.midlet, org.microemu.MIDletBridge.getCurrentMIDlet());
        press(53);
        assertNotSame(PMM.midlet, org.microemu.MIDletBridge.getCurrentMIDlet());
    }
}
