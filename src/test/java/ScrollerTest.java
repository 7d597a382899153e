/*
 * Drives a Scroller built with one blank frame through accelerate, brake, slowBy, tick and the
 * section setters, and checks speed, gear, revs, shift timer, tier and counters. The emulator is
 * started once first, before the frame image is created.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** The car's speed, gear, revs and section counting. */
public class ScrollerTest {
    /**
     * One blank 36×30 image shared by every car the tests build.
     */
    static Image frame;

    @BeforeClass
    public static void startEmulator() throws Exception {
        Emulator.start();
        frame = Image.createImage(36, 30);
    }

    @Test
    public void acceleratingShiftsUpAGearEveryFifthOfTheTopSpeedAndStopsThere() {
        Scroller car = new Scroller(new Image[] {frame});
        // Indexed by speed, gearAt keeps the gear the car had at each speed it reached; its 131
        // slots cover 0 to 130.
        int[] gearAt = new int[131];
        for (int i = 0; i < 200; i++) {
            car.accelerate();
            gearAt[car.getSpeed()] = car.getGear();
        }
        // 200 calls reach 130 and stay there. 24 lies in gear 1, 26 in gear 2 and 104 in gear 5,
        // steps of 26 being a fifth of 130.
        assertEquals(130, car.getSpeed());
        assertEquals(1, gearAt[24]);
        assertEquals(2, gearAt[26]);
        assertEquals(5, gearAt[104]);
        assertEquals(5, car.getGear());
        assertEquals(0, car.getTier());
    }

    @Test
    public void revsNearTheirTopHoldTheSpeedWhileTheyDropInAShift() {
        Scroller car = new Scroller(new Image[] {frame});
        for (int i = 0; i < 26; i++) {
            car.accelerate();
        }
        // revs reach 130 of 140 in gear 1 (speed 52): the next ten calls only drop them.
        assertEquals(10, car.getShiftTimer());
        int speed = car.getSpeed();
        car.accelerate();
        assertEquals(speed, car.getSpeed());
        assertEquals(122, car.getRevs());
    }

    @Test
    public void brakingStopsAtZeroWhileAHitLeavesTheCarRolling() {
        Scroller car = new Scroller(new Image[] {frame});
        // Two brakes from speed 3 stop at 0, not below, with tier -1; slowBy(5) from speed 3
        // leaves speed 1, not 0.
        car.setSpeed(3);
        car.brake();
        car.brake();
        assertEquals(0, car.getSpeed());
        assertEquals(-1, car.getTier());
        car.setSpeed(3);
        car.slowBy(5);
        assertEquals(1, car.getSpeed());
    }

    @Test
    public void sectionIndexAndDistanceInTheSectionAreCountedApart() {
        Scroller car = new Scroller(new Image[] {frame});
        // Going from section -1 to section 0 leaves the distance at 0, and each incrementDistance
        // then adds one, giving 2.
        car.setSection(-1);
        car.setDistance(0);
        car.setSection(car.getSection() + 1);
        car.incrementDistance();
        car.incrementDistance();
        assertEquals(0, car.getSection());
        assertEquals(2, car.getDistance());
    }

    @Test
    public void theCarMovesOnEveryTierPlusOneTicks() {
        Scroller car = new Scroller(new Image[] {frame});
        // At speed 20, 20 ticks give exactly 4 moves, one in five; at speed 120, two ticks in a
        // row both report a move.
        car.setSpeed(20);
        int moves = 0;
        for (int i = 0; i < 20; i++) {
            if (car.tick()) {
                moves++;
            }
        }
        assertEquals(4, moves);
        car.setSpeed(120);
        assertTrue(car.tick());
        assertTrue(car.tick());
    }
}
