package de.dorrevia.mtext.api.server;

import de.dorrevia.mtext.api.Job;

/**
 * Instance of an mText job.
 * 
 * All errors thrown from methods, including instances of a Runtime Exception, should be
 * seen as an incomplete job execution, as if an abort was called, resulting in some
 * inconsistent state (e.g. some temporary data which was lock is unlocked, temporary generated
 * fields were not removed, etc.), so commonly a job should not be invoked a second time after
 * a failure, but the enclosing server process be restarted.
 * 
 */
public interface ServerJob extends Job
{
}
