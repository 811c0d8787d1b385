import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

/**
 * Shown when a search finds no further match: the theme background and the message in glyphs.
 * Any key shows the next screen.
 */
public final class ResultScreen extends Canvas {
    private Displayable next;
    private int[] message;

    public ResultScreen(final Displayable next, final int[] message) {
        this.next = next;
        this.message = message;
        this.setFullScreenMode(true);
    }

    public final void paint(final Graphics graphics) {
        graphics.drawImage(Layout.backgroundImage, 0, 0, 0);
        // Text starts at the right margin two title strips down and wraps between the margins. For
        // example, a 176 px screen gives right edge 172, width 168 and top 56.
        GameData.gameFont.drawSeqAligned(graphics, this.message, this.message.length, this.getWidth() - Layout.marginX, 2 * Layout.marginY, this.getWidth() - 2 * Layout.marginX, 0);
    }

    public final void keyPressed(final int keyCode) {
        // next is shown exactly as passed in.
        PMM.display.setCurrent(this.next);
    }
}
