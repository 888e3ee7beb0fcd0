/*
 * Starts FenneTor in MicroEmulator's headless launcher with a file-backed record store. Tests
 * read, write and call the game's fields and methods by name, through reflection on classes loaded
 * by the MIDlet's own class loader, so they reach the running game's state. Keys go in through the
 * emulator's display access, with a fixed pause after each. waitFor polls a condition until it
 * holds or a deadline fails the test. The higher steps (menu, choose, toShoot, shoot, drive,
 * holeOut) chain these and expect game order: course view before toShoot, club selection before
 * toShootScreen, the landing before toGreen.
 */
package fennetor;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.assertTrue;

/** Test helper: runs FenneTor in MicroEmulator's Headless launcher and reaches it through the MIDlet's class loader. */
class Phone
{
    /**
     * Game-action key codes as the emulator passes them; digit keys are given by their character
     * codes, 48 to 57.
     */
    static final int UP = -1, DOWN = -2, FIRE = -5, SOFT_RIGHT = -7;
    /**
     * The record store file written by the --rms file option. Deleting it gives a first-start
     * player.
     */
    static final File STORE = new File(System.getProperty("user.home"), ".microemulator/suite-null/RGdata.rs");

    /**
     * The instance under test. stop and start keep it in step with the emulator's current MIDlet.
     */
    static MIDlet midlet;

    /** Starts the MIDlet anew; the previous one is told to exit first. */
    static void start()
    {
        stop();
        // The launcher returns while the MIDlet starts on its own threads, so the wait below holds
        // until the game's canvas exists.
        Headless.main(new String[] { "--rms", "file", "fennetor.FenneTor" });
        waitFor("the MIDlet", () -> MIDletBridge.getCurrentMIDlet() != null
                && MIDletBridge.getCurrentMIDlet().getClass().getName().equals("fennetor.FenneTor")
                && canvas() != null, 10000);
        midlet = MIDletBridge.getCurrentMIDlet();
    }

    /** A new player's first start, to the main menu. */
    static void startAtMenu()
    {
        stop();
        // The store is deleted only after the old instance has exited, so an exit save cannot
        // write it back.
        STORE.delete();
        start();
        waitForScreen(2, 15000);
    }

    /** A new player's first tournament, with the tutorial already seen. */
    static void newTournament()
    {
        // After the fresh start, savedScores[19] is set to 1 so the tournament skips tutorial
        // mode.
        startAtMenu();
        ((byte[]) get(canvas(), "savedScores"))[19] = 1;
        menu("NEW TOURNAMENT");
    }

    static void stop()
    {
        // A MIDlet without a canvas yet has no game loop to see the flag, so the request is
        // skipped.
        if (midlet != null && canvas() != null)
        {
            set(canvas(), "exitRequested", true);
            // The game ends itself on exitRequested; the wait holds until the emulator's current
            // MIDlet is no longer this one.
            waitFor("the exit", () -> MIDletBridge.getCurrentMIDlet() != midlet, 5000);
        }
        midlet = null;
    }

    static Object canvas()
    {
        return get("FenneTor", "canvas");
    }

    static Class<?> type(String name)
    {
        try
        {
            // Falls back to the emulator's current MIDlet while start is still waiting, before
            // midlet is set.
            MIDlet m = midlet != null ? midlet : MIDletBridge.getCurrentMIDlet();
            // Loading by name through the MIDlet's class loader gives the classes whose statics
            // the running game uses.
            return Class.forName("fennetor." + name, true, m.getClass().getClassLoader());
        }
        catch (ClassNotFoundException e)
        {
            throw new AssertionError(e);
        }
    }

    private static Field field(Class<?> c, String name) throws NoSuchFieldException
    {
        Field f = c.getDeclaredField(name);
        // Private game fields are opened so tests can read and write them.
        f.setAccessible(true);
        return f;
    }

    /** A field of a game object, or a static field when target names a class. */
    static Object get(Object target, String name)
    {
        try
        {
            // A String target is a class name, read as a static field. Any other object is read
            // through its own class's declared fields, not inherited ones.
            return target instanceof String ? field(type((String) target), name).get(null) : field(target.getClass(), name).get(target);
        }
        catch (ReflectiveOperationException e)
        {
            throw new AssertionError(e);
        }
    }

