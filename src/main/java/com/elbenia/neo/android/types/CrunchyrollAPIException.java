/*
 * Unchecked exception for API failures. Each constructor passes its message and/or cause straight
 * to RuntimeException, so callers need no throws clause.
 */
package com.elbenia.neo.android.types;

public class CrunchyrollAPIException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public CrunchyrollAPIException() {
        super();
    }

    public CrunchyrollAPIException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    public CrunchyrollAPIException(String detailMessage) {
        super(detailMessage);
    }

    public CrunchyrollAPIException(Throwable throwable) {
        super(throwable);
    }
}
