/*
 * Daemon watchdog that every five seconds asks a helper thread to take the AWT component tree lock
 * and, if the helper has not got it within two seconds, logs a warning and dumps every thread's
 * stack. The helper blocks until signalled by nextCheck(), then counts each lock it took in
 * mLastLock. The monitor compares the count read before signalling with the count after the wait.
 * Interrupting the monitor also interrupts the helper, ending both.
 */
package de.dorrevia.mtext.util.debug;

import java.awt.Component;

import javax.swing.JPanel;

/**
 * Thread which monitors AWT locks.
 * <p> This class should only be used for debugging purposes.</p>
 * 
 *
 */
public class AwtMonitor extends Thread {
    public AwtMonitor() {
        super("AwtMonitor");
        setDaemon(true);
    }
    
    
    private static class AwtMonitorLocker extends Thread {
        /**
         * Counts completed lock acquisitions; only whether it changes matters, not its value.
         */
        private long mLastLock;
        /**
         * Set by nextCheck() and cleared once the lock was taken, so each signal leads to one
         * acquisition.
         */
        private boolean mNextCheck;
        
        
        AwtMonitorLocker() {
            super("AwtMonitorLocker");
            setDaemon(true);
        }
        
        void setLastLock() {
            synchronized (this) {
                ++mLastLock;
                mNextCheck = false;
            }
        }
        
        long getLastLock() {
            synchronized (this) {
                return mLastLock;
            }
        }
        
        @Override
        public void run() {
            Component component = new JPanel();
            
            while (true) {
                synchronized (this) {
                    while (!mNextCheck) {
                        try {
                            wait();
                        }
                        catch (InterruptedException ex) {
                            return;
                        }
                    }
                }
                
                // Every component returns the same AWT tree lock, so blocking here means another
                // thread holds it.
                synchronized (component.getTreeLock()) {
                    setLastLock();
                }
            }
        }
        
        void nextCheck() {
            synchronized (this) {
                mNextCheck = true;
                notifyAll();
            }
        }
    }
    
    
    private static final int LOCK_LIMIT = 2000;
    private static final int CHECK_INTERVAL = 5000;
    
    @Override
    public void run() {        
        AwtMonitorLocker locker = new AwtMonitorLocker();
        locker.start();
        
        try {
            while (true) {
                Thread.sleep(CHECK_INTERVAL);
                
                long previous = locker.getLastLock();
                locker.nextCheck();
                Thread.sleep(LOCK_LIMIT);
                
                long current = locker.getLastLock();
                // An unchanged count means no acquisition finished within LOCK_LIMIT ms, e.g. a
                // count of 7 before signalling that is still 7 two seconds later triggers the
                // report.
                if (current == previous) {
                    Debug.message("Component lock could not be obtained in AwtMonitor", Debug.EL_WARNING);
                    
                    Debug.reportThreads();
                }
            }
        }
        catch (InterruptedException ex) {
            // thread interrupted
            locker.interrupt();
        }
    }
}
