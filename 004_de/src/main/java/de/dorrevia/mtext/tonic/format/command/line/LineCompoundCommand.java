/*
 * Lays out and executes the commands of one line. execute merges content commands and handles a
 * trailing hyphen. It then lets each command update the line metrics, aligns the line, and updates
 * the line's y position unless a deferred reformat is running. Next it records the line height
 * with the size manager and executes each command, with CommandPartInstanceState setting the part
 * instance path around every command. A failing command is reported through ElementException's
 * global handler and the others still run. setExecutionContext must be called before execute,
 * setDefferedReformat or removeExpiredContent.
 */
package de.dorrevia.mtext.tonic.format.command.line;

import de.dorrevia.mtext.tonic.dom.Par;
import de.dorrevia.mtext.tonic.dom.element.ElementException;
import de.dorrevia.mtext.tonic.format.PartialFormatterLine;
import de.dorrevia.mtext.tonic.format.TonicFormatter;
import de.dorrevia.mtext.tonic.format.command.CommandUtil;
import de.dorrevia.mtext.tonic.format.configuration.LineFormatterContext;
import de.dorrevia.mtext.tonic.format.dimension.ElementSizeManager;
import de.dorrevia.mtext.tonic.format.dimension.SharedSizeRegister;
import de.dorrevia.mtext.tonic.format.dimension.UnfinishedElementSharedSizeManager;
import de.dorrevia.mtext.tonic.format.exception.CommandException;
import de.dorrevia.mtext.tonic.format.helper.DeferredFormatter;
import de.dorrevia.mtext.tonic.format.line.alignment.AlignmentFormatter;
import de.dorrevia.mtext.tonic.format.line.alignment.AlignmentFormatterRegister;
import de.dorrevia.mtext.tonic.view.ViewCleanup;
import de.dorrevia.mtext.tonic.view.ViewFactory;

import java.util.List;

public class LineCompoundCommand
{
  private final LineFormatterContext mLineContext;
  private final ElementSizeManager mSizeManager;
  private final AlignmentFormatter mAlignmentFormatter;
  /**
   * Set by setDeferredFormattingRequest; only then does enableDeferredFormattingIfNeeded register
   * this line.
   */
  private boolean mIsDeferredFormattingRequest;
  private StringBuilder mDeferredFor;
  private Long mDeferredLineId;
  private LineExecutionContext mExecutionContext;

  public LineCompoundCommand(LineFormatterContext lineContext, SharedSizeRegister sizeRegister)
  {
    mLineContext = lineContext;
    mAlignmentFormatter = new AlignmentFormatterRegister(lineContext);
    String sizeManagerId = "line";
    // With a shared register, the size manager records into that register; otherwise a standalone
    // ElementSizeManager is used.
    if (sizeRegister != null)
    {
      mSizeManager = new UnfinishedElementSharedSizeManager(sizeRegister, sizeManagerId);
    }
    else
    {
      mSizeManager = new ElementSizeManager(sizeManagerId);
    }
  }

  public void setExecutionContext(LineExecutionContext executionContext)
  {
    mExecutionContext = executionContext;
  }

  public void setDefferedReformat(boolean value)
  {
    mExecutionContext.setDefferedReformat(value);
  }

  public void execute()
  {
    CommandList.LineCommandCollection lineCommands = mLineContext.getCurrentLineCommands();
    TonicFormatter formatter = getFormatter();
    // Merging may return another collection, so it is stored back in the line context, which
    // formatLineContent and the execution loop read from.
    lineCommands = CommandUtil.mergeContentCommands(lineCommands, formatter.isDesignerFormatting());
    showHyphen(lineCommands);
    mLineContext.setCurrentLineCommands(lineCommands);

    formatLineContent();

    PartialFormatterLine lineFormatter = mExecutionContext.getParentFormatter();
    // During a deferred reformat the line's y position is left as it is.
    if (!mExecutionContext.isDefferedReformat())
    {
      lineFormatter.updateLineYPositionBasedOnSpacing(mLineContext.getLineHeight());
    }
    mSizeManager.setContentSize(mLineContext.getLineHeight());

    try
    {
      // A fresh state object, separate from the one in formatLineContent, so this walk also starts
      // from the original instance path.
      CommandPartInstanceState instanceState = new CommandPartInstanceState(formatter, mLineContext
          .getCurrentLineCommands());
      for (AbstractLineContributionCommand command : mLineContext.getCurrentLineCommands())
      {
        instanceState.push(command);
        try
        {
          command.execute(mExecutionContext);
        }
        catch (CommandException e)
        {
          // The failure is reported against the paragraph that contains the line's span, and the
          // loop goes on to the next command.
          Par par = mLineContext.getSpan().getParentContentElement();
          ElementException.globalHandler(new ElementException(par, e.getLocalizedMessage(), e));
        }
        finally
        {
          instanceState.pop(command);
        }
      }
    }
    finally
    {
      // Size records are finished even if execution ends with an unchecked exception.
      mSizeManager.finishSizeRecords();
    }
  }

