/*
 * Keeps the ContextRegistry's PartInstancePath, and the formatter's current path, in step with the
 * part instance of each line command as a command list is walked. The constructor records the
 * formatter's path and the instance currently on the registry as the original. push is called
 * before each command and switches to that command's instance, pushing a new path when it differs
 * from the original. pop is called after each command and restores the original once the last
 * counted command has finished. Every push needs a matching pop; nested pushes only change the
 * depth.
 */
package de.dorrevia.mtext.tonic.format.command.line;

import de.dorrevia.mtext.tonic.dom.part.AbstractPartInstance;
import de.dorrevia.mtext.tonic.dom.visitor.PartInstancePath;
import de.dorrevia.mtext.tonic.format.TonicFormatter;
import de.dorrevia.mtext.tonic.serialize.context.ContextRegistry;

import java.util.List;

public class CommandPartInstanceState
{
  private final TonicFormatter mFormatter;
  private final PartInstancePath mOriginalInstancePath;
  private AbstractPartInstance<?> mOriginalInstance;
  private AbstractPartInstance<?> mCurrentInstance;

  /**
   * List size taken at construction; pop compares mCommandIndex with it to detect that the final
   * top-level command has ended.
   */
  private int mCommandsCount;
  private int mCommandIndex;
  /**
   * Nesting depth of push calls; only depth zero counts commands and switches instances.
   */
  private int mLevel;

  public CommandPartInstanceState(TonicFormatter formatter, List<? extends LineContributionCommand> commands)
  {
    mFormatter = formatter;
    mOriginalInstancePath = formatter == null ? null : formatter.getCurrentInstancePath();

    ContextRegistry contextRegistry = ContextRegistry.getInstance();
    PartInstancePath partInstancePath = contextRegistry.get(PartInstancePath.class);
    // When no path is registered, the original and current instance both stay null.
    if (partInstancePath != null)
    {
      mOriginalInstance = partInstancePath.getCurrent();
      mCurrentInstance = mOriginalInstance;
    }

    mCommandsCount = commands.size();
  }

  public boolean push(AbstractLineContributionCommand<?, ?> command)
  {
    // Returns true only for an outermost push whose command has a different instance than the
    // current one.
    if (mLevel++ == 0)
    {
      mCommandIndex++;
      AbstractPartInstance instance = command.getSpanContext().getFormatPosition().getInstance();
      if (instance != mCurrentInstance)
      {
        // Drops the path pushed for the previous instance first, so this object keeps at most one
        // pushed path on the registry.
        popInstance();

        if (instance != null)
        {
          // Going back to the original instance needs no push, because popInstance has already
          // restored it.
          if (instance != mOriginalInstance)
          {
            PartInstancePath instancePath = new PartInstancePath(instance);
            if (mFormatter != null)
            {
              mFormatter.setCurrentInstancePath(instancePath);
            }
            ContextRegistry.getInstance().push(PartInstancePath.class, instancePath);
          }

          mCurrentInstance = instance;
        }
        return true;
      }
    }

    return false;
  }

  public void pop(AbstractLineContributionCommand<?, ?> command)
  {
    if (--mLevel == 0)
    {
      // Consecutive commands of the same instance share one pushed path: for three commands of
      // instance B, the path is pushed before the first and popped only after the third.
      if (mCommandIndex == mCommandsCount)
      {
        popInstance();
      }
    }
  }

  private void popInstance()
  {
    if (mCurrentInstance != mOriginalInstance)
    {
      ContextRegistry.getInstance().pop(PartInstancePath.class);
      mCurrentInstance = mOriginalInstance;
      if (mFormatter != null)
      {
        mFormatter.setCurrentInstancePath(mOriginalInstancePath);
      }
    }
  }
}
