/*
 * Runs MicroEmulator headless in the test JVM, with record stores held in memory, and creates and
 * starts the game's App once. Tests then drive it through run, key and waitForState. Each of these
 * queues work on the lcdui event thread with callSerially and blocks until that work has run, so
 * assertions read the game's statics only after the frames and keys before them are finished. The
 * game state carries over from one test to the next, so mainMenu and newGame put the player and
 * screens back before each test.
 */
import java.io.InputStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.util.MemoryRecordStoreManager;

/** MicroEmulator in-process (headless), with the game's MIDlet started once per JVM. */
final class Emulator {
    static App app;
    static EmulatorContext context;

    /**
     * This is synchronized and guarded by the null check, so the MIDlet starts only once; later
     * calls return the same app with whatever state earlier tests left behind.
     */
    static synchronized App start() throws Exception {
        if (app == null) {
            // The context gives the emulator a display component with no window, J2SE input,
            // display and fonts, classpath resources, and a platformRequest that always refuses.
            context = new EmulatorContext() {
                private final DisplayComponent displayComponent = new NoUiDisplayComponent();
                private final InputMethod inputMethod = new J2SEInputMethod();
                private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
                private final FontManager fontManager = new J2SEFontManager();

                public DisplayComponent getDisplayComponent() {
                    return displayComponent;
                }

                public InputMethod getDeviceInputMethod() {
                    return inputMethod;
                }

                public DeviceDisplay getDeviceDisplay() {
                    return deviceDisplay;
                }

                public FontManager getDeviceFontManager() {
                    return fontManager;
                }

                public InputStream getResourceAsStream(String name) {
                    return getClass().getResourceAsStream(name);
                }

                public boolean platformRequest(String url) {
                    return false;
                }
            };
            Common emulator = new Common(context);
            // Record stores such as the settings store live only in memory, so each JVM starts
            // with nothing saved.
            emulator.setRecordStoreManager(new MemoryRecordStoreManager());
            emulator.setDevice(DeviceImpl.create(context, Emulator.class.getClassLoader(),
                    DeviceImpl.DEFAULT_LOCATION, J2SEDevice.class));
            app = new App();
            // The bridge must hold the MIDlet before startApp, because run and key reach the app
            // and its display through it.
            MIDletBridge.setCurrentMIDlet(app);
            MIDletBridge.getMIDletAccess(app).startApp();
            // Waits until the work queued while starting has run before the first test touches the
            // game.
            sync();
        }
        return app;
    }

    /** Runs a step on the event thread, where the game's frames and keys run, and waits for it. */
    static void run(Runnable step) throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        javax.microedition.lcdui.Display.getDisplay(app).callSerially(() -> {
            try {
                step.run();
            } finally {
                done.countDown();
            }
        });
        // After ten seconds a hang fails the test instead of blocking the whole run.
        if (!done.await(10, TimeUnit.SECONDS)) {
            throw new AssertionError("event thread stuck");
        }
    }

    static void sync() throws Exception {
        // callSerially runs steps in order, so when this empty step returns, every event queued
        // before it has been handled.
        run(() -> { });
    }

    /** A key press as the device sends it, then a wait until it is handled. */
    static void key(int... codes) throws Exception {
        for (int code : codes) {
            // Only a press is sent, never a release. The sync after each code means key(a, b)
            // finishes handling a before b arrives.
            MIDletBridge.getMIDletAccess(app).getDisplayAccess().keyPressed(code);
            sync();
        }
    }

    /** Waits, frame by frame, until the game is back in a state. */
    static void waitForState(int state) throws Exception {
        // Frames advance on their own, so this polls the state by wall clock for up to 15 seconds.
        // The final sync lets the frame that changed the state finish.
        long end = System.currentTimeMillis() + 15000;
        while (Display.state != state) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("state " + Display.state + ", not " + state);
            }
            Thread.sleep(20);
        }
        sync();
    }

    /** The main menu, as after a start. */
    static void mainMenu() throws Exception {
        start();
        run(() -> {
            // Full hp undoes an earlier test that left the player hurt or dead.
            Player.stats.setHp(Player.stats.maxHp);
            MenuScreen.setScreen(1);
        });
    }

    /** A new game of the first class, begun as the class menu's Start begins it. */
    static void newGame() throws Exception {
        mainMenu();
        run(() -> {
            // The class is set first, because screen 0 begins the game with whatever class is set.
            Player.characterClass = 0;
            MenuScreen.setScreen(0);
        });
    }

    /** The newest line of the message area. */
    static String lastMessage() {
        String text = LogBuffer.text.toString();
        // With a single line, lastIndexOf gives -1, so the +1 yields 0 and the whole text is
        // returned.
        return text.substring(text.lastIndexOf('\n') + 1);
    }

    static int pixel(int x, int y) {
        int[] rgb = new int[1];
        ((NoUiDisplayComponent) context.getDisplayComponent()).getDisplayImage().getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0];
    }
}
