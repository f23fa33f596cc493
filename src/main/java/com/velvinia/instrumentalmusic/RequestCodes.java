/*
 * Keeps one counter for the whole process, and next() is synchronized so concurrent callers never
 * get the same value. The first call returns 1.
 */
package com.velvinia.instrumentalmusic;

/**
 * Hands out a new number on each call, for request codes that must differ from each other (two
 * PendingIntents with one code and equal intents would be the same PendingIntent).
 */
public final class RequestCodes
{
    private static int lastId;

    private RequestCodes()
    {
    }

    public static synchronized int next()
    {
        lastId++;
        return lastId;
    }
}
