import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A Canvas that steps and paints a scrolling race scene. Most geometry is kept as [x, y] int pairs
 * in screen pixels.
 */
public class RaceCanvas extends Canvas implements Runnable  {
    private int screenWidth;
    private int screenHeight;
    private final int backgroundColor;
    private final byte frameRate;
    private final byte colorIndex;
    private boolean finishedFlag;
    private boolean crashed;
    private boolean paused;
    private boolean altMode;
    private boolean inPits;
    private boolean busy;
    private boolean fadeFlag;
    private Image[] sideImages;
    private Image[] spriteImages;
    private int elapsedTime;
    private int steerTicks;
    private int leftLimit;
    private int rightLimit;
    private int carWidth;
    private int difficultyOffset;
    private int phase;
    private int direction;
    private int angle;
    private int frame;
    private int baseY;
    private int baseX;
    private int pitLineY;
    private int animFrame;
    private int animFrame3;
    private int stepCounter;
    private int[] homePosition;
    /**
     * x of the left road edge for each screen row, as used by the pit lines and roadside marks.
     * carAngle holds the right edge.
     */
    private int[] carSpeed;
    private int[] carAngle;
    private int[] enemyScoreA;
    private int[] enemyLaneY;
    private int[] frontPoint;
    private int[] bottomStart;
    private int[] backPoint;
    private int[] backEnd;
    private int[] leftStart;
    private int[] leftPoint;
    private int[] bgColor;
    private int[][] ballPoints;
    /**
     * Each row is an [x, y] point in screen pixels, and the rows of ballPoints are the same.
     */
    private int[][] curveMap;
    private int[][] heightMap;
    private int[][] collisionMap;
    private byte state;
    private byte markDelay;
    private byte availableCount;
    private String[] levelNames;
    private Vector roadMarks;
    private Scroller scroller;
    private Scroller auxObject;
    private String statusText;
    private int distanceOffset;
    private int frameCounter;

