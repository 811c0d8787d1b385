/*
 * Exercises the reader through the running MIDlet: each test opens a level from the home list,
 * presses key codes and checks the reader's static state and pixels of its frame and title images.
 * Codes 48 to 57 are the digit keys and 35 and 42 the pound and star keys; going by the test
 * names, -1 to -4 are up, down, left and right, -5 fire and -6 a soft key. No test order is fixed,
 * so each opens a level first.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.List;

import org.junit.BeforeClass;
import org.junit.Test;

/** The reader's jobs, from the home list of one running MIDlet. */
public class ReaderTest extends MidletHarness {
    @BeforeClass
    public static void home() throws Exception {
        pastSplash();
    }

    static void open(final int level) throws Exception {
        select(level);
        waitFor(PageReaderCanvas.class);
    }

    static int frame(final int x, final int y) {
        return pixel(PageReaderCanvas.frameImage, x, y);
    }

    @Test
    public void levelOpensWithTitleJustifiedRowsAndScrollBarAndContinueReturnsToIt() throws Exception {
        open(2);
        assertEquals(2, PageReaderCanvas.currentLevel);
        // titleInk counts dark pixels on the title's glyph row; level 2's title gives glyph 164's
        // width less its 1 px gap.
        assertEquals(PageReaderCanvas.font.glyphWidths[164] - 1, titleInk());
        // the first row is wrapped, so it runs from the right margin to the content's left edge
        final int y = Layout.marginY + PageReaderCanvas.font.glyphHeight - 3;
        assertEquals(INK, frame(GameData.screenWidth - Layout.marginX - 1, y));
        assertEquals(INK, frame(Layout.marginX + Layout.gapX + 1, y));
        final int bottom = Layout.marginY + PageReaderCanvas.visibleRows * PageReaderCanvas.font.glyphHeight - 2;
        // The left margin column holds the scroll bar: at the first page its top is progressColor
        // and its bottom the darker back colour, until four page-downs with key 9 bring the bar to
        // the bottom.
        assertEquals(Layout.progressColor, frame(Layout.marginX, Layout.marginY + 8));
        assertEquals(Layout.backColor - 0x111111, frame(Layout.marginX, bottom));
        press(57);
        press(57);
        press(57);
        press(57);
        assertEquals(Layout.progressColor, frame(Layout.marginX, bottom));

        press(-5);
        waitFor(List.class);
        open(0);
        assertEquals(2, PageReaderCanvas.currentLevel);
        assertEquals(PageReaderCanvas.font.glyphWidths[164] - 1, titleInk());
    }

    @Test
    public void upDownMoveARowAndRepeatWhileHeldAndNineThreeMoveAPage() throws Exception {
        open(1);
        assertEquals(1, topRow());
        press(-1);
        // Row 1 is the row a level opens at, and up does not move above it.
        assertEquals(1, topRow());
        press(-2);
        assertEquals(2, topRow());
        // keyRepeated moves a row per call like a press, so 2 goes to 4, and topOffset follows
        // pageOffsets of the top row.
        repeat(-2);
        repeat(-2);
        assertEquals(4, topRow());
        assertEquals(PageReaderCanvas.topOffset, GameData.reader.pageOffsets[4]);
        repeat(-1);
        assertEquals(3, topRow());
        press(57);
        assertEquals(3 + PageReaderCanvas.visibleRows, topRow());
        press(51);
        // Key 9 moves visibleRows rows down and key 3 moves up; two page-ups from 3 + visibleRows
        // aim at 3 - visibleRows and stop at row 1.
        press(51);
        assertEquals(1, topRow());
        final int last = ((Integer) field(PageReaderCanvas.class, "totalRows")).intValue() - PageReaderCanvas.visibleRows;
        for (int i = 0; i < 20; ++i) {
            press(57);
        }
        assertEquals(last, topRow());
        press(-2);
        assertEquals(last, topRow());
    }

