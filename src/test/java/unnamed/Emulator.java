package unnamed;

import java.lang.invoke.MethodType;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.IntPredicate;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.ui.Message;
import org.microemu.app.util.MIDletThread;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.log.StdOutAppender;

/**
 * Runs the MIDlet inside MicroEmulator 2.0.4 in the test JVM, as
 * {@code org.microemu.app.Headless --resizableDevice 240 320 legend.MyMIDlet} does (RMS in memory).
 * The emulator loads the game from target/classes through its own MIDletClassLoader, which rewrites
 * {@code "".getClass().getResourceAsStream} so /res/... resolves from the class path. Tests reach the game
 * only through this class: naming a game class in a test gets the test class loader's copy, whose statics
 * the running game never sees. MicroEmulator keeps its state in statics: one emulator at a time.
 */
public final class Emulator {
    /**
     * Key codes MicroEmulator's device sends, game action in brackets. Digits send '0'..'9' (48..57), '*' 42,
     * '#' 35; of these only '1', '3', '7', '9' have game actions (GAME_A..GAME_D), '2', '4', '6', '8' none.
     */
    public static final int UP = -1;    // Canvas.UP (1)
    public static final int DOWN = -2;  // Canvas.DOWN (6)
    public static final int LEFT = -3;  // Canvas.LEFT (2)
    public static final int RIGHT = -4; // Canvas.RIGHT (5)
    public static final int FIRE = -5;  // select key, Canvas.FIRE (8)
    public static final int SOFT1 = -6; // left soft key (no game action)
    public static final int SOFT2 = -7; // right soft key (no game action)

    /**
     * Names of the threads MicroEmulator starts that stop() ends, besides MIDletThreads and timer
     * threads; a thread is ended only if it was not already alive before start().
     */
    private static final Set<String> OURS = new HashSet<>(Arrays.asList(
            "event-thread", "InputMethodThread", "AudioPusher", "JitterCorrector"));
    /**
     * Only one emulator may run, because MicroEmulator keeps its state in statics, so start()
     * stops this one first.
     */
    private static Emulator running;
    /**
     * Written by the message listener, which may run on another thread, and read by start() on the
     * test thread.
     */
    private static volatile String lastError;
    static {
        // Registered once when the class loads; only the last error is kept, and start() clears it
        // so a failure reports this run's error.
        Message.addListener((level, title, text, e) -> {
            if (level == Message.ERROR) {
                lastError = title + ": " + text + (e == null ? "" : " (" + e + ")");
            }
        });
    }

    public final MIDlet midlet;
    private final Display display;
    private final Set<Thread> before;

    private Emulator(MIDlet midlet, Set<Thread> before) {
        this.midlet = midlet;
        this.display = Display.getDisplay(midlet);
        this.before = before;
    }

    public static Emulator start() {
        return start("legend.MyMIDlet");
    }

    /** Starts the MIDlet (constructor and startApp run on this thread); stops a running emulator first. */
    public static synchronized Emulator start(String midletClass) {
        if (running != null) {
            running.stop();
        }
        // Snapshot taken before Headless starts, so stop() ends only threads this run created,
        // never JUnit's own.
        Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
        lastError = null;
        Headless.main(new String[] {"--resizableDevice", "240", "320", midletClass});
        MIDlet m = MIDletBridge.getCurrentMIDlet();
        // Null, or a MIDlet of another class, means Headless did not start this one; the last
        // reported error explains why.
        if (m == null || !m.getClass().getName().equals(midletClass)) {
            throw new AssertionError("MIDlet did not start: " + lastError);
        }
        return running = new Emulator(m, before);
    }