    /**
     * Moves the scene one frame for the current direction. Then, when fadeFlag is set, it keeps
     * auxObject beside the road edge.
     */
    private void update()
    {
        // This branch handles direction 0. The direction 1 branch mirrors each step: left and
        // right limits swapped, carSpeed and carAngle exchanged, x steps negated.
        if (direction == 0)
        {
            crashed = false;
            frame += 1;
            scroller.shiftOffset(1);
            scroller.moveBy(2, 0);
            if (curveMap[0][0] < rightLimit)
            {
                curveMap[0][0] += 5;
            }
            else
            {
                curveMap[0][0] = rightLimit;
            }
            if (curveMap[0][1] > difficultyOffset)
            {
                curveMap[0][1] -= 2;
            }
            enemyScoreA[0] = curveMap[0][0];
            enemyScoreA[1] = curveMap[0][1];
            curveMap[1][0] += 8;
            curveMap[1][1] += 4;
            curveMap[2][0] += 8;
            curveMap[2][1] += 4;
            curveMap[3][0] += 8;
            curveMap[3][1] += 5;
            // Pulls point 1 up by 5 whenever it lies further below point 0 than point 2 lies below
            // point 1.
            if ((curveMap[1][1] - curveMap[0][1]) > (curveMap[2][1] - curveMap[1][1]))
            {
                curveMap[1][1] -= 5;
            }
            // carAngle is indexed by y up to and including screenHeight, so it needs screenHeight
            // + 1 entries. Points below the screen skip the clamp.
            if (curveMap[1][1] <= screenHeight)
            {
                if (curveMap[1][0] > carAngle[curveMap[1][1]])
                {
                    curveMap[1][0] = carAngle[curveMap[1][1]];
                }
            }
            if (curveMap[2][1] <= screenHeight)
            {
                if (curveMap[2][0] > carAngle[curveMap[2][1]])
                {
                    curveMap[2][0] = carAngle[curveMap[2][1]];
                }
            }
            // Once point 3 runs off the bottom, its y is taken from the first collisionMap row
            // whose next entry lies right of its x. The loop reads rows 0 to 9, so collisionMap
            // needs at least 10 rows. With no match, y stays off-screen and the search repeats
            // next frame.
            if (curveMap[3][1] > screenHeight)
            {
                for (int idx = 0; idx < 9; idx++)
                {
                    if (collisionMap[(idx + 1)][0] > curveMap[3][0])
                    {
                        curveMap[3][1] = collisionMap[idx][1];
                        break;
                    }
                }
            }
            else if (curveMap[3][0] > carAngle[curveMap[3][1]])
            {
                curveMap[3][0] = carAngle[curveMap[3][1]];
            }
            if (finishedFlag)
            {
                if (ballPoints[0][0] < leftLimit)
                {
                    ballPoints[0][0] += 5;
                }
            }
            else
            {
                if (ballPoints[0][0] < leftLimit)
                {
                    ballPoints[0][0] += 3;
                }
            }
            // animFrame counts from 0 to 3, so points 1 and 2 drop 2 rows only every fourth frame.
            if (animFrame == 3)
            {
                ballPoints[1][1] += 2;
                ballPoints[2][0] -= 2;
                ballPoints[2][1] += 2;
                animFrame = 0;
            }
            else
            {
                animFrame ++;
            }
            if (ballPoints[0][1] > difficultyOffset)
            {
                ballPoints[0][1] -= 5;
            }
            if (ballPoints[2][1] < (screenHeight - 20))
            {
                ballPoints[2][0] -= 1;
                ballPoints[2][1] += 1;
            }
            if (finishedFlag)
            {
                ballPoints[1][0] -= 4;
                ballPoints[2][0] -= 5;
            }
            // Once point 1 is 10 or more to the right of point 2, the flag is set, and nothing
            // here clears it. From then on points 0 to 2 take the faster steps.
            if (ballPoints[1][0] >= (ballPoints[2][0] + 10))
            {
                finishedFlag = true;
            }
            else
            {
                ballPoints[1][0] += 5;
            }
            if (ballPoints[1][0] <= carSpeed[ballPoints[1][1]])
            {
                ballPoints[1][0] = carSpeed[ballPoints[1][1]];
            }
            // A point that has left the screen on the left keeps moving away by 4 per frame. While
            // it is on the screen, nothing here moves it.
            if (ballPoints[3][0] < 0)
            {
                ballPoints[3][0] -= 4;
            }
            if (ballPoints[0][0] >= leftLimit)
            {
                ballPoints[0][0] = leftLimit;
            }
            // The race resets only when all four tracked points rest on their limits in the same
            // frame.
            boolean cornerAtEdge = ballPoints[0][0] == leftLimit;
            boolean curveAtEdge = curveMap[0][0] == rightLimit;
            boolean markerAtEdge = ballPoints[1][0] == carSpeed[ballPoints[1][1]];
            boolean actionAtEdge = curveMap[1][0] == carAngle[curveMap[1][1]];
            if (cornerAtEdge && curveAtEdge && markerAtEdge && actionAtEdge)
            {
                resetRace();
            }
        }
        else if (direction == 1)
        {
            crashed = false;
            frame -= 1;
            scroller.shiftOffset(-1);
            scroller.moveBy(-2, 0);
            if (curveMap[0][0] > leftLimit)
            {
                curveMap[0][0] -= 5;
            }
            else
            {
                curveMap[0][0] = leftLimit;
            }
            if (curveMap[0][1] > difficultyOffset)
            {
                curveMap[0][1] -= 2;
            }
            enemyLaneY[0] = curveMap[0][0];
            enemyLaneY[1] = curveMap[0][1];
            curveMap[1][0] -= 8;
            curveMap[1][1] += 4;
            curveMap[2][0] -= 8;
            curveMap[2][1] += 4;
            curveMap[3][0] -= 8;
            curveMap[3][1] += 5;
            if ((curveMap[1][1] - curveMap[0][1]) > (curveMap[2][1] - curveMap[1][1]))
            {
                curveMap[1][1] -= 5;
            }
            if (curveMap[1][1] <= screenHeight)
            {
                if (curveMap[1][0] < carSpeed[curveMap[1][1]])
                {
                    curveMap[1][0] = carSpeed[curveMap[1][1]];
                }
            }
            if (curveMap[2][1] <= screenHeight)
            {
                if (curveMap[2][0] < carSpeed[curveMap[2][1]])
                {
                    curveMap[2][0] = carSpeed[curveMap[2][1]];
                }
            }
            if (curveMap[3][1] > screenHeight)
            {
                // Mirror of the search above, run on heightMap from the right. It also reads rows
                // 0 to 9.
                for (int jdx = 9; jdx > 0; jdx--)
                {
                    if (heightMap[(jdx - 1)][0] < curveMap[3][0])
                    {
                        curveMap[3][1] = heightMap[jdx][1];
                        break;
                    }
                }
            }
            else if (curveMap[3][0] < carSpeed[curveMap[3][1]])
            {
                curveMap[3][0] = carSpeed[curveMap[3][1]];
            }
            if (finishedFlag)
            {
                if (ballPoints[0][0] > rightLimit)
                {
                    ballPoints[0][0] -= 5;
                }
            }
            else
            {
                if (ballPoints[0][0] > rightLimit)
                {
                    ballPoints[0][0] -= 3;
                }
            }
            if (animFrame == 3)
            {
                ballPoints[1][1] += 2;
                ballPoints[2][0] += 2;
                ballPoints[2][1] += 2;
                animFrame = 0;
            }
            else
            {
                animFrame ++;
            }
            if (ballPoints[0][1] > difficultyOffset)
            {
                ballPoints[0][1] -= 5;
            }
            if (ballPoints[2][1] < (screenHeight - 20))
            {
                ballPoints[2][0] += 1;
                ballPoints[2][1] += 1;
            }
            if (finishedFlag)
            {
                ballPoints[1][0] += 4;
                ballPoints[2][0] += 5;
            }
            if (ballPoints[1][0] <= (ballPoints[2][0] - 10))
            {
                finishedFlag = true;
            }
            else
            {
                ballPoints[1][0] -= 5;
            }
            if (ballPoints[1][0] >= carAngle[ballPoints[1][1]])
            {
                ballPoints[1][0] = carAngle[ballPoints[1][1]];
            }
            if (ballPoints[3][0] > screenWidth)
            {
                ballPoints[3][0] += 4;
            }
            if (ballPoints[0][0] <= rightLimit)
            {
                ballPoints[0][0] = rightLimit;
            }
            boolean cornerAtEdge = ballPoints[0][0] == rightLimit;
            boolean curveAtEdge = curveMap[0][0] == leftLimit;
            boolean markerAtEdge = ballPoints[1][0] == carAngle[ballPoints[1][1]];
            boolean actionAtEdge = curveMap[1][0] == carSpeed[curveMap[1][1]];
            if (cornerAtEdge && curveAtEdge && markerAtEdge && actionAtEdge)
            {
                resetRace();
            }
        }
        if (fadeFlag)
        {
            int edgeX1 = curveMap[0][0];
            int anchorY = curveMap[0][1];
            int edgeX2 = curveMap[1][0];
            int startY = curveMap[1][1];
            int dx = edgeX2 - edgeX1;
            if (dx != 0)
            {
                // This is the same hundredths slope, taken between curveMap points 0 and 1.
                // liveEdgeX below inverts it to give the edge x at rows 3 apart from anchorY; step
                // 0 yields edgeX1.
                int scaledSlope = ((anchorY - startY) * 100) / dx;
                for (int step1 = 0; step1 < 10; step1++)
                {
                    int liveEdgeX = edgeX2 - (((anchorY - startY) + (step1 * 3)) * 100) / scaledSlope;
                    // Only the first sampled row below auxObject is used, and the loop stops there
                    // whether or not the object moved. Each call moves it by at most 4 pixels.
                    if (auxObject.getY() < (anchorY + (step1 * 3)))
                    {
                        if (direction == 0)
                        {
                            if (auxObject.getX() > (liveEdgeX - 10))
                            {
                                auxObject.moveBy(-4, 0);
                            }
                            break;
                        }
                        if (direction == 1 && auxObject.getX() < (liveEdgeX + 10))
                        {
                            auxObject.moveBy(4, 0);
                        }
                        break;
                    }
                }
            }
            // The object may not overlap ballPoints[0][0]. Each clamp also moves it down one row.
            if (direction == 1)
            {
                if (((auxObject.getX() + auxObject.getFrameWidth()) > ballPoints[0][0]))
                {
                    auxObject.setPosition((ballPoints[0][0] - auxObject.getFrameWidth()), (auxObject.getY() + 1));
                }
            }
            else if (direction == 0)
            {
                if (auxObject.getX() < ballPoints[0][0])
                {
                    auxObject.setPosition(ballPoints[0][0], (auxObject.getY() + 1));
                }
            }
        }
    }