    static int num(Object target, String name)
    {
        return ((Number) get(target, name)).intValue();
    }

    static void set(Object target, String name, Object value)
    {
        try
        {
            Field f = target instanceof String ? field(type((String) target), name) : field(target.getClass(), name);
            // Numbers are narrowed first because Field.set will not shrink an Integer into a byte
            // or short field.
            f.set(target instanceof String ? null : target, narrow(value, f.getType()));
        }
        catch (ReflectiveOperationException e)
        {
            throw new AssertionError(e);
        }
    }

    /** A number as the primitive type of the field or parameter it goes to. */
    private static Object narrow(Object value, Class<?> type)
    {
        // Booleans, objects and boxed values for non-primitive fields pass through unchanged.
        if (!(value instanceof Number) || !type.isPrimitive())
            return value;
        Number n = (Number) value;
        // For a byte field, 4 becomes (byte) 4. Every other primitive number type (int, char,
        // float, double) gets an Integer.
        return type == byte.class ? (Object) n.byteValue() : type == short.class ? (Object) n.shortValue()
                : type == long.class ? (Object) n.longValue() : (Object) n.intValue();
    }

    /** Calls a game method by name; numbers are narrowed to the parameter types. */
    static Object call(Object target, String name, Object... args)
    {
        Class<?> c = target instanceof String ? type((String) target) : target.getClass();
        // Takes the first declared method with the right name and argument count.
        // getDeclaredMethods has no set order, so same-arity overloads are not told apart.
        for (Method m : c.getDeclaredMethods())
        {
            if (!m.getName().equals(name) || m.getParameterCount() != args.length)
                continue;
            // A copy, so the caller's array is not narrowed for a method that is not called.
            Object[] a = args.clone();
            for (int i = 0; i < a.length; i++)
                a[i] = narrow(a[i], m.getParameterTypes()[i]);
            try
            {
                m.setAccessible(true);
                return m.invoke(target instanceof String ? null : target, a);
            }
            catch (ReflectiveOperationException e)
            {
                throw new AssertionError(e);
            }
        }
        // No method of that name and arity was found in the class's declared methods.
        throw new AssertionError("no method " + name);
    }

    static String label(int item)
    {
        return ((String[]) get("OptionsMenu", "labels"))[item];
    }

    /** The row shown in the middle of the open options list. */
    static String selected()
    {
        // selectedItem returns a byte index into the list's labels.
        return label((Byte) call("OptionsMenu", "selectedItem"));
    }