    @Test
    public void rightAndLeftStepLevelsButNotPastLevelZeroOrFromTheLastPage() throws Exception {
        open(1);
        press(-4);
        assertEquals(2, PageReaderCanvas.currentLevel);
        press(-3);
        press(-3);
        assertEquals(0, PageReaderCanvas.currentLevel);
        assertEquals(0, titleInk());
        press(-3);
        assertEquals(0, PageReaderCanvas.currentLevel);
        open(GameData.levelCount);
        press(-4);
        assertEquals(GameData.levelCount, PageReaderCanvas.currentLevel);
        press(48);
        // Right stays on the last level; after key 0 opens page levelCount + 1, neither right nor
        // left leaves it.
        press(-4);
        press(-3);
        assertEquals(GameData.levelCount + 1, PageReaderCanvas.currentLevel);
    }

    @Test
    public void zeroTogglesTheLastPageAndTheLastLevelRead() throws Exception {
        open(2);
        press(48);
        // Key 0 switches to page levelCount + 1, which has no title, and back to level 2, the last
        // level read.
        assertEquals(GameData.levelCount + 1, PageReaderCanvas.currentLevel);
        assertEquals(0, titleInk());
        press(48);
        assertEquals(2, PageReaderCanvas.currentLevel);
    }

    @Test
    public void oneCyclesTheFontsKeepingTheTopText() throws Exception {
        open(1);
        press(57);
        final int top = PageReaderCanvas.topOffset;
        final int height = PageReaderCanvas.font.glyphHeight;
        press(49);
        assertEquals(1, PageReaderCanvas.fontIndex);
        assertTrue(height != PageReaderCanvas.font.glyphHeight);
        // Key 1 loads the next font and keeps the old top offset inside the new top row. Five
        // presses bring fontIndex back to 1.
        assertTrue(PageReaderCanvas.topOffset <= top && top < GameData.reader.pageOffsets[topRow() + 1]);
        press(49);
        press(49);
        press(49);
        press(49);
        assertEquals(1, PageReaderCanvas.fontIndex);
    }

    @Test
    public void sevenCyclesTheFiveThemes() throws Exception {
        open(1);
        final int back = Layout.backColor;
        press(55);
        assertTrue(back != Layout.backColor);
        // The bottom middle of the frame takes the new backColor, so the frame is redrawn with the
        // theme; five presses restore the first.
        assertEquals(Layout.backColor, frame(GameData.screenWidth / 2, GameData.screenHeight - 2));
        for (int i = 0; i < 4; ++i) {
            press(55);
        }
        assertEquals(back, Layout.backColor);
        assertEquals(back, frame(GameData.screenWidth / 2, GameData.screenHeight - 2));
    }

    @Test
    public void poundShowsHelpUntilAKey() throws Exception {
        final PageReaderCanvas reader = GameData.reader;
        open(1);
        press(35);
        waitFor(HelpScreen.class);
        press(53);
        assertSame(reader, waitFor(PageReaderCanvas.class));
    }

    @Test
    public void fireGoesHomeAndASoftKeyBackToTheOpener() throws Exception {
        open(1);
        press(-5);
        waitFor(List.class);
        open(1);
        press(-6);
        // Fire shows the home list; the soft key shows returnScreen, here the home list that
        // opened the reader.
        assertSame(PageReaderCanvas.returnScreen, waitFor(List.class));
    }

    @Test
    public void anEmbeddedImageIsDrawnAcrossItsRowsAndScrolls() throws Exception {
        open(1);
        int row = 1;
        // Byte 253 at a row's offset starts an embedded image, whose colour shows from marginY to
        // marginY + 79. One row down, the top row's offset is negative and the image moves up one
        // glyph height.
        while (GameData.reader.pageData[GameData.reader.pageOffsets[row]] != (byte) 253) {
            ++row;
        }
        while (topRow() < row) {
            press(-2);
        }
        final int x = GameData.screenWidth / 2;
        assertEquals(0xD0D0D0, frame(x, Layout.marginY));
        assertEquals(0xD0D0D0, frame(x, Layout.marginY + 79));
        press(-2);
        assertTrue(GameData.reader.pageOffsets[topRow()] < 0);
        assertEquals(0xD0D0D0, frame(x, Layout.marginY + 79 - PageReaderCanvas.font.glyphHeight));
        assertTrue(0xD0D0D0 != frame(x, Layout.marginY + 80 - PageReaderCanvas.font.glyphHeight + 1));
    }
}
