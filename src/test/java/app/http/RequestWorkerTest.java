/*
 * Tests HttpRequest's parameter encoding and the ways RequestWorker ends a request through its
 * RequestCallback. A refused connection hands over its exception, a request cancelled before it is
 * queued never calls back, and stop ends the worker's thread. Result records what onResult is
 * given and lets a test wait a bounded time for it.
 */
package app.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.junit.Test;

public class RequestWorkerTest {
    /** Collects what a request ends with. */
    static class Result implements RequestCallback {
        /**
         * Stays null until onResult runs. Both methods lock this Result, so a value set on the
         * worker's thread is seen by the waiting test.
         */
        Object data;

        public synchronized void onResult(Object aData) {
            data = aData;
            notifyAll();
        }

        /**
         * Waits once, for at most millis, and only if nothing has arrived yet; it returns null
         * when the time runs out first.
         */
        synchronized Object await(long millis) throws InterruptedException {
            if (data == null) {
                wait(millis);
            }
            return data;
        }
    }

    @Test
    public void paramsAreJoinedAndEveryValueByteIsPercentEncoded() {
        HttpRequest request = new HttpRequest(new Result());
        request.addParam("score", "12");
        request.addParam("name", "拓\n");
        request.addParam("empty", "");
        // Every byte of a value becomes %xx in lower-case hex: 12 as %31%32, the UTF-8 bytes of 拓
        // as three escapes, and the newline as %0a. Names stay as given, pairs are joined by &,
        // and an empty value leaves its name with no =.
        assertEquals("score=%31%32&name=%e6%8b%93%0a&empty", request.getParams());
        // After reset, no parameters remain and getParams returns an empty string.
        request.reset();
        assertEquals("", request.getParams());
    }

    @Test
    public void aRequestWithNoGatewayListeningEndsWithItsException() throws Exception {
        ServerSocket closed = new ServerSocket(0);
        int port = closed.getLocalPort();
        closed.close();
        System.setProperty("app.http.gateway", "127.0.0.1:" + port);
        Result result = new Result();
        HttpRequest request = new HttpRequest(result);
        // The URL names the score site, but the connection goes to the gateway in
        // app.http.gateway, which here is a closed port.
        request.setUrl("http://score.example/game/score/record.php");
        new RequestWorker().enqueue(request);
        // On failure the callback receives the Exception itself in place of a byte[] body, within
        // 10 s.
        assertTrue(result.await(10000) instanceof Exception);
    }

    @Test
    public void aRequestCancelledWhileQueuedNeverCallsBack() throws Exception {
        Result result = new Result();
        HttpRequest request = new HttpRequest(result);
        request.setUrl("http://score.example/game/score/record.php");
        // Cancelled before it is queued, the request gets no callback within a second and reports
        // stage -1.
        request.cancel();
        RequestWorker worker = new RequestWorker();
        worker.enqueue(request);
        assertNull(result.await(1000));
        assertEquals(-1, request.getStage());
    }

    /** The threads that are running a RequestWorker. */
    static Set workerThreads() {
        // A thread counts once it has any frame in RequestWorker; the Set keeps each thread once
        // however many such frames its stack holds.
        Set threads = new HashSet();
        for (Iterator i = Thread.getAllStackTraces().entrySet().iterator(); i.hasNext();) {
            Map.Entry entry = (Map.Entry) i.next();
            StackTraceElement[] stack = (StackTraceElement[]) entry.getValue();
            for (int j = 0; j < stack.length; j++) {
                if (stack[j].getClassName().equals(RequestWorker.class.getName())) {
                    threads.add(entry.getKey());
                }
            }
        }
        return threads;
    }

    @Test
    public void stopEndsAWorkerThatWaitsOnAnEmptyQueue() throws Exception {
        // Worker threads already alive are taken away, so the one thread left is the one this
        // RequestWorker started. It must have started within 500 ms of construction, and after
        // stop it must end within 5 s.
        Set before = workerThreads();
        RequestWorker worker = new RequestWorker();
        Thread.sleep(500);
        Set started = workerThreads();
        started.removeAll(before);
        assertEquals(1, started.size());
        worker.stop();
        Thread thread = (Thread) started.iterator().next();
        thread.join(5000);
        assertFalse(thread.isAlive());
    }
}
