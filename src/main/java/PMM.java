/*
 * Starts the program and routes its home list. The first startApp call records the MIDlet and
 * display, measures the screen with a splash canvas, applies the theme, loads the font and builds
 * the one reader. It then fills the home list and hands the splash to a thread that shows the list
 * when the splash returns. The screen size must be set before applyTheme, which draws a background
 * image of exactly that size. commandAction maps list indices in order to Continue, the levels,
 * Search, About and Exit.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet. Its first start sets up the shared state, shows the splash and then the home list:
 * Continue, one item for each level, Search, About and Exit.
 */
public final class PMM extends MIDlet implements CommandListener {
    public static PMM midlet;
    public static Display display;
    public static Displayable homeScreen;

    protected void startApp() {
        // A second startApp, as after pauseApp, returns here, so the shared state and the reader
        // are built only once.
        if (PMM.midlet != null) {
            return;
        }
        PMM.midlet = this;
        PMM.display = Display.getDisplay(this);
        final SplashCanvas splash = new SplashCanvas();
        GameData.screenWidth = splash.getWidth();
        GameData.screenHeight = splash.getHeight();
        GameData.themes = new Layout();
        GameData.themes.applyTheme(GameData.themeIndex);
        GameData.gameFont = new Font();
        GameData.reader = new PageReaderCanvas();
        final List list = new List("PMM", List.IMPLICIT);
        list.append("Continue", null);
        // Each level's list index equals its number, so commandAction passes the index straight to
        // enterLevel; with levelCount 3 the list holds 7 items.
        for (int level = 1; level <= GameData.levelCount; ++level) {
            list.append(new StringBuffer().append("Level ").append(level).toString(), null);
        }
        list.append("Search", null);
        list.append("About", null);
        list.append("Exit", null);
        list.setCommandListener(this);
        PMM.homeScreen = list;
        PMM.showThenHome(splash, false);
    }

    /**
     * The splash and about screens block until a key, so each waits on a thread of its own before
     * the home list comes back.
     */
    private static void showThenHome(final SplashCanvas splash, final boolean about) {
        new Thread(new Runnable() {
            public void run() {
                try {
                    if (about) {
                        splash.showAndWaitForKey();
                    }
                    else {
                        splash.showAndWait();
                    }
                }
                catch (InterruptedException ex) {
                }
                PMM.display.setCurrent(PMM.homeScreen);
            }
        }).start();
    }

    public void commandAction(final Command command, final Displayable displayable) {
        // The selection is read from the home list rather than from the displayable passed in;
        // with levelCount 3, index 4 opens the keypad and index 5 shows About.
        final int item = ((List) PMM.homeScreen).getSelectedIndex();
        if (item == 0) {
            GameData.reader.enterSavedLevel(PageReaderCanvas.savedLevel, PMM.homeScreen);
        }
        else if (item <= GameData.levelCount) {
            GameData.reader.enterLevel(item, PMM.homeScreen);
        }
        else if (item == GameData.levelCount + 1) {
            PMM.display.setCurrent(new KeypadCanvas(PMM.homeScreen));
        }
        else if (item == GameData.levelCount + 2) {
            PMM.showThenHome(new SplashCanvas(), true);
        }
        else {
            try {
                new SplashCanvas().showExitScreen();
            }
            catch (InterruptedException ex) {
            }
        }
    }

    protected void pauseApp() {
    }

    public void destroyApp(final boolean unconditional) {
        this.notifyDestroyed();
    }
}
