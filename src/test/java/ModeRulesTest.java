/*
 * Tests race rules by calling private RaceCanvas methods through reflection while the game loop is
 * stopped, so only the test changes the fields it sets and reads. decide makes the canvas look
 * like a started race, ended or not, and runs decideOutcome for a race-type name. The result is
 * then read from raceOver and won. The other tests set up cars, corners, route points or curve
 * points and check distanceGap, isBehind, speed, curveMap, phase and section. All the tests share
 * one canvas, so each sets the fields its own case depends on.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * decideOutcome decides each race type, updateRival keeps the rival's standing and pace, and
 * the turn at the end of a curve (updateRoutes, moveTurn) runs until the next section.
 */
public class ModeRulesTest {
    /**
     * Shared by every test in the class; it is started, and its loop stopped, once before them.
     */
    static RaceCanvas canvas;

    @BeforeClass
    public static void stopTheGameLoop() throws Exception {
        canvas = Emulator.start();
        Emulator.awaitState(3);
        canvas.stopThread();
    }

    /**
     * modeRunnable and started are set true on every call, raceOver as given, so decideOutcome
     * sees a race under way either at or before its finish.
     */
    static void decide(String mode, boolean raceOver) throws Exception {
        Emulator.set(canvas, "modeRunnable", Boolean.TRUE);
        Emulator.set(canvas, "started", Boolean.TRUE);
        Emulator.set(canvas, "raceOver", Boolean.valueOf(raceOver));
        Method method = RaceCanvas.class.getDeclaredMethod("decideOutcome", new Class[] {String.class});
        method.setAccessible(true);
        method.invoke(canvas, new Object[] {mode});
    }

    /**
     * Each car has one blank 36×30 frame and x 80. Only y differs: a larger y is further down the
     * screen, so a rival with a larger y than the player is behind the player.
     */
    static Scroller carAt(int y) {
        Scroller car = new Scroller(new Image[] {Image.createImage(36, 30)});
        car.setPosition(80, y);
        return car;
    }

    @Test
    public void timeLimitIsLostPastTenMinutesAndWonAtTheFinishBefore() throws Exception {
        // 600001 ms is one past ten minutes, so the still-running race is ended and lost; at the
        // finish, 599000 ms is a win.
        Emulator.set(canvas, "raceMillis", new Long(600001L));
        decide("限时赛", false);
        assertTrue(Emulator.is("raceOver"));
        assertFalse(Emulator.is("won"));
        Emulator.set(canvas, "raceMillis", new Long(599000L));
        decide("限时赛", true);
        assertTrue(Emulator.is("won"));
    }

    @Test
    public void speedLimitIsLostOnceTheOverspeedTimeRunsOut() throws Exception {
        // A negative overspeedMillis ends a running race as lost; 3100 ms left at the finish gives
        // a win.
        Emulator.set(canvas, "overspeedMillis", new Long(-50L));
        decide("限速赛", false);
        assertTrue(Emulator.is("raceOver"));
        assertFalse(Emulator.is("won"));
        Emulator.set(canvas, "overspeedMillis", new Long(3100L));
        decide("限速赛", true);
        assertTrue(Emulator.is("won"));
    }

    @Test
    public void overtakingIsWonWhenTheRivalIsLeftBehindAndLostAtTheFinishOtherwise() throws Exception {
        // With the rival off the track and the player not behind, the race ends at once as a win;
        // at the finish with isBehind true it is lost.
        Emulator.set(canvas, "isBehind", Boolean.FALSE);
        Emulator.set(canvas, "rivalOnTrack", Boolean.FALSE);
        decide("超车赛", false);
        assertTrue(Emulator.is("raceOver"));
        assertTrue(Emulator.is("won"));
        Emulator.set(canvas, "isBehind", Boolean.TRUE);
        decide("超车赛", true);
        assertFalse(Emulator.is("won"));
    }

    @Test
    public void standardRaceGoesToWhoeverIsAheadAtTheFinish() throws Exception {
        Emulator.set(canvas, "challengeMode", Boolean.FALSE);
        Emulator.set(canvas, "rivalOnTrack", Boolean.TRUE);
        // Player at y 100 and rival at y 120 means the player is higher up the screen and wins.
        // Moving the rival to y 80 puts it ahead, and the player loses.
        Emulator.set(canvas, "playerCar", carAt(100));
        Emulator.set(canvas, "rival", carAt(120));
        decide("标准赛", true);
        assertTrue(Emulator.is("won"));
        Emulator.set(canvas, "rival", carAt(80));
        decide("标准赛", true);
        assertFalse(Emulator.is("won"));
        // Once the rival is off the track, the car positions are no longer compared and isBehind
        // false gives the win.
        Emulator.set(canvas, "rivalOnTrack", Boolean.FALSE);
        Emulator.set(canvas, "isBehind", Boolean.FALSE);
        decide("标准赛", true);
        assertTrue(Emulator.is("won"));
        // In challenge mode the race has no winner: the earlier outcome stays.
        Emulator.set(canvas, "challengeMode", Boolean.TRUE);
        // isBehind true would otherwise be a loss, so won staying true shows that challenge mode
        // skips the decision.
        Emulator.set(canvas, "isBehind", Boolean.TRUE);
        decide("标准赛", true);
        assertTrue(Emulator.is("won"));
    }

