/*
 * Groups a run of line commands that are laid out as one unit. Its width is the sum of the
 * sub-command widths and its height is the largest sub-command height. On construction, each
 * contribution command is offered to the previous surviving one through passContentTo. Absorbed
 * commands are expired, the rest form mUnwrappedCommands, and init then sets the size. Execution,
 * removal, pre-allocation, positioning and logging walk the sub-commands in list order.
 * mWrapContinue marks a compound that may not wrap from the one before it, and a compound followed
 * by such a compound is made pending.
 */
package de.dorrevia.mtext.tonic.format.command.line;

import de.dorrevia.mtext.tonic.format.configuration.LineFormatterContext;
import de.dorrevia.mtext.tonic.format.exception.CommandException;
import de.dorrevia.mtext.tonic.format.line.appender.CommandAllocationContext;
import de.dorrevia.mtext.tonic.format.line.appender.LineCastingContainer;
import de.dorrevia.mtext.tonic.format.line.loader.CommandCollection;
import de.dorrevia.mtext.tonic.format.line.loader.SpanOffsetContext;
import de.dorrevia.mtext.tonic.view.ViewFactory;

import java.util.Collection;
import java.util.List;

public class UnwrappedSpanCompoundCommand extends AbstractLineContributionCommand {
  /**
   * Replaced wholesale by updateSubCommands.
   */
  List<LineCommand> mUnwrappedCommands = new CommandList<>();
  /**
   * Stays false until init runs, so until then computeWidth and computeHeight return 0 and
   * setPosition skips the sub-commands.
   */
  private boolean mInitialized = false;
  private SpanOffsetContext mSpanContext;
  private boolean mDesignerFormatting;
  private final boolean mWrapContinue;

  public UnwrappedSpanCompoundCommand(Collection<LineCommand> commands, SpanOffsetContext spanContext, boolean designerFormatting, boolean wrapContinue) {
    // Built with a null context; getSpanContext returns mSpanContext instead.
    super(null);
    mDesignerFormatting = designerFormatting;
    // mDesignerFormatting must be set before this call because prepareCommands reads it, and init
    // must come after it so the size reflects the merged list.
    prepareCommands(commands);
    mSpanContext = spanContext;
    mWrapContinue = wrapContinue;
    init();
  }

  /**
   * Get the first word of this command. If the first {@link LineCommand} is not a TextCommand
   * an empty string will be returned.
   */
  public CharSequence getFirstWord() {
    if (mUnwrappedCommands.size() > 0) {
      LineCommand first = mUnwrappedCommands.get(0);
      // The result is the text up to the first plain space, or the whole text if it has no space;
      // a text starting with a space yields an empty sequence.
      if (first instanceof TextCommand tc) {
        CharSequence text = tc.getText();
        for (int i = 0; i < text.length(); i++) {
          if (text.charAt(i) == ' ') {
            return text.subSequence(0, i);
          }
        }
        return text;
      }
    }
    return "";
  }

  /**
   * Prepares this unwrapped command by removing all collection merge-able commands.
   */
  private void prepareCommands(Collection<LineCommand> commands) {
    AbstractLineContributionCommand previousCommand = null;
    for (LineCommand currentCommand : commands) {
      // Commands that are not AbstractLineContributionCommand instances are dropped from the list.
      if (currentCommand instanceof AbstractLineContributionCommand currentAbstractLineCommand) {
        // An absorbed command is expired and skipped, so the previous survivor stays the merge
        // target; three mergeable text commands collapse into the first.
        if (currentAbstractLineCommand.passContentTo(previousCommand, mDesignerFormatting)) {
          currentAbstractLineCommand.setExpired();
          continue;
        }
        mUnwrappedCommands.add(currentAbstractLineCommand);
        previousCommand = currentAbstractLineCommand;
      }
    }
  }

  @Override
  public int getOverallBlockWidth() {
    int result = 0;
    for (LineCommand cmd : mUnwrappedCommands) {
      if (cmd instanceof AbstractLineContributionCommand) {
        result += ((AbstractLineContributionCommand) cmd).getOverallBlockWidth();
      }
    }

    return result;
  }

  private void init() {
    mInitialized = true;
    // init must follow any change to mUnwrappedCommands, since the size is not recomputed
    // otherwise.
    setSize(computeWidth(), computeHeight());
  }

  @Override
  public String getLocalizedName() {
    return mSpanContext.getSpan().toString();
  }

  @Override
  public void execute(LineExecutionContext executionContext) throws CommandException {
    for (LineCommand lineCommand : mUnwrappedCommands) {
      lineCommand.execute(executionContext);
    }
  }

  @Override
  public void register(CommandCollection target) {
    target.add(this);
  }

  /**
   * Is wrapping allowed in this command? If true the wrapping is not allowed
   * between this command and the command previous to this command.
   */
  public boolean isWrapContinue() {
    return mWrapContinue;
  }