    private void steerLeft()
    {
        scroller.moveBy(-1, 0);
        scroller.shiftOffset(-10);
    }

    private void leanIntoCurve()
    {
        if (direction == 0)
        {
            // Until lean reaches -51 or below, each call shifts by 10 and moves the left lane
            // line's points by one pixel. The points move only while the front point is at least
            // 30 above the bottom.
            if (scroller.getLean() > -51)
            {
                scroller.shiftOffset(-10);
                if (frontPoint[1] <= screenHeight - 30)
                {
                    frontPoint[0]++;
                    backPoint[0]++;
                    backPoint[1]++;
                }
            }
            steerTicks++;
            // After 5 ticks, with lean at -45 or above and progress at 100 or more, one extra
            // shift is made. The counter clears only once lean is -50 or lower.
            if (steerTicks >= 5 && scroller.getLean() >= -45 && scroller.getProgress() >= 100)
            {
                scroller.shiftOffset(-10);
                if (scroller.getLean() <= -50)
                {
                    steerTicks = 0;
                }
            }
            if (inRange(scroller.getLean(), -30, -10))
            {
                scroller.moveBy(-1, 0);
                // y returns toward homePosition[1] in steps of 2, so it can pass that row by one.
                if (scroller.getY() < homePosition[1])
                {
                    scroller.moveBy(0, 2);
                }
            }
            if (scroller.getLean() <= -30)
            {
                scroller.moveBy(-2, 0);
                if (scroller.getY() < homePosition[1])
                {
                    scroller.moveBy(0, 2);
                }
            }
            // A lean of 10 to 52, which is against this direction, is pulled back by 10 per call.
            if (inRange(scroller.getLean(), 10, 52))
            {
                scroller.shiftOffset(-10);
            }
        }
        else if (direction == 1)
        {
            if (scroller.getLean() <= 51)
            {
                scroller.shiftOffset(10);
                if (bottomStart[1] <= screenHeight - 30)
                {
                    bottomStart[0]--;
                    backEnd[0]--;
                    backEnd[1]++;
                }
            }
            steerTicks++;
            if (steerTicks >= 5 && scroller.getLean() <= 51 && scroller.getProgress() >= 100)
            {
                scroller.shiftOffset(10);
                if (scroller.getLean() <= 50)
                {
                    steerTicks = 0;
                }
            }
            if (inRange(scroller.getLean(), 10, 30))
            {
                scroller.moveBy(1, 0);
                if (scroller.getY() < homePosition[1])
                {
                    scroller.moveBy(0, 2);
                }
            }
            if (scroller.getLean() >= 30)
            {
                scroller.moveBy(2, 0);
                if (scroller.getY() < homePosition[1])
                {
                    scroller.moveBy(0, 2);
                }
            }
            if (inRange(scroller.getLean(), -52, -10))
            {
                scroller.shiftOffset(10);
            }
        }
    }

