/*
 * Groups the commands of one span so they act as a single line command without line wrapping
 * inside them. The constructor filters the incoming commands. Any command that passes its content
 * to the command kept before it is expired and left out of the group. Size, block width,
 * margin-border-padding and log text are built from the kept commands. Execute, remove,
 * pre-allocation and positioning are forwarded to each kept command in list order. The
 * wrap-continue flag tells whether this group carries on a wrap from the group before it, which
 * the preceding group checks during casting.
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

/**
 * A compound command that holds several sub commands of a span without wrapping them.
 */
public class UnwrappedSpanCompoundCommand extends AbstractLineContributionCommand {
    /**
     * Kept sub commands in layout order; stays package-visible and is replaced wholesale by
     * updateSubCommands.
     */
    List<LineCommand> mUnwrappedCommands = new CommandList<>();
    /**
     * Stays false until init, so computeWidth and computeHeight return 0 when called before the
     * sub commands are prepared.
     */
    private boolean mInitialized = false;
    private SpanOffsetContext mSpanContext;
    private boolean mDesignerFormatting;
    private final boolean mWrapContinue;

    public UnwrappedSpanCompoundCommand(Collection<LineCommand> commands, SpanOffsetContext spanContext, boolean designerFormatting, boolean wrapContinue) {
        super(null);
        // Must be set before prepareCommands, which passes it to each passContentTo call.
        mDesignerFormatting = designerFormatting;
        prepareCommands(commands);
        mSpanContext = spanContext;
        mWrapContinue = wrapContinue;
        // Runs last so the size is computed from the filtered list; the flag it sets makes the
        // compute methods count sub commands.
        init();
    }

    /**
     * Returns the first word of the first contained command if it is a text command.
     *
     * @return the first word, or an empty sequence
     */
    public CharSequence getFirstWord() {
        // Text "ab cd" yields "ab"; text without a space is returned whole; an empty group or a
        // first command that is not text yields "".
        if (mUnwrappedCommands.size() > 0) {
            LineCommand first = mUnwrappedCommands.get(0);
            if (first instanceof TextCommand) {
                CharSequence text = ((TextCommand) first).getText();
                for (int i = 0; i < text.length(); i++) {
                    if (text.charAt(i) == ' ') return text.subSequence(0, i);
                }
                return text;
            }
        }
        return "";
    }

    /**
     * Commands that are not AbstractLineContributionCommand are dropped. A command absorbed by its
     * predecessor is not kept and does not become the new predecessor, so later commands may also
     * pass content into the same kept command.
     */
    private void prepareCommands(Collection<LineCommand> commands) {
        AbstractLineContributionCommand previousCommand = null;
        for (LineCommand currentCommand : commands) {
            if (currentCommand instanceof AbstractLineContributionCommand currentAbstractLineCommand) {
                if (currentAbstractLineCommand.passContentTo(previousCommand, mDesignerFormatting)) {
                    currentAbstractLineCommand.setExpired();
                } else {
                    mUnwrappedCommands.add(currentAbstractLineCommand);
                    previousCommand = currentAbstractLineCommand;
                }
            }
        }
    }
    
    @Override
    public int getOverallBlockWidth() {
        // Sums the block widths of the contribution commands only; an empty group gives 0.
        int result = 0;
        for (LineCommand cmd : mUnwrappedCommands) {
            if (cmd instanceof AbstractLineContributionCommand) {
                result += ((AbstractLineContributionCommand)cmd).getOverallBlockWidth();
            }
        }
        return result;
    }

    private void init() {
        mInitialized = true;
        setSize(computeWidth(), computeHeight());
    }

    @Override
    public String getLocalizedName() {
        return mSpanContext.getSpan().toString();
    }

    @Override
    public void execute(LineExecutionContext executionContext) throws CommandException {
        // execute subcommands of the current span
        for (LineCommand lineCommand : mUnwrappedCommands)
            lineCommand.execute(executionContext);
    }

    @Override
    public void register(CommandCollection target) {
        target.add(this);
    }

