/*
 * Checks the first-run values, max state 1 and a best time of 3599590 for slot 7. It then saves
 * max state 3 with two new times and zeroes those times in memory. Finally it reloads through the
 * private loadRecords and checks that the saved values come back.
 */
import static org.junit.Assert.assertEquals;

import java.lang.reflect.Method;

import org.junit.Test;

public class RecordsTest {
    @Test
    public void aFirstRunOffersStageOneAndSavedProgressAndTimesAreReadBack() throws Exception {
        Emulator.start();
        InitialDmid midlet = InitialDmid.instance;
        assertEquals(1, midlet.getMaxState());
        // 3599590 ms is 59 min 59.59 s, which the best scores screen in ScreensTest draws as
        // 59:59:59.
        assertEquals(3599590L, midlet.getBestTimes()[7]);
        long[] times = midlet.getBestTimes();
        times[0] = 171100L;
        times[7] = 250000L;
        midlet.saveRecords((byte) 3, times);
        // getBestTimes hands out the MIDlet's own array, as ScreensTest also relies on, so zeroing
        // it proves that the values read back come from the saved records.
        times[0] = 0L;
        times[7] = 0L;
        Method load = InitialDmid.class.getDeclaredMethod("loadRecords", new Class[0]);
        load.setAccessible(true);
        load.invoke(midlet, new Object[0]);
        assertEquals(3, midlet.getMaxState());
        assertEquals(171100L, midlet.getBestTimes()[0]);
        assertEquals(250000L, midlet.getBestTimes()[7]);
    }
}
