/*
 * Timing hook: start then end on a tracker, while Factory creates trackers and message loggers.
 */
package de.dorrevia.mtext.tonic.editor.controller;

public interface PerfTracker {

    interface Logger {

        void log(String message, double milliseconds);
    }

    interface Factory {

        PerfTracker createTracker();

        Logger createLogger();
    }

    void start();

    double end();
}
