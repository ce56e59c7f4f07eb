import java.awt.Graphics2D;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.DisplayRepaintListener;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.MutableImage;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEDisplayGraphics;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.j2se.J2SEMutableImage;
import org.microemu.util.MemoryRecordStoreManager;

/** The game in MicroEmulator with no window: the stubs/ handset, record stores in memory, keys through the display. */
final class Phone {
    /**
     * Digit keys send their characters' codes: 2 is 50, 4 is 52, 5 is 53, 6 is 54, 7 is 55 and 8
     * is 56. The game and the table read these as moves and fire.
     */
    static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, UP = 50, LEFT = 52, FIRE = 53, RIGHT = 54, DOWN_LEFT = 55, DOWN = 56;
    /**
     * These must equal the values Game keeps in its state field.
     */
    static final int MENU = 3, PLAY = 5, LEVEL_START = 6, OPTIONS = 8, INSTRUCTIONS = 11, LEVEL_LOST = 12,
            LEVEL_READY = 13, LOSE = 15, PAUSE = 17;
    private static Common common;
    // a phone's record stores outlast a run; the emulator's memory stores are emptied at each start
    private static final MemoryRecordStoreManager stores = new MemoryRecordStoreManager() {
        // Kept empty, so only wipe() empties the stores.
        public void init() {
        }
    };
    private static Phone running;
    private final Class game;
    final MIDlet midlet;
    private Object canvas;

    private Phone(Class game, MIDlet midlet) {
        this.game = game;
        this.midlet = midlet;
    }

