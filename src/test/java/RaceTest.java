/*
 * Checks the race rules in one started game, with index 1 of the shared cars array as the player
 * and 2 to 6 as the other cars. Tests run in name order and build on each other: b drives in the
 * race that a started, i moves on to stage 1, j races there, and k to n each end a game through
 * the results. Most tests pause, write car or road state straight into the game's static and
 * public fields while the worker thread waits in showPauseMenu, and resume, so the game's own loop
 * acts on that state.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Races in one started game. The race state is set while the pause menu holds the race loop, and
 * the game's own loop carries it on once 继续 resumes it.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RaceTest {

    /**
     * 55 is the key code of the 7 key, which turns on the headlights.
     */
    static final int KEY_7 = 55;

    static MainPRG game;

    /**
     * The same array as MainPRG.cars, so writes here change the game's state directly.
     */
    static CarState[] cars = MainPRG.cars;

    @BeforeClass
    public static void startGame() {
        game = Phone.start();
    }

    /** Chooses 开始 on the title menu and waits for the race loop. */
    static void startRace() {
        Phone.waitFor(Phone::atMenu, 30000);
        Phone.press(Phone.FIRE);
        Phone.waitFor(Phone::racing, 10000);
    }

    static void pause() {
        // SOFT_LEFT opens the pause menu during a race.
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitFor(RaceTest::inPauseMenu, 3000);
    }

    static boolean inPauseMenu() {
        return Phone.showing("showPauseMenu");
    }

    /** Chooses 继续, the entry the pause menu opens on. */
    static void resume() {
        Phone.press(Phone.FIRE);
        Phone.waitFor(Phone::racing, 3000);
    }

    /** Pauses a running race with the cars started and the traffic out of the way. */
    static void pauseClearRoad() {
        // Waits for raceReady == 1, the end of the countdown, so that the race is under way before
        // the pause.
        Phone.waitFor(() -> game.raceReady == 1, 10000);
        pause();
        for (int i = 2; i <= 6; i++) {
            cars[i].active = false;
        }
        // Resets the player's skid and crash state and fills the tank to 480000, the level test f
        // shows a refill stops at.
        cars[1].lateral = 0;
        cars[1].speed = 0;
        cars[1].spin = 0;
        cars[1].crashPhase = 0;
        cars[1].crashCount = 0;
        cars[1].fuel = 480000;
        game.resetRoad();
    }

    /** Places car i, stopped, at the given offsets from the player. */
    static void place(int i, int model, int lateral, int ahead) {
        cars[i].model = model;
        cars[i].active = true;
        // Clearing yielded lets the headlight test wait for the car to set it again.
        cars[i].yielded = false;
        cars[i].lateral = cars[1].lateral + lateral;
        cars[i].position = cars[1].position + ahead;
        cars[i].speed = 0;
        cars[i].targetSpeed = 0;
        cars[i].lateralSpeed = 0;
    }

    @Test
    public void a_startPutsSixCarsOnTheGridAndHoldsThemForTheCountdown() {
        startRace();
        assertEquals(1, cars[1].model);
        for (int i = 2; i <= 6; i++) {
            assertEquals("rival " + i, 6, cars[i].model);
            assertTrue(cars[i].active);
        }
        assertNotNull("road", game.gfx.sprites[game.baseSpriteId]);
        assertNotNull("roadside art", game.gfx.sprites[game.baseSpriteId + 10]);
        assertNotNull("player's car", game.gfx.sprites[game.carBaseSpriteId]);
        // raceReady is 0 during the countdown, and 500 ms of throttle must leave the speed at 0.
        assertEquals(0, game.raceReady);
        Phone.hold(Phone.UP, 500);
        assertEquals("no throttle before the start", 0, cars[1].speed);
        Phone.waitFor(() -> game.raceReady == 1, 10000);
    }

    @Test
    public void b_upAcceleratesRightSteersAndDownBrakes() {
        int lateral = cars[1].lateral;
        // 1.5 s of UP must push the speed past 800, and 1 s of DOWN must bring it back to exactly
        // 0.
        Phone.hold(Phone.UP, 1500);
        assertTrue("speed " + cars[1].speed, cars[1].speed > 800);
        Phone.hold(Phone.RIGHT, 300);
        assertTrue(cars[1].lateral > lateral);
        Phone.hold(Phone.DOWN, 1000);
        assertEquals("braked to a stop", 0, cars[1].speed);
    }

    @Test
    public void c_headlightsMoveTheCarAheadAsideOrSpeedItUp() {
        pauseClearRoad();
        // Car 2 stands 5000 straight ahead; after the headlights it must end up more than 1000 to
        // the right of the player.
        place(2, 2, 0, 5000);
        resume();
        Phone.press(KEY_7);
        Phone.waitFor(() -> cars[2].yielded, 2000);
        Phone.sleep(500);
        assertTrue("moved aside: " + cars[2].lateral, cars[2].lateral > cars[1].lateral + 1000);
        pauseClearRoad();
        place(2, 2, 0, 5000);
        // Car 3 stands beside car 2, 3000 to the right, which blocks the side, so car 2 gets a
        // target speed of 600 instead of moving aside.
        place(3, 3, 3000, 5000);
        resume();
        Phone.press(KEY_7);
        Phone.waitFor(() -> cars[2].yielded, 2000);
        assertEquals("blocked, so it speeds up", 600, cars[2].targetSpeed);
    }

    @Test
    public void d_passingARivalLowersTheRankAndTrafficComesBack() {
        pauseClearRoad();
        // A rival (model 6) 20000 behind counts as passed: the player's countdown drops by one,
        // and the car is put back ahead as traffic, a model other than 6 or the tanker's 13.
        place(3, 6, -3000, -20000);
        int rank = cars[1].countdown;
        resume();
        Phone.waitFor(() -> cars[3].position > cars[1].position, 2000);
        assertEquals(rank - 1, cars[1].countdown);
        assertTrue("model " + cars[3].model, cars[3].model != 6 && cars[3].model != 13);
        assertTrue(cars[3].active);
    }

    @Test
    public void e_touchingCarsSwapSpeedsAndAFastHitSkidsUntilSteeredTheSameWay() {
        pauseClearRoad();
        cars[1].lateral = -3000;
        place(2, 2, 0, 4500);
        cars[1].speed = 100;
        cars[2].speed = 900;
        // Called directly while the race is paused: the speeds 100 and 900 swap, the cars are
        // pushed at least 2000 apart sideways or 5000 along the road, and the hit leaves the
        // player skidding.
        game.resolveCollision(1, 2, true);
        assertEquals(900, cars[1].speed);
        assertEquals(100, cars[2].speed);
        assertTrue("pushed apart", Math.abs(cars[1].lateral - cars[2].lateral) >= 2000
                || Math.abs(cars[1].position - cars[2].position) >= 5000);
        assertTrue("skid " + cars[1].spin, cars[1].spin > 0);
        resume();
        // Holding RIGHT for 300 ms must clear both spin and crashPhase.
        Phone.hold(Phone.RIGHT, 300);
        assertEquals(0, cars[1].spin);
        assertEquals(0, cars[1].crashPhase);
    }

    @Test
    public void f_aTankerRefillsToAFullTankAndComesEachQuarter() {
        pauseClearRoad();
        cars[1].fuel = 200000;
        // A tanker (model 13) at the player's spot refills the tank; the range 470000 to 480000
        // allows for some fuel used after the refill.
        place(2, 13, 0, 0);
        resume();
        Phone.waitFor(() -> cars[1].fuel > 200000, 2000);
        assertTrue("fuel " + cars[1].fuel, cars[1].fuel <= 480000 && cars[1].fuel > 470000);
        assertTrue("tanker moved on", cars[2].position > cars[1].position + 20000);
        pauseClearRoad();
        // With no tankers so far and the player 1000 past the first quarter, the next car put back
        // ahead must be a tanker, and tankerCount goes up to 1.
        game.tankerCount = 0;
        cars[1].position = game.raceDistance / 4 + 1000;
        cars[1].speed = 1500;
        place(3, 2, 3000, -20000);
        resume();
        Phone.waitFor(() -> cars[3].position > cars[1].position, 2000);
        assertEquals(13, cars[3].model);
        assertEquals(1, game.tankerCount);
    }

    @Test
    public void g_anEdgeCrashCostsFuelAndPutsTheCarBackOnTheRoad() {
        pauseClearRoad();
        // 7000 lies beyond the straight road's right edge of 5000; the crash takes 20000 off
        // 400000, and the lower bound of 378000 allows for fuel used while driving.
        cars[1].lateral = 7000;
        cars[1].fuel = 400000;
        resume();
        Phone.waitFor(() -> cars[1].crashPhase != 0, 2000);
        assertTrue("fuel " + cars[1].fuel, cars[1].fuel <= 380000 && cars[1].fuel > 378000);
        // Once the crash reaches phase 10, the car stands back on the centre of the road.
        Phone.waitFor(() -> cars[1].crashPhase == 10, 10000);
        assertEquals("centred on the straight road", 0, cars[1].lateral);
    }

    @Test
    public void h_respawnNeverPicksARivalOrTankerAtRandom() {
        pauseClearRoad();
        // With these counts, no rival or tanker may come back; over 30 respawns, each model must
        // lie between 2 and 12 but not be 6, and more than three kinds must appear.
        game.totalCars = 13;
        game.tankerCount = 4;
        cars[1].countdown = 1;
        place(2, 2, 0, -20000);
        resume();
        boolean[] seen = new boolean[14];
        int kinds = 0;
        for (int n = 0; n < 30; n++) {
            // Moving car 2 back 20000 behind each time forces a new respawn.
            cars[2].position = cars[1].position - 20000;
            Phone.waitFor(() -> cars[2].position > cars[1].position, 2000);
            int model = cars[2].model;
            assertTrue("model " + model, model >= 2 && model <= 12 && model != 6);
            if (!seen[model]) {
                seen[model] = true;
                kinds++;
            }
        }
        assertTrue("models " + kinds, kinds > 3);
    }

    @Test
    public void h_roadPiecesEaseTheEdgesTowardTheirCurveAndStraightenAtTheEnd() {
        pauseClearRoad();
        RoadSegment row = game.road[1];
        // The piece starts from the row's current edges; after two updates with curveType 4 the
        // warning is 2, and forty more bring the edges to their curve values.
        game.pieceLeft = row.left;
        game.pieceRight = row.right;
        game.straightLen = 100;
        game.curveLen = 100;
        game.curveType = 4;
        game.updateRoad();
        game.updateRoad();
        assertEquals("the right edge closes in: warning", 2, game.curveWarning);
        for (int n = 0; n < 40; n++) {
            game.updateRoad();
        }
        assertEquals(-5000, row.left);
        assertEquals(1500, row.right);
        assertEquals(-1500, row.center);
        assertEquals(15, row.rightOffset);
        assertEquals(0, game.curveWarning);
        // 50000 from the finish the road straightens again.
        cars[1].position = game.raceDistance - 50000;
        for (int n = 0; n < 40; n++) {
            game.updateRoad();
        }
        assertEquals("straight for the last stretch", 5000, row.right);
        assertEquals(2000, row.center);
        // Moves the player back so that the race does not end on resume.
        cars[1].position = 100000;
        resume();
    }

    static void waitResults() {
        Phone.waitFor(() -> Phone.showing("showResults"), 10000);
    }

    /** Waits for the game-over results and leaves them for the title menu. */
    static void endThroughResults() {
        waitResults();
        // gameState 1 marks the end of the game, which the results screen shows before the title
        // menu.
        assertEquals(1, MainPRG.gameState);
        Phone.press(Phone.FIRE);
        Phone.waitFor(Phone::atMenu, 5000);
    }

    @Test
    public void i_finishingATrackShowsTheResultsThenTheNextTrack() {
        pause();
        // One lap left and 20000 from the line, so the race finishes at once; FIRE on the results
        // leads to stage 1 with two laps, a distance of 3200000 and rain.
        game.laps = 1;
        cars[1].position = game.raceDistance - 20000;
        resume();
        waitResults();
        assertTrue(cars[1].finished);
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> Phone.racing() && MainPRG.stage == 1, 10000);
        assertEquals(2, game.laps);
        assertEquals(3200000, game.raceDistance);
        assertTrue("rain on the third race", game.raining);
        assertFalse(game.snowing || game.night);
    }

    @Test
    public void j_hidingTheCanvasPausesTheRaceAndContinueResumesIt() {
        Phone.waitFor(() -> game.raceReady == 1, 10000);
        Phone.hold(Phone.UP, 1000);
        Display display = Display.getDisplay(game);
        // Showing another screen for 2 s hides the canvas; when the canvas comes back, the race
        // waits in the pause menu without moving.
        display.setCurrent(new Form("call"));
        Phone.sleep(2000);
        display.setCurrent(game.gfx);
        Phone.waitFor(RaceTest::inPauseMenu, 3000);
        int position = cars[1].position;
        Phone.sleep(500);
        assertEquals(position, cars[1].position);
        resume();
        assertFalse(MainPRG.paused);
        Phone.sleep(300);
        // After 300 ms of racing, the position must have grown by less than 100000.
        assertTrue(cars[1].position > position && cars[1].position < position + 100000);
    }

    @Test
    public void k_backToMenuEndsTheGameThroughTheResults() {
        pause();
        // Entry 3 of the pause menu leaves the race, and the game ends through the results screen.
        Phone.choose(3);
        endThroughResults();
    }

    @Test
    public void l_anEmptyTankEndsTheGame() {
        startRace();
        pause();
        // An empty tank alone must end the game.
        cars[1].fuel = 0;
        resume();
        endThroughResults();
    }

    @Test
    public void m_theFifteenthFinishedRaceEndsTheGame() {
        startRace();
        pause();
        // With 14 races done, finishing this one shows the race results first, and FIRE then gives
        // the game-over results with gameState 1.
        game.laps = 14;
        cars[1].position = game.raceDistance - 5000;
        resume();
        waitResults();
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> MainPRG.gameState == 1 && Phone.showing("showResults"), 5000);
        endThroughResults();
    }

    @Test
    public void n_backToMenuAfterTheHostHidTheCanvasShowsTheResults() {
        startRace();
        // Calling hideNotify as the host would must open the pause menu, and leaving from there
        // still ends through the results.
        game.gfx.hideNotify();
        Phone.waitFor(RaceTest::inPauseMenu, 3000);
        Phone.choose(3);
        endThroughResults();
    }
}
