import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Margins, colours and the background image of the five themes, 0..PageReaderCanvas.themeMax.
 */
public final class Layout {
    public static int marginX = 4;
    public static int gapX = 4;
    /**
     * The title strip's height: it holds the title digits of the tallest font, 24 px.
     */
    public static int marginY = 28;
    public static int backColor;
    public static int accentColor;
    public static int progressColor;
    public static Image backgroundImage;
    // Back colours stay light: the screens subtract 0x222222 and 0x111111 from them.
    private static final int[] backColors = { 0xFFFFFF, 0xF4ECD8, 0xE8F0FF, 0xEAF6E4, 0xF8E8EE };
    private static final int[] accentColors = { 0x3366CC, 0xB05A1A, 0x2244AA, 0x2E7D32, 0xAD1457 };
    private static final int[] progressColors = { 0x888888, 0x8D6E63, 0x5C6BC0, 0x66BB6A, 0xEC407A };

    /**
     * GameData.screenWidth and screenHeight must be set first, since createImage takes them as the
     * image size. theme must be 0..4.
     */
    public void applyTheme(final int theme) {
        Layout.backColor = Layout.backColors[theme];
        Layout.accentColor = Layout.accentColors[theme];
        Layout.progressColor = Layout.progressColors[theme];
        // Each call makes a new image, and the screens read this field when they paint.
        Layout.backgroundImage = Image.createImage(GameData.screenWidth, GameData.screenHeight);
        final Graphics graphics = Layout.backgroundImage.getGraphics();
        graphics.setColor(Layout.backColor);
        graphics.fillRect(0, 0, GameData.screenWidth, GameData.screenHeight);
        // Per-channel subtraction holds only while every channel is at least 0x22. For example,
        // 0xF4ECD8 - 0x222222 = 0xD2CAB6.
        graphics.setColor(Layout.backColor - 0x222222);
        graphics.fillRect(0, 0, GameData.screenWidth, Layout.marginY);
    }
}
