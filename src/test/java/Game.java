import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.fail;

/**
 * Starts the real MIDlet in MicroEmulator's headless host and drives its canvas. The game's classes
 * live in the emulator's MIDlet class loader, so they are reached by reflection.
 */
public final class Game
{
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    public static final int KEY2 = '2', KEY4 = '4', KEY5 = '5', KEY6 = '6', KEY8 = '8';

    public final MIDlet midlet;
    public final Object canvas;
    public final Class<?> canvasClass;

    private Game(MIDlet midlet) throws Exception
    {
        this.midlet = midlet;
        canvas = get(midlet, "gamecanvas");
        canvasClass = canvas.getClass();
    }

    /** Starts GameMIDlet as the host starts it, with RMS "memory" or "file". */
    public static Game start(String rms) throws Exception
    {
        MIDlet before = MIDletBridge.getCurrentMIDlet();
        Headless.main(new String[] {"--rms", rms, "--appclasspath", "target/classes", "GameMIDlet"});
        long end = System.currentTimeMillis() + 30000;
        MIDlet midlet;
        while ((midlet = MIDletBridge.getCurrentMIDlet()) == null || midlet == before || get(midlet, "gamecanvas") == null)
        {
            if (System.currentTimeMillis() > end)
                fail("the MIDlet did not start");
            Thread.sleep(20);
        }
        return new Game(midlet);
    }

    /** Starts the game and waits through the logo and the opening to the main menu. */
    public static Game atMenu() throws Exception
    {
        return atMenu("memory");
    }

    public static Game atMenu(String rms) throws Exception
    {
        Game game = start(rms);
        game.openingToMenu();
        return game;
    }

    /** Starts the game and chooses Start, New game: stage 0 loads and its intro runs. */
    public static Game newGame() throws Exception
    {
        return newGame("memory");
    }

    public static Game newGame(String rms) throws Exception
    {
        Game game = atMenu(rms);
        game.press(SELECT);
        game.press(SELECT);
        return game;
    }

    /** Waits until play runs, the stage title over. */
    public void untilPlay() throws Exception
    {
        waitFor("play", () -> state() == 1 && num(canvas, "transitionState") == -1);
    }

    /** Holds every rival at its next decision for 127 frames. */
    public void freezeRivals() throws Exception
    {
        for (int i = 1; i <= num(canvas, "npcCount"); i++)
            set(object(i), "waitFrames", (byte) 127);
    }

    public java.util.Vector bombs() throws Exception
    {
        return (java.util.Vector) get(canvas, "dynamicObjects");
    }

    public Object object(int index) throws Exception
    {
        return at(canvas, "objects", index);
    }

    public Object hero() throws Exception
    {
        return object(0);
    }

    /** Puts an actor on a cell: centred, on the cell's bottom row, as Actor.load places it. */
    public static void place(Object actor, int row, int col) throws Exception
    {
        set(actor, "posX", col * 24 + 12);
        set(actor, "posY", (row + 1) * 24 - 1);
    }

    public int cell(int row, int col) throws Exception
    {
        return ((byte[][]) get(canvas, "tileGrid"))[row][col];
    }

    public void openingToMenu() throws Exception
    {
        waitFor("the opening's prompt", () -> state() == 4 && (Integer) get(title(), "opCount") == 4);
        press(KEY5);
        waitFor("the main menu", () -> menuState() == 0);
    }

    public byte state() throws Exception
    {
        return (Byte) canvasClass.getField("gameState").get(null);
    }

    public Object title() throws Exception
    {
        return get(canvas, "listScreen");
    }

    public byte menuState() throws Exception
    {
        return (Byte) get(title(), "state");
    }

    public void press(int key) throws Exception
    {
        canvasClass.getMethod("keyPressed", int.class).invoke(canvas, key);
        canvasClass.getMethod("keyReleased", int.class).invoke(canvas, key);
    }

    /** Presses and holds a key until released. */
    public void hold(int key) throws Exception
    {
        canvasClass.getMethod("keyPressed", int.class).invoke(canvas, key);
    }

    public void release(int key) throws Exception
    {
        canvasClass.getMethod("keyReleased", int.class).invoke(canvas, key);
    }

    /** Ends the MIDlet unless it has ended already. */
    public void exit() throws Exception
    {
        if (MIDletBridge.getMIDletContext(midlet) != null)
            midlet.getClass().getMethod("exit").invoke(midlet);
    }

    public Object call(Object target, String name, Object... args) throws Exception
    {
        for (Method m : target.getClass().getDeclaredMethods())
        {
            if (m.getName().equals(name) && m.getParameterCount() == args.length)
            {
                m.setAccessible(true);
                return m.invoke(target, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** A byte, short or int field as an int. */
    public static int num(Object target, String name) throws Exception
    {
        return ((Number) get(target, name)).intValue();
    }

    /** An element of a byte or int array field as an int. */
    public static int num(Object target, String name, int index) throws Exception
    {
        return ((Number) at(target, name, index)).intValue();
    }

    public static Object get(Object target, String name) throws Exception
    {
        return field(target, name).get(target);
    }

    public static void set(Object target, String name, Object value) throws Exception
    {
        field(target, name).set(target, value);
    }

    /** The element at index of an array field. */
    public static Object at(Object target, String name, int index) throws Exception
    {
        return Array.get(get(target, name), index);
    }

    private static Field field(Object target, String name) throws Exception
    {
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass())
        {
            try
            {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            }
            catch (NoSuchFieldException e)
            {
            }
        }
        throw new NoSuchFieldException(name);
    }

    public interface Check
    {
        boolean holds() throws Exception;
    }

    /** Waits for a state with a deadline: the game runs on its own threads in real time. */
    public static void waitFor(String what, Check check) throws Exception
    {
        waitFor(what, check, 30000);
    }

    public static void waitFor(String what, Check check, long millis) throws Exception
    {
        long end = System.currentTimeMillis() + millis;
        while (!check.holds())
        {
            if (System.currentTimeMillis() > end)
                fail("timed out waiting for " + what);
            Thread.sleep(10);
        }
    }
}
