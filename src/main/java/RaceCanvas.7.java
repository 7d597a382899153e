import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public class RaceCanvas extends Canvas implements Runnable
{
  private void initGame() {
    ready = false;
    introDone = false;
    countdownDone = false;
    inPits = false;
    started = false;
    paused = false;
    modeRunnable = true;
    busy = false;
    bandIndex = -20;
    challengeStep = (byte) 0;
    flagTimer = (byte) 0;
    marginX = (screenWidth - 370) >> 1;
    difficultyOffset = screenHeight - 90;
    roadLeft = marginX;
    roadRight = screenWidth - marginX;
    carWidth = 20;
    leftLimit = (screenWidth >> 1) - (carWidth >> 1);
    rightLimit = (screenWidth >> 1) + (carWidth >> 1);
    carSpeed = new int[screenHeight + 1];
    carAngle = new int[screenHeight + 1];
    // Worked numbers for a 176x208 screen: marginX = (176 - 370) >> 1 = -97, so row 208 spans
    // -105..281, and each row up narrows both sides by 2.
    int left = roadLeft;
    int right = roadRight;
    // Road edges narrow by 2 pixels per row going up the screen
    for (int i = screenHeight; i >= 0; i--) {
      carSpeed[i] = left - 8;
      carAngle[i] = right + 8;
      left += 2;
      right -= 2;
    }
    laneOffsets = new int[5];
    laneOffsets[0] = 0;
    laneOffsets[1] = 0;
    laneOffsets[2] = 0;
    laneOffsets[3] = 0;
    laneOffsets[4] = 0;
    bgColor[0] = 4;
    bgColor[1] = 1;
    bgColor[2] = 71;
    speedDelta = 0;
    distanceGap = 0;
    distance2 = 0;
    countdownValue = 3;
    overspeedMillis = 3100;
    laneRow = difficultyOffset;
    random = new Random();
    collisionMap = new int[10][];
    heightMap = new int[10][];
    ballPoints = new int[4][];
    curveMap = new int[4][];
    curveMap[0] = new int[2];
    curveMap[1] = new int[2];
    curveMap[2] = new int[2];
    curveMap[3] = new int[2];
    ballPoints[0] = new int[2];
    ballPoints[1] = new int[2];
    ballPoints[2] = new int[2];
    ballPoints[3] = new int[2];
    for (int i = 0; i < 10; i++) {
      heightMap[i] = new int[2];
      collisionMap[i] = new int[2];
    }
    iconX = screenWidth - 70;
  }

  /**
   * Route 0 picks from collisionMap the point nearest the right road edge (smallest carAngle[y] -
   * x), stopping early once within 5 px. Route 1 mirrors this for heightMap against the left edge
   * carSpeed. Points with y past screenHeight are skipped because the edge tables only hold rows
   * 0..screenHeight.
   */
  private void updateRoutes(int i) {
    int nearest = 0;
    if (i == 0) {
      curveMap[0][0] = enemyScoreA[0];
      curveMap[0][1] = enemyScoreA[1];
      curveMap[3][0] = collisionMap[0][0];
      curveMap[3][1] = collisionMap[0][1];
      for (int j = 0; j < 10; j++) {
        if (((collisionMap[j]))[1] <= screenHeight && (carAngle[curveMap[3][1]] - curveMap[3][0]) > (carAngle[collisionMap[j][1]] - collisionMap[j][0])) {
          curveMap[3][0] = collisionMap[j][0];
          curveMap[3][1] = collisionMap[j][1];
          nearest = j;
          if (carAngle[curveMap[3][1]] - curveMap[3][0] < 5)
            break;
        }
      }
      // Integer division makes nearest / 4 * 3 equal to (nearest / 4) * 3. So nearest 9 picks
      // indices 2 and 6, and nearest 0..3 picks index 0 for both.
      curveMap[1][0] = collisionMap[nearest / 4][0];
      curveMap[1][1] = collisionMap[nearest / 4][1];
      curveMap[2][0] = collisionMap[nearest / 4 * 3][0];
      curveMap[2][1] = collisionMap[nearest / 4 * 3][1];
      ballPoints[0][0] = enemyLaneY[0];
      ballPoints[0][1] = enemyLaneY[1];
      for (int j = 0; j < 9; j++) {
        if (heightMap[j + 1][1] > frontPoint[1] - 20) {
          // A fresh array replaces ballPoints[1], so a reference to the old array held elsewhere
          // stops tracking it. If no pair matches, ballPoints[1] keeps its previous contents.
          ballPoints[1] = new int[2];
          ballPoints[1][0] = heightMap[j][0];
          ballPoints[1][1] = heightMap[j][1];
          break;
        }
      }
      ballPoints[2][0] = frontPoint[0];
      ballPoints[2][1] = frontPoint[1];
      ballPoints[3][0] = backPoint[0];
      ballPoints[3][1] = backPoint[1];
    } else if (i == 1) {
      // Each route-1 call moves enemyLaneY 5 px left before it is copied.
      enemyLaneY[0] -= 5;
      curveMap[0][0] = (enemyLaneY[0]);
      curveMap[0][1] = (enemyLaneY[1]);
      curveMap[3][0] = heightMap[9][0];
      curveMap[3][1] = heightMap[9][1];
      for (int j = 9; j > 0; j--) {
        if ((heightMap[j][1] <= screenHeight)
            && (carSpeed[heightMap[j][1]] - heightMap[j][0] < curveMap[3][0] - carSpeed[curveMap[3][1]])) {
          curveMap[3][0] = heightMap[j][0];
          curveMap[3][1] = heightMap[j][1];
          nearest = j;
          if (curveMap[3][0] - carSpeed[curveMap[3][1]] < 5)
            break;
        }
      }
      // These are the mirrored indices: nearest 1 gives (10 - 1) / 4 = 2 and 2 * 3 = 6.
      curveMap[2][0] = heightMap[(10 - nearest) / 4][0];
      curveMap[2][1] = heightMap[(10 - nearest) / 4][1];
      curveMap[1][0] = heightMap[(10 - nearest) / 4 * 3][0];
      curveMap[1][1] = heightMap[(10 - nearest) / 4 * 3][1];
      ballPoints[0][0] = enemyScoreA[0];
      ballPoints[0][1] = enemyScoreA[1];
      for (int j = 9; j > 0; j--) {
        if (collisionMap[j - 1][1] > bottomStart[1] - 20) {
          ballPoints[1] = new int[2];
          ballPoints[1][0] = collisionMap[j][0];
          ballPoints[1][1] = collisionMap[j][1];
          break;
        }
      }
      ballPoints[2][0] = bottomStart[0];
      ballPoints[2][1] = bottomStart[1];
      ballPoints[3][0] = backEnd[0];
      ballPoints[3][1] = backEnd[1];
    }
  }

  private void resetRace() {
    int i = 0;
    phase = 0;
    crashed = false;
    raceReady = false;
    endSent = false;
    clipEnabled = true;
    distance = 0;
    playerScroller.setCount(0);
    playerScroller.setValue(playerScroller.getCounter() + 1);
    leftStart[0] = leftLimit;
    leftStart[1] = difficultyOffset;
    enemyLaneY[0] = leftLimit;
    enemyLaneY[1] = difficultyOffset;
    enemyRowA[0] = leftLimit;
    enemyRowA[1] = difficultyOffset;
    leftPoint[0] = rightLimit;
    leftPoint[1] = difficultyOffset;
    enemyScoreA[0] = rightLimit;
    enemyScoreA[1] = difficultyOffset;
    endPoint[0] = rightLimit;
    endPoint[1] = difficultyOffset;
    backPoint[0] = roadLeft;
    backPoint[1] = screenHeight;
    backEnd[0] = roadRight;
    backEnd[1] = screenHeight;
    frontPoint[0] = leftLimit;
    frontPoint[1] = difficultyOffset;
    bottomStart[0] = rightLimit;
    bottomStart[1] = difficultyOffset;
    // Finds the topmost row whose left edge is at or left of x = 0. With the 176x208 tables, -105
    // + 2 * (208 - i) <= 0 first holds at i = 156. If no row qualifies, baseX and baseY keep their
    // old values.
    for (i = 0; i <= screenHeight; i++) {
      if (carSpeed[i] <= 0) {
        baseY = baseX = i;
        break;
      }
    }
    for (i = 0; i < 10; i++) {
      heightMap[i][0] = leftLimit;
      heightMap[i][1] = difficultyOffset;
      collisionMap[i][0] = rightLimit;
      collisionMap[i][1] = difficultyOffset;
    }
  }

  /**
   * Pre-runs 31 scroll steps so marks are already spread down the road before the first frame.
   * Each step moves marks 2 px down and drops those at or below screenHeight. Whenever blinkTimer
   * reaches 3, a new mark is added 5 px above difficultyOffset.
   */
  private void buildRoadMarks() {
    laneOffsets[0] = screenHeight - 0;
    // Lane marks sit 18 px apart, going up from the bottom row.
    laneOffsets[1] = screenHeight - 18;
    laneOffsets[2] = screenHeight - 36;
    laneOffsets[3] = screenHeight - 54;
    laneOffsets[4] = screenHeight - 72;
    items = new Vector();
    addRoadMark(items, difficultyOffset, 8);
    for (int i = 0; i <= 30; i++) {
      if (blinkTimer == 3) {
        addRoadMark(items, difficultyOffset - 5, 8);
        blinkTimer = 0;
      } else {
        blinkTimer++;
      }
      for (int j = 0; j < items.size(); j++) {
        int[] is = ((int[]) items.elementAt(j));
        is[1] = rankForTime(is[0]);
        if ((is[0]) >= screenHeight)
          items.removeElementAt(j);
        else
          is[0] += 2;
      }
    }
  }

  private void resetScroll() {
    bonusPoints = 0;
    elapsedTime = 3;
  }

  /**
   * The sign of i picks the side (positive is right, zero counts as left), |i| >= 30 selects
   * altMode, and angle is |i / 3|. For example, -45 gives angle 15, the left side and altMode.
   * Only i = ±1 gets the larger baseStep of 10.
   */
  private void spawnOpponent(int i) {
    // Once the counter reaches the last progress point, no opponent is spawned and the pit state
    // is set instead.
    if (playerScroller.getCounter() >= progressPoints.length - 1) {
      inPits = true;
      laneRow = difficultyOffset;
      return;
    }
    angle = Math.abs(i / 3);
    direction = ((i > 0) ? 1 : 0);
    altMode = Math.abs(i) >= 30;
    baseStep = ((i == 1 || i == -1) ? 10 : 5);
    distance = 0;
    if (altMode) {
      if (direction == 0) {
        // In altMode the car starts on row difficultyOffset - 5. It is offset sideways from the
        // centre limits by 5 * cot(angle) px and is carWidth wide.
        carPosX[0] = leftLimit - (cotDeg(angle) * 5 >> 8);
        carPosY[0] = carPosX[0] + carWidth;
      }
      if (direction == 1) {
        carPosY[0] = rightLimit + (cotDeg(angle) * 5 >> 8);
        carPosX[0] = carPosY[0] - carWidth;
      }
      carPosX[1] = difficultyOffset - 5;
      carPosY[1] = difficultyOffset - 5;
    } else {
      curveTicks = 0;
      if (direction == 0) {
        carPosX[0] = 0;
        carPosY[0] = 0;
        // Outside altMode the car enters from the screen edge, raised by tan(angle) * leftLimit
        // px. leftLimit is used for both sides.
        carPosX[1] = difficultyOffset - (tanDeg(angle) * leftLimit >> 8);
        carPosY[1] = carPosX[1] - 5;
      }
      if (direction == 1) {
        carPosY[0] = screenWidth;
        carPosX[0] = screenWidth;
        carPosY[1] = difficultyOffset - (tanDeg(angle) * leftLimit >> 8);
        carPosX[1] = carPosY[1] - 5;
      }
      enemyLaneY[0] = carPosX[0];
      enemyLaneY[1] = carPosX[1];
      enemyScoreA[0] = carPosY[0];
      enemyScoreA[1] = carPosY[1];
    }
    distance = 0;
    raceReady = true;
  }

  private void clearImages() {
    flagFrames = null;
    arrowFrame = 0;
    bannerStep = 0;
    counter = lapTimer = countdown = 0;
  }

  private void releaseResources() {
    backgroundImages = null;
    carFrames = null;

    items = null;

    // After this call the edge tables, maps and playerScroller are null. initGame must run and
    // playerScroller must be set again before resetRace or checkWallCollision.
    heightMap = (collisionMap = null);
    laneOffsets = null;
    carAngle = (carSpeed = null);
    carModel = null;
    clearCars();
    paused = false;
  }

  private void clearSprites() {
    imagesNumbers = null;

    animator = null;
  }

  private void clearCars() {
    aesImages = (aeCarImages = null);
    fontImages = null;
    fcCarImages = null;
    playerScroller = (rival = null);
  }

  private void clearFrames() {
    menuImages = null;
  }

  private void checkWallCollision() {
    flappingLeft = (flappingRight = false);
    if (phase == 0) {
      // This only applies in phase 0. getY() indexes the edge tables, so it must stay within
      // 0..screenHeight. Each touched side pushes the car 15 px back inward and calls decayBy(2);
      // touching both sides cancels the movement.
      if (playerScroller.getX() < carSpeed[playerScroller.getY()]) {
        playerScroller.shiftOffset(15);
        playerScroller.moveBy(15, 0);
        playerScroller.decayBy(2);
        flappingLeft = true;
      }
      if ((playerScroller.getX() + playerScroller.getFrameWidth()) > carAngle[playerScroller.getY()]) {
        playerScroller.shiftOffset(-15);
        playerScroller.moveBy((-15), 0);
        playerScroller.decayBy(2);
        flappingRight = true;
      }
    }
  }

  private void drawColoredText(Graphics graphics, String string, int i, int y, int anchor, int color) {
    graphics.setColor(color);
    graphics.drawString(string, i, y, anchor);
  }

  private void drawPulsingText(Graphics graphics, String string, int i, int y, int anchor) {
    // The red channel moves 20 per call, rising while below 120 and falling once above 220.
    // Starting from 0, it then cycles between 100 and 240, staying inside 0..255.
    if (flashColor < 120)
      boostActive = true;
    else if (flashColor > 220)
      boostActive = false;
    flashColor = (boostActive ? (flashColor + 16 + 4) : (flashColor - 16 - 4));
    graphics.setColor(flashColor, 100, 100);
    graphics.drawString(string, i, y, anchor);
  }

  private boolean inRange(int i, int min, int max) {
    // Both bounds are inclusive.
    if ((i < min) || (i > max))
      return false;
    else
      return true;
  }

  private void addRoadMark(Vector vector, int i, int size) {
    vector.addElement(new int[] { i, size });
    int[] is = null;
  }

  private boolean scrollBackgroundLoop(Graphics graphics) {
    // Bands of uiImages[2] grow from the top and bottom by elapsedTime px per frame. The clips
    // subtract the translation so they stay in screen coordinates. The method returns true once
    // past half the screen (e.g. 35 frames at elapsedTime 3 on a 208 px screen) and resets
    // bonusPoints for the next run.
    graphics.setClip(0, (-(graphics.getTranslateY())), screenWidth, bonusPoints);
    graphics.drawImage(uiImages[2], 0, (-(graphics.getTranslateY())), 20);
    graphics.setClip(0, (screenHeight - bonusPoints - graphics.getTranslateY()), screenHeight, bonusPoints);
    graphics.drawImage(uiImages[2], 0, (-(graphics.getTranslateY())), 20);
    graphics.setClip(0, 0, screenWidth, screenHeight);
    bonusPoints += elapsedTime;
    if (bonusPoints > screenHeight / 2) {
      bonusPoints = 0;
      return true;
    }
    return false;
  }

  private boolean scrollBackgroundFade(Graphics graphics) {
    graphics.translate(0, 0);
    // This is the reverse of the loop: the visible window shrinks from both edges by elapsedTime
    // per frame, with the same completion rule.
    graphics.setClip(0, bonusPoints, screenWidth, screenHeight - (bonusPoints * 2));
    graphics.drawImage(uiImages[2], 0, 20, 20);
    graphics.setClip(0, 0, screenWidth, screenHeight);
    bonusPoints += elapsedTime;
    if (bonusPoints > screenHeight / 2) {
      bonusPoints = 0;
      return true;
    }
    return false;
  }

  // ===== Music Management =====

  private void playMusic(boolean i) {
    if (i) {
      if (engineSound == null) {
        // % keeps the sign of nextInt(), so abs is needed to land in 0..2. A player is created
        // only when none exists, so the chosen track is reused until stopMusic clears it.
        switch (Math.abs((new Random()).nextInt() % 3)) {
        case 0:
          engineSound = createPlayer("/race1.mid", "audio/midi");
          break;
        case 1:
          engineSound = createPlayer("/race2.mid", "audio/midi");
          break;
        case 2:
          engineSound = createPlayer("/race3.mid", "audio/midi");
          break;
        }
      }
      startPlayer(engineSound);
    }
  }

  public void setMusicEnabled(boolean i) {
    if (i) {
      if (engineSound != null) {
        // A player that is not running is closed and rebuilt, which may pick a different track.
        if (engineSound.getState() != Player.STARTED) {
          stopMusic();
          playMusic(i);
        }
      } else
        playMusic(i);
    }
  }

  private void startPlayer(Player player) {
    if (player != null) {
      try {
        // The track plays once. Failures are printed and the game continues without sound.
        player.setLoopCount(1);
        player.start();
      } catch (Exception exception) {
        System.out.println(exception.toString());
      }
    }
  }

  public void stopMusic() {
    try {
      if (engineSound != null) {
        engineSound.stop();
        engineSound.close();
        System.gc();
      }
      engineSound = null;
    } catch (Exception exception) {
    }
  }

  private Player createPlayer(String s, String string) {
    Player player = null;
    // Returns null if the resource or player cannot be created; startPlayer ignores null.
    InputStream inputstream = getClass().getResourceAsStream(s);
    try {
      player = Manager.createPlayer(inputstream, string);
    } catch (IOException ioexception) {
      System.out.println((new StringBuffer(String.valueOf(s))).append(" excepiton").toString());
    } catch (Exception exception) {
      System.out.println((new StringBuffer(String.valueOf(s))).append(" excepiton").toString());
    }
    return player;
  }

  // ===== Lifecycle Callbacks =====

  public void onGameStop() {
    loadMenuImages();
    state = 0;
  }

  public void onGameResume() {
    if (state == 1)
      paused = true;
  }

  public void hideNotify() {
    if (state == 1) {
      // Leaving the screen pauses a running race (state 1) and stops music. showNotify keeps
      // paused set, so returning does not resume the race by itself.
      paused = true;
      modeRunnable = false;
    }
    hideTimer = -100;
    stopMusic();
  }

  public void showNotify() {
    if (state == 1) {
      modeRunnable = true;
      paused = true;
    }
    hideTimer = -100;
  }

  // ===== Static Utilities: Image Loading =====

  public static final Image[] loadImageSequence(String string, int i) {
    // Names are zero-padded to two digits: "car" with 12 gives /car00.png .. /car09.png,
    // /car10.png and /car11.png.
    String[] strings = new String[i];
    for (int index = 0; index < i; index++) {
      if (index < 10)
        strings[index] = (new StringBuffer("/")).append(string).append("0").append(Integer.toString(index)).append(".png")
            .toString();
      else
        strings[index] = (new StringBuffer("/")).append(string).append(Integer.toString(index)).append(".png").toString();
    }
    Image[] images = loadImages(strings);
    strings = null;
    return images;
  }

  public static final Image[] loadImages(String[] strings) {
    Image[] images = new Image[strings.length];
    for (int i = 0; i < strings.length; i++)
      images[i] = loadImage(strings[i]);
    return images;
  }

  public static final Image loadImage(String string) {
    Image image = null;
    try {
      image = Image.createImage(string);
    } catch (IOException exception) {
      System.out.println((new StringBuffer(String.valueOf(string))).append("  Image Null").toString());
    }
    return image;
  }

  // ===== Static Utilities: Math (Fixed-Point) =====

  public static final int integerSqrt(int i) {
    // Digit-by-digit binary square root that returns the floor, e.g. 10 gives 3 and 1000000 gives
    // 1000. The starting bit 1048576 is 4^10, so results are exact for inputs below 4^11
    // (4194304). A negative input never passes the trial test and gives 0.
    int root = 0;
    for (int bit = 1048576; bit != 0; bit >>= 2) {
      int trial = root + bit;
      root >>= 1;
      if (trial <= i) {
        i -= trial;
        root += bit;
      }
    }
    return root;
  }

  // Sine looked up from a quarter-wave table covering 0..90 degrees
  public static final int sinDeg(int i) {
    // Sine is odd, so the sign is taken first and the magnitude is folded into 0..359. For
    // example, -200 becomes 200, which looks up sinTable[20] negated; the sign flip then makes it
    // positive, matching sin(-200°) = sin(160°).
    int sign = 1;
    if (i < 0)
      sign = -1;
    i = Math.abs(i % 360);
    if (i <= 90)
      return sign * sinTable[i];
    if (i <= 180)
      return sign * sinTable[180 - i];
    if (i <= 270)
      return -sign * sinTable[i - 180];
    else
      return -sign * sinTable[360 - i];
  }

  public static final int cosDeg(int i) {
    return sinDeg(i + 90);
  }

  public static final int tanDeg(int i) {
    // Both terms come from the same table, so the table's scale cancels and the result is the
    // ratio times 256. Callers multiply by a length and shift right by 8 to get pixels.
    return sinDeg(i) * 256 / cosDeg(i);
  }

  public static final int cotDeg(int i) {
    // Uses the same 256 scale as tanDeg; cotDeg(angle) * 5 >> 8 in spawnOpponent is five times the
    // cotangent, in pixels.
    return cosDeg(i) * 256 / sinDeg(i);
  }

  private void drawLogoMask(int i, int progress, int colorMode, int areaWidth, int areaHeight, Image image, Image fillImage,
      Graphics graphics) {
    try {
      int width = image.getWidth();
      int height = image.getHeight();
      int left = (areaWidth - width) >> 1;
      int top = (areaHeight - height) >> 1;
      graphics.setColor(0);
      graphics.fillRect(0, 0, areaWidth, areaHeight);
      graphics.setClip(left, top, width, height);
      graphics.setColor(colorMode == 0 ? 16518161 : 10027008);
      graphics.fillRect(left, top, width, height);
      if (colorMode == 0) {
        graphics.setColor(0);
        // progress / i is the fill fraction, so i must be nonzero. With i 10, progress 5 and
        // height 40, the fill image is drawn 20 px below top and black covers from there down.
        graphics.fillRect(left, top + progress * height / i, width, 32 + height - (top + progress * height / i));
        graphics.drawImage(fillImage, left, top + progress * height / i, 20);
        graphics.drawImage(image, left, top, 20);
      }
    } catch (Exception exception) {
      exception.printStackTrace();
    }
  }

  private void drawIntro(Graphics graphics) {
    if (introFrame == 0) {
      // introFrame steps by 2, and the clip width introFrame * 10 reveals the wordmark, growing to
      // 120 px by frame 12. Both images then show until frame 30, when they are released and
      // fillValue becomes 1.
      introFrame += 2;
      graphics.setColor(16777215);
      graphics.fillRect(0, 0, screenWidth, screenHeight);
      imageCar = loadImage("/monternet.png");
      background = loadImage("/monternetword.png");
      graphics.setClip(28, 105, introFrame * 10, 20);
      graphics.drawImage(background, 28, 105, 20);
    } else if (introFrame < 12) {
      introFrame += 2;
      graphics.setClip(28, 105, introFrame * 10, 20);
      graphics.drawImage(background, 28, 105, 20);
    } else if (introFrame == 12) {
      introFrame += 2;
      graphics.setClip(0, 0, screenWidth, screenHeight);
    } else if (introFrame < 30) {
      introFrame += 2;
      graphics.drawImage(imageCar, 27, 30, 20);
      graphics.drawImage(background, 28, 105, 20);
    } else if (introFrame == 30) {
      fillValue = 1;
      imageCar = null;
      background = null;
      introFrame = 0;
    }
  }

  private void drawSplash(Graphics graphics) {
    if (introFrame < 30) {
      if (imageRoad == null) {
        imageRoad = loadImage("/sinalogo.png");
      }
      graphics.setColor(16777215);
      graphics.fillRect(0, 0, screenWidth, screenHeight);
      graphics.drawImage(imageRoad, (screenWidth / 2), (screenHeight / 2 - imageRoad.getHeight() / 2), 17);
      introFrame++;
    } else {
      introFrame = 0;
      fillValue = 2;
    }
  }

  // ===== Instance State =====

  private TrackTable carModel;

  private Image[] carFrames, menuImages, imagesNumbers, uiImages;
  private Image[] aesImages, backgroundImages;
  private Image background, imageCar, imageRoad;
  private Image[] aeCarImages, fontImages, fcCarImages;
  private Vector items;
  private Scroller playerScroller, rival;
  private Image[] flagFrames;
  private StageDialogue animator;
  private String statusText;
  private Random random;
  private Player engineSound;

  private int screenWidth, screenHeight;
  private final byte variant;
  private int state;
  private byte stage, blinkTimer, flagTimer, challengeStep;
  private boolean boostActive, endSent, crashed;
  private boolean raceReady, flappingLeft, flappingRight;
  private boolean started, paused, altMode, clipEnabled;
  private boolean ready, inPits, countdownDone;
  private boolean introDone, busy, modeRunnable, fading;
  private int flashColor, countdownValue;
  private int roadLeft, roadRight;
  private int leftLimit, rightLimit, carWidth, marginX;
  private int difficultyOffset, phase, direction, hideTimer, baseStep;
  private int distance, angle, iconX, speedDelta, baseY, baseX;
  private int distanceGap, laneRow, bandIndex, bonusPoints, curveTicks;
  private int elapsedTime;
  private int[] carPosX, carPosY, carSpeed, carAngle;
  private int[] enemyScoreA, endPoint, enemyLaneY, enemyRowA;
  private int[] frontPoint, bottomStart, backPoint, backEnd;
  private int[] leftStart, leftPoint, bgColor;
  private int[][] progressPoints, ballPoints, curveMap;
  private int[][] heightMap, collisionMap;
  private int[] laneOffsets;
  private long distance2;
  private long overspeedMillis;
  private int arrowFrame, bannerStep, counter, lapTimer, countdown;
  private int fillValue, introFrame;
}