    /**
     * Sets the emulator up once for every test in the JVM; later calls return at once.
     */
    static void boot() {
        if (common != null) {
            return;
        }
        EmulatorContext context = new EmulatorContext() {
            private final InputMethod input = new J2SEInputMethod();
            private final DeviceDisplay display = new J2SEDeviceDisplay(this);
            private final FontManager fonts = new J2SEFontManager();
            // A display with no window that paints nowhere; screen() paints the display itself
            // when a test asks.
            private final DisplayComponent component = new DisplayComponent() {
                public void addDisplayRepaintListener(DisplayRepaintListener l) {
                }

                public void removeDisplayRepaintListener(DisplayRepaintListener l) {
                }

                public MutableImage getDisplayImage() {
                    return null;
                }

                public void repaintRequest(int x, int y, int width, int height) {
                }
            };

            public DisplayComponent getDisplayComponent() {
                return component;
            }

            public InputMethod getDeviceInputMethod() {
                return input;
            }

            public DeviceDisplay getDeviceDisplay() {
                return display;
            }

            public FontManager getDeviceFontManager() {
                return fonts;
            }
        };
        common = new Common(context);
        final Thread tests = Thread.currentThread();
        // Runs every half second, for good. As a daemon, it never keeps the JVM alive.
        Thread watchdog = new Thread() {
            public void run() {
                while (true) {
                    nudge(tests);
                }
            }
        };
        watchdog.setDaemon(true);
        watchdog.start();
        // Every run shares this one store manager, which is what lets records outlast a start.
        common.initDevice(new ArrayList(Arrays.asList(new String[] {"--device", "handset/device.xml", "--rms", "memory"})),
                new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false));
        common.setRecordStoreManager(stores);
    }

    /**
     * MicroEmulator 2.0.1's serviceRepaints() wakes one waiter a paint, and at times none, so that a key that waits
     * for its screen to be painted can wait for good; a repaint wakes it, as a phone's next frame would.
     */
    private static void nudge(Thread tests) {
        // Any failure, such as a screen that is not a Canvas, is ignored and tried again on the
        // next pass.
        try {
            Thread.sleep(500);
            StackTraceElement[] stack = tests.getStackTrace();
            // Only the top frames are checked, so the thread must be waiting in serviceRepaints
            // itself, not merely beneath it.
            for (int i = 0; i < stack.length && i < 4; ++i) {
                if (stack[i].getMethodName().equals("serviceRepaints")) {
                    ((Canvas) Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent()).repaint();
                }
            }
        } catch (Exception e) {
        }
    }

    /** Empties the record stores, as on a phone where the game has never run. */
    static void wipe() {
        stores.deleteStores();
    }

    /** Starts the MIDlet as a new run of the program: its classes anew, the record stores as they were. */
    static Phone start() throws Exception {
        boot();
        // The previous run's Game has its thread field cleared before the next run starts.
        if (running != null) {
            running.set("thread", null);
        }
        URL classes = new File("target/classes").toURI().toURL();
        // Child first: classes in target/classes load anew for each run, so statics such as
        // Midlet.instance start fresh. Everything else, the emulator and MIDP among them, comes
        // from the parent and is shared.
        ClassLoader loader = new URLClassLoader(new URL[] {classes}, Phone.class.getClassLoader()) {
            protected Class loadClass(String name, boolean resolve) throws ClassNotFoundException {
                synchronized (getClassLoadingLock(name)) {
                    Class found = findLoadedClass(name);
                    try {
                        return found != null ? found : findClass(name);
                    } catch (ClassNotFoundException e) {
                        return super.loadClass(name, resolve);
                    }
                }
            }
        };
        Class midletClass = loader.loadClass("Midlet");
        common.startMidlet(midletClass, null);
        // Read by reflection, because this Midlet class belongs to the new loader, not the one the
        // tests are compiled against.
        Field instance = midletClass.getDeclaredField("instance");
        instance.setAccessible(true);
        running = new Phone(loader.loadClass("Game"), (MIDlet) instance.get(null));
        // Waits for the game to be on screen. That screen is kept as the Game that get, set and
        // call work on, even after the table takes the display.
        running.until(-1);
        running.canvas = running.current();
        return running;
    }

    /** Starts the game, answers the sound question and skips the intros as a player would, up to the main menu. */
    static Phone toMenu(int answer) throws Exception {
        Phone phone = start();
        phone.key(answer);
        // Each intro is left with fire, and the next state is read only once this one has changed.
        for (int state = phone.state(); state != MENU; state = phone.state()) {
            phone.key(FIRE);
            phone.until(state);
        }
        // the same boards every run, so that no test meets a ball that chance puts back on the player
        phone.set("random", new Random(1));
        return phone;
    }

    DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(this.midlet).getDisplayAccess();
    }

    Displayable current() {
        return Display.getDisplay(this.midlet).getCurrent();
    }

    void press(int keyCode) {
        this.display().keyPressed(keyCode);
    }

    void release(int keyCode) {
        this.display().keyReleased(keyCode);
    }

    void key(int keyCode) {
        this.press(keyCode);
        this.release(keyCode);
    }

    void keys(int keyCode, int times) {
        for (int i = 0; i < times; ++i) {
            this.key(keyCode);
        }
    }

    int state() {
        return ((Integer) this.get("state")).intValue();
    }

    int number(String field) {
        return ((Integer) this.get(field)).intValue();
    }

    /** Waits until the game's state is no longer the one given (-1: until the game is on the screen). */
    void until(int state) throws InterruptedException {
        // Polls for up to 10 seconds in 10 ms steps, then fails the test.
        for (int waited = 0; waited < 10000; waited += 10) {
            if (state == -1 ? this.current() != null : this.state() != state) {
                return;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("still in state " + state);
    }

    /** Waits until the field holds the value. */
    void until(String field, Object value) throws InterruptedException {
        // Gives up after 10 seconds without failing.
        for (int waited = 0; waited < 10000 && !value.equals(this.get(field)); waited += 10) {
            Thread.sleep(10);
        }
    }

    /** The texts on the screen, one a line: the current screen painted as the display does. */
    String screen() {
        final StringBuffer texts = new StringBuffer();
        // Paints into a 240 by 320 image. Only drawString is recorded, in paint order, so a letter
        // drawn with drawChar, as under the name caret, does not appear.
        J2SEMutableImage image = new J2SEMutableImage(240, 320);
        this.display().paint(new J2SEDisplayGraphics((Graphics2D) image.getImage().getGraphics(), image) {
            public void drawString(String text, int x, int y, int anchor) {
                texts.append(text).append('\n');
                super.drawString(text, x, y, anchor);
            }
        });
        return texts.toString();
    }

    /**
     * Looks up fields on the Game class from this run's loader.
     */
    private Field field(String name) throws NoSuchFieldException {
        Field field = this.game.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    Object get(String name) {
        try {
            return this.field(name).get(this.canvas);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    void set(String name, Object value) {
        try {
            this.field(name).set(this.canvas, value);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Calls the first declared method of that name; overloads are not told apart.
     */
    Object call(String name, Object[] args) {
        try {
            Method[] methods = this.game.getDeclaredMethods();
            for (int i = 0; i < methods.length; ++i) {
                if (methods[i].getName().equals(name)) {
                    methods[i].setAccessible(true);
                    return methods[i].invoke(this.canvas, args);
                }
            }
            throw new NoSuchMethodException(name);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** From a new start, a new game to play: the sound question answered as given. */
    static Phone play(int answer) throws Exception {
        // Wiped first, so every play starts as on a phone where the game has never run.
        wipe();
        Phone phone = toMenu(answer);
        phone.key(FIRE);
        phone.key(FIRE);
        return phone;
    }

    void clearTargets() {
        Arrays.fill((int[]) this.get("targetX"), -1979);
    }

    /** The player touches the ball; returns the points it scored. */
    int touch() throws InterruptedException {
        int score = this.number("score");
        int hits = this.number("hitsLeft");
        this.ballToPlayer();
        // Waits for the touch to take a hit off, then a little longer before the score is read.
        this.until("hitsLeft", Integer.valueOf(hits - 1));
        Thread.sleep(60);
        return this.number("score") - score;
    }

    /** Takes the ball to the player, who touches it on the next frame. */
    void ballToPlayer() {
        this.set("ballX", this.get("heroX"));
        this.set("ballY", this.get("heroY"));
        this.call("setBallRect", new Object[] {this.get("heroX"), this.get("heroY")});
    }

    /** Takes the first target to the player, standing. */
    void targetToPlayer() {
        ((int[]) this.get("targetX"))[0] = this.number("heroX");
        ((int[]) this.get("targetY"))[0] = this.number("heroY");
        ((int[]) this.get("targetSpeed"))[0] = 0;
    }
}