    public boolean isWrapContinue() {
        return mWrapContinue;
    }

    @Override
    public boolean involveCommandIntoCasting(LineCastingContainer lineCasting, LineCommand nextSibling) throws CommandException {
        // When the next group continues the wrap, this group is flagged pending before the
        // inherited casting logic runs.
        if (nextSibling instanceof UnwrappedSpanCompoundCommand && ((UnwrappedSpanCompoundCommand)nextSibling).isWrapContinue()) {
            mPending = true;
        }
        return super.involveCommandIntoCasting(lineCasting, nextSibling);
    }

    @Override
    public boolean isSociable() {
        return isWrapContinue();
    }

    @Override
    public void remove(LineExecutionContext executionContext, ViewFactory viewFactory) {
        // remove subcommands of the current span
        for (LineCommand lineCommand : mUnwrappedCommands) {
            if (lineCommand instanceof AbstractLineCommand)
                ((AbstractLineCommand) lineCommand).remove(executionContext, viewFactory);
        }
    }

    @Override
    public void linePreAllocation(CommandAllocationContext allocationContext) {
        LineFormatterContext lineContext = allocationContext.getLineContext();

        // Position and tab are saved and the tab is cleared so each sub command pre-allocates as
        // if at its own start. With start x 100 and line progresses 20 and 30, the sub commands
        // see x 100 and 120.
        int currentXPosition = lineContext.getCurrentXPosition();
        TabCommand currentTab = lineContext.getCurrentTab();
        lineContext.setCurrentTab(null);

        for (LineCommand command : mUnwrappedCommands) {
            LineContributionCommand lc = (LineContributionCommand) command;
            lc.linePreAllocation(allocationContext);
            lineContext.increaseXPositionBy(lc.getLineProgress());
        }

        // reset any update during inner pre line allocations
        lineContext.setCurrentXPosition(currentXPosition);
        lineContext.setCurrentTab(currentTab);

        super.linePreAllocation(allocationContext);
    }

    @Override
    protected int computeWidth() {
        int width = 0;
        // Width is the sum of sub command widths; 0 before init.
        if (mInitialized) {
            for (LineCommand lineCommand : mUnwrappedCommands)
                if (lineCommand instanceof AbstractLineCommand)
                    width += ((AbstractLineCommand) lineCommand).computeWidth();
        }
        return width;
    }

    @Override
    protected int computeHeight() {
        int height = 0;
        // Height is the tallest sub command, e.g. heights 12, 18 and 15 give 18, because the sub
        // commands sit side by side.
        if (mInitialized) {
            for (LineCommand lineCommand : mUnwrappedCommands) {
                if (lineCommand instanceof AbstractLineCommand) {
                    int subCommandHeight = ((AbstractLineCommand) lineCommand).computeHeight();
                    if (height < subCommandHeight) {
                        height = ((AbstractLineCommand) lineCommand).computeHeight();
                    }
                }
            }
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
        // update positions of subcommands
        if (mInitialized) {
            // Sub commands are placed left to right on the same top. With xPos 10, a first width
            // of 40 and 2 from getVerticalMarginBorderPadding(false), the second starts at 52.
            int xSubCommandPos = xPos;
            for (LineCommand lineCommand : mUnwrappedCommands) {
                if (lineCommand instanceof AbstractLineContributionCommand abstractLineContributionCommand) {
                    abstractLineContributionCommand.setPosition(xSubCommandPos, yPos);
                    xSubCommandPos += abstractLineContributionCommand.getSpanContext().getElementHandler().getVerticalMarginBorderPadding(false) +
                            abstractLineContributionCommand.getWidth();
                }
            }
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

    public Collection<LineCommand> getSubCommands() {
        // Returns the live list, not a copy.
        return mUnwrappedCommands;
    }

    public void updateSubCommands(List<LineCommand> newCommands) {
        // The new list is used as given, without the passContentTo filtering of the constructor;
        // init then recomputes the size from it.
        mUnwrappedCommands = newCommands;
        init();
    }
}
