package app.http;

/**
 * Receives what a request ends with: the response body as a byte[], or the exception that ended it.
 */
public interface RequestCallback {
    public void onResult(Object aData);
}
