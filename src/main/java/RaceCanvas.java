import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

// Main game canvas: runs the frame loop and dispatches input, updates and painting by state.
public class RaceCanvas extends Canvas implements Runnable {
    private int screenWidth;
    private int screenHeight;
    private final String versionText;
    private final int backgroundColor;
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
    private boolean automaticGear;
    private boolean accelerating;
    private boolean soundEnabled;
    private boolean turningLeft;
    private boolean turningRight;
    private boolean crashed;
    private boolean drifting;
    private boolean soundOn;
    private boolean vibrateOn;
    private boolean braking;
    private boolean boostActive;
    private boolean atScrollBottom;
    private boolean atScrollTop;
    private boolean started;
    private boolean paused;
    private boolean altMode;
    private boolean firstFrame;
    private boolean finished;
    private boolean overtaking;
    private boolean countdownDone;
    private boolean introDone;
    private boolean confirmPending;
    private boolean isBehind;
    private boolean busy;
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
    private long distance2;
    private long[] bestTimes;
    private int speed;
    private int steerLimit;
    private int gear;
    private int countdown;
    private int menuSelection;
    private int pauseSelection;
    private int helpSelection;
    private int state;
    private byte carType;
    private int pageIndex;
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
    private int hideTimer;
    private int shakeAmount;
    private int cameraX;
    private int cameraY;
    private int curveIndex;
    private int curveTimer;
    private int curveDirection;
    private int segmentIndex;
    private int segmentOffset;
    private int horizonY;
    private int laneRow;
    private int bandIndex;
    private int skidX;
    private int skidY;
    private int flashTimer;
    private int messageTimer;
    private int driftTimer;
    private int driftAngle;
    private int loadProgress;
    private int animTick;
    private int[] carPosX;
    private int[] carPosY;
    private int[] carSpeeds;
    private int[] carAngles;
    private int[] roadWidths;
    private int[] roadOffsets;
    private int[] carWidths;
    private int[] carStartY;
    private int[] laneTargets;
    private int[] driftOffsets;
    private int[] skidMarks;
    private int[] turnTimers;
    private int[] brakeTimers;
    private int[] gearLevels;
    private int[] scorePoints;
    private int[] rankTimes;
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
    private byte blinkTimer;
    private byte soundVolume;
    private byte maxLevel;
    private byte challengeStep;
    private String statusText;
    private String messageText;
    private String[] menuItems;
    private Track track;
    private Scenery scenery;
    private Vector obstacles;
    private InitialDmid levelLoader;
    private Car playerScroller;
    private Car rival;
    private String playerCarCode;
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
    private static final short[] curveTable = {0, 4, 8, 13, 17, 22, 26, 31, 35, 40, 44, 48, 53, 57, 61, 66, 70, 74, 79, 83, 87,
            91, 95, 100, 104, 108, 112, 116, 120, 124, 127, 131, 135, 139, 143, 146, 150, 154, 157, 161, 164, 167, 171,
            174, 177, 181, 184, 187, 190, 193, 196, 198, 201, 204, 207, 209, 212, 214, 217, 219, 221, 223, 226, 228,
            230, 232, 233, 235, 237, 238, 240, 242, 243, 244, 246, 247, 248, 249, 250, 251, 252, 252, 253, 254, 254,
            255, 255, 255, 255, 255, 256};
    private int fillValue;
    private int introFrame;
    private Image imageGo;
    private Image imageLogo;
    private Image titleImage;
    private Image arrowImage;
    private Image frameImage;

