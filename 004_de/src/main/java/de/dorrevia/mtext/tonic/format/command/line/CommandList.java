/*
 * An ArrayList of commands that also serves as a CommandCollection. It adds helpers to copy an
 * inclusive index range, read the first element without throwing, and splice in another list. The
 * nested LineCommandCollection works on line contribution commands: it sums their overall block
 * widths, drops expired ones, and folds each command's spacing operators into one fresh
 * HorizontalSpacingOperators. Its range copies stay of that subtype because its getCommandsInRange
 * hands a new LineCommandCollection to the shared addCommandsInRange.
 */
package de.dorrevia.mtext.tonic.format.command.line;

import de.dorrevia.mtext.tonic.format.command.Command;
import de.dorrevia.mtext.tonic.format.line.helpers.HorizontalSpacingOperators;
import de.dorrevia.mtext.tonic.format.line.loader.CommandCollection;

import java.util.ArrayList;

public class CommandList<T extends Command> extends ArrayList<T> implements CommandCollection<T>
{
  private static final long serialVersionUID = 1L;

  public CommandList()
  {
  }

  public CommandList(CommandList source)
  {
    super(source);
  }

  public CommandList(T... commands)
  {
    this();
    if (commands != null)
    {
      for (T command : commands)
      {
        add(command);
      }
    }
  }

  /**
   * Both indices are inclusive, so leftIndex 1 and rightIndex 3 copy three commands. An index
   * outside the list makes get throw IndexOutOfBoundsException.
   */
  public CommandList<T> getCommandsInRange(int leftIndex, int rightIndex)
  {
    return addCommandsInRange(leftIndex, rightIndex, new CommandList<T>());
  }

  /**
   * Fills the target chosen by the caller, so a subclass decides the collection type of the copy,
   * and returns that same target.
   */
  protected CommandList<T> addCommandsInRange(int leftIndex, int rightIndex, CommandList<T> commandsInRange)
  {
    for (int i = leftIndex; i <= rightIndex; i++)
    {
      commandsInRange.add(get(i));
    }
    return commandsInRange;
  }

  /**
   * Returns null on an empty list instead of throwing, so a null result does not tell an empty
   * list from a stored null element.
   */
  public T getFirst()
  {
    if (size() > 0)
    {
      return get(0);
    }

    return null;
  }

  public <C extends T> void addCommands(CommandList<C> source)
  {
    for (T command : source)
    {
      add(command);
    }
  }

  /**
   * The index advances after each insertion so the source keeps its order: inserting [a, b] at 2
   * into [x, y, z] gives [x, y, a, b, z].
   */
  public <C extends T> void addCommands(int index, CommandList<C> source)
  {
    for (T command : source)
    {
      add(index, command);
      index++;
    }
  }

  public static class LineCommandCollection extends CommandList<AbstractLineContributionCommand>
  {
    private static final long serialVersionUID = 1L;

    public LineCommandCollection()
    {
    }

    public LineCommandCollection(AbstractLineContributionCommand... commands)
    {
      this();
      if (commands != null)
      {
        for (AbstractLineContributionCommand command : commands)
        {
          add(command);
        }
      }
    }

    @Override
    public CommandList<AbstractLineContributionCommand> getCommandsInRange(int leftIndex, int rightIndex)
    {
      return addCommandsInRange(leftIndex, rightIndex, new LineCommandCollection());
    }

    /**
     * Zero for an empty collection.
     */
    public int getCommandsOverallWidth()
    {
      int result = 0;
      for (int i = 0; i < size(); i++)
      {
        AbstractLineContributionCommand item = get(i);
        result += item.getOverallBlockWidth();
      }
      return result;
    }

    /**
     * Walks from the end so that removing at i does not shift the positions still to be checked.
     */
    public void removeExpired()
    {
      for (int i = size() - 1; i >= 0; i--)
      {
        if (get(i).isExpired())
        {
          remove(i);
        }
      }
    }

    public HorizontalSpacingOperators mergeSpacingOperators()
    {
      // On an empty list the range is 0 to -1, the loop does not run, and an empty operators
      // object is returned.
      return mergeSpacingOperators(0, size() - 1);
    }

    private HorizontalSpacingOperators mergeSpacingOperators(int leftIndex, int rightIndex)
    {
      HorizontalSpacingOperators operatorsInRange = new HorizontalSpacingOperators();
      for (int i = leftIndex; i <= rightIndex; i++)
      {
        AbstractLineContributionCommand item = get(i);
        item.mergeSpacingOperators(operatorsInRange);
      }

      return operatorsInRange;
    }
  }
}