    private void swerveLeft()
    {
        scroller.shiftOffset(-10);
        scroller.moveBy(-2, 0);
    }

    private void steerRight()
    {
        scroller.moveBy(1, 0);
        scroller.shiftOffset(10);
    }

    private void leanOutOfCurve()
    {
        if (direction == 0)
        {
            // In direction 0 the shift always happens. y returns toward homePosition[1] only while
            // lean is 60 or less.
            scroller.shiftOffset(10);
            if (scroller.getLean() <= 60)
            {
                if (inRange(scroller.getLean(), 10, 30) && scroller.getY() < homePosition[1])
                {
                    scroller.moveBy(0, 2);
                }
                if (scroller.getLean() >= 30 && scroller.getY() < homePosition[1])
                {
                    scroller.moveBy(0, 2);
                }
            }
        }
        else if (direction == 1)
        {
            // This branch repeats the direction 1 branch of leanIntoCurve step for step.
            if (scroller.getLean() <= 51)
            {
                scroller.shiftOffset(10);
                if (bottomStart[1] <= screenHeight - 30)
                {
                    bottomStart[0]--;
                    backEnd[0]--;
                    backEnd[1]++;
                }
            }
            steerTicks++;
            if (steerTicks >= 5 && scroller.getLean() <= 51 && scroller.getProgress() >= 100)
            {
                scroller.shiftOffset(10);
                if (scroller.getLean() <= 50)
                {
                    steerTicks = 0;
                }
            }
            if (inRange(scroller.getLean(), 10, 30))
            {
                scroller.moveBy(1, 0);
                if (scroller.getY() < homePosition[1])
                {
                    scroller.moveBy(0, 2);
                }
            }
            if (scroller.getLean() >= 30)
            {
                scroller.moveBy(2, 0);
                if (scroller.getY() < homePosition[1])
                {
                    scroller.moveBy(0, 2);
                }
            }
            if (inRange(scroller.getLean(), -52, -10))
            {
                scroller.shiftOffset(10);
            }
        }
    }

