import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 19 and 22: progress and settings across a restart of the MIDlet, and a save that fails. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveTest extends Phone {
    @BeforeClass
    public static void launch() throws Exception {
        start();
    }

    /** Job 19: Continue, unlocks, language and options survive a restart. */
    @Test
    public void a_job19_restart() throws Exception {
        toTitle(DOWN, FIRE);
        press(K5);
        menu(3);
        MenuTest.options(6, FIRE);
        press(UP, UP, FIRE);
        boolean vib = (Boolean) call("isVibrationEnabled");
        press(RSK);
        menu(3);
        newGame();
        runRight(() -> i("gameState") == 10);
        menu(14);
        restart();
        passSplash();
        menu(1);
        assertEquals("language kept", "Level wählen", text(27));
        press(FIRE);
        state(50);
        waitFor("the title takes keys", () -> i("titleFrames") > 47, 10000);
        press(K5);
        menu(3);
        assertEquals("Continue shown", 0, ((int[][]) get("menuItems"))[3][1] & 0x10000);
        assertEquals("unlocked", 1, i("unlockedLevels"));
        assertFalse("labels option", b("showLabels"));
        assertEquals(vib, call("isVibrationEnabled"));
        row(1);
        press(FIRE);
        state(101);
        assertEquals(1, i("levelNumber"));
        assertTrue(b("storyMode"));
    }

    /** Job 22: a failed record write stops the game behind a warning; select goes on without saving. */
    @Test
    public void b_job22_failedSave() throws Exception {
        press(RSK);
        menu(12);
        breakStore();
        MenuTest.options(6, FIRE);
        waitFor("the warning", () -> i("saveWarning") == 2, 3000);
        long frames = ((Number) get("frameCounter")).longValue();
        sleep(500);
        assertEquals("game stopped", frames, ((Number) get("frameCounter")).longValue());
        assertTrue("warning drawn", colours(screen()) > 2);
        press(FIRE);
        waitFor("dialog closed", () -> i("saveWarning") == 0, 3000);
        assertEquals("the game goes on", 7, i("menuId"));
    }

    /** Job 22: in the warning, the right soft key quits the game. */
    @Test
    public void c_job22_failedSaveQuit() throws Exception {
        restart();
        passSplash();
        state(10);
        if (recordCount() > 0) breakStore();
        sleep(800);
        press(FIRE);
        waitFor("the warning", () -> i("saveWarning") == 2, 3000);
        press(RSK);
        waitFor("the MIDlet ends", () -> org.microemu.MIDletBridge.getCurrentMIDlet().getClass().getClassLoader()
                != gc.getClassLoader(), 5000);
    }

    /** Deletes the game's record, so that the next write of record 1 throws. */
    static void breakStore() throws Exception {
        RecordStore rs = RecordStore.openRecordStore("WRMS", true);
        rs.deleteRecord(1);
        rs.closeRecordStore();
    }

    static int recordCount() throws Exception {
        RecordStore rs = RecordStore.openRecordStore("WRMS", true);
        int n = rs.getNumRecords();
        rs.closeRecordStore();
        return n;
    }
}
