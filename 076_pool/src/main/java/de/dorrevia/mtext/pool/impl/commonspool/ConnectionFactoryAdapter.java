/*
 * Bridges the Commons Pool keyed factory callbacks to a PoolConnectionFactory, with the connection
 * attributes as the pool key. Each callback unwraps or wraps the PooledObject and delegates; the
 * key is used only when creating a connection.
 */
package de.dorrevia.mtext.pool.impl.commonspool;

import de.dorrevia.mtext.pool.MTextConnectionAttributes;
import de.dorrevia.mtext.pool.impl.PoolConnectionFactory;
import de.dorrevia.mtext.pool.impl.PooledConnectionImpl;

import org.apache.commons.pool2.KeyedPooledObjectFactory;
import org.apache.commons.pool2.PooledObject;
import org.apache.commons.pool2.impl.DefaultPooledObject;

/**
 * Adapter to use a {@link PoolConnectionFactory} implementation with an
 * {@link GenericKeyedObjectPool}Factory
 */
public class ConnectionFactoryAdapter implements KeyedPooledObjectFactory<MTextConnectionAttributes, PooledConnectionImpl> {

    private final PoolConnectionFactory mFactory;

    ConnectionFactoryAdapter(PoolConnectionFactory factory) {
        mFactory = factory;
    }

    /**
     * DefaultPooledObject is created as a raw type, hence the unchecked warning suppression.
     */
    @SuppressWarnings("unchecked")
    @Override
    public PooledObject<PooledConnectionImpl> makeObject(MTextConnectionAttributes connectionAttributes) throws Exception {
        return new DefaultPooledObject(mFactory.makeObject(connectionAttributes));
    }

    @Override
    public void destroyObject(MTextConnectionAttributes key, PooledObject<PooledConnectionImpl> pooledObject) throws Exception {
        mFactory.destroyObject(pooledObject.getObject());
    }

    @Override
    public boolean validateObject(MTextConnectionAttributes key, PooledObject<PooledConnectionImpl> pooledObject) {
        return mFactory.validateObject(pooledObject.getObject());
    }

    @Override
    public void activateObject(MTextConnectionAttributes key, PooledObject<PooledConnectionImpl> pooledObject) throws Exception {
        // Commons Pool calls this on every borrow, so each checkout refreshes the connection's
        // folders and server first.
        mFactory.activateObject(pooledObject.getObject());
    }

    /**
     * Returned connections are left as they are; the refresh happens on the next activation
     * instead.
     */
    @Override
    public void passivateObject(MTextConnectionAttributes key, PooledObject<PooledConnectionImpl> pooledObject) throws Exception {
        // Do nothing
    }
}
