/*
 * Keeps SSL sessions in a Hashtable keyed by a wrapper around the session id bytes, so lookups
 * compare id contents rather than array identity. Sessions enter only through addSession, which
 * refuses a duplicate id and, when a positive limit is set, refuses new entries once the cache is
 * full. Removal is by id. The timeout and size limit are stored here for other code to read, and
 * SSLSessionImpl.access uses the static timer to schedule expiry.
 */
package com.zalnoren.mbs.impl.services.ssl;

import com.zalnoren.util.timer.Timer;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSessionContext;

/**
 * The session context. It stores all SSL sessions for their reuse.
 */
class SSLSessionContextImpl implements SSLSessionContext {
    /* Cached SSL sessions */
    Hashtable sessions = new Hashtable();

    /* The session cache size max size */
    private int cacheSize = 0;

    /* The session timeout in seconds */
    private int timeout = 1800;

    /** The timer instance service. 
     * If set, sessions are invalidated by the timer when they expire.
     * */
    static Timer timer;

    /** @see SSLSessionContext#getSession(byte[]) */
    public SSLSession getSession(byte[] sessionId) {
        // A fresh wrapper holding the same bytes finds the stored entry because SessionId compares
        // contents.
        return (SSLSession) sessions.get(new SessionId(sessionId));
    }

    /** @see SSLSessionContext#getIds() */
    public Enumeration getIds() {
        // The ids are copied under the table lock, so the returned enumeration is a snapshot that
        // later adds or removes do not affect.
        final Vector ids = new Vector();
        synchronized (sessions) {
            for (Enumeration el = sessions.elements(); el.hasMoreElements();) {
                SSLSessionImpl session = (SSLSessionImpl) el.nextElement();
                ids.addElement(session.getId());
            }
        }
        return new Enumeration() {
            private int pos = 0;

            /** @see Enumeration#hasMoreElements() */
            public boolean hasMoreElements() {
                return pos < ids.size();
            }

            /** @see Enumeration#nextElement() */
            public Object nextElement() {
                return ids.elementAt(pos++);
            }
        };
    }

    /** @see SSLSessionContext#setSessionTimeout(int) */
    public void setSessionTimeout(int seconds) throws IllegalArgumentException {
        if (seconds < 0) {
            throw new IllegalArgumentException("Will not set timeout " + seconds
                    + "! The timeout non-negative!");
        }
        // Zero is allowed, and SSLSessionImpl.access schedules no expiry when the timeout is zero.
        timeout = seconds;
    }

    /** @see SSLSessionContext#getSessionTimeout() */
    public int getSessionTimeout() {
        return timeout;
    }

    /** @see SSLSessionContext#setSessionCacheSize(int) */
    public void setSessionCacheSize(int size) throws IllegalArgumentException {
        if (size < 0) {
            throw new IllegalArgumentException("Will not set cacheSize " + size
                    + "! The timeout must non-negative!");
        }
        // Zero means no limit, because addSession checks the size only when cacheSize is positive.
        cacheSize = size;
    }

    /** @see SSLSessionContext#getSessionCacheSize() */
    public int getSessionCacheSize() {
        return cacheSize;
    }

    boolean addSession(SSLSessionImpl session) {
        SessionId sessionId = new SessionId(session.getId());
        // The check and the put run under one lock, so two threads cannot both add the same id or
        // push the cache past its limit.
        synchronized (sessions) {
            if (sessions.containsKey(sessionId)) {
                return false;
            }
            // With cacheSize 2 and two sessions already cached, a third is refused with false; no
            // entry is evicted to make room.
            if ((cacheSize > 0) && (sessions.size() >= cacheSize)) {
                return false;
            }
            sessions.put(sessionId, session);
        }
        return true;
    }

    boolean removeSession(byte[] sessionId) {
        return sessions.remove(new SessionId(sessionId)) != null;

    }

    /**
     * The hash is computed once at construction as h = h*31 + b over the signed bytes; {1, 2}
     * gives 0*31+1 = 1, then 1*31+2 = 33. The byte array is kept, not copied.
     */
    private static class SessionId {
        private byte[] sessionId;

        private int hashcode;

        private SessionId(byte[] sessionId) {
            this.sessionId = sessionId;
            for (int i = 0; i < sessionId.length; i++) {
                hashcode *= 31;
                hashcode += sessionId[i];
            }
        }

        public boolean equals(Object o) {
            if (o instanceof SessionId) {
                byte[] b = ((SessionId) o).sessionId;
                if (b.length != sessionId.length) {
                    return false;
                }
                // Lengths are compared first, then the bytes from the last index down to 0.
                for (int i = sessionId.length; i-- > 0;) {
                    if (sessionId[i] != b[i]) {
                        return false;
                    }
                }
                return true;
            } else {
                return false;
            }
        }

        public int hashCode() {
            return hashcode;
        }
    }
}
