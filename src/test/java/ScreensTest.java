/*
 * Each test starts at the main menu, steps DOWN to an item and opens it with '5'. It checks the
 * screen's drawn texts or canvas fields and leaves with the back row or SOFT_RIGHT until state 0
 * returns. Items 2, 3, 4 and 5 open states 3, 4, 7 and 9.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** Settings, help, about and best scores, each opened from the main menu and left again. */
public class ScreensTest {
    /**
     * KEY_5 is 53, the character code of '5'; the others are negative device codes for the arrows,
     * fire and right soft key.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, FIRE = -5, SOFT_RIGHT = -7, KEY_5 = 53;

    @Before
    public void toMainMenu() throws Exception {
        Emulator.toMainMenu();
    }

    /**
     * Presses DOWN until the wanted item is selected, then opens it and waits for the state that
     * item leads to.
     */
    static void open(int item, int state) throws Exception {
        while (Emulator.getInt("menuSelection") != item) {
            Emulator.press(DOWN);
        }
        Emulator.press(KEY_5);
        Emulator.awaitState(state);
    }

    @Test
    public void settingsTurnTheSoundOnAndTheBackRowReturnsToTheMenu() throws Exception {
        open(2, 3);
        // The sound row first shows 关; after LEFT, soundEnabled is true and the row shows 开.
        assertTrue(Emulator.screen().indexOf("关") >= 0);
        // The settings keep the row they were left on: the back row, after the logo screens.
        Emulator.press(UP);
        Emulator.press(LEFT);
        assertTrue(Emulator.is("soundEnabled"));
        assertTrue(Emulator.screen().indexOf("开") >= 0);
        // DOWN goes back to the back row, where FIRE returns to the menu, and sound stays enabled
        // after leaving.
        Emulator.press(DOWN);
        Emulator.press(FIRE);
        Emulator.awaitState(0);
        assertTrue(Emulator.is("soundEnabled"));
    }

    @Test
    public void helpPagesScrollOnlyWhereTextLiesBeyondAndTheLastEntryReturns() throws Exception {
        open(3, 4);
        // SOFT_RIGHT opens help entry 4. After one paint, atScrollTop is false and atScrollBottom
        // true. UP then brings scrollOffset to 0 and DOWN takes it to -5.
        Emulator.press(SOFT_RIGHT);
        assertEquals(4, Emulator.getInt("helpSelection"));
        Emulator.screen();
        assertFalse(Emulator.is("atScrollTop"));
        assertTrue(Emulator.is("atScrollBottom"));
        Emulator.press(UP);
        assertEquals(0, Emulator.getInt("scrollOffset"));
        Emulator.press(DOWN);
        assertEquals(-5, Emulator.getInt("scrollOffset"));
        // SOFT_RIGHT goes back to the list, three DOWN presses reach the returning entry, and
        // SOFT_RIGHT takes it.
        Emulator.press(SOFT_RIGHT);
        for (int i = 0; i < 3; i++) {
            Emulator.press(DOWN);
        }
        Emulator.press(SOFT_RIGHT);
        Emulator.awaitState(0);
    }

    @Test
    public void aboutShowsTheVersionAndReturns() throws Exception {
        open(4, 7);
        assertTrue(Emulator.screen().indexOf("ver 1.0.9") >= 0);
        Emulator.press(SOFT_RIGHT);
        Emulator.awaitState(0);
    }

    @Test
    public void bestScoresListTheEightTracksWithTheirTimes() throws Exception {
        // Slot 1 gets 171100 ms, which is 2 min 51.10 s and is drawn as 02:51:10. Each name and
        // its time are drawn as two strings, which is why ":|" sits between them.
        InitialDmid.instance.getBestTimes()[1] = 171100L;
        open(5, 9);
        String screen = Emulator.screen();
        assertTrue(screen.indexOf(TrackTable.trackNames[7] + ":|59:59:59") >= 0);
        assertTrue(screen.indexOf(TrackTable.trackNames[1] + ":|02:51:10") >= 0);
        Emulator.press(SOFT_RIGHT);
        Emulator.awaitState(0);
    }
}
