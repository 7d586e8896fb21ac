package de.dorrevia.jdbc.pool;

import java.io.PrintWriter;

/**
   A low priority thread that checks for idle connections
 */
class CheckThread extends Thread
{

    /** The stack to check */
    private final ConnectionStack stack;

    /** The interval between checks (in ms) */
    private final long checkInterval;

    /** The log Writer */
    private final PrintWriter logWriter;


    /**
        Constructor
        @param stack the stack to check
        @param logWriter the log writer
        @param checkInterval the interval between two idle connection checks of the connection stack
     */
    public CheckThread(ConnectionStack stack, PrintWriter logWriter, long checkInterval)
    {
        super("Connection stack check thread");
        this.stack = stack;
        this.checkInterval = checkInterval;
        this.logWriter = logWriter;
        // Daemon at the lowest priority, so this thread never keeps the JVM from exiting and
        // yields to threads serving requests.
        setPriority(Thread.MIN_PRIORITY);
        setDaemon(true);
    }

    /**
        Run method
     */
    public void run()
    {
        if(logWriter != null)
            logWriter.println("Starting check thread.");
        while(stack.isValid())
        {
            try
            {
                sleep(checkInterval);
            }
            catch(InterruptedException ignore)
            {
            }
            // destroy() interrupts the sleep; the stack is tested again because it may have been
            // destroyed while sleeping, and the loop then ends without a check.
            if(stack.isValid())
                stack.performIdleCheck();
        }
        if(logWriter != null)
        {
            logWriter.println("Check thread is dying.");
            logWriter.flush();
        }
    }

}
