/*
 * Pages through level files of glyph bytes laid out right to left, and searches them for a glyph
 * key typed on the keypad. loadLevel reads a level into pageData and buildPageTable wraps it into
 * rows, recording each row's start in pageOffsets. drawFrame then has renderRows draw visibleRows
 * rows from topRow into frameImage, which paint copies. startSequence and runSequence stream the
 * level files in order looking for seqKey, and on a hit load that level, scroll to it and mark the
 * match for one frame. Nearly all state is static, including loop scratch that buildPageTable and
 * renderRows share, so only one layout or draw may run at a time.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PageReaderCanvas extends Canvas {
    /**
     * Highest theme index; key 7 cycles GameData.themeIndex from 0 up to this and back to 0.
     */
    public static int themeMax = 4;
    public static Graphics frameGraphics;
    public static Image frameImage;
    public static Font font;
    /**
     * Bytes of the open level; layout starts at offset 1, so byte 0 is never shown. 151 is the
     * break glyph, 253 plus an id byte is an image, and 255 ends a row.
     */
    public byte[] pageData;
    /**
     * Start offset of each row, row 1 first. A negative entry -(id * 1000 + y) marks a row covered
     * by image id from pixel y down, and entry totalRows holds pageData.length so the last row's
     * length is a difference.
     */
    public int[] pageOffsets;
    public static Image titleImage;
    public static Image embeddedImage;
    /**
     * Scratch for one row, filled from index 1 by renderRows and from 0 with title digits by
     * buildPageTable; its 128 entries bound a row to 127 glyphs.
     */
    public static int[] glyphCodes;
    /**
     * dataStream is the open level file; seqStream is a separate stream the search reads forward
     * through all levels, kept open between calls so a search can resume.
     */
    public static InputStream dataStream;
    public static InputStream seqStream;
    /**
     * pageData offset of the text at the top of the screen; buildPageTable finds its row again
     * after re-wrapping, and 1 means the start of a level.
     */
    public static int topOffset;
    /**
     * Level on screen: 1 to levelCount are numbered, while 0 and levelCount + 1 are reachable but
     * get no title number.
     */
    public static int currentLevel;
    /**
     * Level the search stream is reading; past levelCount the search has ended.
     */
    public static int seqIndex;
    /**
     * Last level from 1 to levelCount that was loaded, or the one given to enterSavedLevel; key 0
     * returns to it from levelCount + 1.
     */
    public static int savedLevel;
    public static Displayable returnScreen;
    /**
     * Rows per screen, contentH / glyphHeight, lowered to the row count for short levels.
     */
    public static int visibleRows;
    public static int fontIndex;
    private static int dataPos;
    private static int rowIdx;
    /**
     * First row shown; scrolling keeps it between 1 and totalRows - visibleRows.
     */
    private static int topRow;
    private static int drawCounter;
    private static int lastBreakPos;
    private static int spaceCount;
    private static int spaceExtra;
    private static int spaceRemainder;
    private static int curByte;
    private static int drawY;
    private static int drawX;
    private static int lineLen;
    private static int lineWidth;
    private static int colIdx;
    /**
     * imgW and colIdx are reused scratch; renderRows keeps image sizes and skipped row counts in
     * them.
     */
    private static int imgW;
    /**
     * One more than the last row index, since rows start at 1; also the index of the pageOffsets
     * sentinel.
     */
    private static int totalRows;
    private static int screenW;
    private static int screenH;
    private static int contentW;
    private static int contentH;
    /**
     * seqPos counts bytes read from the current search file, so the byte at file offset p has
     * seqPos p + 1. seqLen is the key length, or the span of a match while it is drawn. matchIdx
     * and matchLen track a candidate match.
     */
    private static int[] seqKey;
    /**
     * Set during a search: drawProgress then skips the spinner, and renderRows marks the match and
     * then clears it.
     */
    private static boolean highlight;
    private static int seqPos;
    private static int matchIdx;
    private static int matchLen;
    private static int seqLen;
    
    public PageReaderCanvas() {
        this.setFullScreenMode(true);
        PageReaderCanvas.dataStream = null;
        PageReaderCanvas.glyphCodes = new int[128];
        PageReaderCanvas.screenW = GameData.screenWidth;
        PageReaderCanvas.screenH = GameData.screenHeight;
        PageReaderCanvas.savedLevel = 0;
        PageReaderCanvas.frameImage = Image.createImage(PageReaderCanvas.screenW, PageReaderCanvas.screenH);
        PageReaderCanvas.frameGraphics = PageReaderCanvas.frameImage.getGraphics();
        PageReaderCanvas.font = new Font();
        PageReaderCanvas.topOffset = 1;
        // Room for 1023 rows per level, row 0 unused, plus the sentinel.
        this.pageOffsets = new int[1024];
    }
    
    /**
     * Loads and shows a level; a failure is printed and the current screen stays.
     */
    public final void enterLevel(final int currentLevel, final Displayable returnScreen) {
        PageReaderCanvas.returnScreen = returnScreen;
        try {
            PageReaderCanvas.currentLevel = currentLevel;
            this.openLevel(PageReaderCanvas.currentLevel);
        }
        catch (Exception error) {
            error.printStackTrace();
        }
    }
    
    /**
     * Like enterLevel, but first records the level as savedLevel even outside 1..levelCount, so
     * key 0 can return to it.
     */
    public final void enterSavedLevel(final int savedLevel, final Displayable returnScreen) {
        PageReaderCanvas.returnScreen = returnScreen;
        try {
            PageReaderCanvas.currentLevel = (PageReaderCanvas.savedLevel = savedLevel);
            this.openLevel(PageReaderCanvas.currentLevel);
        }
        catch (Exception error) {
            error.printStackTrace();
        }
    }
    
    public final void paint(final Graphics graphics) {
        graphics.drawImage(PageReaderCanvas.frameImage, 0, 0, Graphics.TOP | Graphics.LEFT);
    }
    
    /**
     * Draws /w.bin centred and flushes it, so it shows while a level loads or re-wraps; unlike
     * drawProgress it lets a missing image throw.
     */
    private void showWaitScreen() throws Exception {
        PageReaderCanvas.frameGraphics.drawImage(Image.createImage("/w.bin"), (PageReaderCanvas.screenW - 48) / 2, (PageReaderCanvas.screenH - 48) / 2, Graphics.TOP | Graphics.LEFT);
        this.repaint();
        this.serviceRepaints();
    }
    
    /**
     * The first call of a search draws the spinner and a black 48 by 4 track under it; later
     * calls, with highlight set, only grow the accent fill to 46 * seqIndex / levelCount px, so
     * levelCount 20 and seqIndex 10 give 23 px.
     */
    private static void drawProgress(final Graphics graphics) {
        if (!PageReaderCanvas.highlight) {
            try {
                graphics.drawImage(Image.createImage("/s.bin"), (PageReaderCanvas.screenW - 48) / 2, (PageReaderCanvas.screenH - 48) / 2, Graphics.TOP | Graphics.LEFT);
            }
            catch (IOException ex) {}
            graphics.setColor(0);
            graphics.fillRect((PageReaderCanvas.screenW - 48) / 2, PageReaderCanvas.screenH / 2 + 24, 48, 4);
        }
        graphics.setColor(Layout.accentColor);
        graphics.fillRect((PageReaderCanvas.screenW - 48) / 2 + 1, PageReaderCanvas.screenH / 2 + 26 - 1, 46 * PageReaderCanvas.seqIndex / GameData.levelCount, 2);
    }
    
    /**
     * Draws rows from topRow until visibleRows rows are covered, an image counting for every row
     * it spans. dataPos carries from row to row but is reset from pageOffsets at each positive
     * entry.
     */
    private void renderRows() {
        PageReaderCanvas.rowIdx = PageReaderCanvas.topRow;
        PageReaderCanvas.drawY = Layout.marginY;
        PageReaderCanvas.dataPos = 1;
        if (this.pageOffsets[PageReaderCanvas.rowIdx] > 0) {
            PageReaderCanvas.topOffset = (PageReaderCanvas.dataPos = this.pageOffsets[PageReaderCanvas.rowIdx]);
        }
        // drawCounter numbers glyphs the way seqPos does, since seqPos rises after each read. With
        // topOffset 400, the byte at offset 400 counts as 401.
        PageReaderCanvas.drawCounter = PageReaderCanvas.topOffset;
        do {
            if (this.pageOffsets[PageReaderCanvas.rowIdx] > 0) {
                PageReaderCanvas.dataPos = this.pageOffsets[PageReaderCanvas.rowIdx];
            }
            // byte 253 starts an embedded image; negative offsets are rows covered by one
            if (this.pageData[PageReaderCanvas.dataPos] + 256 == 253 | this.pageOffsets[PageReaderCanvas.rowIdx] < 0) {
                try {
                    // The byte is signed: 253 is stored as -3, and only -3 + 256 equals 253.
                    if (this.pageData[PageReaderCanvas.dataPos] + 256 == 253) {
                        PageReaderCanvas.embeddedImage = Image.createImage(new StringBuffer().append("/i").append(Integer.toString(this.pageData[++PageReaderCanvas.dataPos])).append(".bin").toString());
                        PageReaderCanvas.imgW = PageReaderCanvas.embeddedImage.getHeight();
                        // colIdx is the visible height, the image height clipped to the space left
                        // below drawY: contentH 200, marginY 20 and drawY 180 leave 40 px, so a 64
                        // px image shows 40.
                        PageReaderCanvas.colIdx = ((PageReaderCanvas.imgW > PageReaderCanvas.contentH - PageReaderCanvas.drawY + Layout.marginY) ? (PageReaderCanvas.contentH - PageReaderCanvas.drawY + Layout.marginY) : PageReaderCanvas.imgW);
                        // Width is capped at contentW and the image is centred in the text area.
                        PageReaderCanvas.imgW = ((PageReaderCanvas.contentW > PageReaderCanvas.embeddedImage.getWidth()) ? PageReaderCanvas.embeddedImage.getWidth() : PageReaderCanvas.contentW);
                        PageReaderCanvas.drawX = (PageReaderCanvas.contentW - PageReaderCanvas.imgW) / 2 + Layout.marginX + Layout.gapX;
                        PageReaderCanvas.frameGraphics.drawRegion(PageReaderCanvas.embeddedImage, 0, 0, PageReaderCanvas.imgW, PageReaderCanvas.colIdx, 0, PageReaderCanvas.drawX, PageReaderCanvas.drawY, 0);
                        ++PageReaderCanvas.dataPos;
                    }
                    else {
                        // Top row falls inside an image: -offset / 1000 is its id and -offset %
                        // 1000 the first pixel row. Example: -3024 gives /i3.bin from y 24,
                        // leaving 16 px of a 40 px image.
                        PageReaderCanvas.embeddedImage = Image.createImage(new StringBuffer().append("/i").append(Integer.toString(-this.pageOffsets[PageReaderCanvas.rowIdx] / 1000)).append(".bin").toString());
                        PageReaderCanvas.imgW = PageReaderCanvas.embeddedImage.getHeight() - -this.pageOffsets[PageReaderCanvas.rowIdx] % 1000;
                        PageReaderCanvas.colIdx = ((PageReaderCanvas.imgW > PageReaderCanvas.contentH - PageReaderCanvas.drawY + Layout.marginY) ? (PageReaderCanvas.contentH - PageReaderCanvas.drawY + Layout.marginY) : PageReaderCanvas.imgW);
                        PageReaderCanvas.imgW = ((PageReaderCanvas.contentW > PageReaderCanvas.embeddedImage.getWidth()) ? PageReaderCanvas.embeddedImage.getWidth() : PageReaderCanvas.contentW);
                        PageReaderCanvas.drawX = (PageReaderCanvas.contentW - PageReaderCanvas.imgW) / 2 + Layout.marginX + Layout.gapX;
                        PageReaderCanvas.frameGraphics.drawRegion(PageReaderCanvas.embeddedImage, 0, -this.pageOffsets[PageReaderCanvas.rowIdx] % 1000, PageReaderCanvas.imgW, PageReaderCanvas.colIdx, 0, PageReaderCanvas.drawX, PageReaderCanvas.drawY, 0);
                    }
                    // Skips the rows the drawn part spans, matching the height / glyphHeight + 1
                    // rows buildPageTable reserved: a 40 px image with 12 px glyphs covers 4 rows.
                    PageReaderCanvas.imgW = PageReaderCanvas.colIdx / PageReaderCanvas.font.glyphHeight + 1;
                    PageReaderCanvas.rowIdx += PageReaderCanvas.imgW;
                    PageReaderCanvas.drawY += PageReaderCanvas.imgW * PageReaderCanvas.font.glyphHeight;
                    PageReaderCanvas.embeddedImage = null;
                }
                catch (Exception ex) {}
            }
            else {
                // text row, drawn right to left and justified by widening glyph 151
                PageReaderCanvas.drawX = PageReaderCanvas.screenW - Layout.marginX;
                // Restarts at the row's start, so rows wrapped before it or an image above do not
                // shift the mark.
                PageReaderCanvas.drawCounter = PageReaderCanvas.dataPos;
                PageReaderCanvas.spaceCount = 0;
                // Row length from the next row's start; the sentinel at totalRows covers the last
                // row.
                PageReaderCanvas.lineLen = this.pageOffsets[PageReaderCanvas.rowIdx + 1] - PageReaderCanvas.dataPos;
                PageReaderCanvas.lineWidth = 0;
                PageReaderCanvas.spaceExtra = 0;
                PageReaderCanvas.spaceRemainder = 0;
                // Bytes land in glyphCodes from index 1; curByte ends as the row's last byte,
                // which the justification test reads.
                for (PageReaderCanvas.colIdx = 1; PageReaderCanvas.lineLen >= PageReaderCanvas.colIdx; ++PageReaderCanvas.colIdx) {
                    PageReaderCanvas.curByte = this.pageData[PageReaderCanvas.dataPos++];
                    if (PageReaderCanvas.curByte < 0) {
                        PageReaderCanvas.curByte += 256;
                    }
                    if (PageReaderCanvas.curByte == 151) {
                        ++PageReaderCanvas.spaceCount;
                    }
                    PageReaderCanvas.glyphCodes[PageReaderCanvas.colIdx] = PageReaderCanvas.curByte;
                    PageReaderCanvas.lineWidth += PageReaderCanvas.font.glyphWidths[PageReaderCanvas.curByte];
                }
                // A row ended by 255 keeps natural spacing. Other rows with two or more 151s drop
                // their last glyph (for a wrapped row, the 151 it was cut after) and share the
                // spare width among the remaining 151s; the > 1 test keeps the divisor at least 1.
                // Example: contentW 100, width 88 and 5 spaces give 2 px each and 1 more for the
                // first 2.
                if (PageReaderCanvas.spaceCount > 1 && PageReaderCanvas.curByte != 255) {
                    --PageReaderCanvas.spaceCount;
                    --PageReaderCanvas.lineLen;
                    PageReaderCanvas.lineWidth -= PageReaderCanvas.font.glyphWidths[151];
                    PageReaderCanvas.spaceExtra = (PageReaderCanvas.contentW - PageReaderCanvas.lineWidth) / PageReaderCanvas.spaceCount;
                    PageReaderCanvas.spaceRemainder = (PageReaderCanvas.contentW - PageReaderCanvas.lineWidth) % PageReaderCanvas.spaceCount;
                }
                for (PageReaderCanvas.colIdx = 1; PageReaderCanvas.lineLen >= PageReaderCanvas.colIdx; ++PageReaderCanvas.colIdx) {
                    // drawX steps left by each glyph's width before drawing, so the first byte is
                    // rightmost.
                    PageReaderCanvas.drawX -= PageReaderCanvas.font.glyphWidths[PageReaderCanvas.glyphCodes[PageReaderCanvas.colIdx]];
                    if (PageReaderCanvas.glyphCodes[PageReaderCanvas.colIdx] == 151) {
                        PageReaderCanvas.drawX -= PageReaderCanvas.spaceExtra;
                        // spaceRemainder counts down, giving the first spaces one extra pixel.
                        if (PageReaderCanvas.spaceRemainder-- > 0) {
                            --PageReaderCanvas.drawX;
                        }
                    }
                    // Only while a hit is being shown and this level is the one the search stopped
                    // in.
                    if (PageReaderCanvas.highlight && PageReaderCanvas.currentLevel == PageReaderCanvas.seqIndex) {
                        ++PageReaderCanvas.drawCounter;
                        if (PageReaderCanvas.drawCounter >= PageReaderCanvas.seqPos && PageReaderCanvas.drawCounter < PageReaderCanvas.seqPos + PageReaderCanvas.seqLen) {
                            PageReaderCanvas.frameGraphics.setColor(Layout.accentColor);
                            PageReaderCanvas.frameGraphics.fillRect(PageReaderCanvas.drawX, PageReaderCanvas.drawY, PageReaderCanvas.font.glyphWidths[PageReaderCanvas.glyphCodes[PageReaderCanvas.colIdx]], PageReaderCanvas.font.glyphHeight);
                        }
                    }
                    PageReaderCanvas.font.drawGlyph(PageReaderCanvas.frameGraphics, PageReaderCanvas.glyphCodes[PageReaderCanvas.colIdx], PageReaderCanvas.drawX, PageReaderCanvas.drawY);
                }
                PageReaderCanvas.drawY += PageReaderCanvas.font.glyphHeight;
                ++PageReaderCanvas.rowIdx;
            }
        } while (PageReaderCanvas.rowIdx - PageReaderCanvas.topRow < PageReaderCanvas.visibleRows);
        // Clearing it limits the mark to the first frame after a hit; any later redraw draws the
        // text plain.
        PageReaderCanvas.highlight = false;
    }
    
    /**
     * Redraws background, title band and rows, then a 2 px scroll bar at marginX.
     */
    private void drawFrame() throws Exception {
        PageReaderCanvas.frameGraphics.drawImage(Layout.backgroundImage, 0, 0, 0);
        PageReaderCanvas.frameGraphics.drawImage(PageReaderCanvas.titleImage, 0, 0, 0);
        this.renderRows();
        // Bar length and position scale to contentH; totalRows is at least 2, so there is no
        // division by zero. Example: contentH 200, visibleRows 16 and totalRows 80 give a 40 px
        // bar, and topRow 20 puts it 50 px down; 6 px is the floor.
        int barHeight = PageReaderCanvas.visibleRows * PageReaderCanvas.contentH / PageReaderCanvas.totalRows;
        if (barHeight < 6) {
            barHeight = 6;
        }
        final int barTop = PageReaderCanvas.topRow * PageReaderCanvas.contentH / PageReaderCanvas.totalRows;
        // The bar track, a little darker than the background, in the 2 px strip left of the text.
        PageReaderCanvas.frameGraphics.setColor(Layout.backColor - 0x111111);
        PageReaderCanvas.frameGraphics.fillRect(Layout.marginX, Layout.marginY, 2, PageReaderCanvas.contentH);
        PageReaderCanvas.frameGraphics.setColor(Layout.progressColor);
        PageReaderCanvas.frameGraphics.fillRect(Layout.marginX, Layout.marginY + barTop, 2, barHeight);
        this.repaint();
        this.serviceRepaints();
    }
    
    /**
     * Rebuilds the title band and the row table for pageData with the current font and screen, and
     * sets topRow to the row holding topOffset. renderRows relies on the pageOffsets, totalRows
     * and visibleRows this leaves, so it runs after each level load, font change or theme change.
     */
    private void buildPageTable() throws IOException {
        PageReaderCanvas.titleImage = null;
        // The band is a copy of the top marginY pixels of Layout.backgroundImage, so rebuilding
        // after a theme change refreshes it too.
        PageReaderCanvas.titleImage = Image.createImage(PageReaderCanvas.screenW, Layout.marginY);
        PageReaderCanvas.titleImage.getGraphics().drawRegion(Layout.backgroundImage, 0, 0, PageReaderCanvas.screenW, Layout.marginY, 0, 0, 0, 0);
        if (PageReaderCanvas.currentLevel > 0 && PageReaderCanvas.currentLevel < GameData.levelCount + 1) {
            // level number in the title, written with the digit glyphs from 162 on
            int currentLevel = PageReaderCanvas.currentLevel;
            PageReaderCanvas.lineLen = -1;
            PageReaderCanvas.lineWidth = 0;
            while (currentLevel != 0) {
                // Digits are stored lowest first: level 12 gives 164, then 163.
                final int digitGlyph = currentLevel % 10 + 162;
                PageReaderCanvas.glyphCodes[++PageReaderCanvas.lineLen] = digitGlyph;
                PageReaderCanvas.lineWidth += PageReaderCanvas.font.glyphWidths[digitGlyph];
                currentLevel /= 10;
            }
            // drawX, half the run's width right of centre, is passed as the run's right end;
            // lineLen is its last index.
            PageReaderCanvas.drawX = PageReaderCanvas.screenW / 2 + PageReaderCanvas.lineWidth / 2;
            PageReaderCanvas.font.drawSeq(PageReaderCanvas.titleImage.getGraphics(), PageReaderCanvas.glyphCodes, PageReaderCanvas.lineLen, PageReaderCanvas.drawX, (Layout.marginY - PageReaderCanvas.font.glyphHeight) / 2, PageReaderCanvas.drawX);
        }
        // Text spans from marginX + gapX to screenW - marginX; the scroll bar sits in the gap at
        // marginX.
        PageReaderCanvas.contentW = PageReaderCanvas.screenW - 2 * Layout.marginX - Layout.gapX;
        PageReaderCanvas.contentH = PageReaderCanvas.screenH - 2 * Layout.marginY;
        PageReaderCanvas.visibleRows = PageReaderCanvas.contentH / PageReaderCanvas.font.glyphHeight;
        PageReaderCanvas.rowIdx = 1;
        PageReaderCanvas.dataPos = 1;
        do {
            this.pageOffsets[PageReaderCanvas.rowIdx++] = PageReaderCanvas.dataPos;
            // lastBreakPos is the position of the last 151 in the row. Starting it at 1 means a
            // row with no break is cut after its first byte.
            PageReaderCanvas.lastBreakPos = 1;
            PageReaderCanvas.lineLen = 0;
            PageReaderCanvas.lineWidth = 0;
            do {
                // Remembers the row holding topOffset, so the same text stays on top after
                // re-layout.
                if (PageReaderCanvas.dataPos == PageReaderCanvas.topOffset) {
                    // Bytes rescanned after a wrap are seen again in the next row, so topRow ends
                    // on the row that keeps topOffset.
                    PageReaderCanvas.topRow = PageReaderCanvas.rowIdx - 1;
                }
                ++PageReaderCanvas.lineLen;
                PageReaderCanvas.curByte = this.pageData[PageReaderCanvas.dataPos++];
                if (PageReaderCanvas.curByte < 0) {
                    PageReaderCanvas.curByte += 256;
                }
                if (PageReaderCanvas.curByte == 151) {
                    PageReaderCanvas.lastBreakPos = PageReaderCanvas.lineLen;
                }
                else if (PageReaderCanvas.curByte == 253) {
                    // An image takes the current row plus height / glyphHeight more rows, each
                    // with a negative offset whose pixel part must stay below 1000. Example: id 3,
                    // a 40 px image and 12 px glyphs add -3012, -3024 and -3036.
                    final byte imageId = this.pageData[PageReaderCanvas.dataPos++];
                    final Image image = Image.createImage(new StringBuffer().append("/i").append(Integer.toString(imageId)).append(".bin").toString());
                    final int imageRows = image.getHeight() / PageReaderCanvas.font.glyphHeight + 1;
                    for (PageReaderCanvas.colIdx = 1; PageReaderCanvas.colIdx < imageRows; ++PageReaderCanvas.colIdx) {
                        this.pageOffsets[PageReaderCanvas.rowIdx++] = -(imageId * 1000 + PageReaderCanvas.colIdx * PageReaderCanvas.font.glyphHeight);
                    }
                    break;
                }
                PageReaderCanvas.lineWidth += PageReaderCanvas.font.glyphWidths[PageReaderCanvas.curByte];
                // Example: bytes A B 151 C D overflowing at D give lineLen 5 and lastBreakPos 3,
                // so dataPos steps back 2 and the next row starts at C.
                if (PageReaderCanvas.contentW < PageReaderCanvas.lineWidth) {
                    // line too wide: wrap after the last break glyph
                    PageReaderCanvas.dataPos -= PageReaderCanvas.lineLen - PageReaderCanvas.lastBreakPos;
                    break;
                }
            } while (PageReaderCanvas.curByte != 255);
        } while (PageReaderCanvas.dataPos < this.pageData.length - 1);
        PageReaderCanvas.totalRows = PageReaderCanvas.rowIdx;
        this.pageOffsets[PageReaderCanvas.totalRows] = this.pageData.length;
        // Rows run 1..totalRows - 1, so a level shorter than the screen shows just those.
        if (PageReaderCanvas.totalRows - 1 < PageReaderCanvas.visibleRows) {
            PageReaderCanvas.visibleRows = PageReaderCanvas.totalRows - 1;
        }
        // Keeps the last screen full when topOffset lies near the end.
        if (PageReaderCanvas.topRow + PageReaderCanvas.visibleRows > PageReaderCanvas.totalRows) {
            PageReaderCanvas.topRow = PageReaderCanvas.totalRows - PageReaderCanvas.visibleRows;
        }
    }
    
    /**
     * Replaces pageData with level file levelPrefix + level + ".bin", sized from available(), and
     * re-wraps it; only levels 1 to levelCount are remembered in savedLevel.
     */
    private void loadLevel(final int level, final boolean showWait) throws Exception {
        if (showWait) {
            this.showWaitScreen();
        }
        if (PageReaderCanvas.dataStream != null) {
            PageReaderCanvas.dataStream.close();
        }
        PageReaderCanvas.dataStream = this.getClass().getResourceAsStream(new StringBuffer().append(GameData.levelPrefix).append(level).append(".bin").toString());
        // A new level opens at its first byte.
        PageReaderCanvas.topOffset = 1;
        // Clearing the old array first lets it be collected before the new one is allocated.
        this.pageData = null;
        this.pageData = new byte[PageReaderCanvas.dataStream.available()];
        new DataInputStream(PageReaderCanvas.dataStream).readFully(this.pageData);
        this.buildPageTable();
        if (level <= GameData.levelCount && level > 0) {
            PageReaderCanvas.savedLevel = level;
        }
    }
    
    /**
     * The canvas is shown only after the level is drawn, so it appears already painted.
     */
    private void openLevel(final int level) throws Exception {
        this.loadLevel(level, false);
        this.drawFrame();
        PMM.display.setCurrent(this);
    }
    
    /**
     * Moves topRow to the last row whose start does not lie beyond the given position, stopping at
     * totalRows, and clamps it so the last page fills the screen. topOffset is then set to that
     * row's start.
     */
    private void seekRow(final int position) {
        PageReaderCanvas.colIdx = 0;
        // Negative image-row entries are always below position, so the scan passes over them.
        // Example: rows starting 1, 40, 85 and position 50 stop at colIdx 3, giving topRow 2.
        while (position >= this.pageOffsets[++PageReaderCanvas.colIdx] && PageReaderCanvas.colIdx < PageReaderCanvas.totalRows) {}
        PageReaderCanvas.topRow = PageReaderCanvas.colIdx - 1;
        if (PageReaderCanvas.topRow + PageReaderCanvas.visibleRows > PageReaderCanvas.totalRows) {
            PageReaderCanvas.topRow = PageReaderCanvas.totalRows - PageReaderCanvas.visibleRows;
        }
        PageReaderCanvas.topOffset = this.pageOffsets[PageReaderCanvas.topRow];
    }
    
    // searches the level files for seqKey, skipping bytes 85..88 and 125..132
    private void runSequence() {
        // With no key yet, star opens the keypad instead; seqLen stays 0 until the first
        // startSequence.
        if (PageReaderCanvas.seqLen == 0) {
            PMM.display.setCurrent(new KeypadCanvas(this));
            return;
        }
        try {
            // This first progress draw comes before highlight is set, so it includes the spinner.
            drawProgress(PageReaderCanvas.frameGraphics);
            this.repaint();
            this.serviceRepaints();
            PageReaderCanvas.highlight = true;
            while (true) {
                // seqStream keeps its place between calls, so each call resumes after the previous
                // hit.
                PageReaderCanvas.curByte = PageReaderCanvas.seqStream.read();
                ++PageReaderCanvas.seqPos;
                // A 0 byte ends the current file: the next level is opened and seqPos restarts at
                // 0.
                if (PageReaderCanvas.curByte == 0) {
                    if (++PageReaderCanvas.seqIndex <= GameData.levelCount) {
                        PageReaderCanvas.seqStream.close();
                        PageReaderCanvas.seqStream = this.getClass().getResourceAsStream(new StringBuffer().append(GameData.levelPrefix).append(PageReaderCanvas.seqIndex).append(".bin").toString());
                        drawProgress(PageReaderCanvas.frameGraphics);
                        this.repaint();
                        this.serviceRepaints();
                    }
                    PageReaderCanvas.seqPos = 0;
                }
                else while (PageReaderCanvas.curByte == PageReaderCanvas.seqKey[0]) {
                    // Repeats while a mismatching byte is the key's first glyph, which starts a new
                    // match at once.
                    PageReaderCanvas.matchIdx = 0;
                    PageReaderCanvas.matchLen = 0;
                    while (true) {
                        // A match starts only on an exact first byte; skipped codes are ignored
                        // only after it.
                        PageReaderCanvas.curByte = PageReaderCanvas.seqStream.read();
                        ++PageReaderCanvas.seqPos;
                        ++PageReaderCanvas.matchLen;
                        // Bytes 85 to 88 and 125 to 132 count in matchLen but neither advance
                        // matchIdx nor break the match.
                        if (!((PageReaderCanvas.curByte >= 125 && PageReaderCanvas.curByte <= 132) | (PageReaderCanvas.curByte >= 85 && PageReaderCanvas.curByte <= 88))) {
                            // One byte past a full match is read before breaking, so matchLen
                            // equals the match span, skipped bytes included. Example: key A B over
                            // A B X: reading X makes matchIdx 2 and matchLen 2.
                            if (++PageReaderCanvas.matchIdx >= PageReaderCanvas.seqLen || PageReaderCanvas.curByte != PageReaderCanvas.seqKey[PageReaderCanvas.matchIdx]) {
                                break;
                            }
                            continue;
                        }
                    }
                    // A 0 met inside a match ends the file the same way.
                    if (PageReaderCanvas.curByte == 0) {
                        if (++PageReaderCanvas.seqIndex <= GameData.levelCount) {
                            PageReaderCanvas.seqStream.close();
                            PageReaderCanvas.seqStream = this.getClass().getResourceAsStream(new StringBuffer().append(GameData.levelPrefix).append(PageReaderCanvas.seqIndex).append(".bin").toString());
                            drawProgress(PageReaderCanvas.frameGraphics);
                            this.repaint();
                            this.serviceRepaints();
                        }
                        PageReaderCanvas.seqPos = 0;
                    }
                    else if (PageReaderCanvas.matchIdx == PageReaderCanvas.seqLen) {
                        // seqPos steps back to A's offset + 1 and seqLen becomes the span, the
                        // range renderRows marks.
                        PageReaderCanvas.seqPos -= PageReaderCanvas.matchLen;
                        PageReaderCanvas.seqLen = PageReaderCanvas.matchLen;
                        if (PageReaderCanvas.currentLevel != PageReaderCanvas.seqIndex) {
                            // set first: buildPageTable writes currentLevel into the title
                            PageReaderCanvas.currentLevel = PageReaderCanvas.seqIndex;
                            this.loadLevel(PageReaderCanvas.seqIndex, false);
                        }
                        // Puts the row holding the match start on top, unless the clamp keeps the
                        // last page full.
                        this.seekRow(PageReaderCanvas.seqPos);
                        this.drawFrame();
                        // seqPos returns to the count of bytes read and seqLen to the key length,
                        // so the next call continues past this hit.
                        PageReaderCanvas.seqPos += PageReaderCanvas.matchLen;
                        PageReaderCanvas.seqLen = PageReaderCanvas.seqKey.length;
                        return;
                    }
                }
                if (PageReaderCanvas.seqIndex > GameData.levelCount) {
                    break;
                }
            }
            // Reached only after the last level: a ResultScreen with symbolSeq and a new keypad
            // whose back leads to the home screen.
            PMM.display.setCurrent(new ResultScreen(new KeypadCanvas(PMM.homeScreen), KeypadCanvas.symbolSeq));
        }
        catch (Exception ex) {
            // A read or load failure ends the search on the current screen.
            return;
        }
    }
    
    /**
     * Starts a new search for the first count entries of keys from level 1, shows this canvas and
     * runs the search at once.
     */
    public final void startSequence(final int[] keys, final int count, final Displayable returnScreen) {
        PageReaderCanvas.returnScreen = returnScreen;
        PageReaderCanvas.seqKey = null;
        PageReaderCanvas.seqKey = new int[count];
        System.arraycopy(keys, 0, PageReaderCanvas.seqKey, 0, count);
        try {
            // Closes the stream of an earlier search; before the first search it is null and the
            // exception is swallowed.
            PageReaderCanvas.seqStream.close();
        }
        catch (Exception ex) {}
        PageReaderCanvas.seqStream = this.getClass().getResourceAsStream(new StringBuffer().append(GameData.levelPrefix).append("1.bin").toString());
        PageReaderCanvas.seqIndex = 1;
        PageReaderCanvas.seqPos = 0;
        PageReaderCanvas.seqLen = count;
        PMM.display.setCurrent(this);
        try {
            this.runSequence();
        }
        catch (Exception ex) {}
    }
    
    /**
     * Row 1 is the first row, so topRow stops there.
     */
    private static void scrollUp() {
        if (PageReaderCanvas.topRow > 1) {
            --PageReaderCanvas.topRow;
        }
    }
    
    private static void scrollDown() {
        ++PageReaderCanvas.topRow;
        if (PageReaderCanvas.topRow + PageReaderCanvas.visibleRows > PageReaderCanvas.totalRows) {
            PageReaderCanvas.topRow = PageReaderCanvas.totalRows - PageReaderCanvas.visibleRows;
        }
    }
    
    private static void pageUp() {
        PageReaderCanvas.topRow -= PageReaderCanvas.visibleRows;
        if (PageReaderCanvas.topRow < 1) {
            PageReaderCanvas.topRow = 1;
        }
    }
    
    /**
     * Example: visibleRows 16, totalRows 40 and topRow 17 give 33, clamped to 24.
     */
    private static void pageDown() {
        PageReaderCanvas.topRow += PageReaderCanvas.visibleRows;
        if (PageReaderCanvas.topRow + PageReaderCanvas.visibleRows > PageReaderCanvas.totalRows) {
            PageReaderCanvas.topRow = PageReaderCanvas.totalRows - PageReaderCanvas.visibleRows;
        }
    }
    
    /**
     * Up and down scroll a row, right and left change level, and the remaining keys are checked
     * one by one; a key that does not return early ends with a redraw.
     */
    private void handleKey(final int keyCode) throws Exception {
        if (this.getGameAction(keyCode) == Canvas.UP) {
            scrollUp();
        }
        else if (this.getGameAction(keyCode) == Canvas.DOWN) {
            scrollDown();
        }
        else if (this.getGameAction(keyCode) == Canvas.RIGHT) {
            // Right stops at levelCount; left goes down to 0 but does nothing from levelCount + 1.
            if (PageReaderCanvas.currentLevel < GameData.levelCount) {
                this.loadLevel(++PageReaderCanvas.currentLevel, false);
            }
        }
        else if (this.getGameAction(keyCode) == Canvas.LEFT) {
            if (PageReaderCanvas.currentLevel > 0 && PageReaderCanvas.currentLevel <= GameData.levelCount) {
                this.loadLevel(--PageReaderCanvas.currentLevel, false);
            }
        }
        else {
            if (keyCode == Canvas.KEY_NUM9) {
                pageDown();
            }
            if (keyCode == Canvas.KEY_NUM3) {
                pageUp();
            }
            // Resumes the search, or opens the keypad if none has started; runSequence draws for
            // itself.
            if (keyCode == Canvas.KEY_STAR) {
                this.runSequence();
                return;
            }
            if (keyCode == Canvas.KEY_NUM1) {
                // Cycles fontIndex 1, 2, 3, 4, 1; a starting 0 goes to 1.
                if (PageReaderCanvas.fontIndex == 4) {
                    PageReaderCanvas.fontIndex = 1;
                }
                else {
                    ++PageReaderCanvas.fontIndex;
                }
                // New glyph widths change the wrap. The table is rebuilt, and topOffset keeps the
                // reading position.
                this.showWaitScreen();
                PageReaderCanvas.font.reload();
                this.buildPageTable();
            }
            if (keyCode == Canvas.KEY_NUM7) {
                if (GameData.themeIndex == PageReaderCanvas.themeMax) {
                    GameData.themeIndex = 0;
                }
                else {
                    ++GameData.themeIndex;
                }
                this.showWaitScreen();
                GameData.themes.applyTheme(GameData.themeIndex);
                this.buildPageTable();
            }
            if (keyCode == Canvas.KEY_NUM0) {
                // Key 0 toggles between level levelCount + 1 and savedLevel.
                if (PageReaderCanvas.currentLevel == GameData.levelCount + 1) {
                    PageReaderCanvas.currentLevel = PageReaderCanvas.savedLevel;
                }
                else {
                    PageReaderCanvas.currentLevel = GameData.levelCount + 1;
                }
                this.loadLevel(PageReaderCanvas.currentLevel, true);
            }
            if (keyCode == Canvas.KEY_POUND) {
                PMM.display.setCurrent(new HelpScreen(this));
                return;
            }
            if (this.getGameAction(keyCode) == Canvas.FIRE) {
                PMM.display.setCurrent(PMM.homeScreen);
                return;
            }
            // Any remaining key code below -5 returns to returnScreen.
            if (keyCode < -5) {
                PMM.display.setCurrent(PageReaderCanvas.returnScreen);
                return;
            }
        }
        this.drawFrame();
    }
    
    public final void keyPressed(final int keyCode) {
        try {
            this.handleKey(keyCode);
        }
        catch (Exception error) {
            error.printStackTrace();
        }
    }
    
    public final void keyReleased(final int keyCode) {
    }
    
    /**
     * Only up and down auto-repeat.
     */
    public final void keyRepeated(final int keyCode) {
        try {
            if (this.getGameAction(keyCode) == Canvas.UP || this.getGameAction(keyCode) == Canvas.DOWN) {
                this.handleKey(keyCode);
            }
        }
        catch (Exception ex) {}
    }
    
    public final void pointerDragged(final int x, final int y) {
    }
    
    public final void pointerPressed(final int x, final int y) {
    }
    
    public final void pointerReleased(final int x, final int y) {
    }
    
    static {
        PageReaderCanvas.highlight = false;
        PageReaderCanvas.seqLen = 0;
    }
}
