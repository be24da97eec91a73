/*
 * Stand-in for the Seafile Android client library's SeafException (com.seafile.seadroid2), which
 * no registry serves: a failed call to the Seafile server, with the HTTP code of its answer (0 when
 * no answer came). Written from the app's calls only.
 */
package com.seafile.seadroid2;

public class SeafException extends Exception {
    private static final long serialVersionUID = 1L;

    /** The TLS handshake with the server failed. */
    public static final SeafException sslException = new SeafException(0, "SSL error");

    private final int code;

    public SeafException(int code, String msg) {
        super(msg);
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    @Override
    public String toString() {
        return "SeafException code " + code + ": " + getMessage();
    }
}
