/*
 * Unchecked exception for parse failures. Each constructor forwards its message and/or cause
 * unchanged to RuntimeException.
 */
package com.elbenia.neo.android.util;

public class CRParseException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public CRParseException() {
        super();
    }

    public CRParseException(String detailMessage) {
        super(detailMessage);
    }

    public CRParseException(Throwable throwable) {
        super(throwable);
    }

    public CRParseException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }
}
