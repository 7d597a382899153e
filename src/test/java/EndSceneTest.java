/*
 * Puts the canvas straight onto the ending page of a won stage 8, then presses '5' until the game
 * leaves the script pages for state 1 with the end scene running. With frames sped up, it waits
 * for endSceneStep 4 and checks that SOFT_RIGHT returns to the menu in state 0 with inEndScene
 * cleared.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class EndSceneTest {
    @Test
    public void afterTheLastStagesEndingTheEndScenePlaysAndSoftRightReturnsToTheMenu() throws Exception {
        RaceCanvas canvas = Emulator.start();
        Emulator.awaitState(3);
        // Stage 8 (tree set A) was just won: its ending (page 16) is on screen.
        synchronized (canvas) {
            // These fields are set under the canvas's own lock. The man images are loaded for tree
            // set A before the page needs them, and state 2 is written last, after the stage,
            // script page and won flag are in place.
            Emulator.set(canvas, "treeSet", "A");
            Emulator.call("loadManImages");
            Emulator.set(canvas, "stageNumber", new Byte((byte) 8));
            Emulator.set(canvas, "scriptNumber", new Integer(16));
            Emulator.set(canvas, "won", Boolean.TRUE);
            Emulator.set(canvas, "state", new Integer(2));
        }
        // Up to 30 presses of '5' page through the ending; the loop stops as soon as state is no
        // longer 2.
        for (int i = 0; i < 30 && Emulator.getInt("state") == 2; i++) {
            Emulator.press(53);
        }
        Emulator.awaitState(1);
        assertTrue(Emulator.is("inEndScene"));
        // A frameDelay of 1 drops the usual frame pacing, as RaceTest also does, so the scene can
        // reach step 4 inside the 600 × 50 ms wait.
        Emulator.set(canvas, "frameDelay", new Byte((byte) 1));
        for (int i = 0; i < 600 && Emulator.getInt("endSceneStep") != 4; i++) {
            Thread.sleep(50);
        }
        assertEquals(4, Emulator.getInt("endSceneStep"));
        Emulator.press(-7);
        Emulator.awaitState(0);
        assertFalse(Emulator.is("inEndScene"));
    }
}
