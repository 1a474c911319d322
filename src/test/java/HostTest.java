/*
 * Boots the game once in MicroEmulator's headless mode and checks how it behaves toward its host:
 * its metadata, giving the display back, pausing and restarting, and being destroyed. JUnit runs
 * the tests in name order, and that order matters because all four share one MIDlet and the last
 * one destroys it. The b and c tests first move the display off the canvas with showOtherScreen,
 * so that the canvas coming back can be seen.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * The game as the host loads it, through MicroEmulator's MIDlet class loader, which finds /a.txt
 * for StringTable. Its classes are the loader's own, so they are reached by reflection.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class HostTest {

    static MIDlet game;

    @BeforeClass
    public static void startGame() {
        // Headless.main runs on its own thread so that this method can go on to poll for the
        // MIDlet, and the game's classes come from target/classes through the app classpath
        // instead of the test's loader.
        new Thread(() -> Headless.main(new String[] {"--rms", "memory", "--appclasspath", "target/classes", "MainPRG"})).start();
        // Phone.waitFor throws an AssertionError if no MIDlet is current within 10 s.
        Phone.waitFor(() -> MIDletBridge.getCurrentMIDlet() != null, 10000);
        game = MIDletBridge.getCurrentMIDlet();
    }

    /**
     * Calls a public method that takes no arguments, by name; the game's class belongs to the
     * emulator's loader, so it can't be cast to a type the test knows.
     */
    static Object call(String method) throws Exception {
        return game.getClass().getMethod(method).invoke(game);
    }

    static Object current() {
        return Display.getDisplay(game).getCurrent();
    }

    @Test
    public void a_theMetadataComesFromTheEntriesOfATxt() throws Exception {
        // StringTable is loaded through the game's own loader, so getStrings reads /a.txt from
        // there; invoke(null) calls it as a static method.
        String[] strings = (String[]) game.getClass().getClassLoader().loadClass("StringTable")
                .getMethod("getStrings").invoke(null);
        // Six entries, and the last one is null.
        assertArrayEquals(new String[] {"002", "示例游戏开发工作室", "1.0.0", "赛车游戏", "公路赛车游戏", null}, strings);
        assertEquals(strings[1], call("getVendor"));
        assertEquals(strings[2], call("getVersion"));
        assertEquals(strings[3], call("getTitle"));
        assertEquals(strings[4], call("getDescription"));
    }

    /** Shows another screen, as the activation service does, and waits until it is current. */
    static Object showOtherScreen() throws Exception {
        // Waits until the canvas is current, so that switching to the Form afterwards is a change
        // that can be seen.
        Object canvas = game.getClass().getField("gfx").get(game);
        Phone.waitFor(() -> current() == canvas, 5000);
        Display.getDisplay(game).setCurrent(new Form("other"));
        Phone.waitFor(() -> current() != canvas, 2000);
        return canvas;
    }

    @Test
    public void b_shutdownHandsTheDisplayBackToTheGame() throws Exception {
        Object canvas = showOtherScreen();
        call("shutdown");
        // Passes only if shutdown makes the canvas current again within 2 s.
        Phone.waitFor(() -> current() == canvas, 2000);
    }

    @Test
    public void c_pauseAppThenStartAppShowsTheGameAgain() throws Exception {
        Object canvas = showOtherScreen();
        call("pauseApp");
        call("startApp");
        Phone.waitFor(() -> current() == canvas, 2000);
    }

    @Test
    public void d_destroyAppEndsTheMidlet() throws Exception {
        // getMethod needs the boolean parameter type to find destroyApp(boolean); once it returns,
        // the bridge holds no context for the MIDlet.
        game.getClass().getMethod("destroyApp", boolean.class).invoke(game, true);
        assertNull(MIDletBridge.getMIDletContext(game));
    }
}
