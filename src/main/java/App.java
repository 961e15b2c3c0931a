/*
 * Runs the game's life cycle and frame clock, and holds shared data tables and small helpers. On
 * the first start, startApp builds the Display canvas, loads texts, fonts, entities, stat records
 * and settings, shares one placeholder image as the sprite, cursor and arrow images, and opens
 * menu screen 1. On every start it shows the canvas and starts a frame thread if none runs. That
 * thread sets the time, counts the frame and queues Display.run on the event thread about every 40
 * ms, so game ticks, painting and key handling all run on one thread. pauseApp and destroyApp
 * clear the thread field, which ends the loop at its next check.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: loads the texts, font, entities and settings, shows the main menu and runs the
 * frame thread. It also holds the game's data tables.
 */
public final class App extends MIDlet implements Runnable {
    /**
     * Set on every start; Buffers uses it to end the app from the quit row.
     */
    public static App instance;
    /** Milliseconds since the start, set once a frame. */
    public static int time;
    /**
     * Set only on the first start, so time keeps counting through pauses rather than restarting at
     * zero.
     */
    private static long startMillis;
    /**
     * Grows by one each loop; getFrame returns its low 16 bits, so the value read there turns
     * negative after 32767 frames.
     */
    private static int frame;
    private static final Random random = new Random();
    /**
     * The running frame thread, or null. Only the thread this field names keeps looping, so
     * clearing or replacing it stops the old loop.
     */
    private static Thread thread;

