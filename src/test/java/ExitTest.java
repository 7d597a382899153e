/*
 * Steps DOWN until menu item 6 is selected and presses '5', then after half a second checks that
 * the canvas has set exiting and that the MIDlet's raceCanvas field is null.
 */
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ExitTest {
    @Test
    public void theLastMenuItemEndsTheMidlet() throws Exception {
        Emulator.toMainMenu();
        while (Emulator.getInt("menuSelection") != 6) {
            Emulator.press(-2);
        }
        Emulator.press(53);
        Thread.sleep(500);
        assertTrue(Emulator.is("exiting"));
        assertTrue(Emulator.get(InitialDmid.instance, "raceCanvas") == null);
    }
}
