import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

import org.junit.BeforeClass;

/**
 * Starts the real MIDlet in MicroEmulator's headless runner, in this JVM, and presses keys on
 * the screen it shows. Surefire gives each test class a JVM, and so a MIDlet, of its own.
 */
public abstract class MidletHarness {
    /** The colour of the placeholder font's glyph boxes. */
    static final int INK = 0x202020;

    @BeforeClass
    public static void startMidlet() throws Exception {
        final Thread host = new Thread(new Runnable() {
            public void run() {
                // The system class loader makes the MIDlet's classes the same ones whose statics
                // the tests read.
                org.microemu.app.Headless.main(new String[] { "--appclassloader", "system", "PMM" });
            }
        });
        // A daemon thread does not keep the JVM alive after the tests.
        host.setDaemon(true);
        host.start();
        waitFor(SplashCanvas.class);
    }

    /** Presses a key past the splash to the home list, once it is drawn: a repaint drops a key. */
    static void pastSplash() throws Exception {
        // The wait lets the splash draw first. A key taken before that is lost to the repaint.
        Thread.sleep(300);
        press(53);
        waitFor(List.class);
    }

    /** Waits until the screen shown is of the given class, and returns it. */
    static Displayable waitFor(final Class<?> screen) throws InterruptedException {
        // 100 tries of 50 ms give a screen about 5 s to appear.
        for (int i = 0; i < 100; ++i) {
            if (PMM.display != null && screen.isInstance(PMM.display.getCurrent())) {
                return PMM.display.getCurrent();
            }
            Thread.sleep(50);
        }
        throw new AssertionError("not shown: " + screen.getName() + ", but " + (PMM.display == null ? null : PMM.display.getCurrent()));
    }

    /** Presses and releases a key on the canvas shown. */
    static void press(final int keyCode) throws Exception {
        final Displayable screen = PMM.display.getCurrent();
        // Called straight on the test thread, so the screen's state is updated when press returns.
        call(screen, "keyPressed", keyCode);
        call(screen, "keyReleased", keyCode);
    }

    private static void call(final Displayable screen, final String event, final int keyCode) throws Exception {
        try {
            // getMethod sees only public methods. Canvas's own key methods are protected, so a
            // screen without a public override lands in the catch.
            screen.getClass().getMethod(event, int.class).invoke(screen, keyCode);
        }
        catch (NoSuchMethodException inherited) {
            // left to Canvas, which does nothing
        }
    }

    /** Holds a key down long enough to repeat, as the host calls keyRepeated. */
    static void repeat(final int keyCode) throws Exception {
        call(PMM.display.getCurrent(), "keyRepeated", keyCode);
    }

    /** A private static field of a class under test. */
    static Object field(final Class<?> owner, final String name) throws Exception {
        final java.lang.reflect.Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    /** The reader's top row. */
    static int topRow() throws Exception {
        return ((Integer) field(PageReaderCanvas.class, "topRow")).intValue();
    }

    /** Picks a home list item as the user would, through PMM's listener. */
    static void select(final int item) {
        final List home = (List) PMM.homeScreen;
        home.setSelectedIndex(item, true);
        // SELECT_COMMAND is what an IMPLICIT list sends. This works from any screen, because it
        // does not go through the list on display.
        PMM.midlet.commandAction(List.SELECT_COMMAND, home);
    }

    /** Dark pixels along the title's glyph row: each digit glyph's width less its 1 px gap. */
    static int titleInk() {
        final int h = PageReaderCanvas.font.glyphHeight;
        int ink = 0;
        for (int x = 0; x < GameData.screenWidth; ++x) {
            // The glyph row is centred in the title strip, and the check looks 2 px above its
            // bottom. For example, marginY 28 and h 16 give y 20.
            ink += pixel(PageReaderCanvas.titleImage, x, (Layout.marginY - h) / 2 + h - 2) == INK ? 1 : 0;
        }
        return ink;
    }

    /** The colour of one pixel of an image. */
    static int pixel(final Image image, final int x, final int y) {
        final int[] argb = new int[1];
        image.getRGB(argb, 0, 1, x, y, 1, 1);
        // Alpha is masked off, so results compare with plain RGB colours.
        return argb[0] & 0xFFFFFF;
    }
}
