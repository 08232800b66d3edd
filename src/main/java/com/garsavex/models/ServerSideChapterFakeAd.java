/*
 * Adds no fields or methods to ServerSideChapter; only its type differs.
 */
package com.garsavex.models;

public class ServerSideChapterFakeAd extends ServerSideChapter {
    private static final long serialVersionUID = 4710403664033451883L;
}