    private void swerveRight()
    {
        scroller.shiftOffset(10);
        scroller.moveBy(1, 0);
    }

    // Sky above the horizon, ground below it.
    private void paintBackground(Graphics g)
    {
        // When availableCount is 2 or more, no background is painted.
        if (availableCount >= 2)
        {
            return;
        }
        g.setColor(bgColor[0], bgColor[1], bgColor[2]);
        g.fillRect(0, -20, screenWidth, difficultyOffset);
        g.setColor(3682869);
        // Subtracting the current translation makes the ground end at screenHeight in device
        // coordinates.
        g.fillRect(0, difficultyOffset, screenWidth, (screenHeight - difficultyOffset) - g.getTranslateY());
    }

    private void paintLanes(Graphics g)
    {
        if ((phase == 3) && !altMode)
        {
            return;
        }
        if (inPits)
        {
            g.setColor(180, 180, 180);
            // Three rows are drawn, at pitLineY and the two rows above it, each inset 6 pixels
            // from both edges. pitLineY must be at least 2 and inside the edge tables.
            g.drawLine((carSpeed[pitLineY] + 6), pitLineY, (carAngle[pitLineY] - 6), pitLineY);
            g.drawLine((carSpeed[pitLineY - 2] + 6), pitLineY - 2, (carAngle[pitLineY - 2] - 6), pitLineY - 2);
            g.setColor(150, 150, 150);
            g.drawLine((carSpeed[pitLineY - 1] + 6), pitLineY - 1, (carAngle[pitLineY - 1] - 6), pitLineY - 1);
        }
        g.setColor(0xffffff);
        int leftLeadX = frontPoint[0];
        int leftLeadY = frontPoint[1];
        // Each lane line is drawn twice, one pixel apart, to make it two pixels wide.
        g.drawLine(backPoint[0], backPoint[1], leftLeadX, leftLeadY);
        g.drawLine(backPoint[0] + 1, backPoint[1], leftLeadX, leftLeadY);
        int rightLeadX = bottomStart[0];
        int rightLeadY = bottomStart[1];
        g.drawLine(backEnd[0], backEnd[1], rightLeadX, rightLeadY);
        g.drawLine(backEnd[0] - 1, backEnd[1], rightLeadX, rightLeadY);
    }

