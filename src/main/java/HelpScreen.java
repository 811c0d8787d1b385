import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The reader's help: the theme background with the help image /h.bin centred. Any key shows the
 * screen that opened it again.
 */
public final class HelpScreen extends Canvas {
    private Displayable back;
    private Image helpImage;

    public HelpScreen(final Displayable back) {
        this.back = back;
        this.setFullScreenMode(true);
        // If loading fails, the error is dropped and helpImage stays null.
        try {
            this.helpImage = Image.createImage("/h.bin");
        }
        catch (Exception ex) {
        }
    }

    public final void paint(final Graphics graphics) {
        // applyTheme rebuilds the background, so help follows the current theme. Anchor 0 is the
        // same as TOP | LEFT.
        graphics.drawImage(Layout.backgroundImage, 0, 0, 0);
        graphics.drawImage(this.helpImage, this.getWidth() / 2, this.getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
    }

    public final void keyPressed(final int keyCode) {
        // The same instance comes back, so the opener keeps its state.
        PMM.display.setCurrent(this.back);
    }
}
