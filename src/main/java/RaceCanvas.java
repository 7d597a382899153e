import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

// Main game canvas: runs the frame loop and dispatches input, updates and painting by state.
public class RaceCanvas extends Canvas implements Runnable {
    private int screenWidth;
    private int screenHeight;
    private final String versionText;
    private final int groundColor;
    private final int trackLength;
    private final int hudOffset;
    private final byte speedStep;
    private final byte accelStep;
    private final byte maxStep;
    private final byte directionUp;
    private final byte directionRight;
    private final byte directionDown;
    private final byte directionLeft;
    private final byte flagOff;
    private final byte flagOn;
    private final byte maxSpeedLevel;
    private final byte keyUp;
    private final byte keyDown;
    private final byte keyLeft;
    private final byte keyRight;
    private final byte keySelect;
    private final byte keySoftLeft;
    private final byte keySoftRight;
    private final byte stateMenu;
    private final byte stateRace;
    private final byte stateStory;
    private final byte stateSettings;
    private final byte stateHelp;
    private final byte stateLoading;
    private final byte stateChallenge;
    private final byte stateAbout;
    private final byte stateLogo;
    private final byte stateRecords;
    private final int timeLimit;
    private final byte maxPercent;
    private final String[] helpLines;
    private final String[] aboutLines;
    private volatile Thread gameThread;
    private byte frameDelay;
    private long frameTime;
    private boolean exiting;
    private boolean challengeMode;
    private boolean rivalOnTrack;
    private boolean accelerating;
    private boolean soundEnabled;
    private boolean turningLeft;
    private boolean turningRight;
    private boolean curveShown;
    private boolean drifting;
    private boolean soundOn;
    private boolean vibrateOn;
    private boolean braking;
    private boolean pulseRising;
    private boolean atScrollBottom;
    private boolean atScrollTop;
    private boolean started;
    private boolean paused;
    private boolean altMode;
    private boolean firstFrame;
    private boolean finished;
    private boolean overtaking;
    private boolean raceOver;
    private boolean won;
    private boolean confirmPending;
    private boolean isBehind;
    private boolean inEndScene;
    private boolean collided;
    private boolean modeRunnable;
    private boolean lapDone;
    private boolean rivalAhead;
    private boolean slowMotion;
    private boolean redrawAll;
    private boolean needsInit;
    private Image[] carImages;
    private Image[] rivalImages;
    private Image[] roadImages;
    private Image[] menuImages;
    private Image[] aesImages;
    private Image[] numberImages;
    private Image[] smokeImages;
    private Image[] signImages;
    private Image[] sceneryImages;
    private long raceMillis;
    private long[] bestTimes;
    private int speed;
    private int steerLimit;
    private int gear;
    private int countdown;
    private int menuSelection;
    private int pauseSelection;
    private int helpSelection;
    private int state;
    private byte stageNumber;
    private int scriptNumber;
    private int frameCounter;
    private int distanceOffset;
    private int scrollOffset;
    private int carFrame;
    private int animFrame;
    private int bounceIndex;
    private int playerX;
    private int playerY;
    private int rivalX;
    private int rivalY;
    private int roadLeft;
    private int roadRight;
    private int roadTop;
    private int roadBottom;
    private int lap;
    private int heldKey;
    private int shakeAmount;
    private int cameraX;
    private int cameraY;
    private int curveIndex;
    private int curveTimer;
    private int curveDirection;
    private int segmentIndex;
    private int segmentOffset;
    private int horizonY;
    private int finishLineRow;
    private int layerOffsetY;
    private int skidX;
    private int skidY;
    private int flashTimer;
    private int messageTimer;
    private int driftTimer;
    private int driftAngle;
    private int loadProgress;
    private int animTick;
    private int[] leftEntryPoint;
    private int[] rightEntryPoint;
    /**
     * x of the left road edge for each screen row, as used by the finish line and roadside marks.
     * rightEdgeX holds the right edge.
     */
    private int[] leftEdgeX;
    private int[] rightEdgeX;
    private int[] roadWidths;
    private int[] roadOffsets;
    private int[] rightArcTop;
    private int[] rightArcSide;
    private int[] leftArcTop;
    private int[] leftArcSide;
    private int[] leftCorner;
    private int[] rightCorner;
    private int[] leftEdgeNear;
    private int[] rightEdgeNear;
    private int[] leftBendPoint;
    private int[] rightBendPoint;
    private int[] skyColor;
    private int[][] roadPoints;
    private int[][] treePoints;
    private int[][] signPoints;
    private int[][] spritePoints;
    private int[][] curvePoints;
    private int[] roadColors;
    private byte roadType;
    private byte skyType;
    private byte turnDirection;
    private byte inputDelay;
    private byte gearIndex;
    private byte driftDirection;
    private byte collisionType;
    private byte menuAnim;
    private byte markTimer;
    private byte soundVolume;
    private byte maxStage;
    private byte endSceneStep;
    private String modeName;
    private String messageText;
    private String[] menuItems;
    private TrackTable trackTable;
    private StageDialogue dialogue;
    private Vector roadMarks;
    private InitialDmid midlet;
    private Scroller playerCar;
    private Scroller rival;
    private String carCode;
    private String rivalCarCode;
    private Random random;
    private long overspeedMillis;
    private Image[] aeImages;
    private String[] carNames;
    private String[] arrowFrames;
    private int[] carTopSpeeds;
    private int selectedCar;
    private int bannerStep;
    private int counter;
    private int scrollX;
    private int scrollY;
    private int[] bounceTable;
    private String resultText;
    private int[] resultValues;
    private boolean musicStarted;
    private Player musicPlayer;
    /**
     * 91 non-decreasing entries from 0 to 256.
     */
    private static final short[] sinTable = {0, 4, 8, 13, 17, 22, 26, 31, 35, 40, 44, 48, 53, 57, 61, 66, 70, 74, 79, 83, 87,
            91, 95, 100, 104, 108, 112, 116, 120, 124, 127, 131, 135, 139, 143, 146, 150, 154, 157, 161, 164, 167, 171,
            174, 177, 181, 184, 187, 190, 193, 196, 198, 201, 204, 207, 209, 212, 214, 217, 219, 221, 223, 226, 228,
            230, 232, 233, 235, 237, 238, 240, 242, 243, 244, 246, 247, 248, 249, 250, 251, 252, 252, 253, 254, 254,
            255, 255, 255, 255, 255, 256};
    private int logoStep;
    private int introFrame;
    private Image logoImage;
    private Image logoFillImage;
    private Image titleImage;
    private Image arrowImage;
    private Image frameImage;

    private boolean airborne;
    private boolean innerRailHit;
    private boolean outerRailHit;
    private boolean atFinish;
    private boolean stageDone;
    private boolean finishing;
    private boolean locked;
    private boolean collisionFlag;
    private boolean hasRival;
    private boolean confirmExit;
    private boolean animDirection;
    private Image[] sprites;
    private int settingsRow;
    private int frameCount;
    private int leftLimit;
    private int rightLimit;
    private int edgeLimit;
    private int phase;
    private int direction;
    private int baseStep;
    private int distance;
    private int angle;
    private int moonX;
    private int leftTrailRow;
    private int rightTrailRow;
    private int tickCount;
    private int curveTicks;
    private int dialogueTicks;
    private int x;
    private int stepCount;
    private int[][] trackLayout;
    private byte screenMode;
    private byte subState;
    private int optionRow;
    private int extraCount;
    private String title;
    private int gauge;
    private boolean finishedFlag;
    private Image[] backgroundImages;
    private Image[] spriteImages;
    private int curtainStep;
    private int steerTicks;
    private int farRoadWidth;
    private int horizonRow;
    private int frame;
    private int bridgeFrame;
    private int stepCounter;
    private int[] homePosition;
    private int[][] ballPoints;
    /**
     * Each row is an [x, y] point in screen pixels, and the rows of ballPoints are the same.
     */
    private int[][] curveMap;
    private int[][] leftArcPoints;
    private int[][] rightArcPoints;
    private byte scrollTick;
    private byte availableCount;
    private String[] levelNames;
    private int score;
    private boolean routesSet;
    private boolean curveReached;
    private boolean drawPending;
    private boolean drawPendingAlt;
    private boolean hitLeftWall;
    private boolean hitRightWall;
    private boolean clipEnabled;
    private boolean showTurnSign;
    private boolean blocked;
    private boolean fading;
    private boolean countdownHeld;
    private int[] anchorPoint;
    private Image[] raceImages;
    private Image[] uiImages;
    private Image monternetWordImage;
    private int animFrame2;
    private byte frameTicks;
    private byte effectTimer;
    private int revealSize;
    private String trackName;
    private int introState;
    private int speedDelta;
    private int countdownValue;
    private int introOffset;
    private int startDelay;
    private int sectionMarks[];
    private byte animTimer;
    private boolean inputLatch;
    private byte countdownTicks;
    private byte turnSignTimer;
    private int distanceGap;
    private boolean courseHidden;
    private boolean cornering;
    private boolean active;
    private boolean recovering;
    private boolean recoveryStarted;
    private boolean menuAnimating;
    private boolean idle;
    private boolean waiting;
    private Image[] manImages;
    private Image[] gtImages;
    private Image[] fcImages;
    private int loading;
    private int menuIndex;
    private int menuOffsetY;
    private int tick;
    private int rightBound;
    private int maxGap;
    private int topLimit;
    private int introX;
    private int lapCount;
    private int rivalDelay;
    private int dropMargin;
    private int rivalSpeed;
    private int gapWidth;
    private int raceTime;
    private byte rivalTimer;
    private byte option;
    private byte subOption;
    private String message;
    private String treeSet;
    private int[] bgIndices;
    private Image monternetImage, sinaLogoImage;
    private Image[] aeCarImages, fontImages, fcCarImages;
    private Image[] flagFrames;
    private Player music;
    private int flashColor;
    private int marginX;
    private int[] treeBands;
    private int arrowFrame, lapTimer;

    RaceCanvas(InitialDmid midlet) {
        screenWidth = 176;
        screenHeight = 208;
        versionText = "ver 1.0.9";
        groundColor = 3682869;
        trackLength = 370;
        hudOffset = 90;
        speedStep = 2;
        accelStep = 4;
        maxStep = 10;
        directionUp = 0;
        directionRight = 1;
        directionDown = 2;
        directionLeft = 3;
        flagOff = 0;
        flagOn = 1;
        maxSpeedLevel = 21;
        keyUp = -1;
        keyDown = -6;
        keyLeft = -2;
        keyRight = -5;
        keySelect = -20;
        keySoftLeft = -21;
        keySoftRight = -22;
        stateMenu = 0;
        stateRace = 1;
        stateStory = 2;
        stateSettings = 3;
        stateHelp = 4;
        stateLoading = 5;
        stateChallenge = 6;
        stateAbout = 7;
        stateLogo = 8;
        stateRecords = 9;
        // The time-limit race is lost past these ten minutes.
        timeLimit = 600000;
        maxPercent = 100;
        helpLines = new String[]{"\u5728\u901f\u5ea6\u4e3a 0\u65f6\uff0c\u65e0\u6cd5\u8f6c",
                "\u5411\uff0c\u6309 2\u952e\u540e\u81ea\u52a8\u52a0\u901f",
                "\u5de6\u8f6c\u70b9\u6309 4\u952e\uff0c\u53f3\u8f6c\u70b9",
                "\u6309 6\u952e \uff0c\u5239\u8f66\u70b9\u6309 8\u952e",
                "\u8f6c\u5f2f\u65f6\u6301\u7eed\u6309\u4f4f 4\u952e",
                "\u62166\u952e2\u79d2\u5de6\u53f3\uff0c\u542f\u52a8\u6f02",
                "\u79fb\u72b6\u6001\uff0c\u5728\u8fd9\u4e2a\u8fc7\u7a0b\u4e2d",
                "\u70b9\u6309\u6216\u8005\u957f\u6309\u65b9\u5411\u952e",
                "\u8c03\u6574\u6f02\u79fb\u7684\u65b9\u5411\uff0c\u5f53\u8f66",
                "\u5934\u548c\u9053\u8def\u57fa\u672c\u5e73\u884c\u7684",
                "\u65f6\u5019\u7ed3\u675f\u6f02\u79fb\u72b6\u6001\u3002"};
        aboutLines = new String[]{"\u6f02\u79fb\uff01 \u6f02\u79fb\uff01 \u6f02\u79fb\uff01 \u8457",
                "\u540d\u8d5b\u8f66\u52a8\u753b\u300a\u5934\u6587\u5b57D\u300b",
                "\u5b8c\u5168\u624b\u673a\u79fb\u690d\u7248\u3002\u5fe0\u5b9e",
                "\u5267\u60c5\u7684\u516b\u5173\u4e0d\u540c\u6a21\u5f0f\u6bd4",
                "\u8d5b\uff0c\u60ca\u4eba\u76843D\u89c6\u89c9\u6548\u679c\u516d",
                "\u79cd\u767b\u573a\u8f66\u8f86\uff0c\u652f\u6301\u5404\u8d5b\u9053",
                "\u7f51\u7edc\u79ef\u5206\u4e0a\u4f20\uff0c\u7528\u6210\u7ee9\u8d62",
                "\u53d6\u51a0\u519b\uff0c\u6210\u4e3a\u6f02\u79fb\u4e4b\u738b\u3002"};
        gameThread = null;
        frameDelay = 50;
        exiting = false;
        challengeMode = false;
        rivalOnTrack = true;
        accelerating = false;
        soundEnabled = false;
        turningLeft = false;
        turningRight = false;
        curveShown = false;
        drifting = false;
        soundOn = true;
        vibrateOn = true;
        braking = false;
        pulseRising = false;
        started = false;
        paused = false;
        altMode = false;
        firstFrame = true;
        finished = false;
        overtaking = false;
        raceOver = false;
        won = false;
        confirmPending = false;
        isBehind = false;
        inEndScene = false;
        collided = false;
        modeRunnable = true;
        lapDone = false;
        rivalAhead = false;
        slowMotion = false;
        redrawAll = true;
        needsInit = false;
        raceMillis = 0L;
        // The loader's values replace these in the constructor. The array needs eight entries, one
        // per stage.
        bestTimes = new long[]{0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L};
        speed = 0;
        steerLimit = 20;
        gear = 0;
        countdown = 3;
        menuSelection = 0;
        pauseSelection = 0;
        helpSelection = 0;
        stageNumber = 2;
        scriptNumber = 1;
        frameCounter = 0;
        scrollOffset = 0;
        carFrame = 14;
        animFrame = 0;
        bounceIndex = 19;
        lap = 0;
        heldKey = -100;
        shakeAmount = 5;
        cameraX = 0;
        cameraY = 0;
        curveIndex = 0;
        curveTimer = 0;
        curveDirection = 0;
        segmentIndex = 0;
        segmentOffset = 0;
        horizonY = 0;
        finishLineRow = 0;
        layerOffsetY = 0;
        skidX = 0;
        skidY = 0;
        flashTimer = 0;
        messageTimer = 0;
        driftTimer = 0;
        driftAngle = 0;
        leftEntryPoint = new int[]{0, 0};
        rightEntryPoint = new int[]{0, 0};
        leftEdgeX = new int[]{0, 0};
        rightEdgeX = new int[]{0, 0};
        rightArcTop = new int[]{30, 40};
        rightArcSide = new int[]{150, 100};
        leftArcTop = new int[]{0, 0};
        leftArcSide = new int[]{0, 0};
        leftCorner = new int[]{0, 0};
        rightCorner = new int[]{0, 0};
        leftEdgeNear = new int[]{0, 0};
        rightEdgeNear = new int[]{0, 0};
        leftBendPoint = new int[]{0, 0};
        rightBendPoint = new int[]{0, 0};
        homePosition = new int[]{0, 0};
        sectionMarks = new int[]{0, 0};
        skyColor = new int[]{41, 1, 71};
        roadPoints = null;
        roadType = 0;
        skyType = 0;
        turnDirection = 0;
        inputDelay = 0;
        gearIndex = 0;
        driftDirection = 0;
        collisionType = 0;
        menuAnim = 0;
        markTimer = 0;
        soundVolume = 0;
        maxStage = 3;
        endSceneStep = 0;
        modeName = "";
        messageText = "";
        menuItems = new String[]{"\u6545\u4e8b\u6a21\u5f0f", "\u6311\u6218\u6a21\u5f0f", "\u8bbe \u7f6e ", "\u5e2e \u52a9",
                "\u5173 \u4e8e", "\u6700\u597d\u6210\u7ee9", "\u9000 \u51fa"};
        carCode = "ae";
        rivalCarCode = "fc";
        overspeedMillis = 3100L;
        aeImages = null;
        // carNames and carTopSpeeds are parallel arrays of six entries.
        carNames = new String[]{"AE86 Trueno", "SKYLINE GT-R BUR32 ", "RX-7 FC3S", "AE86 Levin", "AE85 Levin",
                "LancerEvolution III"};
        arrowFrames = new String[]{"<  ", " < ", "  <", " < ", "  >", " > ", ">  ", " > "};
        carTopSpeeds = new int[]{130, 220, 170, 150, 115, 200};
        selectedCar = 0;
        bannerStep = 0;
        counter = 0;
        scrollX = 0;
        scrollY = 0;
        // A rise-and-fall offset of 0..5 over 20 entries. The start index 19 is its last entry.
        bounceTable = new int[]{0, 0, 1, 1, 2, 2, 3, 3, 4, 4, 5, 5, 4, 4, 3, 3, 2, 2, 1, 1};
        musicStarted = false;
        // Both width and height are fixed values and are not read back from the canvas after
        // switching to full screen.
        setFullScreenMode(true);
        screenWidth = 176;
        screenHeight = 204;
        System.out.println("screenWidth:" + screenWidth);
        System.out.println("screenHeight:" + screenHeight);
        this.midlet = midlet;
        maxStage = midlet.getMaxState();
        bestTimes = midlet.getBestTimes();
        uiImages = loadImages(new String[]{"/select0.png", "/select1.png", "/main1.png"});
        state = stateLogo;
        setFullScreenMode(true);
    }

    public synchronized void stopThread() {
        this.gameThread = null;
    }

    public synchronized void startThread() {
        this.gameThread = new Thread(this);
        this.gameThread.start();
    }

    public void run() {
        Thread current = Thread.currentThread();
        try {
            // The loop runs only while this thread is still the one stored in gameThread.
            // stopThread clears the field and startThread replaces it, so an older thread finishes
            // its current frame and exits at the next check.
            while (current == this.gameThread) {
                long frameStart = System.currentTimeMillis();
                // While exiting, nothing is updated or painted, but the loop keeps pacing until
                // the thread reference changes.
                if (!this.exiting) {
                    // States 2, 5, 7, 8 and 9 have no per-frame update. They change only through
                    // keys or from paint.
                    // The update holds the monitor too, so handleKey never changes the state or
                    // releases the race in the middle of a frame's update.
                    synchronized (this) {
                        switch (this.state) {
                            case 0:
                                this.updateMainMenu();
                                break;
                            case 1:
                                // modeName carries the race mode name that decideOutcome
                                // matches against.
                                this.decideOutcome(this.modeName);
                                this.updateGame();
                                break;
                            case 3:
                                this.updateSettings();
                                break;
                            case 4:
                                this.updateHelp();
                                break;
                            case 6:
                                this.updateVehicleSelect();
                                break;
                            default:
                                break;
                        }
                    }
                    this.repaint();
                    this.serviceRepaints();
                }

                System.gc();
                // Frame pacing aims at frameDelay (50 ms). For example, an 18 ms frame sleeps 32
                // ms. A frame of 50 ms or more gets no sleep, and the next frame starts at once.
                this.frameTime = System.currentTimeMillis() - frameStart;

                if (this.frameTime < this.frameDelay) {
                    synchronized (this) {
                        // The sleep runs while holding this object's monitor, so the synchronized
                        // handleKey, startThread and stopThread wait until it ends.
                        Thread.sleep(this.frameDelay - this.frameTime);
                        System.gc();
                    }
                }
            }
        } catch (Exception ex) {
            System.out.println("Thread error:   " + ex.getMessage());
        }
    }

    public void keyPressed(int rawKey) {
        int keyCode = InitialDmid.minisoyoKeyConvert(rawKey);
        // Only soft-left during a race, soft-right and key 5 reach handleKey.
        // All other keys are only recorded in heldKey for the per-frame update methods to poll.
        if (keyCode == keySoftLeft && this.state == stateRace || keyCode == keySoftRight || keyCode == KEY_NUM5) {
            this.handleKey(keyCode);
            this.heldKey = -100;
        }

        // Pausing by these keys is allowed only after the race has started and before
        // raceOver.
        if (this.state == stateRace && this.started && !this.raceOver && (keyCode == -23 || keyCode == -10) && !this.paused) {
            this.pauseSelection = 0;
            this.paused = true;
        }

        // heldKey ends up as the last pressed code whatever happened above. keyReleased puts it
        // back to -100, which the code uses for no key held.
        this.heldKey = keyCode;
    }

    public void keyReleased(int rawKey) {
        InitialDmid.minisoyoKeyConvert(rawKey);
        this.heldKey = -100;
    }

    // Synchronized like handleKey, so a key that leaves the race never frees what a paint is drawing.
    public synchronized void paint(Graphics graphics) {
        try {
            graphics.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL));
            switch (state) {
                case 0:
                    this.drawMainMenu(graphics);
                    break;
                case 1:
                    // The race layers are drawn shifted down by layerOffsetY. The error text below
                    // subtracts it again so it stays at the top of the screen.
                    graphics.translate(0, layerOffsetY);

                    // The layers are painted back to front, so reordering these calls changes what
                    // covers what.
                    this.paintBackground(graphics);
                    this.paintGround(graphics);
                    this.paintBridge(graphics);
                    this.paintPlayfield(graphics);
                    this.paintTrails(graphics);
                    this.drawCourse(graphics);
                    this.paintLanes(graphics);
                    this.paintWallHits(graphics);
                    // In the end scene, paintEndScene takes the place of the cars, the HUD and the
                    // overlays.
                    if (inEndScene) {
                        this.paintEndScene(graphics);
                        break;
                    }
                    // While a curve is shown outside altMode, paintPlayfield draws the player cars.
                    if (!curveShown || altMode) {
                        this.paintPlayers(graphics);
                    }
                    this.drawHud(graphics);
                    this.updateFade(graphics);
                    this.drawPauseMenu(graphics, 50);
                    this.drawResultPanel(graphics, 40);
                    break;
                case 2:
                    this.drawDialogue(graphics);
                    this.updateFade(graphics);
                    break;
                case 3:
                    this.drawSettings(graphics);
                    break;
                case 4:
                    this.drawHelp(graphics);
                    break;
                case 5:
                    this.drawLoading(graphics);
                    break;
                case 6:
                    this.drawVehicleSelect(graphics);
                    break;
                case 7:
                    this.drawAbout(graphics);
                    break;
                case 8:
                    // logoStep picks the logo stage. Stage 2 loads its two images once, then
                    // advances introFrame by 4 on each paint before the call uses it. Starting
                    // from 0, the 11th paint reaches 44 (> 40), which loads the menu images and
                    // switches state from inside paint.
                    switch (this.logoStep) {
                        case 0:
                            this.drawIntro(graphics);
                            break;
                        case 1:
                            this.drawSplash(graphics);
                            break;
                        case 2:
                            if (this.logoImage == null) {
                                this.logoImage = RaceCanvas.loadImage("/01.png");
                            }
                            if (this.logoFillImage == null) {
                                this.logoFillImage = RaceCanvas.loadImage("/02.png");
                            }

                            this.drawLogoMask(40, this.introFrame += 4, 0, this.screenWidth, this.screenHeight, this.logoImage, this.logoFillImage, graphics);
                            if (this.introFrame > 40) {
                                this.loadMenuImages();
                                this.state = stateSettings;
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                case 9:
                    this.paintScores(graphics);
                    break;
                default:
                    break;
            }
        } catch (Exception ex) {
            graphics.setColor(0xffffff);
            graphics.drawString(ex.toString(), 0, -layerOffsetY, Graphics.TOP | Graphics.LEFT);
        }
    }

