import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Keypad entry and the search, in this order, on one running MIDlet. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SearchTest extends MidletHarness {
    /** The word typed by keys 4, 9 and 6, with the pair forms that normalizeStack gives it. */
    static final int[] WORD = { 55, 72, 34 };

    @BeforeClass
    public static void home() throws Exception {
        pastSplash();
    }

    static int[] typed() throws Exception {
        // The keypad's private stack, read up to stackTop.
        final int[] stack = (int[]) field(KeypadCanvas.class, "glyphStack");
        final int[] typed = new int[((Integer) field(KeypadCanvas.class, "stackTop")).intValue() + 1];
        System.arraycopy(stack, 0, typed, 0, typed.length);
        return typed;
    }

    /** The screen row of the reader that holds the mark, or -1, and the mark's width. */
    static int[] mark() {
        final int h = PageReaderCanvas.font.glyphHeight;
        final int[] mark = { -1, 0 };
        for (int row = 0; row < PageReaderCanvas.visibleRows; ++row) {
            for (int x = Layout.marginX + Layout.gapX; x < GameData.screenWidth - Layout.marginX; ++x) {
                if (pixel(PageReaderCanvas.frameImage, x, Layout.marginY + row * h + 1) == Layout.accentColor) {
                    assertTrue(mark[0] == -1 || mark[0] == row);
                    mark[0] = row;
                    ++mark[1];
                }
            }
        }
        return mark;
    }

    /** Where the mark must be: on the row that shows WORD, as wide as its glyphs. */
    static int[] wordMark() throws Exception {
        final int[] widths = PageReaderCanvas.font.glyphWidths;
        return new int[] { wordRow(), widths[WORD[0]] + widths[WORD[1]] + widths[WORD[2]] };
    }

    /** The screen row where the reader shows the first place of WORD in its level. */
    static int wordRow() throws Exception {
        final byte[] data = GameData.reader.pageData;
        int at = 1;
        // The scan starts at byte 1, so byte 0 of the level data is never matched.
        while (data[at] != WORD[0] || data[at + 1] != WORD[1] || data[at + 2] != WORD[2]) {
            ++at;
        }
        int row = topRow();
        // Advance while the next row starts at or before the match.
        while (GameData.reader.pageOffsets[row + 1] <= at) {
            ++row;
        }
        return row - topRow();
    }

    static void search() throws Exception {
        // 42 is the * key.
        press(42);
        waitFor(PageReaderCanvas.class);
    }

    @Test
    public void test1KeypadTypesByMultiTapInPairFormsDeletesAndGoesBack() throws Exception {
        select(1);
        waitFor(PageReaderCanvas.class);
        press(42);
        final KeypadCanvas keypad = (KeypadCanvas) waitFor(KeypadCanvas.class);
        assertSame(GameData.reader, keypad.parent);
        press(52);
        // Key 9 pressed again within the multi-tap time cycles the last glyph, 70 to 74.
        press(57);
        assertArrayEquals(new int[] { 55, 70 }, typed());
        press(57);
        assertArrayEquals(new int[] { 55, 74 }, typed());
        // Moving the release time 2 s back makes the next press add a glyph. The one before it
        // then takes its pair form, 74 to 76.
        keypad.lastReleaseTime -= 2000;
        press(57);
        assertArrayEquals(new int[] { 55, 76, 70 }, typed());
        // -8 deletes the last glyph and gives the one before it back its earlier form.
        press(-8);
        assertArrayEquals(new int[] { 55, 74 }, typed());
        press(-4);
        assertArrayEquals(new int[] { 53 }, typed());
        // key 3 cycles from a joining glyph to its last, non-joining one: 53 loses its joined form
        for (int i = 0; i < 5; ++i) {
            press(51);
        }
        assertArrayEquals(new int[] { 53, 4 }, typed());
        press(-8);
        // With this entry, * leaves the keypad on screen.
        press(42);
        Thread.sleep(100);
        assertSame(keypad, PMM.display.getCurrent());
        press(-3);
        press(-5);
        waitFor(PageReaderCanvas.class);
        // Search from the home list opens a keypad whose back key, -6, returns home.
        select(GameData.levelCount + 1);
        waitFor(KeypadCanvas.class);
        press(-6);
        waitFor(List.class);
    }

    @Test
    public void test2AFullRowTakesNoMoreGlyphs() throws Exception {
        select(GameData.levelCount + 1);
        waitFor(KeypadCanvas.class);
        for (int i = 0; i < 40; ++i) {
            // Keys 2 and 3 alternate so every press adds a glyph instead of cycling.
            press(50 + i % 2);
        }
        final int full = typed().length;
        assertTrue(full > 2 && full < 30);
        // Once the row is full, drawSeq's true return blocks further glyphs.
        press(50);
        assertEquals(full, typed().length);
        // The stack is emptied so the next test types into a blank keypad.
        while (typed().length > 0) {
            press(-8);
        }
    }

    @Test
    public void test3SearchOpensTheFirstMatchAndMarksIt() throws Exception {
        press(52);
        press(57);
        press(54);
        assertArrayEquals(WORD, typed());
        search();
        assertEquals(1, PageReaderCanvas.currentLevel);
        assertArrayEquals(wordMark(), mark());
    }

    @Test
    public void test4StarFindsTheNextMatchInThisOrALaterLevel() throws Exception {
        // Each * search starts after the current match.
        final int first = PageReaderCanvas.topOffset;
        search();
        assertEquals(1, PageReaderCanvas.currentLevel);
        assertTrue(PageReaderCanvas.topOffset > first);
        // level 2 has the word after a lone first glyph of it, and with a mark between its glyphs,
        // which the search skips
        search();
        assertEquals(2, PageReaderCanvas.currentLevel);
        assertTrue(mark()[0] >= 0);
        assertEquals(PageReaderCanvas.font.glyphWidths[164] - 1, titleInk());
        // level 3 has it at the end of its last text row, on the last page below the top row
        search();
        assertEquals(3, PageReaderCanvas.currentLevel);
        assertTrue(wordRow() > 0);
        assertArrayEquals(wordMark(), mark());
    }

    @Test
    public void test5NoMoreMatchesShowsTheMessageThenANewKeypad() throws Exception {
        press(42);
        final ResultScreen result = (ResultScreen) waitFor(ResultScreen.class);
        final Image shot = Image.createImage(GameData.screenWidth, GameData.screenHeight);
        result.paint(shot.getGraphics());
        assertEquals(Layout.backColor, pixel(shot, GameData.screenWidth / 2, GameData.screenHeight - 2));
        // The message's first row ends at the right margin.
        assertEquals(INK, pixel(shot, GameData.screenWidth - Layout.marginX - 2, 2 * Layout.marginY + GameData.gameFont.glyphHeight - 3));
        press(53);
        // After the message, a new keypad opens with the home list as its parent.
        assertSame(PMM.homeScreen, ((KeypadCanvas) waitFor(KeypadCanvas.class)).parent);
    }

    @Test
    public void test6SonyEricssonPhonesUseTheOtherKeyTables() throws Exception {
        // The platform property is read when a keypad is built, so it is set before this one.
        System.setProperty("microedition.platform", "SonyEricssonK750");
        PMM.display.setCurrent(new KeypadCanvas(PMM.homeScreen));
        waitFor(KeypadCanvas.class);
        while (typed().length > 0) {
            press(-8);
        }
        press(50);
        assertArrayEquals(new int[] { 33 }, typed());
    }
}
