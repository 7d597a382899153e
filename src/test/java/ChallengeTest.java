/*
 * Takes the second main-menu item to screen state 6, where LEFT moves selectedCar to 1 and carCode
 * to "gt", then starts a race in challenge mode. It cuts that race short as soon as it has
 * started. It then checks that track one's best time is the race time and that the display now
 * shows a ScoreUploadCanvas. That canvas's scoreData must hold track 1 and the same time.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;

import org.junit.Test;

public class ChallengeTest {
    /**
     * Device key codes in the form Emulator.press passes them to the canvas; 53, pressed directly
     * below, is the '5' key, which ScreensTest names KEY_5.
     */
    static final int DOWN = -2, LEFT = -3, SOFT_RIGHT = -7;

    @Test
    public void secondCarOnTrackOneRacesAloneKeepsTheBestTimeAndOffersTheUpload() throws Exception {
        RaceCanvas canvas = Emulator.toMainMenu();
        // The main menu starts at item 0, so one DOWN selects item 1 before '5' opens it.
        Emulator.press(DOWN);
        Emulator.press(53);
        Emulator.awaitState(6);
        Emulator.press(LEFT);
        assertEquals(1, Emulator.getInt("selectedCar"));
        assertEquals("gt", Emulator.get(canvas, "carCode"));
        Emulator.press(DOWN);
        Emulator.press(DOWN);
        Emulator.press(SOFT_RIGHT);
        Emulator.awaitState(1);
        assertTrue(Emulator.is("challengeMode"));
        // The gt car's top speed is 220, while a bare Scroller in ScrollerTest stops at 130. The
        // null rival shows that a challenge race is run alone.
        assertEquals(220, ((Scroller) Emulator.get(canvas, "playerCar")).getTopSpeed());
        assertEquals(null, Emulator.get(canvas, "rival"));
        // The race itself is RaceTest's: here it ends as soon as it starts.
        for (int i = 0; i < 400 && !Emulator.is("started"); i++) {
            Thread.sleep(50);
        }
        // raceMillis is read only after raceOver is forced, so the expected time is the one the
        // race stopped at; SOFT_RIGHT then moves on from the finished race.
        Emulator.set(canvas, "raceOver", Boolean.TRUE);
        long time = ((Long) Emulator.get(canvas, "raceMillis")).longValue();
        Emulator.press(SOFT_RIGHT);
        Thread.sleep(500);
        // Best times are indexed from 0, so track one is slot 0, while the upload numbers the
        // track 1 in score[0] and carries the time cut to int in score[1].
        assertEquals(time, InitialDmid.instance.getBestTimes()[0]);
        Object upload = Display.getDisplay(InitialDmid.instance).getCurrent();
        assertTrue(upload instanceof ScoreUploadCanvas);
        int[] score = (int[]) Emulator.get(upload, "scoreData");
        assertEquals(1, score[0]);
        assertEquals((int) time, score[1]);
    }
}
