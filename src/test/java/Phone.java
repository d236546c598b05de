import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Vector;

import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;
import org.microemu.app.Headless;

/*
 * The game started in MicroEmulator inside the test's JVM. The emulator loads the game's classes
 * in its own class loader, as on the phone, so they are reached by reflection.
 */
public class Phone {
    private static Phone current;
    public final Object midlet;
    public final Object canvas;
    /* The URLs that the game handed to the phone with platformRequest */
    public final Vector links = new Vector();

    private Phone(Object midlet) throws Exception {
        this.midlet = midlet;
        this.canvas = get("GMIDlet", "canvas");
        final MicroEmulator emulator = MIDletBridge.getMicroEmulator();
        // The emulator is wrapped in a dynamic proxy so that every platformRequest URL is
        // recorded. This works because MicroEmulator is an interface.
        MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(MicroEmulator.class.getClassLoader(),
                new Class[] {MicroEmulator.class}, new InvocationHandler() {
                    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                        if (method.getName().equals("platformRequest")) {
                            links.addElement(args[0]);
                        }
                        // Every call, platformRequest included, still reaches the wrapped
                        // emulator.
                        return method.invoke(emulator, args);
                    }
                }));
    }

    /* Starts the MIDlet with the JAD's properties; record stores persist under user.home. */
    public static Phone start(String jad) throws Exception {
        // Only one MIDlet runs at a time, so the previous one is stopped before the next is
        // launched.
        if (current != null) {
            current.stop();
        }
        // "--rms file" keeps record stores on disk, which deleteStores clears and restart keeps.
        Headless.main(new String[] {"--rms", "file", "--appclasspath", "target/classes", "GMIDlet",
                "--propertiesjad", jad});
        // Remembered so that the next start can stop this one.
        return current = new Phone(MIDletBridge.getCurrentMIDlet());
    }

    /*
     * Ends the game loop and the demo timer and waits for the MIDlet's threads to end, so that
     * its last notifyDestroyed cannot reach the next MIDlet.
     */
    public void stop() throws Exception {
        // Repeated every 50 ms, for up to 30 s, until no MIDlet thread is left.
        waitFor("the MIDlet's threads to end", new Check() {
            public boolean ok(Phone p) throws Exception {
                // Set again each time: a loading screen that ends sets run state 3.
                set("RaceCanvas", "runState", new Integer(-1));
                set(canvas, "showTime", new Long(1));
                if (get(canvas, "demo") != null) {
                    set(get(canvas, "demo"), "running", Boolean.TRUE);
                }
                // Ten spare slots: enumerate silently drops threads that do not fit, and threads
                // may start between the two calls.
                Thread[] threads = new Thread[Thread.activeCount() + 10];
                int count = Thread.enumerate(threads);
                for (int i = 0; i < count; i++) {
                    if (threads[i].getName().startsWith("MIDletThread-")) {
                        // A loop left waiting for a repaint that a destroyed MIDlet never serves
                        threads[i].interrupt();
                        // Returning false makes waitFor try again after the interrupt, until the
                        // thread has gone.
                        return false;
                    }
                }
                return true;
            }
        });
    }

    /* Starts the full game with no saved data and waits for the main menu. */
    public static Phone startAtMainMenu() throws Exception {
        deleteStores();
        return restart();
    }

    /* Starts the full game again, keeping its record stores, and waits for the main menu. */
    public static Phone restart() throws Exception {
        Phone phone = start("jad/race.jad");
        phone.waitFor("main menu", new Check() {
            public boolean ok(Phone p) throws Exception {
                // The null check keeps a still-null screen from matching a still-null mainMenu.
                return p.screen() != null && p.screen() == p.get(p.canvas, "mainMenu");
            }
        });
        return phone;
    }

    /* Removes the record stores that the emulator keeps under user.home. */
    public static void deleteStores() {
        delete(new java.io.File(System.getProperty("user.home"), ".microemulator"));
    }

    private static void delete(java.io.File file) {
        // listFiles gives null for a plain file or a missing path, which ends the recursion. A
        // false result from delete is ignored.
        java.io.File[] files = file.listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            delete(files[i]);
        }
        file.delete();
    }

    public Class type(String name) throws Exception {
        // Game classes are reachable only through the MIDlet's class loader; true runs their
        // static initialisers if that has not happened yet.
        return Class.forName(name, true, midlet.getClass().getClassLoader());
    }

    private static Field field(Class type, String name) throws Exception {
        // getDeclaredField finds only fields declared on that exact class, not inherited ones.
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /* A static field of a game class, or a field of a game object. */
    public Object get(Object owner, String name) throws Exception {
        // A String owner names a game class and means a static field; any other owner is an
        // instance.
        if (owner instanceof String) {
            return field(type((String) owner), name).get(null);
        }
        return field(owner.getClass(), name).get(owner);
    }

    public int getInt(Object owner, String name) throws Exception {
        // Works for any numeric field type; a long is cut to an int.
        return ((Number) get(owner, name)).intValue();
    }

    public void set(Object owner, String name, Object value) throws Exception {
        if (owner instanceof String) {
            field(type((String) owner), name).set(null, value);
        } else {
            field(owner.getClass(), name).set(owner, value);
        }
    }

    public Object call(Object owner, String name, Object[] args) throws Exception {
        Class type = owner instanceof String ? type((String) owner) : owner.getClass();
        // Takes the first declared method with this name and argument count. Argument types are
        // not checked, and inherited methods are not found.
        Method[] methods = type.getDeclaredMethods();
        for (int i = 0; i < methods.length; i++) {
            if (methods[i].getName().equals(name) && methods[i].getParameterTypes().length == args.length) {
                methods[i].setAccessible(true);
                return methods[i].invoke(owner instanceof String ? null : owner, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    public Object screen() throws Exception {
        return get(canvas, "currentScreen");
    }

    public int screenType() throws Exception {
        return getInt(screen(), "screenType");
    }

    public Object race() throws Exception {
        return get("RaceCanvas", "race");
    }

    /* A key as the canvas gets it, then time for the menu loop to take it. */
    public void key(int code) throws Exception {
        call(canvas, "keyPressed", new Object[] {new Integer(code)});
        call(canvas, "keyReleased", new Object[] {new Integer(code)});
        // The 250 ms let the menu loop handle the key before the caller looks at the screen.
        Thread.sleep(250);
    }

    /* Moves the highlight to the item held in the canvas field and selects it. */
    public void choose(String item) throws Exception {
        Object wanted = get(canvas, item);
        // Items are compared by identity. If 20 presses do not reach the item, whatever is
        // highlighted gets selected anyway.
        for (int i = 0; i < 20 && get(screen(), "selectedItem") != wanted; i++) {
            key(-2);
        }
        key(-5);
    }

    /* Garage -> Race, then waits for the start countdown to end. */
    public void raceFromGarage() throws Exception {
        choose("garageItem");
        choose("raceItem");
        waitForRace();
    }

    /* Ends the race with the player first, as the cheat does, and waits for the win screen. */
    public void winRace() throws Exception {
        // TRUE puts the player first.
        call(race(), "finish", new Object[] {Boolean.TRUE});
        waitForScreen(45);
    }

    public void waitForRace() throws Exception {
        waitFor("a race under way", new Check() {
            public boolean ok(Phone p) throws Exception {
                return p.race() != null && Boolean.TRUE.equals(p.get(p.race(), "baseY"));
            }
        });
    }

    public interface Check {
        boolean ok(Phone phone) throws Exception;
    }

    public void waitFor(String what, Check check) throws Exception {
        // The check runs at least once. An exception from it ends the wait at once.
        long end = System.currentTimeMillis() + 30000;
        while (!check.ok(this)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(50);
        }
    }

    public void waitForScreen(final int type) throws Exception {
        waitFor("screen " + type, new Check() {
            public boolean ok(Phone p) throws Exception {
                // Game state 1 is the race, so a matching screen is not accepted while that state
                // lasts.
                return p.screen() != null && p.screenType() == type && p.getInt("RaceCanvas", "gameState") != 1;
            }
        });
    }

    /* The game thread has ended: the MIDlet quit. */
    public boolean ended() throws Exception {
        // stop also sets runState -1, so this also reads true after stop.
        return getInt("RaceCanvas", "runState") == -1;
    }
}
