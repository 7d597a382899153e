/*
 * Shows a full-screen text page offering to upload a finished race result, then reports the
 * outcome. The left soft key fills an HttpRequest with the two result values and queues it on a
 * RequestWorker; the reply comes back through onResult, which sets the message and the uploaded
 * flag and repaints. Afterwards the soft keys return to the race screen through
 * InitialDmid.instance, either stopping the worker or cancelling the request.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import app.http.HttpRequest;
import app.http.RequestCallback;
import app.http.RequestWorker;

//显示上传成绩界面；
public class ScoreUploadCanvas extends Canvas implements RequestCallback {

    private static final String SCORE_URL = "http://3g.sina.com.cn/game/score/record.php";

    private RequestWorker requestWorker = null;
    private HttpRequest connection = null; // HTTP的连接
    private String message = ""; //显示的结果描述
    private boolean uploaded = false; //是否已经上传成绩
    /**
     * Matched against codes after minisoyoKeyConvert, which turns raw -6 and -7 into these values.
     */
    private final byte leftSoftKey = -21;
    private final byte rightSoftKey = -22;
    /**
     * Index 0 is sent as the proc parameter and index 1 as score.
     */
    private int[] scoreData = new int[] {0, 0}; //玩家的分数和成绩
    private int lineStart = 0; //行起始位置
    private int textOffset = 0; //文字偏移
    /**
     * Working state of drawResultText, reset at its end: yPos is 20 only on the first paint, and
     * 30 on every later one.
     */
    private int yPos = 20; //文字绘制的位置

    public ScoreUploadCanvas(int[] results) {
        setFullScreenMode(true);

        // results must hold at least two entries; later changes to the caller's array do not reach
        // this copy.
        scoreData[0] = results[0];
        scoreData[1] = results[1];

        requestWorker = new RequestWorker();
        connection = new HttpRequest(this);

        message = "你已经完成挑战赛，可以把成绩上传给新浪游戏网，并可以从新浪游戏网上查找成绩排名，获取积分，若要上传请选连结，若想返回就选退出。";

        setFullScreenMode(true);
    }

    public void paint(final Graphics g) {
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, 176, 208);

        try {
            drawResultText(g);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    //获取用户按键的动作
    public void keyPressed(int keyCode) {
        try {
            int key = InitialDmid.minisoyoKeyConvert(keyCode);
            // The left key uploads again while uploaded is false, so pressing it after a failed
            // attempt retries.
            if (key == leftSoftKey) {
                if (uploaded)
                    stopWorkerAndReturn();
                else
                    uploadScore();
            } else if (key == rightSoftKey && !uploaded) {
                cancelUpload();
            }
        } catch (Exception ex) {
        }
    }

    public void onResult(Object obj) {
        //处理网络连接的结果；
        if (obj instanceof byte[]) {
            message = "上传成功。";
            uploaded = true;
        } else {
            message = "连接失败...";
            uploaded = false;
        }

        repaint();
    }

    //绘制文字；
    private void drawResultText(Graphics g) throws Exception {
        g.setColor(0);
        g.fillRect(0, 0, 176, 204);

        // Characters per line are taken from the font height, as if each glyph were as wide as it
        // is tall: a 16-pixel font gives 176 / 16 = 11 characters.
        int countbyLine = 176 / g.getFont().getHeight();
        g.setColor(255, 255, 0);
        g.drawString("[上 传 成 绩]", 5, 2, Graphics.TOP | Graphics.LEFT);
        g.setColor(255, 255, 255);

        //按每行的文字数，来进行文字的绘制;
        while (textOffset < message.length()) {
            lineStart = textOffset;
            textOffset += countbyLine;

            if (textOffset >= message.length())
                textOffset = message.length();

            String lineStr = message.substring(lineStart, textOffset);
            g.drawString(lineStr, 10, yPos, Graphics.TOP | Graphics.LEFT);
            yPos += 20;
        }

        if (uploaded) {
            g.drawString("返回", 0, 208, Graphics.BOTTOM | Graphics.LEFT);
        } else {
            g.drawString("退出", 176, 208, Graphics.BOTTOM | Graphics.RIGHT);
            g.drawString("连接", 0, 208, Graphics.BOTTOM | Graphics.LEFT);
        }

        //重新绘制；
        lineStart = 0;
        // Cleared so the next paint wraps the message from its first character again.
        textOffset = 0;
        yPos = 30;
    }

    //返回操作；
    public void stopWorkerAndReturn() {
        requestWorker.stop();
        InitialDmid.instance.showRaceCanvas();
    }

    //取消上传；
    public void cancelUpload() {
        if (connection != null)
            connection.cancel();

        InitialDmid.instance.showRaceCanvas();
    }

    //上传比赛的成绩；
    public void uploadScore() {
        try {
            System.out.println("价段：" + String.valueOf(scoreData[0]));
            System.out.println("分数：" + String.valueOf(scoreData[1]));

            message = "连接中,请稍候...";
            connection.reset();
            connection.setUrl(SCORE_URL); //设定连接信息；
            connection.addParam("gameid", "YOUR_GAME_ID");
            connection.addParam("score", String.valueOf(scoreData[1]));
            connection.addParam("proc", String.valueOf(scoreData[0]));
            connection.addParam("mobile", "13000000000");
            // Queued on the worker rather than sent here; the result arrives through onResult.
            requestWorker.enqueue(connection);
            repaint();
        } catch (Exception ex) {
        }
    }
}
