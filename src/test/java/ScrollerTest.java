import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** The car's speed (progress), gear (lane), revs (lateral) and section counting. */
public class ScrollerTest {
    static Image frame;

    @BeforeClass
    public static void startEmulator() throws Exception {
        Emulator.start();
        frame = Image.createImage(36, 30);
    }

    @Test
    public void acceleratingShiftsUpAGearEveryFifthOfTheTopSpeedAndStopsThere() {
        Scroller car = new Scroller(new Image[] {frame});
        int[] gearAt = new int[131];
        for (int i = 0; i < 200; i++) {
            car.advance();
            gearAt[car.getProgress()] = car.getLane();
        }
        assertEquals(130, car.getProgress());
        assertEquals(1, gearAt[24]);
        assertEquals(2, gearAt[26]);
        assertEquals(5, gearAt[104]);
        assertEquals(5, car.getLane());
        assertEquals(0, car.getTier());
    }

    @Test
    public void revsNearTheirTopHoldTheSpeedWhileTheyDropInAShift() {
        Scroller car = new Scroller(new Image[] {frame});
        for (int i = 0; i < 26; i++) {
            car.advance();
        }
        // revs reach 130 of 140 in gear 1 (speed 52): the next ten calls only drop them.
        assertEquals(10, car.getTimer());
        int speed = car.getProgress();
        car.advance();
        assertEquals(speed, car.getProgress());
        assertEquals(122, car.getLateral());
    }

    @Test
    public void brakingStopsAtZeroWhileAHitLeavesTheCarRolling() {
        Scroller car = new Scroller(new Image[] {frame});
        car.setProgress(3);
        car.decayProgress();
        car.decayProgress();
        assertEquals(0, car.getProgress());
        assertEquals(-1, car.getTier());
        car.setProgress(3);
        car.decayBy(5);
        assertEquals(1, car.getProgress());
    }

    @Test
    public void sectionIndexAndDistanceInTheSectionAreCountedApart() {
        Scroller car = new Scroller(new Image[] {frame});
        car.setValue(-1);
        car.setCount(0);
        car.setValue(car.getCounter() + 1);
        car.increment();
        car.increment();
        assertEquals(0, car.getCounter());
        assertEquals(2, car.getCount());
    }

    @Test
    public void theCarMovesOnEveryTierPlusOneTicks() {
        Scroller car = new Scroller(new Image[] {frame});
        car.setProgress(20);
        int moves = 0;
        for (int i = 0; i < 20; i++) {
            if (car.tick()) {
                moves++;
            }
        }
        assertEquals(4, moves);
        car.setProgress(120);
        assertTrue(car.tick());
        assertTrue(car.tick());
    }
}