    /** The rows of the open options list from the middle one down, cycling through them all. */
    static List<String> rows(int count)
    {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < count; i++)
        {
            rows.add(selected());
            press(DOWN);
        }
        return rows;
    }

    /** Cycles the open options list down to the row with this label and picks it. */
    static void choose(String row)
    {
        // At most 12 steps down, enough to pass every row of the lists used here once. The assert
        // reports the missing label.
        for (int i = 0; i < 12 && !selected().equals(row); i++)
            press(DOWN);
        assertTrue("no row " + row, selected().equals(row));
        press(FIRE);
        // Gives the game time to act on the pick before the caller reads its state.
        pause(150);
    }

    /** From the main menu: the main menu's row, as a player picks it. */
    static void menu(String row)
    {
        // The main menu shows its list only after a key, so FIRE opens it if needed.
        if (!(Boolean) get("OptionsMenu", "menuOpen"))
            press(FIRE);
        choose(row);
    }

    static void closeHelp()
    {
        // Screen 7 is the help screen. 5 closes it; on any other screen nothing is pressed.
        if (screen() == 7)
            press(53);
    }

    static int hole()
    {
        // The hole's own state: 5 course view, 4 club selection, 11 landing, 6 ball in the hole.
        return num("HoleScreen", "state");
    }

    /** From a hole's start to the shoot screen, past the help pages that open the first time. */
    static void toShoot()
    {
        // Help may open over the course view the first time, hence screen 0 or 7.
        waitFor("the course view", () -> hole() == 5 && (screen() == 0 || screen() == 7), 15000);
        closeHelp();
        press(53);
        waitFor("the club selection", () -> hole() == 4 && !(Boolean) get(canvas(), "messagesActive"), 8000);
        closeHelp();
        toShootScreen();
        assertTrue(screen() == 1);
    }

    /** From the club selection, 5 to the shoot screen, past its help page the first time. */
    static void toShootScreen()
    {
        press(53);
        // The shoot screen is ready when the swing state is back at 0 and no message is showing.
        waitFor("the shoot screen", () -> num("GolfScreen", "state") == 0 && !(Boolean) get(canvas(), "messagesActive"), 8000);
        closeHelp();
    }

    /** The meters stopped at these marks: the power (40 is full) and the direction (134 is straight). */
    static void shoot(int power, int direction)
    {
        // The first 5 starts the meters.
        press(53);
        // Each meter is frozen at the given value: a long step delay and a far-off last step time
        // keep it from stepping before the two presses stop it.
        for (String meter : new String[] { "powerMeter", "directionMeter" })
        {
            Object m = get("GolfScreen", meter);
            set(m, "stepDelay", 30000);
            set(m, "lastStepTime", Long.MAX_VALUE / 2);
            set(m, "value", meter.equals("powerMeter") ? power : direction);
        }
        // The first press stops the power meter and the second the direction meter.
        press(53, 53);
    }

    static Object ball()
    {
        return get("GolfGame", "ballPos");
    }

    /** A full, straight drive up the hole with no wind, to where it lands. */
    static void drive()
    {
        set(canvas(), "windX", 0);
        set(canvas(), "windY", 0);
        set("GolfGame", "angle", 270);
        shoot(40, 134);
        // Hole state 11 is the landing message.
        waitFor("the landing", () -> hole() == 11, 15000);
    }

    static void holeOut()
    {
        toGreen();
        putIn();
    }

    /** Puts the ball on the hole while the landing shows; the game goes on to the green. */
    static void toGreen()
    {
        // With the ball on the cup, the surface set to the cup's terrain (4) and offGreen cleared,
        // the game takes the landing as on the green.
        Object hole = get("GolfGame", "holePos");
        set(ball(), "x", get(hole, "x"));
        set(ball(), "y", get(hole, "y"));
        set("GolfGame", "surface", 4);
        set("GolfGame", "offGreen", false);
        waitFor("the green", () -> hole() == 4 && (Boolean) get("GolfGame", "onGreen"), 8000);
    }

    /** A short putt from the hole; the hole's result shows. */
    static void putIn()
    {
        press(53);
        // 5 goes from the club selection on the green to the putting screen.
        waitFor("the putt", () -> screen() == 1 && num("GolfScreen", "state") == 0, 8000);
        // Power 92 with the straight mark of 134, from the cup itself, drops the ball in (hole
        // state 6).
        shoot(92, 134);
        waitFor("the ball in the hole", () -> hole() == 6, 15000);
    }

    /** Presses and releases a key the way the phone does. */
    static void press(int... keys)
    {
        for (int key : keys)
        {
            // Both calls go through the emulator's display access as a real key would, press
            // first, then release.
            MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyPressed(key);
            MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyReleased(key);
            // Lets the game loop see each key before the next one comes.
            pause(120);
        }
    }

    static int screen()
    {
        return num(canvas(), "screenState");
    }

    static void waitForScreen(int screen, long millis)
    {
        waitFor("screen " + screen, () -> screen() == screen, millis);
    }

    static String message()
    {
        return String.valueOf(((String[]) get(canvas(), "messageLines"))[0]);
    }

    interface Condition
    {
        boolean holds();
    }

    static void waitFor(String what, Condition c, long millis)
    {
        // Wall-clock deadline. The condition is tested first, so one that already holds returns at
        // once.
        long end = System.currentTimeMillis() + millis;
        while (!c.holds())
        {
            // Fails the calling test with what it was waiting for once the deadline has passed.
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            pause(20);
        }
    }

    static void pause(long millis)
    {
        try
        {
            Thread.sleep(millis);
        }
        catch (InterruptedException e)
        {
            throw new AssertionError(e);
        }
    }
}