    /**
     * Four stacked lines, 5 to 8 pixels above the segment, form its shade.
     */
    private void drawShadowLine(Graphics g, int[] topPoint, int[] bottomPoint)
    {
        g.setColor(99, 94, 82);
        g.drawLine(topPoint[0], topPoint[1] - 5, bottomPoint[0], bottomPoint[1] - 5);
        g.setColor(41, 41, 41);
        g.drawLine(topPoint[0], topPoint[1] - 6, bottomPoint[0], bottomPoint[1] - 6);
        g.setColor(99, 94, 82);
        g.drawLine(topPoint[0], topPoint[1] - 7, bottomPoint[0], bottomPoint[1] - 7);
        g.setColor(162, 162, 162);
        g.drawLine(topPoint[0], topPoint[1] - 8, bottomPoint[0], bottomPoint[1] - 8);
    }

    private void paintTrails(Graphics g)
    {
        if ((phase == 3))
        {
            return;
        }
        int leftPointX = 0;
        int leftPointY = baseY;
        int rightPointX = screenWidth;
        int rightPointY = baseX;
        // In phases 1 and 2 the trails start at the back points. In other phases they start at the
        // screen sides, at rows baseY and baseX.
        if (((phase == 1) || (phase == 2)) && !altMode)
        {
            leftPointX = backPoint[0];
            leftPointY = backPoint[1];
            rightPointX = backEnd[0];
            rightPointY = backEnd[1];
        }
        g.setColor(162, 162, 162);
        g.drawLine(leftPointX, leftPointY - 7, frontPoint[0], frontPoint[1] - 7);
        g.drawLine(rightPointX, rightPointY - 7, bottomStart[0], bottomStart[1] - 7);
        g.setColor(99, 94, 82);
        g.drawLine(leftPointX, leftPointY - 6, frontPoint[0], frontPoint[1] - 6);
        g.drawLine(leftPointX, leftPointY - 5, frontPoint[0], frontPoint[1] - 5);
        g.drawLine(rightPointX, rightPointY - 6, bottomStart[0], bottomStart[1] - 6);
        g.drawLine(rightPointX, rightPointY - 5, bottomStart[0], bottomStart[1] - 5);
        g.setColor(41, 41, 41);
        g.drawLine(leftPointX, leftPointY - 3, frontPoint[0], frontPoint[1] - 3);
        g.drawLine(rightPointX, rightPointY - 3, bottomStart[0], bottomStart[1] - 3);
    }

    // Scrolls the roadside marks down, draws them beside both road edges and
    // periodically adds a new one at the horizon.
    private void paintObstacles(Graphics g)
    {
        for (int idx = 0; idx < roadMarks.size(); idx++)
        {
            int[] entry = ((int[])roadMarks.elementAt(idx));
            // Marks move 3 rows only on frames where state equals the tier, so a higher tier
            // scrolls them less often.
            if ((state == scroller.getTier()) && !paused)
            {
                entry[0] += 3;
            }
            entry[1] = rankForTime(entry[0]);
            // entry[0] indexes carSpeed and carAngle, so marks at or past screenHeight are dropped
            // before any lookup.
            if (entry[0] >= screenHeight)
            {
                roadMarks.removeElementAt(idx);
            }
            else
            {
                int markHalfWidth = 0;
                if (entry[0] > frontPoint[1])
                {
                    // The left image is pushed left so that its right end sits 13 pixels left of
                    // frontPoint[0].
                    int markX = carSpeed[entry[0]] - 13;
                    if ((markX + sideImages[entry[1]].getWidth()) > frontPoint[0])
                    {
                        markX = (frontPoint[0] - sideImages[entry[1]].getWidth()) - 13;
                    }
                    g.drawImage(sideImages[entry[1]], markX, entry[0], Graphics.BOTTOM | Graphics.LEFT);
                    drawMarker(g, carSpeed[entry[0]], entry[0]);
                }
                if (entry[0] > bottomStart[1])
                {
                    // Mirror: the right image's left end is kept 13 pixels right of
                    // bottomStart[0].
                    int markX = carAngle[entry[0]] + 13;
                    if ((markX - sideImages[entry[1]].getWidth()) < bottomStart[0])
                    {
                        markX = bottomStart[0] + sideImages[entry[1]].getWidth() + 13;
                    }
                    g.drawImage(sideImages[entry[1]], markX, entry[0], Graphics.BOTTOM | Graphics.RIGHT);
                    drawMarker(g, carAngle[entry[0]], entry[0]);
                }
            }
        }
        // state counts frames up to the tier and then resets, and every fourth reset adds a mark
        // at the horizon. With tier 2 there is one reset per 3 frames and one new mark per 12. A
        // tier of -1 stops both.
        if ((scroller.getTier() != -1) && !paused)
        {
            if (state >= scroller.getTier())
            {
                if (markDelay >= 3)
                {
                    addRoadMark(roadMarks, difficultyOffset, 8);
                    markDelay = 0;
                }
                else
                {
                    markDelay++;
                }
                state = 0;
            }
            else
            {
                state ++;
            }
        }
    }