    // Decides win or loss for the current race mode once, then stops the music on a win.
    private void decideOutcome(String mode) {
        if (!this.modeRunnable) {
            return;
        }
        setMusicEnabled(this.soundEnabled && this.started);
        // This mode is lost when raceMillis passes timeLimit. It is won if raceOver arrives first.
        if (mode == "限时赛" && this.started) {
            if (this.raceMillis > timeLimit) {
                this.won = false;
                this.raceOver = true;
                modeRunnable = false;
            } else if (this.raceOver) {
                this.won = true;
                modeRunnable = false;
            }
        } else if (mode == "限速赛") {
            // This mode is lost as soon as overspeedMillis drops below zero. Otherwise it is won
            // at raceOver.
            if (this.overspeedMillis < 0L) {
                this.won = false;
                this.raceOver = true;
                modeRunnable = false;
            } else if (this.raceOver) {
                this.won = true;
                modeRunnable = false;
            }
        } else if (mode == "超车赛") {
            // This mode is won at once when not behind and rivalOnTrack is off. Reaching
            // raceOver first is a loss.
            if (!this.isBehind && !this.rivalOnTrack) {
                this.won = true;
                this.raceOver = true;
                modeRunnable = false;
            } else if (this.raceOver) {
                this.won = false;
                modeRunnable = false;
            }
        } else if (mode == "标准赛" && this.raceOver) {
            // In challenge mode this mode sets no outcome here, so won keeps its earlier
            // value.
            if (this.challengeMode) {
                modeRunnable = false;
                return;
            }
            if (this.rivalOnTrack) {
                // finishLineRow is subtracted on both sides, so this is simply the player's Y being
                // smaller than the rival's.
                this.won = (this.playerCar.getY() - this.finishLineRow) < (this.rival.getY() - this.finishLineRow);
                modeRunnable = false;
            } else {
                this.won = !isBehind;
                modeRunnable = false;
            }
        }
        if (this.won) {
            stopMusic();
        }
    }

    /**
     * Synchronized, so key handling never overlaps the run loop's sleep.
     */
    private synchronized void handleKey(int keyCode) {
        switch (this.state) {
            case 0:
                switch (this.menuSelection) {
                    case 0:
                        // The first press only arms confirmation and sets stageNumber 1. On the
                        // second press, stageNumber 0 cancels, and any other value starts the story
                        // at page stageNumber*2-1. For example, stageNumber 3 gives page 5.
                        if (!this.confirmPending) {
                            this.stageNumber = 1;
                            this.confirmPending = true;
                            break;
                        }
                        if (this.stageNumber == 0) {
                            this.confirmPending = false;
                            break;
                        }
                        this.scriptNumber = this.stageNumber * 2 - 1;
                        // A story race is never a challenge, whatever the last race was.
                        this.challengeMode = false;
                        this.initGame();
                        this.loadManImages();
                        this.state = stateStory;
                        break;
                    case 1:
                        // Entering challenge selection loads the car image sequences before the
                        // state changes, so the state-6 paint finds them loaded.
                        this.aeImages = this.loadImageSequence("ae", 11);
                        this.aesImages = this.loadImageSequence("aes", 10);
                        this.counter = 0;
                        this.stageNumber = 1;
                        this.bannerStep = 0;
                        this.state = stateChallenge;
                        this.heldKey = -100;
                        break;
                    case 2:
                        this.state = stateSettings;
                        this.inputDelay = 0;
                        break;
                    case 3:
                        this.resetTick();
                        this.scrollOffset = 0;
                        this.state = stateHelp;
                        this.heldKey = -100;
                        this.inputDelay = 0;
                        break;
                    case 4:
                        this.state = stateAbout;
                        break;
                    case 5:
                        this.state = stateRecords;
                        this.heldKey = -100;
                        this.inputDelay = 0;
                        break;
                    case 6:
                        this.exiting = true;
                        this.midlet.destroyApp(true);
                        break;
                    default:
                        break;
                }
                break;
            case 1:
                // The final end scene is left only by soft-right at its last step (endSceneStep 4).
                // That path also frees the race resources and returns to the main menu.
                if (inEndScene && endSceneStep == 4 && keyCode == keySoftRight) {
                    stopMusic();
                    inEndScene = false;
                    needsInit = true;
                    this.releaseResources();
                    this.loadMenuImages();
                    this.state = stateMenu;
                    break;
                }
                if (!paused && !inEndScene) {
                    if (this.raceOver && keyCode == keySoftRight) {
                        if (challengeMode) {
                            // stageNumber is 1-based and indexes bestTimes (eight
                            // entries), so it must stay within 1..8. A smaller raceMillis counts as
                            // the better time.
                            if (this.raceMillis < this.bestTimes[this.stageNumber - 1]) {
                                this.bestTimes[this.stageNumber - 1] = this.raceMillis;
                                this.midlet.saveRecords(maxStage, this.bestTimes);
                            }
                            this.needsInit = true;
                            this.releaseResources();
                            this.midlet.showScoreCanvas(new int[]{this.stageNumber, (int) this.raceMillis});
                            break;
                        }
                        if (this.won) {
                            // A won stage shows the even page stageNumber*2, and a lost one shows
                            // the odd page before it.
                            this.scriptNumber = this.stageNumber * 2;
                            int newRecord = 0;
                            int unlocked = 0;
                            if (this.raceMillis < this.bestTimes[this.stageNumber - 1]) {
                                newRecord = 1;
                            }
                            // Stage 7 outside challenge mode never stores a record.
                            if (!this.challengeMode && this.stageNumber == 7) {
                                newRecord = 0;
                            }
                            if (newRecord != 0) {
                                this.bestTimes[this.stageNumber - 1] = this.raceMillis;
                            }

                            System.out.println("maxState=" + this.maxStage + "  currentState=" + this.stageNumber);
                            // Unlock the next stage, up to stage 8
                            if (!this.challengeMode && this.maxStage < this.stageNumber + 1 && this.maxStage + 1 <= 8 && this.stageNumber + 1 <= 8) {
                                this.maxStage = (byte) (this.stageNumber + 1);
                                unlocked = 1;
                                System.out.println("SaveState Max=" + this.maxStage);
                            }

                            // Records are written only when a time or an unlock changed.
                            if (newRecord != 0 || unlocked != 0) {
                                this.midlet.saveRecords(this.maxStage, this.bestTimes);
                            }
                        } else {
                            this.scriptNumber = this.stageNumber * 2 - 1;
                        }

                        this.releaseResources();
                        this.loadManImages();
                        this.state = stateStory;
                        break;
                    }
                    // keyPressed forwards soft-left only in a race, so this is the pause entry for
                    // soft-left.
                    if (keyCode == keySoftLeft) {
                        this.pauseSelection = 0;
                        this.paused = true;
                    }
                    break;
                }
                if (paused && !inEndScene) {
                    if (keyCode == keySoftRight) {
                        this.handleMenuChoice();
                    }
                }
                break;
            case 2:
                this.advanceDialogue();
                break;
            case 7:
                // About returns to the settings list when it was opened from there (helpSelection
                // 2), and to the main menu otherwise.
                if (this.helpSelection == 2) {
                    this.state = stateHelp;
                    break;
                }
                this.state = stateMenu;
                break;
            case 9:
                this.state = stateMenu;
                break;
            default:
                break;
        }
    }

    private void updateHelp() {
        // inputDelay counts frames up to 10, and each action needs more than 5. A held key
        // therefore repeats about every 6 frames, roughly 300 ms at the 50 ms frame time.
        if (this.inputDelay < 10) {
            ++this.inputDelay;
        }

        if ((this.heldKey == KEY_NUM2 || this.heldKey == keyUp) && this.inputDelay > 5) {
            // Selections 0..3 are the list and wrap at both ends. Selections 4 and 5 are sub-pages
            // where up and down scroll by 5 only while the matching limit flag allows it.
            if (this.helpSelection > 3) {
                if (this.atScrollTop) {
                    scrollOffset += 5;
                }
            } else {
                this.helpSelection = this.helpSelection == 0 ? 3 : this.helpSelection - 1;
            }

            this.inputDelay = 0;
        } else if ((this.heldKey == KEY_NUM8 || this.heldKey == keyDown) && this.inputDelay > 5) {
            if (this.helpSelection > 3) {
                if (this.atScrollBottom) {
                    scrollOffset -= 5;
                }
            } else {
                this.helpSelection = this.helpSelection == 3 ? 0 : this.helpSelection + 1;
            }

            this.inputDelay = 0;
        } else if (this.heldKey == keySoftRight && this.inputDelay > 5) {
            if (this.helpSelection == 0) {
                this.resetTick();
                this.helpSelection = 4;
            } else if (this.helpSelection == 1) {
                this.resetTick();
                this.helpSelection = 5;
            } else if (this.helpSelection == 2) {
                this.state = stateAbout;
            } else if (this.helpSelection == 3) {
                // The exit item goes back to the race when a pause is pending, and to the main
                // menu otherwise.
                if (this.paused) {
                    this.state = stateRace;
                } else {
                    this.state = stateMenu;
                }
            } else if (this.helpSelection == 4) {
                this.helpSelection = 0;
            } else if (this.helpSelection == 5) {
                this.helpSelection = 1;
            }

            this.inputDelay = 0;
        }
    }

    // Background, title and rules shared by the settings, help, about and challenge screens.
    private void drawPanel(Graphics g, String title) {
        g.drawImage(uiImages[2], 0, 0, Graphics.TOP | Graphics.LEFT);
        drawColoredText(g, title, 5, 5, Graphics.TOP | Graphics.LEFT, 0xf4f106);
        g.setColor(41, 41, 41);
        g.drawLine(0, 30, screenWidth, 30);
        g.drawLine(0, screenHeight - 30, screenWidth, screenHeight - 30);
    }

    // Settings, driven by updateSettings: the sound row (settingsRow 0) and the back row (1).
    private void drawSettings(Graphics g) {
        drawPanel(g, "[ 设 置 ]");
        drawColoredText(g, "声音:  < " + (soundEnabled ? "开" : "关") + " >", 30, 60, Graphics.TOP | Graphics.LEFT,
                settingsRow == 0 ? 0xf4f106 : 0xffffff);
        drawColoredText(g, "返 回", 30, 85, Graphics.TOP | Graphics.LEFT, settingsRow == 1 ? 0xf4f106 : 0xffffff);
        g.drawImage(uiImages[1], 3, screenHeight - 3, Graphics.BOTTOM | Graphics.LEFT);
    }

    // Help, driven by updateHelp: the list of four (helpSelection 0-3), or page 4 (helpLines)
    // or page 5 (the race type of each track), scrolled by scrollOffset.
    private void drawHelp(Graphics g) {
        drawPanel(g, "[ 帮 助 ]");
        g.drawImage(uiImages[0], screenWidth - 3, screenHeight - 3, Graphics.BOTTOM | Graphics.RIGHT);
        if (helpSelection <= 3) {
            String[] entries = {"操作说明", "比赛类型", "关 于", "返 回"};
            for (int i = 0; i < entries.length; i++) {
                drawColoredText(g, entries[i], screenWidth / 2, 50 + i * 25, Graphics.TOP | Graphics.HCENTER,
                        i == helpSelection ? 0xf4f106 : 0xffffff);
            }
            scrollOffset = 0;
            return;
        }
        String[] lines = helpLines;
        if (helpSelection == 5) {
            TrackTable table = new TrackTable();
            lines = new String[TrackTable.trackNames.length];
            for (int i = 0; i < lines.length; i++) {
                lines[i] = TrackTable.trackNames[i] + "  " + table.getModeName(i + 1);
            }
        }
        int lineHeight = g.getFont().getHeight() + 2;
        g.setColor(0xffffff);
        g.setClip(0, 32, screenWidth, screenHeight - 64);
        for (int i = 0; i < lines.length; i++) {
            g.drawString(lines[i], 8, 36 + scrollOffset + i * lineHeight, Graphics.TOP | Graphics.LEFT);
        }
        g.setClip(0, 0, screenWidth, screenHeight);
        // The flags say whether text lies beyond the top or the bottom of the page.
        atScrollTop = scrollOffset < 0;
        atScrollBottom = 36 + scrollOffset + lines.length * lineHeight > screenHeight - 32;
    }

    private void drawAbout(Graphics g) {
        drawPanel(g, "[ 关 于 ]");
        drawColoredText(g, versionText, screenWidth - 5, 5, Graphics.TOP | Graphics.RIGHT, 0xffffff);
        for (int i = 0; i < aboutLines.length; i++) {
            g.drawString(aboutLines[i], 8, 36 + i * 16, Graphics.TOP | Graphics.LEFT);
        }
        g.drawImage(uiImages[0], screenWidth - 3, screenHeight - 3, Graphics.BOTTOM | Graphics.RIGHT);
    }

    // Nothing else steps loadNextAsset: each paint shows how far it is and runs one step.
    private void drawLoading(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        drawColoredText(g, "载入中...", screenWidth / 2, screenHeight / 2 - 20, Graphics.TOP | Graphics.HCENTER, 0xffffff);
        g.drawRect(20, screenHeight / 2, screenWidth - 40, 8);
        g.fillRect(22, screenHeight / 2 + 2, (screenWidth - 44) * loading / 10, 5);
        loadNextAsset();
    }

    // Challenge set-up, driven by updateVehicleSelect: rows car, track, start and back (optionRow).
    private void drawVehicleSelect(Graphics g) {
        drawPanel(g, "[ 挑 战 赛 ]");
        bannerStep = (bannerStep + 1) % 12;
        g.drawImage(aeImages[0], screenWidth / 2, 65, Graphics.VCENTER | Graphics.HCENTER);
        drawColoredText(g, carTopSpeeds[selectedCar] + " KPH", screenWidth / 2, 85, Graphics.TOP | Graphics.HCENTER, 0xffffff);
        String[] rows = {carNames[selectedCar], TrackTable.trackNames[stageNumber - 1], "开 始", "返 回"};
        for (int i = 0; i < rows.length; i++) {
            String text = rows[i];
            if (i == optionRow && i < 2) {
                text = arrowFrames[bannerStep / 3] + text + arrowFrames[bannerStep / 3 + 4];
            }
            drawColoredText(g, text, screenWidth / 2, 105 + i * 16, Graphics.TOP | Graphics.HCENTER,
                    i == optionRow ? 0xf4f106 : 0xffffff);
        }
        g.drawImage(uiImages[1], 3, screenHeight - 3, Graphics.BOTTOM | Graphics.LEFT);
        g.drawImage(uiImages[0], screenWidth - 3, screenHeight - 3, Graphics.BOTTOM | Graphics.RIGHT);
    }

    // Story script of page scriptNumber, rows {speaker, portrait number (100: none), text}. The
    // text is typed out a character a frame; advanceDialogue, once dialogueTicks reaches 10, shows
    // the rest (showRest) or moves to the next row when rowShown says the row is whole.
    private void drawDialogue(Graphics g) {
        String[][] script = dialogue.getStageScript(scriptNumber);
        if (script == null || dialogue.rowIndex >= script.length) {
            // An opening is over, or no script follows the last stage: load the race or the end scene.
            state = stateLoading;
            return;
        }
        String[] row = script[dialogue.rowIndex];
        if (!dialogue.rowShown) {
            if (dialogue.rowTicks == 0 && dialogue.showRest == 0) {
                dialogue.typedLength = 0;
            }
            dialogue.rowTicks++;
            dialogue.typedLength = dialogue.showRest != 0 ? row[2].length() : dialogue.typedLength + 1;
            if (dialogue.typedLength >= row[2].length()) {
                dialogue.typedLength = row[2].length();
                dialogue.rowShown = true;
            }
        }
        dialogueTicks++;
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        int portrait = Integer.parseInt(row[1]);
        if (portrait != 100) {
            g.drawImage(manImages[portrait], animDirection ? screenWidth - 4 : 4, 98,
                    Graphics.BOTTOM | (animDirection ? Graphics.RIGHT : Graphics.LEFT));
        }
        g.setColor(41, 41, 41);
        g.fillRect(0, 100, screenWidth, screenHeight - 100);
        drawColoredText(g, row[0], 6, 103, Graphics.TOP | Graphics.LEFT, 0xf4f106);
        String text = row[2].substring(0, dialogue.typedLength);
        int perLine = (screenWidth - 16) / g.getFont().getHeight();
        g.setColor(0xffffff);
        for (int i = 0; i * perLine < text.length(); i++) {
            g.drawString(text.substring(i * perLine, Math.min(text.length(), (i + 1) * perLine)), 8,
                    120 + i * (g.getFont().getHeight() + 1), Graphics.TOP | Graphics.LEFT);
        }
        if (dialogue.rowShown) {
            g.drawImage(uiImages[0], screenWidth - 3, screenHeight - 3, Graphics.BOTTOM | Graphics.RIGHT);
        }
    }

    // While paused: the five entries of handleMenuChoice, pauseSelection marked.
    private void drawPauseMenu(Graphics g, int y) {
        if (!paused) {
            return;
        }
        String[] entries = {"继续游戏", confirmExit ? "确定重新开始?" : "重新开始", "设 置", "帮 助", "主 菜 单"};
        g.setColor(41, 41, 41);
        g.fillRect(30, y, screenWidth - 60, entries.length * 18 + 8);
        for (int i = 0; i < entries.length; i++) {
            drawColoredText(g, entries[i], screenWidth / 2, y + 5 + i * 18, Graphics.TOP | Graphics.HCENTER,
                    i == pauseSelection ? 0xf4f106 : 0xffffff);
        }
    }

    // Once the race is over: won or lost, or done in challenge mode, and the time.
    private void drawResultPanel(Graphics g, int y) {
        if (!raceOver) {
            return;
        }
        g.setColor(41, 41, 41);
        g.fillRect(20, y, screenWidth - 40, 56);
        drawColoredText(g, challengeMode ? "完 成" : won ? "胜 利" : "失 败", screenWidth / 2, y + 8,
                Graphics.TOP | Graphics.HCENTER, 0xf4f106);
        drawColoredText(g, "时间: " + splitTime(raceMillis), screenWidth / 2, y + 30, Graphics.TOP | Graphics.HCENTER, 0xffffff);
        g.drawImage(uiImages[0], screenWidth - 3, screenHeight - 3 - layerOffsetY, Graphics.BOTTOM | Graphics.RIGHT);
    }

    // A time in ms as minutes, seconds and hundredths, two digits each: 3599590 is 59:59:59.
    private String splitTime(long millis) {
        int[] time = {(int) (millis / 60000), (int) (millis / 1000 % 60), (int) (millis / 10 % 100)};
        return time[0] / 10 + "" + time[0] % 10 + ":" + time[1] / 10 + time[1] % 10 + ":" + time[2] / 10 + time[2] % 10;
    }

    // The tree size (backgroundImages 2 to 6, largest first) for a screen row, by the bands that
    // buildRoadMarks puts in treeBands.
    private int treeSizeForRow(int row) {
        for (int i = 1; i < treeBands.length; i++) {
            if (row >= treeBands[i]) {
                return i + 1;
            }
        }
        return 6;
    }

    // The ten points, left to right, of the quarter arc that drawCurve draws from a (its top) to b
    // (its side) around (a[0], b[1]): side 'r' is rightArcTop to rightArcSide into rightArcPoints,
    // 'l' is leftArcTop to leftArcSide into leftArcPoints.
    private void buildArcPoints(int w, int h, char side) {
        int[] a = side == 'r' ? rightArcTop : leftArcTop;
        int[] b = side == 'r' ? rightArcSide : leftArcSide;
        int[][] points = side == 'r' ? rightArcPoints : leftArcPoints;
        for (int i = 0; i < 10; i++) {
            int deg = direction == 0 ? 90 - i * 10 : 180 - i * 10;
            points[i][0] = a[0] + (cosDeg(deg) * w >> 8);
            points[i][1] = b[1] - (sinDeg(deg) * h >> 8);
        }
    }

    // Keeps the player inside the bridge edge at (x, y): 2 is the edge on its left, 4 the one on
    // its right. Like checkWallCollision on the road, a touch pushes it back and slows it.
    private void keepInsideBendEdge(int side, int x, int y) {
        if (!inRange(playerCar.getY(), y, y + 2)) {
            return;
        }
        if (side == 2 && playerCar.getX() < x) {
            playerCar.addAngle(15);
            playerCar.moveBy(15, 0);
            playerCar.slowBy(2);
            hitLeftWall = true;
        } else if (side == 4 && playerCar.getX() + playerCar.getFrameWidth() > x) {
            playerCar.addAngle(-15);
            playerCar.moveBy(-15, 0);
            playerCar.slowBy(2);
            hitRightWall = true;
        }
    }

	/** Handle some pause menu functionality.*/
	private void updateSettings() {
		if(inputDelay < 10) ++inputDelay;
	
		// On up or down, settingsRow flips between 0 and 1 at most every 6 frames.
		if(heldKey == KEY_NUM8 || heldKey == keyDown || heldKey == KEY_NUM2 || heldKey == keyUp)
			if(inputDelay > 5) {
				inputDelay = 0;
				settingsRow = settingsRow == 0 ? 1 : 0;
			}
			
		// The sound toggle acts only while settingsRow is 0. Resetting delay stops one press from
		// toggling twice.
		if((heldKey == keyLeft || heldKey == KEY_NUM4) && inputDelay > 5 && settingsRow == 0) {
			if(!soundEnabled) {
				soundEnabled = true;
				if(paused)
					setMusicEnabled(soundEnabled);
			}
			else if(soundEnabled) {
				soundEnabled = false;
				stopMusic();
			}
			inputDelay = 0;
		}
		
		if((heldKey == keyRight || heldKey == KEY_NUM6) && inputDelay > 5 && settingsRow == 0) {
			if(!soundEnabled) {
				soundEnabled = true;
				if(paused)
					setMusicEnabled(soundEnabled);
			}
			else if(soundEnabled) {
				soundEnabled = false;
				stopMusic();
			}
			inputDelay = 0;
		}
			
		// Leaving needs a longer wait than moving, and the menu returns to the race if paused,
		// otherwise to the main menu.
		if((heldKey == keySoftLeft || (settingsRow == 1 && (heldKey == keySoftRight || heldKey == keySelect))) && inputDelay > 9) {
			inputDelay = 0;
			state = paused ? stateRace : stateMenu;
		}
	}
	
	/** Advances the stage script and moves on to the next level when the script ends.*/	
	private void advanceDialogue() {
		// dialogueTicks acts as a divider. The script only steps once it reaches 10, and it is
		// reset here, not incremented.
		if(dialogueTicks < 10) return;
		dialogueTicks = 0;
		if(dialogue.rowShown) {
			dialogue.rowIndex++;
			dialogue.rowShown = false;
			dialogue.showRest = 0;
			animDirection = !animDirection;
		}
		else dialogue.showRest = dialogue.scrollStep;
		if(dialogue.rowIndex >= dialogue.getStageScript(scriptNumber).length) {
			// While won is false, a finished script waits here and leaves rowTicks,
			// lapCount and retryCount untouched.
			if(!won) return;
			dialogue.rowIndex = 0;
			won = false;
			stageNumber++;
			// Unlock the reached level and store the records
			if(maxStage < stageNumber && maxStage <= 8 && stageNumber <= 8) {
				maxStage = stageNumber;
				midlet.saveRecords(maxStage, bestTimes);
			}
			// Each level has its own script index: level 3 gives 3 * 2 - 1 = 5.
			scriptNumber = stageNumber * 2 - 1;
		}
		dialogue.rowTicks = 0;
		dialogue.lapCount = 0;
		dialogue.retryCount = 0;
	}
	