    /**
     * Weapon rows of 10 bytes: damage min and max, range bands min and max, accuracy percent,
     * ammo type (0 none), ammo a shot, penetration percent, steps, delay in 10 ms. Row 0 is the
     * class's melee row (meleeStats), 1..10 the player's weapons, 11.. the enemies'.
     */
    public static final byte[] weaponStats = {
            6, 12, 1, 1, 75, 0, 0, 60, 1, 50,
            4, 8, 1, 1, 80, 0, 0, 50, 2, 30,
            6, 12, 1, 6, 75, 3, 1, 60, 1, 50,
            10, 16, 1, 7, 70, 3, 1, 70, 1, 60,
            8, 14, 1, 2, 75, 0, 0, 50, 1, 50,
            6, 10, 1, 6, 70, 1, 1, 60, 1, 40,
            12, 20, 2, 5, 65, 2, 1, 80, 1, 70,
            10, 18, 1, 1, 70, 0, 0, 80, 1, 60,
            2, 4, 1, 5, 80, 4, 2, 40, 1, 50,
            4, 8, 1, 5, 75, 5, 2, 40, 1, 50,
            2, 4, 1, 5, 80, 6, 2, 40, 1, 50,
            3, 6, 1, 1, 70, 0, 0, 30, 1, 40,
            3, 6, 1, 1, 65, 0, 0, 40, 3, 35,
            4, 8, 1, 1, 70, 0, 0, 50, 1, 50,
            6, 12, 1, 4, 70, 0, 0, 60, 1, 60,
            4, 8, 1, 1, 70, 0, 0, 50, 1, 50,
            4, 8, 1, 1, 70, 0, 0, 50, 1, 50,
            4, 8, 1, 1, 70, 0, 0, 50, 1, 50,
            4, 8, 1, 1, 70, 0, 0, 50, 1, 50,
            2, 4, 1, 1, 60, 0, 0, 30, 1, 50,
            4, 8, 1, 1, 70, 0, 0, 50, 1, 50,
            4, 8, 1, 1, 70, 0, 0, 50, 1, 50,
            8, 14, 1, 2, 65, 0, 0, 70, 1, 80,
            4, 8, 1, 1, 70, 0, 0, 50, 1, 50,
            4, 8, 1, 1, 70, 0, 0, 50, 1, 50,
            4, 8, 1, 1, 70, 0, 0, 50, 1, 50,
            4, 8, 1, 1, 70, 0, 0, 50, 1, 50,
            4, 8, 1, 1, 70, 0, 0, 50, 1, 60,
            4, 8, 1, 1, 70, 0, 0, 50, 1, 50,
            4, 8, 1, 1, 70, 0, 0, 50, 1, 50,
            2, 4, 1, 1, 75, 0, 0, 30, 1, 50,
            4, 8, 1, 1, 70, 0, 0, 50, 1, 50,
            4, 8, 1, 1, 70, 0, 0, 50, 1, 50,
            6, 12, 1, 4, 70, 0, 0, 60, 1, 60};
    /** The melee row of each of the 8 classes. */
    public static final byte[] meleeStats = {
            6, 12, 1, 1, 75, 0, 0, 60, 1, 50,
            4, 10, 1, 1, 85, 0, 0, 50, 1, 40,
            8, 14, 1, 1, 70, 0, 0, 70, 1, 60,
            5, 9, 1, 2, 80, 0, 0, 50, 1, 50,
            7, 11, 1, 1, 75, 0, 0, 60, 1, 50,
            9, 15, 1, 1, 65, 0, 0, 70, 1, 70,
            3, 7, 1, 1, 90, 0, 0, 40, 2, 30,
            8, 12, 1, 1, 75, 0, 0, 60, 1, 60};
    /** 51 stat records (kind * 3 + level): hp / 10, agility, power, skill. */
    public static final byte[] statRecordData = {
            1, 0, 0, 0, 1, 0, 0, 0, 1, 0, 0, 0,
            1, 0, 0, 0, 1, 0, 0, 0, 1, 0, 0, 0,
            3, 10, 12, 10, 4, 11, 14, 12, 5, 12, 16, 14,
            3, 18, 10, 16, 4, 19, 12, 18, 5, 20, 14, 20,
            1, 0, 0, 0, 1, 0, 0, 0, 1, 0, 0, 0,
            5, 12, 18, 14, 6, 13, 20, 16, 7, 14, 22, 18,
            8, 6, 26, 10, 9, 7, 28, 12, 10, 8, 30, 14,
            6, 8, 24, 12, 7, 9, 26, 14, 8, 10, 28, 16,
            1, 0, 0, 0, 1, 0, 0, 0, 1, 0, 0, 0,
            4, 14, 14, 12, 5, 15, 16, 14, 6, 16, 18, 16,
            4, 10, 12, 10, 5, 11, 14, 12, 6, 12, 16, 14,
            4, 10, 12, 10, 5, 11, 14, 12, 6, 12, 16, 14,
            4, 10, 12, 10, 5, 11, 14, 12, 6, 12, 16, 14,
            7, 12, 16, 12, 8, 13, 18, 14, 9, 14, 20, 16,
            4, 10, 12, 10, 5, 11, 14, 12, 6, 12, 16, 14,
            4, 10, 12, 10, 5, 11, 14, 12, 6, 12, 16, 14,
            1, 0, 0, 0, 1, 0, 0, 0, 1, 0, 0, 0};
    /** Weapon sprite offsets, 4 bytes a weapon: x, y at rest, x, y raised. */
    public static final byte[] spriteOffsets = {
            24, 40, 16, 52, 24, 40, 16, 52, 24, 40, 16, 52, 24, 40, 16, 52,
            24, 40, 16, 52, 24, 40, 16, 52, 24, 40, 16, 52, 24, 40, 16, 52,
            24, 40, 16, 52, 24, 40, 16, 52, 24, 40, 16, 52, 24, 40, 16, 52,
            24, 40, 16, 52, 24, 40, 16, 52, 24, 40, 16, 52, 24, 40, 16, 52,
            24, 40, 16, 52, 24, 40, 16, 52, 24, 40, 16, 52, 24, 40, 16, 52,
            24, 40, 16, 52, 24, 40, 16, 52, 24, 40, 16, 52, 24, 40, 16, 52,
            24, 40, 16, 52, 24, 40, 16, 52, 24, 40, 16, 52, 24, 40, 16, 52,
            24, 40, 16, 52, 24, 40, 16, 52, 24, 40, 16, 52, 24, 40, 16, 52,
            24, 40, 16, 52, 24, 40, 16, 52};
    /** 9 shorts a kind, 3 a level: weapon, second weapon (0 none), sprite. */
    public static final short[] typeWeapons = {
            13, 0, 20, 13, 0, 20, 13, 0, 20,
            13, 0, 21, 13, 0, 21, 13, 0, 21,
            11, 0, 22, 11, 0, 22, 11, 0, 22,
            30, 11, 23, 30, 11, 23, 30, 11, 23,
            13, 0, 24, 13, 0, 24, 13, 0, 24,
            14, 0, 25, 14, 0, 25, 14, 0, 25,
            22, 0, 26, 22, 0, 26, 22, 0, 26,
            12, 0, 27, 12, 0, 27, 12, 0, 27,
            13, 0, 28, 13, 0, 28, 13, 0, 28,
            27, 0, 29, 27, 0, 29, 27, 0, 29,
            13, 0, 30, 13, 0, 30, 13, 0, 30,
            13, 0, 31, 13, 0, 31, 13, 0, 31,
            13, 0, 32, 13, 0, 32, 13, 0, 32,
            12, 19, 33, 12, 19, 33, 12, 19, 33,
            13, 0, 34, 13, 0, 34, 13, 0, 34,
            13, 0, 35, 13, 0, 35, 13, 0, 35,
            13, 0, 36, 13, 0, 36, 13, 0, 36};
    /** Two bonuses a class: hit points and power. */
    public static final short[] classBonuses = {0, 0, 10, -2, 20, 2, -10, 4, 5, 1, 30, 0, -5, 6, 15, 3};
    public static final short[] particleSeeds = {0x3333, 0x5555, 0x2a2a, 0x4444};
    /** Weapons (bits) that work a switch, by the switch's level. */
    public static final short[] hitMasks = {0x0003, 0x07fc, 0x07ff};
    /** First frame and frame count of particle sprites, by shape. */
    public static final byte[] particleFrameTable = {0, 1, 0, 1, 0, 1, 0, 1};
    /** The facing steps: x, y for north, east, south, west. */
    public static final short[] facingSteps = {0, -64, 64, 0, 0, 64, -64, 0};

