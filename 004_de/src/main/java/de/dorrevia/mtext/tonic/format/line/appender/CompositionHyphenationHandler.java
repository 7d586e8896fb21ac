/*
 * Breaks a run of line commands from one composition container between the current line and the
 * next, picking one of two strategies once at construction. Text-only content is fed into the base
 * handler's hyphenation input, and processHyphenationResult then splits the command sequence at
 * the chosen break. Mixed content is placed by width, and only the first command that does not fit
 * is split, through a per-command TextHyphenationHandler. The handler consumes mCommands as it
 * goes: every command moved to a line is removed from it, so loops keep reading from the front of
 * the list.
 */
package de.dorrevia.mtext.tonic.format.line.appender;

import de.dorrevia.mtext.tonic.dom.Data;
import de.dorrevia.mtext.tonic.dom.visitor.PartInstancePath;
import de.dorrevia.mtext.tonic.format.command.line.AbstractLineContributionCommand;
import de.dorrevia.mtext.tonic.format.command.line.CommandList;
import de.dorrevia.mtext.tonic.format.command.line.HyphenCommand;
import de.dorrevia.mtext.tonic.format.command.line.TextCommand;
import de.dorrevia.mtext.tonic.format.command.line.UnwrappedSpanCompoundCommand;
import de.dorrevia.mtext.tonic.format.line.loader.SpanOffsetContext;
import de.dorrevia.mtext.tonic.resource.hyphenation.HyphenationResult;
import de.dorrevia.mtext.tonic.serialize.context.ContextRegistry;
import de.dorrevia.mtext.tonic.utils.shared.Utils;
import de.dorrevia.mtext.tonic.view.proptypes.CharIndices;

/**
 * Handler for hyphening words in a {@link CompositionContainer}.
 */
public class CompositionHyphenationHandler extends HyphenationHandler
{
    /** Commands of composition elements. */
    private final CommandList<AbstractLineContributionCommand> mCommands;
    /** Text used for hyphenation. */
    private final String mTextForHyphenation;
    /** Whether current line is empty. */
	private final boolean mIsCurrentLineEmpty;
	/** Hyphenation strategy. */
    private final HyphenationStrategy mStrategy;
    /** Command used for processing, may be null. */
    private TextCommand mProcessingCommand;
    /** Whether the container contains a rendered soft hyphen. */
    private boolean mContainRenderedSoftHyphen = false;


    /**
     * Creates a hyphenator for the given composition container.
     * @param container Container to hyphen
     * @param allocationContext Allocation context
     * @param isCurrentLineEmpty Whether the current line is empty
     * @return New hyphenation handler
     */
    public static HyphenationHandler createHyphenationHandler(final CompositionContainer container,
                                                              final CommandAllocationContext allocationContext,
                                                              final boolean isCurrentLineEmpty)
    {
        // Passes null hyphens, so no preset hyphen positions are given to the base handler.
        return new CompositionHyphenationHandler(container, allocationContext, null, isCurrentLineEmpty);
    }

    /**
     * Creates a hyphenator for the given composition container.
     * @param container Container to hyphen
     * @param allocationContext Allocation context
     * @param hyphens Optional hyphens for use instead of applying a hyphenation algorithm
     * @param isCurrentLineEmpty Whether the current line is empty
     * @return New hyphenation handler
     */
    public static HyphenationHandler createHyphenationHandler(final CompositionContainer container,
                                                              final CommandAllocationContext allocationContext,
                                                              final CharIndices hyphens,
                                                              final boolean isCurrentLineEmpty)
    {
        return new CompositionHyphenationHandler(container, allocationContext, hyphens, isCurrentLineEmpty);
    }


