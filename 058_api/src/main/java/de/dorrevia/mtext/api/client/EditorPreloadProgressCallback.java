package de.dorrevia.mtext.api.client;

/**
 * A callback providing progress informations that occur in relation with the
 * editor preload mechanism.  
 */
public interface EditorPreloadProgressCallback 
{
    /**
     * Signals that a new task has been started.
     * 
     * @param caption the task caption reflecting the task context 
     */
	void task (String caption);
	
	/**
	 * Signals that all preload tasks have been finished.
	 */
    void finished ();
    
    /**
     * Signals that an error occurred during some preload task.
     * @param cause the cause of the preload failure
     */ 
    void failed (Exception cause);
}
