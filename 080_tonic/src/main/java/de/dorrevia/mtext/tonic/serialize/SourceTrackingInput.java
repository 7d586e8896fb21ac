package de.dorrevia.mtext.tonic.serialize;

/**
 * Additional interface to be supported by an Input if source tracking is to be performed.
 * Note that source tracking is only available if it has been enabled before by calling
 * {@link #enableSourceTracking(SourceTrack)}.
 */
public interface SourceTrackingInput extends Input
{
  /**
   * Enable source tracking on the next elements to be read from this Input.
   * While source tracking is active, each SourceTrackAware object loaded from this
   * Input is registered in the SourceTrack and can be accessed from it with the same parameter. 
   * 
   * @param sourceTrack
   */
  void enableSourceTracking(SourceTrack sourceTrack);

  /**
   * Disable the current source tracking.
   * The last enabled SourceTrack is then no longer updated by this Input.
   */
  void disableSourceTracking();

  /**
   * The SourceTrack that objects loaded from this Input are registered in while tracking is
   * enabled. An object's Info is looked up there using the same loaded object as the key.
   */
  SourceTrack getSourceTrack();

  /**
   * Get the source tracking info for the start element that is to be returned next.
   * 
   * @return The source tracking info or null, if there is either no current SourceTrack
   *         (because there has been no call of {@link #enableSourceTracking(SourceTrack)})
   *         or if the input stream does not include enough information to build it (i.e.
   *         no comments).
   */
  SourceTrack.Info getCurrentSourceTrackingInfo();
}
