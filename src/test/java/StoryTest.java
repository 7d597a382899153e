/*
 * Opens the story from the main menu, sees the first stage's page, and wins its race by ending it
 * as soon as it starts. It then checks that the ending leads to page 3 for stage 2, and that the
 * INITIALD record store's first record now starts with 2.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class StoryTest {
    static final int KEY_5 = 53;

    @Test
    public void wonFirstStageShowsItsEndingThenUnlocksSavesAndOpensStageTwo() throws Exception {
        RaceCanvas canvas = Emulator.toMainMenu();
        // Two presses of '5' from item 0 reach script state 2, whose page draws 第 一 关.
        Emulator.press(KEY_5);
        Emulator.press(KEY_5);
        Emulator.awaitState(2);
        assertTrue(Emulator.screen().indexOf("第 一 关") >= 0);
        Emulator.toFirstStoryRace();
        // The race itself is RaceTest's: here it ends as soon as it starts, within the time limit.
        for (int i = 0; i < 400 && !Emulator.is("started"); i++) {
            Thread.sleep(50);
        }
        Emulator.set(canvas, "raceOver", Boolean.TRUE);
        // After raceOver is forced, won is awaited for up to 5 s before SOFT_RIGHT leaves the race
        // for the script pages.
        for (int i = 0; i < 100 && !Emulator.is("won"); i++) {
            Thread.sleep(50);
        }
        Emulator.press(-7);
        Emulator.awaitState(2);
        // Page 2 follows the win, and up to ten presses of '5' turn it to page 3, which belongs to
        // stage number 2 and draws 第 二 关.
        assertEquals(2, Emulator.getInt("scriptNumber"));
        for (int i = 0; i < 10 && Emulator.getInt("scriptNumber") == 2; i++) {
            Emulator.press(KEY_5);
        }
        assertEquals(3, Emulator.getInt("scriptNumber"));
        assertEquals(2, Emulator.getInt("stageNumber"));
        assertTrue(Emulator.screen().indexOf("第 二 关") >= 0);
        // Passing false does not create the store, so it must already have been written.
        RecordStore store = RecordStore.openRecordStore("INITIALD", false);
        assertEquals(2, store.getRecord(1)[0]);
        store.closeRecordStore();
    }
}
