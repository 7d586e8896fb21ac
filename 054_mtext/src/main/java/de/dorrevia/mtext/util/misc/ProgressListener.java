package de.dorrevia.mtext.util.misc;

/**
 * The progress listener is informed about the current progress
 * of some handling which is processed in separate threads.
 */
public interface ProgressListener
{
    /**
     * The called when the current operation has started.
     */
    void operationStarted();
    
    /**
     * The called when the current operation has started.
     * The number of sub steps in the operation is specified
     * as a parameter. The listener will be informed during
     * the progress of the number of steps finished.
     */
    void operationStarted(int numberOfSteps);

    /**
     * The called when the current operation has finished.
     */
    void operationFinished();

    /**
     * The number of steps processed. This value needs to range
     * between 0 and the value specified during a clal of
     * {@link #operationStarted(int)}.
     */
    void reportProgress(int step);
}