	/** Selection of a tab, or of a level while the level choice is open. */
	private void updateMainMenu() {
		if(inputDelay < 10) ++inputDelay;
		
		if(heldKey == KEY_NUM6 || heldKey == keyRight || heldKey == keyDown) {
			if(inputDelay > 5) {
				inputDelay = 0;
				if(confirmPending) {
					stageNumber++;
					// While choosing, the level wraps within 0 to maxStage, which holds the
					// highest unlocked level.
					if(stageNumber > maxStage) stageNumber = 0;
					return;
				}
				menuSelection += 1;
				if(menuSelection >= menuItems.length) menuSelection = 0;
				return;
			}
		}
			
		if(heldKey == KEY_NUM4 || heldKey == keyLeft || heldKey == keyUp) {
			if(inputDelay > 5) {
				inputDelay = 0;
				if(confirmPending) {
					stageNumber--;
					if(stageNumber < 0) stageNumber = maxStage;
					return;
				}
				menuSelection -= 1;
				if(menuSelection < 0) menuSelection = menuItems.length - 1;
				return;
			}
		}
		
		if(heldKey == keySoftLeft && confirmPending) {
			confirmPending = false;
		}
	}
	
	/** Take care all the menu related activities.*/
	private void updateVehicleSelect() {
		// delay counts to 16 here because changing the car needs more than 15 frames, while moving
		// between rows needs more than 5.
		if(inputDelay < 0x10) inputDelay++;
		
		if(heldKey == KEY_NUM2 || heldKey == keyUp) {
			if(inputDelay > 5) {
				optionRow--;
				// optionRow cycles through rows 0 to 3.
				if(optionRow < 0) optionRow = 3;
				inputDelay = 0;
			}
		}
			
		if(heldKey == KEY_NUM8 || heldKey == keyDown) {
			if(inputDelay > 5) {
				optionRow++;
				if(optionRow > 3) optionRow = 0;
				inputDelay = 0;
			}
		}
		
		switch(optionRow) {
		case 0:
			if(heldKey == KEY_NUM4 || heldKey == keyLeft) {
				if(inputDelay > 15) {
					inputDelay = 0;
					selectedCar = (selectedCar < carNames.length - 1) ? selectedCar + 1 : 0;
				}
			}
			
			if(heldKey == KEY_NUM6 || heldKey == keyRight) {
				if(inputDelay > 15) {
					inputDelay = 0;
					selectedCar = (selectedCar > 0) ? selectedCar - 1 : carNames.length - 1;
				}
			}
			
			// delay was incremented on entry, so it is 0 here only when a key reset it during this
			// call, and the car images reload once per change rather than every frame.
			if(inputDelay == 0) {
				// Cars 0, 3 and 4 share one image set, as do cars 1 and 5. An index outside 0 to 5
				// keeps the previous carCode.
				if(selectedCar == 0 || selectedCar == 3 || selectedCar == 4) carCode = "ae";
				else if(selectedCar == 1 || selectedCar == 5) carCode = "gt";
				else if(selectedCar == 2) carCode = "fc";
				aeImages = loadImageSequence(carCode, 11);
			}
			break;
		case 1:
			if(heldKey == KEY_NUM4 || heldKey == keyLeft) {
				if(inputDelay > 5) {
					inputDelay = 0;
					// Here the level wraps within 1 to maxStage. In updateMainMenu it wraps within
					// 0 to maxStage.
					if(stageNumber > 1) stageNumber -= 1;
					else stageNumber = maxStage;
					break;
				}
			}
			
			if(heldKey == KEY_NUM6  || heldKey == keyRight) {
				if(inputDelay > 5) {
					inputDelay = 0;
					if(stageNumber < maxStage) stageNumber += 1;
					else stageNumber = 1;
				}
			}
			break;
		default:
			break;
		}
			
		if(heldKey == keySoftRight) {
			if(optionRow == 3) {
				clearImages();
				state = stateMenu;
			}
			else if(optionRow == 2) {
				challengeMode = true;
				state = stateLoading;
			}
		}
		
		if(heldKey == keySoftLeft) {
			clearImages();
			state = stateMenu;
		}
	}
	
	/**Update the game variables like time pause etc.*/
	private void updateGame() {
		if(raceOver) return;
		
		// While paused, only pause menu navigation runs, and race time does not advance.
		if(paused) {
			if(inputDelay < 15) ++inputDelay;
			
			if(heldKey == KEY_NUM2 || heldKey == keyUp) {
				if(inputDelay > 10) {
					inputDelay = 0;
					pauseSelection--;
					// pauseSelection wraps within 0 to 4, matching the cases in handleMenuChoice.
					if(pauseSelection < 0) pauseSelection = 4;
					return;
				}
			}
			
			if(heldKey == KEY_NUM8 || heldKey == keyDown) {
				if(inputDelay > 10) {
					inputDelay = 0;
					pauseSelection++;
					if(pauseSelection > 4) pauseSelection = 0;
				}
			}
			return;
		}
		
		if(!started) return;
		
		// Race time grows by frameDelay once per update while racing.
		if(!raceOver && started && !paused)
			raceMillis += frameDelay;
		
		// The track moves with the angle from the previous frame, before this frame's key is
		// applied.
		moveTrack();
		
		if(heldKey == KEY_NUM2 || heldKey == KEY_NUM5 || heldKey == keyUp || heldKey == keySelect) {
			// Off the straight, accelerating is refused while leaning below -45 at a speed of 110
			// or more.
			if(phase != 0 && playerCar.getAngle() < -45 && playerCar.getSpeed() >= 110)
				return;
			playerCar.accelerate();
		}
		else if(heldKey == KEY_NUM8 || heldKey == keyDown) {
			playerCar.brake();
			playerCar.reduceRevs(3);
		}
		else if(heldKey == KEY_NUM6 || heldKey == keyRight) {
			// Steering needs a positive speed, so a stopped car cannot turn.
			if(playerCar.getSpeed() <= 0) return;
			playerCar.reduceRevs(1);
			switch(phase) {
			case 0:
				playerCar.addAngle(5);
				break;
			case 1:
				steerRight();
				break;
			case 2:
				leanOutOfCurve();
				break;
			case 3:
				swerveRight();
				break;
			}
		}
		else if(heldKey == KEY_NUM4 || heldKey == keyLeft) {
			if(playerCar.getSpeed() <= 0) return;
			playerCar.reduceRevs(1);
			switch(phase) {
			case 0:
				playerCar.addAngle(-5);
				break;
			case 1:
				steerLeft();
				break;
			case 2:
				leanIntoCurve();
				break;
			case 3:
				swerveLeft();
				break;
			}
		}
		else if(heldKey == -100) {
			playerCar.reduceRevs(1);
			// No key held: let the steering drift back to straight
			if(phase == 0 && !paused) {
				if(playerCar.getAngle() < 0) playerCar.addAngle(2);
				else playerCar.addAngle(-2);
				// Snaps to straight near zero: an angle of 1 becomes -1 after the step and is then
				// zeroed.
				if(Math.abs(playerCar.getAngle()) < 2) playerCar.addAngle(-playerCar.getAngle());
			}
		}
	}
	
	/** Runs the chosen entry of the pause menu. */	
	private void handleMenuChoice() {
		// While the restart confirmation is shown, the next choice answers it: restart again
		// reloads the stage, any other entry cancels.
		if(confirmExit) {
			confirmExit = false;
			if(pauseSelection == 1) state = stateLoading;
			return;
		}
		
		switch(pauseSelection) {
		case 0:
			paused = false;
			break;
		case 1:
			if(challengeMode) {
				state = stateLoading;
			} else {
				confirmExit = true;
			}
			break;
		case 2:
			settingsRow = 0;
			state = stateSettings;
			inputDelay = 0;
			break;
		case 3:
			resetTick();
			state = stateHelp;
			inputDelay = 0;
			break;
		case 4:
			// Flags are cleared and sound is closed before the stage is cleared and the main menu
			// is loaded.
			confirmPending = false;
			needsInit = true;
			inEndScene = false;
			stopMusic();
			releaseResources();
			loadMenuImages();
			state = stateMenu;
			break;
		default:
			break;
		}
	}
	
	/** Moves the track according to the kind of the current section. */
	private void moveTrack() {
		if(raceOver) return;
		
		// A status of -1, a lock or a car that cannot move freezes the track.
		if(playerCar.getTier() != -1 && !locked && playerCar.tick())
			switch(phase) {
			case 0:
				moveStraight();
				break;
			case 1:
				moveBend();
				break;
			case 2:
				moveSlope();
				break;
			case 3:
				if(altMode)
					moveAngledTurn();
				else
					moveTurn();
				break;
			}
	}
	
	/** Straight section: slides the car with the steering and moves the scenery. */
	private void moveStraight() {
		// Between -10 and 10 degrees the car does not slide sideways.
		if(inRange(playerCar.getAngle(), 10, 25) && !collisionFlag) playerCar.moveBy(3, 0);
		else if(playerCar.getAngle() >= 25 && !collisionFlag) playerCar.moveBy(5, 0);
		else if(inRange(playerCar.getAngle(), -25, -10) && !collisionFlag) playerCar.moveBy(-3, 0);
		else if(playerCar.getAngle() < -25 && !collisionFlag) playerCar.moveBy(-5, 0);
		
		// finishLineRow grows one row per frame up to screenHeight. Once the car is above it, the
		// race is over and every update stops.
		if(finishing) {
			if(finishLineRow < screenHeight) finishLineRow++;
			if(playerCar.getY() < finishLineRow) raceOver = true;
		}
		else if(playerCar.getDistance() < trackLayout[playerCar.getSection()][0] * 10 - 5) {
			airborne = false;
			playerCar.incrementDistance();
		}
		else if(playerCar.getDistance() == trackLayout[playerCar.getSection()][0] * 10 - 5) {
			playerCar.incrementDistance();
			startCurve(trackLayout[playerCar.getSection()][1]);
		}
		else if(playerCar.getDistance() > trackLayout[playerCar.getSection()][0] * 10 - 10) {
			if(atFinish) {
				updateRecovery();
				return;
			}
			if(direction == 0) {
				if(altMode) {
					leftCorner[1]++;
					rightCorner[1]++;
					// leftCorner[1] and rightCorner[1] index the edge tables by screen row, so
					// leftEdgeX and rightEdgeX must hold an entry for every row these counters
					// reach.
					leftCorner[0] = leftEdgeX[leftCorner[1]];
					rightCorner[0] = rightEdgeX[rightCorner[1]];
					int rise = rightCorner[1] - rightBendPoint[1];
					// Fixed point offset of the road markers for the current angle
					int shift = sinDeg(angle + 50) * (rise << 8) >> 16;
					leftBendPoint[0] = leftCorner[0] - shift;
					// The two markers are always 10 pixels apart.
					rightBendPoint[0] = leftBendPoint[0] + 10;
				} else if(leftArcSide[1] < screenHeight) {
					leftArcSide[1] += 3;
					rightArcSide[0] += 4;
					rightArcSide[1] += 2;
				} else {
					leftArcTop[0]--;
					leftArcTop[1] += 2;
					leftArcSide[0]--;
					leftArcSide[1] += 2;
					rightArcTop[1]++;
				}
			}
			if(direction == 1) {
				if(altMode) {
					leftCorner[1]++;
					rightCorner[1]++;
					leftCorner[0] = leftEdgeX[leftCorner[1]];
					rightCorner[0] = rightEdgeX[rightCorner[1]];
					int rise = leftCorner[1] - leftBendPoint[1];
					int shift = sinDeg(angle) * (rise << 8) >> 16;
					leftBendPoint[0] = leftCorner[0] + shift;
					rightBendPoint[0] = leftBendPoint[0] + 10;
				} else if(rightArcSide[1] < screenHeight) {
					rightArcSide[1] += 3;
					leftArcSide[0] -= 4;
					leftArcSide[1] += 2;
				} else {
					rightArcTop[0]++;
					rightArcTop[1] += 2;
					rightArcSide[0]++;
					rightArcSide[1] += 2;
					leftArcTop[1]++;
				}
			}
		}
	}
	
	/** Bend section: scrolls the road edges and the scenery through the bend. */
	private void moveBend() {
		if(direction == 0) {
			if(altMode) {
				// Markers and points move one row per frame until edgeLimit, then the points move
				// 3 rows at a time.
				if(leftBendPoint[1] < edgeLimit) {
					leftBendPoint[1]++;
					rightBendPoint[1]++;
					leftCorner[1]++;
					rightCorner[1]++;
					leftTrailRow++;
					rightTrailRow++;
				} else {
					rightCorner[1] += 3;
					rightTrailRow++;
					if(leftCorner[1] < screenHeight) {
						leftTrailRow += 3;
						leftCorner[1] += 3;
					}
				}
				// Rows are only looked up while they stay within screenHeight, so the edge tables
				// need screenHeight + 1 entries.
				if(leftCorner[1] <= screenHeight) leftCorner[0] = leftEdgeX[leftCorner[1]];
				if(rightCorner[1] <= screenHeight) rightCorner[0] = rightEdgeX[rightCorner[1]];
				// Leaning past the bend angle pushes strikes over baseStep at once.
				if(playerCar.getAngle() <= -angle) distance = baseStep + 1;
			} else {
				leftCorner[0]++;
				leftEdgeNear[0] += 3;
				leftEdgeNear[1] += 3;
				leftTrailRow++;
				rightArcTop[1]++;
				leftArcSide[1]++;
				// rightArcSide stops moving right 10 pixels past the screen edge.
				if(rightArcSide[0] < screenWidth + 10) rightArcSide[0] += 3;
				rightArcSide[1]++;
				rightCorner[0] += 4;
				if(leftArcSide[1] > screenHeight) {
					leftArcTop[1] += 2;
					leftArcSide[1] += 3;
				}
				rightEdgeNear[0] -= 5;
			}
		} else if(direction == 1) {
			if(altMode) {
				if(leftBendPoint[1] < edgeLimit) {
					leftBendPoint[1]++;
					rightBendPoint[1]++;
					leftCorner[1]++;
					rightCorner[1]++;
					leftTrailRow++;
					rightTrailRow++;
				} else {
					leftCorner[1] += 3;
					leftTrailRow++;
					if(rightCorner[1] < screenHeight) {
						rightCorner[1] += 3;
						rightTrailRow += 2;
					}
				}
				if(leftCorner[1] <= screenHeight) leftCorner[0] = leftEdgeX[leftCorner[1]];
				if(rightCorner[1] <= screenHeight) rightCorner[0] = rightEdgeX[rightCorner[1]];
				// In a right bend, a bend of 21 or more always counts as over the limit, whatever
				// the car's angle.
				if(playerCar.getAngle() >= angle || angle >= 21) {
					playerCar.addAngle(12);
					distance = baseStep + 1;
				}
			} else {
				rightCorner[0]--;
				rightEdgeNear[0]--;
				rightEdgeNear[1]++;
				rightTrailRow++;
				leftArcTop[1]++;
				rightArcSide[1]++;
				if(leftArcSide[0] > -10) leftArcSide[0] -= 3;
				leftArcSide[1]++;
				leftCorner[0] += 4;
				if(rightArcSide[1] > screenHeight) {
					rightArcTop[1] += 2;
					rightArcSide[1] += 3;
				}
				if(rightCorner[1] <= screenHeight - 30) {
					rightCorner[1] += 2;
					rightEdgeNear[1] += 2;
					rightTrailRow += 2;
				}
				leftEdgeNear[0] -= 5;
			}
		}
	}
	
	/** Slope section: pushes the car by its steering angle and counts strikes for leaning too far. */
	private void moveSlope() {
		if(altMode) {
			// A slope on a shaking road exceeds the strike limit at once and hands over to the
			// road handling.
			distance = baseStep + 1;
			phase = 3;
			return;
		}
		checkRailCollision();
		if(direction == 0) {
			if(!innerRailHit && !outerRailHit && !collisionFlag) {
				if(inRange(playerCar.getAngle(), -15, 0)) playerCar.moveBy(0, -3);
				else if(inRange(playerCar.getAngle(), -30, -15)) playerCar.moveBy(0, -2);
				else if(inRange(playerCar.getAngle(), -45, -30)) playerCar.moveBy(0, -1);
				else if(inRange(playerCar.getAngle(), 0, 25)) playerCar.moveBy(1, -3);
				else if(inRange(playerCar.getAngle(), 25, 45)) playerCar.moveBy(2, -2);
				else if(playerCar.getAngle() > 45) playerCar.moveBy(3, -2);
			}
			// Leaning 30 to 45 degrees against the slope costs one strike per frame, and beyond 45
			// it costs two.
			if(inRange(playerCar.getAngle(), -45, -30)) distance++;
			if(playerCar.getAngle() < -45) distance += 2;
		} else if(direction == 1) {
			if(!innerRailHit && !outerRailHit && !collisionFlag) {
				if(inRange(playerCar.getAngle(), 0, 15)) playerCar.moveBy(0, -3);
				else if(inRange(playerCar.getAngle(), 15, 30)) playerCar.moveBy(0, -2);
				else if(inRange(playerCar.getAngle(), 30, 45)) playerCar.moveBy(0, -1);
				else if(inRange(playerCar.getAngle(), -25, 0)) playerCar.moveBy(-1, -3);
				else if(inRange(playerCar.getAngle(), -45, -25)) playerCar.moveBy(-2, -2);
				else if(playerCar.getAngle() < -45) playerCar.moveBy(-3, -2);
			}
			if(inRange(playerCar.getAngle(), 30, 45)) distance++;
			if(playerCar.getAngle() > 45) distance += 2;
		}
	}
	
	/** Moves the road markers towards their targets and keeps the rival inside the road edges. */
	private void moveAngledTurn() {
		if(direction == 0) {
			if(hasRival) {
				// The rival is only clamped when its row is within 5 of an edge point's row.
				if(inRange(rival.getY(), leftCorner[1] - 5, leftCorner[1] + 5) && rival.getX() < leftCorner[0])
					rival.moveBy(leftCorner[0] - rival.getX(), 0);
				if(inRange(rival.getY(), rightCorner[1] - 5, rightCorner[1] + 5) && rival.getX() + rival.getFrameWidth() > rightCorner[0])
					rival.moveBy(rival.getX() + rival.getFrameWidth() - rightCorner[0], 0);
			}
			// Markers move 7 pixels per frame and can pass their target by up to 6. The turn
			// finishes only when both have reached or passed it.
			if(leftBendPoint[0] < leftLimit) leftBendPoint[0] += 7;
			if(rightBendPoint[0] < rightLimit) rightBendPoint[0] += 7;
			// The road edges only move every fourth frame
			if(curveTicks >= 3) {
				moonX++;
				// Edge points stop advancing once they reach the screen sides.
				if(leftCorner[0] > 0) {
					leftCorner[1]++;
					leftCorner[0] = leftEdgeX[leftCorner[1]];
				}
				if(rightCorner[0] < screenWidth) {
					rightCorner[1]++;
					rightCorner[0] = rightEdgeX[rightCorner[1]];
				}
				curveTicks = 0;
			} else curveTicks++;
			if(leftBendPoint[0] >= leftLimit && rightBendPoint[0] >= rightLimit) startNextSection();
		} else if(direction == 1) {
			if(hasRival) {
				if(inRange(rival.getY(), leftCorner[1] - 5, leftCorner[1] + 5) && rival.getX() < leftCorner[0])
					rival.moveBy(leftCorner[0] - rival.getX(), 0);
				if(inRange(rival.getY(), rightCorner[1] - 5, rightCorner[1] + 5) && rival.getX() + rival.getFrameWidth() > rightCorner[0])
					rival.moveBy(rival.getX() + rival.getFrameWidth() - rightCorner[0], 0);
			}
			if(leftBendPoint[0] > leftLimit) leftBendPoint[0] -= 7;
			if(rightBendPoint[0] > rightLimit) rightBendPoint[0] -= 7;
			if(curveTicks >= 3) {
				moonX--;
				if(leftCorner[0] > 0) {
					leftCorner[1]++;
					leftCorner[0] = leftEdgeX[leftCorner[1]];
				}
				if(rightCorner[0] < screenWidth) {
					rightCorner[1]++;
					rightCorner[0] = rightEdgeX[rightCorner[1]];
				}
				curveTicks = 0;
			} else curveTicks++;
			if(leftBendPoint[0] <= leftLimit && rightBendPoint[0] <= rightLimit) startNextSection();
		}
	}

    /**
     * Moves the scene one frame for the current direction. Then, when hasRival is set, it keeps
     * rival beside the road edge.
     */
    private void moveTurn()
    {
        // This branch handles direction 0. The direction 1 branch mirrors each step: left and
        // right limits swapped, leftEdgeX and rightEdgeX exchanged, x steps negated.
        if (direction == 0)
        {
            curveShown = false;
            frame += 1;
            playerCar.addAngle(1);
            playerCar.moveBy(2, 0);
            if (curveMap[0][0] < rightLimit)
            {
                curveMap[0][0] += 5;
            }
            else
            {
                curveMap[0][0] = rightLimit;
            }
            if (curveMap[0][1] > horizonRow)
            {
                curveMap[0][1] -= 2;
            }
            rightArcTop[0] = curveMap[0][0];
            rightArcTop[1] = curveMap[0][1];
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
            // rightEdgeX is indexed by y up to and including screenHeight, so it needs screenHeight
            // + 1 entries. Points below the screen skip the clamp.
            if (curveMap[1][1] <= screenHeight)
            {
                if (curveMap[1][0] > rightEdgeX[curveMap[1][1]])
                {
                    curveMap[1][0] = rightEdgeX[curveMap[1][1]];
                }
            }
            if (curveMap[2][1] <= screenHeight)
            {
                if (curveMap[2][0] > rightEdgeX[curveMap[2][1]])
                {
                    curveMap[2][0] = rightEdgeX[curveMap[2][1]];
                }
            }
            // Once point 3 runs off the bottom, its y is taken from the first rightArcPoints row
            // whose next entry lies right of its x. The loop reads rows 0 to 9, so rightArcPoints
            // needs at least 10 rows. With no match, y stays off-screen and the search repeats
            // next frame.
            if (curveMap[3][1] > screenHeight)
            {
                for (int idx = 0; idx < 9; idx++)
                {
                    if (rightArcPoints[(idx + 1)][0] > curveMap[3][0])
                    {
                        curveMap[3][1] = rightArcPoints[idx][1];
                        break;
                    }
                }
            }
            else if (curveMap[3][0] > rightEdgeX[curveMap[3][1]])
            {
                curveMap[3][0] = rightEdgeX[curveMap[3][1]];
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
            if (ballPoints[0][1] > horizonRow)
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
            if (ballPoints[1][0] <= leftEdgeX[ballPoints[1][1]])
            {
                ballPoints[1][0] = leftEdgeX[ballPoints[1][1]];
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
            // frame. Point 1 run off the bottom never comes back, so it counts as at its edge.
            boolean cornerAtEdge = ballPoints[0][0] == leftLimit;
            boolean curveAtEdge = curveMap[0][0] == rightLimit;
            boolean markerAtEdge = ballPoints[1][0] == leftEdgeX[ballPoints[1][1]];
            boolean actionAtEdge = curveMap[1][1] > screenHeight || curveMap[1][0] == rightEdgeX[curveMap[1][1]];
            if (cornerAtEdge && curveAtEdge && markerAtEdge && actionAtEdge)
            {
                startNextSection();
            }
        }
        else if (direction == 1)
        {
            curveShown = false;
            frame -= 1;
            playerCar.addAngle(-1);
            playerCar.moveBy(-2, 0);
            if (curveMap[0][0] > leftLimit)
            {
                curveMap[0][0] -= 5;
            }
            else
            {
                curveMap[0][0] = leftLimit;
            }
            if (curveMap[0][1] > horizonRow)
            {
                curveMap[0][1] -= 2;
            }
            leftArcTop[0] = curveMap[0][0];
            leftArcTop[1] = curveMap[0][1];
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
                if (curveMap[1][0] < leftEdgeX[curveMap[1][1]])
                {
                    curveMap[1][0] = leftEdgeX[curveMap[1][1]];
                }
            }
            if (curveMap[2][1] <= screenHeight)
            {
                if (curveMap[2][0] < leftEdgeX[curveMap[2][1]])
                {
                    curveMap[2][0] = leftEdgeX[curveMap[2][1]];
                }
            }
            if (curveMap[3][1] > screenHeight)
            {
                // Mirror of the search above, run on leftArcPoints from the right. It also reads
                // rows 0 to 9.
                for (int jdx = 9; jdx > 0; jdx--)
                {
                    if (leftArcPoints[(jdx - 1)][0] < curveMap[3][0])
                    {
                        curveMap[3][1] = leftArcPoints[jdx][1];
                        break;
                    }
                }
            }
            else if (curveMap[3][0] < leftEdgeX[curveMap[3][1]])
            {
                curveMap[3][0] = leftEdgeX[curveMap[3][1]];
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
            if (ballPoints[0][1] > horizonRow)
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
            if (ballPoints[1][0] >= rightEdgeX[ballPoints[1][1]])
            {
                ballPoints[1][0] = rightEdgeX[ballPoints[1][1]];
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
            boolean markerAtEdge = ballPoints[1][0] == rightEdgeX[ballPoints[1][1]];
            boolean actionAtEdge = curveMap[1][1] > screenHeight || curveMap[1][0] == leftEdgeX[curveMap[1][1]];
            if (cornerAtEdge && curveAtEdge && markerAtEdge && actionAtEdge)
            {
                startNextSection();
            }
        }
        if (hasRival)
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
                    // Only the first sampled row below rival is used, and the loop stops there
                    // whether or not the object moved. Each call moves it by at most 4 pixels.
                    if (rival.getY() < (anchorY + (step1 * 3)))
                    {
                        if (direction == 0)
                        {
                            if (rival.getX() > (liveEdgeX - 10))
                            {
                                rival.moveBy(-4, 0);
                            }
                            break;
                        }
                        if (direction == 1 && rival.getX() < (liveEdgeX + 10))
                        {
                            rival.moveBy(4, 0);
                        }
                        break;
                    }
                }
            }
            // The object may not overlap ballPoints[0][0]. Each clamp also moves it down one row.
            if (direction == 1)
            {
                if (((rival.getX() + rival.getFrameWidth()) > ballPoints[0][0]))
                {
                    rival.setPosition((ballPoints[0][0] - rival.getFrameWidth()), (rival.getY() + 1));
                }
            }
            else if (direction == 0)
            {
                if (rival.getX() < ballPoints[0][0])
                {
                    rival.setPosition(ballPoints[0][0], (rival.getY() + 1));
                }
            }
        }
    }

