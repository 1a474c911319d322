/*
 * Drives one started game through its title menu with simulated key presses and checks the record
 * stores it sets up at start. Screens are recognised by the methods on the worker thread's stack,
 * and menu arrows by reading pixels. Tests run in name order, each menu test starting from home()
 * so that earlier presses don't matter, and z_ runs last because it ends the MIDlet. checkDigit
 * mirrors the code rule: the last digit is the sum of the code's first three digits and the id's
 * digits, mod 10.
 */
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * The start, the title menu and its screens, the record stores and the exit, in one started game.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {

    static MainPRG game;

    @BeforeClass
    public static void startGame() {
        game = Phone.start();
    }

    /** Steps back to the first entry, 开始. */
    static void home() {
        // The menu does not wrap, so three LEFT presses reach the first of the four entries from
        // any of them.
        for (int i = 0; i < 3; i++) {
            Phone.press(Phone.LEFT);
        }
    }

    /** True when the menu arrow at x shows in any of a few frames. */
    static boolean arrowAt(int x) {
        // Integer division comes first: with a screen 320 pixels high, 320 / 12 = 26 and 26 * 7 =
        // 182, added to centerY >> 2.
        int y = (game.gfx.centerY >> 2) + SpriteGameCanvas.screenHeight / 12 * 7;
        int[] pixel = new int[1];
        // Up to ten samples 30 ms apart, so a single frame without the arrow does not decide the
        // result.
        for (int i = 0; i < 10; i++) {
            game.gfx.image.getRGB(pixel, 0, 1, x, y, 1, 1);
            // The mask drops the alpha byte, so only the RGB colour is compared.
            if ((pixel[0] & 0xffffff) == 0x0cfc06) {
                return true;
            }
            Phone.sleep(30);
        }
        return false;
    }

    /**
     * Example: code "123x" with id "002" gives 1+2+3+0+0+2 = 8, so x must be 8.
     */
    static int checkDigit(String code, String id) {
        int sum = 0;
        for (int i = 0; i < 3; i++) {
            sum += code.charAt(i) - '0';
        }
        for (int i = 0; i < id.length(); i++) {
            sum += id.charAt(i) - '0';
        }
        return sum % 10;
    }

    @Test
    public void a_startCreatesTheRecordStoresAndOpensTheTitleMenu() throws Exception {
        assertTrue(Phone.atMenu());
        assertNotNull("title image", game.gfx.sprites[game.resBase]);
        assertTrue("full game unlocked", game.gfx.visible);
        // The PR002 store must exist, since opening it with false does not create it, and it must
        // hold no records.
        assertEquals(0, RecordStore.openRecordStore("PR002", false).getNumRecords());
        RecordStore codes = RecordStore.openRecordStore("PAC002", false);
        assertEquals("the code is made once, though checkRegistration runs twice", 1, codes.getNumRecords());
        String code = game.gfx.readCodeRecord();
        assertTrue(code, code.matches("[0-9]{4}"));
        assertEquals(checkDigit(code, "002"), code.charAt(3) - '0');
    }

    @Test
    public void b_menuStepsWithoutWrappingAndShowsOnlyPossibleSteps() {
        home();
        // A LEFT press on the first entry changes nothing, so only the right-hand arrow shows.
        Phone.press(Phone.LEFT);
        assertFalse(arrowAt(30));
        assertTrue(arrowAt(SpriteGameCanvas.screenWidth - 30));
        // Four presses are one more than the three steps to the last entry, so the menu stops at
        // the last entry and the right arrow disappears.
        for (int i = 0; i < 4; i++) {
            Phone.press(Phone.RIGHT);
        }
        assertTrue(arrowAt(30));
        assertFalse(arrowAt(SpriteGameCanvas.screenWidth - 30));
        home();
        assertFalse("four entries, so three steps lead back to the first", arrowAt(30));
    }

    @Test
    public void c_aboutOpensAndAnActionKeyReturns() {
        home();
        // Entry 1 opens showAbout, and entry 2 below opens showHelp; SOFT_RIGHT and FIRE each
        // close a screen, so both action keys are tried.
        Phone.choose(1);
        Phone.waitFor(() -> Phone.showing("showAbout"), 3000);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitFor(Phone::atMenu, 3000);
    }

    @Test
    public void d_helpOpensAndAnActionKeyReturns() {
        home();
        Phone.choose(2);
        Phone.waitFor(() -> Phone.showing("showHelp"), 3000);
        Phone.press(Phone.FIRE);
        Phone.waitFor(Phone::atMenu, 3000);
    }

    @Test
    public void e_formatTimeGivesMinutesSecondsAndHundredths() {
        // 125430 ms is 2 min, 5 s and 430 ms, shown as 43 hundredths; 720099 gives 99 ms, which is
        // truncated to 09 hundredths.
        assertEquals("02:05:43", game.formatTime(125430));
        assertEquals("00:00:00", game.formatTime(0));
        assertEquals("12:00:09", game.formatTime(720099));
    }

    @Test
    public void e_generateCodeEndsWithTheCheckDigit() {
        for (int i = 0; i < 20; i++) {
            // The code is random, so the check is repeated twenty times.
            String code = game.gfx.generateCode("123");
            assertEquals(4, code.length());
            assertEquals(code, checkDigit(code, "123"), code.charAt(3) - '0');
        }
        // With a four-digit id, the result starts with the id and is eight characters long, and
        // the check digit covers the three digits after the id plus the id itself.
        String longId = game.gfx.generateCode("0042");
        assertTrue(longId, longId.startsWith("0042") && longId.length() == 8);
        assertEquals(checkDigit(longId.substring(4), "0042"), longId.charAt(7) - '0');
    }

    @Test
    public void e_recordChecksReadTheStoresAsTheyStand() throws Exception {
        assertFalse("an empty PR store counts as absent", game.gfx.hasRecord());
        String code = game.gfx.readCodeRecord();
        // Running checkRegistration again on an existing store must leave the stored code as it
        // was.
        game.gfx.checkRegistration("002");
        assertEquals("an existing code is kept", code, game.gfx.readCodeRecord());
        // No store exists for "999", so readCodeRecord must throw; the finally block puts back
        // "002" for z_ and any later reads.
        game.gfx.registrationId = "999";
        try {
            game.gfx.readCodeRecord();
            fail("a missing code store is not created");
        } catch (Exception expected) {
        } finally {
            game.gfx.registrationId = "002";
        }
    }

    @Test
    public void z_exitEndsTheMidlet() {
        home();
        // Entry 3 exits; the test waits for the worker thread to end and then checks that the
        // bridge has dropped the MIDlet's context.
        Phone.choose(3);
        Phone.waitFor(() -> !game.workerThread.isAlive(), 5000);
        assertNull("notifyDestroyed ended the MIDlet", MIDletBridge.getMIDletContext(game));
    }
}