  @Override
  public boolean involveCommandIntoCasting(LineCastingContainer lineCasting, LineCommand nextSibling) throws CommandException {
    if (nextSibling instanceof UnwrappedSpanCompoundCommand && ((UnwrappedSpanCompoundCommand) nextSibling).isWrapContinue()) {
      // mPending is set here and is never cleared in this class.
      mPending = true;
    }

    return super.involveCommandIntoCasting(lineCasting, nextSibling);
  }

  @Override
  public boolean isSociable() {
    // The compound is sociable only when it continues from the previous one without a wrap.
    return isWrapContinue();
  }

  @Override
  public void remove(LineExecutionContext executionContext, ViewFactory viewFactory) {
    for (LineCommand lineCommand : mUnwrappedCommands) {
      if (lineCommand instanceof AbstractLineCommand) {
        ((AbstractLineCommand) lineCommand).remove(executionContext, viewFactory);
      }
    }
  }

  @Override
  public void linePreAllocation(CommandAllocationContext allocationContext) {
    LineFormatterContext lineContext = allocationContext.getLineContext();
    // The x position and tab are saved because each sub-command pre-allocates at a running x
    // position with no current tab. Both are restored before super.linePreAllocation runs for the
    // compound itself.
    int currentXPosition = lineContext.getCurrentXPosition();
    TabCommand currentTab = lineContext.getCurrentTab();
    lineContext.setCurrentTab(null);
    for (LineCommand command : mUnwrappedCommands) {
      // The cast relies on the list holding only contribution commands, which prepareCommands
      // ensures for the list it builds.
      LineContributionCommand lc = (LineContributionCommand) command;
      lc.linePreAllocation(allocationContext);
      lineContext.increaseXPositionBy(lc.getLineProgress());
    }

    lineContext.setCurrentXPosition(currentXPosition);
    lineContext.setCurrentTab(currentTab);
    super.linePreAllocation(allocationContext);
  }

  @Override
  protected int computeWidth() {
    int width = 0;
    // ensures that this method is only called from this class after in initiating
    // the command. Expected to be used in sub-methods.
    if (mInitialized) {
      for (LineCommand lineCommand : mUnwrappedCommands) {
        if (lineCommand instanceof AbstractLineCommand) {
          width += ((AbstractLineCommand) lineCommand).computeWidth();
        }
      }
      return width;
    }
    return width;
  }

  @Override
  protected int computeHeight() {
    int height = 0;
    // ensures that this method is only called from this class after in initiating
    // the command. Expected to be used in sub-methods.
    if (mInitialized) {
      for (LineCommand lineCommand : mUnwrappedCommands) {
        if (lineCommand instanceof AbstractLineCommand) {
          int subCommandHeight = ((AbstractLineCommand) lineCommand).computeHeight();
          if (height < subCommandHeight) {
            height = ((AbstractLineCommand) lineCommand).computeHeight();
          }
        }
      }
      return height;
    }
    return height;
  }

  @Override
  public int getRemainingHorizontalMBP(LineFormatterContext lineContext) {
    int remainingHorizontalMBP = 0;
    for (LineCommand lineCommand : mUnwrappedCommands) {
      if (lineCommand instanceof AbstractLineCommand) {
        remainingHorizontalMBP += ((AbstractLineCommand) lineCommand).getRemainingHorizontalMBP(lineContext);
      }
    }
    return remainingHorizontalMBP;

  }

  @Override
  public SpanOffsetContext getSpanContext() {
    return mSpanContext;
  }

  @Override
  public void setPosition(int xPos, int yPos) {
    super.setPosition(xPos, yPos);
    // ensures that this method is only called from this class after in initiating
    // the command. Expected to be used in sub-methods.
    if (mInitialized) {
      // Sub-commands are placed left to right from xPos. Each is advanced by its width plus its
      // handler's getVerticalMarginBorderPadding(false) value, all on the same yPos.
      int xSubCommandPos = xPos;
      for (LineCommand lineCommand : mUnwrappedCommands) {
        if (lineCommand instanceof AbstractLineContributionCommand abstractLineContributionCommand) {
          abstractLineContributionCommand.setPosition(xSubCommandPos, yPos);
          xSubCommandPos += abstractLineContributionCommand.getSpanContext().getElementHandler().getVerticalMarginBorderPadding(false) + abstractLineContributionCommand.getWidth();
        }
      }
      return;
    }
  }

  @Override
  public String getLogInfo() {
    StringBuilder result = new StringBuilder("Unwrapped { ");
    for (LineCommand lineCommand : mUnwrappedCommands) {
      if (lineCommand instanceof AbstractLineCommand) {
        result.append(((AbstractLineCommand) lineCommand).getLogInfo());
      }
    }
    result.append(" }");
    return result.toString();
  }
/* ****************************************************************************************
 * split unwrapped span compounds within a line
 * *************************************************************************************** */

  /**
   * Returns the commands of this compound command.
   */
  public Collection<LineCommand> getSubCommands() {
    // Returns the live list, so changes to it affect this compound.
    return mUnwrappedCommands;
  }

  public void updateSubCommands(List<LineCommand> newCommands) {
    // The new list is not merged again; only the size is recomputed.
    mUnwrappedCommands = newCommands;
    init();
  }

}
