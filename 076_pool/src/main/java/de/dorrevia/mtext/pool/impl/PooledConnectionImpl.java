/*
 * Wraps an open M/TEXT server together with the attributes used to log in and a sequential id
 * shared across all instances; pools key and log connections by these, and a flag records whether
 * invalidate was called.
 */
package de.dorrevia.mtext.pool.impl;

import de.dorrevia.mtext.api.server.MTextServer;
import de.dorrevia.mtext.pool.MTextConnectionAttributes;
import de.dorrevia.mtext.pool.PooledConnection;
import de.dorrevia.muser.sso.LoginResult;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Implementation of a connection. It holds the M/TEXT server and the
 * credentials used during the login
 */
public final class PooledConnectionImpl implements PooledConnection {

    /**
     * Shared by every instance; incrementAndGet makes the first id 1 and the next 2, even under
     * concurrent construction.
     */
    private static final AtomicLong NEXT_ID = new AtomicLong();
    private final MTextServer mTextServer;
    private final MTextConnectionAttributes connectionAttributes;
    private final long id;

    /**
     * Starts false and is only ever set to true by invalidate.
     */
    private boolean mInvalidated;

    /* package private constructor */
    PooledConnectionImpl(MTextServer mTextServer, String user, String password, LoginResult loginResult) {
        this.mTextServer = mTextServer;
        // A new attributes object is always built here, so it differs by identity from the one
        // given to checkout.
        this.connectionAttributes = new MTextConnectionAttributes(user, password, loginResult);
        this.id = NEXT_ID.incrementAndGet();
    }

    String getLoginId() {
        return this.connectionAttributes.getLoginId();
    }

    @Override
    public MTextConnectionAttributes getConnectionAttributes() {
        return connectionAttributes;
    }

    boolean isCorrectPassword(String currentPassword) {
        return connectionAttributes.isCorrectPassword(currentPassword);
    }

    String getPassword() {
        return connectionAttributes.getPassword();
    }

    @Override
    public long getConnectionId() {
        return this.id;
    }

    @Override
    public MTextServer getMTextServer() {
        return this.mTextServer;
    }

    public void invalidate() {
        this.mInvalidated = true;
    }

    public boolean isInvalidated() {
        return this.mInvalidated;
    }

    public static PooledConnectionImpl castFrom(PooledConnection pooledConnection) {
        // Anything but this implementation is rejected with IllegalStateException; a null argument
        // instead fails with NullPointerException while the message is built.
        if (!(pooledConnection instanceof PooledConnectionImpl)) {
            throw new IllegalStateException("Unkown pooled conenction class:" + pooledConnection.getClass());
        }
        return (PooledConnectionImpl) pooledConnection;
    }
}