    RaceCanvas(InitialDmid levelLoader) {
        screenWidth = 176;
        screenHeight = 208;
        versionText = "ver 1.0.9";
        backgroundColor = 3682869;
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
        // Same figure as the distance2 limit checked for the first race mode in
        // updateModeSelection.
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
        automaticGear = true;
        accelerating = false;
        soundEnabled = false;
        turningLeft = false;
        turningRight = false;
        crashed = false;
        drifting = false;
        soundOn = true;
        vibrateOn = true;
        braking = false;
        boostActive = false;
        started = false;
        paused = false;
        altMode = false;
        firstFrame = true;
        finished = false;
        overtaking = false;
        countdownDone = false;
        introDone = false;
        confirmPending = false;
        isBehind = false;
        busy = false;
        collided = false;
        modeRunnable = true;
        lapDone = false;
        rivalAhead = false;
        slowMotion = false;
        redrawAll = true;
        needsInit = false;
        distance2 = 0L;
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
        carType = 2;
        pageIndex = 1;
        frameCounter = 0;
        scrollOffset = 0;
        carFrame = 14;
        animFrame = 0;
        bounceIndex = 19;
        lap = 0;
        hideTimer = -100;
        shakeAmount = 5;
        cameraX = 0;
        cameraY = 0;
        curveIndex = 0;
        curveTimer = 0;
        curveDirection = 0;
        segmentIndex = 0;
        segmentOffset = 0;
        horizonY = 0;
        laneRow = 0;
        bandIndex = 0;
        skidX = 0;
        skidY = 0;
        flashTimer = 0;
        messageTimer = 0;
        driftTimer = 0;
        driftAngle = 0;
        carPosX = new int[]{0, 0};
        carPosY = new int[]{0, 0};
        carSpeeds = new int[]{0, 0};
        carAngles = new int[]{0, 0};
        carWidths = new int[]{30, 40};
        carStartY = new int[]{150, 100};
        laneTargets = new int[]{0, 0};
        driftOffsets = new int[]{0, 0};
        skidMarks = new int[]{0, 0};
        turnTimers = new int[]{0, 0};
        brakeTimers = new int[]{0, 0};
        gearLevels = new int[]{0, 0};
        scorePoints = new int[]{0, 0};
        rankTimes = new int[]{0, 0};
        skyColor = new int[]{41, 1, 71};
        roadPoints = (int[][]) null;
        roadType = 0;
        skyType = 0;
        turnDirection = 0;
        inputDelay = 0;
        gearIndex = 0;
        driftDirection = 0;
        collisionType = 0;
        menuAnim = 0;
        blinkTimer = 0;
        soundVolume = 0;
        maxLevel = 3;
        challengeStep = 0;
        statusText = "";
        messageText = "";
        menuItems = new String[]{"\u6545\u4e8b\u6a21\u5f0f", "\u6311\u6218\u6a21\u5f0f", "\u8bbe \u7f6e ", "\u5e2e \u52a9",
                "\u5173 \u4e8e", "\u6700\u597d\u6210\u7ee9", "\u9000 \u51fa"};
        playerCarCode = "ae";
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
        this.levelLoader = levelLoader;
        maxLevel = levelLoader.getMaxState();
        bestTimes = levelLoader.getBestTimes();
        menuImages = loadImages(new String[]{"/select0.png", "/select1.png", "/main1.png"});
        // Start-up begins in the logo state (stateLogo).
        state = 8;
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
                    switch (this.state) {
                        case 0:
                            this.updateTitle();
                            break;
                        case 1:
                            // statusText carries the race mode name that updateModeSelection
                            // matches against.
                            this.updateModeSelection(this.statusText);
                            this.updateGame();
                            break;
                        case 3:
                            this.handlePauseInput();
                            break;
                        case 4:
                            this.updateMenuCursor();
                            break;
                        case 6:
                            this.updateMenu();
                            break;
                        default:
                            break;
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
        // Only soft-left during a race, soft-right and key 53 (Canvas.KEY_NUM5) reach handleKey.
        // All other keys are only recorded in hideTimer for the per-frame update methods to poll.
        if (keyCode == -21 && this.state == 1 || keyCode == -22 || keyCode == 53) {
            this.handleKey(keyCode);
            this.hideTimer = -100;
        }

        // Pausing by these keys is allowed only after the race has started and before
        // countdownDone.
        if (this.state == 1 && this.started && !this.countdownDone && (keyCode == -23 || keyCode == -10) && !this.paused) {
            this.menuSelection = 0;
            this.paused = true;
        }

        // hideTimer ends up as the last pressed code whatever happened above. keyReleased puts it
        // back to -100, which the code uses for no key held.
        this.hideTimer = keyCode;
    }

    public void keyReleased(int rawKey) {
        InitialDmid.minisoyoKeyConvert(rawKey);
        this.hideTimer = -100;
    }

    public void paint(Graphics graphics) {
        try {
            // The arguments are Font.FACE_MONOSPACE, STYLE_PLAIN and SIZE_SMALL.
            graphics.setFont(Font.getFont(32, 0, 8));
            switch (state) {
                case 0:
                    this.drawIntroScreen(graphics);
                    break;
                case 1:
                    // The race layers are drawn shifted down by bandIndex. The error text below
                    // subtracts it again so it stays at the top of the screen.
                    graphics.translate(0, bandIndex);

                    // The layers are painted back to front, so reordering these calls changes what
                    // covers what.
                    this.clearCars(graphics);
                    this.paintGround(graphics);
                    this.paintBridge(graphics);
                    this.paintPlayfield(graphics);
                    this.paintTrails(graphics);
                    this.drawCourse(graphics);
                    this.paintLanes(graphics);
                    this.paintFlaps(graphics);
                    // While busy, the end scene takes the place of the cars, the HUD and the
                    // overlays.
                    if (busy) {
                        this.paintEndScene(graphics);
                        break;
                    }
                    // After a crash the player cars are drawn only in altMode.
                    if (!crashed || altMode) {
                        this.paintPlayers(graphics);
                    }
                    this.drawHud(graphics);
                    this.updateFade(graphics);
                    this.drawPauseMenu(graphics, 50);
                    this.drawResultPanel(graphics, 40);
                    break;
                case 2:
                    this.drawRaceScreen(graphics);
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
                    // fillValue picks the logo stage. Stage 2 loads its two images once, then
                    // advances introFrame by 4 on each paint before the call uses it. Starting
                    // from 0, the 11th paint reaches 44 (> 40), which loads the menu images and
                    // switches state from inside paint.
                    switch (this.fillValue) {
                        case 0:
                            this.drawIntro(graphics);
                            break;
                        case 1:
                            this.drawSplash(graphics);
                            break;
                        case 2:
                            if (this.imageGo == null) {
                                this.imageGo = RaceCanvas.loadImage("/01.png");
                            }
                            if (this.imageLogo == null) {
                                this.imageLogo = RaceCanvas.loadImage("/02.png");
                            }

                            this.drawLogoMask(40, this.introFrame += 4, 0, this.screenWidth, this.screenHeight, this.imageGo, this.imageLogo, graphics);
                            if (this.introFrame > 40) {
                                this.loadMenuImages();
                                this.state = 3;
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
            graphics.drawString(ex.toString(), 0, -bandIndex, Graphics.TOP | Graphics.LEFT);
        }
    }

    // Decides win or loss for the current race mode once, then stops the music on a win.
    private void updateModeSelection(String mode) {
        if (!this.modeRunnable) {
            return;
        }
        setMusicEnabled(this.soundEnabled && this.started);
        // This mode is lost when distance2 passes 600000, the same figure as timeLimit. It is won
        // if countdownDone arrives first.
        if (mode == "限时赛" && this.started) {
            if (this.distance2 > 600000L) {
                this.introDone = false;
                this.countdownDone = true;
                modeRunnable = false;
            } else if (this.countdownDone) {
                this.introDone = true;
                modeRunnable = false;
            }
        } else if (mode == "限速赛") {
            // This mode is lost as soon as overspeedMillis drops below zero. Otherwise it is won
            // at countdownDone.
            if (this.overspeedMillis < 0L) {
                this.introDone = false;
                this.countdownDone = true;
                modeRunnable = false;
            } else if (this.countdownDone) {
                this.introDone = true;
                modeRunnable = false;
            }
        } else if (mode == "超车赛") {
            // This mode is won at once when not behind and automaticGear is off. Reaching
            // countdownDone first is a loss.
            if (!this.isBehind && !this.automaticGear) {
                this.introDone = true;
                this.countdownDone = true;
                modeRunnable = false;
            } else if (this.countdownDone) {
                this.introDone = false;
                modeRunnable = false;
            }
        } else if (mode == "标准赛" && this.countdownDone) {
            // In challenge mode this mode sets no outcome here, so introDone keeps its earlier
            // value.
            if (this.challengeMode) {
                modeRunnable = false;
                return;
            }
            if (this.automaticGear) {
                // laneRow is subtracted on both sides, so this is simply the player's Y being
                // smaller than the rival's.
                this.introDone = (this.playerScroller.getY() - this.laneRow) < (this.rival.getY() - this.laneRow);
                modeRunnable = false;
            } else {
                this.introDone = !isBehind;
                modeRunnable = false;
            }
        }
        if (this.introDone) {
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
                        // The first press only arms confirmation and sets carType 1. On the second
                        // press, carType 0 cancels, and any other value starts the story at page
                        // carType*2-1. For example, carType 3 gives page 5.
                        if (!this.confirmPending) {
                            this.carType = 1;
                            this.confirmPending = true;
                            break;
                        }
                        if (this.carType == 0) {
                            this.confirmPending = false;
                            break;
                        }
                        this.pageIndex = this.carType * 2 - 1;
                        this.resetIntroTick();
                        this.loadManImages();
                        this.state = 2;
                        break;
                    case 1:
                        // Entering challenge selection loads the car image sequences before the
                        // state changes, so the state-6 paint finds them loaded.
                        this.aeImages = this.loadImageSequence("ae", 11);
                        this.aesImages = this.loadImageSequence("aes", 10);
                        this.counter = 0;
                        this.carType = 1;
                        this.bannerStep = 0;
                        this.state = 6;
                        this.hideTimer = -100;
                        break;
                    case 2:
                        this.state = 3;
                        this.inputDelay = 0;
                        break;
                    case 3:
                        this.maxLevelReset();
                        this.scrollOffset = 0;
                        this.state = 4;
                        this.hideTimer = -100;
                        this.inputDelay = 0;
                        break;
                    case 4:
                        this.state = 7;
                        break;
                    case 5:
                        this.state = 9;
                        this.hideTimer = -100;
                        this.inputDelay = 0;
                        break;
                    case 6:
                        this.exiting = true;
                        this.levelLoader.destroyApp(true);
                        break;
                    default:
                        break;
                }
                break;
            case 1:
                // The final end scene is left only by soft-right when busy and challengeStep is 4.
                // That path also frees the race resources and returns to the main menu.
                if (busy && challengeStep == 4 && keyCode == -22) {
                    stopMusic();
                    busy = false;
                    needsInit = true;
                    this.releaseResources();
                    this.loadMenuImages();
                    this.state = 0;
                    break;
                }
                if (!paused && !busy) {
                    if (this.countdownDone && keyCode == -22) {
                        if (challengeMode) {
                            // carType is a 1-based stage number that indexes bestTimes (eight
                            // entries), so it must stay within 1..8. A smaller distance2 counts as
                            // the better time.
                            if (this.distance2 < this.bestTimes[this.carType - 1]) {
                                this.bestTimes[this.carType - 1] = this.distance2;
                                this.levelLoader.saveRecords(maxLevel, this.bestTimes);
                            }
                            this.needsInit = true;
                            this.releaseResources();
                            this.levelLoader.submitScore(new int[]{this.carType, (int) this.distance2});
                            break;
                        }
                        if (this.introDone) {
                            // A won stage shows the even page carType*2, and a lost one shows the
                            // odd page before it.
                            this.pageIndex = this.carType * 2;
                            int newRecord = 0;
                            int unlocked = 0;
                            if (this.distance2 < this.bestTimes[this.carType - 1]) {
                                newRecord = 1;
                            }
                            // Stage 7 outside challenge mode never stores a record.
                            if (!this.challengeMode && this.carType == 7) {
                                newRecord = 0;
                            }
                            if (newRecord != 0) {
                                this.bestTimes[this.carType - 1] = this.distance2;
                            }

                            System.out.println("maxState=" + this.maxLevel + "  currentState=" + this.carType);
                            // Unlock the next stage, up to stage 8
                            if (!this.challengeMode && this.maxLevel < this.carType + 1 && this.maxLevel + 1 <= 8 && this.carType + 1 <= 8) {
                                this.maxLevel = (byte) (this.carType + 1);
                                unlocked = 1;
                                System.out.println("SaveState Max=" + this.maxLevel);
                            }

                            // Records are written only when a time or an unlock changed.
                            if (newRecord != 0 || unlocked != 0) {
                                this.levelLoader.saveRecords(this.maxLevel, this.bestTimes);
                            }
                        } else {
                            this.pageIndex = this.carType * 2 - 1;
                        }

                        this.releaseResources();
                        this.loadManImages();
                        this.state = 2;
                        break;
                    }
                    // keyPressed forwards -21 only in state 1, so this is the pause entry for
                    // soft-left.
                    if (keyCode == -21) {
                        this.pauseSelection = 0;
                        this.paused = true;
                    }
                    break;
                }
                if (paused && !busy) {
                    if (keyCode == keySoftRight) {
                        this.handleMenuChoice();
                    }
                }
                break;
            case 2:
                this.advanceAnimation();
                break;
            case 7:
                // About returns to the settings list when it was opened from there (helpSelection
                // 2), and to the main menu otherwise.
                if (this.helpSelection == 2) {
                    this.state = 4;
                    break;
                }
                this.state = 0;
                break;
            case 9:
                this.state = 0;
                break;
            default:
                break;
        }
    }

    private void updateMenuCursor() {
        // inputDelay counts frames up to 10, and each action needs more than 5. A held key
        // therefore repeats about every 6 frames, roughly 300 ms at the 50 ms frame time.
        if (this.inputDelay < 10) {
            ++this.inputDelay;
        }

        // 50 and 56 are Canvas.KEY_NUM2 and KEY_NUM8, accepted alongside the direction keys.
        if ((this.hideTimer == 50 || this.hideTimer == keyUp) && this.inputDelay > 5) {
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
        } else if ((this.hideTimer == 56 || this.hideTimer == keyDown) && this.inputDelay > 5) {
            if (this.helpSelection > 3) {
                if (this.atScrollBottom) {
                    scrollOffset -= 5;
                }
            } else {
                this.helpSelection = this.helpSelection == 3 ? 0 : this.helpSelection + 1;
            }

            this.inputDelay = 0;
        } else if (this.hideTimer == -22 && this.inputDelay > 5) {
            if (this.helpSelection == 0) {
                this.maxLevelReset();
                this.helpSelection = 4;
            } else if (this.helpSelection == 1) {
                this.maxLevelReset();
                this.helpSelection = 5;
            } else if (this.helpSelection == 2) {
                this.state = 7;
            } else if (this.helpSelection == 3) {
                // The exit item goes back to the race when a pause is pending, and to the main
                // menu otherwise.
                if (this.paused) {
                    this.state = 1;
                } else {
                    this.state = 0;
                }
            } else if (this.helpSelection == 4) {
                this.helpSelection = 0;
            } else if (this.helpSelection == 5) {
                this.helpSelection = 1;
            }

            this.inputDelay = 0;
        }
    }
}
