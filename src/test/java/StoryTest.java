import static org.junit.Assert.*;

import java.io.DataInputStream;

import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * A story play-through: new game, level 0 with its sign, toggles and goal, the next level, then
 * continue, level select and a second new game. Also the level-loading rules, on level 0.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StoryTest extends Phone {
    @BeforeClass
    public static void launch() throws Exception {
        start();
        toMainMenu();
    }

    /** Job 7 (no progress yet): New game starts story mode at level 0 at once. */
    @Test
    public void a_job07_newGame() {
        row(2);
        press(FIRE);
        state(100);
        assertTrue("story mode", GameCanvas.storyMode);
        assertEquals(0, GameCanvas.levelNumber);
        state(101);
    }

    /** Job 10: state 100 drew the loading bar and ran every step into the level. */
    @Test
    public void b_job10_levelLoading() {
        assertTrue("loading bar", colours(shots.get(100)) > 4);
        assertEquals("last loading step", 76, GameCanvas.codeIndex);
        assertEquals(80, GameCanvas.bufferWidth);
        assertNotNull("player", Sprite.player);
        assertEquals(Sprite.player, GameCanvas.hero);
        assertEquals("level music", 32769, playing());
    }

    /** Rule: every object record of l0 becomes a game object with that id, kind and place. */
    @Test
    public void c_levelObjects() throws Exception {
        DataInputStream in = new DataInputStream(GameCanvas.class.getResourceAsStream("/l0"));
        int[] size = new int[3];
        for (int k = 0; k < 3; k++) size[k] = Integer.reverseBytes(in.readInt());
        in.skipBytes(size[0] + size[1] + 6);
        int n = in.readUnsignedByte(), coins = 0;
        for (int id = 0; id < n; id++) {
            int kind = in.readUnsignedByte(), x = Short.reverseBytes(in.readShort()), y = Short.reverseBytes(in.readShort());
            in.skipBytes(kind == 99 ? 2 : kind == 50 ? 14 : kind == 0 || kind == 203 ? 6 : 4);
            Sprite s = Sprite.findSprite(id);
            assertEquals("kind of " + id, kind, s.kind);
            if (kind != 50) assertEquals("x of " + id, x, s.x >> 10);
            if (kind != 0) assertEquals("y of " + id, y - 8, s.y >> 10);
            if (kind == 127) coins++;
            if (kind == 99) assertEquals(id, GameCanvas.checkpointIds[0]);
        }
        assertEquals(coins, Sprite.total);
        assertEquals("restart point: the player", 1, Sprite.respawnPoint);
    }

    /** Rule: tile queries on level 0 (80x20 tiles, ground row 16, wall columns 0 and 79, column 14 raised). */
    @Test
    public void d_tileQueries() {
        assertEquals("sky", 0, GameCanvas.tileTypeAt(13 * 16 << 10, 15 * 16 << 10));
        assertEquals("ground", 1, GameCanvas.tileTypeAt(13 * 16 << 10, 16 * 16 << 10));
        assertEquals("raised column", 1, GameCanvas.tileTypeAt(14 * 16 + 15 << 10, 15 * 16 << 10));
        assertEquals("left wall", 1, GameCanvas.tileTypeAt(15 << 10, 0));
        assertEquals("right wall", 1, GameCanvas.tileTypeAt(79 * 16 << 10, 100 << 10));
        assertEquals(-100, GameCanvas.tileIndexAt(100 << 10, 20 * 16 << 10));
        assertEquals(15 * 80 + 14, GameCanvas.tileIndexAt(14 * 16 << 10, 15 * 16 + 15 << 10));
        assertFalse("blocked by the raised column", GameCanvas.canMoveHorizontally(2 * 16 << 10, 15 * 16 << 10, 15 * 16 << 10, true));
        assertTrue("free run", GameCanvas.canMoveHorizontally(2 * 16 << 10, 13 * 16 << 10, 15 * 16 << 10, true));
        hold(LEFT, 800);
        assertTrue("the wall stops the player", Sprite.player.x >> 10 >= 16);
    }

    /** Job 12: the sign opens a framed text over the frozen level; select pages and closes it. */
    @Test
    public void e_job12_messagePanel() {
        java.awt.image.BufferedImage level = screen();
        display().keyPressed(RIGHT);
        waitFor("the sign's panel", () -> GameCanvas.gameState == 20, 5000);
        display().keyReleased(RIGHT);
        assertEquals("the sign's text", 150, GameCanvas.messageTextIds[0]);
        int x = Sprite.player.x;
        hold(RIGHT, 600);
        assertEquals("frozen", x, Sprite.player.x);
        assertTrue("panel drawn", diff(level, screen()) > 2000);
        closePanel();
        assertEquals(101, GameCanvas.gameState);
    }

    /** Job 13: '*' cycles the sound setting, '#' toggles vibration, each with a message, saved. */
    @Test
    public void f_job13_toggles() throws Exception {
        boolean vib = (Boolean) call("isVibrationEnabled");
        buzz.clear();
        press(POUND);
        assertEquals(!vib, call("isVibrationEnabled"));
        assertTrue("vibration message", GameCanvas.messageTime > 2000 && !GameCanvas.soundMessageShown);
        assertEquals(vib ? 0 : 1, record()[2]);
        assertEquals("buzz when switched on", !vib, buzz.contains(100));
        int sound = GameCanvas.soundSetting;
        press(STAR);
        assertTrue("sound setting changes", GameCanvas.soundSetting != sound);
        assertTrue("sound message", GameCanvas.messageTime > 2000 && GameCanvas.soundMessageShown);
        assertEquals("saved", (Boolean) call("isMusicEnabled") ? 1 : 0, record()[0]);
        assertEquals("saved", (Boolean) call("isSoundEnabled") ? 1 : 0, record()[1]);
        press(STAR, STAR);
        assertEquals("three settings in a cycle", sound, GameCanvas.soundSetting);
    }

    /** Job 11: the player runs and jumps over the scrolling level, takes coins (HUD) and reaches the goal. */
    @Test
    public void g_job11_play() {
        Sprite enemy = Sprite.findSprite(11);
        int x0 = enemy.x;
        sleep(500);
        assertNotEquals("the enemy patrols", x0, enemy.x);
        int beat = (enemy.params[5] >> 10) + 32;
        runRight(() -> Sprite.player.x >> 10 >= beat);
        // standing in its beat, jump as the enemy comes: it walks under the player, who lands on it
        for (int k = 0; k < 1500 && !enemy.removed; k++) {
            int[] p = Sprite.player.getBounds(), e = enemy.getBounds();
            int gap = ((enemy.flags & 1) != 0 ? e[0] - p[2] : p[0] - e[2]) >> 10;
            if (Sprite.player.animation == 0 && gap >= 0 && gap <= 8) press(UP);
            else frames(1);
        }
        assertTrue("jumped onto the enemy", enemy.removed);
        assertEquals("the enemy beaten counts", 1, GameCanvas.scrollX);
        int y0 = Sprite.player.y, ticks = (int) GameCanvas.playTicks;
        startClock = GameCanvas.playFrames;
        java.awt.image.BufferedImage hud = screen().getSubimage(0, 184, 176, 36);
        display().keyPressed(RIGHT);
        boolean rose = false, scrolled = false;
        for (int k = 0; k < 400 && GameCanvas.gameState == 101; k++) {
            if (k % 4 == 0) {
                display().keyPressed(UP);
                sleep(50);
                display().keyReleased(UP);
            }
            sleep(50);
            rose |= Sprite.player.y < y0 - (20 << 10);
            scrolled |= GameCanvas.viewLeft > 0;
        }
        display().keyReleased(RIGHT);
        assertTrue("jumped", rose);
        assertTrue("scrolled", scrolled);
        assertTrue("coins taken", Sprite.collected > 0);
        assertEquals(200 * Sprite.collected / Sprite.total, Sprite.progress);
        assertTrue("level clock", GameCanvas.playTicks > ticks + 100);
        state(10);
        assertTrue("HUD counts the coins", diff(hud, shots.get(101).getSubimage(0, 184, 176, 36)) > 0);
    }

    static long startClock;

    /** Job 16: the won level shows its statistics, unlocks the next level, then starts it. */
    @Test
    public void h_job16_levelComplete() throws Exception {
        menu(14);
        assertEquals("the level's time", GameCanvas.playTicks - startClock, GameCanvas.playFrames);
        assertEquals("score: the coins taken", 10 * Sprite.collected, GameCanvas.totalScore);
        assertEquals("enemies beaten", 1, GameCanvas.scrollX);
        assertEquals(1, i("resumeLevel"));
        byte[] r = record();
        assertEquals("saved unlock", 1, r[14]);
        assertEquals("saved resume level", 1, r[15]);
        assertTrue("statistics page", colours(screen()) > 4);
        press(LSK);
        state(101);
        assertEquals(1, GameCanvas.levelNumber);
        assertTrue(GameCanvas.storyMode);
    }

    /** Job 8: after leaving, Continue is offered and starts the level after the last one won. */
    @Test
    public void i_job08_continue() {
        leaveLevel();
        assertEquals("Continue shown", 0, GameCanvas.menuItems[3][1] & 0x10000);
        row(1);
        press(FIRE);
        state(101);
        assertEquals(1, GameCanvas.levelNumber);
        assertTrue(GameCanvas.storyMode);
    }

    /** Job 9: level select offers the won level, refuses locked ones, replays an open one. */
    @Test
    public void j_job09_levelSelect() {
        leaveLevel();
        row(3);
        press(FIRE);
        menu(6);
        assertEquals(1, GameCanvas.menuSelection);
        press(DOWN, FIRE);
        assertEquals("level 2 locked", 6, GameCanvas.menuId);
        assertEquals(10, GameCanvas.gameState);
        press(UP, FIRE);
        state(101);
        assertEquals(0, GameCanvas.levelNumber);
        assertFalse("a replay is not the story", GameCanvas.storyMode);
    }

    /** Job 7 (with progress): New game asks first; yes resets the progress and starts level 0. */
    @Test
    public void k_job07_newGameResets() throws Exception {
        leaveLevel();
        row(2);
        press(FIRE);
        menu(4);
        press(UP, FIRE);
        state(101);
        assertEquals(0, GameCanvas.levelNumber);
        assertTrue(GameCanvas.storyMode);
        assertEquals(0, i("unlockedLevels") + i("resumeLevel"));
        assertEquals(0, record()[14] + record()[15]);
    }

    /** Pause menu, Quit, Yes: back to the main menu. */
    static void leaveLevel() {
        state(101);
        sleep(300);
        press(RSK);
        menu(12);
        press(UP, FIRE);
        menu(17);
        press(UP, FIRE);
        menu(3);
    }

    /** The sound id of the started music player, or -1. */
    static int playing() {
        sleep(300);
        Object[] p = (Object[]) get("players");
        int[] ids = (int[]) get("slotSounds");
        for (int k = 0; k < 12; k++)
            if (p[k] != null && ((Player) p[k]).getState() == Player.STARTED && ids[k] >= 32768) return ids[k];
        return -1;
    }
}
