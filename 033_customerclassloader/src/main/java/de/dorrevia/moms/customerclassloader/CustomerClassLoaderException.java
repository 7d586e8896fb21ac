package de.dorrevia.moms.customerclassloader;

/**
 * Wraps exceptions occured during loading/creating classes.
 */

public class CustomerClassLoaderException extends Exception {
    /**
     * Keeps the cause, so the original failure stays reachable through getCause().
     */
    public CustomerClassLoaderException(Exception e) {
        super(e);
    }
}
