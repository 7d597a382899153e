/*
 * Pauses the first story race with SOFT_LEFT and restarts it from the pause menu through its
 * confirmation, checking that the race comes back unpaused. It then pauses again and goes four
 * rows down to return to the main menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PauseMenuTest {
    static final int DOWN = -2, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    @Test
    public void restartAsksFirstThenReloadsAndMainMenuLeavesTheRace() throws Exception {
        Emulator.toMainMenu();
        Emulator.toFirstStoryRace();
        Emulator.press(SOFT_LEFT);
        assertTrue(Emulator.is("paused"));
        Emulator.press(DOWN);
        // The first SOFT_RIGHT on this row only shows the 确定重新开始? question, and the second
        // confirms it. The race then reloads into state 1 with paused false.
        Emulator.press(SOFT_RIGHT);
        assertTrue(Emulator.screen().indexOf("确定重新开始?") >= 0);
        Emulator.press(SOFT_RIGHT);
        Emulator.awaitState(1);
        assertFalse(Emulator.is("paused"));
        Emulator.press(SOFT_LEFT);
        for (int i = 0; i < 4; i++) {
            Emulator.press(DOWN);
        }
        Emulator.press(SOFT_RIGHT);
        Emulator.awaitState(0);
        // The game loop lives on: the menu still answers its keys.
        Emulator.press(DOWN);
        assertEquals(1, Emulator.getInt("menuSelection"));
    }
}
