import static org.junit.Assert.*;

import java.util.Calendar;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * A distributor's JAD: in-game cheats on, a promotion window that started three days ago. Job 25 (cheats),
 * job 18 (story end and the promotional code) and the rules of the code.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PromoTest extends Phone {
    @BeforeClass
    public static void launch() throws Exception {
        start("Ingame-Cheats: 1", "PR-STARTDATE: " + date(-3), "PR-MAXDAYS: 30", "PR-CARRIERID: 2");
        toTitle(FIRE);
    }

    /** PR-STARTDATE for now + the given days: year-month(0-based)-day-AM_PM-hour(0-11)-minute-second. */
    static String date(int days) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, days);
        return c.get(Calendar.YEAR) + "-" + c.get(Calendar.MONTH) + "-" + c.get(Calendar.DAY_OF_MONTH) + "-"
                + c.get(Calendar.AM_PM) + "-" + c.get(Calendar.HOUR) + "-" + c.get(Calendar.MINUTE) + "-" + c.get(Calendar.SECOND);
    }

    /** Job 25: 11111111 then '3' in the menus unlocks every level; 22222222 switches cheats off. */
    @Test
    public void a_job25_cheats() {
        press(K5);
        menu(29);
        waitFor("the notice is written out", () -> !(Boolean) call("isTimelineActive"), 10000);
        press(LSK);
        menu(3);
        press(K3);
        assertEquals("no cheat yet", 0, i("unlockedLevels"));
        type(K2, 8);
        assertEquals(0, GameCanvas.cheatFlags);
        type(K1, 8);
        assertEquals(1, GameCanvas.cheatFlags & 1);
        press(K3);
        menu(3);
        assertEquals("all levels", 10, i("unlockedLevels"));
        assertEquals("Continue at level 9", 9, i("resumeLevel"));
        row(3);
        press(FIRE);
        menu(6);
        for (int r = 1; r <= 10; r++) assertEquals("level row " + r, 1, GameCanvas.levelRowOpen[r]);
        press(RSK);
        menu(3);
        type(K2, 8);
        sleep(300);
        assertEquals("cheats off", 0, GameCanvas.cheatFlags & 3);
    }

    /** Job 11, the timed level (row 8): when its clock runs out, menu 15 says so; Yes plays it again. */
    @Test
    public void ab_job11_timedLevel() {
        selectLevel(8);
        assertEquals(1, GameCanvas.levelMode);
        assertEquals(1800, GameCanvas.levelClock, 30);
        GameCanvas.levelClock = 20;
        failedMenu();
        assertTrue("the time-up title is laid out", laidOut(210));
        press(FIRE);
        state(101);
        assertEquals(7, GameCanvas.levelNumber);
        assertEquals("the clock starts again", 1800, GameCanvas.levelClock, 30);
        StoryTest.leaveLevel();
    }

    /**
     * Job 11, the item level (row 9): each collectible fills an item slot (HUD n/10, blinking); a retry
     * puts back the slots of the checkpoint; all ten end the level on menu 15, and Yes plays on.
     */
    @Test
    public void ac_job11_items() {
        selectLevel(9);
        assertEquals(5, GameCanvas.levelMode);
        takeItem();
        assertEquals(1, call("countItems"));
        assertTrue("the count blinks", GameCanvas.itemNoticeTimer > 0);
        takeItem();
        takeItem();
        Sprite checkpoint = Sprite.findSprite(GameCanvas.checkpointIds[0]);
        Sprite.player.x = checkpoint.x + (checkpoint.params[1] << 9);
        Sprite.player.y = checkpoint.y + (checkpoint.params[2] << 10) - 1024;
        // the snapshot is written after respawnPoint: the player moves on only once it holds the checkpoint's place
        waitFor("the checkpoint", () -> Sprite.respawnPoint == checkpoint.id + 1 && GameCanvas.checkpointSnapshot != null, 3000);
        takeItem();
        takeItem();
        assertEquals(5, call("countItems"));
        frames(2);
        assertEquals("the HUD's count", 5, GameCanvas.shownItemCount);
        Sprite.setLevelDone(false);
        failedMenu();
        press(FIRE);
        state(101);
        assertEquals("the checkpoint's items", 3, call("countItems"));
        while (!Sprite.finishing) takeItem();
        assertEquals(10, call("countItems"));
        failedMenu();
        assertTrue("the all-items title is laid out", laidOut(211));
        press(FIRE);
        state(101);
        assertEquals(3, call("countItems"));
        StoryTest.leaveLevel();
    }

    /**
     * Job 11, weather: the Tower (row 7) rains, also after its sign's panel, the pause menu and a system
     * pause; won, the next level started does not. The Steps (row 4) have clouds, the level started after not.
     */
    @Test
    public void ad_job11_weather() {
        type(K1, 8);
        selectLevel(7);
        assertTrue("rain", GameCanvas.raining);
        display().keyPressed(RIGHT);
        waitFor("the sign's panel", () -> GameCanvas.gameState == 20, 5000);
        display().keyReleased(RIGHT);
        closePanel();
        press(RSK);
        menu(12);
        press(FIRE);
        state(101);
        systemPause();
        sleep(300);
        press(K5);
        state(101);
        short y = GameCanvas.rainY[0];
        frames(3);
        assertTrue("it rains on", GameCanvas.raining && GameCanvas.rainY[0] != y);
        int drops = 0;
        for (int p : screen().getRGB(0, 0, 176, 184, null, 0, 176)) if ((p & 0xFFFFFF) == 6514126) drops++;
        assertTrue("the rain is drawn over the level", drops > 20);
        press(K3);
        menu(14);
        press(LSK);
        menu(6);
        press(DOWN, FIRE);
        state(101);
        assertEquals(1, GameCanvas.levelNumber);
        assertFalse("no rain in the next level", GameCanvas.raining);
        StoryTest.leaveLevel();
        selectLevel(4);
        assertTrue("clouds", GameCanvas.skyClouds);
        StoryTest.leaveLevel();
        selectLevel(1);
        assertFalse("no clouds in the next level started", GameCanvas.skyClouds);
        StoryTest.leaveLevel();
        type(K2, 8);
    }

    /** From the main menu: level select, then the level of the given row. */
    static void selectLevel(int row) {
        row(3);
        press(FIRE);
        menu(6);
        for (int k = 1; k < row; k++) press(DOWN);
        press(FIRE);
        state(101);
    }

    /** Puts the player on the first collectible not taken yet, and waits until it is taken. */
    static void takeItem() {
        int k = 0;
        while (GameCanvas.coins[k].state != 0) k++;
        Sprite item = GameCanvas.coins[k];
        Sprite.player.x = item.x;
        Sprite.player.y = item.getBounds()[1] + 2048;
        waitFor("item taken", () -> item.state != 0, 3000);
    }

    static boolean laidOut(int title) {
        boolean found = false;
        for (short[] layout : (short[][]) get("layoutCache")) found |= layout != null && layout[0] == title;
        return found;
    }

    /**
     * Job 18: the last story level won leads to the ending page; inside the window the code is made (days,
     * hours, minutes, seconds since the start, carrier, checksum), shown and saved.
     */
    @Test
    public void b_job18_storyEndAndCode() throws Exception {
        type(K1, 8);
        row(1);
        press(FIRE);
        state(101);
        assertEquals(9, GameCanvas.levelNumber);
        press(K3);
        menu(14);
        press(LSK);
        menu(16);
        assertFalse("the ending page's text", text(GameCanvas.endingTextIds[0]).startsWith("Text "));
        assertEquals(0, i("resumeLevel"));
        press(LSK);
        menu(30);
        String code = new String(GameCanvas.codeChars);
        assertEquals("Your code:\n" + code, text(205));
        byte[] r = record();
        for (int k = 0; k < 9; k++) assertEquals("saved code", code.charAt(k) - '0', r[5 + k]);
        int[] d = GameCanvas.codeDigits;
        assertArrayEquals("days, hours, minutes, seconds, carrier", new int[] {3, d[1], d[2], d[3], 2}, decode(code));
        press(LSK);
        menu(3);
    }

    /** Rule: outside the promotion window, or without PR-MAXDAYS, no code is made. */
    @Test
    public void c_codeOutsideWindow() {
        set("loadingStarted", true);
        GameCanvas.carrierId = 2;
        GameCanvas.codeValues = new int[] {2000, 0, 1, 0, 1, 0, 0};
        assertFalse("window over", (Boolean) call("updateLicenseCode"));
        Calendar c = Calendar.getInstance();
        GameCanvas.codeValues[0] = c.get(Calendar.YEAR) + 1;
        assertFalse("not started", (Boolean) call("updateLicenseCode"));
        GameCanvas.codeValues = null;
        GameCanvas.codeCursor = -1;
        assertFalse("no window", (Boolean) call("updateLicenseCode"));
    }

    /** Types a digit key n times. */
    static void type(int key, int n) {
        for (int k = 0; k < n; k++) press(key);
    }

    /** {days, hours, minutes, seconds, carrier} from a code; checks its checksum. */
    static int[] decode(String code) {
        String abc = new String(GameCanvas.alphabet);
        int sum = 0;
        for (int p = 0; p < 8; p++) sum += abc.indexOf(code.charAt(p)) + 1;
        assertEquals("checksum", abc.charAt(sum % 32), code.charAt(8));
        int key = abc.indexOf(code.charAt(2)) % 4;
        int[] v = new int[8];
        for (int p = 0; p < 8; p++)
            if (p != 2) v[p] = abc.indexOf(code.charAt(p)) ^ abc.indexOf(GameCanvas.rankNames[key].charAt(p > 2 ? p - 1 : p)) + 1;
        return new int[] {v[0] * 32 + v[1], v[3], v[4] * 32 + v[5], v[6] * 32 + v[7], abc.indexOf(code.charAt(2)) / 4};
    }
}
