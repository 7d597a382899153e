/*
 * Runs queued HttpRequest objects one at a time on one background thread started by the
 * constructor. enqueue appends to a shared vector and wakes the thread, and run takes requests in
 * arrival order, skipping cancelled ones. For each request, execute opens the connection, sends
 * headers and any POST body, reads the response and hands the bytes or the failure to
 * HttpRequest.deliver. The queue and the stopped flag are guarded by the worker's lock, and stop
 * ends the loop at its next check, leaving queued requests unrun.
 */
package app.http;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public class RequestWorker implements Runnable {
    /**
     * Progress markers stored in the request during execute; a failed request keeps the last stage
     * it reached.
     */
    public static final int STAGE_NONE = -1;
    public static final int STAGE_START = 0;
    public static final int STAGE_CONNECTED = 1;
    public static final int STAGE_SENDING = 2;
    public static final int STAGE_SENT = 3;
    public static final int STAGE_RECEIVED = 4;
    public static final int STAGE_DONE = 5;
    private boolean stopped = false;
    /**
     * Pending requests in FIFO order, read and changed only while holding this object's lock.
     */
    private Vector queue = new Vector(5, 1);

    public RequestWorker() {
        new Thread(this).start();
    }

    // Builds chars from big-endian byte pairs
    public static String decodeUtf16(byte[] bytes) {
        StringBuffer stringBuffer = new StringBuffer();
        int i = 0;
        int j = 1;
        // Each pair of bytes becomes one char, high byte first, so {0x00, 0x41} gives "A". j runs
        // one ahead of i, so an odd-length array drops its last byte.
        while (j < bytes.length) {
            stringBuffer.append((char) (((bytes[i] & 255) << 8) | (bytes[j] & 255)));
            i += 2;
            j += 2;
        }
        return stringBuffer.toString();
    }

    /**
     * The phone gateway as host:port. The system property app.http.gateway sets it; without it the
     * operator's gateway 10.0.0.172:80 is used.
     */
    static String gateway() {
        String address = System.getProperty("app.http.gateway");
        return address != null ? address : "10.0.0.172:80";
    }

    /**
     * notify wakes run if it is waiting on an empty queue, so it sees the flag and returns.
     */
    public synchronized void stop() {
        this.stopped = true;
        notify();
    }

    public void run() {
        while (!this.stopped) {
            HttpRequest firstRequest;
            synchronized (this) {
                // The condition is rechecked after every wake-up, so a wake-up with nothing queued
                // goes back to waiting.
                while (this.queue.size() == 0 && !this.stopped) {
                    try {
                        wait();
                    } catch (InterruptedException e) {
                    }
                }
                if (this.stopped) {
                    return;
                }
                firstRequest = (HttpRequest) this.queue.elementAt(0);
                this.queue.removeElementAt(0);
            }
            // The request is taken under the lock but executed outside it, so enqueue and stop are
            // not blocked during network I/O. An IOException escapes execute only from the closes
            // in its finally block, and the loop then moves on to the next request.
            try {
                if (!firstRequest.isCancelled()) {
                    execute(firstRequest);
                }
            } catch (IOException e) {
            }
        }
    }

    public synchronized void enqueue(HttpRequest httpRequest) {
        this.queue.addElement(httpRequest);
        notify();
    }

    private void execute(HttpRequest httpRequest) throws IOException {
        HttpConnection connection = null;
        OutputStream os = null;
        InputStream is = null;
        httpRequest.setStage(STAGE_START);
        String url = httpRequest.getUrl();
        String method = httpRequest.getMethod();
        Hashtable headers = httpRequest.getHeaders();
        System.out.println("url = " + url);
        StringBuffer sb = new StringBuffer();
        sb.append("url:\n[");
        sb.append(url);
        try {
            // Methods other than GET and POST return before any connection is opened and deliver
            // nothing.
            if (method.equals("GET")) {
                System.out.println("HttpConnection= GET");
                if (httpRequest.getParams().length() > 0) {
                    url = new StringBuffer(url).append('?').append(httpRequest.getParams()).toString();
                    sb.append('?').append(httpRequest.getParams().toString());
                }
                sb.append("]\n");
                // GET goes through the gateway; the real target travels in x-online-host
                connection = (HttpConnection) Connector.open("http://" + gateway());
                connection.setRequestProperty("x-online-host", url);
                httpRequest.setStage(STAGE_CONNECTED);
                sb.append("send header:\n");
                // Caller headers are copied as given; no request method is set, so
                // HttpConnection's GET default applies.
                Enumeration keys = headers.keys();
                while (keys.hasMoreElements()) {
                    String key = (String) keys.nextElement();
                    String value = (String) headers.get(key);
                    connection.setRequestProperty(key, value);
                    sb.append(key).append(":").append(value).append("\n");
                }
            } else if (!method.equals("POST")) {
                return;
            } else {
                System.out.println("HttpConnection= POST");
                sb.append("]\n");
                String params = httpRequest.getParams();
                sb.append("post body:\n").append(params).append("\n");
                int len = params.length();
                // POST connects straight to the target URL rather than through the gateway.
                connection = (HttpConnection) Connector.open(url);
                httpRequest.setStage(STAGE_CONNECTED);
                connection.setRequestMethod(method);
                sb.append("send header:\n");
                Enumeration keys = headers.keys();
                while (keys.hasMoreElements()) {
                    String key = (String) keys.nextElement();
                    String value = (String) headers.get(key);
                    connection.setRequestProperty(key, value);
                    sb.append(key).append(":").append(value).append("\n");
                }
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                // The character count matches the bytes sent, because the loop below writes one
                // byte per char.
                connection.setRequestProperty("Content-Length", Integer.toString(len));
                sb.append("Content-Length:").append(Integer.toString(len)).append("\n");
                os = connection.openOutputStream();
                httpRequest.setStage(STAGE_SENDING);
                // write(int) sends only the low eight bits of each char.
                for (int i = 0; i < len; i++) {
                    os.write(params.charAt(i));
                }
                httpRequest.setStage(STAGE_SENT);
            }
            sb.append("recieve header:\n");
            int index = 0;
            // Response header keys are read by index until getHeaderFieldKey returns null, which
            // marks the end of the list.
            while (true) {
                String headerFieldKey = connection.getHeaderFieldKey(index);
                if (headerFieldKey == null) {
                    break;
                }
                System.out.println("KEY   = " + headerFieldKey);
                System.out.println("Header= " + connection.getHeaderField(headerFieldKey) + "\n");
                sb.append(headerFieldKey).append(":").append(connection.getHeaderField(headerFieldKey)).append("\n");
                index++;
            }
            sb.append("response code:\n").append(connection.getResponseCode()).append("\n");
            is = connection.openInputStream();
            httpRequest.setStage(STAGE_RECEIVED);
            // getLength gives -1 when the server sends no content length; zero or below takes the
            // read-until-end path.
            int length = (int) connection.getLength();
            byte[] data;
            if (length <= 0) {
                // Unknown length: read until end of stream
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
                try {
                    if (httpRequest.getReadMode() == 0) {
                        while (true) {
                            int read = is.read();
                            // Cancellation is checked after each read, so a cancelled request
                            // stops reading but still reaches STAGE_DONE, where deliver discards
                            // the data.
                            if (read == -1 || httpRequest.isCancelled()) {
                                break;
                            }
                            dataOutputStream.writeByte(read);
                        }
                    } else {
                        byte[] chunk = new byte[256];
                        while (true) {
                            int read = is.read(chunk);
                            if (read == -1 || httpRequest.isCancelled()) {
                                break;
                            }
                            dataOutputStream.write(chunk, 0, read);
                        }
                    }
                    data = byteArrayOutputStream.toByteArray();
                } catch (IOException e) {
                    throw e;
                } finally {
                    try {
                        dataOutputStream.close();
                    } catch (IOException e) {
                    }
                    try {
                        byteArrayOutputStream.close();
                    } catch (IOException e) {
                    }
                }
            } else {
                int offset = 0;
                ByteArrayOutputStream received = new ByteArrayOutputStream();
                byte[] chunk = new byte[256];
                // Each read asks for at most the bytes still missing, so the result never exceeds
                // the declared length; an early end of stream or a cancel yields a shorter array.
                while (offset < length && !httpRequest.isCancelled()) {
                    int read = is.read(chunk, 0, Math.min(chunk.length, length - offset));
                    if (read == -1) {
                        break;
                    }
                    received.write(chunk, 0, read);
                    offset += read;
                }
                data = received.toByteArray();
            }
            sb.append("result:\n").append(new String(data));
            httpRequest.setStage(STAGE_DONE);
            // A stopped worker drops the result even when the request itself was not cancelled.
            if (!this.stopped) {
                httpRequest.deliver(data);
            }
        } catch (Exception e) {
            httpRequest.deliver(e);
            return;
        } finally {
            // Streams and connection are closed on every path, including the early return for
            // other methods; an IOException from these closes propagates to run.
            if (is != null) {
                is.close();
            }
            if (os != null) {
                os.close();
            }
            if (connection != null) {
                connection.close();
            }
        }
    }
}
