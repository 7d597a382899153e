/*
 * Runs stubs/ScoreGateway as a separate java process on a free port, points app.http.gateway at it
 * and presses SOFT_LEFT (-6) on a ScoreUploadCanvas. One test checks the line the server prints
 * for the received parameters and the canvas's success message. The other aims at a closed port
 * and checks the failure message, with uploaded still false.
 */
import static org.junit.Assert.assertEquals;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The challenge score goes from ScoreUploadCanvas through the gateway to stubs/ScoreGateway. */
public class UploadTest {
    /**
     * The server process, its output with errors merged in, read line by line, and the host:port
     * that tests put into app.http.gateway.
     */
    static Process gateway;
    static BufferedReader printed;
    static String address;

    @BeforeClass
    public static void startTheStandIn() throws Exception {
        Emulator.start();
        // Argument 0 makes the server take a free port. Its first printed line ends with that port
        // after the last space, and the address is built from it.
        gateway = new ProcessBuilder(new String[] {"java", "stubs/ScoreGateway.java", "0"}).redirectErrorStream(true).start();
        printed = new BufferedReader(new InputStreamReader(gateway.getInputStream(), "UTF-8"));
        String line = printed.readLine();
        address = "127.0.0.1:" + line.substring(line.lastIndexOf(' ') + 1);
    }

    @AfterClass
    public static void stopTheStandIn() {
        gateway.destroy();
    }

    @Test
    public void leftSoftKeyUploadsTheTrackAndTimeAndShowsSuccess() throws Exception {
        System.setProperty("app.http.gateway", address);
        ScoreUploadCanvas upload = new ScoreUploadCanvas(new int[] {1, 171100});
        // readLine blocks until the server prints what it recorded. score[0], 1, arrives as proc
        // and score[1], 171100, as score.
        upload.keyPressed(-6);
        assertEquals("recorded gameid=YOUR_GAME_ID score=171100 proc=1 mobile=13000000000", printed.readLine());
        // The reply comes back on another thread, so uploaded is polled for up to 5 s before the
        // message is checked.
        for (int i = 0; i < 100 && !((Boolean) Emulator.get(upload, "uploaded")).booleanValue(); i++) {
            Thread.sleep(50);
        }
        assertEquals("上传成功。", Emulator.get(upload, "message"));
    }

    @Test
    public void withNoGatewayListeningTheUploadFailsAndCanBeTriedAgain() throws Exception {
        // Binding port 0 and closing it again leaves a port on which nothing listens.
        ServerSocket closed = new ServerSocket(0);
        System.setProperty("app.http.gateway", "127.0.0.1:" + closed.getLocalPort());
        closed.close();
        ScoreUploadCanvas upload = new ScoreUploadCanvas(new int[] {1, 171100});
        upload.keyPressed(-6);
        // The message reads 连接中,请稍候... while the attempt runs; the loop waits up to 5 s for it to
        // change.
        for (int i = 0; i < 100 && "连接中,请稍候...".equals(Emulator.get(upload, "message")); i++) {
            Thread.sleep(50);
        }
        assertEquals("连接失败...", Emulator.get(upload, "message"));
        assertEquals(Boolean.FALSE, Emulator.get(upload, "uploaded"));
    }
}