    /**
     * Creates a hyphenator for the given composition container.
     * @param container Container to hyphen
     * @param allocationContext Allocation context
     * @param hyphens Optional hyphens for use instead of applying a hyphenation algorithm
     * @param isCurrentLineEmpty Whether the current line is empty
     */
    public CompositionHyphenationHandler(final CompositionContainer container,
                                         final CommandAllocationContext allocationContext,
                                         final CharIndices hyphens,
                                         final boolean isCurrentLineEmpty)
    {
        // The base handler gets the container's span context and the optional preset hyphens;
        // hasHyphens, used in recognizeStrategy, depends on them.
        super(container.getSpanContext(), allocationContext, hyphens);
        mIsCurrentLineEmpty = isCurrentLineEmpty;
        mTextForHyphenation = container.getTextContent();
        mCommands = container.getCommands();
        mContainRenderedSoftHyphen = container.isContainRenderedSoftHyphen();

        mStrategy = recognizeStrategy();
    }


    /**
     * Method to check, which strategy to apply for hyphenation
     * @return Strategy to use
     */
    private HyphenationStrategy recognizeStrategy()
    {
        // With a rendered soft hyphen and known hyphens, the text-only path is used even when
        // non-text commands are present.
        if(mContainRenderedSoftHyphen && hasHyphens()){
            return new TextOnlyHyphenation();
        }

        // Any command that is neither a TextCommand nor an UnwrappedSpanCompoundCommand selects
        // the mixed strategy; an empty command list falls through to the text-only strategy.
        for (AbstractLineContributionCommand command : mCommands) {
            if(!(command instanceof TextCommand || command instanceof UnwrappedSpanCompoundCommand)){
                return new MixedCommandsHyphenation();
            }
        }
        return new TextOnlyHyphenation();
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public boolean processHyphenation(final int availableSpace)
    {
       return mStrategy.processHyphenation(availableSpace);
    }

    /**
     * Strategy chosen once per handler; processHyphenation returns whether any command was placed
     * on the current line.
     */
    interface HyphenationStrategy
    {
        /**
         * Processes hyphenation with the given space.
         *
         * @param availableSpace Available space to use
         * @return Whether commands were placed on the current line
         */
        boolean processHyphenation(final int availableSpace);

    }


    /**
     * Inner class reading the outer handler's commands and flags; it collects the text of the
     * leading commands into one InputContainer and lets the base class hyphenate it.
     */
    class  TextOnlyHyphenation implements HyphenationStrategy
    {
        /**
         * {@inheritDoc}
         */
        @Override
        public boolean processHyphenation(final int availableSpace)
        {
            final InputContainer input = new InputContainer(availableSpace);

            for (AbstractLineContributionCommand command : mCommands)
            {
                boolean isSuccessful = false;

                if(command instanceof TextCommand){
                    final TextCommand textCommand = (TextCommand) command;
                    input.setCurrentTextItem(textCommand.getText());
                    input.setSpanContext(command.getSpanContext());
                    // Only the first word joiner position seen is kept; later text commands do not
                    // overwrite it.
                    if (textCommand.getWordJoinerPosition() > -1 && input.getWordJoinerPosition() < 0) {
                        input.setWordJoinerPosition(textCommand.getWordJoinerPosition());
                    }
                    isSuccessful = evaluateInputCommand(input);

                    if (isSuccessful && !input.isSkipNextCompositionItems()) {
                        continue;
                    }

                } else if(command instanceof HyphenCommand) {
                    // Hyphen widths are subtracted only while space remains positive, so a hyphen
                    // never lowers an already exhausted budget any further.
                    if (input.getAvailableSpace() > 0) {
                        input.decrementAvailableSpace(command.getWidth());
                    }
                    continue;
                }
                else if(command instanceof UnwrappedSpanCompoundCommand){
                    if (input.isHyphenationAllowed()) {
                        UnwrappedSpanCompoundCommand unw = (UnwrappedSpanCompoundCommand) command;
                        // When the compound continues a wrap and the allowed break index is at or
                        // past the collected text's end, the break is first pulled before the
                        // current position, so the appended first word is not counted as
                        // breakable.
                        if(unw.isWrapContinue()  && input.getMaxBreakIndex() >= input.getText().length()) {
                            input.ensureMaxBreakBeforeCurrentPosition();
                        }
                        // After an unwrapped compound, collection always stops, whether or not its
                        // first word was appended.
                        input.appendText(unw.getFirstWord());
                    }
                }
                else
                {
                    // Commands of any other type are skipped and do not stop collection.
                    continue;
                }

                break;
            }

            // Runs hyphenation over the collected input; the resulting split of mCommands is done
            // in processHyphenationResult.
            processHyphenationInput(input);

            // Leftovers go to the next line unless nothing was placed and the line was empty, in
            // which case mCommands stays untouched.
            if(!isCurrentLineCommandEmpty() || !mIsCurrentLineEmpty){
                moveUnprocessedCommandsToNextLine();

                if(mContainRenderedSoftHyphen){
                    final CompositionContainer newCompositionContainer = new CompositionContainer();
                    for (AbstractLineContributionCommand command : mCommands)
                    {
                        newCompositionContainer.add(command);
                    }
                }
            }

            return !isCurrentLineCommandEmpty();
        }
    }

    /**
     * Inner strategy for containers with non-text commands: it places whole commands by width and
     * hyphenates only the first one that does not fit.
     */
    class MixedCommandsHyphenation implements HyphenationStrategy
    {
        /**
         * {@inheritDoc}
         */
        @Override
        public boolean processHyphenation(final int availableSpace)
        {
            int currentAvailableSpace = availableSpace;
            // The update leaves i at 0, so each pass reads the current first element; this works
            // because a fitting element is removed by moveCommandToCurrentLine, and a non-fitting
            // one ends the loop.
            for(int i = 0; i < mCommands.size(); i--, i++)
            {
                final AbstractLineContributionCommand compositionElement = mCommands.get(i);
                final int commandSize = compositionElement.getWidth();
                // A command must be strictly narrower than the remaining space; with 10 units
                // left, a command of width 10 goes to the split path.
                if(commandSize < currentAvailableSpace)
                {
                    moveCommandToCurrentLine(compositionElement);
                    currentAvailableSpace -= commandSize;
                }
                else
                {
                    // Splitting is tried only while nothing is on the current line yet; otherwise
                    // the exceeding command simply moves to the next line.
                    if(mCurrentLineCommands == null)
                    {
                        final ContextRegistry contextRegistry = ContextRegistry.getInstance();
                        final PartInstancePath pathEntry = new PartInstancePath(compositionElement.getSpanContext().getCurrentInstance());
                        // The instance path stays pushed while the enabled check and the split
                        // run, and the finally block pops it, so the registry stack stays balanced
                        // even if either throws.
                        contextRegistry.push(PartInstancePath.class, pathEntry);
                        try
                        {
                            if(isHyphenationEnabledForContent(compositionElement.getSpanContext().getSpan()))
                            {
                                splitExceedingElement(compositionElement, currentAvailableSpace);
                            }
                        }
                        finally
                        {
                                contextRegistry.pop(PartInstancePath.class);

                        }
                    }
                    break;
                }
            }
            // If nothing was placed, the commands stay in mCommands instead of being moved to the
            // next line.
            if(!isCurrentLineCommandEmpty())
            {
                moveUnprocessedCommandsToNextLine();
            }
            return !isCurrentLineCommandEmpty();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected boolean processHyphenationResult(final HyphenationResult hyphenationResult,
                                               final InputContainer input)
    {
        // An invalid result places nothing and returns false.
        if(hyphenationResult.isValidHyphenation())
        {
            String preBreakText = hyphenationResult.getPreBreak();
            int currentLineRemainingLength = preBreakText.length();
            // Walks the commands from the front, consuming the pre-break text: whole commands fall
            // before the break, the straddling text command is split, and processing stops after
            // it.
            for(int i = 0; i < mCommands.size(); i++)
            {
                final AbstractLineContributionCommand command = mCommands.get(i);
                if (command instanceof TextCommand)
                {
                    // Set only while this text command is handled, so getDataElement and
                    // getCommandSpanItemId see it during the addCurrentLineCommand and
                    // addNextLineCommand calls.
                    mProcessingCommand = (TextCommand) command;
                    try
                    {
                        CharSequence commandText = ((TextCommand) command).getText();
                        currentLineRemainingLength -= commandText.length();
                        // Example: pre-break length 6 and texts of length 4 and 5: the first
                        // leaves 2, so it moves whole and the pre-break text drops to 2
                        // characters; the second leaves -3 and is split.
                        if(currentLineRemainingLength > 0)
                        {
                            moveCommandToCurrentLine(command);
                            preBreakText = preBreakText.substring(commandText.length());
                            // The moved command was removed from mCommands, so i is stepped back
                            // to read the same index again.
                            i--;
                            continue;
                        }

                        final SpanOffsetContext spanContext = command.getSpanContext();
                        final int exceedingCommandOffset = spanContext.getSpanOffset();

                        // Characters of the pre-break already used by earlier commands; in the
                        // example above 6 - 2 = 4.
                        final int initialIndex = hyphenationResult.getPreBreak().length() - preBreakText.length();
                        int wordJoinerPosition = mProcessingCommand.getWordJoinerPosition();
                        if (wordJoinerPosition > -1) {
                            // word joiner is relative to substring, need to be relative to complete line
                            wordJoinerPosition = wordJoinerPosition + initialIndex;
                        }
                        addCurrentLineCommand(preBreakText, initialIndex, exceedingCommandOffset,
                                hyphenationResult.isHyphenNeeded(), spanContext, wordJoinerPosition,
                                mProcessingCommand.getInvisibleChars());

                        // Counts hyphen positions over the pre-break part plus one character, and
                        // adds them to the next line command's offset within the span.
                        final CharIndices hyphensUntilNextLineContent = loadWordHyphensInRange(0, preBreakText.length() + 1);
                        final int hyphenCountUntilNextLine = hyphensUntilNextLineContent.size();

                        final int nextLineCmdOffset = exceedingCommandOffset +
                                preBreakText.length() + hyphenCountUntilNextLine;

                        String postBreakText = hyphenationResult.getPostBreak();

                        // keep only the part of the post break text that belongs to the current command
                        postBreakText = postBreakText.substring(0, Math.abs(currentLineRemainingLength));
                        if( Utils.isNotEmpty(postBreakText))
                        {
                            addNextLineCommand(postBreakText, preBreakText.length() + hyphenCountUntilNextLine,
                                               nextLineCmdOffset, hyphenCountUntilNextLine, spanContext,
                                               mProcessingCommand.getWordJoinerPosition(),
                                               mProcessingCommand.getInvisibleChars());
                        }

                        // The split command is replaced by the two commands just added, so it is
                        // removed from the pending list.
                        mCommands.remove(command);

                    }
                    finally
                    {
                        mProcessingCommand = null;
                    }
                    break;
                }
                else
                {
                    // Non-text commands before the break go whole onto the current line; the step
                    // back offsets their removal from mCommands.
                    moveCommandToCurrentLine(command);
                    i--;
                }
            }
        }
        return hyphenationResult.isValidHyphenation();
    }


	/**
	 * Forces a split when hyphenation placed nothing: whole commands that fit go to the current
	 * line, the first that does not is split without the enabled check, and everything left always
	 * goes to the next line.
	 */
	@Override
    public void splitRoughlyLongWord(final int availableSpace)
    {
        int currentAvailableSpace = availableSpace;
        for(int i = 0; i < mCommands.size(); i--, i++)
        {
            final AbstractLineContributionCommand compositionElement = mCommands.get(i);
            final int commandSize = compositionElement.getWidth();
            if(commandSize < currentAvailableSpace)
            {
                moveCommandToCurrentLine(compositionElement);
                currentAvailableSpace -= commandSize;
            }
            else
            {
                splitExceedingElement(compositionElement, currentAvailableSpace);
                break;
            }
        }
        moveUnprocessedCommandsToNextLine();
    }

    /**
     * Moving removes the element from mCommands; callers index from the front of the list, so they
     * rely on this removal.
     */
    private void moveCommandToCurrentLine(final AbstractLineContributionCommand compositionElement)
    {
        addCurrentLineCommand(compositionElement);
        mCommands.remove(compositionElement);
    }

    /**
     * Copies all remaining commands to the next line but leaves mCommands itself unchanged.
     */
    private void moveUnprocessedCommandsToNextLine()
	{
        if(!mCommands.isEmpty())
        {
        	final CommandList<AbstractLineContributionCommand> nextLineCommands = getNextLineCommands();

            // removes Hyphen from the next line
            if(mContainRenderedSoftHyphen && (nextLineCommands == null || nextLineCommands.isEmpty()))
            {
                final AbstractLineContributionCommand firstCommandToMove = mCommands.get(0);
                if(firstCommandToMove instanceof HyphenCommand){
                    mCommands.remove(firstCommandToMove);
                }
            }

            for (AbstractLineContributionCommand compositionElement : mCommands)
            {
                addNextLineCommand(compositionElement);
            }
        }
    }

	private void splitExceedingElement(final AbstractLineContributionCommand compositionElement,
                                       final int availableSpace)
    {
        // If the current line already ends in a hyphen command, no further split is attempted.
        if(mCurrentLineCommands != null)
        {
            final AbstractLineContributionCommand lastElement = Utils.getLastElementFrom(mCurrentLineCommands);
            if(lastElement instanceof HyphenCommand)
            {
                return;
            }
        }
        // Only text commands are split; for any other type, nothing happens here and the caller's
        // leftover handling moves the command to the next line.
        if(compositionElement instanceof TextCommand)
        {
            final HyphenationHandler hyphenation = TextHyphenationHandler.createHyphenationHandler((TextCommand) compositionElement,
                                                                                                   mAllocationContext);
            executeHyphenation(compositionElement, availableSpace, hyphenation);
        }
    }

    private void executeHyphenation(final AbstractLineContributionCommand compositionElement,
                                    final int availableSpace,
                                    final HyphenationHandler hyphenation)
    {
        // A nested handler for the single command decides the break.
        final boolean isHyphenationUsed = hyphenation.processHyphenation(availableSpace);
        if(!isHyphenationUsed)
        {
            // If hyphenation placed nothing, a rough split is forced only when the current line is
            // empty, so a too-long word still makes progress.
            if(mIsCurrentLineEmpty)
            {
                hyphenation.splitRoughlyLongWord(availableSpace);
            }
        }

        final CommandList<AbstractLineContributionCommand> offeredCurrentLineCommand = hyphenation.getCurrentLineCommands();
        // With no current line result, the original element stays in mCommands and moves on with
        // the rest.
        if(offeredCurrentLineCommand == null)
        {
            return;
        }
        for (AbstractLineContributionCommand command : offeredCurrentLineCommand)
        {
            addCurrentLineCommand(command);
        }
        final CommandList<AbstractLineContributionCommand> nextLineCommand = hyphenation.getNextLineCommands();
        if(nextLineCommand != null)
        {
            for (AbstractLineContributionCommand command : nextLineCommand)
            {
                // Next line pieces are removed from mCommands before being added, so they are not
                // moved a second time by moveUnprocessedCommandsToNextLine.
                mCommands.remove(command);
                addNextLineCommand(command);
            }

        }
        // The original element is replaced by the pieces copied above.
        mCommands.remove(compositionElement);

    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected String getTextForHyphenation()
    {
        return mTextForHyphenation;
    }

    private boolean isCurrentLineCommandEmpty()
	{
        // True when the current line list is null or holds no commands.
        return Utils.isEmpty(mCurrentLineCommands);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void initInvisibleChars(InputContainer input) {
	    // do nothing
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected Data getDataElement()
    {
        // Returns null outside the text command handling in processHyphenationResult, since
        // mProcessingCommand is only set there.
        if (mProcessingCommand != null) {
            return mProcessingCommand.getDataElement();
        }
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected int getCommandSpanItemId()
    {
        // Needs mProcessingCommand to be set, so it is only valid during the text command handling
        // in processHyphenationResult.
        return mProcessingCommand.getSpanItemId();
    }


    /**
     * {@inheritDoc}
     */
    @Override
    protected SpanOffsetContext getGeneralSpanContext()
    {
        // Uses the first remaining command's context, so it expects mCommands to be non-empty when
        // called.
        return mCommands.getFirst().getSpanContext();
    }
}
