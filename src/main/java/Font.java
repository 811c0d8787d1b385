import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The glyph font. Resource /f<n>.bin holds the glyph height, the 256 glyph widths (one byte each,
 * by glyph code) and then a PNG strip with the glyphs side by side in code order.
 */
public final class Font {
    public int glyphHeight;
    public int[] glyphWidths;
    private int[] glyphOffsets;
    private Image glyphStrip;

    public Font() {
        this.glyphWidths = new int[256];
        // Offsets are running sums of the widths, so each glyph's place in the strip follows from
        // the table alone.
        this.glyphOffsets = new int[256];
        this.reload();
    }

    /**
     * Loads font number PageReaderCanvas.fontIndex.
     */
    public final void reload() {
        try {
            final DataInputStream stream = new DataInputStream(this.getClass().getResourceAsStream(new StringBuffer().append("/f").append(PageReaderCanvas.fontIndex).append(".bin").toString()));
            this.glyphHeight = stream.readUnsignedByte();
            int x = 0;
            for (int code = 0; code < 256; ++code) {
                // A glyph starts where the ones before it end. For example, widths 5 and 7 for
                // codes 0 and 1 put code 2 at x 12.
                this.glyphOffsets[code] = x;
                this.glyphWidths[code] = stream.readUnsignedByte();
                x += this.glyphWidths[code];
            }
            // The PNG starts right after the width table. The loop must read exactly 256 bytes so
            // the image is decoded from the right place.
            this.glyphStrip = Image.createImage(stream);
            stream.close();
        }
        catch (IOException error) {
            error.printStackTrace();
        }
    }

    /**
     * Draws one glyph with its top left corner at x, y.
     */
    public final void drawGlyph(final Graphics graphics, final int code, final int x, final int y) {
        graphics.drawRegion(this.glyphStrip, this.glyphOffsets[code], 0, this.glyphWidths[code], this.glyphHeight, 0, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws seq[0..last] right to left, the first glyph's right edge at x. Returns true once less
     * than a glyph height of the width is left, so the row takes no more glyphs.
     */
    public final boolean drawSeq(final Graphics graphics, final int[] seq, final int last, int x, final int y, final int width) {
        // The row's left limit. For example, x 172 and width 168 give 4.
        final int left = x - width;
        for (int i = 0; i <= last; ++i) {
            x -= this.glyphWidths[seq[i]];
            this.drawGlyph(graphics, seq[i], x, y);
        }
        // For example, 10 px left with a glyph height of 12 reports the row as full.
        return x - left < this.glyphHeight;
    }

    /**
     * Draws count glyphs right to left from x, wrapping at spaces (151) onto the rows below when a
     * word would pass width. Align 0, the only one used, is flush right.
     */
    public final void drawSeqAligned(final Graphics graphics, final int[] seq, final int count, final int x, int y, final int width, final int align) {
        int rowX = x;
        for (int i = 0; i < count; ++i) {
            // A wrap is weighed only where a word starts, after a space. A word wider than the
            // whole width is never split and runs past the left limit.
            if (i > 0 && seq[i - 1] == 151) {
                int wordWidth = 0;
                for (int j = i; j < count && seq[j] != 151; ++j) {
                    wordWidth += this.glyphWidths[seq[j]];
                }
                // The word is measured up to the next space, without it, so a trailing space never
                // forces a wrap.
                if (rowX - wordWidth < x - width) {
                    rowX = x;
                    y += this.glyphHeight;
                }
            }
            rowX -= this.glyphWidths[seq[i]];
            this.drawGlyph(graphics, seq[i], rowX, y);
        }
    }

    /**
     * A w x h frame in the current colour, filled when selected, with the label centred in it.
     */
    public final void drawButton(final Graphics graphics, final int[] label, final int x, final int y, final int w, final int h, final boolean selected) {
        if (selected) {
            graphics.fillRect(x, y, w, h);
        }
        else {
            graphics.drawRect(x, y, w, h);
        }
        int labelWidth = 0;
        for (int i = 0; i < label.length; ++i) {
            labelWidth += this.glyphWidths[label[i]];
        }
        // The right edge goes at x + (w + labelWidth) / 2. For example, w 60 and a 20 px label
        // span x + 20 to x + 40. The passed width equals the label's, so the return value is not
        // used.
        this.drawSeq(graphics, label, label.length - 1, x + (w + labelWidth) / 2, y + (h - this.glyphHeight) / 2, labelWidth);
    }
}
