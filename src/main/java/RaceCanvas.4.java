import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class RaceCanvas extends Canvas implements Runnable {
  private int score;

  private Vector items;

  private int screenWidth;
  private int screenHeight;
  private final int hudOffset;
  private final byte fadeSpeed;
  private final byte colorIndex;

  private int gameState;
  private boolean challengeMode;
  private boolean endSent;
  private boolean crashed;
  private boolean raceReady;
  private boolean drawPending;
  private boolean drawPendingAlt;
  private boolean flappingLeft;
  private boolean flappingRight;
  private boolean paused;
  private boolean altMode;

  private boolean clipEnabled;
  private boolean ready;
  private boolean busy;
  private boolean blocked;
  private boolean fadeFlag;

  private boolean fading;

  private boolean countdownHeld;
  private int countdown;
  private long[] bestTimes;
  private byte carType;
  private int[] carScore;
  private int[] anchorPoint;

  private Image[] carFrames;
  private Image[] uiImages;
  private Image[] backgroundImages;
  private Image background;

  private int difficultyOffset;
  private int[] frontPoint;
  private int[] bottomStart;
  private int[] endPoint;
  private int distance;
  private int[] enemyLaneY;
  private int direction;
  private int animFrame2;
  private int baseStep;
  private int[] enemyScoreA;
  private int[] enemyRowA;

  private Scroller playerCar;
  private Scroller rival;

  private int iconX;

  private String statusText;
  private long overspeedMillis;

  private int frame;

  private int leftLimit;
  private int rightLimit;

  private int bandIndex;

  private int counter;

  private int[] bgColor;

  private int[][] heightMap;
  private byte state;
  private byte frameTicks;
  private byte effectTimer;
  private int[][] collisionMap;
  private int bonusPoints;
  private byte challengeStep;
  private String label;

  /**
   * Draws one quarter-arc bend from a to b: a white edge, then three darker arcs shifted by 6, 5,
   * 4 and 3 px that form a shaded rim. For direction 0 the box is centred on a's x and sweeps from
   * the top (a) clockwise to the right side (b). For a=(40,100) and b=(60,130) that gives cx=20,
   * cy=100, cw=40 and ch=60, so the centre is (40,130). For direction 1 the box starts at b's x
   * and sweeps from the top (a) to the left side (b). When clipEnabled is set, no clip is applied
   * and bonusPoints grows by 2 per call instead.
   */
  private void drawCurve(
      Graphics g, int[] a, int[] b, int x, int w) {
    if (this.direction == 0) {
      if (this.clipEnabled) {
        this.bonusPoints += 2;
      } else {
        g.setClip(x, 0, w, this.screenHeight);
      }
      int cx = a[0] - (b[0] - a[0]);
      int cy = a[1];
      int cw = (b[0] - a[0]) * 2;
      int ch = (b[1] - a[1]) * 2;
      g.setColor(0xffffff);
      g.drawArc(cx, cy, cw, ch, 90, -90);
      g.setColor(162, 162, 162);
      g.drawArc(cx + 6, cy - 6, cw, ch + 6, 90, -90);
      g.setColor(99, 94, 82);
      g.drawArc(cx + 5, cy - 5, cw, ch + 5, 90, -90);
      g.setColor(41, 41, 41);
      g.drawArc(cx + 4, cy - 4, cw, ch + 4, 90, -90);
      g.drawArc(cx + 3, cy - 3, cw, ch + 3, 90, -90);
    }
    if (this.direction == 1) {
      if (this.clipEnabled) {
        this.bonusPoints += 2;
      } else {
        g.setClip(x, 0, w, this.screenHeight);
      }
      int cx = b[0];
      int cy = a[1];
      int cw = (a[0] - b[0]) * 2;
      int ch = (b[1] - a[1]) * 2;
      g.setColor(0xffffff);
      g.drawArc(cx, cy, cw, ch, 90, 90);
      g.setColor(162, 162, 162);
      g.drawArc(cx - 6, cy - 6, cw, ch + 6, 90, 90);
      g.setColor(99, 94, 82);
      g.drawArc(cx - 5, cy - 5, cw, ch + 5, 90, 90);
      g.setColor(41, 41, 41);
      g.drawArc(cx - 4, cy - 4, cw, ch + 4, 90, 90);
      g.drawArc(cx - 3, cy - 3, cw, ch + 3, 90, 90);
    }
    // Always restores a full-width clip reaching 20 px below the screen, so BOTTOM-anchored
    // drawing after a bend is not cut off by the segment clip.
    g.setClip(0, 0, this.screenWidth, this.screenHeight + 20);
  }

  /**
   * Paints nothing in state 3. The track, trails and cars are drawn only when crashed is set and
   * altMode is not; otherwise only obstacles. The cars are painted either before or after the
   * second track strip, depending on how far the rival is above the near end. This puts the rival
   * in front of or behind the track it overlaps.
   */
  private void paintPlayfield(Graphics g) {
    if (this.gameState == 3) {
      return;
    }
    if (this.crashed && !this.altMode) {
      int horizontalDist = 0;
      int verticalDist = 0;
      horizontalDist = Math.abs(this.endPoint[0] - this.enemyScoreA[0]);
      verticalDist = Math.abs(this.endPoint[1] - this.enemyScoreA[1]);
      this.buildSkidMarks(horizontalDist, verticalDist, 'r');
      horizontalDist = Math.abs(this.enemyRowA[0] - this.enemyLaneY[0]);
      verticalDist = Math.abs(this.enemyRowA[1] - this.enemyLaneY[1]);
      this.buildSkidMarks(horizontalDist, verticalDist, 'l');
      // Both flags are raised here so each loop below runs at least its first advance step. Each
      // loop stops as soon as its flag is found cleared.
      this.drawPending = true;
      this.drawPendingAlt = true;
      if (this.direction == 0) {
        this.paintLeftTrail(g);
        if (this.clipEnabled) {
          // The clip is a strip bonusPoints wide that ends at rightLimit. This path makes two
          // drawCurve calls, which add 4 px per paint under clipEnabled, so the strip widens
          // leftward each frame.
          g.setClip(this.rightLimit - this.bonusPoints, 0,
              this.bonusPoints, this.screenHeight + 20);
        }
        for (int i = 0; i < 9; i++) {
          // keep the rival on top of the track segment it overlaps
          if (this.fadeFlag) {
            // Worked example for the snap below: point y=80, rival y=60 and height 20 give a
            // centre of 70, which is less than 80. It moves by 80-60-10-5=5, leaving the centre 5
            // px above the point.
            if (this.collisionMap[i][1] < this.bottomStart[1]
                && this.gameState != 3) {
              if (this.rival.getY() < this.bottomStart[1]) {
                if (this.inRange(this.collisionMap[i][0], this.rival.getX(),
                    this.rival.getX() + this.rival.getFrameWidth())) {
                  if (this.rival.getY() + this.rival.getFrameHeight() / 2 < this.collisionMap[i][1]) {
                    this.rival.moveBy(0,
                        (this.collisionMap[i][1] - this.rival.getY() - this.rival.getFrameHeight() / 2) - 5);
                  }
                }
              }
            }
          }
          if (!this.drawPending) {
            break;
          }
          this.advanceCheckpoint(i);
          if (i % 2 == 0) {
            this.drawMarker(g, this.collisionMap[i][0],
                this.collisionMap[i][1]);
          }
        }
        this.drawCurve(g, this.enemyScoreA, this.endPoint, 0,
            this.bottomStart[0]);
        // With fadeFlag on, the cars are drawn here only if the rival is more than 20 px above
        // frontPoint; the other case is handled after the near strip. With fadeFlag off they are
        // always drawn here, exactly once.
        if (this.fadeFlag) {
          if (this.rival.getY() + 20 < this.frontPoint[1]) {
            this.paintPlayers(g);
          }
        } else {
          this.paintPlayers(g);
        }
        if (this.clipEnabled) {
          g.setClip(this.rightLimit - this.bonusPoints, 0,
              this.bonusPoints, this.screenHeight + 20);
        }
        // The loop either advances every point (continue) or draws a single white line with its
        // shadow to the previous point. That point's x then becomes the clip width for the next
        // bend.
        int width = this.frontPoint[0];
        for (int i = 0; i < 9; i++) {
          if (this.drawPendingAlt) {
            this.advanceTrackPoint(i);
            continue;
          }
          g.setColor(0xffffff);
          g.drawLine(this.frontPoint[0], this.frontPoint[1],
              this.heightMap[i - 1][0], this.heightMap[i - 1][1]);
          this.drawShadowLine(g, this.frontPoint, this.heightMap[i - 1]);
          width = this.heightMap[i - 1][0];
          break;
        }
        this.drawCurve(g, this.enemyLaneY, this.enemyRowA, 0, width);
        if (this.fadeFlag) {
          if (this.rival.getY() + 20 >= this.frontPoint[1]) {
            this.paintPlayers(g);
          }
        }
        this.paintObstacles(g);
      }
      if (this.direction == 1) {
        this.paintRightTrail(g);
        if (this.clipEnabled) {
          // Mirror of the direction 0 strip: it starts at leftLimit and grows rightward.
          g.setClip(this.leftLimit, 0, this.bonusPoints,
              this.screenHeight + 20);
        }
        for (int i = 9; i > 0; i--) {
          // keep the rival on top of the track segment it overlaps
          if (this.fadeFlag) {
            if (this.heightMap[i][1] < this.frontPoint[1]
                && this.rival.getY() < this.frontPoint[1]) {
              if (this.gameState != 3) {
                if (this.inRange(this.heightMap[i][0], this.rival.getX(),
                    this.rival.getX() + this.rival.getFrameWidth())) {
                  if (this.rival.getY() + this.rival.getFrameHeight() / 2 < this.heightMap[i][1]) {
                    this.rival.moveBy(0,
                        (this.heightMap[i][1] - this.rival.getY() - this.rival.getFrameHeight() / 2) - 5);
                  }
                }
              }
            }
          }
          if (!this.drawPendingAlt) {
            break;
          }
          this.retreatTrackPoint(i);
          if (i % 2 == 0) {
            this.drawMarker(g, this.heightMap[i][0], this.heightMap[i][1]);
          }
        }
        this.drawCurve(g, this.enemyLaneY, this.enemyRowA,
            this.frontPoint[0], this.screenWidth - this.frontPoint[0]);
        if (this.fadeFlag) {
          if (this.rival.getY() + 20 < this.bottomStart[1]) {
            this.paintPlayers(g);
          }
        } else {
          this.paintPlayers(g);
        }
        int width = this.bottomStart[0];
        for (int i = 9; i > 0; i--) {
          if (this.drawPending) {
            this.retreatCheckpoint(i);
            continue;
          }
          g.setColor(0xffffff);
          g.drawLine(this.bottomStart[0], this.bottomStart[1],
              this.collisionMap[i + 1][0], this.collisionMap[i + 1][1]);
          this.drawShadowLine(g, this.bottomStart, this.collisionMap[i + 1]);
          width = this.collisionMap[i + 1][0];
          break;
        }
        this.drawCurve(g, this.enemyScoreA, this.endPoint, width,
            this.screenWidth);
        if (this.fadeFlag) {
          if (this.rival.getY() + 20 >= this.bottomStart[1]) {
            this.paintPlayers(g);
          }
        }
        this.paintObstacles(g);
      }
    } else {
      this.paintObstacles(g);
    }
  }

  /**
   * Shared animation tick: animFrame2 cycles 0 to 3 and steps once frameTicks reaches (tier+1)*2.
   * Tier 0 therefore steps every 3rd call and tier 1 every 5th. It only ticks while unpaused, with
   * a valid tier, in state 1 or 2. paintPlayfield calls only one of the two trail painters per
   * paint, so the tick runs once per frame.
   */
  private void paintRightTrail(Graphics g) {
    if (this.gameState == 3) {
      return;
    }
    if (!this.paused) {
      if (this.playerCar.getTier() != -1) {
        if (this.gameState == 1
            || this.gameState == 2) {

          if (this.frameTicks >= (this.playerCar.getTier() + 1) * 2) {
            this.animFrame2++;
            if (this.animFrame2 > 3) {
              this.animFrame2 = 0;
            }
            this.frameTicks = 0;
          } else {
            this.frameTicks++;
          }
        }
      }
    }
    if (this.direction == 1) {
      int index = 0;
      int index3 = 0;
      // Starts after the first point at or right of frontPoint. If frontPoint is off the left
      // edge, it starts after the first on-screen point from 1. When nothing matches, index stays
      // 0 and points 1 to 9 are drawn.
      if (this.frontPoint[0] >= 0) {
        for (int i = 0; i < 9; i++) {
          if (this.heightMap[i][0] >= this.frontPoint[0]) {
            index = i;
            break;
          }
        }
      } else {
        for (int i = 1; i < 9; i++) {
          if (this.heightMap[i][0] >= 0) {
            index = i;
            break;
          }
        }
      }
      for (int i = index + 1; i < 10; i++) {
        index3 = this.rankForTime(this.heightMap[i][1]);
        g.drawImage(this.backgroundImages[index3], this.heightMap[i][0],
            this.heightMap[i][1], Graphics.BOTTOM | Graphics.RIGHT);
      }
    }
  }

  private void paintLeftTrail(Graphics g) {
    if (this.gameState == 3) {
      return;
    }
    if (!this.paused) {
      if (this.playerCar.getTier() != -1) {
        if (this.gameState == 1
            || this.gameState == 2) {

          if (this.frameTicks >= (this.playerCar.getTier() + 1) * 2) {
            this.animFrame2++;
            if (this.animFrame2 > 3) {
              this.animFrame2 = 0;
            }
            this.frameTicks = 0;
          } else {
            this.frameTicks++;
          }
        }
      }
    }
    if (this.direction == 0) {
      // index is the last point before bottomStart's x. It stays 9, covering every point, when
      // bottomStart is past the right edge or no point reaches it.
      int index = 9;
      int index2 = 0;
      if (this.bottomStart[0] <= this.screenWidth) {
        for (int i = 1; i < 9; i++) {
          if (this.collisionMap[i][0] >= this.bottomStart[0]) {
            index = i - 1;
            break;
          }
        }
      }
      if (this.gameState == 0) {
        index2 = 3;
      } else if (this.gameState == 1
          || this.gameState == 2) {
        index2 = 2;
      } else {
        index2 = 4;
      }
      // Draws an image pair (the second 40 px right and 2 px lower) at every third point, then one
      // more pair at index.
      for (int i = 0; i < index; i += 3) {
        g.drawImage(this.backgroundImages[index2],
            this.collisionMap[i][0], this.collisionMap[i][1],
            Graphics.BOTTOM | Graphics.LEFT);
        g.drawImage(this.backgroundImages[index2],
            this.collisionMap[i][0] + 40,
            this.collisionMap[i][1] + 2,
            Graphics.BOTTOM | Graphics.LEFT);
      }
      g.drawImage(this.backgroundImages[index2],
          this.collisionMap[index][0], this.collisionMap[index][1],
          Graphics.BOTTOM | Graphics.LEFT);
      g.drawImage(this.backgroundImages[index2],
          this.collisionMap[index][0] + 40,
          this.collisionMap[index][1] + 2,
          Graphics.BOTTOM | Graphics.LEFT);
      index = 9;
      if (this.frontPoint[0] >= 0) {
        for (int i = 1; i < 9; i++) {
          if (this.heightMap[i][0] >= this.frontPoint[0]) {
            index = i - 1;
            return;
          }
        }
        return;
      }
    }
  }

  /**
   * Draws the icon and two background layers, the second 10 px lower. Outside altMode it then
   * fills dark columns between neighbouring points, from the track height down to
   * difficultyOffset.
   */
  private void paintGround(Graphics g) {
    g.drawImage(this.carFrames[9], this.iconX, 45,
        Graphics.BOTTOM | Graphics.LEFT);
    g.drawImage(this.backgroundImages[1], 0, this.difficultyOffset - 10,
        Graphics.BOTTOM | Graphics.LEFT);
    g.drawImage(this.backgroundImages[0], 0, this.difficultyOffset,
        Graphics.BOTTOM | Graphics.LEFT);
    if (this.direction == 1) {
      if (!this.altMode) {
        g.setColor(0x383235);
        for (int i = 9; i >= 1; i--) {
          if (this.collisionMap[i][1] <= this.difficultyOffset) {
            g.fillRect(this.heightMap[i - 1][0], this.heightMap[i][1],
                Math.abs(this.heightMap[i][0] - this.heightMap[i - 1][0]),
                this.difficultyOffset - this.heightMap[i][1]);
          }
        }
      }
    }
    if (this.direction == 0) {
      if (!this.altMode) {
        g.setColor(0x383235);
        for (int i = 1; i < 10; i++) {
          if (this.collisionMap[i][1] < this.difficultyOffset) {
            g.fillRect(this.collisionMap[i - 1][0],
                this.collisionMap[i - 1][1],
                Math.abs(this.collisionMap[i - 1][0] - this.collisionMap[i][0]),
                this.difficultyOffset - this.collisionMap[i - 1][1]);
          }
        }
      }
    }
  }

  /**
   * Clamps value to 120 and maps it to angle value*2-20, so 0 gives -20 and 120 gives 220.
   */
  private void drawGauge(
      Graphics g, Image num, int cx, int cy, int radius, int value) {
    if (value > 120) {
      value = 120;
    }
    int dx, dy;
    g.setColor(0x172858);

    g.fillArc(cx - radius, cy - radius, radius * 2 - 2,
        radius * 2 - 2, 0, 360);

    g.drawImage(num, cx - radius, cy - radius, Graphics.TOP
        | Graphics.LEFT);

    // needle end point in fixed point
    dx = cosDeg(value * 2 - 20) * (radius - 5 << 8) >> 16;
    dy = sinDeg(value * 2 - 20) * (radius - 5 << 8) >> 16;
    g.setColor(0xff, 0, 0);
    // Three lines to cx-1, cx and cx+1 give the needle a 3 px base.
    g.drawLine(cx - dx, cy - dy, cx - 1, cy);
    g.drawLine(cx - dx, cy - dy, cx, cy);
    g.drawLine(cx - dx, cy - dy, cx + 1, cy);

  }

  /**
   * effectTimer shows carFrames[26] for 5 paints and is re-armed whenever a flap is active and it
   * has run out. Once frame reaches 5 it alternates 5 and 6. It advances twice per paint if both
   * flaps are active.
   */
  private void paintFlaps(Graphics g) {
    if (this.effectTimer > 0) {
      this.effectTimer--;
      g.drawImage(this.carFrames[26], this.screenWidth / 2 + 20,
          this.difficultyOffset - 30, Graphics.BOTTOM
              | Graphics.HCENTER);
    }
    if (this.flappingLeft) {

      if (this.effectTimer == 0) {
        this.effectTimer = 5;
      }
      this.frame++;
      if (this.frame > 6) {
        this.frame = 5;
      }
      g.drawImage(this.carFrames[this.frame], this.playerCar.getX(),
          this.playerCar.getY() + (this.playerCar.getFrameHeight() >> 1),
          Graphics.BOTTOM | Graphics.LEFT);
    }
    if (this.flappingRight) {

      if (this.effectTimer == 0) {
        this.effectTimer = 5;
      }
      this.frame++;
      if (this.frame > 6) {
        this.frame = 5;
      }
      g.drawImage(this.carFrames[this.frame], this.playerCar.getX()
          + this.playerCar.getFrameWidth(), this.playerCar.getY()
          + (this.playerCar.getFrameHeight() >> 1), Graphics.BOTTOM
          | Graphics.RIGHT);
    }
  }

  /**
   * Two phases while countdownHeld: scrollBackgroundLoop runs each paint until it reports done,
   * which sets countdown to 5. Then scrollBackgroundFade runs until done, and only then is the
   * hold released.
   */
  private void updateFade(Graphics g) {
    if (this.countdownHeld) {
      g.setColor(0, 0, 0);
      if (!this.fading) {
        if (this.scrollBackgroundLoop(g)) {
          this.fading = true;
          this.countdown = 5;
        }
      } else if (this.fading && this.scrollBackgroundFade(g)) {
        this.fading = false;
        this.countdownHeld = false;
      }
    }
  }

  private void paintScores(Graphics g) {
    g.drawImage(this.uiImages[2], 0, 0, Graphics.TOP | Graphics.LEFT);
    g.drawImage(this.uiImages[0], this.screenWidth - 3, this.screenHeight - 3,
        Graphics.BOTTOM | Graphics.RIGHT);
    g.setColor(0xf4f106);
    g.drawString("[ 最好成绩 ]", 5, 5, Graphics.TOP | Graphics.LEFT);
    g.setColor(41, 41, 41);
    g.drawLine(0, 30, this.screenWidth, 30);
    g.drawLine(0, 31, this.screenWidth, 31);
    g.drawLine(0, this.screenHeight - 30, this.screenWidth,
        this.screenHeight - 30);
    g.drawLine(0, this.screenHeight - 31, this.screenWidth,
        this.screenHeight - 31);
    g.setColor(0xffffff);
    int h = 17;
    int screenTop = 20;
    // Eight rows 17 px apart, the first at y=37, with times in a column 70 px from the right edge.
    for (int i = 0; i < 8; i++) {
      g.drawString(TrackTable.trackNames[i] + ":",
          20, screenTop + h * (i + 1), Graphics.TOP
              | Graphics.LEFT);

      this.drawPulsingText(g, this.splitTime(this.bestTimes[i]),
          this.screenWidth - 70, screenTop + ((i + 1) * h),
          Graphics.TOP | Graphics.LEFT);
    }
  }

  /**
   * Ending sequence driven by challengeStep from 0 to 4, one step of progress per paint.
   */
  private void paintEndScene(Graphics g) {
    if (this.challengeStep == 0) {

      int iconIndex = 0;
      int imageLimit = 0;
      // In step 0 the car climbs 2 px per paint while 20 px or more below difficultyOffset, else 1
      // px, with its frame chosen by depth. It is drawn only while at or below difficultyOffset
      // and moves on to step 1 once above offset-10.
      if (this.playerCar.getY() < this.difficultyOffset - 10) {
        this.challengeStep = 1;
      }
      if (this.playerCar.getY() >= this.difficultyOffset + 30) {
        iconIndex = 0;
        imageLimit = -2;
      } else if (this.playerCar.getY() >= this.difficultyOffset + 20) {
        iconIndex = 6;
        imageLimit = -2;
      } else if (this.playerCar.getY() >= this.difficultyOffset + 10) {
        iconIndex = 9;
        imageLimit = -1;
      } else {
        iconIndex = 11;
        imageLimit = -1;
      }
      this.playerCar.moveBy(0, imageLimit);
      if (this.playerCar.getY() >= this.difficultyOffset) {
        g.drawImage(this.playerCar.imageAt(iconIndex),
            this.playerCar.getX(), this.playerCar.getY(), Graphics.TOP
                | Graphics.HCENTER);
      }
      return;
    }
    if (this.challengeStep == 1) {
      g.setColor(this.bgColor[0], this.bgColor[1], this.bgColor[2]);
      // The clip is extended upward to -screenHeight-20 so the panel drawn at negative y is not
      // clipped. bandIndex rises 3 per paint until it reaches screenHeight.
      g.setClip(0, -this.screenHeight - 20, this.screenWidth,
          this.screenHeight * 2 + 40);
      g.fillRect(0, -this.screenHeight, this.screenWidth, this.screenHeight);
      g.setColor(0xff, 0xff, 0);
      g.drawString("恭 喜 通 关", this.screenWidth / 2, -this.screenHeight / 2
          - 10, Graphics.TOP | Graphics.HCENTER);
      g.drawString("感 谢 您 的 参 与", this.screenWidth / 2, -this.screenHeight / 2
          + 10, Graphics.TOP | Graphics.HCENTER);

      g.drawImage(this.carFrames[9], this.iconX, 45,
          Graphics.BOTTOM | Graphics.LEFT);
      this.bandIndex += 3;
      if (this.bandIndex >= this.screenHeight) {
        this.challengeStep = 2;
        g.translate(0, 0);
        this.bandIndex = 0;
        g.setClip(0, 0, this.screenWidth, this.screenHeight);
      }
      return;
    }
    if (this.challengeStep == 2) {
      g.setClip(0, -this.screenHeight - 20, this.screenWidth + 10,
          this.screenHeight * 2 + 40);
      g.setColor(this.bgColor[0], this.bgColor[1], this.bgColor[2]);
      // Fades toward black 5 per channel, clamped at 0. The step ends only when all three channels
      // are 0, then the colour is reset to yellow for the text fade.
      this.bgColor[0] -= 5;
      this.bgColor[1] -= 5;
      this.bgColor[2] -= 5;
      this.bgColor[0] = this.bgColor[0] > 0 ? this.bgColor[0] : 0;
      this.bgColor[1] = this.bgColor[1] > 0 ? this.bgColor[1] : 0;
      this.bgColor[2] = this.bgColor[2] > 0 ? this.bgColor[2] : 0;
      g.fillRect(0, 0, this.screenWidth, this.screenHeight);
      g.setColor(0xff, 0xff, 0);
      g.drawString("恭 喜 通 关", this.screenWidth / 2, this.screenHeight / 2
          - 10, Graphics.TOP | Graphics.HCENTER);
      g.drawString("感 谢 您 的 参 与", this.screenWidth / 2, this.screenHeight / 2
          + 10, Graphics.TOP | Graphics.HCENTER);
      if (this.bgColor[0] == 0 && this.bgColor[1] == 0 && this.bgColor[2] == 0) {
        this.bgColor[0] = 0xff;
        this.bgColor[1] = 0xff;
        this.bgColor[2] = 0;
        this.challengeStep = 3;
      }
      return;
    }
    if (this.challengeStep == 3) {
      g.setClip(0, -this.screenHeight - 20, this.screenWidth + 10,
          this.screenHeight * 2 + 40);
      g.setColor(0, 0, 0);
      g.fillRect(0, 0, this.screenWidth + 10, this.screenHeight);
      // 255 steps down by 5 to exactly 0 in 51 paints, so the equality test below is reached.
      this.bgColor[0] -= 5;
      this.bgColor[1] -= 5;
      this.bgColor[2] -= 5;
      this.bgColor[0] = this.bgColor[0] > 0 ? this.bgColor[0] : 0;
      this.bgColor[1] = this.bgColor[1] > 0 ? this.bgColor[1] : 0;
      this.bgColor[2] = this.bgColor[2] > 0 ? this.bgColor[2] : 0;
      g.setColor(this.bgColor[0], this.bgColor[1], this.bgColor[2]);
      g.drawString("恭 喜 通 关", this.screenWidth / 2, this.screenHeight / 2
          - 10, Graphics.TOP | Graphics.HCENTER);
      g.drawString("感 谢 您 的 参 与", this.screenWidth / 2, this.screenHeight / 2
          + 10, Graphics.TOP | Graphics.HCENTER);
      if (this.bgColor[0] == 0 && this.bgColor[1] == 0 && this.bgColor[2] == 0) {
        this.challengeStep = 4;
      }
      return;
    }
    if (this.challengeStep == 4) {
      g.setClip(0, -this.screenHeight - 20, this.screenWidth + 10,
          this.screenHeight * 2 + 40);
      g.setColor(0, 0, 0);
      g.fillRect(0, 0, this.screenWidth + 10, this.screenHeight);
      g.setColor(this.bgColor[0], this.bgColor[1], this.bgColor[2]);
      g.drawString("星 河 工 作 室", this.screenWidth / 2, this.screenHeight / 2
          - 10, Graphics.TOP | Graphics.HCENTER);
      g.drawString("荣 誉 出 品", this.screenWidth / 2, this.screenHeight / 2
          + 10, Graphics.TOP | Graphics.HCENTER);
      // Fades in from black by 5 up to 255, which takes 51 paints. The icon appears only once the
      // text is fully white.
      this.bgColor[0] = (this.bgColor[0] < 0xff) ? this.bgColor[0] + 5 : 0xff;
      this.bgColor[1] = (this.bgColor[1] < 0xff) ? this.bgColor[1] + 5 : 0xff;
      this.bgColor[2] = (this.bgColor[2] < 0xff) ? this.bgColor[2] + 5 : 0xff;
      if (this.bgColor[0] == 0xff && this.bgColor[1] == 0xff
          && this.bgColor[2] == 0xff) {
        g.drawImage(this.uiImages[0], this.screenWidth - 3,
            this.screenHeight - 3, Graphics.BOTTOM | Graphics.RIGHT);
      }
    }
  }

  /**
   * Paint order follows depth. If the player is more than 10 px above the rival, the player goes
   * first and the rival is drawn over it; otherwise the rival goes first. With fadeFlag on, busy
   * suppresses both cars.
   */
  private void paintPlayers(Graphics g) {
    if (this.paused) {
      return;
    }
    if (this.fadeFlag) {
      if (this.playerCar.getY() < this.rival.getY() - 10 && !this.busy) {
        this.updatePlayer(g);
        this.drawPlayerCar(g);
        this.paintWings(g, this.playerCar);
        this.paintTrails(g, this.playerCar, this.rival);
        this.updateRival(g);
        this.drawRival(g);
      } else if (this.playerCar.getY() >= this.rival.getY() - 10
          && !this.busy) {
        this.updateRival(g);
        this.drawRival(g);
        this.paintTrails(g, this.playerCar, this.rival);
        this.updatePlayer(g);
        this.drawPlayerCar(g);
        this.paintWings(g, this.playerCar);
      }
    } else {
      this.updatePlayer(g);
      this.drawPlayerCar(g);
      this.paintWings(g, this.playerCar);
    }
  }

  private void updatePlayer(Graphics g) {
    int img = 0;
    // Past baseStep the state becomes 3, and updateRoutes runs only once thanks to endSent. The
    // near end within 30 px of the bottom gives state 2. Once raceReady is set the state is 1.
    // raceReady itself is set only when the near end lies below the car, without changing the
    // state on that paint.
    if (this.distance > this.baseStep) {
      if (!this.endSent) {
        this.updateRoutes(this.direction);
        this.endSent = true;
      }
      this.gameState = 3;
    } else if (!this.altMode && this.direction == 0
        && this.frontPoint[1] >= this.screenHeight - 30) {
      this.gameState = 2;
    } else if (!this.altMode && this.direction == 1
        && this.bottomStart[1] >= this.screenHeight - 30) {
      this.gameState = 2;
    } else if (this.raceReady) {
      this.gameState = 1;
    } else if (!this.raceReady) {
      if (this.direction == 0) {
        if (this.frontPoint[1] > this.playerCar.getY()) {
          this.raceReady = true;
        }
      }
      if (this.direction == 1) {
        if (this.bottomStart[1] > this.playerCar.getY()) {
          this.raceReady = true;
        }
      }
    } else {
      this.gameState = 0;
    }
    // pick the tilt frame from the car's angle; negative frames are mirrored
    if (this.inRange(this.playerCar.getOffset(), -10, 10)) {
      img = 0;
    } else if (this.inRange(this.playerCar.getOffset(), 10, 20)) {
      img = 1;
    } else if (this.inRange(this.playerCar.getOffset(), 20, 30)) {
      img = 2;
    } else if (this.inRange(this.playerCar.getOffset(), 20, 30)) {
      img = 3;
    } else if (this.inRange(this.playerCar.getOffset(), 30, 45)) {
      img = 4;
    } else if (this.playerCar.getOffset() >= 45) {
      img = 5;
    } else if (this.inRange(this.playerCar.getOffset(), -20, -10)) {
      img = -1;
    } else if (this.inRange(this.playerCar.getOffset(), -30, -20)) {
      img = -2;
    } else if (this.inRange(this.playerCar.getOffset(), -30, -20)) {
      img = -3;
    } else if (this.inRange(this.playerCar.getOffset(), -45, -30)) {
      img = -4;
    } else if (this.playerCar.getOffset() <= -45) {
      img = -5;
    }
    this.checkWallCollision();
    // Unless blocked, the car drifts up 1 px per paint until it reaches carScore[1].
    if (!this.blocked) {
      if (this.playerCar.getY() > this.carScore[1]) {
        this.playerCar.moveBy(0, -1);
      }
    }
    g.setColor(0xff, 0, 0);
    if (img >= 0) {
      g.drawImage(this.playerCar.imageAt(img), this.playerCar.getX(),
          this.playerCar.getY(), Graphics.TOP | Graphics.LEFT);
    } else {
      // A negative frame index draws frame -img flipped with TRANS_MIRROR over the full frame
      // size.
      g.drawRegion(this.playerCar.imageAt(-img), 0, 0,
          this.playerCar.getFrameWidth(),
          this.playerCar.getFrameHeight(), Sprite.TRANS_MIRROR,
          this.playerCar.getX(), this.playerCar.getY(),
          Graphics.TOP | Graphics.LEFT);
    }

    // && binds tighter than ||, so this reads (!challengeMode && carType != 7) || (counter == 0 &&
    // challengeMode).
    if (!this.challengeMode && this.carType != 7 || this.counter == 0
        && this.challengeMode) {
      this.drawBonusIcons(g, this.playerCar.getX(), this.playerCar.getY(),
          img, 0);
    }
  }

  /**
   * Timer values 9, 8, 6 and 5 show carFrames[29], and values 4 and 3 show carFrames[30]. Either
   * is shown only while the offset is within -5 to 5, anchored at the sprite's bottom-left.
   */
  private void paintWings(Graphics g, Scroller sprite) {
    if (sprite.getTimer() == 9 || sprite.getTimer() == 8
        || sprite.getTimer() == 6 || sprite.getTimer() == 5) {
      if (this.inRange(sprite.getOffset(), -5, 5)) {
        g.drawImage(this.carFrames[29], sprite.getX(),
            sprite.getY() + sprite.getFrameHeight(),
            Graphics.BOTTOM | Graphics.LEFT);
      }
    }
    if (sprite.getTimer() == 4 || sprite.getTimer() == 3) {
      if (this.inRange(sprite.getOffset(), -5, 5)) {
        g.drawImage(this.carFrames[30], sprite.getX(),
            sprite.getY() + sprite.getFrameHeight(),
            Graphics.BOTTOM | Graphics.LEFT);
      }
    }
  }
}
