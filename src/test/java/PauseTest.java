import static org.junit.Assert.*;

import java.awt.image.BufferedImage;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 14, 15, 17 and 24 on level 0 of a new story. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PauseTest extends Phone {
    @BeforeClass
    public static void launch() throws Exception {
        start();
        toMainMenu();
        newGame();
    }

    /** Job 14: the right soft key stops the level behind menu 12; Resume goes on where it was. */
    @Test
    public void a_job14_pauseMenu() {
        assertEquals("level music", 32769, StoryTest.playing());
        press(RSK);
        menu(12);
        long tick = GameCanvas.playTicks;
        assertEquals(101, GameCanvas.resumeState);
        assertEquals("music stopped", -1, StoryTest.playing());
        row(3);
        press(FIRE);
        menu(7);
        press(RSK);
        menu(12);
        assertEquals(tick, GameCanvas.playTicks);
        row(1);
        press(FIRE);
        state(101);
        sleep(300);
        assertTrue("level runs again", GameCanvas.playTicks > tick);
        assertEquals("music again", 32769, StoryTest.playing());
    }

    /** Job 15: an interruption freezes the game on the pause screen until '5'. */
    @Test
    public void b_job15_systemPause() throws Exception {
        systemPause();
        sleep(500);
        long tick = GameCanvas.playTicks;
        BufferedImage a = screen();
        press(FIRE, RIGHT, RSK);
        sleep(500);
        assertEquals("frozen", tick, GameCanvas.playTicks);
        assertEquals("pause screen stays", 0, diff(a, screen()));
        assertEquals(-1, StoryTest.playing());
        press(K5);
        sleep(300);
        assertEquals(0, GameCanvas.runFlags & 2);
        assertEquals(101, GameCanvas.gameState);
        assertTrue(GameCanvas.playTicks > tick);
        assertEquals("music resumes", 32769, StoryTest.playing());
    }

    /** Job 17: losing all health opens menu 15; Yes retries from the checkpoint (the level still ends at its flag), No leaves. */
    @Test
    public void c_job17_levelFailed() {
        dieAtTheEnemy(11);
        assertTrue("coins scored", GameCanvas.levelScore > 0);
        press(FIRE);
        state(101);
        assertEquals("the level's score put back", 0, GameCanvas.levelScore);
        assertTrue("back at the checkpoint", Sprite.player.x >> 10 > 640);
        assertEquals(100, Sprite.health);
        dieAtTheEnemy(11);
        press(DOWN, FIRE);
        menu(3);
        // story mode into level 2 (won as by the cheat key): its flag has the id the marker took in level 0
        newGame();
        for (int n = 0; n < 2; n++) {
            Sprite.setLevelDone(true);
            menu(14);
            press(LSK);
            state(101);
        }
        dieAtTheEnemy(10);
        press(FIRE);
        state(101);
        Sprite.health = 100;
        runRight(() -> Sprite.finishing);
        menu(14);
        // the next test starts a new game without progress
        press(LSK);
        StoryTest.leaveLevel();
        row(2);
        press(FIRE);
        menu(4);
        press(UP, FIRE);
        StoryTest.leaveLevel();
    }

    /** Job 24: the pause menu's Quit asks first and leaves to the main menu; Restart plays again. */
    @Test
    public void d_job24_leaveOrRestart() {
        newGame();
        press(RSK);
        menu(12);
        press(UP, FIRE);
        menu(17);
        press(FIRE);
        menu(12);
        press(FIRE);
        menu(17);
        press(UP, FIRE);
        menu(3);
        sleep(300);
        assertNull("level released", GameCanvas.hero);
        newGame();
        int attempts = GameCanvas.attemptCount;
        press(RSK);
        menu(12);
        press(DOWN);
        assertEquals("Restart row", 2, GameCanvas.menuSelection);
        press(FIRE);
        menu(18);
        press(LSK);
        state(101);
        assertEquals(attempts + 1, GameCanvas.attemptCount);
    }

    /** Walks right (jumping where blocked) past the checkpoint, then with one hit of health left into enemy id's beat. */
    static void dieAtTheEnemy(int id) {
        int beat = (Sprite.findSprite(id).params[5] >> 10) + 16;
        runRight(() -> Sprite.player.x >> 10 >= beat - 48);
        Sprite.health = 25;
        runRight(() -> Sprite.player.x >> 10 >= beat || Sprite.finishing);
        Sprite enemy = Sprite.findSprite(id);
        waitFor("the level is lost: player at " + (Sprite.player.x >> 10) + ", enemy removed " + enemy.removed,
                () -> GameCanvas.gameState == 10, 20000);
        assertEquals(0, Sprite.health);
        failedMenu();
    }
}
