import com.apple.cocoa.application.HostConsole;
import com.apple.cocoa.application.NSApplication;
import com.apple.cocoa.foundation.NSRunLoop;
import com.apple.cocoa.foundation.NSUserDefaults;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import static org.junit.jupiter.api.Assertions.fail;

/**
 * Starts the program once per test JVM as NSApplication.main does (MainMenu, then the main run
 * loop), in a temporary home, and drives it as a user does: with console lines.
 */
final class TestHost
{
    static final File HOME;
    /** Everything the program printed since the last clearOutput(). */
    private static final ByteArrayOutputStream OUTPUT;

    static
    {
        try
        {
            HOME = Files.createTempDirectory("luxhome").toFile();
        }
        catch (IOException e)
        {
            throw new IllegalStateException(e);
        }
        System.setProperty("user.home", HOME.getPath());
        PrintStream original = System.out;
        // a local, not the static field: other threads print while this class is initialized
        ByteArrayOutputStream buffer = OUTPUT = new ByteArrayOutputStream();
        System.setOut(new PrintStream(new OutputStream()
        {
            public void write(int b)
            {
                original.write(b);
                synchronized (buffer) { buffer.write(b); }
            }
        }, true));
        Thread loop = new Thread(NSRunLoop.currentRunLoop()::run, "main run loop");
        loop.setDaemon(true);
        loop.start();
        while (!NSRunLoop.currentRunLoop().isRunning()) Thread.onSpinWait();
        NSApplication.loadNibNamed("MainMenu", NSApplication.sharedApplication());
        NSUserDefaults defs = NSUserDefaults.standardUserDefaults();
        defs.setFloatForKey(0, "agentDelay");
        defs.setIntegerForKey(0, "randomStartingPlayer");
        console("close");
    }

    static String console(String line)
    {
        return HostConsole.execute(line);
    }

    static String output()
    {
        synchronized (OUTPUT) { return OUTPUT.toString(); }
    }

    static void clearOutput()
    {
        synchronized (OUTPUT) { OUTPUT.reset(); }
    }

    static void waitUntil(String what, BooleanSupplier condition, int seconds)
    {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!condition.getAsBoolean())
        {
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            try { Thread.sleep(20); } catch (InterruptedException e) { }
        }
    }

    static Object get(Object object, String name)
    {
        try
        {
            return field(object.getClass(), name).get(object);
        }
        catch (IllegalAccessException e)
        {
            throw new IllegalStateException(e);
        }
    }

    static void set(Object object, String name, Object value)
    {
        try
        {
            field(object.getClass(), name).set(object, value);
        }
        catch (IllegalAccessException e)
        {
            throw new IllegalStateException(e);
        }
    }

    /** A static field, private ones too. */
    static Object getStatic(Class c, String name)
    {
        try
        {
            return field(c, name).get(null);
        }
        catch (IllegalAccessException e)
        {
            throw new IllegalStateException(e);
        }
    }

    private static Field field(Class c, String name)
    {
        for (; c != null; c = c.getSuperclass())
        {
            try
            {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            }
            catch (NoSuchFieldException e) { }
        }
        throw new IllegalArgumentException(name);
    }

    static LuxController lux()
    {
        return LuxController.shared();
    }

    /**
     * Starts a game from the new-game window with the given seat kinds (the rest get no player),
     * as a user sets it up, and returns it once its world runs.
     */
    static GameController startGame(String size, String number, String... kinds)
    {
        console("menu Game/New Game");
        for (int i = 0; i < 6; i++)
            console("set kind" + (i + 1) + " " + (i < kinds.length ? kinds[i] : "<no player>"));
        console("set allowNetworkPlayers 0");
        console("set boardSize " + size);
        console("set boardNumber \"" + number + "\"");
        console("set initialCountries chosen");
        console("set initialArmies placed");
        Vector games = (Vector) get(lux(), "games");
        int before = games.size();
        console("press startButton");
        waitUntil("a new game", () -> games.size() > before, 5);
        GameController game = (GameController) games.lastElement();
        waitUntil("the board", () -> game.doneCreation && game.world != null && game.world.gamePhase > 0, 20);
        return game;
    }

    /** Closes a game's window (its teardown runs through windowWillClose). */
    static void closeGame(GameController game)
    {
        if (game.boardWindow != null) game.boardWindow.close();
    }
}
