/**
 * State shared by the screens: the screen size, the fonts, the theme and the one reader.
 */
public final class GameData {
    /**
     * Set from the splash canvas before applyTheme builds a background image of this size.
     */
    public static int screenWidth;
    public static int screenHeight;
    public static Font gameFont;
    public static PageReaderCanvas reader;
    /**
     * Real levels are 1..levelCount. Level 0 comes before them and levelCount + 1 is the page that
     * the reader's key 0 toggles to.
     */
    public static int levelCount = 3;
    public static String levelPrefix = "peb";
    public static int themeIndex;
    public static Layout themes;
}
