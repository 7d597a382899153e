/*
 * Holds one HTTP request for RequestWorker: its target, GET or POST, a form-encoded parameter
 * string, extra headers and the callback for the outcome. Callers fill it in and pass it to
 * RequestWorker.enqueue. The worker reads it through the package-private getters, records progress
 * with setStage and hands the result to deliver.
 */
package app.http;

import java.util.Hashtable;

public class HttpRequest {
    private String url;
    private String method = "GET";
    private StringBuffer params;
    private RequestCallback callback;
    private Hashtable headers;
    private boolean cancelled = false;
    /**
     * Starts at STAGE_NONE; the worker moves it from STAGE_START to STAGE_DONE.
     */
    private int stage = RequestWorker.STAGE_NONE;
    private int readMode = 0;

    public HttpRequest(String url, RequestCallback callback, int aMethod) {
        this.url = url;
        this.callback = callback;
        if (aMethod == 0) {
            this.method = "GET";
        } else {
            this.method = "POST";
        }
        this.headers = new Hashtable();
        this.params = new StringBuffer();
    }

    /**
     * Leaves url null and method GET, so setUrl has to be called before the request is run.
     */
    public HttpRequest(RequestCallback callback) {
        this.callback = callback;
        this.headers = new Hashtable();
        this.params = new StringBuffer();
    }

    /**
     * Clears the parameters and the cancel flag so the object can be queued again; url, method and
     * headers are kept.
     */
    public synchronized void reset() {
        this.params.setLength(0);
        this.cancelled = false;
    }

    /**
     * 0 makes the worker read a body of unknown length byte by byte; any other value reads it in
     * 256-byte chunks.
     */
    public void setReadMode(int aMode) {
        this.readMode = aMode;
    }

    int getReadMode() {
        return this.readMode;
    }

    // Appends name=value, percent-encoding every UTF-8 byte of the value
    public void addParam(String aName, String aValue) {
        // The separator is written even when the name is empty, and a null or empty value adds no
        // '='.
        if (this.params.length() > 0) {
            this.params.append('&');
        }
        if (aName != null && !aName.equals("")) {
            this.params.append(aName);
        }
        if (aValue != null && !aValue.equals("")) {
            this.params.append('=');
            try {
                byte[] buf = aValue.getBytes("UTF-8");
                for (int i = 0; i < buf.length; i++) {
                    // Negative bytes give eight hex digits, so only the last two are kept: byte
                    // 0xE4 (-28) yields ffffffe4 and is written %e4, while byte 5 yields 5 and is
                    // padded to %05.
                    String temp = Integer.toHexString(buf[i]);
                    this.params.append('%');
                    if (temp.length() < 2) {
                        this.params.append('0');
                    } else if (temp.length() > 2) {
                        temp = temp.substring(temp.length() - 2);
                    }
                    this.params.append(temp);
                }
            } catch (Exception e) {
            }
        }
        System.out.println("m_para = " + this.params);
    }

    public synchronized void cancel() {
        this.cancelled = true;
    }

    public int getStage() {
        return this.stage;
    }

    void setStage(int aStage) {
        this.stage = aStage;
    }

    synchronized boolean isCancelled() {
        return this.cancelled;
    }

    public void setUrl(String aUrl) {
        this.url = aUrl;
    }

    String getUrl() {
        return this.url;
    }

    public void setMethodFromCode(int aCode) {
        if (aCode == 0) {
            this.method = "GET";
        } else {
            this.method = "POST";
        }
    }

    String getMethod() {
        return this.method;
    }

    public void clearParams() {
        this.params.setLength(0);
    }

    String getParams() {
        return this.params.toString();
    }

    Hashtable getHeaders() {
        return this.headers;
    }

    public void clearHeaders() {
        this.headers.clear();
    }

    /**
     * Holding the lock here and in cancel means no result reaches the callback once cancel has
     * returned; the data is either the response bytes or the Exception that ended the request.
     */
    synchronized void deliver(Object aData) {
        if (!this.cancelled) {
            this.callback.onResult(aData);
        }
    }
}
