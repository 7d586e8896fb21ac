package de.dorrevia.jdbc.pool;

import de.dorrevia.logging.Log;
import de.dorrevia.logging.LogFactory;

import java.util.ArrayList;
import java.util.EmptyStackException;
import java.util.List;

/**
    A stack containing the connections. The stack will be synchronized
 */
class ConnectionStack
{
    private static final Log LOGGER = LogFactory.getLog(ConnectionStack.class);

    /** The underlying stack */
    private List stack;

    /** The pool the stack belongs to */
    private JdbcConnectionPool owner;

    /** Thread checking for idle connections */
    private CheckThread checkThread;

    /** Max idle time */
    private final long maxConnectionIdleTime;

    /** Check interval */
    private final long idleConnectionCheckInterval;

    /** Object to be used for locking */
    private final Object lockObject;


    /**
        Constructor
        @param owner the pool the stack belongs to
     */
    ConnectionStack(JdbcConnectionPool owner)
    {
        this.owner = owner;
        // Shares the pool's monitor, so stack changes and the pool's counters happen under one
        // lock, and the wait in checkout() releases both.
        this.lockObject = owner.getLockObject();
        stack = new ArrayList();
        // Zero times and no check thread: with this constructor idle connections are never
        // discarded.
        maxConnectionIdleTime = 0;
        idleConnectionCheckInterval = 0;
        checkThread = null;
    }

    /**
        Constructor
        @param owner the pool the stack belongs to
        @param maxConnectionIdleTime the maximum idle time for connections
        @param idleConnectionCheckInterval the time between two idle connection checks of the connection stack
     */
    ConnectionStack(JdbcConnectionPool owner, int maxConnectionIdleTime,
                    int idleConnectionCheckInterval)
    {
        this.owner = owner;
        this.lockObject = owner.getLockObject();
        stack = new ArrayList();
        // Converts seconds to ms, e.g. 300 becomes 300000. The product is computed in int, so it
        // is exact only up to 2147483 seconds.
        this.maxConnectionIdleTime = maxConnectionIdleTime * 1000;
        this.idleConnectionCheckInterval = idleConnectionCheckInterval * 1000;
        checkThread = new CheckThread(this, owner.getLogWriter(), this.idleConnectionCheckInterval);
        checkThread.start();
    }

    /**
        Pushes a connection back on the stack
        @param connection the connection to push back
     */
    void push(JdbcConnectionPoolConnection connection)
    {
        synchronized(lockObject)
        {
            // The entry stamps the push time; the idle check measures from it.
            stack.add(new ConnectionStackEntry(connection));
        }
    }

    /**
        Pops a connection from the stack
        @return the connection
        @throws EmptyStackException if the stack is empty
     */
    JdbcConnectionPoolConnection pop()
            throws EmptyStackException
    {
        synchronized(lockObject)
        {
            int size = stack.size();
            if(size == 0)
                throw new EmptyStackException();
            // Takes the most recently pushed entry, so index 0 holds the longest unused one.
            ConnectionStackEntry entry = (ConnectionStackEntry)stack.remove(size - 1);
            return entry.getConnection();
        }
    }

    /**
        Returns the number of connections in the stack
        @return the number of connections
     */
    int size()
    {
        synchronized(lockObject)
        {
            return stack.size();
        }
    }

    /**
        Checks, if the stack is empty
        @return true, if the stack is empty
     */
    boolean empty()
    {
        synchronized(lockObject)
        {
            return stack.size() == 0;
        }
    }

    /**
        Performs an idle check. Any connection idle for too much time will be discarded
     */
    void performIdleCheck()
    {
        // Taken before the lock is acquired, so time spent waiting for the lock is not counted as
        // idle time.
        long now = System.currentTimeMillis();

        synchronized(lockObject)
        {
            if(stack == null)
                return;
            // Walks from the top down, so remove(i) only shifts entries already visited.
            for(int i = stack.size(); i > 0;)
            {
                i--;
                ConnectionStackEntry entry = (ConnectionStackEntry)stack.get(i);
                if(now - entry.getLastUsage() > maxConnectionIdleTime)
                {
                    StringBuffer message = new StringBuffer("Discarding connection with idle time of ");
                    message.append(now - entry.getLastUsage()).append(" ms.");
                    if(owner.getLogWriter() != null)
                        owner.getLogWriter().println(message.toString());
                    LOGGER.info(message.toString());
                    stack.remove(i);
                    JdbcConnectionPoolConnection con = entry.getConnection();
                    // Re-enters the same lock; the owner also decrements its connection count.
                    owner.discardConnection(con, false);
                }
            }
        }
    }

    /**
        Destroy the stack and the thread watching it
     */
    void destroy()
    {
        synchronized(lockObject)
        {
            // A null list makes isValid() return false, which ends the check thread's loop; the
            // interrupt cuts its sleep short.
            stack = null;
            owner = null;
            if(checkThread != null)
                checkThread.interrupt();
            checkThread = null;
        }
    }

    /**
        Checks, if the stack is still valid
        @return true, if the stack is still valid
     */
    boolean isValid()
    {
        synchronized(lockObject)
        {
            return stack != null;
        }
    }


    /**
     * Pairs a connection with the time it was pushed; that time never changes while the entry is
     * on the stack.
     */
    private static class ConnectionStackEntry
    {

        /** Last usage of the connection */
        private long lastUsage;

        /** The JdbcConnectionPoolConnection */
        private JdbcConnectionPoolConnection connection;


        /**
            Constructor
            @param connection the pool connection for the stack entry
         */
        ConnectionStackEntry(JdbcConnectionPoolConnection connection)
        {
            this.connection = connection;
            lastUsage = System.currentTimeMillis();
        }

        /**
            Gets the pool connection
            @return the pool connection
         */
        JdbcConnectionPoolConnection getConnection()
        {
            return connection;
        }

        /**
            Gets the time of the last usage
            @return the last time this entry was used
         */
        long getLastUsage()
        {
            return lastUsage;
        }

    }

}