    private void paintBridge(Graphics g)
    {
        if (!altMode)
        {
            return;
        }
        if ((scroller.getTier() != -1) && !paused)
        {
            if (state >= scroller.getTier())
            {
                // animFrame3 runs from 1 to 5 and then wraps to 1. It is the image offset passed
                // to both side painters.
                if (animFrame3 >= 5)
                {
                    animFrame3 = 1;
                }
                else
                {
                    animFrame3 ++;
                }
            }
        }
        g.setColor(3682869);
        g.fillRect(leftStart[0] - 5, leftStart[1], 15, 10);
        // The side painted last overlaps the other, and the order flips with direction.
        if (direction == 0)
        {
            paintLeftSide(g, animFrame3);
            drawShadowLine(g, leftPoint, bottomStart);
            g.setColor(0xffffff);
            g.drawLine(leftPoint[0], leftPoint[1], bottomStart[0], bottomStart[1]);
            g.drawLine(leftPoint[0] - 1, leftPoint[1], bottomStart[0] - 1, bottomStart[1]);
            g.drawLine(leftStart[0], leftStart[1], frontPoint[0], frontPoint[1]);
            g.drawLine(leftStart[0] + 1, leftStart[1], frontPoint[0] + 1, frontPoint[1]);
            drawShadowLine(g, leftStart, frontPoint);
            paintRightSide(g, animFrame3);
        }
        else if (direction == 1)
        {
            paintRightSide(g, animFrame3);
            drawShadowLine(g, leftStart, frontPoint);
            g.setColor(0xffffff);
            g.drawLine(leftStart[0], leftStart[1], frontPoint[0], frontPoint[1]);
            g.drawLine(leftStart[0] + 1, leftStart[1], frontPoint[0] + 1, frontPoint[1]);
            g.drawLine(leftPoint[0], leftPoint[1], bottomStart[0], bottomStart[1]);
            g.drawLine(leftPoint[0] - 1, leftPoint[1], bottomStart[0] - 1, bottomStart[1]);
            drawShadowLine(g, leftPoint, bottomStart);
            paintLeftSide(g, animFrame3);
        }
    }

