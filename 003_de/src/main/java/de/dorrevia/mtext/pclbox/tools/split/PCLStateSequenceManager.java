package de.dorrevia.mtext.pclbox.tools.split;

/**
 * <p>Manages a current sequence during PCL-parsing.
 * 
 */
public class PCLStateSequenceManager
{
  /**
   * This object is shared by all managers and never holds commands. It only serves as the usage
   * that keeps the current sequence alive.
   */
  private static final PCLStateSequence TOP_LEVEL_SEQUENCE = new PCLStateSequence();
  
  private PCLStateSequence mLastSequence;

  /**
   * Constructor.
   */
  public PCLStateSequenceManager()
  {
    initSequence();
  }
  
  /**
   * <p>Appends a command and optional dependencies to the last active 
   * state-sequence.
   * 
   * @param rawCommand Command to be tracked by this manager
   * @param dependencies Set of dependent sequences; might be empty, but
   *        must not be <code>null</code>
   */
  public void appendLastSequence(RawCommandInSequence rawCommand, PCLStateSequence[] dependencies)
  {
    mLastSequence.addCommand(rawCommand);

    for (PCLStateSequence dependency : dependencies)
    {
      // Both directions are linked so that removeUsage can later release the dependency.
      dependency.addUsage(mLastSequence);
      mLastSequence.addDependency(dependency);
    }
  }
  
  /**
   * Restarts the manager. This means, the current sequence is considered to be
   * finished and will be removed as used by the top-level call.
   */
  public void restart()
  {
    // An empty sequence is kept as it is, so repeated restarts create no new sequences.
    if (!mLastSequence.isEmpty())
    {
      // Dropping the top-level usage unlinks the sequence unless another sequence still uses it.
      mLastSequence.removeUsage(TOP_LEVEL_SEQUENCE);
      initSequence();
    }
  }
  
  /**
   * Finishes the current sequence and starts a new one with the given
   * command and dependencies.
   * 
   */
  public void startNewSequence(RawCommandInSequence rawCommand, PCLStateSequence[] dependencies)
  {
    // The command goes into a fresh sequence, or into the current one if it is still empty.
    restart();
    mLastSequence.addCommand(rawCommand);
    
    for (PCLStateSequence dependency : dependencies)
    {
      dependency.addUsage(mLastSequence);
      mLastSequence.addDependency(dependency);
    }
  }
  
  /**
   * Initializes a new empty last sequence and links to the {@link #TOP_LEVEL_SEQUENCE}.
   */
  private void initSequence()
  {
    mLastSequence = new PCLStateSequence();
    // Without this usage, the first removeUsage call would unlink the new sequence at once.
    mLastSequence.addUsage(TOP_LEVEL_SEQUENCE);
  }
  
  /**
   * @return The current last active sequence
   */
  public PCLStateSequence getLastSequence()
  {
    return mLastSequence;
  }
}
