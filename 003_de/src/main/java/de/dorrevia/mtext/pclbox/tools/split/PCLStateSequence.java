package de.dorrevia.mtext.pclbox.tools.split;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * <p>Represents a sequence of PCL-commands, which are necessary to setup a particular
 * part of HPGL-code, like a line-width definition or a dash-pattern definition. A sequence
 * can have dependencies to other sequences, meaning, the commands, to which the sequence has
 * been registered, must also be written to the resulting stream, when that sequence is written.
 * The other way round, a sequence can be used by another sequence, or it may also be used by a
 * top-level command, meaning, when the command is returned, all commands of the sequence must
 * also be returned.
 *
 */
public class PCLStateSequence
{
  /**
   * Commands keep a back reference to this sequence through register, so the links go both ways.
   */
  private List<RawCommandInSequence> mCommands = new ArrayList<>();
  private Set<PCLStateSequence> mDependencies = new LinkedHashSet<>();
  /**
   * Being a set, a usage added twice counts once and is gone after a single removeUsage.
   */
  private Set<PCLStateSequence> mUsages = new LinkedHashSet<>();

  /**
   * Constructor.
   */
  public PCLStateSequence()
  {
  }
  
  /**
   * @return <code>true</code>, if the sequence is used by one or more other sequences
   */
  public boolean isUsed()
  {
    return !mUsages.isEmpty();
  }
  
  /**
   * @return <code>true</code>, if there is no command in this sequence
   */
  public boolean isEmpty()
  {
    return mCommands.isEmpty();
  }
  
  /**
   * Adds a command to the sequence and registers this instance
   * of {@link PCLStateSequence} on the command.
   * 
   * @param command Command to be added
   */
  public void addCommand(RawCommandInSequence command)
  {
    // The command is registered before it is listed, so every listed command knows this sequence.
    command.register(this);
    mCommands.add(command);
  }
  
  /**
   * Registers an additional usage on the sequence.
   * 
   * @param seq Additional sequence, which uses this sequence
   */
  public void addUsage(PCLStateSequence seq)
  {
    mUsages.add(seq);
  }
  
  /**
   * Adds a dependency to a sequence.
   * 
   * @param seq Sequence forming a dependency
   */
  public void addDependency(PCLStateSequence seq)
  {
    mDependencies.add(seq);
  }
  
  /**
   * <p>Removes a usage from the sequence. If no more usages remain, the
   * sequence will unlink itself from all other nodes, this means, all
   * dependencies are discarded and it is unregistered from all commands,
   * which form an element of this sequence.</p>
   * 
   * @param seq Sequence to be removed (which probably used this sequence).
   */
  public void removeUsage(PCLStateSequence seq)
  {
    mUsages.remove(seq);
    
    // Once the last usage is gone, each dependency loses this sequence as a user and may unlink in
    // turn. The release therefore cascades down the dependency chain.
    if (!isUsed())
    {
      for (PCLStateSequence dependency : mDependencies)
        dependency.removeUsage(this);
      mDependencies.clear();
      
      for (RawCommandInSequence command : mCommands)
        command.unregister(this);
      // After unlinking, the sequence is empty and unused.
      mCommands.clear();
    }
  }
}