  public void removeExpiredContent(ViewFactory viewFactory)
  {
    CommandList<AbstractLineContributionCommand> lineCommands = mLineContext.getCurrentLineCommands();
    int commandIndex = 0;
    // remove is called on every command, expired or not. The index advances only when nothing was
    // removed, because a removal shifts the next command into the current slot.
    while (commandIndex < lineCommands.size())
    {
      AbstractLineContributionCommand evaluatedCommand = lineCommands.get(commandIndex);
      evaluatedCommand.remove(mExecutionContext, viewFactory);
      if (evaluatedCommand.isExpired())
      {
        lineCommands.remove(evaluatedCommand);
      }
      else
      {
        commandIndex++;
      }
    }
  }

  private void showHyphen(CommandList.LineCommandCollection lineCommands)
  {
    if (!lineCommands.isEmpty())
    {
      // A hyphen that ends the line is made visible. When it is the only command, an empty content
      // command is put in front of it instead, and the hyphen's visibility is left unchanged.
      LineCommand lastCommand = lineCommands.get(lineCommands.size() - 1);
      if (lastCommand instanceof HyphenCommand)
      {
        if (lineCommands.size() == 1)
        {
          EmptyContentCommand emptyContentCommand = CommandFactory.createEmptyContentCommand(((HyphenCommand) lastCommand).getSpanContext(),
              ((HyphenCommand) lastCommand).getSpanItemId());
          lineCommands.add(0, emptyContentCommand);
        }
        else
        {
          ((HyphenCommand) lastCommand).setVisible(true);
        }
      }
    }
  }

  private void formatLineContent()
  {
    CommandList.LineCommandCollection commands = mLineContext.getCurrentLineCommands();

    TonicFormatter formatter = getFormatter();
    CommandPartInstanceState instanceState = new CommandPartInstanceState(formatter, commands);
    for (AbstractLineContributionCommand command : commands)
    {
      instanceState.push(command);
      try
      {
        command.lineMetricsUpdate(mLineContext);
      }
      finally
      {
        instanceState.pop(command);
      }
    }

    // Alignment runs after every command has updated the line metrics.
    mAlignmentFormatter.formatAlignment(formatter, commands, mLineContext.isFollowedByNextLine());
  }

  public void enableDeferredFormattingIfNeeded(DeferredFormatter deferredFormatter)
  {
    if (mIsDeferredFormattingRequest)
    {
      deferredFormatter.register(this);

      // The deferred line id is stored on the line view's cleanup context, which is cast to
      // LineViewCleanup.
      ViewCleanup.LineViewCleanup cleanupContext = (ViewCleanup.LineViewCleanup) mLineContext.getLineView()
          .needCleanupContext();
      cleanupContext.setDeferredLineId(mDeferredLineId);
    }
  }

  /**
   * Reasons accumulate comma-separated: "a" then "b" gives "a, b".
   */
  public void setDeferredFormattingRequest(String info)
  {
    mIsDeferredFormattingRequest = true;
    if (mDeferredFor == null)
    {
      mDeferredFor = new StringBuilder(info);
    }
    else
    {
      mDeferredFor.append(", ");
      mDeferredFor.append(info);
    }
  }

  public String getDeferredFor()
  {
    return mDeferredFor == null ? "" : mDeferredFor.toString();
  }

  public boolean isDeferredFormattingRequest()
  {
    return mIsDeferredFormattingRequest;
  }

  public LineFormatterContext getLineContext()
  {
    return mLineContext;
  }

  void includeMarkerCommands(AbstractLineContributionCommand targetCommand, List<AbstractLineContributionCommand> commands)
  {
    CommandList<AbstractLineContributionCommand> lineCommands = mLineContext.getCurrentLineCommands();

    // The given commands are inserted just before targetCommand, in their order. A target that is
    // not in the list gives index -1, and addAll then throws IndexOutOfBoundsException.
    int pendingIndex = lineCommands.indexOf(targetCommand);
    lineCommands.addAll(pendingIndex, commands);
  }

  public Long getDeferredLineId()
  {
    return mDeferredLineId;
  }

  public void setDeferredLineId(Long deferredLineId)
  {
    mDeferredLineId = deferredLineId;
  }

  public TonicFormatter getFormatter()
  {
    // Null until an execution context is set.
    return mExecutionContext == null ? null : mExecutionContext.getFormatter();
  }
}