    /**
     * Destroys the MIDlet (destroyApp(true), as the phone does on exit) and ends the threads this run
     * started: the game's (MIDletThread), the event thread, timers and the sound threads MicroEmulator
     * leaves running; a game loop ignores the emulator's interrupt, so they are stopped by force.
     */
    @SuppressWarnings({"deprecation", "removal"})
    public synchronized void stop() {
        // Clears the slot only if it still holds this emulator, so stopping an old emulator never
        // forgets a newer one.
        if (running == this) {
            running = null;
        }
        try {
            // A MIDlet that already called notifyDestroyed() is not destroyed a second time.
            if (!destroyed()) {
                MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
            }
        } catch (Throwable e) {
            System.out.println("destroyApp: " + e);
        }
        List<Thread> ours = new ArrayList<>();
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (!before.contains(t) && (t instanceof MIDletThread || OURS.contains(t.getName())
                    || t.getClass().getName().equals("java.util.TimerThread"))) {
                ours.add(t);
            }
        }
        // The sort is stable and puts false before true: JitterCorrector threads go last and the
        // others keep their order.
        ours.sort(Comparator.comparing(t -> t.getName().equals("JitterCorrector"))); // after its AudioPusher
        boolean log = StdOutAppender.enabled;
        StdOutAppender.enabled = false; // MIDletThread logs the ThreadDeath with its stack
        for (Thread t : ours) {
            try {
                t.stop(); // not interrupt(): a game loop ignores it, and the sound threads die of it noisily
                // Waits at most 1 s per thread, so a thread that will not die cannot hang the
                // teardown.
                t.join(1000);
            } catch (Throwable e) {
                System.out.println("cannot stop " + t + ": " + e);
            }
        }
        // Restores the logging state as it was, even if it had been off.
        StdOutAppender.enabled = log;
    }

    /** True once the MIDlet called notifyDestroyed(). */
    public boolean destroyed() {
        // Reads MIDlet's private "destroyed" flag by reflection.
        return (Boolean) get(MIDlet.class, midlet, "destroyed");
    }

    /** Starts the game without sound and plays a new game through the intro cartoon and the quest dialog onto map 1. */
    public static Emulator newGame() {
        Emulator emu = start();
        emu.press(SOFT2); // no sound
        emu.press(FIRE); // skip the snow
        if (!waitUntil(() -> emu.getInt("unnamed.GameCanvas", "topState") == 3, 3000)) {
            throw new AssertionError("no title menu");
        }
        emu.press(FIRE); // new game: the intro cartoon's dialog (two pages), then quest step 0's dialog
        // The result is carried forward so every key is still pressed; one assertion then reports
        // any failed step.
        boolean ok = emu.waitState(11);
        emu.press(FIRE, FIRE);
        ok = ok && emu.waitState(6);
        emu.press(FIRE);
        if (!ok || !emu.waitState(0)) {
            throw new AssertionError("new game did not reach map 1");
        }
        return emu;
    }

    /** True once the game world shows this gameState with nothing loading (15 s at most). */
    public boolean waitState(int state) {
        // Both states alone are not enough: ResourceLoader.loading must also be false before a
        // test acts on the map.
        return waitUntil(() -> getInt("unnamed.GameCanvas", "topState") == 4 && getInt("unnamed.GameCanvas", "gameState") == state
                && !(Boolean) get("unnamed.ResourceLoader", "loading"), 15000);
    }

    /** True once the battle screen shows with nothing loading (5 s at most). */
    public boolean inFight() {
        return waitUntil(() -> getInt("unnamed.GameCanvas", "topState") == 5 && !(Boolean) get("unnamed.ResourceLoader", "loading"), 5000);
    }

    /** Attacks the first living enemy each time a hero's command menu opens, until the battle is over. */
    public void attackUntilOver() {
        // Waits for the battle to end or a command menu to open; the loop stops when the screen
        // leaves the battle or 20 s pass with neither.
        while (waitUntil(() -> getInt("unnamed.GameCanvas", "topState") != 5 || getInt("unnamed.GameCanvas", "menuHero") >= 0, 20000)
                && getInt("unnamed.GameCanvas", "topState") == 5) {
            press(FIRE); // attack, then the target while the menu is still open (another hero may end the battle)
            if (getInt("unnamed.GameCanvas", "topState") == 5 && getInt("unnamed.GameCanvas", "menuHero") >= 0) {
                press(FIRE);
            }
        }
    }

    /** Wins the battle on screen and closes its reward tip on the map. */
    public void winBattle() {
        if (!inFight()) {
            throw new AssertionError("no battle");
        }
        attackUntilOver();
        if (!waitState(16)) {
            throw new AssertionError("no reward tip after the battle");
        }
        press(FIRE);
    }

    /** Holds a key until the leader's "x" or "y" satisfies done (10 s at most), then lets it go. */
    public boolean walk(int key, String axis, IntPredicate done) {
        // The leader is heroes[0]; his coordinate is read again on every poll.
        Object hero = at(get("unnamed.GameCanvas", "heroes"), 0);
        keyDown(key);
        boolean ok = waitUntil(() -> done.test((Integer) field(hero, axis)), 10000);
        keyUp(key);
        // flush and the 200 ms pause let the release be handled and the hero stop before the
        // caller reads his position.
        flush();
        sleep(200);
        return ok;
    }

    // ---------------------------------------------------------------- the game's classes

    public ClassLoader loader() {
        return midlet.getClass().getClassLoader();
    }

    /** A game class as the running MIDlet sees it. */
    public Class<?> cls(String name) {
        try {
            // Loads and initialises the class through the game's loader, so its statics are the
            // ones the running game uses.
            return Class.forName(name, true, loader());
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    public Object get(String className, String staticField) {
        return get(cls(className), null, staticField);
    }

    public int getInt(String className, String staticField) {
        // Goes through Number, so byte, short and int fields all read as int.
        return ((Number) get(className, staticField)).intValue();
    }

    /** Sets a static field; give the field's own (boxed) type: Integer for int, Byte for byte... */
    public void set(String className, String staticField, Object value) {
        set(cls(className), null, staticField, value);
    }

    public Object call(String className, String staticMethod, Object... args) {
        return invoke(cls(className), null, staticMethod, args);
    }

    /** An instance field, searched up the class hierarchy. */
    public Object field(Object obj, String name) {
        return get(obj.getClass(), obj, name);
    }

    public void setField(Object obj, String name, Object value) {
        set(obj.getClass(), obj, name, value);
    }

    public Object invoke(Object obj, String method, Object... args) {
        return invoke(obj.getClass(), obj, method, args);
    }

    /** An array element: at(a, 2, 1) is a[2][1]. */
    public Object at(Object array, int... index) {
        for (int i : index) {
            array = Array.get(array, i);
        }
        return array;
    }

    public int length(Object array) {
        return Array.getLength(array);
    }

    private static Field find(Class<?> c, String name) {
        // Searches the class first, then its superclasses, so a field declared lower shadows one
        // of the same name higher up.
        for (Class<?> k = c; k != null; k = k.getSuperclass()) {
            try {
                Field f = k.getDeclaredField(name);
                // Needed for private fields; this Field object is created anew on every call.
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new IllegalArgumentException("no field " + c.getName() + "." + name);
    }

    private static Object get(Class<?> c, Object obj, String name) {
        try {
            return find(c, name).get(obj);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    private static void set(Class<?> c, Object obj, String name, Object value) {
        try {
            find(c, name).set(obj, value);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    private static Object invoke(Class<?> c, Object obj, String name, Object[] args) {
        // The first method with this name whose parameters fit is called, subclass before
        // superclass; if two overloads fit, the order of getDeclaredMethods decides.
        for (Class<?> k = c; k != null; k = k.getSuperclass()) {
            for (Method m : k.getDeclaredMethods()) {
                if (m.getName().equals(name) && fits(m.getParameterTypes(), args)) {
                    m.setAccessible(true);
                    try {
                        return m.invoke(obj, args);
                    } catch (InvocationTargetException e) {
                        // The cause is unwrapped, so assertion errors and runtime exceptions
                        // thrown in the game reach the test unchanged.
                        if (e.getCause() instanceof Error) {
                            throw (Error) e.getCause();
                        }
                        throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause()
                                : new RuntimeException(e.getCause());
                    } catch (IllegalAccessException e) {
                        throw new RuntimeException(e);
                    }
                }
            }
        }
        throw new IllegalArgumentException("no method " + c.getName() + "." + name + " for these arguments");
    }

    private static boolean fits(Class<?>[] types, Object[] args) {
        if (types.length != args.length) {
            return false;
        }
        for (int i = 0; i < types.length; i++) {
            // A primitive parameter is wrapped to its box, so an Integer argument fits an int
            // parameter.
            Class<?> t = MethodType.methodType(types[i]).wrap().returnType();
            // A null argument fits only a parameter that is not primitive.
            if (args[i] == null ? types[i].isPrimitive() : !t.isInstance(args[i])) {
                return false;
            }
        }
        return true;
    }

    // ---------------------------------------------------------------- keys, as the user presses them

    /**
     * Presses the device button that sends keyCode (UP...SOFT2, or '0'..'9', '*', '#'), as the emulator's
     * window does: the canvas gets keyPressed on the event thread (keyRepeated if the key is already down;
     * with a Command on a non-full-screen Displayable a soft key fires the command instead).
     */
    public void keyDown(int keyCode) {
        // '\0' is passed as the typed character, so no character goes with the key.
        input().buttonPressed(button(keyCode), '\0');
    }

    /** Releases it; MicroEmulator delivers keyReleased 50 ms later (its key-repeat filter). */
    public void keyUp(int keyCode) {
        input().buttonReleased(button(keyCode), '\0');
    }

    /** Taps each key in turn (held 100 ms), returning once the canvas has handled press and release. */
    public void press(int... keyCodes) {
        for (int k : keyCodes) {
            hold(k, 100);
        }
    }

    /** Holds a key for ms milliseconds, as a walking player does. */
    public void hold(int keyCode, long ms) {
        keyDown(keyCode);
        sleep(ms);
        keyUp(keyCode);
        // Waiting 60 ms outlasts the 50 ms delay before keyReleased is queued; flush then waits
        // until it is handled.
        sleep(60);
        flush();
    }

    private static J2SEInputMethod input() {
        return (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod();
    }

    private static J2SEButton button(int keyCode) {
        for (Object b : DeviceFactory.getDevice().getButtons()) {
            // The first button with this key code is used.
            if (((J2SEButton) b).getKeyCode() == keyCode) {
                return (J2SEButton) b;
            }
        }
        throw new IllegalArgumentException("the device has no key " + keyCode);
    }

    // ---------------------------------------------------------------- threads and time

    /** Runs r on the emulator's event thread (where keyPressed and paint run) and waits for it. */
    public void onEventThread(Runnable r) {
        CountDownLatch done = new CountDownLatch(1);
        // A one-element array carries the error out of the lambda to the waiting thread.
        Throwable[] error = new Throwable[1];
        display.callSerially(() -> {
            try {
                r.run();
            } catch (Throwable t) {
                error[0] = t;
            } finally {
                done.countDown();
            }
        });
        try {
            // callSerially never runs if the event thread is blocked or has ended, so the wait is
            // bounded at 5 s.
            if (!done.await(5, TimeUnit.SECONDS)) {
                throw new AssertionError("the event thread is stuck (or the MIDlet is gone)");
            }
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        if (error[0] != null) {
            // Rethrown on the test thread, so the test fails even though the failure happened on
            // the event thread.
            throw new RuntimeException(error[0]);
        }
    }

    /** Waits until every event queued so far (keys, repaints) has been handled; not after notifyDestroyed. */
    public void flush() {
        // After notifyDestroyed, onEventThread would fail its 5 s wait, so nothing is queued.
        if (!destroyed()) {
            onEventThread(() -> { });
        }
    }

    /** Polls cond every 10 ms; true as soon as it holds, false after timeoutMs. */
    public static boolean waitUntil(BooleanSupplier cond, long timeoutMs) {
        // cond is checked at least once even with a zero timeout; the wait can run about 10 ms
        // past the deadline.
        long end = System.currentTimeMillis() + timeoutMs;
        while (!cond.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            sleep(10);
        }
        return true;
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Turns the interrupt into an unchecked exception; the interrupted flag stays cleared.
            throw new RuntimeException(e);
        }
    }
}