    private void steerLeft()
    {
        playerCar.moveBy(-1, 0);
        playerCar.addAngle(-10);
    }

    private void leanIntoCurve()
    {
        if (direction == 0)
        {
            // Until lean reaches -51 or below, each call shifts by 10 and moves the left lane
            // line's points by one pixel. The points move only while the front point is at least
            // 30 above the bottom.
            if (playerCar.getAngle() > -51)
            {
                playerCar.addAngle(-10);
                if (leftCorner[1] <= screenHeight - 30)
                {
                    leftCorner[0]++;
                    leftEdgeNear[0]++;
                    leftEdgeNear[1]++;
                }
            }
            steerTicks++;
            // After 5 ticks, with lean at -45 or above and speed at 100 or more, one extra
            // shift is made. The counter clears only once lean is -50 or lower.
            if (steerTicks >= 5 && playerCar.getAngle() >= -45 && playerCar.getSpeed() >= 100)
            {
                playerCar.addAngle(-10);
                if (playerCar.getAngle() <= -50)
                {
                    steerTicks = 0;
                }
            }
            if (inRange(playerCar.getAngle(), -30, -10))
            {
                playerCar.moveBy(-1, 0);
                // y returns toward homePosition[1] in steps of 2, so it can pass that row by one.
                if (playerCar.getY() < homePosition[1])
                {
                    playerCar.moveBy(0, 2);
                }
            }
            if (playerCar.getAngle() <= -30)
            {
                playerCar.moveBy(-2, 0);
                if (playerCar.getY() < homePosition[1])
                {
                    playerCar.moveBy(0, 2);
                }
            }
            // A lean of 10 to 52, which is against this direction, is pulled back by 10 per call.
            if (inRange(playerCar.getAngle(), 10, 52))
            {
                playerCar.addAngle(-10);
            }
        }
        else if (direction == 1)
        {
            if (playerCar.getAngle() <= 51)
            {
                playerCar.addAngle(10);
                if (rightCorner[1] <= screenHeight - 30)
                {
                    rightCorner[0]--;
                    rightEdgeNear[0]--;
                    rightEdgeNear[1]++;
                }
            }
            steerTicks++;
            if (steerTicks >= 5 && playerCar.getAngle() <= 51 && playerCar.getSpeed() >= 100)
            {
                playerCar.addAngle(10);
                if (playerCar.getAngle() >= 50)
                {
                    steerTicks = 0;
                }
            }
            if (inRange(playerCar.getAngle(), 10, 30))
            {
                playerCar.moveBy(1, 0);
                if (playerCar.getY() < homePosition[1])
                {
                    playerCar.moveBy(0, 2);
                }
            }
            if (playerCar.getAngle() >= 30)
            {
                playerCar.moveBy(2, 0);
                if (playerCar.getY() < homePosition[1])
                {
                    playerCar.moveBy(0, 2);
                }
            }
            if (inRange(playerCar.getAngle(), -52, -10))
            {
                playerCar.addAngle(10);
            }
        }
    }

    private void swerveLeft()
    {
        playerCar.addAngle(-10);
        playerCar.moveBy(-2, 0);
    }

    private void steerRight()
    {
        playerCar.moveBy(1, 0);
        playerCar.addAngle(10);
    }

    private void leanOutOfCurve()
    {
        if (direction == 0)
        {
            // In direction 0 the shift always happens. y returns toward homePosition[1] only while
            // lean is 60 or less.
            playerCar.addAngle(10);
            if (playerCar.getAngle() <= 60)
            {
                if (inRange(playerCar.getAngle(), 10, 30) && playerCar.getY() < homePosition[1])
                {
                    playerCar.moveBy(0, 2);
                }
                if (playerCar.getAngle() >= 30 && playerCar.getY() < homePosition[1])
                {
                    playerCar.moveBy(0, 2);
                }
            }
        }
        else if (direction == 1)
        {
            // This branch repeats the direction 1 branch of leanIntoCurve step for step.
            if (playerCar.getAngle() <= 51)
            {
                playerCar.addAngle(10);
                if (rightCorner[1] <= screenHeight - 30)
                {
                    rightCorner[0]--;
                    rightEdgeNear[0]--;
                    rightEdgeNear[1]++;
                }
            }
            steerTicks++;
            if (steerTicks >= 5 && playerCar.getAngle() <= 51 && playerCar.getSpeed() >= 100)
            {
                playerCar.addAngle(10);
                if (playerCar.getAngle() >= 50)
                {
                    steerTicks = 0;
                }
            }
            if (inRange(playerCar.getAngle(), 10, 30))
            {
                playerCar.moveBy(1, 0);
                if (playerCar.getY() < homePosition[1])
                {
                    playerCar.moveBy(0, 2);
                }
            }
            if (playerCar.getAngle() >= 30)
            {
                playerCar.moveBy(2, 0);
                if (playerCar.getY() < homePosition[1])
                {
                    playerCar.moveBy(0, 2);
                }
            }
            if (inRange(playerCar.getAngle(), -52, -10))
            {
                playerCar.addAngle(10);
            }
        }
    }

    private void swerveRight()
    {
        playerCar.addAngle(10);
        playerCar.moveBy(1, 0);
    }

    // Sky above the horizon, ground below it.
    private void paintBackground(Graphics g)
    {
        // When availableCount is 2 or more, no background is painted.
        if (availableCount >= 2)
        {
            return;
        }
        g.setColor(skyColor[0], skyColor[1], skyColor[2]);
        g.fillRect(0, -20, screenWidth, horizonRow + 20);
        g.setColor(groundColor);
        // Subtracting the current translation makes the ground end at screenHeight in device
        // coordinates.
        g.fillRect(0, horizonRow, screenWidth, (screenHeight - horizonRow) - g.getTranslateY());
    }

    private void paintLanes(Graphics g)
    {
        if ((phase == 3) && !altMode)
        {
            return;
        }
        if (finishing)
        {
            g.setColor(180, 180, 180);
            // Three rows are drawn, at finishLineRow and the two rows above it, each inset 6 pixels
            // from both edges. finishLineRow must be at least 2 and inside the edge tables.
            g.drawLine((leftEdgeX[finishLineRow] + 6), finishLineRow, (rightEdgeX[finishLineRow] - 6), finishLineRow);
            g.drawLine((leftEdgeX[finishLineRow - 2] + 6), finishLineRow - 2, (rightEdgeX[finishLineRow - 2] - 6), finishLineRow - 2);
            g.setColor(150, 150, 150);
            g.drawLine((leftEdgeX[finishLineRow - 1] + 6), finishLineRow - 1, (rightEdgeX[finishLineRow - 1] - 6), finishLineRow - 1);
        }
        g.setColor(0xffffff);
        int leftLeadX = leftCorner[0];
        int leftLeadY = leftCorner[1];
        // Each lane line is drawn twice, one pixel apart, to make it two pixels wide.
        g.drawLine(leftEdgeNear[0], leftEdgeNear[1], leftLeadX, leftLeadY);
        g.drawLine(leftEdgeNear[0] + 1, leftEdgeNear[1], leftLeadX, leftLeadY);
        int rightLeadX = rightCorner[0];
        int rightLeadY = rightCorner[1];
        g.drawLine(rightEdgeNear[0], rightEdgeNear[1], rightLeadX, rightLeadY);
        g.drawLine(rightEdgeNear[0] - 1, rightEdgeNear[1], rightLeadX, rightLeadY);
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
        int leftPointY = leftTrailRow;
        int rightPointX = screenWidth;
        int rightPointY = rightTrailRow;
        // In phases 1 and 2 the trails start at the back points. In other phases they start at the
        // screen sides, at rows leftTrailRow and rightTrailRow.
        if (((phase == 1) || (phase == 2)) && !altMode)
        {
            leftPointX = leftEdgeNear[0];
            leftPointY = leftEdgeNear[1];
            rightPointX = rightEdgeNear[0];
            rightPointY = rightEdgeNear[1];
        }
        g.setColor(162, 162, 162);
        g.drawLine(leftPointX, leftPointY - 7, leftCorner[0], leftCorner[1] - 7);
        g.drawLine(rightPointX, rightPointY - 7, rightCorner[0], rightCorner[1] - 7);
        g.setColor(99, 94, 82);
        g.drawLine(leftPointX, leftPointY - 6, leftCorner[0], leftCorner[1] - 6);
        g.drawLine(leftPointX, leftPointY - 5, leftCorner[0], leftCorner[1] - 5);
        g.drawLine(rightPointX, rightPointY - 6, rightCorner[0], rightCorner[1] - 6);
        g.drawLine(rightPointX, rightPointY - 5, rightCorner[0], rightCorner[1] - 5);
        g.setColor(41, 41, 41);
        g.drawLine(leftPointX, leftPointY - 3, leftCorner[0], leftCorner[1] - 3);
        g.drawLine(rightPointX, rightPointY - 3, rightCorner[0], rightCorner[1] - 3);
    }

    // Scrolls the roadside marks down, draws them beside both road edges and
    // periodically adds a new one at the horizon.
    private void paintRoadMarks(Graphics g)
    {
        for (int idx = 0; idx < roadMarks.size(); idx++)
        {
            int[] entry = ((int[])roadMarks.elementAt(idx));
            // Marks move 3 rows only on frames where scrollTick equals the tier, so a higher tier
            // scrolls them less often.
            if ((scrollTick == playerCar.getTier()) && !paused)
            {
                entry[0] += 3;
            }
            entry[1] = treeSizeForRow(entry[0]);
            // entry[0] indexes leftEdgeX and rightEdgeX, so marks at or past screenHeight are
            // dropped before any lookup.
            if (entry[0] >= screenHeight)
            {
                roadMarks.removeElementAt(idx--);
            }
            else
            {
                int markHalfWidth = 0;
                if (entry[0] > leftCorner[1])
                {
                    // The left image is pushed left so that its right end sits 13 pixels left of
                    // leftCorner[0].
                    int markX = leftEdgeX[entry[0]] - 13;
                    if ((markX + backgroundImages[entry[1]].getWidth()) > leftCorner[0])
                    {
                        markX = (leftCorner[0] - backgroundImages[entry[1]].getWidth()) - 13;
                    }
                    g.drawImage(backgroundImages[entry[1]], markX, entry[0], Graphics.BOTTOM | Graphics.LEFT);
                    drawMarker(g, leftEdgeX[entry[0]], entry[0]);
                }
                if (entry[0] > rightCorner[1])
                {
                    // Mirror: the right image's left end is kept 13 pixels right of
                    // rightCorner[0].
                    int markX = rightEdgeX[entry[0]] + 13;
                    if ((markX - backgroundImages[entry[1]].getWidth()) < rightCorner[0])
                    {
                        markX = rightCorner[0] + backgroundImages[entry[1]].getWidth() + 13;
                    }
                    g.drawImage(backgroundImages[entry[1]], markX, entry[0], Graphics.BOTTOM | Graphics.RIGHT);
                    drawMarker(g, rightEdgeX[entry[0]], entry[0]);
                }
            }
        }
        // scrollTick counts frames up to the tier and then resets, and every fourth reset adds a
        // mark at the horizon. With tier 2 there is one reset per 3 frames and one new mark per 12.
        // A tier of -1 stops both.
        if ((playerCar.getTier() != -1) && !paused)
        {
            if (scrollTick >= playerCar.getTier())
            {
                if (markTimer >= 3)
                {
                    addRoadMark(roadMarks, horizonRow, 8);
                    markTimer = 0;
                }
                else
                {
                    markTimer++;
                }
                scrollTick = 0;
            }
            else
            {
                scrollTick ++;
            }
        }
    }

    private void paintBridge(Graphics g)
    {
        if (!altMode)
        {
            return;
        }
        if ((playerCar.getTier() != -1) && !paused)
        {
            if (scrollTick >= playerCar.getTier())
            {
                // bridgeFrame runs from 1 to 5 and then wraps to 1. It is the image offset passed
                // to both side painters.
                if (bridgeFrame >= 5)
                {
                    bridgeFrame = 1;
                }
                else
                {
                    bridgeFrame ++;
                }
            }
        }
        g.setColor(groundColor);
        g.fillRect(leftBendPoint[0] - 5, leftBendPoint[1], 15, 10);
        // The side painted last overlaps the other, and the order flips with direction.
        if (direction == 0)
        {
            paintRightSide(g, bridgeFrame);
            drawShadowLine(g, rightBendPoint, rightCorner);
            g.setColor(0xffffff);
            g.drawLine(rightBendPoint[0], rightBendPoint[1], rightCorner[0], rightCorner[1]);
            g.drawLine(rightBendPoint[0] - 1, rightBendPoint[1], rightCorner[0] - 1, rightCorner[1]);
            g.drawLine(leftBendPoint[0], leftBendPoint[1], leftCorner[0], leftCorner[1]);
            g.drawLine(leftBendPoint[0] + 1, leftBendPoint[1], leftCorner[0] + 1, leftCorner[1]);
            drawShadowLine(g, leftBendPoint, leftCorner);
            paintLeftSide(g, bridgeFrame);
        }
        else if (direction == 1)
        {
            paintLeftSide(g, bridgeFrame);
            drawShadowLine(g, leftBendPoint, leftCorner);
            g.setColor(0xffffff);
            g.drawLine(leftBendPoint[0], leftBendPoint[1], leftCorner[0], leftCorner[1]);
            g.drawLine(leftBendPoint[0] + 1, leftBendPoint[1], leftCorner[0] + 1, leftCorner[1]);
            g.drawLine(rightBendPoint[0], rightBendPoint[1], rightCorner[0], rightCorner[1]);
            g.drawLine(rightBendPoint[0] - 1, rightBendPoint[1], rightCorner[0] - 1, rightCorner[1]);
            drawShadowLine(g, rightBendPoint, rightCorner);
            paintRightSide(g, bridgeFrame);
        }
    }

    // Walks the edge line two rows at a time, keeping the other car inside it
    // and drawing a roadside image every few steps.
    private void paintLeftSide(Graphics g, int imageStep)
    {
        int startX = leftBendPoint[0];
        int startY = leftBendPoint[1];
        int endX = leftCorner[0];
        int endY = leftCorner[1];
        int step = 0;
        if ((endX - startX) == 0)
        {
            return;
        }
        // Slope of the edge line in hundredths, so each x offset is level * 100 / slope. For
        // example, 60 rows over 30 columns gives 200, and level 10 then lies 5 columns from the
        // start. A vertical line or a flat slope returns before any division by zero.
        int slope = ((endY - startY) * 100) / (endX - startX);
        if (slope == 0)
        {
            return;
        }
        int curveBias = 0;
        if ((direction == 1) && rightBendPoint[1] >= horizonRow && phase != 3)
        {
            // The product is shifted right by 8, which divides it by 256. For example, a product
            // of 2560 gives a bias of 10 pixels.
            curveBias = (cotDeg(angle) * (leftCorner[1] - leftBendPoint[1])) >> 8;
            // These writes go to the fields, so the moved points also hold for paintRightSide and
            // for later frames. rightBendPoint always stays farRoadWidth to the right of
            // leftBendPoint.
            leftBendPoint[0] = leftCorner[0] + curveBias;
            rightBendPoint[0] = leftBendPoint[0] + farRoadWidth;
            startX = rightBendPoint[0];
        }
        int imageCount = 0;
        for (int level = 0; level <= (endY - startY); level += 2)
        {
            int xRun = (level * 100) / slope;
            // While rival lies in this two-row band and left of the edge minus 5, it is moved
            // right onto that line.
            if (hasRival && inRange(rival.getY(), level + startY, level + startY + 2) &&
                (rival.getX() < ((startX + xRun) - 5)))
            {
                rival.moveBy((startX + xRun) - 5 - rival.getX(), 0);
            }
            keepInsideBendEdge(2, startX + xRun, startY + level);
            step++;
            // step starts at 0 and is raised before this test, so imageStep picks the first step
            // that gets an image, and every third step after it gets one too. With imageStep 2 the
            // images fall on steps 2, 5 and 8, which are levels 2, 8 and 14. Because bridgeFrame
            // cycles from 1 to 5, the images shift along the edge from frame to frame.
            if (imageStep == step)
            {
                g.drawImage(backgroundImages[treeSizeForRow(startY + level)], (startX + xRun) - 5, startY + level, Graphics.BOTTOM | Graphics.RIGHT);
                // Only every other image gets a marker. When curveBias has bent the line, the
                // marker is raised 3 pixels.
                if ((imageCount % 2) == 0)
                {
                    if (curveBias != 0)
                    {
                        drawMarker(g, startX + xRun, startY + level - 3);
                    }
                    else
                    {
                        drawMarker(g, startX + xRun, startY + level);
                    }
                }
                imageCount++;
                imageStep = imageStep + 3;
            }
        }
    }

    private void paintRightSide(Graphics g, int imageStep)
    {
        int startX = rightBendPoint[0];
        int startY = rightBendPoint[1];
        int endX = rightCorner[0];
        int endY = rightCorner[1];
        int step = 0;
        if ((endX - startX) == 0)
        {
            return;
        }
        int slope = ((endY - startY) * 100) / (endX - startX);
        if (slope == 0)
        {
            return;
        }
        int curveBias = 0;
        // This is the same bend as in paintLeftSide, but for direction 0, with angle offset by 50
        // and the bias subtracted.
        if ((direction == 0) && leftBendPoint[1] >= horizonRow && phase != 3)
        {
            curveBias = (cotDeg(angle + 50) * (rightCorner[1] - rightBendPoint[1])) >> 8;
            leftBendPoint[0] = leftCorner[0] - curveBias;
            rightBendPoint[0] = leftBendPoint[0] + farRoadWidth;
            startX = leftBendPoint[0];
        }
        int imageCount = 0;
        for (int level = 0; level <= (endY - startY); level += 2)
        {
            int xRun = (level * 100) / slope;
            // Mirror: the object's right end is pushed back to the edge plus 5. Its speed
            // drops by 10 per push while it is above 50.
            if (hasRival && inRange(rival.getY(), level + startY, level + startY + 2) &&
                ((rival.getX() + rival.getFrameWidth()) > ((startX + xRun) + 5)))
            {
                rival.moveBy(-((rival.getX() + rival.getFrameWidth()) - ((startX + xRun) + 5)), 0);
                if (rival.getSpeed() > 50)
                {
                    rival.slowBy(10);
                }
            }
            keepInsideBendEdge(4, startX + xRun, startY + level);
            step++;
            if (imageStep == step)
            {
                g.drawImage(backgroundImages[treeSizeForRow(startY + level)], (startX + xRun) + 5, startY + level, Graphics.BOTTOM | Graphics.LEFT);
                if ((imageCount % 2) == 0)
                {
                    if (curveBias != 0)
                    {
                        drawMarker(g, startX + xRun, startY + level - 3);
                    }
                    else
                    {
                        drawMarker(g, startX + xRun, startY + level);
                    }
                }
                imageCount++;
                imageStep = imageStep + 3;
            }
        }
    }