    /**
     * Runs on the first start and again on each resume. The one-time setup is guarded so that a
     * resume keeps all loaded data and game state.
     */
    protected final void startApp() {
        instance = this;
        // Display.canvas is set by the Display constructor, so a non-null canvas means this is a
        // resume.
        if (Display.canvas == null) {
            startMillis = System.currentTimeMillis();
            new Display();
            Display.loadTexts();
            TextMetrics.loadFonts();
            EntityTable.loadEntities();
            BattleController.initStatRecords();
            ParticleSystem.initScale();
            MenuScreen.reset();
            Settings.load();
            // A failed image load is logged as error 19 and startup goes on with a null
            // placeholder. Display.drawImage skips null images.
            try {
                World.placeholder = Image.createImage("/placeholder.png");
            } catch (IOException e) {
                fail(e, 19);
            }
            // The three images are one shared object. Replacing one of these fields later does not
            // change the others.
            ParticleSystem.spriteImage = World.placeholder;
            Display.cursorImage = World.placeholder;
            Display.arrowImage = World.placeholder;
            // The placeholder is loaded before the first screen opens because setupScreen hands it
            // out as the selected icon on screens 26 and 27.
            MenuScreen.setScreen(1);
        }
        // Called on every start so that a resumed MIDlet shows the canvas again.
        javax.microedition.lcdui.Display.getDisplay(this).setCurrent(Display.canvas);
        // The thread field is null on the first start and after a pause. If startApp runs twice
        // without a pause in between, the existing loop is kept and no second one starts.
        if (thread == null) {
            thread = new Thread(this);
            thread.start();
        }
    }

    /** Paused, the frames stop until startApp runs again. */
    protected final void pauseApp() {
        thread = null;
    }

    protected final void destroyApp(boolean unconditional) {
        thread = null;
    }

    public final void run() {
        Thread self = Thread.currentThread();
        // The loop ends once the field no longer names this thread: after a pause, on destroy, or
        // when a newer thread has replaced it.
        while (thread == self) {
            // The time is set before the frame is queued, so Game.tick and paint see one value for
            // the whole frame.
            time = timeMillis();
            frame++;
            // callSerially returns at once and runs the canvas's run method on the event thread
            // after pending paints. Game logic therefore never runs alongside key handling.
            javax.microedition.lcdui.Display.getDisplay(this).callSerially(Display.canvas);
            try {
                // A fixed 40 ms pause gives at most about 25 frames a second. The time a frame
                // takes is not subtracted.
                Thread.sleep(40);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    public static final InputStream openResource(String name) throws IOException {
        // A name without a leading slash is made absolute, so "texts.txt" and "/texts.txt" open
        // the same resource. A missing resource comes back as null and is turned into an
        // IOException that carries the name.
        InputStream in = App.class.getResourceAsStream(name.startsWith("/") ? name : "/" + name);
        if (in == null) {
            throw new IOException(name);
        }
        return in;
    }

    /**
     * Reports an error and returns, so the caller carries on. The stack trace is printed only when
     * Options.traceEnabled is set.
     */
    public static final void fail(Throwable error, int code) {
        System.out.println("Error " + code + ": " + error);
        if (Options.traceEnabled) {
            error.printStackTrace();
        }
    }

    /**
     * Wraps a bare code in an Exception so that it goes through the same reporting path.
     */
    public static final void fail(int code) {
        fail(new Exception("code " + code), code);
    }

    /** Record stores are closed: their buffers may go. */
    public static final void releaseStore() {
        System.gc();
    }

    /** 0..255. */
    public static final short nextRandom() {
        // Keeps the low 8 bits of a random int. For example, nextInt returning -1 gives 255.
        return (short) (random.nextInt() & 0xff);
    }

    /** Non-negative. */
    public static final int random() {
        // Clears the sign bit rather than taking the absolute value. For example, -5 (0xfffffffb)
        // becomes 0x7ffffffb, and Integer.MIN_VALUE becomes 0.
        return random.nextInt() & 0x7fffffff;
    }

    /**
     * After this call, the numbers from nextRandom and random repeat for the same seed. The seed
     * field on menu screen 151 calls it.
     */
    public static final void setSeed(long seed) {
        random.setSeed(seed);
    }

    public static final short getFrame() {
        return (short) frame;
    }

    /**
     * Milliseconds since the first start, cast to int. The value wraps after about 24.8 days of
     * running.
     */
    public static final int timeMillis() {
        return (int) (System.currentTimeMillis() - startMillis);
    }
}
