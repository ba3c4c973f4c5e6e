/*
 * Starts the game once and then calls GameUi's helpers directly. It checks record buffers written
 * and read back in reverse order, the XOR-decoded intro stream, the font's case folding and width
 * measurement, and the text layout into a title, aligned lines and wrapped lines.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the jobs rest on: record layouts, the intro stream, the font and the text layout. */
public class RulesTest {

    @BeforeClass
    public static void startGame() {
        Phone.toMenu();
    }

    @Test
    public void recordsReadBackInReverseOrderOfWriting() {
        // The six appends fill the 17 bytes exactly, so the one-byte append after them is refused.
        GameUi.allocRecordBuffer(17);
        assertTrue(GameUi.appendBytes(GameUi.byteToBytes((byte) 7)));
        assertTrue(GameUi.appendBytes(GameUi.shortToBytes(-2)));
        assertTrue(GameUi.appendBytes(GameUi.intToBytes(12345678L)));
        assertTrue(GameUi.appendBytes(GameUi.boolArrayToBytes(new boolean[] {true, false, true})));
        assertTrue(GameUi.appendBytes(new byte[] {1, 2, 3}));
        assertTrue(GameUi.appendBytes(GameUi.shortArrayToBytes(new int[] {300, -1})));
        assertFalse("no room left", GameUi.appendBytes(new byte[] {9}));
        assertTrue(GameUi.saveRecordStore("T"));
        // Saving twice must still load the same single record.
        assertTrue(GameUi.saveRecordStore("T"));
        assertTrue(GameUi.loadRecordStore("T", 17));
        // Reads start with the last value written and end with the first, like a stack.
        assertArrayEquals(new int[] {300, -1}, GameUi.readShorts(2));
        assertArrayEquals(new byte[] {1, 2, 3}, GameUi.readBytes(3));
        boolean[] flags = GameUi.readBooleans(3);
        assertTrue(flags[0] && !flags[1] && flags[2]);
        assertEquals(12345678L, GameUi.readInt(0L));
        assertEquals(-2, GameUi.readShort(0));
        assertEquals(7, GameUi.readByte((byte) 0));
        // Once the buffer is empty, readShort returns its argument as the default and readBytes
        // returns null.
        assertEquals("nothing left gives the default", 5, GameUi.readShort(5));
        assertNull(GameUi.readBytes(1));
        GameUi.resetRecordBuffer();
        assertFalse("a missing store reads as nothing", GameUi.loadRecordStore("NONE", 4));
    }

    @Test
    public void introStreamIsXoredWithARisingKey() {
        byte[] out = GameUi.xorStreamBytes(new byte[] {0, 2, 0x10, 0x41, 0x42});
        // 0x41 xor 0x10 gives 0x51 and 0x42 xor 0x11 gives 0x53, so the key starts at the third
        // input byte and rises by one per byte, and the first two bytes do not reach the output.
        assertArrayEquals(new byte[] {0x51, 0x53}, out);
        byte[] png = GameUi.xorStreamBytes(GameUi.loadResource("lz", 1400));
        // 0x89 then 'P' is how the PNG file signature begins.
        assertEquals((byte) 0x89, png[0]);
        assertEquals('P', png[1]);
    }

    @Test
    public void fontFoldsLowerCaseAndMeasuresLines() {
        assertEquals(GameUi.stringWidth("АБВ"), GameUi.stringWidth("абв"));
        assertEquals(GameUi.stringWidth("ABC"), GameUi.stringWidth("abc"));
        // A trailing newline adds no width.
        assertEquals(GameUi.stringWidth("A"), GameUi.stringWidth("A\n"));
        // A font height of 9 makes the line pitch 12.
        assertEquals(9, GameUi.getFontHeight());
    }

    @Test
    public void textIsLaidOutIntoTitleParagraphsAndWrappedLines() {
        GameUi.setupTextView("cr1", 500, 0, 0, 176, 220, true, false, false, null, 0, 0, 0);
        String title = new String(GameUi.textChars, GameUi.lineTable[0][1], GameUi.lineTable[0][2] - GameUi.lineTable[0][1] + 1);
        assertEquals("ПОМОЩЬ", title);
        // pageTable[0][1] is the index of the last laid-out line.
        int last = GameUi.pageTable[0][1];
        for (int i = 1; i <= last; i++) {
            int[] line = GameUi.lineTable[i];
            assertTrue("line " + i + " fits", line[4] <= GameUi.textWidth);
            if (line[1] >= 0) {
                String s = new String(GameUi.textChars, line[1], line[2] - line[1] + 1);
                // '[', '|' and ']' before the line set its alignment.
                int mark = 0;
                // The last of '[', '|' or ']' before the line's start wins, giving 0, 1 or 2.
                for (int c = 0; c < line[1]; c++) {
                    int m = "[|]".indexOf(GameUi.textChars[c]);
                    mark = m >= 0 ? m : mark;
                }
                assertEquals(mark, line[3]);
                // A wrapped line's width leaves out the break point it ends on.
                int w = GameUi.stringWidth(s);
                assertTrue("line " + i, line[4] == w || line[4] == w - GameUi.stringWidth(s.substring(s.length() - 1)));
                // A wrapped line ends at a break point, or where the next paragraph starts.
                char next = line[2] + 1 < GameUi.textChars.length ? GameUi.textChars[line[2] + 1] : '}';
                assertTrue("line " + i + " '" + s + "'", next == '{' || next == '}' || "., ".indexOf(s.charAt(s.length() - 1)) >= 0);
            }
        }
        // With a pitch of 12, a text of last lines must report a running height of last times 12.
        assertEquals("the running height adds a line pitch a line", last * (GameUi.getFontHeight() + 3), GameUi.lineTable[0][0]);
        GameUi.releaseText();
        // A title alone has no body height, and its thumb fills the track.
        GameUi.setupTextView("t1", 4, 0, 0, 176, 220, true, false, false, null, 0, 0, 0);
        // With no body to scroll, the thumb is as tall as the track.
        assertEquals(GameUi.trackHeight, GameUi.thumbSize);
        GameUi.releaseText();
    }
}
