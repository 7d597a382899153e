import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class RaceCanvas extends Canvas implements Runnable {

    /**
     * This method ticks animation state every unpaused frame while progress > 0. Sparks are drawn
     * even when paused.
     */
    private void drawPlayerCar(Graphics g) {
        if (playerCar.getProgress() > 0 && !paused) {
            // animTimer counts 0..5, so progress decays by 1 every sixth frame.
            if (animTimer >= 5) {
                playerCar.decayBy(1);
                animTimer = 0;
            } else {
                animTimer++;
            }
            carFrame++;
            if (carFrame > 4) {
                carFrame = 0;
            }
            // Beyond ±45 offset at progress 100 or more, the car is nudged 1 px back toward the
            // centre. The mirrored wheel frames 10..14 are drawn at the right edge and frames 0..4
            // at the left.
            if ((playerCar.getOffset() <= -45) && (playerCar.getProgress() >= 100)) {
                playerCar.moveBy(1, 0);
                g.drawImage(carFrames[(carFrame + 10)], playerCar.getX() + playerCar.getFrameWidth(), playerCar.getY() + playerCar.getFrameHeight(), 40);
            } else if ((playerCar.getOffset() >= 45) && (playerCar.getProgress() >= 100)) {
                playerCar.moveBy(-1, 0);
                g.drawImage(carFrames[carFrame], playerCar.getX(), playerCar.getY() + playerCar.getFrameHeight(), 36);
            }
        }

        drawSparks(g, playerCar);
    }

    private void updateRival(Graphics g) {
        // Nothing is updated or drawn while paused or once the countdown is done.
        if (paused || countdownDone) {
            return;
        } else {
            if (started) {
                // The lap bands are tested in order, so a counter matching several ranges uses the
                // first one. Each band lets the rival pull ahead by a different margin before it
                // is slowed.
                if (inRange(playerCar.getCounter(), 0, carLap[0])) {
                    if ((rival.getProgress() > (playerCar.getProgress() + 8)) && (playerCar.getProgress() > 70)) {
                        rival.decayBy(5);
                    } else {
                        rival.advance();
                    }
                } else if (inRange(playerCar.getCounter(), carLap[0], carLap[1])) {
                    if ((rival.getProgress() > (playerCar.getProgress() + 10)) && (playerCar.getProgress() > 70)) {
                        rival.decayBy(15);
                    } else {
                        rival.advance();
                    }
                } else if (inRange(playerCar.getCounter(), carLap[0], progressPoints.length)) {
                    if ((rival.getProgress() > (playerCar.getProgress() + 4)) && (playerCar.getProgress() > 80)) {
                        rival.decayBy(8);
                    } else {
                        rival.advance();
                    }
                }
                // This check runs in addition to the band logic above, so the rival can be slowed
                // or advanced twice in the same frame.
                if (!altMode && !isBehind) {
                    if ((rival.getProgress() > (playerCar.getProgress() + 6)) && (playerCar.getProgress() > 60)) {
                        rival.decayBy(5);
                    } else {
                        rival.advance();
                    }
                }
                // A positive speedDelta means the player is faster than the rival.
                speedDelta = playerCar.getProgress() - rival.getProgress();
                updateRival(speedDelta);
            }
            int rivalladerect = computeRivalSteer(rival);

            if (altMode) {
                if (rivalladerect >= 0) {
                    g.drawImage(rival.imageAt(rivalladerect), rival.getX(), rival.getY(), 20);
                } else {
                    // negative steering draws the mirrored frame
                    g.drawRegion(rival.imageAt(-rivalladerect), 0, 0, rival.getFrameWidth(),
                            rival.getFrameHeight(), Sprite.TRANS_MIRROR, rival.getX(), rival.getY(), 20);
                }
            }
        }

    }

    private void drawRival(Graphics g) {
        if (!altMode) {
            return;
        }
        paintWings(g, rival);
        if ((rival.getOffset() <= -45) && (rival.getProgress() >= 100)) {
            rival.moveBy(1, 0);
            g.drawImage(carFrames[(carFrame + 10)], rival.getX() + rival.getFrameWidth(), rival.getY() + rival.getFrameHeight(), 40);
        } else if ((rival.getOffset() >= 45) && (rival.getProgress() >= 100)) {
            rival.moveBy(-1, 0);
            g.drawImage(carFrames[carFrame], rival.getX(), rival.getY() + rival.getFrameHeight(), 36);
        }

        drawSparks(g, rival);
    }

    /**
     * Sparks are drawn only when the offset is within -10..10 and progress is above 5. The left
     * spark is anchored BOTTOM|LEFT (36) at the sprite's left edge, and the right spark
     * BOTTOM|RIGHT (40) at its right edge.
     */
    private void drawSparks(Graphics g, Scroller s) {
        if (inRange(s.getOffset(), -10, 10)) {
            if (s.getProgress() > 5) {
                // Random.nextInt() can be negative, so "% 4" yields -3..3. Only 0, 1 and 3 pick a
                // frame; 2 and the negative results draw nothing, so each side shows a spark in
                // about half the calls.
                int spark = random.nextInt() % 4;
                if (spark == 0) {
                    g.drawImage(carFrames[31], s.getX(), s.getY() + s.getFrameHeight(), 36);
                } else if (spark == 1) {
                    g.drawImage(carFrames[32], s.getX(), s.getY() + s.getFrameHeight(), 36);
                } else if (spark == 3) {
                    g.drawImage(carFrames[33], s.getX(), s.getY() + s.getFrameHeight(), 36);
                }
                int spark2 = random.nextInt() % 4;
                if (spark2 == 0) {
                    g.drawImage(carFrames[31], s.getX() + s.getFrameWidth(), s.getY() + s.getFrameHeight(), 40);
                } else if (spark2 == 1) {
                    g.drawImage(carFrames[32], s.getX() + s.getFrameWidth(), s.getY() + s.getFrameHeight(), 40);
                } else if (spark2 == 3) {
                    g.drawImage(carFrames[33], s.getX() + s.getFrameWidth(), s.getY() + s.getFrameHeight(), 40);
                }
            }
        }
    }

    /**
     * This draws a 2 px wide post 7 px tall, ending at y, with a 3 px cap above it.
     */
    private void drawMarker(Graphics g, int x, int y) {
        g.setColor(0xAEAEA8);
        g.fillRect(x, y - 7, 2, 7);
        g.setColor(0xDBCF0A);
        g.fillRect(x, y - 10, 2, 3);
    }

    private void drawHud(Graphics g) {
        int indx9;
        // The uiImages[0] icon is anchored BOTTOM|RIGHT when paused and BOTTOM|LEFT otherwise. It
        // is placed 20 px below the bottom edge, offsetting the translated origin.
        if (!countdownDone) {
            if (paused) {
                g.drawImage(uiImages[0], screenWidth - 3, (screenHeight - 3) + 20, 40);
            } else {
                g.drawImage(uiImages[0], 3, (screenHeight - 3) + 20, 36);
            }
        }
        if (countdownDone || paused) {
            return;
        } else {
            drawGauge(g, carFrames[27], (screenWidth / 2) - 45, screenHeight - 2, 24, playerCar.getProgress());
            drawGauge(g, carFrames[28], (screenWidth / 2) + 45, screenHeight - 2, 24, playerCar.getLateral());
            g.setColor(0xFFFFFF);
            g.drawImage(carFrames[15 + playerCar.getLane()], (screenWidth / 2), (screenHeight - 20) - g.getTranslateY(), 33);
            drawColoredText(g, String.valueOf(playerCar.getProgress()) + "KPH", (screenWidth / 2), screenHeight - g.getTranslateY(), 33, 0xFFFFFF);

            drawProgressBar(g, progressPoints, playerCar, 5 - bandIndex);
            if (challengeMode) {
                drawColoredText(g, "挑战赛", screenWidth - 2, 53, 24, 0xF8A800);
            } else {
                drawColoredText(g, playerName, screenWidth - 2, 53, 24, 0xF8A800);
            }
            drawColoredText(g, label, screenWidth - 2, 33, 24, 0xF8A800);
            drawColoredText(g, "时间:", 2, 33, 20, 0xFFFFFF);
            drawPulsingText(g, splitTime(distance2), 38, 33, 20);

            // The flag image stays for 6 HUD frames, then ready clears itself.
            if (ready) {
                if (courseHidden) {
                    if (direction == 0) {
                        indx9 = 22;
                    } else {
                        indx9 = 23;
                    }
                } else if (direction == 0) {
                    indx9 = 24;
                } else {
                    indx9 = 25;
                }
                flagTimer++;
                if (flagTimer >= 6) {
                    flagTimer = 0;
                    ready = false;
                }

                g.drawImage(carFrames[indx9], (screenWidth / 2), difficultyOffset - 25, 33);
            }
            if (playerName == "限时赛") {
                drawColoredText(g, "限时: ", 2, 53, 20, 0xFFFFFF);
                drawPulsingText(g, splitTime(600000L), 38, 53, 20);
            } else if (playerName == "限速赛") {
                drawColoredText(g, "限速: ", 2, 53, 20, 0xFFFFFF);
                drawColoredText(g, String.valueOf(100) + " KPH", 38, 53, 20, 0xFFFFFF);
                // While over the limit, the warning counts down 50 ms per frame from 3100, so the
                // first shown value is 3. Dropping to 100 or below resets it.
                if (playerCar.getProgress() > 100) {
                    g.setColor(0xE92727);
                    drawPulsingText(g, "超速！！  " + String.valueOf(overspeedMillis / 1000), (screenWidth / 2), difficultyOffset + 15, 17);
                    overspeedMillis -= 50;
                } else {
                    overspeedMillis = 3100;
                }
            } else if (playerName == "挑战赛") {

            } else if (!altMode) {
                if (isBehind) {
                    drawColoredText(g, "落后距离: " + String.valueOf(Math.abs(distanceGap)), 2, 55, 20, 0xD02222);

                } else {
                    drawColoredText(g, "领先距离: " + String.valueOf(Math.abs(distanceGap)), 2, 55, 20, 0x225CD0);
                }
            }

            // Once the countdown passes below 0 the race is marked started, and the countdown
            // graphic is no longer drawn.
            if (countdownValue <= -1) {
                started = true;
                return;
            }

            // The countdown steps once every 21 frames. countdownHeld freezes it without resetting
            // the frame counter.
            if ((flashTimer2 >= 20) && !countdownHeld) {
                countdownValue--;
                flashTimer2 = 0;
            } else {
                flashTimer2++;
            }

            int a, b;
            a = screenWidth / 2;
            b = difficultyOffset - 30;
            // Positive values use frames 16 and up (15 + value); 0 shows frame 21.
            if (countdownValue > 0) {
                g.drawImage(carFrames[15 + countdownValue], a, b, 33);
            } else {
                g.drawImage(carFrames[21], a, b, 33);

            }
            return;

        }
    }

    private void drawCourse(Graphics g) {
        int[] point1 = {0, 0};

        int k;
        int[] point2 = {0, 0};

        // The course overlay appears only in phase 3 while the course is not hidden.
        if (phase != 3 || courseHidden) {
            return;
        } else {
            // The player sprite creeps down 1 px per frame until it reaches carScore[1].
            if (playerCar.getY() < carScore[1]) {
                playerCar.moveBy(0, 1);
            }

            g.setColor(0xFFFFFF);
            g.drawLine(ballPoints[0][0], ballPoints[0][1], ballPoints[1][0], ballPoints[1][1]);
            g.drawLine(ballPoints[1][0], ballPoints[1][1], ballPoints[2][0], ballPoints[2][1]);
            g.drawLine(ballPoints[2][0], ballPoints[2][1], ballPoints[3][0], ballPoints[3][1]);

            // decorations at interpolated points between consecutive corners
            for (k = 0; k < 3; k++) {

                point1[0] = ballPoints[k][0];
                point1[1] = ballPoints[k][1];
                point2[0] = ballPoints[k + 1][0];
                point2[1] = ballPoints[k + 1][1];
                int half1 = (point1[0] + point2[0]) / 2;
                int half2 = (point1[1] + point2[1]) / 2;
                // Anchor BOTTOM|RIGHT (0x20|0x08) for direction 0 and BOTTOM|LEFT (0x20|0x04) for
                // direction 1. Any other direction draws no decoration here.
                if (direction == 0) {
                    int j9 = rankForTime(half2);
                    g.drawImage(backgroundImages[j9], half1, half2, 0x20 | 0x08);
                    drawMarker(g, half1, half2);
                } else if (direction == 1) {
                    int j8 = rankForTime(half2);
                    g.drawImage(backgroundImages[j8], half1, half2, 0x20 | 0x04);
                    drawMarker(g, half1, half2);
                }
                for (int i3 = 2; i3 < 4; i3++) {
                    // (p1 + i*p2)/(i+1) is the point i/(i+1) of the way from p1 to p2. With p1 =
                    // (0,0), p2 = (30,60) and i = 2 it gives (20,40); the swapped form below gives
                    // (10,20).
                    int j2 = (point1[0] + i3 * point2[0]) / (i3 + 1);
                    int k2 = (point1[1] + i3 * point2[1]) / (i3 + 1);
                    if (direction == 0) {
                        int j9 = rankForTime(k2);
                        g.drawImage(backgroundImages[j9], j2, k2, 0x20 | 0x08);
                        drawMarker(g, j2, k2);
                    } else if (direction == 1) {
                        int j8 = rankForTime(k2);
                        g.drawImage(backgroundImages[j8], j2, k2, 0x20 | 0x04);
                        drawMarker(g, j2, k2);
                    }

                    j2 = (point2[0] + i3 * point1[0]) / (i3 + 1);
                    k2 = (point2[1] + i3 * point1[1]) / (i3 + 1);
                    if (direction == 0) {
                        int j9 = rankForTime(k2);
                        g.drawImage(backgroundImages[j9], j2, k2, 0x20 | 0x08);
                        drawMarker(g, j2, k2);
                    } else if (direction == 1) {
                        int j8 = rankForTime(k2);
                        g.drawImage(backgroundImages[j8], j2, k2, 0x20 | 0x04);
                        drawMarker(g, j2, k2);
                    }

                    drawShadowLine(g, point1, point2);

                }
                point1[0] = curveMap[k][0];
                point1[1] = curveMap[k][1];
                point2[0] = curveMap[k + 1][0];
                point2[1] = curveMap[k + 1][1];
                int a, b;
                a = (point1[0] + 1 * point2[0]) / 2;
                b = (point1[1] + 1 * point2[1]) / 2;
                int j9 = rankForTime(b);
                g.drawImage(backgroundImages[j9], a, b - 8, 0x20 | 0x04);
                drawMarker(g, a, b);
                a = (point1[0] + 2 * point2[0]) / 3;
                b = (point1[1] + 2 * point2[1]) / 3;
                int j8 = rankForTime(b);
                g.drawImage(backgroundImages[j8], a, b - 8, 0x20 | 0x04);
                drawMarker(g, a, b);
                a = (point2[0] + 2 * point1[0]) / 3;
                b = (point2[1] + 2 * point1[1]) / 3;
                int i10 = rankForTime(b);
                g.drawImage(backgroundImages[i10], a, b - 8, 0x20 | 0x04);
                drawMarker(g, a, b);

                a = (point1[0] + 3 * point2[0]) / 4;
                b = (point1[1] + 3 * point2[1]) / 4;
                int h10 = rankForTime(b);
                g.drawImage(backgroundImages[h10], a, b - 8, 0x20 | 0x04);
                a = (point2[0] + 3 * point1[0]) / 4;
                b = (point2[1] + 3 * point1[1]) / 4;
                h10 = rankForTime(b);
                g.drawImage(backgroundImages[h10], a, b - 8, 0x20 | 0x04);

            }

            for (k = 0; k < 3; k++) {
                point1[0] = curveMap[k][0];
                point1[1] = curveMap[k][1];
                point2[0] = curveMap[k + 1][0];
                point2[1] = curveMap[k + 1][1];
                int a, b;
                a = (point1[0] + 1 * point2[0]) / 2;
                b = (point1[1] + 1 * point2[1]) / 2;
                g.setColor(31, 31, 31);
                g.fillRect(a, b - 3, 4, 6);
                drawMarker(g, a, b);
                drawShadowLine(g, point1, point2);

            }
            g.setColor(0xFFFFFF);
            for (int st = 0; st < 2; st++) {

                g.drawLine(curveMap[0][0], curveMap[0][1], curveMap[1][0], curveMap[1][1]);
                g.drawLine(curveMap[1][0], curveMap[1][1], curveMap[2][0], curveMap[2][1]);
                g.drawLine(curveMap[2][0], curveMap[2][1], curveMap[3][0], curveMap[3][1]);
            }


        }
    }


    /**
     * This requires a + 1 < collisionMap.length. In phase 0 the target x comes from carAngle and
     * is clamped to screenWidth. In phases 1 and 2 it is compared against the current bottomStart
     * x.
     */
    private void advanceCheckpoint(int a) {
        if (phase == 0) {
            if (collisionMap[a + 1][0] > carAngle[collisionMap[a + 1][1]]) {
                bottomStart[1] = collisionMap[a + 1][1];
                bottomStart[0] = carAngle[bottomStart[1]];
                if (bottomStart[0] >= screenWidth) {
                    bottomStart[0] = screenWidth;
                }
                drawPending = false;
            }
        } else if (phase == 1 || phase == 2) {
            if (collisionMap[a + 1][0] > bottomStart[0]) {
                bottomStart[1] = collisionMap[a + 1][1];
                bottomStart[0] = carAngle[bottomStart[1]];
                drawPending = false;
            }
        }
    }

    /**
     * This requires i >= 1. In phases 1 and 2 only the index changes; bottomStart[0] keeps its old
     * x.
     */
    private void retreatCheckpoint(int i) {
        if (phase == 0) {
            if (collisionMap[i - 1][0] < carAngle[collisionMap[i - 1][1]]) {
                bottomStart[1] = collisionMap[i - 1][1];
                bottomStart[0] = carAngle[bottomStart[1]];
                drawPending = false;
            }
        } else if (phase == 1 || phase == 2) {
            if (collisionMap[i - 1][0] < bottomStart[0]) {
                bottomStart[1] = collisionMap[i - 1][1];
                drawPending = false;
            }
        }
    }

    /**
     * This requires i + 1 < heightMap.length. It mirrors advanceCheckpoint for frontPoint.
     */
    private void advanceTrackPoint(int i) {
        if (phase == 0) {
            if (heightMap[i + 1][0] > carSpeed[heightMap[i + 1][1]]) {
                frontPoint[1] = heightMap[i + 1][1];
                frontPoint[0] = carSpeed[frontPoint[1]];
                drawPendingAlt = false;
            }
        } else if (phase == 1 || phase == 2) {
            if (heightMap[i + 1][0] > frontPoint[0]) {
                frontPoint[1] = heightMap[i + 1][1];
                drawPendingAlt = false;
            }
        }
    }

    /**
     * This requires j >= 1. In phase 0 the point moves back only when the previous entry is not
     * beyond its carSpeed x, and the x is clamped at 0.
     */
    private void retreatTrackPoint(int j) {
        if (phase == 0) {
            if (heightMap[j - 1][0] > carSpeed[heightMap[j - 1][1]]) {
            } else {
                frontPoint[1] = heightMap[j - 1][1];
                frontPoint[0] = carSpeed[frontPoint[1]];
                if (frontPoint[0] <= 0) {
                    frontPoint[0] = 0;
                }
                drawPendingAlt = false;
            }
        } else if (phase == 1 || phase == 2) {
            if (heightMap[j - 1][0] < frontPoint[0]) {
                frontPoint[1] = heightMap[j - 1][1];
                frontPoint[0] = carSpeed[frontPoint[1]];
                drawPendingAlt = false;
            }
        }
    }

    /**
     * Each of the three fields is drawn as two digits at fixed 7 px spacing, so {5,3,9} shows as
     * 05:03:09. A value above 99 puts a two-digit number in the tens slot.
     */
    private void drawTime(Graphics g, int time[], int x, int y, int ds) {
        g.drawString(String.valueOf(time[0] / 10), x, y, ds);
        g.drawString(String.valueOf(time[0] % 10), x + 7, y, ds);
        g.drawString(":", x + 15, y, ds);
        g.drawString(String.valueOf(time[1] / 10), x + 18, y, ds);
        g.drawString(String.valueOf(time[1] % 10), x + 25, y, ds);
        g.drawString(":", x + 33, y, ds);
        g.drawString(String.valueOf(time[2] / 10), x + 36, y, ds);
        g.drawString(String.valueOf(time[2] % 10), x + 43, y, ds);
    }

    private void drawProgressBar(Graphics g, int[][] route, Scroller target, int rowOffset) {
        int i2 = screenWidth - 4;
        g.setColor(0xCF, 0xCF, 0xCF);
        g.drawRect(2, rowOffset, i2, 6);
        g.setColor(0x75E2AD);
        // Multiplying before dividing keeps integer precision. For example, width 176 gives i2 =
        // 172, and counter 50 of 100 route points gives 86 px.
        int j2 = (target.getCounter() * i2) / route.length;
        // In the pits the bar is forced to 2 px less than the outline's full width.
        if (inPits) {
            j2 = i2 - 2;
        }
        g.fillRect(4, rowOffset + 2, j2, 2);
    }

    /**
     * Negative and positive item codes use different x offsets. Codes not listed draw nothing.
     */
    private void drawBonusIcons(Graphics g, int x, int y, int item, int offset) {
        switch (item) {
            case -5:
                g.drawImage(aesImages[5], x + 2, y + offset + 6, 20);
                break;

            case -4:
                g.drawImage(aesImages[3], x, y + offset + 4, 20);
                break;

            case -3:
                g.drawImage(aesImages[1], x + 2, y + offset + 5, 20);
                break;

            case 2:
                g.drawImage(aesImages[6], x + 38, y + offset + 10, 20);
                break;

            case 3:
                g.drawImage(aesImages[0], x + 44, y + 5 + offset, 20);
                g.drawImage(aesImages[7], x + 40, y + 10 + offset, 20);
                break;

            case 4:
                g.drawImage(aesImages[2], x + 48, y + offset + 5, 20);
                g.drawImage(aesImages[8], x + 43, y + offset + 8, 20);
                break;

            case 5:
                g.drawImage(aesImages[4], x + 56, y + offset + 5, 20);
                g.drawImage(aesImages[9], x + 45, y + offset + 11, 20);
                break;
        }
    }

    /**
     * Each sprite is split into thirds of its frame height. For a height of 20, the third is 6, so
     * "3 * third" is 18, two pixels short of the bottom edge. The method returns true on any
     * horizontal overlap, even if neither vertical test matches.
     */
    private boolean checkCollision(Graphics g, Scroller e, Scroller f) {
        int thirdE = e.getFrameHeight() / 3;
        int thirdF = f.getFrameHeight() / 3;
        collisionFlag = false;
        boolean overlapAC = inRange(e.getX(), f.getX(), f.getX() + f.getFrameWidth());
        boolean overlapBC = inRange(e.getX() + e.getFrameWidth(), f.getX(), f.getX() + f.getFrameWidth());
        // Test e's one-third line and its "3 * third" line against f's band from one third down to
        // 3 * third. The upper match is checked first and wins.
        boolean boEC = inRange(e.getY() + thirdE, f.getY() + thirdF, f.getY() + 3 * thirdF);
        boolean boDC = inRange(e.getY() + 3 * thirdE, f.getY() + thirdF, f.getY() + 3 * thirdF);
        if (!overlapAC && !overlapBC) {
            return false;
        } else if (boEC) {
            collisionFlag = true;
            g.drawImage(carFrames[7], e.getX(), e.getY() - 3, 20);
            // The rival is pushed 3 px up. The player is pushed 3 px right if e's left edge
            // overlapped, otherwise left, plus 1 px down.
            rival.moveBy(0, -3);
            if (overlapAC) {
                playerCar.moveBy(3, 1);
            } else {
                playerCar.moveBy(-3, 1);
            }
        } else if (boDC) {
            collisionFlag = true;
            g.drawImage(carFrames[7], f.getX(), f.getY() - 3, 20);
            // The rival is pushed 3 px down and the player 3 px sideways, with no vertical move.
            rival.moveBy(0, 3);
            if (overlapAC) {
                playerCar.moveBy(3, 0);
            } else {
                playerCar.moveBy(-3, 0);
            }
        }
        return true;
    }

    private void drawIntroScreen(Graphics g) {
        // Resources are released only on the first frame after needsInit is set.
        if (needsInit) {
            releaseResources();
            clearSprites();
            needsInit = false;
        }
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.drawImage(menuImages[0], 0, 0, 20);
        // This is the slide-in sequence. State 0 moves right 12 px per frame until the third
        // line's left edge (offset - 40) passes the centred x (screenWidth - 163) / 2; for width
        // 176 that x is 6. States 1 and 2 slide back, pinning one line at a time, and state 3
        // holds.
        if (introState == 0) {
            introOffset += 12;
            g.drawImage(menuImages[1], introOffset, 20, 20);
            g.drawImage(menuImages[2], introOffset - 20, 33, 20);
            g.drawImage(menuImages[3], introOffset - 40, 46, 20);
        }
        if (introState == 1) {
            introOffset -= 12;
            g.drawImage(menuImages[1], introOffset, 20, 20);
            g.drawImage(menuImages[2], introOffset - 20, 33, 20);
            g.drawImage(menuImages[3], ((screenWidth - 163) / 2), 46, 20);
        }
        if (introState == 2) {
            introOffset -= 12;
            g.drawImage(menuImages[1], introOffset, 20, 20);
            g.drawImage(menuImages[2], ((screenWidth - 163) / 2), 33, 20);
            g.drawImage(menuImages[3], ((screenWidth - 163) / 2), 46, 20);
        }
        if (introState == 3) {
            g.drawImage(menuImages[1], screenWidth - 163, 20, 20);
            g.drawImage(menuImages[2], ((screenWidth - 163) / 2), 33, 20);
            g.drawImage(menuImages[3], ((screenWidth - 163) / 2), 46, 20);
            // The hint blinks on a cycle of about 30 frames, visible in its first part.
            if (inRange(flashTimer, 0, 15)) {
                g.drawImage(menuImages[6], 72, 79, 20);
            }
            if (flashTimer >= 30) {
                flashTimer = 0;
            }

            flashTimer++;
            g.drawImage(menuImages[5], 40, 173, 20);
            g.setColor(0xFFFFFF);
            if (confirmPending) {
                // A carType of 0 shows the back label instead of a level number.
                if (carType == 0) {
                    g.drawString("返回", 87, 176, 17);
                } else {
                    g.drawString("第 " + Integer.toString(carType) + " 关", 87, 176, 17);
                }
            } else {
                g.drawString(levelNames[levelIndex], 87, 176, 17);
            }
            g.drawImage(menuImages[4], 0, 180, 20);
            g.drawImage(menuImages[4], screenWidth, 180, 24);
            g.drawImage(uiImages[0], screenWidth - 3, screenHeight - 3, 40);
            if (confirmPending) {
                g.drawImage(uiImages[1], 3, screenHeight - 3, 36);
            }

        }
        // Transitions are checked after drawing, so each new state takes effect on the next frame.
        if (((introOffset - 40) > ((screenWidth - 163) / 2)) && (introState == 0)) {
            introState = 1;
        } else if (((introOffset - 20) < ((screenWidth - 163) / 2)) && (introState == 1)) {
            introState = 2;
        } else if ((introOffset < ((screenWidth - 163) / 2)) && (introState == 2)) {
            introState = 3;
        }
    }

    private int screenWidth;
    private int screenHeight;

    private int introState;

    private long distance2;

    private long overspeedMillis;

    private int speedDelta;

    private int carFrame;

    private int countdownValue;
    private int introOffset;

    private int difficultyOffset;
    private boolean countdownDone;
    private boolean ready;
    private boolean paused;
    private boolean drawPending;
    private boolean drawPendingAlt;
    private boolean collisionFlag;
    private boolean countdownHeld;

    private boolean confirmPending;

    private boolean challengeMode;

    private int[][] curveMap;
    private int[][] heightMap;
    private int[][] collisionMap;

    private int[] carScore;

    private int[][] progressPoints;

    private boolean inPits;

    private boolean altMode;
    private boolean isBehind;
    private int startDelay;
    private boolean needsInit;
    private boolean started;
    private byte carType;
    private int carSpeed[];
    private int bottomStart[];

    private int carLap[];

    private int frontPoint[];
    private int ballPoints[][];
    private int[] carAngle;

    private byte animTimer;
    private boolean blocked, inputLatch;
    private byte flashTimer2, flashTimer;
    private byte flagTimer;
    private int phase;

    private int distanceGap;
    private int levelIndex;
    private final byte colorIndex;

    private String playerName, label;
    private String[] levelNames;

    private Image[] uiImages;
    private Image[] menuImages;
    private Image[] carFrames;
    private Image[] aesImages;
    private Image[] backgroundImages;

    private Scroller playerCar, rival;
    private String statusText;

    private int direction;

    private int bandIndex;
    private int elapsedTime;

    private boolean courseHidden;

    private Random random;


}
