/*
 * Checks the rules the game's jobs rest on by calling GameCanvas's static methods by name and
 * reading or setting its fields on a MIDlet started with the plain JAD. JUnit runs the tests in
 * name order. z_failedSave comes last because it leaves saving and loading switched off. The
 * readChunk and fonts tests write their own numbered files into the test classes' directory, where
 * the game reads them as resources. fonts holds the game loop while its fonts are swapped.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The rules the jobs rest on, checked on a started game that waits in its language menu. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RulesTest extends Phone {
    @BeforeClass
    public static void launch() throws Exception {
        start();
        passSplash();
        // The game is left in the language menu (menu 2), whose cursor keysAndCheats moves with
        // '8' and '2'.
        menu(2);
    }

    /** Numbered files: entry n lies in file base+i with offsets[i] <= n < offsets[i+1]; reads go both ways. */
    @Test
    public void readChunk() throws Exception {
        // The root of the test classpath, so a file written here is found by the resource name the
        // game is given.
        File dir = new File(RulesTest.class.getResource("/").toURI());
        // tc0 holds entries 0 to 2 (3, 0 and 5 bytes) and tc1 holds entries 3 and 4.
        write(new File(dir, "tc0"), new byte[] {1, 2, 3}, new byte[0], new byte[] {4, 5, 6, 7, 8});
        write(new File(dir, "tc1"), new byte[] {9, 10}, new byte[] {11, 12, 13, 14});
        // Two files with offsets {0, 3, 5}: entries 0 to 2 are in tc0, 3 and 4 in tc1, and entry 5
        // is in neither, hence the null below.
        call("setResource", "tc", 2, new int[] {0, 3, 5});
        assertArrayEquals(new byte[0], chunk(1));
        assertArrayEquals(new byte[] {4, 5, 6, 7, 8}, chunk(2));
        // Entry 0 lies before entry 2, which was just read, so the file has to be opened again.
        assertArrayEquals("backwards: the file is opened again", new byte[] {1, 2, 3}, chunk(0));
        assertArrayEquals("second file", new byte[] {11, 12, 13, 14}, chunk(4));
        assertArrayEquals(new byte[] {9, 10}, chunk(3));
        assertArrayEquals(new byte[] {1, 2, 3}, chunk(0));
        assertNull("no file holds it", chunk(5));
        // No file "tx0" exists, so the read gives null rather than throwing.
        call("setResource", "tx", 1, new int[] {0, 1});
        assertNull("missing file", chunk(0));
        write(new File(dir, "ts0"), new byte[] {1, 2, 3}, new byte[] {4, 5}, new byte[] {6, 7, 8, 9});
        call("setResource", "ts", 1, new int[] {0, 3});
        chunk(0);
        // After chunk(0) has opened ts0, the open stream is wrapped so each read and skip moves at
        // most one byte. Entry 2 then comes out right only if readChunk loops over short skips and
        // short reads.
        GameCanvas.resourceStream = new DataInputStream(new FilterInputStream(GameCanvas.resourceStream) {
            public int read(byte[] b, int off, int len) throws IOException {
                return super.read(b, off, Math.min(len, 1));
            }

            public long skip(long n) throws IOException {
                return super.skip(Math.min(n, 1));
            }
        });
        assertArrayEquals("a stream that gives one byte a call", new byte[] {6, 7, 8, 9}, chunk(2));
        // Closes the stream left open by the reads above.
        call("closeData");
    }

    /** Fonts: an "FAC" font's composite glyphs draw their two parts; a plain font loaded after it has none. */
    @Test
    public void fonts() throws Exception {
        File dir = new File(RulesTest.class.getResource("/").toURI()), file = new File(dir, "fn0");
        // The game's own first five font entries are read so the test file can be built from them.
        call("setResource", "fn", 5, get("fontFileOffsets"));
        byte[][] real = new byte[5][];
        for (int k = 0; k < 5; k++) real[k] = chunk(k);
        ByteArrayOutputStream table = new ByteArrayOutputStream(), fac = new ByteArrayOutputStream();
        // The head's second byte says 200 entries; the loop below adds a pair {4, c} for each code
        // the real table lacks, up to 199, so codes 150, 151 and 160 have entries.
        table.write(new byte[] {0, (byte) 200}, 0, 2);
        table.write(real[0], 2, real[0].length - 2);
        for (int c = real[0].length / 2 - 1; c < 200; c++) table.write(new byte[] {4, (byte) c}, 0, 2);
        // Glyph records are 6 bytes after a 5-byte head, so this counts the real font's glyphs.
        int simple = (real[1].length - 5) / 6;
        // The head starts with "FAC", and its glyph count is raised by two for the copies added
        // below.
        fac.write(new byte[] {70, 65, 67, 11, 8, 5, 0, (byte) (simple + 2), 0, 1});
        fac.write(real[1], 5, real[1].length - 5);
        for (int k = 0, r = 5 + 6 * 33; k < 2; k++, r += 6) // codes 150, 151: copies of glyph records 33, 34
            fac.write(new byte[] {(byte) (150 + k), real[1][r + 1], 9, real[1][r + 3], real[1][r + 4], 7});
        // Composite 160 is glyph 150 at offset 0,0 plus glyph 151 at offset 6,0. That matches the
        // separate draws at x 10 and x 16 below.
        fac.write(new byte[] {(byte) 160, 12, 9, 7, (byte) 150, 0, 0, (byte) 151, 6, 0});
        // Keeps the game's own frames from drawing with fonts that are half replaced; finally
        // undoes it.
        holdGame();
        try {
            // Entry 0 is the extended table and entry 1 the FAC font; the other entries reuse the
            // real font data.
            write(file, table.toByteArray(), fac.toByteArray(), real[2], real[1], real[2]);
            reloadFonts();
            Image whole = Image.createImage(40, 30),
                    parts = Image.createImage(40, 30);
            Graphics gw = whole.getGraphics(), gp = parts.getGraphics();
            // Both images get the same background, so any difference can come only from the
            // glyphs.
            gw.fillRect(0, 0, 40, 30);
            gp.fillRect(0, 0, 40, 30);
            call("drawGlyph", gw, 160, 10, 20);
            call("drawGlyph", gp, 150, 10, 20);
            call("drawGlyph", gp, 151, 16, 20);
            int[] a = new int[1200], b = new int[1200];
            whole.getRGB(a, 0, 40, 0, 0, 40, 30);
            parts.getRGB(b, 0, 40, 0, 0, 40, 30);
            // The composite must draw exactly the pixels of its two parts drawn one by one.
            assertArrayEquals("parts above 127", b, a);
            // Guards against both images being equally blank.
            assertTrue("drawn", Arrays.stream(a).anyMatch(v -> v != a[0]));
            call("selectFont", 1, -1);
            // Font 1 is loaded after the FAC font, so composite glyphs must not carry over to it.
            assertEquals("the plain font has no composite glyphs", 0, i("compositeCount"));
        } finally {
            // Deleting the test file and reloading gives later tests and frames fonts read without
            // it.
            file.delete();
            reloadFonts();
            releaseGame();
        }
    }

    /** Reads the character table and fonts 0 and 1 from "fn0" anew. */
    static void reloadFonts() {
        set("charBuffer", null);
        // Cleared first so the calls below read the character table and fonts 0 and 1 from the
        // file anew.
        Object[] sprites = (Object[]) get("fontSheets");
        sprites[0] = sprites[1] = null;
        call("loadCharTable");
        call("loadFont", 0);
        call("loadFont", 1);
        call("selectFont", 0, -1);
    }

    /** Text packs: strings are encoded as indexes into the font's character table, newline as 254. */
    @Test
    public void encodeAndDecodeText() {
        String s = "Wolf, 100% Äß!\nnext";
        // One byte per character: the newline of "...Äß!\nnext" sits at index 14, and the space at
        // index 5 encodes as 0.
        byte[] t = enc(s);
        assertEquals(s.length(), t.length);
        assertEquals(254, t[14] & 255);
        assertEquals(0, t[5]);
        assertEquals(s, call("decodeText", t));
        // Encoding gives null when any character, here the euro sign, is missing from the table.
        assertNull("a character the font lacks", enc("a€b"));
    }

    /** Line breaking: at spaces, at newlines, hard inside a word too long; no line wider than allowed. */
    @Test
    public void lineBreaking() {
        call("selectFont", 0, -1);
        // The width of exactly three words, so the six-word text must break into two lines of
        // three.
        int w = width("one two three");
        assertEquals(Arrays.asList("one two three", "four five six"), lines("one two three four five six", w));
        assertEquals(Arrays.asList("ab", "cd ef"), lines("ab\ncd ef", w));
        // A single word wider than the limit is cut hard, and joining the pieces back loses no
        // character.
        assertEquals("hard cuts", 3, lines("abcdefghij", width("abcd")).size());
        assertEquals("abcdefghij", String.join("", lines("abcdefghij", width("abcd"))));
        // A word too long for the rest of a line starts a new line instead of being cut beside
        // "a".
        assertEquals("a", lines("a abcdefgh", width("abcd")).get(0));
    }

    /** The save record: byte layout of saveGame, and loadGame putting every value back. */
    @Test
    public void saveAndLoad() throws Exception {
        set("unlockedLevels", 7);
        set("resumeLevel", 6);
        Sprite.unlockedCount = 3;
        GameCanvas.totalScore = 123456;
        GameCanvas.levelScore = -5;
        GameCanvas.attemptCount = 300;
        GameCanvas.bonusTotal = 77;
        GameCanvas.showLabels = false;
        set("loadingStarted", true);
        // Saved as each character minus '0' in bytes 5 to 13: 'A' gives 17, 'W' gives 39, 'Z'
        // gives 42.
        GameCanvas.codeChars = "AB0123WXZ".toCharArray();
        call("saveGame");
        byte[] r = record();
        assertEquals(38, r.length);
        // Bytes 14 to 16 hold 7, 6 and 3, the unlocked levels, the resume level and
        // Sprite.unlockedCount.
        assertArrayEquals(new byte[] {0, 1, 17, 18, 0, 1, 2, 3, 39, 40, 42, 7, 6, 3}, Arrays.copyOfRange(r, 3, 17));
        // Little-endian ints: 123456 is 64, -30, 1, 0; -5 is -5, -1, -1, -1; 300 is 44, 1, 0, 0;
        // 77 is 77, 0, 0, 0.
        assertArrayEquals(new byte[] {64, -30, 1, 0, -5, -1, -1, -1, 44, 1, 0, 0, 0, 0, 0, 0, 77, 0, 0, 0, 0},
                Arrays.copyOfRange(r, 17, 38));
        set("unlockedLevels", 0);
        set("resumeLevel", 0);
        // Every value is cleared, so each one checked below must come back from loadGame.
        Sprite.unlockedCount = GameCanvas.totalScore = GameCanvas.levelScore = GameCanvas.attemptCount = GameCanvas.bonusTotal = 0;
        GameCanvas.showLabels = true;
        set("loadingStarted", false);
        GameCanvas.codeChars = "000000000".toCharArray();
        call("loadGame");
        assertEquals(7, i("unlockedLevels"));
        assertEquals(6, i("resumeLevel"));
        assertEquals(3, Sprite.unlockedCount);
        assertEquals(123456, GameCanvas.totalScore);
        assertEquals(-5, GameCanvas.levelScore);
        // Loading also sets the level's start score to the saved level score.
        assertEquals(-5, GameCanvas.levelStartScore);
        assertEquals(300, GameCanvas.attemptCount);
        assertEquals(77, GameCanvas.bonusTotal);
        assertFalse(GameCanvas.showLabels);
        assertTrue(b("loadingStarted"));
        assertEquals("AB0123WXZ", new String(GameCanvas.codeChars));
    }

    /** Audio slots: a stopped slot with the same sound is reused, else a free one, else the last idle one. */
    @Test
    public void audioChannels() throws Exception {
        call("stopChannels", true);
        int a = alloc(32768);
        assertTrue(a >= 0);
        assertEquals(a, alloc(32768));
        assertNotEquals(a, alloc(32769));
        // A sound with category bits 0x4000 | 3 returns 0 and is stored in no slot, as the sum of
        // 0 shows.
        assertEquals("categories 2 and 3 take no slot", 0, alloc(0x4000 | 3));
        assertEquals(0, Arrays.stream((int[]) get("slotSounds")).filter(x -> x == (0x4000 | 3)).sum());
        call("stopChannels", true);
        Player[] p = (Player[]) get("players");
        // Twelve different sounds fill slots 0 to 11 in order.
        for (int k = 0; k < 12; k++) assertEquals(k, alloc(32768 + 512 * k));
        assertEquals("the idle slot with this sound", 3, alloc(32768 + 512 * 3));
        p[11].start();
        Player evicted = p[10];
        // Slot 11 is playing, so the thirteenth sound takes slot 10, the last idle one. Slot 10's
        // old player is closed and the slot takes the new sound.
        assertEquals("a playing slot stays", 10, alloc(32768 + 512 * 12));
        assertEquals(Player.CLOSED, evicted.getState());
        assertEquals(32768 + 512 * 12, ((int[]) get("slotSounds"))[10]);
        call("stopChannels", true);
        // At most one music and one effect may sound together; two of either kind fail.
        assertEquals("one music and one effect together", "true true true false false",
                bit(1, 0) + " " + bit(0, 1) + " " + bit(1, 1) + " " + bit(2, 0) + " " + bit(0, 2));
    }

    /** Key masks: one action bit per key; digits type cheat codes, the last eight digits count. */
    @Test
    public void keysAndCheats() {
        int[] codes = {48, 57, POUND, STAR, LSK, RSK, FIRE, LEFT, RIGHT, UP, DOWN, CLEAR, 100};
        // Digit d maps to 1 << d, so '0' is 1 and '9' is 512. The other keys take the next bits in
        // turn, and an unknown code such as 100 gives 0.
        long[] bits = {1, 512, 1024, 2048, 4096, 8192, 16384, 32768, 65536, 131072, 262144, 524288, 0};
        for (int k = 0; k < codes.length; k++) assertEquals("key " + codes[k], bits[k], call("getKeyMask", codes[k]));
        press(56);
        assertEquals("'8' moves down", 2, GameCanvas.menuSelection);
        press(K2);
        assertEquals("'2' moves up", 1, GameCanvas.menuSelection);
        // The '3' breaks the run of ones, so eight 1s in a row never occur.
        for (int key : new int[] {K1, K1, K1, K1, K3, K1, K1, K1, K1}) press(key);
        assertEquals("interrupted", 0, GameCanvas.cheatFlags);
        // Four more 1s make the last eight digits 11111111, which switches cheat bit 1 on.
        press(K1, K1, K1, K1);
        assertEquals(1, GameCanvas.cheatFlags);
        assertEquals("'3' needs the JAD's Ingame-Cheats", 0, i("unlockedLevels"));
        for (int k = 0; k < 8; k++) press(K2);
        assertEquals("22222222 switches cheats off", 0, GameCanvas.cheatFlags);
    }

    /** A failed write switches saving and loading off until the next start. */
    @Test
    public void z_failedSave() throws Exception {
        RecordStore rs = RecordStore.openRecordStore("WRMS", true);
        // Removing record 1 makes the write of record 0 fail, which must set storeFailed.
        rs.deleteRecord(1);
        rs.closeRecordStore();
        assertFalse((Boolean) call("writeRecord", 0, new ByteArrayOutputStream()));
        assertTrue(b("storeFailed"));
        // The store still opens without being created, so the failure did not delete it; it is
        // then rebuilt with one 3-byte record.
        RecordStore.openRecordStore("WRMS", false).closeRecordStore();
        RecordStore.deleteRecordStore("WRMS");
        rs = RecordStore.openRecordStore("WRMS", true);
        rs.addRecord(new byte[] {1, 2, 3}, 0, 3);
        rs.closeRecordStore();
        set("saveWarning", (byte) 0);
        call("saveGame");
        // With saving off, the 3-byte record stays as it was and no save warning is raised.
        assertEquals("nothing written", 3, record().length);
        assertNull("nothing read", call("readRecord", 0));
        assertEquals(0, i("saveWarning"));
    }

    /**
     * Writes the format readChunk expects: a head of one 4-byte little-endian length per entry
     * (top byte 0), then the entries' bytes in order.
     */
    static void write(File f, byte[]... entries) throws Exception {
        try (FileOutputStream out = new FileOutputStream(f)) {
            for (byte[] e : entries) out.write(new byte[] {(byte) e.length, (byte) (e.length >> 8), (byte) (e.length >> 16), 0});
            for (byte[] e : entries) out.write(e);
        }
    }

    static byte[] chunk(int n) {
        return (byte[]) call("readChunk", n);
    }

    static byte[] enc(String s) {
        return (byte[]) call("encodeText", s);
    }

    static int width(String s) {
        return (Integer) call("measureBytes", enc(s));
    }

    /** The lines computeLineBreaks cuts the text into. */
    static List<String> lines(String s, int w) {
        byte[] t = enc(s);
        short[] bk = (short[]) call("computeLineBreaks", t, w);
        List<String> out = new ArrayList<>();
        for (int p = 4, start = 0; p < bk.length; p += 2) {
            int end = bk[p];
            // A line ends on a newline (254) or on a space (0) that is not the last break. That
            // separator is left out of the line, and the next line starts after it.
            boolean sep = (t[end] & 255) == 254 || t[end] == 0 && p < bk.length - 2;
            byte[] line = Arrays.copyOfRange(t, start, sep ? end : end + 1);
            assertTrue("line width", width((String) call("decodeText", line)) <= w);
            out.add((String) call("decodeText", line));
            start = end + 1;
        }
        return out;
    }

    static int alloc(int sound) {
        return (Integer) call("allocateChannel", sound);
    }

    static boolean bit(int music, int effects) {
        return (Boolean) call("testChannelBit", music, effects);
    }
}