    @Test
    public void theRivalsStandingGivesTheLeadOnTheRoadAndOffIt() throws Exception {
        Emulator.call("initGame");
        Emulator.set(canvas, "started", Boolean.TRUE);
        // Thirty zeroed two-int sections stand in for the layout that initGame leaves. The bare
        // Graphics below is only the argument updateRival takes.
        Emulator.set(canvas, "trackLayout", new int[30][2]);
        Emulator.set(canvas, "rivalOnTrack", Boolean.TRUE);
        Emulator.set(canvas, "playerCar", carAt(100));
        Emulator.set(canvas, "rival", carAt(160));
        Method update = RaceCanvas.class.getDeclaredMethod("updateRival", new Class[] {Graphics.class});
        update.setAccessible(true);
        update.invoke(canvas, new Object[] {new Graphics()});
        // Cars 60 apart either way, rival at 160 and then at 40 against the player at 100, must
        // give a gap beyond ±50 with isBehind matching its sign.
        assertTrue(Emulator.getInt("distanceGap") > 50);
        assertFalse(Emulator.is("isBehind"));
        Emulator.set(canvas, "rival", carAt(40));
        update.invoke(canvas, new Object[] {new Graphics()});
        assertTrue(Emulator.getInt("distanceGap") < -50);
        assertTrue(Emulator.is("isBehind"));
        // Gone off the top of the road, the rival stays ahead until the player wins back its moves.
        Emulator.set(canvas, "rivalOnTrack", Boolean.FALSE);
        Emulator.set(canvas, "rivalAhead", Boolean.TRUE);
        Emulator.set(canvas, "rivalDelay", new Integer(5));
        update.invoke(canvas, new Object[] {new Graphics()});
        assertTrue(Emulator.getInt("distanceGap") < 0);
        assertTrue(Emulator.is("isBehind"));
    }

    @Test
    public void nearTheEndARivalPastTheTurnPointIsSlowedOnEitherSide() throws Exception {
        Emulator.call("initGame");
        // Both corners sit at y 100 and the player at 150. The rival at y 50 and speed 125 must
        // come out at speed 110 after one moveRival(0) call, for direction 0 and for direction 1
        // alike.
        Emulator.set(canvas, "phase", new Integer(0));
        Emulator.set(canvas, "rivalOnTrack", Boolean.TRUE);
        Emulator.set(canvas, "playerCar", carAt(150));
        Emulator.set(canvas, "leftCorner", new int[] {80, 100});
        Emulator.set(canvas, "rightCorner", new int[] {100, 100});
        Method update = RaceCanvas.class.getDeclaredMethod("moveRival", new Class[] {int.class});
        update.setAccessible(true);
        for (int direction = 0; direction < 2; direction++) {
            // A new rival is built for each direction, so the first pass's slowdown does not carry
            // into the second.
            Scroller rival = carAt(50);
            rival.setSpeed(125);
            Emulator.set(canvas, "rival", rival);
            Emulator.set(canvas, "direction", new Integer(direction));
            update.invoke(canvas, new Object[] {new Integer(0)});
            assertEquals(110, rival.getSpeed());
        }
    }

    @Test
    public void inTheTurnTheSecondRoutePicksThePointNearestTheLeftEdge() throws Exception {
        Emulator.call("initGame");
        int[] leftEdge = (int[]) Emulator.get(canvas, "leftEdgeX");
        int[][] points = (int[][]) Emulator.get(canvas, "leftArcPoints");
        // Ten arc points go at rows 120, 128, …, 192, each 30 right of the left edge at its row,
        // except point 5 at 10 and point 9 at 40. Point 5 is therefore the nearest to the edge,
        // and route 1 must copy it into curveMap slot 3.
        for (int j = 0; j < 10; j++) {
            points[j][1] = 120 + j * 8;
            points[j][0] = leftEdge[points[j][1]] + (j == 9 ? 40 : j == 5 ? 10 : 30);
        }
        Method routes = RaceCanvas.class.getDeclaredMethod("updateRoutes", new Class[] {int.class});
        routes.setAccessible(true);
        routes.invoke(canvas, new Object[] {new Integer(1)});
        assertArrayEquals(points[5], ((int[][]) Emulator.get(canvas, "curveMap"))[3]);
    }

    @Test
    public void theTurnEndsOnceTheCurvePointHasLeftTheScreen() throws Exception {
        Emulator.call("initGame");
        Emulator.set(canvas, "playerCar", carAt(150));
        Emulator.set(canvas, "phase", new Integer(3));
        Emulator.set(canvas, "direction", new Integer(0));
        // The screen height is read from the canvas, so these rows follow the device size.
        int bottom = Emulator.getInt("screenHeight");
        // curveMap's first point is at rightLimit on the horizon row, its next at bottom - 2 and
        // the one after 200 below the bottom. ballPoints' second point is far to the left, so a
        // single moveTurn in phase 3 must end the turn.
        Emulator.set(canvas, "curveMap", new int[][] {{Emulator.getInt("rightLimit"), Emulator.getInt("horizonRow")},
                {0, bottom - 2}, {0, bottom + 200}, {0, 0}});
        Emulator.set(canvas, "ballPoints", new int[][] {{Emulator.getInt("leftLimit"), 0}, {-1000, 150}, {0, 0}, {0, 0}});
        Emulator.call("moveTurn");
        // Ending the turn resets phase to 0 and leaves the player's car reporting section 1.
        assertEquals(0, Emulator.getInt("phase"));
        assertEquals(1, ((Scroller) Emulator.get(canvas, "playerCar")).getSection());
    }
}
