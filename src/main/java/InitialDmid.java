/*
 * Runs as the MIDlet: the constructor loads saved progress from a record store and then shows the
 * race canvas. showRaceCanvas and showScoreCanvas swap between the race screen and the score
 * upload screen, starting or stopping the race thread with each swap, and the static instance
 * field lets other screens call them. Record 1 holds maxState as one byte and each later record
 * holds one long best time, read by loadRecords and written by saveRecords. Static helpers
 * translate device key codes into a second code set and map those to Canvas game actions and back.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

//说明:
//其中使用的按键与miniSOYO兼容;
public class InitialDmid extends MIDlet {

    private static final String RECORD_STORE_NAME = "INITIALD";

    private RaceCanvas raceCanvas; //比赛界面
    private ScoreUploadCanvas scoreCanvas; //上传成绩界面

    /**
     * loadRecords resets this to 1 first, so 1 remains when the store or its first record is
     * missing.
     */
    private byte maxState = 1;
    /**
     * Eight defaults; loadRecords overwrites slot i from record i + 2 and keeps the default where
     * no such record exists.
     */
    private long[] bestTimes =
        new long[] {
            3599590L,
            3599590L,
            3599590L,
            3599590L,
            3599590L,
            3599590L,
            3599590L,
            3599590L };
    public static InitialDmid instance;

    public InitialDmid() {
        super();
        instance = this;
        // Loaded before the race canvas is built, so maxState and bestTimes already hold saved
        // values when it is created.
        loadRecords(); // 读取记录的信息；
        System.out.println("Total Memory = " + (Runtime.getRuntime().totalMemory() / 1024) + "(K byte)");
        showRaceCanvas(); //显示比赛画面；
    }

    public void startApp() {
        System.out.println("App Start Free Memory = " + (Runtime.getRuntime().freeMemory() / 1024) + "(K byte)");
    }

    public void pauseApp() {
        notifyPaused();
        if (raceCanvas != null) {
            raceCanvas.pauseRace();
        }
    }

    public void destroyApp(boolean p1) {
        raceCanvas = null;
        scoreCanvas = null;
        notifyDestroyed();
        System.gc();
        System.out.println("App End Free Memory = " + (Runtime.getRuntime().freeMemory() / 1024) + "(K byte)");
    }

    //处理程序的暂停;
    public void handlePause() {
        if (raceCanvas != null) {
            raceCanvas.pauseRace();
        }
    }

    //处理程序的继续运行;
    public void handleResume() {
        if (raceCanvas != null) {
            raceCanvas.pauseRace();
        }
    }

    //比赛开始，初始化逻辑；
    public void showRaceCanvas() {
        // Dropping the score screen here makes the next showScoreCanvas build a new one for the
        // new results.
        if (scoreCanvas != null)
            scoreCanvas = null;

        if (raceCanvas == null) {
            raceCanvas = new RaceCanvas(this);
        } else {
            raceCanvas.returnToMenu();
        }

        raceCanvas.startThread();
        Display.getDisplay(this).setCurrent(raceCanvas);
    }

    //显示上传成绩界面；
    public void showScoreCanvas(int[] results) {
        // An existing score canvas is reused and the passed results are then ignored, since
        // results are only read by its constructor.
        if (scoreCanvas == null) {
            scoreCanvas = new ScoreUploadCanvas(results);
        }
        // raceCanvas is non-null here because the constructor has already run showRaceCanvas.
        raceCanvas.stopThread();
        Display.getDisplay(this).setCurrent(scoreCanvas);
    }

    //读取记录的信息；
    private void loadRecords() {
        maxState = 1; //最大支持到第一个赛场；
        RecordStore recordStore = null;
        ByteArrayInputStream bais = null;
        DataInputStream dis = null;

        try {
            // Opened with create set to false: on first run this throws
            // RecordStoreNotFoundException, a RecordStoreException caught below, and the defaults
            // stay.
            recordStore = RecordStore.openRecordStore(RECORD_STORE_NAME, false);
            byte[] tempData = recordStore.getRecord(1); //读取第一条记录的信息；
            bais = new ByteArrayInputStream(tempData);
            dis = new DataInputStream(bais);
            maxState = dis.readByte();
            System.out.println("Read MaxState=" + maxState);

            //读取其他的信息；
            for (int index = 2; index <= recordStore.getNumRecords(); index++) {
                tempData = recordStore.getRecord(index);
                bais = new ByteArrayInputStream(tempData);
                dis = new DataInputStream(bais);
                // A record ID maps to slot ID - 2, so record 4 fills bestTimes[2].
                bestTimes[index - 2] = dis.readLong();
            }

            for (int index = 0; index < bestTimes.length; index++) {
                System.out.println(index + " BestTime = " + bestTimes[index]);
            }
        } catch (java.io.IOException ioe) {
        } catch (RecordStoreException rse) {
        } finally {
            // Each close has its own try, so a failure closing a stream still lets the record
            // store close.
            try {
                if (dis != null)
                    dis.close();
            } catch (IOException ioSube) {
            }

            try {
                if (bais != null)
                    bais.close();
            } catch (IOException ioSube) {
            }

            try {
                if (recordStore != null)
                    recordStore.closeRecordStore();
            } catch (RecordStoreException rssSube) {
            }
        }
    }

    //保存比赛记录；
    private void saveRecords(int inMaxState, long[] inBestTimes) {
        RecordStore recordStore = null;
        ByteArrayOutputStream baos = null;
        DataOutputStream dos = null;

        try {
            recordStore = RecordStore.openRecordStore(RECORD_STORE_NAME, true);
            baos = new ByteArrayOutputStream();
            dos = new DataOutputStream(baos);
            // writeByte keeps only the low eight bits; values from the public byte overload fit
            // unchanged.
            dos.writeByte(inMaxState);
            byte[] data = baos.toByteArray();

            // In an empty store addRecord returns ID 1, so maxState lands in record 1 where
            // loadRecords reads it.
            if (recordStore.getNumRecords() == 0)
                recordStore.addRecord(data, 0, data.length);
            else
                recordStore.setRecord(1, data, 0, data.length);

            //保存比赛成绩的变化；
            for (int index = 0; index < inBestTimes.length; index++) {
                baos = new ByteArrayOutputStream();
                dos = new DataOutputStream(baos);
                dos.writeLong(inBestTimes[index]);
                data = baos.toByteArray();

                // Adds while the store holds fewer than index + 2 records, otherwise overwrites.
                // On a new store the count is 1 after the maxState record, so index 0 adds record
                // 2 and index 1 adds record 3; later saves find the count high enough and
                // setRecord rewrites those IDs in place.
                if (recordStore.getNumRecords() < index + 2)
                    recordStore.addRecord(data, 0, data.length);
                else
                    recordStore.setRecord(index + 2, data, 0, data.length);
            }
        } catch (java.io.IOException ioe) {
            System.out.println("WriteIO RS:" + ioe.getMessage());
        } catch (RecordStoreException rse) {
            System.out.println("Write RS:" + rse.getMessage());
        } finally {
            try {
                if (dos != null)
                    dos.close();
            } catch (IOException ioSube) {
            }

            try {
                if (baos != null)
                    baos.close();
            } catch (IOException ioSube) {
            }

            try {
                if (recordStore != null)
                    recordStore.closeRecordStore();
            } catch (RecordStoreException rssSube) {
            }
        }
    }

    //获取游戏运行的最大赛场；
    public byte getMaxState() {
        return maxState;
    }

    //获取比赛的最好成绩；
    public long[] getBestTimes() {
        // Returns the field itself, so changes a caller makes to the array show up in this object.
        return bestTimes;
    }

    //保存新的记录；
    public void saveRecords(byte inMaxState, long[] inBestTimes) {
        // The cast selects the private int overload; without it this call would resolve to itself
        // and recurse.
        saveRecords((int) inMaxState, inBestTimes);
    }

    //按键转换；
    public static int minisoyoKeyConvert(int keyCode) {
        // Raw -6 and -7 become -21 and -22, the codes ScoreUploadCanvas checks; -5 becomes -20, -2
        // becomes -6, -3 becomes -2, -4 becomes -5, and -1 and every other code pass through
        // unchanged.
        if (keyCode == -6)
            return -21; //左软键；
        else if (keyCode == -7)
            return -22; //右软键
        else if (keyCode == -5)
            return -20;
        else if (keyCode == -1)
            return -1;
        else if (keyCode == -2)
            return -6;
        else if (keyCode == -3)
            return -2;
        else if (keyCode == -4)
            return -5;
        else
            return keyCode;
    }

    //miniSOYO游戏按键的映射；
    public static int minisoyoGameAction(int keyCode) {
        // Expects converted codes plus the digit, star and pound keys; both soft keys and unlisted
        // codes give 0. Trace: raw -3 converts to -2, which maps to Canvas.LEFT, as does KEY_NUM4.
        if (keyCode == -21)
            return 0; //左软键；
        else if (keyCode == -22)
            return 0; //右软键
        else if (keyCode == -20 || keyCode == Canvas.KEY_NUM5)
            return Canvas.FIRE; //5
        else if (keyCode == -1 || keyCode == Canvas.KEY_NUM2)
            return Canvas.UP; //2
        else if (keyCode == -6 || keyCode == Canvas.KEY_NUM8)
            return Canvas.DOWN; //8
        else if (keyCode == -2 || keyCode == Canvas.KEY_NUM4)
            return Canvas.LEFT; //4
        else if (keyCode == -5 || keyCode == Canvas.KEY_NUM6)
            return Canvas.RIGHT; //6
        else if (keyCode == Canvas.KEY_POUND)
            return Canvas.GAME_D; //#
        else if (keyCode == Canvas.KEY_STAR)
            return Canvas.GAME_C; //*
        else if (keyCode == Canvas.KEY_NUM9)
            return Canvas.GAME_B; //9
        else if (keyCode == Canvas.KEY_NUM7)
            return Canvas.GAME_A; //7
        else
            return 0;
    }

    //游戏GameAction的映射；
    public static int minisoyoKeyCode(int gameAction) {
        // Inverse of minisoyoGameAction for converted codes: Canvas.LEFT gives -2, which maps back
        // to LEFT; unlisted actions give 0.
        if (gameAction == Canvas.UP)
            return -1;
        else if (gameAction == Canvas.DOWN)
            return -6;
        else if (gameAction == Canvas.LEFT)
            return -2;
        else if (gameAction == Canvas.RIGHT)
            return -5;
        else if (gameAction == Canvas.FIRE)
            return -20;
        else if (gameAction == Canvas.GAME_A)
            return Canvas.KEY_NUM7;
        else if (gameAction == Canvas.GAME_B)
            return Canvas.KEY_NUM9;
        else if (gameAction == Canvas.GAME_C)
            return Canvas.KEY_STAR;
        else if (gameAction == Canvas.GAME_D)
            return Canvas.KEY_POUND;
        else
            return 0;
    }
}