    // Walks the edge line two rows at a time, keeping the other car inside it
    // and drawing a roadside image every few steps.
    private void paintRightSide(Graphics g, int teamA)
    {
        int startX = leftStart[0];
        int startY = leftStart[1];
        int endX = frontPoint[0];
        int endY = frontPoint[1];
        int counterA = 0;
        if ((endX - startX) == 0)
        {
            return;
        }
        // Slope of the edge line in hundredths, so each x offset is level * 100 / rise1. For
        // example, 60 rows over 30 columns gives 200, and level 10 then lies 5 columns from the
        // start. A vertical line or a flat slope returns before any division by zero.
        int rise1 = ((endY - startY) * 100) / (endX - startX);
        if (rise1 == 0)
        {
            return;
        }
        int curveBias = 0;
        if ((direction == 1) && leftPoint[1] >= difficultyOffset && phase != 3)
        {
            // The product is shifted right by 8, which divides it by 256. For example, a product
            // of 2560 gives a bias of 10 pixels.
            curveBias = (cotDeg(angle) * (frontPoint[1] - leftStart[1])) >> 8;
            // These writes go to the fields, so the moved points also hold for paintLeftSide and
            // for later frames. leftPoint always stays carWidth to the right of leftStart.
            leftStart[0] = frontPoint[0] + curveBias;
            leftPoint[0] = leftStart[0] + carWidth;
            startX = leftPoint[0];
        }
        int dCounter = 0;
        for (int level = 0; level <= (endY - startY); level += 2)
        {
            int xRun = (level * 100) / rise1;
            // While auxObject lies in this two-row band and left of the edge minus 5, it is moved
            // right onto that line.
            if (fadeFlag && inRange(auxObject.getY(), level + startY, level + startY + 2) &&
                (auxObject.getX() < ((startX + xRun) - 5)))
            {
                auxObject.moveBy((startX + xRun) - 5 - auxObject.getX(), 0);
            }
            handleSteer(2, startX + xRun, startY + level);
            counterA++;
            // counterA starts at 0 and is raised before this test, so teamA picks the first step
            // that gets an image, and every third step after it gets one too. With teamA 2 the
            // images fall on steps 2, 5 and 8, which are levels 2, 8 and 14. Because animFrame3
            // cycles from 1 to 5, the images shift along the edge from frame to frame.
            if (teamA == counterA)
            {
                int xRun1 = (level * 100) / rise1;
                g.drawImage(sideImages[rankForTime(startY + level)], (startX + xRun1) - 5, startY + level, Graphics.BOTTOM | Graphics.RIGHT);
                // Only every other image gets a marker. When curveBias has bent the line, the
                // marker is raised 3 pixels.
                if ((dCounter % 2) == 0)
                {
                    if (curveBias != 0)
                    {
                        drawMarker(g, startX + xRun1, startY + level - 3);
                    }
                    else
                    {
                        drawMarker(g, startX + xRun1, startY + level);
                    }
                }
                dCounter++;
                teamA = teamA + 3;
            }
        }
    }

    private void paintLeftSide(Graphics g, int teamA)
    {
        int startX = leftPoint[0];
        int startY = leftPoint[1];
        int endX = bottomStart[0];
        int endY = bottomStart[1];
        int counterA = 0;
        if ((endX - startX) == 0)
        {
            return;
        }
        int rise1 = ((endY - startY) * 100) / (endX - startX);
        if (rise1 == 0)
        {
            return;
        }
        int curveBias = 0;
        // This is the same bend as in paintRightSide, but for direction 0, with angle offset by 50
        // and the bias subtracted.
        if ((direction == 0) && leftStart[1] >= difficultyOffset && phase != 3)
        {
            curveBias = (cotDeg(angle + 50) * (bottomStart[1] - leftPoint[1])) >> 8;
            leftStart[0] = frontPoint[0] - curveBias;
            leftPoint[0] = leftStart[0] + carWidth;
            startX = leftStart[0];
        }
        int dCounter = 0;
        for (int level = 0; level <= (endY - startY); level += 2)
        {
            int xRun = (level * 100) / rise1;
            // Mirror: the object's right end is pushed back to the edge plus 5. Its progress
            // decays by 10 per push while it is above 50.
            if (fadeFlag && inRange(auxObject.getY(), level + startY, level + startY + 2) &&
                ((auxObject.getX() + auxObject.getFrameWidth()) > ((startX + xRun) + 5)))
            {
                auxObject.moveBy(-((auxObject.getX() + auxObject.getFrameWidth()) - ((startX + xRun) + 5)), 0);
                if (auxObject.getProgress() > 50)
                {
                    auxObject.decayBy(10);
                }
            }
            handleSteer(4, startX + xRun, startY + level);
            counterA++;
            if (teamA == counterA)
            {
                int xRun1 = (level * 100) / rise1;
                g.drawImage(sideImages[rankForTime(startY + level)], (startX + xRun1) + 5, startY + level, Graphics.BOTTOM | Graphics.LEFT);
                if ((dCounter % 2) == 0)
                {
                    if (curveBias != 0)
                    {
                        drawMarker(g, startX + xRun1, startY + level - 3);
                    }
                    else
                    {
                        drawMarker(g, startX + xRun1, startY + level);
                    }
                }
                dCounter++;
                teamA = teamA + 3;
            }
        }
    }

}
