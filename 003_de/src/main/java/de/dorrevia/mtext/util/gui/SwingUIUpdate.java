package de.dorrevia.mtext.util.gui;

import java.awt.EventQueue;
import java.lang.reflect.InvocationTargetException;

import javax.swing.LookAndFeel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 * Runs UI changes either in the calling thread or on the event dispatch thread, depending on
 * whether the look and feel needs single-threaded access.
 */
public class SwingUIUpdate
{
    private static Boolean SINGLE_THREAD_UI;

    /**
     * Decided once and then cached. The system property dorrevia.env.singlethreadui set to "true"
     * forces single-threaded mode. Otherwise the mode is on only for look and feels whose ID
     * starts with "Substance". A later change of look and feel is not picked up.
     */
    private static boolean isSingleThreadUI()
    {
        synchronized (SwingUIUpdate.class)
        {
            if (SINGLE_THREAD_UI == null)
            {
                if ("true".equals(System.getProperty("dorrevia.env.singlethreadui")))
                {
                    SINGLE_THREAD_UI = true;
                }
                else
                {
                    LookAndFeel laf = UIManager.getLookAndFeel();
                    SINGLE_THREAD_UI = laf.getID().startsWith("Substance") ? 
                            Boolean.TRUE : Boolean.FALSE;
                }
            }
            
            return SINGLE_THREAD_UI.booleanValue();
        }
    }
    
    public static void modifyUI(Runnable r, boolean blocking)
    {
        modifyUI(r, blocking, false);
    }
    
    /**
     * Executes the given {@code r} runnable in the UI thread.
     * <p>
     * If the underlying Swing UI runs all UI modifications in
     * a single thread, and this thread is currently not
     * the UI thread, the runnable will be scheduled 
     * to run in the UI thread and run by this thread.
     * <p>
     * If the underlying Swing UI does not require all modifications
     * to be performed in a single thread, or this method is called
     * from the UI thread, it executes the {@code r} runnable in the
     * calling thread.
     *  
     * @param r the runnable the be executed in the UI thread.
     * @param blocking if {@code true}, this method waits till 
     *        the runnable was executed.
     *        If {@code false}, the method returns immediately 
     *        after scheduling the runnable to run in the UI thread.
     * @param forceUIThread to be used if the Swing implementation 
     *        does not use a single thread, always calls a event
     *        queue.
     */
    public static void modifyUI(Runnable r, boolean blocking, boolean forceUIThread)
    {
        if (isUIModificationThread(forceUIThread))
        {
            r.run();
        }
        else if (blocking)
        {
            try
            {
                // If the wait is interrupted, the call returns and r may still run later. Runtime
                // exceptions and errors thrown by r are rethrown in the caller, while other
                // causes are wrapped in a RuntimeException.
                SwingUtilities.invokeAndWait(r);
            }
            catch (InterruptedException e)
            {
                Thread.currentThread().interrupt();
            }
            catch (InvocationTargetException e)
            {
                Throwable t = e.getCause();
                if (t instanceof RuntimeException)
                {
                    throw (RuntimeException)t;
                }
                if (t instanceof Error)
                {
                    throw (Error)t;
                }
                throw new RuntimeException(t);
            }
        }
        else
        {
            SwingUtilities.invokeLater(r);
        }
    }
    
    /**
     * Returns {@code true} if the calling thread can modify
     * the UI. This is either if there is no constraint in that
     * regard or if the current thread is the UI thread.
     */
    public static boolean isUIModificationThread()
    {
        return isUIModificationThread(false);
    }
    
    /**
     * Returns {@code true} if the calling thread can modify
     * the UI. This is either if there is no constraint in that
     * regard or if the current thread is the UI thread.
     * 
     * @param forceUIThread 
     *        See also {@link #modifyUI(Runnable, boolean, boolean)}.
     */
    public static boolean isUIModificationThread(boolean forceUIThread)
    {
        // On the dispatch thread, changes are always made in place. Off it, they are made in place
        // only when not forced and the look and feel is not single-threaded.
        if (!EventQueue.isDispatchThread() &&
                (forceUIThread || isSingleThreadUI()))
        {
            return false;
        }
        return true;
    }
}