  /**
   * Draws one quarter-arc bend from a to b: a white edge, then three darker arcs shifted by 6, 5,
   * 4 and 3 px that form a shaded rim. For direction 0 the box is centred on a's x and sweeps from
   * the top (a) clockwise to the right side (b). For a=(40,100) and b=(60,130) that gives cx=20,
   * cy=100, cw=40 and ch=60, so the centre is (40,130). For direction 1 the box starts at b's x
   * and sweeps from the top (a) to the left side (b). When clipEnabled is set, no clip is applied
   * and revealSize grows by 2 per call instead.
   */
  private void drawCurve(
      Graphics g, int[] a, int[] b, int x, int w) {
    if (this.direction == 0) {
      if (this.clipEnabled) {
        this.revealSize += 2;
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
        this.revealSize += 2;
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
   * Paints nothing in state 3. The track, trails and cars are drawn only when curveShown is set and
   * altMode is not; otherwise only the roadside marks. The cars are painted either before or after
   * the second track strip, depending on how far the rival is above the near end. This puts the
   * rival in front of or behind the track it overlaps.
   */
  private void paintPlayfield(Graphics g) {
    if (this.phase == 3) {
      return;
    }
    if (this.curveShown && !this.altMode) {
      int horizontalDist = Math.abs(this.rightArcSide[0] - this.rightArcTop[0]);
      int verticalDist = Math.abs(this.rightArcSide[1] - this.rightArcTop[1]);
      this.buildArcPoints(horizontalDist, verticalDist, 'r');
      horizontalDist = Math.abs(this.leftArcSide[0] - this.leftArcTop[0]);
      verticalDist = Math.abs(this.leftArcSide[1] - this.leftArcTop[1]);
      this.buildArcPoints(horizontalDist, verticalDist, 'l');
      // Both flags are raised here so each loop below runs at least its first advance step. Each
      // loop stops as soon as its flag is found cleared.
      this.drawPending = true;
      this.drawPendingAlt = true;
      if (this.direction == 0) {
        this.paintLeftTrail(g);
        if (this.clipEnabled) {
          // The clip is a strip revealSize wide that ends at rightLimit. This path makes two
          // drawCurve calls, which add 4 px per paint under clipEnabled, so the strip widens
          // leftward each frame.
          g.setClip(this.rightLimit - this.revealSize, 0,
              this.revealSize, this.screenHeight + 20);
        }
        for (int i = 0; i < 9; i++) {
          // keep the rival on top of the track segment it overlaps
          if (this.hasRival) {
            // Worked example for the snap below: point y=80, rival y=60 and height 20 give a
            // centre of 70, which is less than 80. It moves by 80-60-10-5=5, leaving the centre 5
            // px above the point.
            if (this.rightArcPoints[i][1] < this.rightCorner[1]
                && this.phase != 3) {
              if (this.rival.getY() < this.rightCorner[1]) {
                if (this.inRange(this.rightArcPoints[i][0], this.rival.getX(),
                    this.rival.getX() + this.rival.getFrameWidth())) {
                  if (this.rival.getY() + this.rival.getFrameHeight() / 2 < this.rightArcPoints[i][1]) {
                    this.rival.moveBy(0,
                        (this.rightArcPoints[i][1] - this.rival.getY() - this.rival.getFrameHeight() / 2) - 5);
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
            this.drawMarker(g, this.rightArcPoints[i][0],
                this.rightArcPoints[i][1]);
          }
        }
        this.drawCurve(g, this.rightArcTop, this.rightArcSide, 0,
            this.rightCorner[0]);
        // With hasRival on, the cars are drawn here only if the rival is more than 20 px above
        // leftCorner; the other case is handled after the near strip. With hasRival off they are
        // always drawn here, exactly once.
        if (this.hasRival) {
          if (this.rival.getY() + 20 < this.leftCorner[1]) {
            this.paintPlayers(g);
          }
        } else {
          this.paintPlayers(g);
        }
        if (this.clipEnabled) {
          g.setClip(this.rightLimit - this.revealSize, 0,
              this.revealSize, this.screenHeight + 20);
        }
        // The loop either advances every point (continue) or draws a single white line with its
        // shadow to the previous point. That point's x then becomes the clip width for the next
        // bend.
        int width = this.leftCorner[0];
        for (int i = 0; i < 9; i++) {
          if (this.drawPendingAlt) {
            this.advanceTrackPoint(i);
            continue;
          }
          g.setColor(0xffffff);
          g.drawLine(this.leftCorner[0], this.leftCorner[1],
              this.leftArcPoints[i - 1][0], this.leftArcPoints[i - 1][1]);
          this.drawShadowLine(g, this.leftCorner, this.leftArcPoints[i - 1]);
          width = this.leftArcPoints[i - 1][0];
          break;
        }
        this.drawCurve(g, this.leftArcTop, this.leftArcSide, 0, width);
        if (this.hasRival) {
          if (this.rival.getY() + 20 >= this.leftCorner[1]) {
            this.paintPlayers(g);
          }
        }
        this.paintRoadMarks(g);
      }
      if (this.direction == 1) {
        this.paintRightTrail(g);
        if (this.clipEnabled) {
          // Mirror of the direction 0 strip: it starts at leftLimit and grows rightward.
          g.setClip(this.leftLimit, 0, this.revealSize,
              this.screenHeight + 20);
        }
        for (int i = 9; i > 0; i--) {
          // keep the rival on top of the track segment it overlaps
          if (this.hasRival) {
            if (this.leftArcPoints[i][1] < this.leftCorner[1]
                && this.rival.getY() < this.leftCorner[1]) {
              if (this.phase != 3) {
                if (this.inRange(this.leftArcPoints[i][0], this.rival.getX(),
                    this.rival.getX() + this.rival.getFrameWidth())) {
                  if (this.rival.getY() + this.rival.getFrameHeight() / 2 < this.leftArcPoints[i][1]) {
                    this.rival.moveBy(0,
                        (this.leftArcPoints[i][1] - this.rival.getY() - this.rival.getFrameHeight() / 2) - 5);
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
            this.drawMarker(g, this.leftArcPoints[i][0], this.leftArcPoints[i][1]);
          }
        }
        this.drawCurve(g, this.leftArcTop, this.leftArcSide,
            this.leftCorner[0], this.screenWidth - this.leftCorner[0]);
        if (this.hasRival) {
          if (this.rival.getY() + 20 < this.rightCorner[1]) {
            this.paintPlayers(g);
          }
        } else {
          this.paintPlayers(g);
        }
        if (this.clipEnabled) {
          g.setClip(this.leftLimit, 0, this.revealSize,
              this.screenHeight + 20);
        }
        int width = this.rightCorner[0];
        for (int i = 9; i > 0; i--) {
          if (this.drawPending) {
            this.retreatCheckpoint(i);
            continue;
          }
          g.setColor(0xffffff);
          g.drawLine(this.rightCorner[0], this.rightCorner[1],
              this.rightArcPoints[i + 1][0], this.rightArcPoints[i + 1][1]);
          this.drawShadowLine(g, this.rightCorner, this.rightArcPoints[i + 1]);
          width = this.rightArcPoints[i + 1][0];
          break;
        }
        this.drawCurve(g, this.rightArcTop, this.rightArcSide, width,
            this.screenWidth);
        if (this.hasRival) {
          if (this.rival.getY() + 20 >= this.rightCorner[1]) {
            this.paintPlayers(g);
          }
        }
        this.paintRoadMarks(g);
      }
    } else {
      this.paintRoadMarks(g);
    }
  }

  /**
   * Shared animation tick: animFrame2 cycles 0 to 3 and steps once frameTicks reaches (tier+1)*2.
   * Tier 0 therefore steps every 3rd call and tier 1 every 5th. It only ticks while unpaused, with
   * a valid tier, in phase 1 or 2. paintPlayfield calls only one of the two trail painters per
   * paint, so the tick runs once per frame.
   */
  private void paintRightTrail(Graphics g) {
    if (this.phase == 3) {
      return;
    }
    if (!this.paused) {
      if (this.playerCar.getTier() != -1) {
        if (this.phase == 1
            || this.phase == 2) {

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
      // Starts after the first point at or right of leftCorner. If leftCorner is off the left
      // edge, it starts after the first on-screen point from 1. When nothing matches, index stays
      // 0 and points 1 to 9 are drawn.
      if (this.leftCorner[0] >= 0) {
        for (int i = 0; i < 9; i++) {
          if (this.leftArcPoints[i][0] >= this.leftCorner[0]) {
            index = i;
            break;
          }
        }
      } else {
        for (int i = 1; i < 9; i++) {
          if (this.leftArcPoints[i][0] >= 0) {
            index = i;
            break;
          }
        }
      }
      for (int i = index + 1; i < 10; i++) {
        g.drawImage(this.backgroundImages[this.treeSizeForRow(this.leftArcPoints[i][1])], this.leftArcPoints[i][0],
            this.leftArcPoints[i][1], Graphics.BOTTOM | Graphics.RIGHT);
      }
    }
  }

  private void paintLeftTrail(Graphics g) {
    if (this.phase == 3) {
      return;
    }
    if (!this.paused) {
      if (this.playerCar.getTier() != -1) {
        if (this.phase == 1
            || this.phase == 2) {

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
      // index is the last point before rightCorner's x. It stays 9, covering every point, when
      // rightCorner is past the right edge or no point reaches it.
      int index = 9;
      int treeImage = 0;
      if (this.rightCorner[0] <= this.screenWidth) {
        for (int i = 1; i < 9; i++) {
          if (this.rightArcPoints[i][0] >= this.rightCorner[0]) {
            index = i - 1;
            break;
          }
        }
      }
      if (this.phase == 0) {
        treeImage = 3;
      } else if (this.phase == 1
          || this.phase == 2) {
        treeImage = 2;
      } else {
        treeImage = 4;
      }
      // Draws an image pair (the second 40 px right and 2 px lower) at every third point, then one
      // more pair at index.
      for (int i = 0; i < index; i += 3) {
        g.drawImage(this.backgroundImages[treeImage],
            this.rightArcPoints[i][0], this.rightArcPoints[i][1],
            Graphics.BOTTOM | Graphics.LEFT);
        g.drawImage(this.backgroundImages[treeImage],
            this.rightArcPoints[i][0] + 40,
            this.rightArcPoints[i][1] + 2,
            Graphics.BOTTOM | Graphics.LEFT);
      }
      g.drawImage(this.backgroundImages[treeImage],
          this.rightArcPoints[index][0], this.rightArcPoints[index][1],
          Graphics.BOTTOM | Graphics.LEFT);
      g.drawImage(this.backgroundImages[treeImage],
          this.rightArcPoints[index][0] + 40,
          this.rightArcPoints[index][1] + 2,
          Graphics.BOTTOM | Graphics.LEFT);
      index = 9;
      if (this.leftCorner[0] >= 0) {
        for (int i = 1; i < 9; i++) {
          if (this.leftArcPoints[i][0] >= this.leftCorner[0]) {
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
   * horizonRow.
   */
  private void paintGround(Graphics g) {
    g.drawImage(this.raceImages[9], this.moonX, 45,
        Graphics.BOTTOM | Graphics.LEFT);
    g.drawImage(this.backgroundImages[1], 0, this.horizonRow - 10,
        Graphics.BOTTOM | Graphics.LEFT);
    g.drawImage(this.backgroundImages[0], 0, this.horizonRow,
        Graphics.BOTTOM | Graphics.LEFT);
    if (this.direction == 1) {
      if (!this.altMode) {
        g.setColor(groundColor);
        for (int i = 9; i >= 1; i--) {
          if (this.leftArcPoints[i][1] <= this.horizonRow) {
            g.fillRect(this.leftArcPoints[i - 1][0], this.leftArcPoints[i][1],
                Math.abs(this.leftArcPoints[i][0] - this.leftArcPoints[i - 1][0]),
                this.horizonRow - this.leftArcPoints[i][1]);
          }
        }
      }
    }
    if (this.direction == 0) {
      if (!this.altMode) {
        g.setColor(groundColor);
        for (int i = 1; i < 10; i++) {
          if (this.rightArcPoints[i][1] < this.horizonRow) {
            g.fillRect(this.rightArcPoints[i - 1][0],
                this.rightArcPoints[i - 1][1],
                Math.abs(this.rightArcPoints[i - 1][0] - this.rightArcPoints[i][0]),
                this.horizonRow - this.rightArcPoints[i - 1][1]);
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
   * effectTimer shows raceImages[26] for 5 paints and is re-armed whenever a wall hit is active and
   * it has run out. Once frame reaches 5 it alternates 5 and 6. It advances twice per paint if both
   * wall hits are active.
   */
  private void paintWallHits(Graphics g) {
    if (this.effectTimer > 0) {
      this.effectTimer--;
      g.drawImage(this.raceImages[26], this.screenWidth / 2 + 20,
          this.horizonRow - 30, Graphics.BOTTOM
              | Graphics.HCENTER);
    }
    if (this.hitLeftWall) {

      if (this.effectTimer == 0) {
        this.effectTimer = 5;
      }
      this.frame++;
      if (this.frame > 6) {
        this.frame = 5;
      }
      g.drawImage(this.raceImages[this.frame], this.playerCar.getX(),
          this.playerCar.getY() + (this.playerCar.getFrameHeight() >> 1),
          Graphics.BOTTOM | Graphics.LEFT);
    }
    if (this.hitRightWall) {

      if (this.effectTimer == 0) {
        this.effectTimer = 5;
      }
      this.frame++;
      if (this.frame > 6) {
        this.frame = 5;
      }
      g.drawImage(this.raceImages[this.frame], this.playerCar.getX()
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
   * Ending sequence driven by endSceneStep from 0 to 4, one step of progress per paint.
   */
  private void paintEndScene(Graphics g) {
    if (this.endSceneStep == 0) {

      int iconIndex = 0;
      int imageLimit = 0;
      // In step 0 the car climbs 2 px per paint while 20 px or more below horizonRow, else 1
      // px, with its frame chosen by depth. It is drawn only while at or below horizonRow
      // and moves on to step 1 once above offset-10.
      if (this.playerCar.getY() < this.horizonRow - 10) {
        this.endSceneStep = 1;
      }
      if (this.playerCar.getY() >= this.horizonRow + 30) {
        iconIndex = 0;
        imageLimit = -2;
      } else if (this.playerCar.getY() >= this.horizonRow + 20) {
        iconIndex = 6;
        imageLimit = -2;
      } else if (this.playerCar.getY() >= this.horizonRow + 10) {
        iconIndex = 9;
        imageLimit = -1;
      } else {
        iconIndex = 11;
        imageLimit = -1;
      }
      this.playerCar.moveBy(0, imageLimit);
      if (this.playerCar.getY() >= this.horizonRow) {
        g.drawImage(this.playerCar.imageAt(iconIndex),
            this.playerCar.getX(), this.playerCar.getY(), Graphics.TOP
                | Graphics.HCENTER);
      }
      return;
    }
    if (this.endSceneStep == 1) {
      g.setColor(this.skyColor[0], this.skyColor[1], this.skyColor[2]);
      // The clip is extended upward to -screenHeight-20 so the panel drawn at negative y is not
      // clipped. layerOffsetY rises 3 per paint until it reaches screenHeight.
      g.setClip(0, -this.screenHeight - 20, this.screenWidth,
          this.screenHeight * 2 + 40);
      g.fillRect(0, -this.screenHeight, this.screenWidth, this.screenHeight);
      g.setColor(0xff, 0xff, 0);
      g.drawString("恭 喜 通 关", this.screenWidth / 2, -this.screenHeight / 2
          - 10, Graphics.TOP | Graphics.HCENTER);
      g.drawString("感 谢 您 的 参 与", this.screenWidth / 2, -this.screenHeight / 2
          + 10, Graphics.TOP | Graphics.HCENTER);

      g.drawImage(this.raceImages[9], this.moonX, 45,
          Graphics.BOTTOM | Graphics.LEFT);
      this.layerOffsetY += 3;
      if (this.layerOffsetY >= this.screenHeight) {
        this.endSceneStep = 2;
        g.translate(0, 0);
        this.layerOffsetY = 0;
        g.setClip(0, 0, this.screenWidth, this.screenHeight);
      }
      return;
    }
    if (this.endSceneStep == 2) {
      g.setClip(0, -this.screenHeight - 20, this.screenWidth + 10,
          this.screenHeight * 2 + 40);
      g.setColor(this.skyColor[0], this.skyColor[1], this.skyColor[2]);
      // Fades toward black 5 per channel, clamped at 0. The step ends only when all three channels
      // are 0, then the colour is reset to yellow for the text fade.
      this.skyColor[0] -= 5;
      this.skyColor[1] -= 5;
      this.skyColor[2] -= 5;
      this.skyColor[0] = this.skyColor[0] > 0 ? this.skyColor[0] : 0;
      this.skyColor[1] = this.skyColor[1] > 0 ? this.skyColor[1] : 0;
      this.skyColor[2] = this.skyColor[2] > 0 ? this.skyColor[2] : 0;
      g.fillRect(0, 0, this.screenWidth, this.screenHeight);
      g.setColor(0xff, 0xff, 0);
      g.drawString("恭 喜 通 关", this.screenWidth / 2, this.screenHeight / 2
          - 10, Graphics.TOP | Graphics.HCENTER);
      g.drawString("感 谢 您 的 参 与", this.screenWidth / 2, this.screenHeight / 2
          + 10, Graphics.TOP | Graphics.HCENTER);
      if (this.skyColor[0] == 0 && this.skyColor[1] == 0 && this.skyColor[2] == 0) {
        this.skyColor[0] = 0xff;
        this.skyColor[1] = 0xff;
        this.skyColor[2] = 0;
        this.endSceneStep = 3;
      }
      return;
    }
    if (this.endSceneStep == 3) {
      g.setClip(0, -this.screenHeight - 20, this.screenWidth + 10,
          this.screenHeight * 2 + 40);
      g.setColor(0, 0, 0);
      g.fillRect(0, 0, this.screenWidth + 10, this.screenHeight);
      // 255 steps down by 5 to exactly 0 in 51 paints, so the equality test below is reached.
      this.skyColor[0] -= 5;
      this.skyColor[1] -= 5;
      this.skyColor[2] -= 5;
      this.skyColor[0] = this.skyColor[0] > 0 ? this.skyColor[0] : 0;
      this.skyColor[1] = this.skyColor[1] > 0 ? this.skyColor[1] : 0;
      this.skyColor[2] = this.skyColor[2] > 0 ? this.skyColor[2] : 0;
      g.setColor(this.skyColor[0], this.skyColor[1], this.skyColor[2]);
      g.drawString("恭 喜 通 关", this.screenWidth / 2, this.screenHeight / 2
          - 10, Graphics.TOP | Graphics.HCENTER);
      g.drawString("感 谢 您 的 参 与", this.screenWidth / 2, this.screenHeight / 2
          + 10, Graphics.TOP | Graphics.HCENTER);
      if (this.skyColor[0] == 0 && this.skyColor[1] == 0 && this.skyColor[2] == 0) {
        this.endSceneStep = 4;
      }
      return;
    }
    if (this.endSceneStep == 4) {
      g.setClip(0, -this.screenHeight - 20, this.screenWidth + 10,
          this.screenHeight * 2 + 40);
      g.setColor(0, 0, 0);
      g.fillRect(0, 0, this.screenWidth + 10, this.screenHeight);
      g.setColor(this.skyColor[0], this.skyColor[1], this.skyColor[2]);
      g.drawString("星 河 工 作 室", this.screenWidth / 2, this.screenHeight / 2
          - 10, Graphics.TOP | Graphics.HCENTER);
      g.drawString("荣 誉 出 品", this.screenWidth / 2, this.screenHeight / 2
          + 10, Graphics.TOP | Graphics.HCENTER);
      // Fades in from black by 5 up to 255, which takes 51 paints. The icon appears only once the
      // text is fully white.
      this.skyColor[0] = (this.skyColor[0] < 0xff) ? this.skyColor[0] + 5 : 0xff;
      this.skyColor[1] = (this.skyColor[1] < 0xff) ? this.skyColor[1] + 5 : 0xff;
      this.skyColor[2] = (this.skyColor[2] < 0xff) ? this.skyColor[2] + 5 : 0xff;
      if (this.skyColor[0] == 0xff && this.skyColor[1] == 0xff
          && this.skyColor[2] == 0xff) {
        g.drawImage(this.uiImages[0], this.screenWidth - 3,
            this.screenHeight - 3, Graphics.BOTTOM | Graphics.RIGHT);
      }
    }
  }

  /**
   * Paint order follows depth. If the player is more than 10 px above the rival, the player goes
   * first and the rival is drawn over it; otherwise the rival goes first. With hasRival on, the end
   * scene (inEndScene) suppresses both cars.
   */
  private void paintPlayers(Graphics g) {
    if (this.paused) {
      return;
    }
    if (this.hasRival) {
      if (this.playerCar.getY() < this.rival.getY() - 10 && !this.inEndScene) {
        this.updatePlayer(g);
        this.drawPlayerCar(g);
        this.paintExhaustFire(g, this.playerCar);
        this.checkCollision(g, this.playerCar, this.rival);
        this.updateRival(g);
        this.drawRival(g);
      } else if (this.playerCar.getY() >= this.rival.getY() - 10
          && !this.inEndScene) {
        this.updateRival(g);
        this.drawRival(g);
        this.checkCollision(g, this.playerCar, this.rival);
        this.updatePlayer(g);
        this.drawPlayerCar(g);
        this.paintExhaustFire(g, this.playerCar);
      }
    } else {
      this.updatePlayer(g);
      this.drawPlayerCar(g);
      this.paintExhaustFire(g, this.playerCar);
    }
  }

  private void updatePlayer(Graphics g) {
    int img = 0;
    // Past baseStep the phase becomes 3, and updateRoutes runs only once thanks to routesSet. The
    // near end within 30 px of the bottom gives phase 2. Once curveReached is set the phase is 1.
    // curveReached itself is set only when the near end lies below the car, without changing the
    // phase on that paint.
    if (this.distance > this.baseStep) {
      if (!this.routesSet) {
        this.updateRoutes(this.direction);
        this.routesSet = true;
      }
      this.phase = 3;
    } else if (!this.altMode && this.direction == 0
        && this.leftCorner[1] >= this.screenHeight - 30) {
      this.phase = 2;
    } else if (!this.altMode && this.direction == 1
        && this.rightCorner[1] >= this.screenHeight - 30) {
      this.phase = 2;
    } else if (this.curveReached) {
      this.phase = 1;
    } else if (!this.curveReached) {
      if (this.direction == 0) {
        if (this.leftCorner[1] > this.playerCar.getY()) {
          this.curveReached = true;
        }
      }
      if (this.direction == 1) {
        if (this.rightCorner[1] > this.playerCar.getY()) {
          this.curveReached = true;
        }
      }
    } else {
      this.phase = 0;
    }
    // pick the tilt frame from the car's angle; negative frames are mirrored
    if (this.inRange(this.playerCar.getAngle(), -10, 10)) {
      img = 0;
    } else if (this.inRange(this.playerCar.getAngle(), 10, 20)) {
      img = 1;
    } else if (this.inRange(this.playerCar.getAngle(), 20, 25)) {
      img = 2;
    } else if (this.inRange(this.playerCar.getAngle(), 25, 30)) {
      img = 3;
    } else if (this.inRange(this.playerCar.getAngle(), 30, 45)) {
      img = 4;
    } else if (this.playerCar.getAngle() >= 45) {
      img = 5;
    } else if (this.inRange(this.playerCar.getAngle(), -20, -10)) {
      img = -1;
    } else if (this.inRange(this.playerCar.getAngle(), -25, -20)) {
      img = -2;
    } else if (this.inRange(this.playerCar.getAngle(), -30, -25)) {
      img = -3;
    } else if (this.inRange(this.playerCar.getAngle(), -45, -30)) {
      img = -4;
    } else if (this.playerCar.getAngle() <= -45) {
      img = -5;
    }
    this.checkWallCollision();
    // Unless blocked, the car drifts up 1 px per paint until it reaches homePosition[1].
    if (!this.blocked) {
      if (this.playerCar.getY() > this.homePosition[1]) {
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

    // && binds tighter than ||, so this reads (!challengeMode && stageNumber != 7) || (counter == 0
    // && challengeMode).
    if (!this.challengeMode && this.stageNumber != 7 || this.counter == 0
        && this.challengeMode) {
      this.drawBonusIcons(g, this.playerCar.getX(), this.playerCar.getY(),
          img, 0);
    }
  }

  /**
   * Timer values 9, 8, 6 and 5 show raceImages[29], and values 4 and 3 show raceImages[30]. Either
   * is shown only while the angle is within -5 to 5, anchored at the sprite's bottom-left.
   */
  private void paintExhaustFire(Graphics g, Scroller sprite) {
    if (sprite.getShiftTimer() == 9 || sprite.getShiftTimer() == 8
        || sprite.getShiftTimer() == 6 || sprite.getShiftTimer() == 5) {
      if (this.inRange(sprite.getAngle(), -5, 5)) {
        g.drawImage(this.raceImages[29], sprite.getX(),
            sprite.getY() + sprite.getFrameHeight(),
            Graphics.BOTTOM | Graphics.LEFT);
      }
    }
    if (sprite.getShiftTimer() == 4 || sprite.getShiftTimer() == 3) {
      if (this.inRange(sprite.getAngle(), -5, 5)) {
        g.drawImage(this.raceImages[30], sprite.getX(),
            sprite.getY() + sprite.getFrameHeight(),
            Graphics.BOTTOM | Graphics.LEFT);
      }
    }
  }

    /**
     * This method ticks animation state every unpaused frame while speed > 0. Dust is drawn
     * even when paused.
     */
    private void drawPlayerCar(Graphics g) {
        if (playerCar.getSpeed() > 0 && !paused) {
            // animTimer counts 0..5, so speed drops by 1 every sixth frame.
            if (animTimer >= 5) {
                playerCar.slowBy(1);
                animTimer = 0;
            } else {
                animTimer++;
            }
            carFrame++;
            if (carFrame > 4) {
                carFrame = 0;
            }
            // Beyond ±45 angle at speed 100 or more, the car is nudged 1 px back toward the
            // centre. The mirrored wheel frames 10..14 are drawn at the right edge and frames 0..4
            // at the left.
            if ((playerCar.getAngle() <= -45) && (playerCar.getSpeed() >= 100)) {
                playerCar.moveBy(1, 0);
                g.drawImage(raceImages[(carFrame + 10)], playerCar.getX() + playerCar.getFrameWidth(), playerCar.getY() + playerCar.getFrameHeight(), Graphics.BOTTOM | Graphics.RIGHT);
            } else if ((playerCar.getAngle() >= 45) && (playerCar.getSpeed() >= 100)) {
                playerCar.moveBy(-1, 0);
                g.drawImage(raceImages[carFrame], playerCar.getX(), playerCar.getY() + playerCar.getFrameHeight(), Graphics.BOTTOM | Graphics.LEFT);
            }
        }

        drawDust(g, playerCar);
    }

    private void updateRival(Graphics g) {
        // Nothing is updated or drawn while paused or once the countdown is done.
        if (paused || raceOver) {
            return;
        } else {
            if (started) {
                // The lap bands are tested in order, so a section matching several ranges uses the
                // first one. Each band lets the rival pull ahead by a different margin before it
                // is slowed.
                if (inRange(playerCar.getSection(), 0, sectionMarks[0])) {
                    if ((rival.getSpeed() > (playerCar.getSpeed() + 8)) && (playerCar.getSpeed() > 70)) {
                        rival.slowBy(5);
                    } else {
                        rival.accelerate();
                    }
                } else if (inRange(playerCar.getSection(), sectionMarks[0], sectionMarks[1])) {
                    if ((rival.getSpeed() > (playerCar.getSpeed() + 10)) && (playerCar.getSpeed() > 70)) {
                        rival.slowBy(15);
                    } else {
                        rival.accelerate();
                    }
                } else if (inRange(playerCar.getSection(), sectionMarks[0], trackLayout.length)) {
                    if ((rival.getSpeed() > (playerCar.getSpeed() + 4)) && (playerCar.getSpeed() > 80)) {
                        rival.slowBy(8);
                    } else {
                        rival.accelerate();
                    }
                }
                // This check runs in addition to the band logic above, so the rival can be slowed
                // or advanced twice in the same frame.
                if (!altMode && !isBehind) {
                    if ((rival.getSpeed() > (playerCar.getSpeed() + 6)) && (playerCar.getSpeed() > 60)) {
                        rival.slowBy(5);
                    } else {
                        rival.accelerate();
                    }
                }
                // A positive speedDelta means the player is faster than the rival.
                speedDelta = playerCar.getSpeed() - rival.getSpeed();
                moveRival(speedDelta);
                // The rival's standing: on the road by its row against the player's, off it by the
                // side it left on. The player's lead counts rows on the road, and off it the rival's
                // moves away (rivalDelay, positive while the rival is ahead).
                isBehind = rivalOnTrack ? rival.getY() < playerCar.getY() : rivalAhead;
                distanceGap = rivalOnTrack ? rival.getY() - playerCar.getY() : -rivalDelay * 30;
            }
            int rivalFrame = computeRivalSteer(rival);

            if (altMode) {
                if (rivalFrame >= 0) {
                    g.drawImage(rival.imageAt(rivalFrame), rival.getX(), rival.getY(), Graphics.TOP | Graphics.LEFT);
                } else {
                    // negative steering draws the mirrored frame
                    g.drawRegion(rival.imageAt(-rivalFrame), 0, 0, rival.getFrameWidth(),
                            rival.getFrameHeight(), Sprite.TRANS_MIRROR, rival.getX(), rival.getY(), Graphics.TOP | Graphics.LEFT);
                }
            }
        }

    }

    private void drawRival(Graphics g) {
        if (!altMode) {
            return;
        }
        paintExhaustFire(g, rival);
        if ((rival.getAngle() <= -45) && (rival.getSpeed() >= 100)) {
            rival.moveBy(1, 0);
            g.drawImage(raceImages[(carFrame + 10)], rival.getX() + rival.getFrameWidth(), rival.getY() + rival.getFrameHeight(), Graphics.BOTTOM | Graphics.RIGHT);
        } else if ((rival.getAngle() >= 45) && (rival.getSpeed() >= 100)) {
            rival.moveBy(-1, 0);
            g.drawImage(raceImages[carFrame], rival.getX(), rival.getY() + rival.getFrameHeight(), Graphics.BOTTOM | Graphics.LEFT);
        }

        drawDust(g, rival);
    }

    /**
     * Dust is drawn only when the angle is within -10..10 and speed is above 5. The left
     * cloud is anchored BOTTOM|LEFT at the sprite's left edge, and the right cloud
     * BOTTOM|RIGHT at its right edge.
     */
    private void drawDust(Graphics g, Scroller s) {
        if (inRange(s.getAngle(), -10, 10)) {
            if (s.getSpeed() > 5) {
                // Random.nextInt() can be negative, so "% 4" yields -3..3. Only 0, 1 and 3 pick a
                // frame; 2 and the negative results draw nothing, so each side shows dust in
                // about half the calls.
                int leftDust = random.nextInt() % 4;
                if (leftDust == 0) {
                    g.drawImage(raceImages[31], s.getX(), s.getY() + s.getFrameHeight(), Graphics.BOTTOM | Graphics.LEFT);
                } else if (leftDust == 1) {
                    g.drawImage(raceImages[32], s.getX(), s.getY() + s.getFrameHeight(), Graphics.BOTTOM | Graphics.LEFT);
                } else if (leftDust == 3) {
                    g.drawImage(raceImages[33], s.getX(), s.getY() + s.getFrameHeight(), Graphics.BOTTOM | Graphics.LEFT);
                }
                int rightDust = random.nextInt() % 4;
                if (rightDust == 0) {
                    g.drawImage(raceImages[31], s.getX() + s.getFrameWidth(), s.getY() + s.getFrameHeight(), Graphics.BOTTOM | Graphics.RIGHT);
                } else if (rightDust == 1) {
                    g.drawImage(raceImages[32], s.getX() + s.getFrameWidth(), s.getY() + s.getFrameHeight(), Graphics.BOTTOM | Graphics.RIGHT);
                } else if (rightDust == 3) {
                    g.drawImage(raceImages[33], s.getX() + s.getFrameWidth(), s.getY() + s.getFrameHeight(), Graphics.BOTTOM | Graphics.RIGHT);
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
        int signImage;
        // The uiImages[0] icon is anchored BOTTOM|RIGHT when paused and BOTTOM|LEFT otherwise. It
        // is placed 20 px below the bottom edge, offsetting the translated origin.
        if (!raceOver) {
            if (paused) {
                g.drawImage(uiImages[0], screenWidth - 3, (screenHeight - 3) + 20, Graphics.BOTTOM | Graphics.RIGHT);
            } else {
                g.drawImage(uiImages[0], 3, (screenHeight - 3) + 20, Graphics.BOTTOM | Graphics.LEFT);
            }
        }
        if (raceOver || paused) {
            return;
        } else {
            drawGauge(g, raceImages[27], (screenWidth / 2) - 45, screenHeight - 2, 24, playerCar.getSpeed());
            drawGauge(g, raceImages[28], (screenWidth / 2) + 45, screenHeight - 2, 24, playerCar.getRevs());
            g.setColor(0xFFFFFF);
            g.drawImage(raceImages[15 + playerCar.getGear()], (screenWidth / 2), (screenHeight - 20) - g.getTranslateY(), Graphics.BOTTOM | Graphics.HCENTER);
            drawColoredText(g, String.valueOf(playerCar.getSpeed()) + "KPH", (screenWidth / 2), screenHeight - g.getTranslateY(), Graphics.BOTTOM | Graphics.HCENTER, 0xFFFFFF);

            drawProgressBar(g, trackLayout, playerCar, 5 - layerOffsetY);
            if (challengeMode) {
                drawColoredText(g, "挑战赛", screenWidth - 2, 53, Graphics.TOP | Graphics.RIGHT, 0xF8A800);
            } else {
                drawColoredText(g, modeName, screenWidth - 2, 53, Graphics.TOP | Graphics.RIGHT, 0xF8A800);
            }
            drawColoredText(g, trackName, screenWidth - 2, 33, Graphics.TOP | Graphics.RIGHT, 0xF8A800);
            drawColoredText(g, "时间:", 2, 33, Graphics.TOP | Graphics.LEFT, 0xFFFFFF);
            drawPulsingText(g, splitTime(raceMillis), 38, 33, Graphics.TOP | Graphics.LEFT);

            // The flag image stays for 6 HUD frames, then showTurnSign clears itself.
            if (showTurnSign) {
                if (courseHidden) {
                    if (direction == 0) {
                        signImage = 22;
                    } else {
                        signImage = 23;
                    }
                } else if (direction == 0) {
                    signImage = 24;
                } else {
                    signImage = 25;
                }
                turnSignTimer++;
                if (turnSignTimer >= 6) {
                    turnSignTimer = 0;
                    showTurnSign = false;
                }

                g.drawImage(raceImages[signImage], (screenWidth / 2), horizonRow - 25, Graphics.BOTTOM | Graphics.HCENTER);
            }
            if (modeName == "限时赛") {
                drawColoredText(g, "限时: ", 2, 53, Graphics.TOP | Graphics.LEFT, 0xFFFFFF);
                drawPulsingText(g, splitTime(timeLimit), 38, 53, Graphics.TOP | Graphics.LEFT);
            } else if (modeName == "限速赛") {
                drawColoredText(g, "限速: ", 2, 53, Graphics.TOP | Graphics.LEFT, 0xFFFFFF);
                drawColoredText(g, String.valueOf(100) + " KPH", 38, 53, Graphics.TOP | Graphics.LEFT, 0xFFFFFF);
                // While over the limit, the warning counts down 50 ms per frame from 3100, so the
                // first shown value is 3. Dropping to 100 or below resets it.
                if (playerCar.getSpeed() > 100) {
                    g.setColor(0xE92727);
                    drawPulsingText(g, "超速！！  " + String.valueOf(overspeedMillis / 1000), (screenWidth / 2), horizonRow + 15, Graphics.TOP | Graphics.HCENTER);
                    overspeedMillis -= 50;
                } else {
                    overspeedMillis = 3100;
                }
            } else if (modeName == "挑战赛") {

            } else if (!altMode) {
                if (isBehind) {
                    drawColoredText(g, "落后距离: " + String.valueOf(Math.abs(distanceGap)), 2, 55, Graphics.TOP | Graphics.LEFT, 0xD02222);

                } else {
                    drawColoredText(g, "领先距离: " + String.valueOf(Math.abs(distanceGap)), 2, 55, Graphics.TOP | Graphics.LEFT, 0x225CD0);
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
            if ((countdownTicks >= 20) && !countdownHeld) {
                countdownValue--;
                countdownTicks = 0;
            } else {
                countdownTicks++;
            }

            int a, b;
            a = screenWidth / 2;
            b = horizonRow - 30;
            // Positive values use frames 16 and up (15 + value); 0 shows frame 21.
            if (countdownValue > 0) {
                g.drawImage(raceImages[15 + countdownValue], a, b, Graphics.BOTTOM | Graphics.HCENTER);
            } else {
                g.drawImage(raceImages[21], a, b, Graphics.BOTTOM | Graphics.HCENTER);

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
            // The player sprite creeps down 1 px per frame until it reaches homePosition[1].
            if (playerCar.getY() < homePosition[1]) {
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
                int midX = (point1[0] + point2[0]) / 2;
                int midY = (point1[1] + point2[1]) / 2;
                // Anchor BOTTOM|RIGHT for direction 0 and BOTTOM|LEFT for
                // direction 1. Any other direction draws no decoration here.
                if (direction == 0) {
                    g.drawImage(backgroundImages[treeSizeForRow(midY)], midX, midY, Graphics.BOTTOM | Graphics.RIGHT);
                    drawMarker(g, midX, midY);
                } else if (direction == 1) {
                    g.drawImage(backgroundImages[treeSizeForRow(midY)], midX, midY, Graphics.BOTTOM | Graphics.LEFT);
                    drawMarker(g, midX, midY);
                }
                for (int i = 2; i < 4; i++) {
                    // (p1 + i*p2)/(i+1) is the point i/(i+1) of the way from p1 to p2. With p1 =
                    // (0,0), p2 = (30,60) and i = 2 it gives (20,40); the swapped form below gives
                    // (10,20).
                    int x = (point1[0] + i * point2[0]) / (i + 1);
                    int y = (point1[1] + i * point2[1]) / (i + 1);
                    if (direction == 0) {
                        g.drawImage(backgroundImages[treeSizeForRow(y)], x, y, Graphics.BOTTOM | Graphics.RIGHT);
                        drawMarker(g, x, y);
                    } else if (direction == 1) {
                        g.drawImage(backgroundImages[treeSizeForRow(y)], x, y, Graphics.BOTTOM | Graphics.LEFT);
                        drawMarker(g, x, y);
                    }

                    x = (point2[0] + i * point1[0]) / (i + 1);
                    y = (point2[1] + i * point1[1]) / (i + 1);
                    if (direction == 0) {
                        g.drawImage(backgroundImages[treeSizeForRow(y)], x, y, Graphics.BOTTOM | Graphics.RIGHT);
                        drawMarker(g, x, y);
                    } else if (direction == 1) {
                        g.drawImage(backgroundImages[treeSizeForRow(y)], x, y, Graphics.BOTTOM | Graphics.LEFT);
                        drawMarker(g, x, y);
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
                g.drawImage(backgroundImages[treeSizeForRow(b)], a, b - 8, Graphics.BOTTOM | Graphics.LEFT);
                drawMarker(g, a, b);
                a = (point1[0] + 2 * point2[0]) / 3;
                b = (point1[1] + 2 * point2[1]) / 3;
                g.drawImage(backgroundImages[treeSizeForRow(b)], a, b - 8, Graphics.BOTTOM | Graphics.LEFT);
                drawMarker(g, a, b);
                a = (point2[0] + 2 * point1[0]) / 3;
                b = (point2[1] + 2 * point1[1]) / 3;
                g.drawImage(backgroundImages[treeSizeForRow(b)], a, b - 8, Graphics.BOTTOM | Graphics.LEFT);
                drawMarker(g, a, b);

                a = (point1[0] + 3 * point2[0]) / 4;
                b = (point1[1] + 3 * point2[1]) / 4;
                g.drawImage(backgroundImages[treeSizeForRow(b)], a, b - 8, Graphics.BOTTOM | Graphics.LEFT);
                a = (point2[0] + 3 * point1[0]) / 4;
                b = (point2[1] + 3 * point1[1]) / 4;
                g.drawImage(backgroundImages[treeSizeForRow(b)], a, b - 8, Graphics.BOTTOM | Graphics.LEFT);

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
     * This requires i + 1 < rightArcPoints.length. In phase 0 the target x comes from rightEdgeX
     * and is clamped to screenWidth. In phases 1 and 2 it is compared against the current
     * rightCorner x.
     */
    private void advanceCheckpoint(int i) {
        if (phase == 0) {
            if (rightArcPoints[i + 1][0] > rightEdgeX[rightArcPoints[i + 1][1]]) {
                rightCorner[1] = rightArcPoints[i + 1][1];
                rightCorner[0] = rightEdgeX[rightCorner[1]];
                if (rightCorner[0] >= screenWidth) {
                    rightCorner[0] = screenWidth;
                }
                drawPending = false;
            }
        } else if (phase == 1 || phase == 2) {
            if (rightArcPoints[i + 1][0] > rightCorner[0]) {
                rightCorner[1] = rightArcPoints[i + 1][1];
                rightCorner[0] = rightEdgeX[rightCorner[1]];
                drawPending = false;
            }
        }
    }

    /**
     * This requires i >= 1. In phases 1 and 2 only the index changes; rightCorner[0] keeps its old
     * x.
     */
    private void retreatCheckpoint(int i) {
        if (phase == 0) {
            if (rightArcPoints[i - 1][0] < rightEdgeX[rightArcPoints[i - 1][1]]) {
                rightCorner[1] = rightArcPoints[i - 1][1];
                rightCorner[0] = rightEdgeX[rightCorner[1]];
                drawPending = false;
            }
        } else if (phase == 1 || phase == 2) {
            if (rightArcPoints[i - 1][0] < rightCorner[0]) {
                rightCorner[1] = rightArcPoints[i - 1][1];
                drawPending = false;
            }
        }
    }

    /**
     * This requires i + 1 < leftArcPoints.length. It mirrors advanceCheckpoint for leftCorner.
     */
    private void advanceTrackPoint(int i) {
        if (phase == 0) {
            if (leftArcPoints[i + 1][0] > leftEdgeX[leftArcPoints[i + 1][1]]) {
                leftCorner[1] = leftArcPoints[i + 1][1];
                leftCorner[0] = leftEdgeX[leftCorner[1]];
                drawPendingAlt = false;
            }
        } else if (phase == 1 || phase == 2) {
            if (leftArcPoints[i + 1][0] > leftCorner[0]) {
                leftCorner[1] = leftArcPoints[i + 1][1];
                drawPendingAlt = false;
            }
        }
    }

    /**
     * This requires i >= 1. In phase 0 the point moves back only when the previous entry is not
     * beyond its leftEdgeX x, and the x is clamped at 0.
     */
    private void retreatTrackPoint(int i) {
        if (phase == 0) {
            if (leftArcPoints[i - 1][0] > leftEdgeX[leftArcPoints[i - 1][1]]) {
            } else {
                leftCorner[1] = leftArcPoints[i - 1][1];
                leftCorner[0] = leftEdgeX[leftCorner[1]];
                if (leftCorner[0] <= 0) {
                    leftCorner[0] = 0;
                }
                drawPendingAlt = false;
            }
        } else if (phase == 1 || phase == 2) {
            if (leftArcPoints[i - 1][0] < leftCorner[0]) {
                leftCorner[1] = leftArcPoints[i - 1][1];
                leftCorner[0] = leftEdgeX[leftCorner[1]];
                drawPendingAlt = false;
            }
        }
    }

    /**
     * Each of the three fields is drawn as two digits at fixed 7 px spacing, so {5,3,9} shows as
     * 05:03:09. A value above 99 puts a two-digit number in the tens slot.
     */
    private void drawTime(Graphics g, int time[], int x, int y, int anchor) {
        g.drawString(String.valueOf(time[0] / 10), x, y, anchor);
        g.drawString(String.valueOf(time[0] % 10), x + 7, y, anchor);
        g.drawString(":", x + 15, y, anchor);
        g.drawString(String.valueOf(time[1] / 10), x + 18, y, anchor);
        g.drawString(String.valueOf(time[1] % 10), x + 25, y, anchor);
        g.drawString(":", x + 33, y, anchor);
        g.drawString(String.valueOf(time[2] / 10), x + 36, y, anchor);
        g.drawString(String.valueOf(time[2] % 10), x + 43, y, anchor);
    }

    private void drawProgressBar(Graphics g, int[][] route, Scroller target, int rowOffset) {
        int barWidth = screenWidth - 4;
        g.setColor(0xCF, 0xCF, 0xCF);
        g.drawRect(2, rowOffset, barWidth, 6);
        g.setColor(0x75E2AD);
        // Multiplying before dividing keeps integer precision. For example, width 176 gives
        // barWidth = 172, and section 50 of 100 route points gives 86 px.
        int fillWidth = (target.getSection() * barWidth) / route.length;
        // On the finish straight the bar is forced to 2 px less than the outline's full width.
        if (finishing) {
            fillWidth = barWidth - 2;
        }
        g.fillRect(4, rowOffset + 2, fillWidth, 2);
    }

    /**
     * Negative and positive item codes use different x offsets. Codes not listed draw nothing.
     */
    private void drawBonusIcons(Graphics g, int x, int y, int item, int offset) {
        switch (item) {
            case -5:
                g.drawImage(aesImages[5], x + 2, y + offset + 6, Graphics.TOP | Graphics.LEFT);
                break;

            case -4:
                g.drawImage(aesImages[3], x, y + offset + 4, Graphics.TOP | Graphics.LEFT);
                break;

            case -3:
                g.drawImage(aesImages[1], x + 2, y + offset + 5, Graphics.TOP | Graphics.LEFT);
                break;

            case 2:
                g.drawImage(aesImages[6], x + 38, y + offset + 10, Graphics.TOP | Graphics.LEFT);
                break;

            case 3:
                g.drawImage(aesImages[0], x + 44, y + 5 + offset, Graphics.TOP | Graphics.LEFT);
                g.drawImage(aesImages[7], x + 40, y + 10 + offset, Graphics.TOP | Graphics.LEFT);
                break;

            case 4:
                g.drawImage(aesImages[2], x + 48, y + offset + 5, Graphics.TOP | Graphics.LEFT);
                g.drawImage(aesImages[8], x + 43, y + offset + 8, Graphics.TOP | Graphics.LEFT);
                break;

            case 5:
                g.drawImage(aesImages[4], x + 56, y + offset + 5, Graphics.TOP | Graphics.LEFT);
                g.drawImage(aesImages[9], x + 45, y + offset + 11, Graphics.TOP | Graphics.LEFT);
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
        boolean leftOverlaps = inRange(e.getX(), f.getX(), f.getX() + f.getFrameWidth());
        boolean rightOverlaps = inRange(e.getX() + e.getFrameWidth(), f.getX(), f.getX() + f.getFrameWidth());
        // Test e's one-third line and its "3 * third" line against f's band from one third down to
        // 3 * third. The upper match is checked first and wins.
        boolean upperHit = inRange(e.getY() + thirdE, f.getY() + thirdF, f.getY() + 3 * thirdF);
        boolean lowerHit = inRange(e.getY() + 3 * thirdE, f.getY() + thirdF, f.getY() + 3 * thirdF);
        if (!leftOverlaps && !rightOverlaps) {
            return false;
        } else if (upperHit) {
            collisionFlag = true;
            g.drawImage(raceImages[7], e.getX(), e.getY() - 3, Graphics.TOP | Graphics.LEFT);
            // The rival is pushed 3 px up. The player is pushed 3 px right if e's left edge
            // overlapped, otherwise left, plus 1 px down.
            rival.moveBy(0, -3);
            if (leftOverlaps) {
                playerCar.moveBy(3, 1);
            } else {
                playerCar.moveBy(-3, 1);
            }
        } else if (lowerHit) {
            collisionFlag = true;
            g.drawImage(raceImages[7], f.getX(), f.getY() - 3, Graphics.TOP | Graphics.LEFT);
            // The rival is pushed 3 px down and the player 3 px sideways, with no vertical move.
            rival.moveBy(0, 3);
            if (leftOverlaps) {
                playerCar.moveBy(3, 0);
            } else {
                playerCar.moveBy(-3, 0);
            }
        }
        return true;
    }

    private void drawMainMenu(Graphics g) {
        // Resources are released only on the first frame after needsInit is set.
        if (needsInit) {
            releaseResources();
            clearStory();
            needsInit = false;
        }
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.drawImage(menuImages[0], 0, 0, Graphics.TOP | Graphics.LEFT);
        // This is the slide-in sequence. State 0 moves right 12 px per frame until the third
        // line's left edge (offset - 40) passes the centred x (screenWidth - 163) / 2; for width
        // 176 that x is 6. States 1 and 2 slide back, pinning one line at a time, and state 3
        // holds.
        if (introState == 0) {
            introOffset += 12;
            g.drawImage(menuImages[1], introOffset, 20, Graphics.TOP | Graphics.LEFT);
            g.drawImage(menuImages[2], introOffset - 20, 33, Graphics.TOP | Graphics.LEFT);
            g.drawImage(menuImages[3], introOffset - 40, 46, Graphics.TOP | Graphics.LEFT);
        }
        if (introState == 1) {
            introOffset -= 12;
            g.drawImage(menuImages[1], introOffset, 20, Graphics.TOP | Graphics.LEFT);
            g.drawImage(menuImages[2], introOffset - 20, 33, Graphics.TOP | Graphics.LEFT);
            g.drawImage(menuImages[3], ((screenWidth - 163) / 2), 46, Graphics.TOP | Graphics.LEFT);
        }
        if (introState == 2) {
            introOffset -= 12;
            g.drawImage(menuImages[1], introOffset, 20, Graphics.TOP | Graphics.LEFT);
            g.drawImage(menuImages[2], ((screenWidth - 163) / 2), 33, Graphics.TOP | Graphics.LEFT);
            g.drawImage(menuImages[3], ((screenWidth - 163) / 2), 46, Graphics.TOP | Graphics.LEFT);
        }
        if (introState == 3) {
            g.drawImage(menuImages[1], ((screenWidth - 163) / 2), 20, Graphics.TOP | Graphics.LEFT);
            g.drawImage(menuImages[2], ((screenWidth - 163) / 2), 33, Graphics.TOP | Graphics.LEFT);
            g.drawImage(menuImages[3], ((screenWidth - 163) / 2), 46, Graphics.TOP | Graphics.LEFT);
            // The hint blinks on a cycle of about 30 frames, visible in its first part.
            if (inRange(flashTimer, 0, 15)) {
                g.drawImage(menuImages[6], 72, 79, Graphics.TOP | Graphics.LEFT);
            }
            if (flashTimer >= 30) {
                flashTimer = 0;
            }

            flashTimer++;
            g.drawImage(menuImages[5], 40, 173, Graphics.TOP | Graphics.LEFT);
            g.setColor(0xFFFFFF);
            if (confirmPending) {
                // A stageNumber of 0 shows the back label instead of a level number.
                if (stageNumber == 0) {
                    g.drawString("返回", 87, 176, Graphics.TOP | Graphics.HCENTER);
                } else {
                    g.drawString("第 " + Integer.toString(stageNumber) + " 关", 87, 176, Graphics.TOP | Graphics.HCENTER);
                }
            } else {
                g.drawString(menuItems[menuSelection], 87, 176, Graphics.TOP | Graphics.HCENTER);
            }
            g.drawImage(menuImages[4], 0, 180, Graphics.TOP | Graphics.LEFT);
            g.drawImage(menuImages[4], screenWidth, 180, Graphics.TOP | Graphics.RIGHT);
            g.drawImage(uiImages[0], screenWidth - 3, screenHeight - 3, Graphics.BOTTOM | Graphics.RIGHT);
            if (confirmPending) {
                g.drawImage(uiImages[1], 3, screenHeight - 3, Graphics.BOTTOM | Graphics.LEFT);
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

    /**
     * Tests the player against ten rail points per side. The first contact pushes the player back,
     * shifts its angle, slows it, sets one flag and returns. Both flags are cleared first, so at
     * most one is true after a call and it reflects only this frame.
     */
    private void checkRailCollision() {
        innerRailHit = false;
        outerRailHit = false;
        // Only the first ten rows of each map are read, so rightArcPoints and leftArcPoints need at
        // least ten rows. updateRival also reads row 9.
        for (int layer = 0; layer < 10; layer++) {
            if (direction == 0) {
                if (inRange(rightArcPoints[layer][0], playerCar.getX(), playerCar.getX() + playerCar.getFrameWidth()) && rightArcPoints[layer][1] > playerCar.getY() + 10) {
                    playerCar.addAngle(-5);
                    playerCar.moveBy(-1, 2);
                    playerCar.slowBy(5);
                    outerRailHit = true;
                    return;
                } else if (inRange(leftArcPoints[layer][1], playerCar.getY(), playerCar.getY() + playerCar.getFrameHeight()) && playerCar.getX() < leftArcPoints[layer][0] && leftArcPoints[layer][1] < leftCorner[1]) {
                    playerCar.addAngle(-5);
                    playerCar.moveBy(8, 1);
                    playerCar.slowBy(5);
                    innerRailHit = true;
                    return;
                }
            } else if (direction == 1) {
                if (inRange(rightArcPoints[layer][0], playerCar.getY(), playerCar.getY() + playerCar.getFrameHeight()) && playerCar.getX() + playerCar.getFrameWidth() > rightArcPoints[layer][0] && rightArcPoints[layer][1] < rightCorner[1]) {
                    playerCar.addAngle(5);
                    playerCar.moveBy(-8, 1);
                    playerCar.slowBy(5);
                    outerRailHit = true;
                    return;
                } else if (inRange(leftArcPoints[layer][0], playerCar.getX(), playerCar.getX() + playerCar.getFrameWidth()) && leftArcPoints[layer][1] > playerCar.getY() + 10) {
                    playerCar.addAngle(5);
                    playerCar.moveBy(3, 2);
                    playerCar.slowBy(5);
                    innerRailHit = true;
                    return;
                }
            }
        }
    }
    private void moveRival(int traction) {
        if ((phase == 3 || rival.getY() < leftCorner[1] && direction == 0 || rival.getY() < rightCorner[1] && direction == 1) && rival.getSpeed() > rival.getTopSpeed() - 70) {
            rival.slowBy(15);
        }

        // rivalSpeed is the number of frames to wait between rival moves. 0 means a move every
        // frame. 6 means one move every 7th frame.
        if (rivalTimer >= rivalSpeed) {
            if (!rivalOnTrack) {
                if (rivalAhead) {
                    rival.incrementDistance();
                }
                // rivalDelay counts toward zero while the player has traction. An ahead rival
                // starts at 5 and re-enters after five such moves. A behind rival starts at -5 and
                // needs five moves without traction.
                rivalDelay = traction > 0 ? rivalDelay - 1 : rivalDelay + 1;
                if (rivalAhead && rivalDelay <= 0 || !rivalAhead && rivalDelay >= 0) {
                    if (rivalAhead) {
                        // A rival re-entering ahead gets a top speed 3 above the player's. It is
                        // then placed at a rail end chosen by level and turn side.
                        rival.setTopSpeed(playerCar.getTopSpeed() + 3);
                        if (phase == 0) {
                            rival.setPosition(leftCorner[0], leftCorner[1] + 5);
                            if (direction == 0 && !recovering) {
                                rival.setPosition(rightArcPoints[0][0] + 10, rightArcPoints[0][1]);
                            }
                            if (direction == 1 && !recovering) {
                                rival.setPosition(leftArcPoints[9][0] - rival.getFrameWidth() + 10, leftArcPoints[9][1]);
                            }
                        } else if (phase == 1 || phase == 2) {
                            if (direction == 0) {
                                rival.setPosition(leftArcPoints[9][0] + rival.getFrameWidth() - 10, leftArcPoints[9][1]);
                            }

                            if (direction == 1) {
                                rival.setPosition(rightArcPoints[0][0] - rival.getFrameWidth() + 10, rightArcPoints[0][1]);
                            }

                        } else if (phase == 3) {
                            if (direction == 0) {
                                rival.setPosition(curveMap[0][0] + 10, curveMap[0][1] + 10);
                            }

                            if (direction == 1) {
                                rival.setPosition(curveMap[0][0] - rival.getFrameHeight() - 10, curveMap[0][1] + 10);
                            }

                        }
                    } else if (phase == 1 || phase == 2) {
                        if (direction == 0) {
                            rival.setPosition(rightEdgeX[screenHeight - 2], screenHeight - 2);
                        } else if (direction == 1) {
                            rival.setPosition(leftEdgeX[screenHeight - 2], screenHeight - 2);
                        }
                    } else {
                        rival.setPosition(screenWidth / 2, screenHeight - 2);
                    }

                    rivalOnTrack = true;
                }
            } else {
                // step follows traction: +1 moves the rival down the screen, -1 up. dirX and
                // limitY mirror the turn: direction 1 uses +1 and leftCorner's row, otherwise -1
                // and rightCorner's row.
                int step = traction > 0 ? 1 : -1;
                int dirX = direction == 1 ? 1 : -1;
                int limitY = direction == 1 ? leftCorner[1] : rightCorner[1];
                if (phase == 0) {
                    if (rival.getY() < limitY && !altMode) {
                        rival.moveBy(10 * dirX, step * 3);
                        rival.addAngle(10 * dirX);
                    } else {
                        rival.moveBy(0, step);
                        if (direction == 0 && cornering && rival.getY() < screenHeight) {
                            if (rival.getX() + rival.getFrameWidth() < rightEdgeX[rival.getY()] && rival.getX() + rival.getFrameWidth() < screenWidth) {
                                rival.moveBy(2, 0);
                            }
                        } else if (direction == 1 && cornering && rival.getY() < screenHeight && rival.getX() > 0 && rival.getX() > leftEdgeX[rival.getY()]) {
                            rival.moveBy(-2, 0);
                        }

                        if (rival.getY() < screenHeight && rival.getX() + rival.getFrameWidth() > rightEdgeX[rival.getY()] && direction == 0 && !altMode) {
                            rival.setPosition(rightEdgeX[rival.getY()] - rival.getFrameWidth(), rival.getY() + step);
                        }

                        // Below the limit the steering angle is pulled 10 toward zero on each
                        // move.
                        if (rival.getAngle() != 0) {
                            if (rival.getAngle() > 0) {
                                rival.addAngle(-10);
                            } else if (rival.getAngle() < 0) {
                                rival.addAngle(10);
                            }
                        }
                    }
                } else if (phase == 1 || phase == 2) {
                    if (altMode) {
                        rival.moveBy(0, step);
                        rival.addAngle(10 * dirX);
                    } else if (rival.getY() < limitY) {
                        // The sideways step scales with rivalSpeed. With rivalSpeed 5, step 1 and
                        // dirX 1 the rival moves 5 left and 2 down. With rivalSpeed 0 it only
                        // moves vertically.
                        rival.moveBy(-step * rivalSpeed * dirX, step * 2);
                        rival.addAngle(10 * dirX);
                    } else if (rival.getY() >= playerCar.getY() || rival.getY() >= limitY) {
                        rival.moveBy(0, step);
                        rival.addAngle(10 * dirX);
                    }
                    if (rival.getY() < screenHeight && rival.getX() + rival.getFrameWidth() > rightEdgeX[rival.getY()] && direction == 0 && !altMode) {
                        rival.setPosition(rightEdgeX[rival.getY()] - rival.getFrameWidth(), rival.getY() + step);
                    }
                } else if (phase == 3) {
                    if (direction == 0) {
                        rival.moveBy(-5, step);
                    } else if (direction == 1) {
                        rival.moveBy(5, step);
                    }
                    if (rival.getAngle() != 0) {
                        if (rival.getAngle() > 0) {
                            rival.addAngle(-10);
                        } else if (rival.getAngle() < 0) {
                            rival.addAngle(10);
                        }
                    }
                }
            }
            rivalTimer = 0;
        } else {
            ++rivalTimer;
            // On levels 1 and 2, cornering without sliding counts two per frame. With rivalSpeed 6
            // the timer runs 0, 2, 4, 6, so the rival moves every 4th frame.
            if ((phase == 1 || phase == 2) && cornering && !altMode && rivalOnTrack) {
                ++rivalTimer;
            }
        }
        // After every call the rival is clamped between the road edges for rows below the turn
        // points. The y < screenHeight test keeps the row index inside leftEdgeX and rightEdgeX,
        // which are indexed by screen row.
        if (rival.getY() > leftCorner[1] && rival.getY() < screenHeight && rival.getX() <= leftEdgeX[rival.getY()]) {
            rival.setPosition(leftEdgeX[rival.getY()], rival.getY());
        }
        if (rival.getY() > rightCorner[1] && rival.getY() < screenHeight && rival.getX() + rival.getFrameWidth() >= rightEdgeX[rival.getY()]) {
            rival.setPosition(rightEdgeX[rival.getY()] - rival.getFrameWidth(), rival.getY());
        }
    }
    private int computeRivalSteer(Scroller rival) {
        // While the rival is off track no sprite row is computed; 11 is returned as is.
        if (!rivalOnTrack) return 11;
        rivalSpeed = 0;
        // The parameter shadows the field: top speed changes go to the field through
        // this.rival, every other call to the argument. Each exit check below runs in turn, so a
        // later match overwrites rivalSpeed, rivalDelay and rivalAhead set by an earlier one.
        if (rival.getY() < playerCar.getY() && (rival.getX() + 20 >= screenWidth && direction == 1 && !altMode || rival.getX() + 20 < 0 && direction == 0 && !altMode)) {
            this.rival.setTopSpeed(playerCar.getTopSpeed() - 10);
            rival.setSection(playerCar.getSection());
            rivalSpeed = 8;
            rivalDelay = 5;
            rivalAhead = true;
            rivalOnTrack = false;
        }
        if (rival.getY() <= topLimit && !altMode && recovering && rival.getY() < playerCar.getY()) {
            this.rival.setTopSpeed(playerCar.getTopSpeed() - 10);
            boolean left = rival.getX() + 10 > gapWidth + maxGap && direction == 1;
            boolean right = rival.getX() + 10 < rightBound - gapWidth && direction == 0;
            if (left || right) {
                rival.setSection(playerCar.getSection());
                rivalSpeed = 8;
                rivalDelay = 5;
                rivalAhead = true;
                rivalOnTrack = false;
            }
        }

        if (rival.getY() <= topLimit - 3) {
            this.rival.setTopSpeed(playerCar.getTopSpeed() - 10);
            rivalSpeed = 6;
            if (altMode) {
                rival.setSection(playerCar.getSection());
                rivalSpeed = 8;
                rivalDelay = 5;
                rivalAhead = true;
                rivalOnTrack = false;
            }
        }

        if (rival.getY() > screenHeight - dropMargin) {
            this.rival.setTopSpeed(playerCar.getTopSpeed() + 50);
            rival.setSection(playerCar.getSection());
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
        boolean isTurned = rival.getY() < rightCorner[1] && cornering;
        // Speed 8 has no case in the switches below, so row 19 is kept whatever the angle.
        if (rivalSpeed == 8) {
            rivalRow = 19;
        }

        // pick the sprite row from the steering angle and the current speed step
        if (inRange(rival.getAngle(), -5, 5)) {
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
        } else if (inRange(rival.getAngle(), 5, 15)) {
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
        } else if (inRange(rival.getAngle(), 15, 20)) {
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
        } else if (inRange(rival.getAngle(), 20, 30)) {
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
        } else if (inRange(rival.getAngle(), 30, 40)) {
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
        } else if (rival.getAngle() > 40) {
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
        } else if (inRange(rival.getAngle(), -15, -5)) {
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
        } else if (inRange(rival.getAngle(), -20, -15)) {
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
        } else if (inRange(rival.getAngle(), -30, -20)) {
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
        } else if (inRange(rival.getAngle(), -40, -30)) {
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
        } else if (rival.getAngle() < -40) {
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
        if (altMode) {
            if (direction == 0) {
                if (leftBendPoint[0] > leftEntryPoint[0]) leftBendPoint[0] -= 2;
                if (rightBendPoint[0] > rightEntryPoint[0]) rightBendPoint[0] -= 2;
                if (leftBendPoint[1] > leftEntryPoint[1]) --leftBendPoint[1];
                if (rightBendPoint[1] > rightEntryPoint[1]) --rightBendPoint[1];
                boolean leftXDone = leftBendPoint[0] <= leftEntryPoint[0];
                boolean rightXDone = rightBendPoint[0] <= rightEntryPoint[0];
                boolean leftYDone = leftBendPoint[1] <= leftEntryPoint[1];
                boolean rightYDone = rightBendPoint[1] <= rightEntryPoint[1];
                if (leftXDone && rightXDone && leftYDone && rightYDone) {
                    recovering = false;
                }
            } else if (direction == 1) {
                if (leftBendPoint[0] < leftEntryPoint[0]) leftBendPoint[0] += 2;
                if (rightBendPoint[0] < rightEntryPoint[0]) rightBendPoint[0] += 2;
                if (leftBendPoint[1] > leftEntryPoint[1]) --leftBendPoint[1];
                if (rightBendPoint[1] > rightEntryPoint[1]) --rightBendPoint[1];
                boolean leftXDone = leftBendPoint[0] >= leftEntryPoint[0];
                boolean rightXDone = rightBendPoint[0] >= rightEntryPoint[0];
                boolean leftYDone = leftBendPoint[1] <= leftEntryPoint[1];
                boolean rightYDone = rightBendPoint[1] <= rightEntryPoint[1];
                if (leftXDone && rightXDone && leftYDone && rightYDone) {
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
        this.menuIndex = 0;
        this.menuOffsetY = -230;
        this.menuAnimating = false;
    }

    private void resetTick() {
        this.tick = 0;
    }

    private void loadManImages() {
        this.manImages = this.loadImageSequence("man", 20);
        this.dialogue = new StageDialogue();
    }

    // loads one step of the race data per call; after the last step the race starts
    private void loadNextAsset() {
        if (this.loading == 0) {
            this.releaseResources();
            this.clearStory();
            System.out.println("ReleaseData OK");
        } else if (this.loading == 1) {
            // Array position fixes each frame's index. For example numbig0 to numbig5 are 15 to 20
            // and go is 21, so inserting a name shifts every later index.
            this.raceImages = this.loadImages(new String[]{"/drift0.png", "/drift1.png", "/drift2.png", "/drift3.png", "/drift4.png", "/bump0.png", "/bump1.png", "/bump2.png", "/bump3.png", "/moon.png", "/drift0s.png", "/drift1s.png", "/drift2s.png", "/drift3s.png", "/drift4s.png", "/numbig0.png", "/numbig1.png", "/numbig2.png", "/numbig3.png", "/numbig4.png", "/numbig5.png", "/go.png", "/signsmallleft.png", "/signsmallright.png", "/signbigleft.png", "/signbigright.png", "/signcollide.png", "/meterpace.png", "/meterrotote.png", "/fire0.png", "/fire1.png", "/dust1.png", "/dust2.png", "/dust3.png"});
            this.bgIndices = new int[2];
            System.out.println("Load Road Image OK");
        } else if (this.loading == 2) {
            // Stages 1, 7 and 8 use tree set A with backgrounds 2 and 0. Stages 2 and 3 use C with
            // 0 and 1. Stages 4 and 5 use B with 2 and 0. Stage 6 uses B with 0 and 1. Any other
            // stage leaves bgIndices at 0, 0 and treeSet unchanged.
            if (stageNumber != 1 && stageNumber != 7 && stageNumber != 8) {
                if (stageNumber == 2 || stageNumber == 3) {
                    this.treeSet = "C";
                    this.bgIndices[0] = 0;
                    this.bgIndices[1] = 1;
                } else if (stageNumber == 4 || stageNumber == 5) {
                    this.treeSet = "B";
                    this.bgIndices[0] = 2;
                    this.bgIndices[1] = 0;
                } else if (stageNumber == 6) {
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
            System.out.println("Load Number Image OK");
        } else if (this.loading == 3) {
            this.initGame();
            System.out.println("Init Road Road OK");
        } else if (this.loading == 4) {
            // scriptNumber 17 forces stageNumber 1 before the layout, names and cars are chosen
            // from it.
            if (this.scriptNumber == 17) {
                stageNumber = 1;
            }

            this.trackTable = new TrackTable();
            this.trackLayout = this.trackTable.getTrackLayout(stageNumber);
            this.trackName = this.trackTable.getTrackName(stageNumber);
            this.modeName = this.challengeMode ? "标准赛" : this.trackTable.getModeName(stageNumber);
            // The table is read only in this step, so the reference is cleared once the layout and
            // names are copied out.
            this.trackTable = null;
            this.hasRival = (this.modeName == "标准赛" || this.modeName == "超车赛") && !this.challengeMode;
            // The two marks split the layout into thirds. 30 points give 10 and 20. Fewer than 3
            // points give 0 for both.
            this.sectionMarks[0] = this.trackLayout.length / 3;
            this.sectionMarks[1] = this.sectionMarks[0] * 2;
        } else if (this.loading == 5) {
            this.initPlayerCar();
            System.out.println("Init Player Car OK");
        } else if (this.loading == 6) {
            if (this.scriptNumber == 17) {
                this.hasRival = false;
            }

            if (this.hasRival) {
                this.initRivalCar();
            }

            // Outside challenge mode, stages 2 and 7 start the rival 30 right and 30 up, with
            // speed 100 against the player's 90.
            if (!this.challengeMode && (stageNumber == 2 || stageNumber == 7)) {
                this.rival.moveBy(30, -30);
                this.rival.setSpeed(100);
                this.playerCar.setSpeed(90);
            }

            System.out.println("Init Rival Car OK");
        } else if (this.loading == 7) {
            this.startNextSection();
            System.out.println("Init Enter Line OK");
        } else if (this.loading == 8) {
            this.buildRoadMarks();
            System.out.println("Init Rail Tree OK");
        } else if (this.loading == 9) {
            this.startCurve(this.trackLayout[this.playerCar.getSection()][1]);
            System.out.println("Init Enter Curve OK");
        }

        // At 10 the counter returns to 0, so the next load begins with the release step.
        ++this.loading;
        if (this.loading == 10) {
            if (this.scriptNumber == 17 && !this.challengeMode) {
                this.state = stateLoading;
                this.curveShown = false;
                this.braking = false;
                this.paused = false;
                this.inEndScene = true;
                this.introX = this.screenWidth - 70;
                this.playerCar.setPosition(screenWidth / 2, screenHeight + 50);
            }

            this.loading = 0;
            this.state = stateRace;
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
            this.playerCar = new Scroller(this.aeImages);
        } else if (this.carCode == "gt") {
            this.gtImages = this.loadImageSequence("gt", 12);
            this.playerCar = new Scroller(this.gtImages);
        } else if (this.carCode == "fc") {
            this.fcImages = this.loadImageSequence("fc", 12);
            this.playerCar = new Scroller(this.fcImages);
        }

        this.playerCar.setTopSpeed(this.carTopSpeeds[this.selectedCar]);
        // Horizontal centre of the screen.
        this.homePosition[0] = this.screenWidth >> 1;
        // The start row sits 40 plus half the car height plus 5 above the bottom. screenHeight 208
        // with a 30-pixel frame gives 148.
        this.homePosition[1] = this.screenHeight - 40 - (this.playerCar.getFrameHeight() >> 1) - 5;
        // The player starts 10 right of centre.
        this.playerCar.setPosition(this.homePosition[0] + 10, this.homePosition[1]);
        this.playerCar.setSection(-1);
    }

    private void initRivalCar() {
        if (!this.challengeMode) {
            // Stage 5 races the ae car, 7 and 8 the fc car, and every other stage the gt car. The
            // shared image field is reassigned to the rival's new frames.
            if (stageNumber == 5) {
                this.aeImages = this.loadImageSequence("ae", 12);
                this.rival = new Scroller(this.aeImages);
            } else if (stageNumber != 7 && stageNumber != 8) {
                this.gtImages = this.loadImageSequence("gt", 12);
                this.rival = new Scroller(this.gtImages);
            } else {
                this.fcImages = this.loadImageSequence("fc", 12);
                this.rival = new Scroller(this.fcImages);
            }

            // The rival starts 10 left of centre, leaving a 20-pixel gap to the player, with a top
            // speed 20 above the player's.
            this.rival.setPosition(homePosition[0] - this.rival.getFrameWidth() - 10, homePosition[1]);
            this.rival.setTopSpeed(this.playerCar.getTopSpeed() + 20);
            this.rivalOnTrack = true;
        } else {
            this.rivalOnTrack = false;
        }

    }

  private void initGame() {
    showTurnSign = false;
    won = false;
    raceOver = false;
    finishing = false;
    started = false;
    paused = false;
    modeRunnable = true;
    inEndScene = false;
    layerOffsetY = -20;
    endSceneStep = 0;
    turnSignTimer = 0;
    marginX = (screenWidth - 370) >> 1;
    horizonRow = screenHeight - 90;
    roadLeft = marginX;
    roadRight = screenWidth - marginX;
    farRoadWidth = 20;
    leftLimit = (screenWidth >> 1) - (farRoadWidth >> 1);
    rightLimit = (screenWidth >> 1) + (farRoadWidth >> 1);
    leftEdgeX = new int[screenHeight + 1];
    rightEdgeX = new int[screenHeight + 1];
    // Worked numbers for a 176x208 screen: marginX = (176 - 370) >> 1 = -97, so row 208 spans
    // -105..281, and each row up narrows both sides by 2.
    int left = roadLeft;
    int right = roadRight;
    // Road edges narrow by 2 pixels per row going up the screen
    for (int i = screenHeight; i >= 0; i--) {
      leftEdgeX[i] = left - 8;
      rightEdgeX[i] = right + 8;
      left += 2;
      right -= 2;
    }
    treeBands = new int[5];
    treeBands[0] = 0;
    treeBands[1] = 0;
    treeBands[2] = 0;
    treeBands[3] = 0;
    treeBands[4] = 0;
    skyColor[0] = 4;
    skyColor[1] = 1;
    skyColor[2] = 71;
    speedDelta = 0;
    distanceGap = 0;
    raceMillis = 0;
    countdownValue = 3;
    overspeedMillis = 3100;
    finishLineRow = horizonRow;
    random = new Random();
    rightArcPoints = new int[10][];
    leftArcPoints = new int[10][];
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
      leftArcPoints[i] = new int[2];
      rightArcPoints[i] = new int[2];
    }
    moonX = screenWidth - 70;
  }

  /**
   * Route 0 picks from rightArcPoints the point nearest the right road edge (smallest rightEdgeX[y]
   * - x), stopping early once within 5 px. Route 1 mirrors this for leftArcPoints against the left
   * edge leftEdgeX. Points with y past screenHeight are skipped because the edge tables only hold
   * rows 0..screenHeight.
   */
  private void updateRoutes(int route) {
    int nearest = 0;
    if (route == 0) {
      curveMap[0][0] = rightArcTop[0];
      curveMap[0][1] = rightArcTop[1];
      curveMap[3][0] = rightArcPoints[0][0];
      curveMap[3][1] = rightArcPoints[0][1];
      for (int j = 0; j < 10; j++) {
        if (((rightArcPoints[j]))[1] <= screenHeight && (rightEdgeX[curveMap[3][1]] - curveMap[3][0]) > (rightEdgeX[rightArcPoints[j][1]] - rightArcPoints[j][0])) {
          curveMap[3][0] = rightArcPoints[j][0];
          curveMap[3][1] = rightArcPoints[j][1];
          nearest = j;
          if (rightEdgeX[curveMap[3][1]] - curveMap[3][0] < 5)
            break;
        }
      }
      // Integer division makes nearest / 4 * 3 equal to (nearest / 4) * 3. So nearest 9 picks
      // indices 2 and 6, and nearest 0..3 picks index 0 for both.
      curveMap[1][0] = rightArcPoints[nearest / 4][0];
      curveMap[1][1] = rightArcPoints[nearest / 4][1];
      curveMap[2][0] = rightArcPoints[nearest / 4 * 3][0];
      curveMap[2][1] = rightArcPoints[nearest / 4 * 3][1];
      ballPoints[0][0] = leftArcTop[0];
      ballPoints[0][1] = leftArcTop[1];
      for (int j = 0; j < 9; j++) {
        if (leftArcPoints[j + 1][1] > leftCorner[1] - 20) {
          // A fresh array replaces ballPoints[1], so a reference to the old array held elsewhere
          // stops tracking it. If no pair matches, ballPoints[1] keeps its previous contents.
          ballPoints[1] = new int[2];
          ballPoints[1][0] = leftArcPoints[j][0];
          ballPoints[1][1] = leftArcPoints[j][1];
          break;
        }
      }
      ballPoints[2][0] = leftCorner[0];
      ballPoints[2][1] = leftCorner[1];
      ballPoints[3][0] = leftEdgeNear[0];
      ballPoints[3][1] = leftEdgeNear[1];
    } else if (route == 1) {
      // Each route-1 call moves leftArcTop 5 px left before it is copied.
      leftArcTop[0] -= 5;
      curveMap[0][0] = (leftArcTop[0]);
      curveMap[0][1] = (leftArcTop[1]);
      curveMap[3][0] = leftArcPoints[9][0];
      curveMap[3][1] = leftArcPoints[9][1];
      for (int j = 9; j > 0; j--) {
        if ((leftArcPoints[j][1] <= screenHeight)
            && (leftArcPoints[j][0] - leftEdgeX[leftArcPoints[j][1]] < curveMap[3][0] - leftEdgeX[curveMap[3][1]])) {
          curveMap[3][0] = leftArcPoints[j][0];
          curveMap[3][1] = leftArcPoints[j][1];
          nearest = j;
          if (curveMap[3][0] - leftEdgeX[curveMap[3][1]] < 5)
            break;
        }
      }
      // These are the mirrored indices: nearest 1 gives (10 - 1) / 4 = 2 and 2 * 3 = 6.
      curveMap[2][0] = leftArcPoints[(10 - nearest) / 4][0];
      curveMap[2][1] = leftArcPoints[(10 - nearest) / 4][1];
      curveMap[1][0] = leftArcPoints[(10 - nearest) / 4 * 3][0];
      curveMap[1][1] = leftArcPoints[(10 - nearest) / 4 * 3][1];
      ballPoints[0][0] = rightArcTop[0];
      ballPoints[0][1] = rightArcTop[1];
      for (int j = 9; j > 0; j--) {
        if (rightArcPoints[j - 1][1] > rightCorner[1] - 20) {
          ballPoints[1] = new int[2];
          ballPoints[1][0] = rightArcPoints[j][0];
          ballPoints[1][1] = rightArcPoints[j][1];
          break;
        }
      }
      ballPoints[2][0] = rightCorner[0];
      ballPoints[2][1] = rightCorner[1];
      ballPoints[3][0] = rightEdgeNear[0];
      ballPoints[3][1] = rightEdgeNear[1];
    }
  }

  private void startNextSection() {
    int i = 0;
    phase = 0;
    curveShown = false;
    curveReached = false;
    routesSet = false;
    clipEnabled = true;
    distance = 0;
    playerCar.setDistance(0);
    playerCar.setSection(playerCar.getSection() + 1);
    leftBendPoint[0] = leftLimit;
    leftBendPoint[1] = horizonRow;
    leftArcTop[0] = leftLimit;
    leftArcTop[1] = horizonRow;
    leftArcSide[0] = leftLimit;
    leftArcSide[1] = horizonRow;
    rightBendPoint[0] = rightLimit;
    rightBendPoint[1] = horizonRow;
    rightArcTop[0] = rightLimit;
    rightArcTop[1] = horizonRow;
    rightArcSide[0] = rightLimit;
    rightArcSide[1] = horizonRow;
    leftEdgeNear[0] = roadLeft;
    leftEdgeNear[1] = screenHeight;
    rightEdgeNear[0] = roadRight;
    rightEdgeNear[1] = screenHeight;
    leftCorner[0] = leftLimit;
    leftCorner[1] = horizonRow;
    rightCorner[0] = rightLimit;
    rightCorner[1] = horizonRow;
    // Finds the topmost row whose left edge is at or left of x = 0. With the 176x208 tables, -105 +
    // 2 * (208 - i) <= 0 first holds at i = 156. If no row qualifies, rightTrailRow and
    // leftTrailRow keep their old values.
    for (i = 0; i <= screenHeight; i++) {
      if (leftEdgeX[i] <= 0) {
        leftTrailRow = rightTrailRow = i;
        break;
      }
    }
    for (i = 0; i < 10; i++) {
      leftArcPoints[i][0] = leftLimit;
      leftArcPoints[i][1] = horizonRow;
      rightArcPoints[i][0] = rightLimit;
      rightArcPoints[i][1] = horizonRow;
    }
  }

  /**
   * Pre-runs 31 scroll steps so marks are already spread down the road before the first frame.
   * Each step moves marks 2 px down and drops those at or below screenHeight. Whenever markTimer
   * reaches 3, a new mark is added 5 px above horizonRow.
   */
  private void buildRoadMarks() {
    treeBands[0] = screenHeight - 0;
    // Lane marks sit 18 px apart, going up from the bottom row.
    treeBands[1] = screenHeight - 18;
    treeBands[2] = screenHeight - 36;
    treeBands[3] = screenHeight - 54;
    treeBands[4] = screenHeight - 72;
    roadMarks = new Vector();
    addRoadMark(roadMarks, horizonRow, 8);
    for (int i = 0; i <= 30; i++) {
      if (markTimer == 3) {
        addRoadMark(roadMarks, horizonRow - 5, 8);
        markTimer = 0;
      } else {
        markTimer++;
      }
      for (int j = 0; j < roadMarks.size(); j++) {
        int[] mark = ((int[]) roadMarks.elementAt(j));
        mark[1] = treeSizeForRow(mark[0]);
        if ((mark[0]) >= screenHeight)
          roadMarks.removeElementAt(j--);
        else
          mark[0] += 2;
      }
    }
  }

  private void startRace() {
    revealSize = 0;
    curtainStep = 3;
    countdownHeld = true;
  }

  /**
   * The sign of curve picks the side (positive is right, zero counts as left), |curve| >= 30
   * selects altMode, and angle is |curve / 3|. For example, -45 gives angle 15, the left side and
   * altMode. Only curve = ±1 gets the larger baseStep of 10.
   */
  private void startCurve(int curve) {
    // Once the section reaches the last progress point, no curve is started and the finish
    // straight begins instead.
    if (playerCar.getSection() >= trackLayout.length - 1) {
      finishing = true;
      finishLineRow = horizonRow;
      return;
    }
    angle = Math.abs(curve / 3);
    direction = ((curve > 0) ? 1 : 0);
    altMode = Math.abs(curve) >= 30;
    baseStep = ((curve == 1 || curve == -1) ? 10 : 5);
    distance = 0;
    if (altMode) {
      if (direction == 0) {
        // In altMode the entry points sit on row horizonRow - 5, offset sideways from the
        // centre limits by 5 * cot(angle) px and farRoadWidth apart.
        leftEntryPoint[0] = leftLimit - (cotDeg(angle) * 5 >> 8);
        rightEntryPoint[0] = leftEntryPoint[0] + farRoadWidth;
      }
      if (direction == 1) {
        rightEntryPoint[0] = rightLimit + (cotDeg(angle) * 5 >> 8);
        leftEntryPoint[0] = rightEntryPoint[0] - farRoadWidth;
      }
      leftEntryPoint[1] = horizonRow - 5;
      rightEntryPoint[1] = horizonRow - 5;
    } else {
      curveTicks = 0;
      if (direction == 0) {
        leftEntryPoint[0] = 0;
        rightEntryPoint[0] = 0;
        // Outside altMode the entry points lie at the screen edge, raised by tan(angle) *
        // leftLimit px. leftLimit is used for both sides.
        leftEntryPoint[1] = horizonRow - (tanDeg(angle) * leftLimit >> 8);
        rightEntryPoint[1] = leftEntryPoint[1] - 5;
      }
      if (direction == 1) {
        rightEntryPoint[0] = screenWidth;
        leftEntryPoint[0] = screenWidth;
        rightEntryPoint[1] = horizonRow - (tanDeg(angle) * leftLimit >> 8);
        leftEntryPoint[1] = rightEntryPoint[1] - 5;
      }
      leftArcTop[0] = leftEntryPoint[0];
      leftArcTop[1] = leftEntryPoint[1];
      rightArcTop[0] = rightEntryPoint[0];
      rightArcTop[1] = rightEntryPoint[1];
    }
    distance = 0;
    curveShown = true;
    showTurnSign = true;
  }

  private void clearImages() {
    flagFrames = null;
    arrowFrame = 0;
    bannerStep = 0;
    counter = lapTimer = countdown = 0;
  }

  private void releaseResources() {
    backgroundImages = null;
    raceImages = null;

    roadMarks = null;

    // After this call the edge tables, maps and playerCar are null. initGame must run and
    // playerCar must be set again before startNextSection or checkWallCollision.
    leftArcPoints = (rightArcPoints = null);
    treeBands = null;
    rightEdgeX = (leftEdgeX = null);
    trackTable = null;
    clearCars();
    paused = false;
  }

  private void clearStory() {
    manImages = null;

    dialogue = null;
  }

  private void clearCars() {
    aesImages = (aeCarImages = null);
    fontImages = null;
    fcCarImages = null;
    playerCar = (rival = null);
  }

  private void clearFrames() {
    menuImages = null;
  }

  private void checkWallCollision() {
    hitLeftWall = (hitRightWall = false);
    if (phase == 0) {
      // This only applies in phase 0. getY() indexes the edge tables, so it must stay within
      // 0..screenHeight. Each touched side pushes the car 15 px back inward and calls slowBy(2);
      // touching both sides cancels the movement.
      if (playerCar.getX() < leftEdgeX[playerCar.getY()]) {
        playerCar.addAngle(15);
        playerCar.moveBy(15, 0);
        playerCar.slowBy(2);
        hitLeftWall = true;
      }
      if ((playerCar.getX() + playerCar.getFrameWidth()) > rightEdgeX[playerCar.getY()]) {
        playerCar.addAngle(-15);
        playerCar.moveBy((-15), 0);
        playerCar.slowBy(2);
        hitRightWall = true;
      }
    }
  }

  private void drawColoredText(Graphics graphics, String text, int x, int y, int anchor, int color) {
    graphics.setColor(color);
    graphics.drawString(text, x, y, anchor);
  }

  private void drawPulsingText(Graphics graphics, String text, int x, int y, int anchor) {
    // The red channel moves 20 per call, rising while below 120 and falling once above 220.
    // Starting from 0, it then cycles between 100 and 240, staying inside 0..255.
    if (flashColor < 120)
      pulseRising = true;
    else if (flashColor > 220)
      pulseRising = false;
    flashColor = (pulseRising ? (flashColor + 16 + 4) : (flashColor - 16 - 4));
    graphics.setColor(flashColor, 100, 100);
    graphics.drawString(text, x, y, anchor);
  }

  private boolean inRange(int value, int min, int max) {
    // Both bounds are inclusive.
    if ((value < min) || (value > max))
      return false;
    else
      return true;
  }

  private void addRoadMark(Vector marks, int row, int size) {
    marks.addElement(new int[] { row, size });
  }

  private boolean scrollBackgroundLoop(Graphics graphics) {
    // Bands of uiImages[2] grow from the top and bottom by curtainStep px per frame. The clips
    // subtract the translation so they stay in screen coordinates. The method returns true once
    // past half the screen (e.g. 35 frames at curtainStep 3 on a 208 px screen) and resets
    // revealSize for the next run.
    graphics.setClip(0, (-(graphics.getTranslateY())), screenWidth, revealSize);
    graphics.drawImage(uiImages[2], 0, (-(graphics.getTranslateY())), Graphics.TOP | Graphics.LEFT);
    graphics.setClip(0, (screenHeight - revealSize - graphics.getTranslateY()), screenWidth, revealSize);
    graphics.drawImage(uiImages[2], 0, (-(graphics.getTranslateY())), Graphics.TOP | Graphics.LEFT);
    graphics.setClip(0, 0, screenWidth, screenHeight);
    revealSize += curtainStep;
    if (revealSize > screenHeight / 2) {
      revealSize = 0;
      return true;
    }
    return false;
  }

  private boolean scrollBackgroundFade(Graphics graphics) {
    graphics.translate(0, 0);
    // This is the reverse of the loop: the visible window shrinks from both edges by curtainStep
    // per frame, with the same completion rule.
    graphics.setClip(0, revealSize, screenWidth, screenHeight - (revealSize * 2));
    graphics.drawImage(uiImages[2], 0, 20, Graphics.TOP | Graphics.LEFT);
    graphics.setClip(0, 0, screenWidth, screenHeight);
    revealSize += curtainStep;
    if (revealSize > screenHeight / 2) {
      revealSize = 0;
      return true;
    }
    return false;
  }

  private void playMusic(boolean enabled) {
    if (enabled) {
      if (music == null) {
        // % keeps the sign of nextInt(), so abs is needed to land in 0..2. A player is created
        // only when none exists, so the chosen track is reused until stopMusic clears it.
        switch (Math.abs((new Random()).nextInt() % 3)) {
        case 0:
          music = createPlayer("/race1.mid", "audio/midi");
          break;
        case 1:
          music = createPlayer("/race2.mid", "audio/midi");
          break;
        case 2:
          music = createPlayer("/race3.mid", "audio/midi");
          break;
        }
      }
      startPlayer(music);
    }
  }

  public void setMusicEnabled(boolean enabled) {
    if (enabled) {
      if (music != null) {
        // A player that is not running is closed and rebuilt, which may pick a different track.
        if (music.getState() != Player.STARTED) {
          stopMusic();
          playMusic(enabled);
        }
      } else
        playMusic(enabled);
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
      if (music != null) {
        music.stop();
        music.close();
        System.gc();
      }
      music = null;
    } catch (Exception exception) {
    }
  }

  private Player createPlayer(String name, String type) {
    Player player = null;
    // Returns null if the resource or player cannot be created; startPlayer ignores null.
    InputStream inputstream = getClass().getResourceAsStream(name);
    try {
      player = Manager.createPlayer(inputstream, type);
    } catch (IOException ioexception) {
      System.out.println(name + " excepiton");
    } catch (Exception exception) {
      System.out.println(name + " excepiton");
    }
    return player;
  }

  public void returnToMenu() {
    loadMenuImages();
    state = stateMenu;
  }

  public void pauseRace() {
    if (state == stateRace)
      paused = true;
  }

  public void hideNotify() {
    if (state == stateRace) {
      // Leaving the screen pauses a running race (state 1) and stops music. showNotify keeps
      // paused set, so returning does not resume the race by itself.
      paused = true;
      modeRunnable = false;
    }
    heldKey = -100;
    stopMusic();
  }

  public void showNotify() {
    if (state == stateRace) {
      modeRunnable = true;
      paused = true;
    }
    heldKey = -100;
  }

  public static final Image[] loadImageSequence(String prefix, int count) {
    // Names are zero-padded to two digits: "car" with 12 gives /car00.png .. /car09.png,
    // /car10.png and /car11.png.
    String[] names = new String[count];
    for (int index = 0; index < count; index++) {
      if (index < 10)
        names[index] = "/" + prefix + "0" + index + ".png";
      else
        names[index] = "/" + prefix + index + ".png";
    }
    return loadImages(names);
  }

  public static final Image[] loadImages(String[] names) {
    Image[] images = new Image[names.length];
    for (int i = 0; i < names.length; i++)
      images[i] = loadImage(names[i]);
    return images;
  }

  public static final Image loadImage(String name) {
    Image image = null;
    try {
      image = Image.createImage(name);
    } catch (IOException exception) {
      System.out.println(name + "  Image Null");
    }
    return image;
  }

  public static final int integerSqrt(int value) {
    // Digit-by-digit binary square root that returns the floor, e.g. 10 gives 3 and 1000000 gives
    // 1000. The starting bit 1048576 is 4^10, so results are exact for inputs below 4^11
    // (4194304). A negative input never passes the trial test and gives 0.
    int root = 0;
    for (int bit = 1048576; bit != 0; bit >>= 2) {
      int trial = root + bit;
      root >>= 1;
      if (trial <= value) {
        value -= trial;
        root += bit;
      }
    }
    return root;
  }

  // Sine looked up from a quarter-wave table covering 0..90 degrees
  public static final int sinDeg(int degrees) {
    // Sine is odd, so the sign is taken first and the magnitude is folded into 0..359. For
    // example, -200 becomes 200, which looks up sinTable[20] negated; the sign flip then makes it
    // positive, matching sin(-200°) = sin(160°).
    int sign = 1;
    if (degrees < 0)
      sign = -1;
    degrees = Math.abs(degrees % 360);
    if (degrees <= 90)
      return sign * sinTable[degrees];
    if (degrees <= 180)
      return sign * sinTable[180 - degrees];
    if (degrees <= 270)
      return -sign * sinTable[degrees - 180];
    else
      return -sign * sinTable[360 - degrees];
  }

  public static final int cosDeg(int degrees) {
    return sinDeg(degrees + 90);
  }

  public static final int tanDeg(int degrees) {
    // Both terms come from the same table, so the table's scale cancels and the result is the
    // ratio times 256. Callers multiply by a length and shift right by 8 to get pixels.
    return sinDeg(degrees) * 256 / cosDeg(degrees);
  }

  public static final int cotDeg(int degrees) {
    // Uses the same 256 scale as tanDeg; cotDeg(angle) * 5 >> 8 in startCurve is five times the
    // cotangent, in pixels.
    return cosDeg(degrees) * 256 / sinDeg(degrees);
  }

  private void drawLogoMask(int steps, int progress, int colorMode, int areaWidth, int areaHeight, Image image, Image fillImage,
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
        // progress / steps is the fill fraction, so steps must be nonzero. With steps 10, progress
        // 5 and height 40, the fill image is drawn 20 px below top and black covers from there
        // down.
        graphics.fillRect(left, top + progress * height / steps, width, top + height - (top + progress * height / steps));
        graphics.drawImage(fillImage, left, top + progress * height / steps, Graphics.TOP | Graphics.LEFT);
        graphics.drawImage(image, left, top, Graphics.TOP | Graphics.LEFT);
      }
    } catch (Exception exception) {
      exception.printStackTrace();
    }
  }

  private void drawIntro(Graphics graphics) {
    if (introFrame == 0) {
      // introFrame steps by 2, and the clip width introFrame * 10 reveals the wordmark, growing to
      // 120 px by frame 12. Both images then show until frame 30, when they are released and
      // logoStep becomes 1.
      introFrame += 2;
      graphics.setColor(16777215);
      graphics.fillRect(0, 0, screenWidth, screenHeight);
      monternetImage = loadImage("/monternet.png");
      monternetWordImage = loadImage("/monternetword.png");
      graphics.setClip(28, 105, introFrame * 10, 20);
      graphics.drawImage(monternetWordImage, 28, 105, Graphics.TOP | Graphics.LEFT);
    } else if (introFrame < 12) {
      introFrame += 2;
      graphics.setClip(28, 105, introFrame * 10, 20);
      graphics.drawImage(monternetWordImage, 28, 105, Graphics.TOP | Graphics.LEFT);
    } else if (introFrame == 12) {
      introFrame += 2;
      graphics.setClip(0, 0, screenWidth, screenHeight);
    } else if (introFrame < 30) {
      introFrame += 2;
      graphics.drawImage(monternetImage, 27, 30, Graphics.TOP | Graphics.LEFT);
      graphics.drawImage(monternetWordImage, 28, 105, Graphics.TOP | Graphics.LEFT);
    } else if (introFrame == 30) {
      logoStep = 1;
      monternetImage = null;
      monternetWordImage = null;
      introFrame = 0;
    }
  }

  private void drawSplash(Graphics graphics) {
    if (introFrame < 30) {
      if (sinaLogoImage == null) {
        sinaLogoImage = loadImage("/sinalogo.png");
      }
      graphics.setColor(16777215);
      graphics.fillRect(0, 0, screenWidth, screenHeight);
      graphics.drawImage(sinaLogoImage, (screenWidth / 2), (screenHeight / 2 - sinaLogoImage.getHeight() / 2), Graphics.TOP | Graphics.HCENTER);
      introFrame++;
    } else {
      introFrame = 0;
      logoStep = 2;
    }
  }
}
