/*
 * Builds small inputs by hand and checks the helpers against them. The readSlot test lays out a
 * Vector in the shape the helper reads: element 0 info, element 1 the descriptor array, then each
 * item as a text array followed by an int array. That puts item n's texts at 2 + 2n and its ints
 * at 3 + 2n. The other tests pin the writeArray and readArray stream format and the edge cases of
 * the text helpers.
 */
package loss;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import org.junit.Test;

/** The static helpers of ResourceCanvas the data and the texts rest on; no emulator needed. */
public class RulesTest {
    /** Descriptor: low byte 0 text, else bit field; index, shift and width in the upper bytes. */
    private static int slot(int type, int index, int shift, int width) {
        // Example: slot(1, 1, 4, 3) is 0x03040101, a 3-bit field at bit 4 of word 1.
        return type | index << 8 | shift << 16 | width << 24;
    }

    @Test
    public void readSlotReadsAndWritesBitFieldsAndTexts() {
        int[] item0 = { 7, 0x5A5 };
        int[] item1 = { 0, 0x30 };
        String[] text0 = { "a", "b" };
        Vector data = new Vector();
        data.addElement(new String[] { "info" });
        data.addElement(new int[] { slot(1, 1, 4, 3), slot(1, 0, 8, 32), slot(0, 1, 0, 0) });
        data.addElement(text0);
        data.addElement(item0);
        data.addElement(new String[] { "c", "d" });
        data.addElement(item1);

        // 0x5A5 >> 4 is 0x5A, and 0x5A & 7 is 2.
        assertEquals("bits 4-6 of word 1", 2, ResourceCanvas.readSlot(data, 0, 0, 0, null, false));
        // Item 1's ints are element 3, {0, 0x30}; 0x30 >> 4 & 7 is 3.
        assertEquals("item 1 sits at 2 + 2 * 1", 3, ResourceCanvas.readSlot(data, 1, 0, 0, null, false));
        // Clearing bits 4-6 of 0x5A5 leaves 0x585; 9 & 7 is 1, and shifting it in gives 0x595.
        ResourceCanvas.readSlot(data, 0, 0, 9, null, true);
        assertArrayEquals("9 & 7 written into bits 4-6, the rest kept", new int[] { 7, 0x595 }, item0);
        ResourceCanvas.readSlot(data, 0, 1, -5, null, true);
        assertArrayEquals("width 32 replaces the word, shift ignored", new int[] { -5, 0x595 }, item0);
        // Item 2 would need element 7, but the Vector ends at element 5.
        assertEquals("missing item", 0, ResourceCanvas.readSlot(data, 2, 0, 0, null, false));
        // Only descriptors 0 to 2 exist.
        assertEquals("missing descriptor", 0, ResourceCanvas.readSlot(data, 0, 3, 0, null, false));

        String[] str = { null };
        // slot(0, 1, 0, 0) is a text descriptor for text 1 of item 0, and item 0's texts are
        // text0.
        ResourceCanvas.readSlot(data, 0, 2, 0, str, false);
        assertEquals("text descriptor reads str[0]", "b", str[0]);
        str[0] = "z";
        ResourceCanvas.readSlot(data, 0, 2, 0, str, true);
        assertArrayEquals(new String[] { "a", "z" }, text0);
    }

    @Test
    public void readArrayReadsWhatWriteArrayWrites() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // The last argument is the type: 0 strings, 1 ints, 2 shorts, 3 bytes.
        ResourceCanvas.writeArray(out, new String[] { "x", "yz" }, 0);
        ResourceCanvas.writeArray(out, new int[] { -1, 1 << 30 }, 1);
        ResourceCanvas.writeArray(out, new short[] { -2, 300 }, 2);
        ResourceCanvas.writeArray(out, new byte[] { 5, -6, 7 }, 3);
        // Null and an empty array both go out as length 0, so both read back as null.
        ResourceCanvas.writeArray(out, null, 1);
        ResourceCanvas.writeArray(out, new int[0], 1);
        // Raw values with no length prefix; the read below passes their count instead.
        out.writeInt(11);
        out.writeInt(-12);
        out.writeByte(99);

        DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
        assertArrayEquals(new String[] { "x", "yz" }, (String[]) ResourceCanvas.readArray(in, 0, 0));
        assertArrayEquals(new int[] { -1, 1 << 30 }, (int[]) ResourceCanvas.readArray(in, 0, 1));
        assertArrayEquals(new short[] { -2, 300 }, (short[]) ResourceCanvas.readArray(in, 0, 2));
        assertArrayEquals(new byte[] { 5, -6, 7 }, (byte[]) ResourceCanvas.readArray(in, 0, 3));
        assertNull("null is written as length 0", ResourceCanvas.readArray(in, 0, 1));
        assertNull("length 0 reads as null", ResourceCanvas.readArray(in, 0, 1));
        // A non-zero second argument is taken as the element count, so no prefix is read.
        assertArrayEquals("a count reads no prefix", new int[] { 11, -12 },
                (int[]) ResourceCanvas.readArray(in, 2, 1));
        assertEquals("and nothing past the count", 99, in.readByte());
    }

    @Test
    public void textsAreFormattedAndSplitIntoLines() {
        assertEquals("Lv 3", ResourceCanvas.formatText("Lv %0", new String[] { "3" }));
        assertEquals("Sword -1!", ResourceCanvas.formatText("%0 %1!", new String[] { "Sword", "-1" }));
        // In "a%2-%1b", index 2 is past the array and args[1] is null, so both expand to nothing,
        // leaving a, -, b.
        assertEquals("missing or null args give nothing", "a-b",
                ResourceCanvas.formatText("a%2-%1b", new String[] { "x", null }));
        assertEquals("any other character after '%' stands in its place", "100% sure!",
                ResourceCanvas.formatText("100%% sure%!", new String[0]));

        String text = "one\n\nthree";
        assertEquals("one", ResourceCanvas.getLine(text, 0));
        assertEquals("empty lines count", "", ResourceCanvas.getLine(text, 1));
        assertEquals("three", ResourceCanvas.getLine(text, 2));
        assertEquals("past the end", "", ResourceCanvas.getLine(text, 3));
        assertEquals("i <= 0 gives the first line", "one", ResourceCanvas.getLine(text, -2));
        assertEquals("", ResourceCanvas.getLine("", 0));

        // A trailing newline yields a final empty line.
        assertArrayEquals(new String[] { "a", "b", "" }, ResourceCanvas.splitLines("a\nb\n"));
        // After "a" and its newline, the rest begins with a newline and is kept whole as one line.
        assertArrayEquals("stops at a newline at index 0", new String[] { "a", "\nb" },
                ResourceCanvas.splitLines("a\n\nb"));
        assertArrayEquals(new String[] { "\na" }, ResourceCanvas.splitLines("\na"));
        assertArrayEquals(new String[] { "" }, ResourceCanvas.splitLines(""));
    }
}
