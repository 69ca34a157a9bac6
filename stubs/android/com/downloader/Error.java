// Stand-in for PRDownloader (com.mindorks.android:prdownloader), which no registry here serves.
package com.downloader;

/** A failed download: either the server answered with an error status, or the connection failed. */
public final class Error {
    private final int responseCode;
    private final String serverErrorMessage;
    private final Exception connectionException;

    public Error(int responseCode, String serverErrorMessage, Exception connectionException) {
        this.responseCode = responseCode;
        this.serverErrorMessage = serverErrorMessage;
        this.connectionException = connectionException;
    }

    public int getResponseCode() { return responseCode; }

    public boolean isServerError() { return connectionException == null; }

    public boolean isConnectionError() { return connectionException != null; }

    public String getServerErrorMessage() { return serverErrorMessage; }

    public Exception getConnectionException() { return connectionException; }
}
