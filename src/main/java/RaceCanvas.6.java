import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public class RaceCanvas extends Canvas implements Runnable {
    private int screenWidth;
    private int screenHeight;
    private final byte configMode;
    private final byte configFlags;
    private boolean challengeMode;
    private boolean rivalOnTrack;
    private boolean cornering;
    private boolean innerRailHit;
    private boolean outerRailHit;
    private boolean active;
    private boolean paused;
    private boolean sliding;
    private boolean recovering;
    private boolean recoveryStarted;
    private boolean finished;
    private boolean braking;
    private boolean menuAnimating;
    private boolean rivalAhead;
    private boolean introMode;
    private boolean hasRival;
    private boolean idle;
    private boolean waiting;
    private Image[] carFrames;
    private Image[] menuImages;
    private Image[] manImages;
    private Image[] aesImages;
    private Image[] backgroundImages;
    private Image[] aeImages;
    private Image[] gtImages;
    private Image[] fcImages;
    private int loading;
    private int gameState;
    private byte carType;
    private int menuChoice;
    private int menuIndex;
    private int menuOffsetY;
    private int tick;
    private int rightBound;
    private int maxGap;
    private int topLimit;
    private int levelShow;
    private int turnSide;
    private int frameCount;
    private int introX;
    private int lapCount;
    private int rivalDelay;
    private int dropMargin;
    private int rivalSpeed;
    private int gapWidth;
    private int raceTime;
    private int[] startPos;
    private int[] sectionMarks;
    private int[] leftStartTarget;
    private int[] leftPointTarget;
    private int[] leftEdge;
    private int[] rightEdge;
    private int[] frontPoint;
    private int[] bottomStart;
    private int[] leftStart;
    private int[] leftPoint;
    private int[][] progressPoints;
    private int[][] curveMap;
    private int[][] heightMap;
    private int[][] collisionMap;
    private byte rivalTimer;
    private byte option;
    private byte subOption;
    private String playerName;
    private String label;
    private TrackTable trackTable;
    private StageDialogue dialplayer;
    private Vector items;
    private Scroller player;
    private Scroller rival;
    private String carCode;
    private String message;
    private int[] carIndices;
    private int carIndex;
    private String treeSet;
    private int[] bgIndices;

    /**
     * Tests the player against ten rail points per side. The first contact pushes the player back,
     * shifts its offset, decays it, sets one flag and returns. Both flags are cleared first, so at
     * most one is true after a call and it reflects only this frame.
     */
    private void checkRivalCollision() {
        innerRailHit = false;
        outerRailHit = false;
        // Only the first ten rows of each map are read, so collisionMap and heightMap need at
        // least ten rows. updateRival also reads row 9.
        for (int layer = 0; layer < 10; layer++) {
            if (turnSide == 0) {
                if (inRange(collisionMap[layer][0], player.getX(), player.getX() + player.getFrameWidth()) && collisionMap[layer][1] > player.getY() + 10) {
                    player.shiftOffset(-5);
                    player.moveBy(-1, 2);
                    player.decayBy(5);
                    outerRailHit = true;
                    return;
                } else if (inRange(heightMap[layer][1], player.getY(), player.getY() + player.getFrameHeight()) && player.getX() < heightMap[layer][0] && heightMap[layer][1] < frontPoint[1]) {
                    player.shiftOffset(-5);
                    player.moveBy(8, 1);
                    player.decayBy(5);
                    innerRailHit = true;
                    return;
                }
            } else if (turnSide == 1) {
                if (inRange(collisionMap[layer][0], player.getY(), player.getY() + player.getFrameHeight()) && player.getX() + player.getFrameWidth() > collisionMap[layer][0] && collisionMap[layer][1] < bottomStart[1]) {
                    player.shiftOffset(5);
                    player.moveBy(-8, 1);
                    player.decayBy(5);
                    outerRailHit = true;
                    return;
                } else if (inRange(heightMap[layer][0], player.getX(), player.getX() + player.getFrameWidth()) && heightMap[layer][1] > player.getY() + 10) {
                    player.shiftOffset(5);
                    player.moveBy(3, 2);
                    player.decayBy(5);
                    innerRailHit = true;
                    return;
                }
            }
        }
    }
    private void updateRival(int traction) {
        if ((levelShow == 3 || rival.getY() < frontPoint[1] && turnSide == 0 && rival.getY() < bottomStart[1] && turnSide == 1) && rival.getProgress() > rival.getTrackLength() - 70) {
            rival.decayBy(15);
        }

        // rivalSpeed is the number of frames to wait between rival moves. 0 means a move every
        // frame. 6 means one move every 7th frame.
        if (rivalTimer >= rivalSpeed) {
            if (!rivalOnTrack) {
                if (rivalAhead) {
                    rival.increment();
                }
                // rivalDelay counts toward zero while the player has traction. An ahead rival
                // starts at 5 and re-enters after five such moves. A behind rival starts at -5 and
                // needs five moves without traction.
                rivalDelay = traction > 0 ? rivalDelay - 1 : rivalDelay + 1;
                if (rivalAhead && rivalDelay <= 0 || !rivalAhead && rivalDelay >= 0) {
                    if (rivalAhead) {
                        // A rival re-entering ahead is set 3 track units past the player. It is
                        // then placed at a rail end chosen by level and turn side.
                        rival.setTrackLength(player.getTrackLength() + 3);
                        if (levelShow == 0) {
                            rival.setPosition(frontPoint[0], frontPoint[1] + 5);
                            if (turnSide == 0 && !recovering) {
                                rival.setPosition(collisionMap[0][0] + 10, collisionMap[0][1]);
                            }
                            if (turnSide == 1 && !recovering) {
                                rival.setPosition(heightMap[9][0] - rival.getFrameWidth() + 10, heightMap[9][1]);
                            }
                        } else if (levelShow == 1 || levelShow == 2) {
                            if (turnSide == 0) {
                                rival.setPosition(heightMap[9][0] + rival.getFrameWidth() - 10, heightMap[9][1]);
                            }

                            if (turnSide == 1) {
                                rival.setPosition(collisionMap[0][0] - rival.getFrameWidth() + 10, collisionMap[0][1]);
                            }

                        } else if (levelShow == 3) {
                            if (turnSide == 0) {
                                rival.setPosition(curveMap[0][0] + 10, curveMap[0][1] + 10);
                            }

                            if (turnSide == 1) {
                                rival.setPosition(curveMap[0][0] - rival.getFrameHeight() - 10, curveMap[0][1] + 10);
                            }

                        }
                    } else if (levelShow == 1 || levelShow == 2) {
                        if (turnSide == 0) {
                            rival.setPosition(rightEdge[screenHeight - 2], screenHeight - 2);
                        } else if (turnSide == 1) {
                            rival.setPosition(leftEdge[screenHeight - 2], screenHeight - 2);
                        }
                    } else {
                        rival.setPosition(screenWidth / 2, screenHeight - 2);
                    }

                    rivalOnTrack = true;
                }
            } else {
                // step follows traction: +1 moves the rival down the screen, -1 up. dirX and
                // limitY mirror the turn: turnSide 1 uses +1 and frontPoint's row, otherwise -1
                // and bottomStart's row.
                int step = traction > 0 ? 1 : -1;
                int dirX = turnSide == 1 ? 1 : -1;
                int limitY = turnSide == 1 ? frontPoint[1] : bottomStart[1];
                if (levelShow == 0) {
                    if (rival.getY() < limitY && !sliding) {
                        rival.moveBy(10 * dirX, step * 3);
                        rival.shiftOffset(10 * dirX);
                    } else {
                        rival.moveBy(0, step);
                        if (turnSide == 0 && cornering && rival.getY() < screenHeight) {
                            if (rival.getX() + rival.getFrameWidth() < rightEdge[rival.getY()] && rival.getX() + rival.getFrameWidth() < screenWidth) {
                                rival.moveBy(2, 0);
                            }
                        } else if (turnSide == 1 && cornering && rival.getY() < screenHeight && rival.getX() > 0 && rival.getX() > leftEdge[rival.getY()]) {
                            rival.moveBy(-2, 0);
                        }

                        if (rival.getY() < screenHeight && rival.getX() + rival.getFrameWidth() > rightEdge[rival.getY()] && turnSide == 0 && !sliding) {
                            rival.setPosition(rightEdge[rival.getY()] - rival.getFrameWidth(), rival.getY() + step);
                        }

                        // Below the limit the steering offset is pulled 10 toward zero on each
                        // move.
                        if (rival.getOffset() != 0) {
                            if (rival.getOffset() > 0) {
                                rival.shiftOffset(-10);
                            } else if (rival.getOffset() < 0) {
                                rival.shiftOffset(10);
                            }
                        }
                    }
                } else if (levelShow == 1 || levelShow == 2) {
                    if (sliding) {
                        rival.moveBy(0, step);
                        rival.shiftOffset(10 * dirX);
                    } else if (rival.getY() < limitY) {
                        // The sideways step scales with rivalSpeed. With rivalSpeed 5, step 1 and
                        // dirX 1 the rival moves 5 left and 2 down. With rivalSpeed 0 it only
                        // moves vertically.
                        rival.moveBy(-step * rivalSpeed * dirX, step * 2);
                        rival.shiftOffset(10 * dirX);
                    } else if (rival.getY() >= player.getY() || rival.getY() >= limitY) {
                        rival.moveBy(0, step);
                        rival.shiftOffset(10 * dirX);
                    }
                    if (rival.getY() < screenHeight && rival.getX() + rival.getFrameWidth() > rightEdge[rival.getY()] && turnSide == 0 && !sliding) {
                        rival.setPosition(rightEdge[rival.getY()] - rival.getFrameWidth(), rival.getY() + step);
                    }
                } else if (levelShow == 3) {
                    if (turnSide == 0) {
                        rival.moveBy(-5, step);
                    } else if (turnSide == 1) {
                        rival.moveBy(5, step);
                    }
                    if (rival.getOffset() != 0) {
                        if (rival.getOffset() > 0) {
                            rival.shiftOffset(-10);
                        } else if (rival.getOffset() < 0) {
                            rival.shiftOffset(10);
                        }
                    }
                }
            }
            rivalTimer = 0;
        } else {
            ++rivalTimer;
            // On levels 1 and 2, cornering without sliding counts two per frame. With rivalSpeed 6
            // the timer runs 0, 2, 4, 6, so the rival moves every 4th frame.
            if ((levelShow == 1 || levelShow == 2) && cornering && !sliding && rivalOnTrack) {
                ++rivalTimer;
            }
        }
        // After every call the rival is clamped between the road edges for rows below the turn
        // points. The y < screenHeight test keeps the row index inside leftEdge and rightEdge,
        // which are indexed by screen row.
        if (rival.getY() > frontPoint[1] && rival.getY() < screenHeight && rival.getX() <= leftEdge[rival.getY()]) {
            rival.setPosition(leftEdge[rival.getY()], rival.getY());
        }
        if (rival.getY() > bottomStart[1] && rival.getY() < screenHeight && rival.getX() + rival.getFrameWidth() >= rightEdge[rival.getY()]) {
            rival.setPosition(rightEdge[rival.getY()] - rival.getFrameWidth(), rival.getY());
        }
    }
    private int computeRivalSteer(Scroller rival) {
        // While the rival is off track no sprite row is computed; 11 is returned as is.
        if (!rivalOnTrack) return 11;
        rivalSpeed = 0;
        // The parameter shadows the field: track-length changes go to the field through
        // this.rival, every other call to the argument. Each exit check below runs in turn, so a
        // later match overwrites rivalSpeed, rivalDelay and rivalAhead set by an earlier one.
        if (rival.getY() < player.getY() && (rival.getX() + 20 >= screenWidth && turnSide == 1 && !sliding || rival.getX() + 20 < 0 && turnSide == 0 && !sliding)) {
            this.rival.setTrackLength(player.getTrackLength() - 10);
            rival.setValue(player.getCounter());
            rivalSpeed = 8;
            rivalDelay = 5;
            rivalAhead = true;
            rivalOnTrack = false;
        }
        if (rival.getY() <= topLimit && !sliding && recovering && rival.getY() < player.getY()) {
            this.rival.setTrackLength(player.getTrackLength() - 10);
            boolean left = rival.getX() + 10 > gapWidth + maxGap && turnSide == 1;
            boolean right = rival.getX() + 10 < rightBound - gapWidth && turnSide == 0;
            if (left || right) {
                rival.setValue(player.getCounter());
                rivalSpeed = 8;
                rivalDelay = 5;
                rivalAhead = true;
                rivalOnTrack = false;
            }
        }

        if (rival.getY() <= topLimit - 3) {
            this.rival.setTrackLength(player.getTrackLength() - 10);
            rivalSpeed = 6;
            if (sliding) {
                rival.setValue(player.getCounter());
                rivalSpeed = 8;
                rivalDelay = 5;
                rivalAhead = true;
                rivalOnTrack = false;
            }
        }

        if (rival.getY() > screenHeight - dropMargin) {
            this.rival.setTrackLength(player.getTrackLength() + 50);
            rival.setValue(player.getCounter());
            rivalSpeed = 3;
            rivalDelay = -5;
            rivalAhead = false;
            rivalOnTrack = false;
        }

        // Speed tier by distance below topLimit. With topLimit 40, y 45 gives 5, y 52 gives 3, and
        // y 60 gives 0 while on track. This also overrides any 8 set above whenever y is within 13
        // of topLimit.
        if (rival.getY() <= topLimit + 8) {
            rivalSpeed = 5;
        } else if (rival.getY() <= topLimit + 13) {
            rivalSpeed = 3;
        } else if (rivalOnTrack) {
            rivalSpeed = 0;
        }

        int rivalRow = 0;
        boolean isTurned = rival.getY() < bottomStart[1] && cornering;
        // Speed 8 has no case in the switches below, so row 19 is kept whatever the offset.
        if (rivalSpeed == 8) {
            rivalRow = 19;
        }

        // pick the sprite row from the steering offset and the current speed step
        if (inRange(rival.getOffset(), -5, 5)) {
            switch (rivalSpeed) {
                case 0:
                    rivalRow = 0;
                    break;
                case 3:
                    rivalRow = isTurned ? 0 : 6;
                    break;
                case 5:
                    rivalRow = isTurned ? 6 : 9;
                    break;
                case 6:
                    rivalRow = isTurned ? 9 : 11;
                    break;
            }
        } else if (inRange(rival.getOffset(), 5, 15)) {
            switch (rivalSpeed) {
                case 0:
                    rivalRow = 1;
                    break;
                case 3:
                    rivalRow = isTurned ? 1 : 7;
                    break;
                case 5:
                    rivalRow = isTurned ? 7 : 10;
                    break;
                case 6:
                    rivalRow = isTurned ? 10 : 11;
                    break;
            }
        } else if (inRange(rival.getOffset(), 15, 20)) {
            switch (rivalSpeed) {
                case 0:
                    rivalRow = 2;
                    break;
                case 3:
                    rivalRow = isTurned ? 2 : 7;
                    break;
                case 5:
                    rivalRow = isTurned ? 7 : 10;
                    break;
                case 6:
                    rivalRow = isTurned ? 10 : 11;
                    break;
            }
        } else if (inRange(rival.getOffset(), 20, 30)) {
            switch (rivalSpeed) {
                case 0:
                    rivalRow = 3;
                    break;
                case 3:
                    rivalRow = isTurned ? 3 : 7;
                    break;
                case 5:
                    rivalRow = isTurned ? 7 : 10;
                    break;
                case 6:
                    rivalRow = isTurned ? 10 : 11;
                    break;
            }
        } else if (inRange(rival.getOffset(), 30, 40)) {
            switch (rivalSpeed) {
                case 0:
                    rivalRow = 4;
                    break;
                case 3:
                    rivalRow = isTurned ? 4 : 8;
                    break;
                case 5:
                    rivalRow = isTurned ? 8 : 10;
                    break;
                case 6:
                    rivalRow = isTurned ? 10 : 11;
                    break;
            }
        } else if (rival.getOffset() > 40) {
            switch (rivalSpeed) {
                case 0:
                    rivalRow = 5;
                    break;
                case 3:
                    rivalRow = isTurned ? 5 : 8;
                    break;
                case 5:
                    rivalRow = isTurned ? 8 : 10;
                    break;
                case 6:
                    rivalRow = isTurned ? 10 : 11;
                    break;
            }
        } else if (inRange(rival.getOffset(), -15, -5)) {
            switch (rivalSpeed) {
                case 0:
                    rivalRow = -1;
                    break;
                case 3:
                    rivalRow = isTurned ? -1 : -7;
                    break;
                case 5:
                    rivalRow = isTurned ? -7 : -10;
                    break;
                case 6:
                    rivalRow = isTurned ? -10 : 11;
                    break;
            }
        } else if (inRange(rival.getOffset(), -20, -15)) {
            switch (rivalSpeed) {
                case 0:
                    rivalRow = -2;
                    break;
                case 3:
                    rivalRow = isTurned ? -2 : -7;
                    break;
                case 5:
                    rivalRow = isTurned ? -7 : -10;
                    break;
                case 6:
                    rivalRow = isTurned ? -10 : 11;
                    break;
            }
        } else if (inRange(rival.getOffset(), -30, -20)) {
            switch (rivalSpeed) {
                case 0:
                    rivalRow = -3;
                    break;
                case 3:
                    rivalRow = isTurned ? -3 : -7;
                    break;
                case 5:
                    rivalRow = isTurned ? -7 : -10;
                    break;
                case 6:
                    rivalRow = isTurned ? -10 : 11;
                    break;
            }
        } else if (inRange(rival.getOffset(), -40, -30)) {
            switch (rivalSpeed) {
                case 0:
                    rivalRow = -4;
                    break;
                case 3:
                    rivalRow = isTurned ? -4 : -8;
                    break;
                case 5:
                    rivalRow = isTurned ? -8 : -10;
                    break;
                case 6:
                    rivalRow = isTurned ? -10 : 11;
                    break;
            }
        } else if (rival.getOffset() < -40) {
            switch (rivalSpeed) {
                case 0:
                    rivalRow = -5;
                    break;
                case 3:
                    rivalRow = isTurned ? -5 : -8;
                    break;
                case 5:
                    rivalRow = isTurned ? -8 : -10;
                    break;
                case 6:
                    rivalRow = isTurned ? -10 : 11;
                    break;
            }
        }

        return rivalRow;
    }
    /**
     * Marks recovery as started even while paused. Further steps wait until the pause ends.
     */
    private void updateRecovery() {
        recoveryStarted = true;
        if (paused) return;
        // When sliding, the left start and left point move 2 per call in x toward their targets
        // and 1 per call in y. Recovery ends only when all four coordinates have reached or passed
        // their targets. An odd x distance overshoots by 1, which the <= and >= tests accept. A
        // gap of 20 in x takes 10 calls.
        if (sliding) {
            if (turnSide == 0) {
                if (leftStart[0] > leftStartTarget[0]) leftStart[0] -= 2;
                if (leftPoint[0] > leftPointTarget[0]) leftPoint[0] -= 2;
                if (leftStart[1] > leftStartTarget[1]) --leftStart[1];
                if (leftPoint[1] > leftPointTarget[1]) --leftPoint[1];
                boolean left3 = leftStart[0] <= leftStartTarget[0];
                boolean left4 = leftPoint[0] <= leftPointTarget[0];
                boolean right3 = leftStart[1] <= leftStartTarget[1];
                boolean right4 = leftPoint[1] <= leftPointTarget[1];
                if (left3 && left4 && right3 && right4) {
                    recovering = false;
                }
            } else if (turnSide == 1) {
                if (leftStart[0] < leftStartTarget[0]) leftStart[0] += 2;
                if (leftPoint[0] < leftPointTarget[0]) leftPoint[0] += 2;
                if (leftStart[1] > leftStartTarget[1]) --leftStart[1];
                if (leftPoint[1] > leftPointTarget[1]) --leftPoint[1];
                boolean right1 = leftStart[0] >= leftStartTarget[0];
                boolean right2 = leftPoint[0] >= leftPointTarget[0];
                boolean right3 = leftStart[1] <= leftStartTarget[1];
                boolean right4 = leftPoint[1] <= leftPointTarget[1];
                if (right1 && right2 && right3 && right4) {
                    recovering = false;
                }
            }
        } else {
            // Without sliding, the gap widens by 3 per call and is clamped at maxGap. From 0 with
            // maxGap 20 that takes 7 calls, the last step capped from 21 to 20.
            gapWidth += 3;
            if (gapWidth >= maxGap) {
                gapWidth = maxGap;
                recovering = false;
            }
        }
    }
    private void loadMenuImages() {
        // Array position fixes each menu image's index, so the order must match the drawing code.
        this.menuImages = this.loadImages(new String[]{"/main0.png", "/menutile0.png", "/menutile1.png", "/menutile2.png", "/menu0.png", "/menu1.png", "/light.png"});
        Object o = null;
        this.menuIndex = 0;
        this.menuOffsetY = -230;
        this.menuAnimating = false;
    }

    private void resetTick() {
        this.tick = 0;
    }

    private void loadGameResources() {
        this.manImages = this.loadImageSequence("man", 20);
        this.dialplayer = new StageDialogue();
    }

    // loads one step of the race data per call; after the last step the race starts
    private void loadNextAsset() {
        if (this.loading == 0) {
            this.releaseData();
            this.clearResources();
            System.out.println("ReleaseData OK");
        } else if (this.loading == 1) {
            // Array position fixes each frame's index. For example numbig0 to numbig5 are 15 to 20
            // and go is 21, so inserting a name shifts every later index.
            this.carFrames = this.loadImages(new String[]{"/drift0.png", "/drift1.png", "/drift2.png", "/drift3.png", "/drift4.png", "/bump0.png", "/bump1.png", "/bump2.png", "/bump3.png", "/moon.png", "/drift0s.png", "/drift1s.png", "/drift2s.png", "/drift3s.png", "/drift4s.png", "/numbig0.png", "/numbig1.png", "/numbig2.png", "/numbig3.png", "/numbig4.png", "/numbig5.png", "/go.png", "/signsmallleft.png", "/signsmallright.png", "/signbigleft.png", "/signbigright.png", "/signcollide.png", "/meterpace.png", "/meterrotote.png", "/fire0.png", "/fire1.png", "/dust1.png", "/dust2.png", "/dust3.png"});
            Object o = null;
            this.bgIndices = new int[2];
            System.out.println("Load Road Image OK");
        } else if (this.loading == 2) {
            // carType 1, 7 and 8 use tree set A with backgrounds 2 and 0. Types 2 and 3 use C with
            // 0 and 1. Types 4 and 5 use B with 2 and 0. Type 6 uses B with 0 and 1. Any other
            // type leaves bgIndices at 0, 0 and treeSet unchanged.
            if (carType != 1 && carType != 7 && carType != 8) {
                if (carType == 2 || carType == 3) {
                    this.treeSet = "C";
                    this.bgIndices[0] = 0;
                    this.bgIndices[1] = 1;
                } else if (carType == 4 || carType == 5) {
                    this.treeSet = "B";
                    this.bgIndices[0] = 2;
                    this.bgIndices[1] = 0;
                } else if (carType == 6) {
                    this.treeSet = "B";
                    this.bgIndices[0] = 0;
                    this.bgIndices[1] = 1;
                }
            } else {
                this.treeSet = "A";
                this.bgIndices[0] = 2;
                this.bgIndices[1] = 0;
            }

            // With set B and indices 2, 0 this loads /bg2.png, /bg0.png, then /treeB0.png to
            // /treeB4.png.
            this.backgroundImages = this.loadImages(new String[]{"/bg" + this.bgIndices[0] + ".png", "/bg" + this.bgIndices[1] + ".png", "/tree" + this.treeSet + "0.png", "/tree" + this.treeSet + "1.png", "/tree" + this.treeSet + "2.png", "/tree" + this.treeSet + "3.png", "/tree" + this.treeSet + "4.png"});
            Object o = null;
            System.out.println("Load Number Image OK");
        } else if (this.loading == 3) {
            this.resetIntroTick();
            System.out.println("Init Road Road OK");
        } else if (this.loading == 4) {
            // menuChoice 17 forces carType 1 before the layout, names and cars are chosen from it.
            if (this.menuChoice == 17) {
                carType = 1;
            }

            this.trackTable = new TrackTable();
            this.progressPoints = this.trackTable.getTrackLayout(carType);
            this.label = this.trackTable.getTrackName(carType);
            this.playerName = this.challengeMode ? "标准赛" : this.trackTable.getModeName(carType);
            // The table is read only in this step, so the reference is cleared once the layout and
            // names are copied out.
            this.trackTable = null;
            this.hasRival = (this.playerName == "标准赛" || this.playerName == "超车赛") && !this.challengeMode;
            // The two marks split the layout into thirds. 30 points give 10 and 20. Fewer than 3
            // points give 0 for both.
            this.sectionMarks[0] = this.progressPoints.length / 3;
            this.sectionMarks[1] = this.sectionMarks[0] * 2;
        } else if (this.loading == 5) {
            this.initPlayerCar();
            System.out.println("Init Player Car OK");
        } else if (this.loading == 6) {
            if (this.menuChoice == 17) {
                this.hasRival = false;
            }

            if (this.hasRival) {
                this.initRivalCar();
            }

            // Outside challenge mode, carType 2 and 7 start the rival 30 right and 30 up, with
            // progress 100 against the player's 90.
            if (!this.challengeMode && (carType == 2 || carType == 7)) {
                this.rival.moveBy(30, -30);
                this.rival.setProgress(100);
                this.player.setProgress(90);
            }

            System.out.println("Init Rival Car OK");
        } else if (this.loading == 7) {
            this.resetRace();
            System.out.println("Init Enter Line OK");
        } else if (this.loading == 8) {
            this.buildRoadMarks();
            System.out.println("Init Rail Tree OK");
        } else if (this.loading == 9) {
            this.spawnOpponent(this.progressPoints[this.player.getCounter()][1]);
            System.out.println("Init Enter Curve OK");
        }

        // At 10 the counter returns to 0, so the next load begins with the release step.
        ++this.loading;
        if (this.loading == 10) {
            if (this.menuChoice == 17 && !this.challengeMode) {
                this.gameState = 5;
                this.finished = false;
                this.braking = false;
                this.paused = false;
                this.introMode = true;
                this.introX = this.screenWidth - 70;
                this.player.setPosition(screenWidth / 2, screenHeight + 50);
            }

            this.loading = 0;
            this.gameState = 1;
            this.startRace();
            System.out.println("Load Complete");
        }
    }

    private void initPlayerCar() {
        this.aesImages = this.loadImageSequence("aes", 10);
        // Outside challenge mode the player always drives the ae car. In challenge mode carCode
        // must already be ae, gt or fc, or player stays unset.
        if (!this.challengeMode) {
            this.carCode = "ae";
        }

        if (this.carCode == "ae") {
            this.aeImages = this.loadImageSequence("ae", 12);
            this.player = new Scroller(this.aeImages);
        } else if (this.carCode == "gt") {
            this.gtImages = this.loadImageSequence("gt", 12);
            this.player = new Scroller(this.gtImages);
        } else if (this.carCode == "fc") {
            this.fcImages = this.loadImageSequence("fc", 12);
            this.player = new Scroller(this.fcImages);
        }

        this.player.setTrackLength(this.carIndices[this.carIndex]);
        // Horizontal centre of the screen.
        this.startPos[0] = this.screenWidth >> 1;
        // The start row sits 40 plus half the car height plus 5 above the bottom. screenHeight 208
        // with a 30-pixel frame gives 148.
        this.startPos[1] = this.screenHeight - 40 - (this.player.getFrameHeight() >> 1) - 5;
        // The player starts 10 right of centre.
        this.player.setPosition(this.startPos[0] + 10, this.startPos[1]);
        this.player.setValue(-1);
    }

    private void initRivalCar() {
        if (!this.challengeMode) {
            // carType 5 races the ae car, 7 and 8 the fc car, and every other type the gt car. The
            // shared image field is reassigned to the rival's new frames.
            if (carType == 5) {
                this.aeImages = this.loadImageSequence("ae", 12);
                this.rival = new Scroller(this.aeImages);
            } else if (carType != 7 && carType != 8) {
                this.gtImages = this.loadImageSequence("gt", 12);
                this.rival = new Scroller(this.gtImages);
            } else {
                this.fcImages = this.loadImageSequence("fc", 12);
                this.rival = new Scroller(this.fcImages);
            }

            // The rival starts 10 left of centre, leaving a 20-pixel gap to the player, with track
            // length 20 more than the player's.
            this.rival.setPosition(startPos[0] - this.rival.getFrameWidth() - 10, startPos[1]);
            this.rival.setTrackLength(this.player.getTrackLength() + 20);
            this.rivalOnTrack = true;
        } else {
            this.rivalOnTrack = false;
        }

    }
}
