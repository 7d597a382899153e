/*
 * Drives the first story race with UP held down until raceOver, with frames unpaced, for up to a
 * minute. It checks that the car ended in the last section of trackLayout with finishing and won
 * set and 胜 利 drawn.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RaceTest {
    @Test
    public void storyStageOneDrivenFlatOutRunsEverySectionToTheFinishAndIsWon() throws Exception {
        RaceCanvas canvas = Emulator.toMainMenu();
        Emulator.toFirstStoryRace();
        // The race's frames run without the 50 ms pacing, so it takes seconds.
        Emulator.set(canvas, "frameDelay", new Byte((byte) 1));
        // keyPressed alone, with no release until the loop ends, keeps UP (-1) held through the
        // whole race; Emulator.press would release it after 150 ms.
        canvas.keyPressed(-1);
        for (int i = 0; i < 1200 && !Emulator.is("raceOver"); i++) {
            Thread.sleep(50);
        }
        canvas.keyReleased(-1);
        assertTrue(Emulator.is("raceOver"));
        Scroller car = (Scroller) Emulator.get(canvas, "playerCar");
        int[][] sections = (int[][]) Emulator.get(canvas, "trackLayout");
        // Sections are counted from 0, so the last one is at index length - 1.
        assertEquals(sections.length - 1, car.getSection());
        assertTrue(Emulator.is("finishing"));
        assertTrue(Emulator.is("won"));
        assertTrue(Emulator.screen().indexOf("胜 利") >= 0);
    }
}
