package com.mellalor.filemanager;

/** A stored login session: its id and when it expires, in seconds since the epoch. */
public class Sessionrecord {
    private final String sessionId;
    private final long expireTime;

    public Sessionrecord(String sessionId, long expireTime) {
        this.sessionId = sessionId;
        this.expireTime = expireTime;
    }

    public String getSessionId() {
        return sessionId;
    }

    public long getExpireTime() {
        return expireTime;
    }
}
