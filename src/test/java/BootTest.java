import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 1-6: a first launch, from start-up to the main menu, in one run. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BootTest extends Phone {
    static final List<Integer> states = new CopyOnWriteArrayList<>();
    static boolean splashWaited;

    @BeforeClass
    public static void launch() throws Exception {
        Thread t = new Thread(() -> {
            long end = System.currentTimeMillis() + 20000;
            for (int last = -99; last != 10 && System.currentTimeMillis() < end; ) {
                int s = i("gameState");
                if (s != last) states.add(last = s);
                sleep(1);
            }
        });
        t.setDaemon(true);
        t.start();
        start();
    }

    /** Job 1: the canvas fills the screen, the staged loading runs to its end, the first screen. */
    @Test
    public void job01_startUp() {
        waitFor("the staged loading", () -> GameCanvas.scrollX == 26, 15000);
        GameCanvas canvas = (GameCanvas) display().getCurrent();
        assertEquals(176, canvas.getWidth());
        assertEquals(220, canvas.getHeight());
        assertEquals(220, GameCanvas.screenHeight);
        assertEquals(1, GameCanvas.runFlags & 1);
        assertTrue("audio thread", GameCanvas.audioRunning && GameCanvas.audioThread.isAlive());
        assertEquals("Loading", text(215));
        for (int slot : new int[] {0, 17, 2, 5, 37, 36, 13, 8}) assertNotNull("sheet " + slot, GameCanvas.entities[slot]);
        assertEquals(states.toString(), 0, (int) states.get(0));
        splashWaited = passSplash();
        menu(2);
    }

    /** Job 2: states 1 and 2 show the loading art until a key is pressed, then state 5. */
    @Test
    public void job02_splash() {
        assertTrue(states.toString(), states.indexOf(2) > 0 && states.indexOf(2) < states.indexOf(5));
        BufferedImage art = shots.get(2);
        assertNotNull("a frame painted in state 2", art);
        assertTrue("loading bar and text on a gradient", colours(art) > 4);
        assertTrue("still in state 2 after the loading, until a key", splashWaited);
    }

    /** Job 3: the first run asks for the language, every text switches, the choice is saved. */
    @Test
    public void job03_language() throws Exception {
        menu(2);
        assertEquals("one row per language pack", 5, GameCanvas.menuItems[2].length);
        assertEquals("Select level", text(27));
        press(DOWN, FIRE);
        menu(1);
        assertEquals(1, GameCanvas.languageIndex);
        assertEquals("Level wählen", text(27));
        assertEquals("Lädt", text(215).substring(0, 4));
        assertEquals("saved language", 1, record()[3]);
    }

    /** Job 4: the sound prompt (off / music / effects) applies the choice. */
    @Test
    public void job04_soundPrompt() throws Exception {
        menu(1);
        assertEquals(1, GameCanvas.menuSelection);
        press(DOWN, DOWN, FIRE);
        state(40);
        assertFalse("music off", (Boolean) call("isMusicEnabled"));
        assertTrue("effects on", (Boolean) call("isSoundEnabled"));
        assertEquals("options row shows the setting", 101, GameCanvas.menuItems[7][2]);
    }

    /** Job 5: intro sprite, logo fade, the title screen with its prompt; only '5' enters the menus. */
    @Test
    public void job05_introAndTitle() {
        assertNotNull("intro sprite", get("introSprite"));
        state(41);
        state(50);
        assertNotNull("title picture of i0", get("dialogBox"));
        press(K5, FIRE);
        assertEquals("keys ignored for the first frames", 50, GameCanvas.gameState);
        waitFor("the prompt", () -> GameCanvas.titleFrames > 47, 10000);
        BufferedImage a = screen();
        int changed = 0;
        for (int k = 0; k < 15 && changed == 0; k++) {
            sleep(100);
            changed = diff(a, screen());
        }
        assertTrue("the prompt blinks", changed > 0);
        press(FIRE, RSK, K1);
        assertEquals(50, GameCanvas.gameState);
        press(K5);
        menu(3);
    }

    /** Job 6: the main menu: hidden rows, cursor moves with sound, soft keys. */
    @Test
    public void job06_mainMenu() {
        menu(3);
        assertNotEquals("Continue hidden without progress", 0, GameCanvas.menuItems[3][1] & 0x10000);
        assertEquals("info URL row shown", 0, GameCanvas.menuItems[3][6] & 0x10000);
        assertEquals(2, GameCanvas.menuSelection);
        BufferedImage before = screen();
        int clips = SoundCard.clips.get();
        press(UP);
        assertEquals("wraps past the hidden row", 7, GameCanvas.menuSelection);
        waitFor("move sound", () -> SoundCard.clips.get() > clips, 2000);
        press(DOWN, DOWN);
        assertEquals(3, GameCanvas.menuSelection);
        assertTrue("cursor drawn elsewhere", diff(before, screen()) > 0);
        press(DOWN);
        press(LSK);
        menu(7);
        press(RSK);
        menu(3);
        assertEquals(4, GameCanvas.menuSelection);
    }
}
