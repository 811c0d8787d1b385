/*
 * Multi-tap entry screen that builds a glyph sequence from the number keys and hands it to
 * GameData.reader as a search key. Each digit or '#' press either opens a new slot in the static
 * glyphStack or cycles the current slot through that key's row of keyTable. The current slot is
 * cycled when the same key is pressed again within a second of its last release. selectItem draws
 * the candidate row and stores the chosen glyph through pushValue, which joins it with its
 * neighbour and re-renders the typed line. Everything is painted into off-screen images that paint
 * copies, and because glyphStack and stackTop are static, typed text survives when a new
 * KeypadCanvas is created.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class KeypadCanvas extends Canvas {
    /**
     * One row of candidate glyph codes per key, indexed by keyCode - KEY_NUM0, so index 10 belongs
     * to '#'; keyCounts holds the last valid index of each row.
     */
    private static int[][] keyTable;
    /**
     * Layout used on Sony Ericsson handsets; its rows match altKeyCounts (row 0 has ten entries,
     * altKeyCounts[0] is 9), and it puts the 162–171 run on key 0 and 151, 156, 181 on '#', the
     * reverse of keyTable.
     */
    private static final int[][] altKeyTable = {{162,163,164,165,166,167,168,169,170,171}, {160,1,159,3,152,184,189,172,2,161,154,155,180}, {33,137,37,41}, {7,5,21,133,25,29}, {69,73,77,81}, {53,57,61,65}, {45,47,49,51,145}, {15,121,4,9,11,13,17}, {105,109,113,119,117}, {89,93,97,141,101}, {151,156,181}};
    static {
        KeypadCanvas.keyTable = new int[][] { { 151, 156, 181 }, { 160, 1, 159, 3, 152, 184, 189, 172, 2, 161, 154, 155, 180 }, { 21, 133, 25, 29 }, { 7, 5, 9, 11, 4 }, { 53, 57, 61, 65 }, { 45, 47, 49, 51, 145 }, { 33, 137, 37, 41 }, { 109, 15, 113, 121, 13, 117, 119, 17 }, { 89, 93, 97, 141, 101, 105 }, { 69, 73, 77, 81 }, { 162, 163, 164, 165, 166, 167, 168, 169, 170, 171 } };
    }
    /**
     * Last index of each keyTable row, not its length: keyTable[0] has three entries and
     * keyCounts[0] is 2. keyPressed wraps keyRepeatCount to 0 once it passes this value.
     */
    private static int[] keyCounts;
    private static final int[] altKeyCounts;
    private static final int[] startSeq;
    private static final int[] hintSeq;
    /**
     * Also read by PageReaderCanvas, which shows it on a ResultScreen when a search runs past the
     * last level.
     */
    public static final int[] symbolSeq;
    private static final int[] searchLabel;
    private static final int[] backLabel;
    /**
     * Width of the text strips; the constructor sets it to the screen width minus both margins,
     * and being static the last constructed canvas decides it.
     */
    private static int canvasWidth;
    public Displayable parent;
    /**
     * Whole-screen buffer that redraw composes and paint copies; pageImage holds the candidate
     * strip for the last key and rowImage the typed text, both one glyph high.
     */
    private Image screenImage;
    private Image pageImage;
    private Image rowImage;
    private Graphics screenGraphics;
    private Graphics pageGraphics;
    private Graphics rowGraphics;
    private int selectedSoftKey;
    /**
     * Scratch: selectItem leaves it one past the last candidate, and a delete sets it to the glyph
     * left on top of the stack.
     */
    public int pageIdx;
    /**
     * Multi-tap state: lastKey is the code of the last press (0 after a reset), keyRepeatCount the
     * candidate index in its row, lastReleaseTime the millisecond time of the last release.
     */
    public int lastKey;
    public int keyRepeatCount;
    public long lastReleaseTime;
    /**
     * Typed glyphs at indices 0..stackTop, with stackTop -1 when empty; the array has 30 entries
     * and stackOverflow keeps stackTop from rising past 29.
     */
    private static int[] glyphStack;
    private static int stackTop;
    /**
     * While set, digit keys neither open a slot nor change a glyph; every pushValue call, a delete
     * included, recomputes it.
     */
    private boolean stackOverflow;
    
    public KeypadCanvas(final Displayable parent) {
        // Holds a game action: right selects the search button and left the back button. Fire
        // runs whichever is selected.
        this.selectedSoftKey = Canvas.RIGHT;
        this.lastKey = 0;
        this.keyRepeatCount = 0;
        this.stackOverflow = false;
        this.parent = parent;
        this.setFullScreenMode(true);
        KeypadCanvas.canvasWidth = this.getWidth() - 2 * Layout.marginX;
        this.pageImage = Image.createImage(KeypadCanvas.canvasWidth, GameData.gameFont.glyphHeight);
        this.pageGraphics = this.pageImage.getGraphics();
        this.pageGraphics.setColor(Layout.backColor);
        this.pageGraphics.fillRect(0, 0, KeypadCanvas.canvasWidth, this.pageImage.getHeight());
        this.rowImage = Image.createImage(KeypadCanvas.canvasWidth, GameData.gameFont.glyphHeight);
        this.rowGraphics = this.rowImage.getGraphics();
        this.rowGraphics.setColor(Layout.backColor);
        this.rowGraphics.fillRect(0, 0, KeypadCanvas.canvasWidth, this.rowImage.getHeight());
        this.screenImage = Image.createImage(this.getWidth(), this.getHeight());
        this.screenGraphics = this.screenImage.getGraphics();
        // The tables are static, so the swap holds for every later canvas. If the platform
        // property is missing, indexOf on null throws and the catch keeps the default tables.
        try {
            // Sony Ericsson handsets use a different key layout
            if (System.getProperty("microedition.platform").indexOf("SonyEricsson") >= 0) {
                KeypadCanvas.keyTable = KeypadCanvas.altKeyTable;
                KeypadCanvas.keyCounts = KeypadCanvas.altKeyCounts;
            }
        }
        catch (Exception ex) {
        }
        // 256 matches no branch of pushValue, so this only renders glyphStack as it stands,
        // keeping text typed on an earlier canvas visible.
        this.pushValue(256);
        this.redraw();
    }
    
    public final void paint(final Graphics graphics) {
        graphics.drawImage(this.screenImage, 0, 0, 0);
    }
    
    /**
     * Draws the 48 px image /s.bin in the centre and flushes it with serviceRepaints, so it is on
     * screen before the search call that follows it; a missing image is ignored.
     */
    private void showLoading() {
        try {
            this.screenGraphics.drawImage(Image.createImage("/s.bin"), (this.getWidth() - 48) / 2, (this.getHeight() - 48) / 2, Graphics.TOP | Graphics.LEFT);
            this.repaint();
            this.serviceRepaints();
        }
        catch (Exception ex) {
        }
    }
    
    /**
     * Rebuilds the whole screen: candidate strip at marginY, startSeq one row lower with x at the
     * right edge, the framed typed row two rows down, the two 52 px buttons centred at a quarter
     * and three quarters of the width, and hintSeq near the fifth row. Redrawing everything keeps
     * the button highlight in step with selectedSoftKey.
     */
    private void redraw() {
        this.screenGraphics.drawImage(Layout.backgroundImage, 0, 0, 0);
        this.screenGraphics.drawImage(this.pageImage, Layout.marginX, Layout.marginY, 0);
        GameData.gameFont.drawSeq(this.screenGraphics, KeypadCanvas.startSeq, KeypadCanvas.startSeq.length - 1, Layout.marginX + KeypadCanvas.canvasWidth, Layout.marginY + this.pageImage.getHeight(), KeypadCanvas.canvasWidth);
        this.screenGraphics.drawImage(this.rowImage, Layout.marginX, Layout.marginY + 2 * this.pageImage.getHeight(), 0);
        this.screenGraphics.setColor(Layout.accentColor);
        this.screenGraphics.setStrokeStyle(Graphics.SOLID);
        this.screenGraphics.drawRect(Layout.marginX, Layout.marginY + 2 * this.pageImage.getHeight(), KeypadCanvas.canvasWidth, GameData.gameFont.glyphHeight);
        this.screenGraphics.setColor(Layout.accentColor);
        GameData.gameFont.drawButton(this.screenGraphics, KeypadCanvas.searchLabel, Layout.marginX + 3 * KeypadCanvas.canvasWidth / 4 - 26, Layout.marginY + 3 * this.pageImage.getHeight() + 10, 52, GameData.gameFont.glyphHeight, this.selectedSoftKey == Canvas.RIGHT);
        GameData.gameFont.drawButton(this.screenGraphics, KeypadCanvas.backLabel, Layout.marginX + KeypadCanvas.canvasWidth / 4 - 26, Layout.marginY + 3 * this.pageImage.getHeight() + 10, 52, GameData.gameFont.glyphHeight, this.selectedSoftKey == Canvas.LEFT);
        GameData.gameFont.drawSeqAligned(this.screenGraphics, KeypadCanvas.hintSeq, KeypadCanvas.hintSeq.length, Layout.marginX + KeypadCanvas.canvasWidth, Layout.marginY + 5 * this.pageImage.getHeight() - 10, KeypadCanvas.canvasWidth, 0);
        this.repaint();
        this.serviceRepaints();
    }
    
    private void resetKeyState() {
        this.lastKey = 0;
        this.keyRepeatCount = 0;
    }
    
    /**
     * normalizeStack joins a pair only when the new glyph is class 2 or 4 and the one before it is
     * class 4, and unjoins a class 4 glyph before a class 1 one. Codes up to 4 and from 151 up are
     * class 1.
     */
    private static int classifyGlyph(final int glyph) {
        if (glyph <= 4 | glyph >= 151) {
            return 1;
        }
        switch (glyph) {
            case 16:
            case 45:
            case 46:
            case 47:
            case 48:
            case 49:
            case 50:
            case 51:
            case 52:
            case 117:
            case 118:
            case 119:
            case 120:
            case 145:
            case 146:
            case 147:
            case 148: {
                return 2;
            }
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15: {
                return 2;
            }
            default: {
                return 4;
            }
        }
    }
    
    // adjusts the last two glyphs to the forms they take next to each other
    private void normalizeStack() {
        // Only called when stackTop > 0, so stackTop - 1 is a valid index.
        int previous = KeypadCanvas.glyphStack[KeypadCanvas.stackTop - 1];
        int current = KeypadCanvas.glyphStack[KeypadCanvas.stackTop];
        final int currentClass = classifyGlyph(current);
        // Joining adds 2 to a class 4 previous whose code % 4 is 1 or 2, giving 3 or 0. Example:
        // previous 53 and current 57, both class 4: 54 % 4 is 2, so previous becomes 55 and
        // current 58.
        if (currentClass > 1 && classifyGlyph(previous) == 4) {
            if ((previous + 1) % 4 > 1) {
                previous += 2;
                ++current;
            }
            else if (current % 2 == 1) {
                // previous is already joined, so only an odd current is raised: previous 55 with
                // current 57 gives 58, while an even current stays.
                ++current;
            }
        }
        else if (classifyGlyph(previous) == 4 && (previous + 1) % 4 < 2) {
            // Cycling to a non-joining glyph undoes the earlier +2, as a delete does.
            previous -= 2;
        }
        KeypadCanvas.glyphStack[KeypadCanvas.stackTop - 1] = previous;
        KeypadCanvas.glyphStack[KeypadCanvas.stackTop] = current;
    }
    
    /**
     * Stores or adjusts the top glyph, then re-renders the typed row. Values below 255 go to
     * stackTop, which keyPressed has already set; 255 follows a delete, and the new top loses its
     * join when it is a joined class 4 glyph, since nothing follows it now.
     */
    private void pushValue(final int value) {
        if (value < 255) {
            KeypadCanvas.glyphStack[KeypadCanvas.stackTop] = value;
            if (KeypadCanvas.stackTop > 0) {
                this.normalizeStack();
            }
        }
        else if (value == 255 && KeypadCanvas.stackTop >= 0) {
            this.pageIdx = KeypadCanvas.glyphStack[KeypadCanvas.stackTop];
            if (classifyGlyph(this.pageIdx) == 4 && (this.pageIdx + 1) % 4 < 2) {
                KeypadCanvas.glyphStack[KeypadCanvas.stackTop] -= 2;
            }
        }
        this.rowGraphics.setColor(Layout.backColor);
        this.rowGraphics.fillRect(0, 0, KeypadCanvas.canvasWidth, this.rowImage.getHeight());
        // stackTop is passed as the last index to draw, as redraw passes startSeq.length - 1.
        // drawSeq's boolean result, or stackTop reaching 29, sets the flag, so the next increment
        // stays inside the 30-entry array.
        this.stackOverflow = GameData.gameFont.drawSeq(this.rowGraphics, KeypadCanvas.glyphStack, KeypadCanvas.stackTop, KeypadCanvas.canvasWidth, 0, KeypadCanvas.canvasWidth) | KeypadCanvas.stackTop > 28;
    }
    
    /**
     * Draws every candidate of the key, the chosen one on a darker ground, then stores
     * keyTable[key][index] at stackTop and redraws. Keys 0 and 1 run from the left edge with 2 px
     * gaps; other keys run from the right edge with 4 px gaps.
     */
    private void selectItem(final int key, final int index) {
        this.pageGraphics.setColor(Layout.backColor);
        this.pageGraphics.fillRect(0, 0, KeypadCanvas.canvasWidth, this.pageImage.getHeight());
        int x = (key > 1) ? KeypadCanvas.canvasWidth : 0;
        for (this.pageIdx = 0; this.pageIdx <= KeypadCanvas.keyCounts[key]; ++this.pageIdx) {
            final int glyphWidth = GameData.gameFont.glyphWidths[KeypadCanvas.keyTable[key][this.pageIdx]];
            if (key > 1) {
                // x steps left before each glyph: canvasWidth 160 and a first glyph 8 px wide put
                // it at x 148.
                x -= glyphWidth + 4;
            }
            if (this.pageIdx == index) {
                // A darker background behind the chosen candidate.
                this.pageGraphics.setColor(Layout.backColor - 0x222222);
                this.pageGraphics.fillRect(x, 0, glyphWidth, this.pageImage.getHeight());
                this.pageGraphics.setColor(Layout.backColor);
            }
            GameData.gameFont.drawGlyph(this.pageGraphics, KeypadCanvas.keyTable[key][this.pageIdx], x, 0);
            if (key < 2) {
                x += glyphWidth + 2;
            }
        }
        this.pushValue(KeypadCanvas.keyTable[key][index]);
        this.redraw();
    }
    
    /**
     * Digits and '#' drive multi-tap; -8, or right while search is selected, deletes; right and
     * left move the selection; fire runs the selected button and star runs search.
     */
    public final void keyPressed(int keyCode) {
        // '#' is handled as the character key after '9'
        if (keyCode == Canvas.KEY_POUND) {
            keyCode = 58;
        }
        int action = -1;
        // Codes 48 to 58 map to rows 0 to 10.
        if (keyCode > 47 && keyCode < 59) {
            // A new slot opens when more than 1000 ms have passed since the last release or
            // another key is pressed. Example: '2' released at t and pressed at t + 600 cycles the
            // same slot; at t + 1200 it opens a new one. resetKeyState clears lastKey, so the else
            // branch below restarts at candidate 0.
            if (this.lastReleaseTime < System.currentTimeMillis() - 1000L | this.lastKey != keyCode) {
                this.resetKeyState();
                if (!this.stackOverflow) {
                    ++KeypadCanvas.stackTop;
                }
            }
            if (this.lastKey == keyCode) {
                // Wraps after the last candidate: key 0 has keyCounts 2, so repeats give 0, 1, 2,
                // 0.
                if (++this.keyRepeatCount > KeypadCanvas.keyCounts[keyCode - Canvas.KEY_NUM0]) {
                    this.keyRepeatCount = 0;
                }
            }
            else {
                this.keyRepeatCount = 0;
                this.lastKey = keyCode;
            }
            // When full, presses still update the multi-tap state but change no glyph.
            if (!this.stackOverflow) {
                this.selectItem(keyCode - Canvas.KEY_NUM0, this.keyRepeatCount);
            }
        }
        else if (keyCode == -8 || (this.getGameAction(keyCode) == Canvas.RIGHT && this.selectedSoftKey == Canvas.RIGHT)) {
            // Right deletes only while search is already selected; otherwise a later branch moves
            // the selection to it.
            this.keyRepeatCount = 0;
            // Recording the delete key makes the next digit press differ from lastKey, so it opens
            // a new slot even within the second.
            this.lastKey = keyCode;
            if (KeypadCanvas.stackTop >= 0) {
                // Deleting at stackTop 0 leaves -1, the empty state; pushValue(255) then skips the
                // adjust and only clears the row.
                --KeypadCanvas.stackTop;
                this.pushValue(255);
            }
        }
        else if (this.getGameAction(keyCode) == Canvas.RIGHT) {
            this.selectedSoftKey = Canvas.RIGHT;
        }
        else if (this.getGameAction(keyCode) == Canvas.LEFT) {
            this.selectedSoftKey = Canvas.LEFT;
        }
        else if (this.getGameAction(keyCode) == Canvas.FIRE) {
            action = this.selectedSoftKey;
        }
        else if (keyCode == Canvas.KEY_STAR) {
            action = Canvas.RIGHT;
        }
        else {
            // Any key not matched above, up and down included, acts as back.
            action = Canvas.LEFT;
        }
        if (action != -1) {
            if (action == Canvas.RIGHT) {
                // Search needs at least two glyphs; with fewer the press does nothing, not even a
                // redraw. The count passed is stackTop + 1.
                if (KeypadCanvas.stackTop > 0) {
                    this.showLoading();
                    GameData.reader.startSequence(KeypadCanvas.glyphStack, KeypadCanvas.stackTop + 1, this.parent);
                }
            }
            else {
                PMM.display.setCurrent(this.parent);
            }
        }
        else {
            // Every press that starts no action redraws, digit presses included.
            this.redraw();
        }
    }
    
    /**
     * keyPressed measures the one-second multi-tap window from this time.
     */
    public final void keyReleased(final int keyCode) {
        this.lastReleaseTime = System.currentTimeMillis();
    }
    
    /**
     * Only codes -8 and -4 repeat while held, each repeat handled as a fresh press, so holding -8
     * deletes one glyph per repeat.
     */
    public final void keyRepeated(final int keyCode) {
        if (keyCode == -8 | keyCode == -4) {
            this.keyPressed(keyCode);
        }
    }
    
    static {
        canvasWidth = 128;
        keyCounts = new int[] { 2, 12, 3, 4, 3, 4, 3, 7, 5, 3, 9 };
        altKeyCounts = new int[] { 9, 12, 3, 5, 3, 3, 4, 6, 4, 4, 2 };
        startSeq = new int[] { 23, 40, 30, 151, 79, 110, 151, 7, 103, 100, 104, 108, 118, 172 };
        hintSeq = new int[] { 7, 67, 84, 70, 151, 79, 104, 122, 151, 51, 49, 151, 156, 151, 103, 108, 16, 7, 63, 104, 118, 151, 7, 103, 24, 40, 30, 160 };
        symbolSeq = new int[] { 103, 106, 151, 27, 16, 35, 46, 151, 7, 103, 100, 104, 108, 118, 151, 7, 103, 108, 72, 104, 16, 23, 118, 160, 160 };
        searchLabel = new int[] { 23, 85, 40, 30 };
        backLabel = new int[] { 79, 85, 16, 45, 117 };
        // Empty stack: the first digit press raises stackTop to slot 0.
        KeypadCanvas.glyphStack = new int[30];
        KeypadCanvas.stackTop = -1;
    }
}
