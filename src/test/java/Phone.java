import java.util.function.BooleanSupplier;

import org.microemu.app.Headless;

/**
 * Runs the game in MicroEmulator's headless mode and presses keys as the host does.
 */
public class Phone {

    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    /** Starts the MIDlet once per JVM and waits for the title menu. */
    public static MainPRG start() {
        if (MainPRG.instance == null) {
            new Thread(() -> Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "MainPRG"})).start();
            waitFor(() -> MainPRG.instance != null, 10000);
        }
        waitFor(Phone::atMenu, 30000);
        return MainPRG.instance;
    }

    public static void press(int code) {
        hold(code, 250);
    }

    /** Steps right through a menu from its first entry and chooses. */
    public static void choose(int steps) {
        for (int i = 0; i < steps; i++) {
            press(RIGHT);
        }
        press(FIRE);
    }

    public static void hold(int code, long ms) {
        MainPRG.instance.gfx.keyPressed(code);
        sleep(ms);
        MainPRG.instance.gfx.keyReleased(code);
        sleep(150);
    }

    /** True while the game thread is inside the named method. */
    public static boolean in(String method) {
        for (StackTraceElement e : MainPRG.instance.workerThread.getStackTrace()) {
            if (e.getMethodName().equals(method)) {
                return true;
            }
        }
        return false;
    }

    /** True once the named screen is up, past the fade that opens it. */
    public static boolean showing(String screen) {
        return in(screen) && !in("showTransition");
    }

    public static boolean atMenu() {
        return in("run") && !in("initGame") && !in("showAbout") && !in("showHelp") && !in("runStage")
                && !in("showTransition");
    }

    /** True in a race frame, not in a fade or the pause menu. */
    public static boolean racing() {
        return showing("runRaceLoop") && !in("showPauseMenu");
    }

    public static void waitFor(BooleanSupplier condition, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            sleep(20);
        }
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
