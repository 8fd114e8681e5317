import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 27, 20, 3 (from the options), 21, 23 and 26 from the main menu, in one run. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest extends Phone {
    @BeforeClass
    public static void launch() throws Exception {
        start();
        toMainMenu();
    }

    /** Job 27: menu music, menu effects and vibration follow the sound and vibration options. */
    @Test
    public void a_job27_audio() {
        assertTrue("audio thread", GameCanvas.audioThread.isAlive());
        assertEquals("music only: no move sound", 0, moveSounds());
        options(2, RIGHT);
        assertEquals("effects only", 2, GameCanvas.soundSetting);
        assertEquals("music stops", -1, StoryTest.playing());
        press(RSK);
        menu(3);
        assertTrue("move sound", moveSounds() > 0);
        options(2, RIGHT);
        press(RSK);
        menu(3);
        assertEquals("all off", 0, moveSounds() + StoryTest.playing() + 1);
        buzz.clear();
        GameCanvas.vibrate(50);
        options(4, FIRE);
        boolean on = (Boolean) call("isVibrationEnabled");
        GameCanvas.vibrate(60);
        assertEquals(on, buzz.contains(60));
        assertFalse(on == buzz.contains(50));
        options(2, RIGHT);
        press(RSK);
        menu(3);
        assertEquals("music again", 32768, StoryTest.playing());
        sleep(4000);
        assertEquals("the menu music loops", 32768, StoryTest.playing());
    }

    /** Job 20: every option changes in place, is saved, and vibration on buzzes. */
    @Test
    public void b_job20_options() throws Exception {
        options(2, LEFT);
        assertEquals(0, GameCanvas.soundSetting);
        assertEquals(99, GameCanvas.menuItems[7][2]);
        assertArrayEquals(new byte[] {0, 0}, java.util.Arrays.copyOf(record(), 2));
        press(RIGHT);
        assertEquals(100, GameCanvas.menuItems[7][2]);
        assertEquals(1, record()[0]);
        boolean vib = (Boolean) call("isVibrationEnabled");
        buzz.clear();
        options(4, FIRE);
        assertEquals(!vib, call("isVibrationEnabled"));
        assertEquals(vib ? 34 : 33, GameCanvas.menuItems[7][4]);
        assertEquals(vib ? 0 : 1, record()[2]);
        assertEquals(!vib, buzz.contains(100));
        options(6, FIRE);
        assertFalse("labels off", GameCanvas.showLabels);
        assertEquals(8, GameCanvas.menuItems[7][6]);
        assertEquals(0, record()[37]);
        press(FIRE);
        assertTrue(GameCanvas.showLabels);
        assertEquals(1, record()[37]);
        press(RSK);
        menu(3);
    }

    /** Job 3 from the options: the language row opens the list on the current one and switches. */
    @Test
    public void c_job03_languageFromOptions() throws Exception {
        options(8, FIRE);
        menu(2);
        assertEquals(1, GameCanvas.menuSelection);
        press(DOWN, FIRE);
        menu(7);
        assertEquals("Sprache", text(14).substring(0, 7));
        assertEquals(1, record()[3]);
        options(8, FIRE);
        menu(2);
        press(UP, FIRE);
        menu(7);
        assertEquals("Language", text(14));
        press(RSK);
        menu(3);
    }

    /** Job 21: every help topic opens its page of wrapped text; a long page scrolls. */
    @Test
    public void d_job21_help() {
        row(5);
        press(FIRE);
        menu(13);
        int[][] pages = {{22, 52}, {23, 53}, {24, 54}, {25, 55}, {26, 71}, {27, 80}, {28, 46}};
        for (int t = 1; t <= 7; t++) {
            row(t);
            press(FIRE);
            menu(pages[t - 1][0]);
            assertEquals("first text of page " + t, pages[t - 1][1], GameCanvas.textRows[0][0]);
            assertTrue("wrapped", GameCanvas.menuLineCount > 1);
            if (GameCanvas.scrollBarShown) {
                press(DOWN);
                assertTrue("scrolls", GameCanvas.menuScroll > 0);
                hold(UP, 1000);
                assertEquals(0, GameCanvas.menuScroll);
            }
            press(RSK);
            menu(13);
            assertEquals(t, GameCanvas.menuSelection);
        }
        press(RSK);
        menu(3);
    }

    /** Job 23: the info row asks the phone to open MIDlet-Info-URL; the game goes on. */
    @Test
    public void e_job23_infoUrl() {
        row(6);
        press(FIRE);
        waitFor("platformRequest", () -> !urls.isEmpty(), 3000);
        assertEquals("[http://localhost/]", urls.toString());
        menu(3);
    }

    /** Job 26: Quit asks first; No stays, Yes ends the MIDlet. */
    @Test
    public void z_job26_quit() {
        row(7);
        press(FIRE);
        menu(10);
        press(FIRE);
        menu(3);
        press(FIRE);
        menu(10);
        press(UP, FIRE);
        waitFor("the MIDlet ends", () -> !(org.microemu.MIDletBridge.getCurrentMIDlet() instanceof Wolfman), 5000);
        assertEquals(0, GameCanvas.runFlags);
    }

    /** Opens the options from the main menu (if needed), goes to row r and presses key. */
    static void options(int r, int key) {
        if (i("menuId") != 7) {
            row(i("menuId") == 12 ? 3 : 4);
            press(FIRE);
            menu(7);
        }
        while (i("menuSelection") != r) press(DOWN);
        press(key);
    }

    /** Number of effects started by moving the main-menu cursor down and up. */
    static int moveSounds() {
        int n = SoundCard.clips.get();
        press(DOWN, UP);
        sleep(200);
        return SoundCard.clips.get() - n;
    }
}
