/*
 * Maps series types to the integer codes stored in the database, and maps those codes back to
 * types.
 */
package com.elbenia.neo.android.types;

/**
 * Contains available media (series) types
 */
public enum MediaType {
    ANIME(1), DRAMA(5), UNKNOWN(-1);

    private final int dbValue;

    private MediaType(int dbValue) {
        this.dbValue = dbValue;
    }

    public Integer getDbValue() {
        return dbValue;
    }

    public String getDbValueAsString() {
        return String.valueOf(dbValue);
    }

    /**
     * Reverse lookup: 1 gives ANIME, 5 gives DRAMA, and any other code, including -1, gives
     * UNKNOWN.
     */
    public static MediaType get(int dbValue) {
        return (dbValue == ANIME.dbValue) ? ANIME
                : (dbValue == DRAMA.dbValue) ? DRAMA : UNKNOWN;
    }
}
