import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Test harness, not a test: runs the Wolfman MIDlet the way its users start it, in MicroEmulator's
 * headless default device (176x220) inside the test JVM, presses keys through the display and reads
 * GameCanvas. Stand-in for the phone's outside parts: vibrations and platformRequest URLs are only
 * recorded. Game fields are read by name through {@link #gc}, the GameCanvas class of the running
 * MIDlet (another class after {@link #restart}).
 */
public class Phone {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LSK = -6, RSK = -7, CLEAR = -8;
    static final int STAR = 42, POUND = 35, K1 = 49, K2 = 50, K3 = 51, K5 = 53;
    static final List<String> urls = new CopyOnWriteArrayList<>();
    static final List<Integer> buzz = new CopyOnWriteArrayList<>();
    static Common emu;
    static NoUiDisplayComponent screen;
    /** The last frame painted in each game state. */
    static final java.util.Map<Integer, BufferedImage> shots = new java.util.concurrent.ConcurrentHashMap<>();
    /** Frames painted so far: the game loop paints once per pass. */
    static final java.util.concurrent.atomic.AtomicInteger paints = new java.util.concurrent.atomic.AtomicInteger();
    static Class<?> gc = GameCanvas.class;

    /** The device: MicroEmulator's J2SE device that records vibrations instead of buzzing. */
    public static class Device extends J2SEDevice {
        public boolean vibrate(int ms) {
            buzz.add(ms);
            return true;
        }
    }

    /** Starts the MIDlet with Wolfman.jad, or with a copy of it plus the given "Key: value" lines. */
    static void start(String... jadLines) throws Exception {
        String jad = "Wolfman.jad";
        if (jadLines.length > 0) {
            jad = "target/test-" + Math.abs(Arrays.hashCode(jadLines)) + ".jad";
            try (FileWriter w = new FileWriter(jad)) {
                w.write(new String(java.nio.file.Files.readAllBytes(new File("Wolfman.jad").toPath()), "UTF-8"));
                for (String l : jadLines) w.write(l + "\n");
            }
        }
        screen = new NoUiDisplayComponent();
        screen.addDisplayRepaintListener(img -> {
            shots.put(i("gameState"), copy(img));
            paints.incrementAndGet();
        });
        EmulatorContext ctx = new EmulatorContext() {
            final DisplayComponent dc = screen;
            final InputMethod im = new J2SEInputMethod();
            final DeviceDisplay dd = new J2SEDeviceDisplay(this);
            final FontManager fm = new J2SEFontManager();
            public DisplayComponent getDisplayComponent() { return dc; }
            public InputMethod getDeviceInputMethod() { return im; }
            public DeviceDisplay getDeviceDisplay() { return dd; }
            public FontManager getDeviceFontManager() { return fm; }
            public InputStream getResourceAsStream(String name) {
                return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
            }
            public boolean platformRequest(String url) {
                urls.add(url);
                return false;
            }
        };
        emu = new Common(ctx);
        emu.initParams(new ArrayList<>(Arrays.asList("--rms", "memory", "--quiet", "--propertiesjad", jad,
                "--appclassloader", "system", "Wolfman")), new DeviceEntry("Default device", null,
                "org/microemu/device/default/device.xml", true, false), Device.class);
        emu.initMIDlet(true);
        waitFor("the canvas is shown", () -> display().getCurrent() instanceof GameCanvas, 5000);
    }

    /**
     * The phone restarts the application: the running MIDlet is destroyed and a new one starts in a
     * class loader of its own (fresh static fields), on the same record stores.
     */
    static void restart() throws Exception {
        Field f = Common.class.getDeclaredField("mIDletClassLoaderConfig");
        f.setAccessible(true);
        ((org.microemu.app.classloader.MIDletClassLoaderConfig) f.get(emu)).setDelegationType("relaxed");
        emu.initMIDlet(true);
        gc = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader().loadClass("GameCanvas");
        waitFor("the new canvas is shown", () -> display().getCurrent() != null
                && display().getCurrent().getClass() == gc, 5000);
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    // ---------------------------------------------------------------- keys

    /**
     * Presses and releases each key, holding it over two frames, and lets one more frame pass. The
     * press goes in just after a paint, while the game loop waits for its next frame: a press that
     * arrives during update() is dropped by run()'s releaseAutoKeys().
     */
    static void press(int... codes) {
        for (int c : codes) {
            frames(1);
            display().keyPressed(c);
            frames(2);
            display().keyReleased(c);
            frames(1);
        }
    }

    /**
     * Holds the game still until releaseGame(): the loop idles (pause bit) and paint draws nothing
     * (paintHeld 1), so no frame of the game's own switches fonts midway.
     */
    static void holdGame() {
        set("paintHeld", (byte) 1);
        set("runFlags", i("runFlags") | 2);
        frames(3);
    }

    /** Lets the game run on from holdGame(); the held time does not count as a frame gap. */
    static void releaseGame() {
        set("lastFrameTime", 0L);
        set("runFlags", i("runFlags") & ~2);
        set("paintHeld", (byte) 0);
    }

    /** Waits until the game loop has painted n more frames (at most 1 s). */
    static void frames(int n) {
        int end = paints.get() + n;
        for (int k = 0; k < 1000 && paints.get() < end; k++) sleep(1);
    }

    static void hold(int code, long ms) {
        display().keyPressed(code);
        sleep(ms);
        display().keyReleased(code);
    }

    // ---------------------------------------------------------------- waiting

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    static void waitFor(String what, BooleanSupplier c, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (!c.getAsBoolean()) {
            assertTrue("timed out waiting: " + what + " (state " + i("gameState") + ", menu " + i("menuId")
                    + ")", System.currentTimeMillis() < end);
            sleep(20);
        }
    }

    /** Waits for game state n (for play, a moment more: the level's first frames). */
    static void state(int n) {
        waitFor("state " + n, () -> i("gameState") == n, 20000);
        if (n == 101) sleep(500);
    }

    /** Waits until menu n is up and takes input. */
    static void menu(int n) {
        waitFor("menu " + n, () -> i("gameState") == 10 && i("menuId") == n, 20000);
        sleep(300);
    }

    /** In play: holds RIGHT until done, jumping where the player is stuck, closing message panels. */
    static void runRight(BooleanSupplier done) {
        display().keyPressed(RIGHT);
        for (int k = 0, last = -1; k < 400 && !done.getAsBoolean(); k++) {
            if (i("gameState") == 20) {
                display().keyReleased(RIGHT);
                closePanel();
                sleep(300);
                display().keyPressed(RIGHT);
            }
            int x = Sprite.player.x >> 10;
            if (x == last) press(UP);
            last = x;
            sleep(100);
        }
        display().keyReleased(RIGHT);
    }

    /** Closes an open message panel (state 20), page by page. */
    static void closePanel() {
        for (int n = 0; n < 5 && i("gameState") == 20; n++) press(FIRE);
    }

    /** A call takes the screen, which pauses the game, and then gives it back. */
    static void systemPause() {
        display().getDisplay().setCurrent(new javax.microedition.lcdui.Form("call"));
        waitFor("system pause", () -> (i("runFlags") & 2) != 0, 3000);
        display().getDisplay().setCurrent((javax.microedition.lcdui.Displayable) get("instance"));
    }

    /** Waits until menu 15 (level failed) is up and its fade is over. */
    static void failedMenu() {
        menu(15);
        waitFor("the fade", () -> Sprite.fadeStep < 0, 5000);
    }

    /** Moves the menu cursor up to row n. */
    static void row(int n) {
        for (int k = 0; k < 12 && i("menuSelection") != n; k++) press(UP);
        assertTrue("row " + n, i("menuSelection") == n);
    }

    /** From a fresh start: first language, sound "music", intro, title screen, '5': the main menu. */
    static void toMainMenu() {
        toTitle(FIRE);
        press(K5);
        menu(3);
    }

    /** From a fresh start: the language the keys pick, sound "music", intro: the title takes keys. */
    static void toTitle(int... languageKeys) {
        passSplash();
        menu(2);
        press(languageKeys);
        menu(1);
        press(DOWN, FIRE);
        state(50);
        waitFor("the title takes keys", () -> i("titleFrames") > 47, 10000);
    }

    /** Once the staged loading is done, the splash waits for any key; true if it waited. */
    static boolean passSplash() {
        waitFor("the staged loading", () -> i("scrollX") == 26, 15000);
        sleep(500);
        if (i("gameState") != 2) return false;
        press(FIRE);
        return true;
    }

    /** From the main menu: a new story game, until level 0 is played. */
    static void newGame() {
        row(2);
        press(FIRE);
        state(101);
    }

    // ---------------------------------------------------------------- game fields and methods

    /** A field of GameCanvas, or of another game class as "Sprite.health". */
    static Field field(String name) {
        try {
            Class<?> c = gc;
            int dot = name.indexOf('.');
            if (dot > 0) {
                c = gc.getClassLoader().loadClass(name.substring(0, dot));
                name = name.substring(dot + 1);
            }
            Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            return f;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static Object get(String name) {
        try {
            return field(name).get(null);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static int i(String name) {
        return ((Number) get(name)).intValue();
    }

    static boolean b(String name) {
        return (Boolean) get(name);
    }

    static void set(String name, Object value) {
        try {
            field(name).set(null, value);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Calls a static method of GameCanvas by name (any access). */
    static Object call(String name, Object... args) {
        for (Method m : gc.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                try {
                    m.setAccessible(true);
                    return m.invoke(null, args);
                } catch (java.lang.reflect.InvocationTargetException e) {
                    throw new RuntimeException(e.getCause());
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        }
        throw new IllegalArgumentException(name);
    }

    /** The text with the given id in the current language. */
    static String text(int id) {
        return (String) call("readText", id);
    }

    /** The game's saved record (record 1 of "WRMS"), or null. */
    static byte[] record() throws Exception {
        RecordStore rs = RecordStore.openRecordStore("WRMS", true);
        try {
            return rs.getNumRecords() > 0 ? rs.getRecord(1) : null;
        } finally {
            rs.closeRecordStore();
        }
    }

    // ---------------------------------------------------------------- screen

    /** A copy of the last frame the canvas painted. */
    static BufferedImage screen() {
        return copy(screen.getDisplayImage());
    }

    static BufferedImage copy(org.microemu.device.MutableImage img) {
        BufferedImage src = (BufferedImage) ((J2SEMutableImage) img).getImage();
        BufferedImage copy = new BufferedImage(src.getWidth(), src.getHeight(), BufferedImage.TYPE_INT_RGB);
        copy.getGraphics().drawImage(src, 0, 0, null);
        return copy;
    }

    /** Number of pixels that differ between two frames. */
    static int diff(BufferedImage a, BufferedImage b) {
        int n = 0;
        for (int y = 0; y < a.getHeight(); y++)
            for (int x = 0; x < a.getWidth(); x++)
                if (a.getRGB(x, y) != b.getRGB(x, y)) n++;
        return n;
    }

    /** Number of different colours in a frame. */
    static int colours(BufferedImage a) {
        java.util.Set<Integer> s = new java.util.HashSet<>();
        for (int y = 0; y < a.getHeight(); y++)
            for (int x = 0; x < a.getWidth(); x++)
                s.add(a.getRGB(x, y));
        return s.size();
    }
}
