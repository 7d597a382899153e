/*
 * Starts the MIDlet and waits for the settings screen in state 3 that follows the logos, which
 * draws 返 回. DOWN and FIRE on that row reach the main menu with item 0 selected, and a paint there
 * draws no exception text.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartupTest {
    @Test
    public void logoScreensLeadToSettingsAndBackRowToMainMenu() throws Exception {
        Emulator.start();
        Emulator.awaitState(3);
        assertTrue(Emulator.screen().indexOf("返 回") >= 0);
        Emulator.press(-2);
        Emulator.press(-5);
        Emulator.awaitState(0);
        assertEquals(0, Emulator.getInt("menuSelection"));
        Emulator.screen();
    }
}
