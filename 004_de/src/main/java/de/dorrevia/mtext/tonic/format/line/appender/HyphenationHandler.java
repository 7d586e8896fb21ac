package de.dorrevia.mtext.tonic.format.line.appender;

import de.dorrevia.mtext.tonic.data.Language;
import de.dorrevia.mtext.tonic.dom.Data;
import de.dorrevia.mtext.tonic.dom.Span;
import de.dorrevia.mtext.tonic.dom.style.SpanStyle;
import de.dorrevia.mtext.tonic.dom.style.propgroup.HyphenationSpellcheckingProperties;
import de.dorrevia.mtext.tonic.dom.style.proptypes.SpanWrap;
import de.dorrevia.mtext.tonic.dom.visitor.PartInstancePath;
import de.dorrevia.mtext.tonic.format.command.CommandUtil;
import de.dorrevia.mtext.tonic.format.command.line.AbstractLineContributionCommand;
import de.dorrevia.mtext.tonic.format.command.line.CommandFactory;
import de.dorrevia.mtext.tonic.format.command.line.CommandList;
import de.dorrevia.mtext.tonic.format.command.line.TextCommand;
import de.dorrevia.mtext.tonic.format.line.helpers.FontMetricsContainer;
import de.dorrevia.mtext.tonic.format.line.loader.SpanOffsetContext;
import de.dorrevia.mtext.tonic.resource.hyphenation.HyphenationResult;
import de.dorrevia.mtext.tonic.resource.hyphenation.Hyphenator;
import de.dorrevia.mtext.tonic.serialize.context.ContextRegistry;
import de.dorrevia.mtext.tonic.utils.shared.Utils;
import de.dorrevia.mtext.tonic.view.ViewPropertiesHandler;
import de.dorrevia.mtext.tonic.view.proptypes.CharIndices;

/**
 * Handles hyphenation process and supports:
 * <p>
 *     <ul>
 *         <li>Creation of hyphenable text command</li>
 *         <li>Creation of text content command together with a hyphen command</li>
 *         <li>Creation of syllable based compound command</li>
 *     </ul>
 * </p>
 */
public abstract class HyphenationHandler
{
	protected final boolean mIsRenderFormatterSymbols;
	protected final Hyphenator mHyphenator;
	protected final CommandAllocationContext mAllocationContext;

	protected CommandList<AbstractLineContributionCommand> mCurrentLineCommands;
	protected CommandList<AbstractLineContributionCommand> mNextLineCommands;

	protected static final int WORD_INITIAL_INDEX = 0;
	private final CharIndices mHyphens;

	public HyphenationHandler(SpanOffsetContext spanContext, CommandAllocationContext allocationContext,
		CharIndices hyphens)
	{
		mAllocationContext = allocationContext;
		mHyphenator = allocationContext.getHyphenator();
		mIsRenderFormatterSymbols = allocationContext.isRenderFormatterSymbols();
		mHyphens = hyphens;
	}

	/**
	 * Performs the hyphenation for the current content
	 *
	 * @param availableSpace - current available space on the line
	 */
	public abstract boolean processHyphenation(int availableSpace);

	protected boolean evaluateInputCommand(InputContainer input)
	{
		// The part instance path is pushed only while the span's style is evaluated. The pop in
		// finally keeps the registry balanced on the early return and on exceptions.
		ContextRegistry.getInstance().push(PartInstancePath.class,
			new PartInstancePath(input.getSpanContext().getCurrentInstance()));
		try
		{
			// When hyphenation is disabled the item is neither measured nor appended, and the
			// break index does not advance.
			if (!isHyphenationEnabledForContent(input.getSpan()))
				return false;

			updateMaxHyphenationIndex(input);
			input.appendCurrentText();
		}
		finally
		{
			ContextRegistry.getInstance().pop(PartInstancePath.class);
		}

		return true;
	}

	protected boolean processHyphenationInput(InputContainer input)
	{
		boolean isHyphenationUsed = false;

		// Nothing is hyphenated until at least one text item has been appended. The language comes
		// from the span currently set in the context.
		if (input.isHyphenationAllowed())
		{
			Language language = ViewPropertiesHandler.getSpanProperty(input.getSpan(),
				HyphenationSpellcheckingProperties.LANGUAGE);

			HyphenationResult hyphenationResult = useHyphenator(input.getText(), input.getMaxBreakIndex(),
				input.getAvailableSpace(), language, input.getFontMetrics());
			isHyphenationUsed = processHyphenationResult(hyphenationResult, input);
		}

		return isHyphenationUsed;
	}

	/**
	 * Performs split within a word in such a way that the second part of the word is put on a new line
	 *
	 * @param availableSpace - current available space on the line
	 */
	public void splitRoughlyLongWord(int availableSpace)
	{
		InputContainer input = new InputContainer(availableSpace);

		input.setCurrentTextItem(getTextForHyphenation());
		// The span context must be set before measuring, because font metrics are read from it.
		input.setSpanContext(getGeneralSpanContext());
		updateMaxHyphenationIndex(input);
		initInvisibleChars(input);
		splitRoughlyLongWord(input.getCurrentTextItem().toString(), input.getMaxBreakIndex(), input);
	}

	protected abstract void initInvisibleChars(InputContainer input);

	/**
	 * Both lists are created lazily and are null until a command is registered for that line.
	 */
	public CommandList<AbstractLineContributionCommand> getCurrentLineCommands()
	{
		return mCurrentLineCommands;
	}

	public CommandList<AbstractLineContributionCommand> getNextLineCommands()
	{
		return mNextLineCommands;
	}

	protected abstract CharSequence getTextForHyphenation();

	protected abstract SpanOffsetContext getGeneralSpanContext();

	protected boolean isHyphenationEnabledForContent(Span span)
	{
		SpanStyle style = span.getStyle();

		// Hyphenation requires both the hyphenation style and span wrapping to be on.
		if (Utils.booleanValue(style.getHyphenation(), true)
			&& Utils.booleanValue(SpanWrap.isWrapped(span.getStyle().getWrap()),
				true))
		{
			return true;
		}

		return false;
	}

	/**
	 * Creates the current line and the next line commands according to the {@link HyphenationResult} values
	 *
	 * @param hyphenationResult - result of the hyphenator
	 * @param input - input of the hyphenation
	 * @return whether the hyphenation result is valid
	 */
	protected boolean processHyphenationResult(HyphenationResult hyphenationResult, InputContainer input)
	{
		if (hyphenationResult.isValidHyphenation())
		{
			SpanOffsetContext spanContext = input.getSpanContext();
			int spanOffset = spanContext.getSpanOffset();
			String preBreakText = hyphenationResult.getPreBreak();
			addCurrentLineCommand(preBreakText, WORD_INITIAL_INDEX, spanOffset,
				hyphenationResult.isHyphenNeeded(), spanContext, input.getWordJoinerPosition(),
				filterAndAdjustInvisibleChars(input.getInvisibleChars(), preBreakText.length() - 1, true));

			// The range (0, preBreak length + 1) also picks up a hyphen sitting exactly at the
			// break. Each loaded hyphen shifts the next line's index and offset by one. Example:
			// pre-break "hyph" with hyphens at 2 and 4 gives nextLineIndex 6.
			CharIndices
				hyphensUntilNextLineContent = loadWordHyphensInRange(WORD_INITIAL_INDEX, preBreakText.length() + 1);
			int nextLineIndex = preBreakText.length() + hyphensUntilNextLineContent.size();
			int nextLineCmdOffset = spanOffset + nextLineIndex;

			addNextLineCommand(hyphenationResult.getPostBreak(), nextLineIndex, nextLineCmdOffset,
				hyphensUntilNextLineContent.size(), spanContext, input.getWordJoinerPosition(),
				filterAndAdjustInvisibleChars(input.getInvisibleChars(), preBreakText.length() - 1, false));
		}

		return hyphenationResult.isValidHyphenation();
	}

	/**
	 * Invisible chars at or before breakIndex go to the first part, later ones to the second with
	 * breakIndex passed for adjustment. The same input list is used for both calls, pre-break
	 * first.
	 */
	private CharIndices filterAndAdjustInvisibleChars(CharIndices invisibleChars, int breakIndex, boolean preBreak)
	{
		CharIndices result = new CharIndices();

		for (int i = 0; i < invisibleChars.size(); i ++)
		{
			int invisibleChar = invisibleChars.get(i);

			if (preBreak) // first part of hyphenated text
			{
				if (invisibleChar <= breakIndex) // invisible char belongs to the first part
					invisibleChars.moveTo(i, result);
			}
			else // second part of hyphenated text
			{
				if (invisibleChar > breakIndex) // invisible char belongs to the second part
					invisibleChars.moveTo(i, result, breakIndex);
			}
		}

		return result;
	}

	/**
	 * Creates the command for the current line using given input
	 *
	 * @param text - input text
	 * @param initialIndex - initial index of the text
	 * @param spanOffset - span offset for text command instance
	 * @param isHyphenationResult - information whether a hyphen command has to be added after the text
	 * @param spanContext - current span offset context
	 * @param wordJoinerPosition - word joiner position, see {@link de.dorrevia.mtext.tonic.format.command.line.TextCommand}
	 * @param invisibleChars - invisible chars positions, see {@link de.dorrevia.mtext.tonic.format.command.line.TextCommand}
	 */
	protected void addCurrentLineCommand(String text, int initialIndex, int spanOffset, boolean isHyphenationResult,
		SpanOffsetContext spanContext, int wordJoinerPosition, CharIndices invisibleChars)
	{
		CharIndices hyphens = loadWordHyphensInRange(initialIndex, text.length());
		HyphenationOutputType outputType = chooseHyphenationOutputType(hyphens, isHyphenationResult);
		wordJoinerPosition = computeWordJoinerPosition(text, initialIndex, wordJoinerPosition, hyphens);

		addCurrentLineCommand(createCommandFrom(text, spanOffset, wordJoinerPosition, hyphens,
			outputType, spanContext, invisibleChars));
	}

	/**
	 * The joiner is kept when it lies in [initialIndex, initialIndex + text length + hyphen
	 * count], upper bound included, and is rebased to the part's start. Otherwise -1 means no
	 * joiner. Example: initialIndex 6, 3 chars, 1 hyphen accepts 6..10, and 8 becomes 2.
	 */
	private int computeWordJoinerPosition(String text, int initialIndex, int wordJoinerPosition, CharIndices hyphens)
	{
		// word joiner position is kept only if it lies within this part of the text, relative to its start
		if (wordJoinerPosition < initialIndex || wordJoinerPosition > initialIndex + text.length() + hyphens.size())
			wordJoinerPosition = -1;
		else wordJoinerPosition -= initialIndex;
		return wordJoinerPosition;
	}

	/**
	 * Creates the command for the next line using given input, similar to {@link HyphenationHandler#addCurrentLineCommand}.
	 * The {@code text} is the second part of the hyphenated input, which has to be put on the next line.
	 *
	 * @param text - input text
	 * @param initialIndex - initial index of the text
	 * @param spanOffset - span offset for text command instance
	 * @param currentLineHyphensSize - amount of hyphens that have been assigned to the current line while processing hyphenation
	 * @param spanContext - current span offset context
	 * @param wordJoinerPosition - word joiner position, see {@link de.dorrevia.mtext.tonic.format.command.line.TextCommand}
	 * @param invisibleChars - positions of the invisible chars, see {@link de.dorrevia.mtext.tonic.format.command.line.TextCommand}
	 */
	protected void addNextLineCommand(String text, int initialIndex, int spanOffset,
		int currentLineHyphensSize, SpanOffsetContext spanContext, int wordJoinerPosition, CharIndices invisibleChars)
	{
		// spanOffset already includes the hyphens assigned to the current line, so subtracting
		// them yields the second part's start in word positions. Example: offset 6 past the span
		// start with 2 hyphens gives 4. Hyphens are then loaded relative to that start.
		final int nextLineHyphensInitialIndex = spanOffset - spanContext.getSpanOffset() - currentLineHyphensSize;
		CharIndices hyphens = loadWordHyphensInRange(nextLineHyphensInitialIndex, text.length());

		HyphenationOutputType outputType = chooseHyphenationOutputType(hyphens, false);
		wordJoinerPosition = computeWordJoinerPosition(text, initialIndex, wordJoinerPosition, hyphens);

		addNextLineCommand(createCommandFrom(text, spanOffset, wordJoinerPosition, hyphens,
			outputType, spanContext, invisibleChars));
	}

	/**
	 * Updates max hyphenation index according to the widths of the characters of the current text item fitting into
	 * the available space and decrements the available space accordingly
	 *
	 *  @param input - input containing available space and longest part of the text going to be possibly hyphenated
	 */
	protected void updateMaxHyphenationIndex(InputContainer input)
	{
		int widthSum = 0;
		int maxHyphenationIndex = WORD_INITIAL_INDEX;
		CharSequence text = input.getCurrentTextItem();
		final FontMetricsContainer metrics = input.getFontMetrics();

		for (; maxHyphenationIndex < text.length(); maxHyphenationIndex++)
		{
			final int charWidth = metrics.getCharWidth(text.charAt(maxHyphenationIndex));
			// A character that would exactly fill the remaining space counts as not fitting.
			// Example: space 30, widths 10, 10, 10 gives index 2 and space left 10, and the skip
			// flag is set. The index is added to the running break index rather than replacing it,
			// so successive text items extend one break position.
			if ((widthSum + charWidth) >= input.getAvailableSpace())
			{
				input.setSkipNextCompositionItems();
				break;
			}
			widthSum += charWidth;
		}

		input.addToMaxBreakIndex(maxHyphenationIndex);
		input.decrementAvailableSpace(widthSum);
	}

	/**
	 * Searches hyphenation position according to given language, font metrics, maximum hyphenation index and word for
	 * hyphenation
	 *
	 * @param wordForHyphenation - the word in which hyphenation position should be searched
	 * @param maxBreakIndex - max hyphenation position index
	 * @param availableSpace - available width in the current line
	 * @param language - language of the hyphenation process
	 * @param fontMetrics - font metrics of the hyphenation text
	 * @return {@link HyphenationResult} of the hyphenator or {@link HyphenationResult#NO_HYPHENATION}
	 */
	private HyphenationResult useHyphenator(String wordForHyphenation, int maxBreakIndex, int availableSpace,
		Language language, FontMetricsContainer fontMetrics)
	{
		HyphenationResult result = HyphenationResult.NO_HYPHENATION;

		// The first check uses the unadjusted index. The second check below is skipped when the
		// hyphen adjustment left the index unchanged.
		if (mHyphenator.isHyphenable(language, wordForHyphenation, maxBreakIndex, mHyphens))
		{
			int newMaxBreakIndex = decrementBreakIndexByCharsAmountCorrespondingToHyphenWidth(wordForHyphenation, maxBreakIndex,
				availableSpace, fontMetrics);

			// a break index moved back to make room for the hyphen has to be hyphenable as well
			if (newMaxBreakIndex == maxBreakIndex || mHyphenator.isHyphenable(language, wordForHyphenation, newMaxBreakIndex, mHyphens))
				result = mHyphenator.hyphenate(language, wordForHyphenation, newMaxBreakIndex, mHyphens);
		}
		return result;
	}

	/**
	 * Decrements break index accordingly to the hyphen char width in order to leave available the right number of ending
	 * characters during hyphenation process
	 *
	 * @param wordForHyphenation - the word containing hyphenable part
	 * @param initialBreakIndex - initial max hyphenation position index
	 * @param availableSpace - available width in the current line
	 * @param fontMetrics - font metrics of the hyphenation text
	 * @return int - adjusted break index leaving room for the hyphen char
	 */
	private int decrementBreakIndexByCharsAmountCorrespondingToHyphenWidth(String wordForHyphenation, int initialBreakIndex, int availableSpace,
		FontMetricsContainer fontMetrics)
	{
		final int hyphenWidth = fontMetrics.getCharWidth('\u00ad');
		int decrementedBreakIndex = initialBreakIndex;

		// The loop starts from the space left after updateMaxHyphenationIndex. While that is
		// narrower than the soft hyphen it steps the break index back by one and adds the width of
		// the character now after the break. It never goes below 0. Example: 2 left, hyphen 5
		// wide, characters 4 wide: one step back gives 2 + 4 = 6 >= 5, so the result is
		// initialBreakIndex - 1.
		for (int charsWidthCorrespondingToHyphenChar = availableSpace;
			 decrementedBreakIndex > 0 && charsWidthCorrespondingToHyphenChar < hyphenWidth;
			 charsWidthCorrespondingToHyphenChar += fontMetrics.getCharWidth(wordForHyphenation.charAt(decrementedBreakIndex)))
		{
			decrementedBreakIndex--;
		}

		return decrementedBreakIndex;
	}

	/**
	 * Splits given roughly long word occurring in the text
	 * by creating a command for the {@code tooLongWord} part in [0, {@code maxBreakIndex}) range on the current line
	 * and a command for the part in [{@code maxBreakIndex}, word.length) range on the next line
	 *
	 * @param tooLongWord - the word to be split
	 * @param maxBreakIndex - the index at which the {@code tooLongWord} is split
	 * @param input - input of the split operation
	 */
	protected void splitRoughlyLongWord(String tooLongWord, int maxBreakIndex, InputContainer input)
	{
		// maxBreakIndex must lie within 0..word length, or substring throws.
		String firstPart = tooLongWord.substring(WORD_INITIAL_INDEX, maxBreakIndex);
		String secondPart = tooLongWord.substring(maxBreakIndex);

		SpanOffsetContext spanContext = input.getSpanContext();
		int spanOffset = spanContext.getSpanOffset();

		// An empty first part registers nothing, so both command lists can stay null.
		if (firstPart.isEmpty()) // means there are no available characters inside - so nothing to process
			return;

		addCurrentLineCommand(firstPart, WORD_INITIAL_INDEX, spanOffset, false, spanContext,
			input.getWordJoinerPosition(),
			filterAndAdjustInvisibleChars(input.getInvisibleChars(), firstPart.length() - 1, true));

		// Unlike processHyphenationResult, the range (0, maxBreakIndex) excludes a hyphen lying
		// exactly at the split point.
		int hyphensSizeUntilNextLineContent = loadWordHyphensInRange(WORD_INITIAL_INDEX, maxBreakIndex).size();
		int nextLineCommandOffset = spanOffset + maxBreakIndex + hyphensSizeUntilNextLineContent;

		addNextLineCommand(secondPart, firstPart.length() + hyphensSizeUntilNextLineContent, nextLineCommandOffset,
			hyphensSizeUntilNextLineContent, spanContext, input.getWordJoinerPosition(),
			filterAndAdjustInvisibleChars(input.getInvisibleChars(), firstPart.length() - 1, false));
	}

	/**
	 * Chooses command output type according to the hyphens and {@code isHyphenationResultInCurrentLine}.
	 *
	 * @param hyphens - hyphens to be processed if hyphenable commands have to be created
	 * @param isHyphenationResultInCurrentLine - flag indicating if a hyphen command has to be added after the text
	 * @return HyphenationOutputType - enum type specifying type of combination of commands which have to be created
	 */
	private HyphenationOutputType chooseHyphenationOutputType(CharIndices hyphens, boolean isHyphenationResultInCurrentLine)
	{
		// With formatter symbols rendered, hyphens always give the compound form, even when a
		// hyphen is requested, so no separate hyphen command is created. Next-line text always
		// passes false here and never gets a hyphen command.
		if (mIsRenderFormatterSymbols && CharIndices.isNotEmpty(hyphens))
			return HyphenationOutputType.HYPHENABLE_COMPOUND_COMMAND;
		else if (CharIndices.isNotEmpty(hyphens))
		{
			if (isHyphenationResultInCurrentLine)
				return HyphenationOutputType.HYPHENABLE_TEXT_COMMAND_AND_HYPHEN_COMMAND;
			return HyphenationOutputType.HYPHENABLE_TEXT_COMMAND;
		}
		else
		{
			if (isHyphenationResultInCurrentLine)
				return HyphenationOutputType.TEXT_CONTENT_COMMAND_AND_HYPHEN_COMMAND;
		}
		return HyphenationOutputType.TEXT_CONTENT_COMMAND;
	}


	/**
	 * Creates the command or command container for {@code text} according to {@code outputType}.
	 *
	 * @param text - text from which text commands should be created
	 * @param offset - offset which should be taken into account while creating text commands
	 * @param wordJoinerPosition - word joiner position to be taken into account while creating text commands
	 * @param hyphens - hyphens to be set on the text commands
	 * @param outputType - the type of text commands to be created
	 * @param spanContext - current span context for prepared text commands
	 * @param invisibleChars - invisible chars for the text commands
	 * @return RegistrationAware - a single text command or a container with the created commands
	 */
	private RegistrationAware createCommandFrom(String text, int offset, int wordJoinerPosition, CharIndices hyphens,
		HyphenationOutputType outputType, SpanOffsetContext spanContext, CharIndices invisibleChars)
	{
		RegistrationAware result;

		switch (outputType)
		{
			case HYPHENABLE_COMPOUND_COMMAND:
			{
				// This branch does not apply wordJoinerPosition or invisibleChars. Only the
				// syllable commands built by CommandUtil are registered.
				CompositionContainer container = new CompositionContainer();
				CommandUtil.addSyllablesBasedOn(container, spanContext, text, hyphens,
					getDataElement(), getCommandSpanItemId());
				result = container;
				break;
			}
			case HYPHENABLE_TEXT_COMMAND_AND_HYPHEN_COMMAND:
			case TEXT_CONTENT_COMMAND_AND_HYPHEN_COMMAND:
			{
				CompositionContainer target = new CompositionContainer();
				TextCommand textCommand;
				if (CharIndices.isNotEmpty(hyphens))
				{
					textCommand = CommandFactory
						.createHyphenableTextCommandFrom(text, offset, spanContext, hyphens,
							getDataElement(), getCommandSpanItemId());
					target.add(textCommand);
				}
				else
				{
					textCommand = CommandFactory
						.createTextCommandFrom(text, offset, spanContext,
							getDataElement(), getCommandSpanItemId());
					target.add(textCommand);
				}

				textCommand.setWordJoinerPosition(wordJoinerPosition);
				textCommand.getInvisibleChars().addAll(invisibleChars);
				// The hyphen goes after the text and its hyphens, measured from the span start
				// rather than from offset. Only current-line commands ask for a hyphen, and for
				// them the two are equal.
				final int hyphenOffset = spanContext.getSpanOffset() + text.length() + hyphens.size();
				target.add(CommandFactory.createHyphenCommand(hyphenOffset, spanContext, getCommandSpanItemId()));
				result = target;
				break;
			}
			case HYPHENABLE_TEXT_COMMAND:
			{
				TextCommand textCommand = CommandFactory
					.createHyphenableTextCommandFrom(text, offset, spanContext, hyphens,
						getDataElement(), getCommandSpanItemId());
				textCommand.setWordJoinerPosition(wordJoinerPosition);
				textCommand.getInvisibleChars().addAll(invisibleChars);
				result = textCommand;
				break;
			}
			default:
			{
				TextCommand textCommand = CommandFactory
					.createTextCommandFrom(text, offset, spanContext,
						getDataElement(), getCommandSpanItemId());
				textCommand.setWordJoinerPosition(wordJoinerPosition);
				textCommand.getInvisibleChars().addAll(invisibleChars);
				result = textCommand;
				break;
			}
		}

		return result;
	}

	/**
	 * @return {@link Data} element which is used for creating commands
	 */
	protected abstract Data getDataElement();

	protected abstract int getCommandSpanItemId();

	/**
	 * Loads the word hyphens lying strictly between {@code initialIndexOfInterest} and
	 * {@code initialIndexOfInterest + syllableLength}; the loaded indices are relative to {@code initialIndexOfInterest}.
	 *
	 * @param initialIndexOfInterest - start index for range from which hyphens should be loaded
	 * @param syllableLength - length of the range
	 * @return CharIndices instance containing the relative hyphen indices, or {@link CharIndices#EMPTY} if there are no
	 *	hyphens
	 */
	protected CharIndices loadWordHyphensInRange(int initialIndexOfInterest, int syllableLength)
	{
		if (mHyphens == null)
			return CharIndices.EMPTY;

		CharIndices loadedHyphens = new CharIndices();

		for (int i = 0; i < mHyphens.size(); i++)
		{
			int hyphenIndex = mHyphens.get(i);

			// Both bounds are exclusive and results are relative. Example: hyphens {2, 5} with
			// range start 3 and length 4 load only 5, stored as 2.
			if (initialIndexOfInterest < hyphenIndex && hyphenIndex < initialIndexOfInterest + syllableLength)
				loadedHyphens.add(hyphenIndex - initialIndexOfInterest, true);
		}

		return loadedHyphens;
	}

	/**
	 * Registers the command in the current line command list
	 *
	 * @param command - {@link RegistrationAware} command which has to be added to the list
	 */
	protected void addCurrentLineCommand(RegistrationAware command)
	{
		if (mCurrentLineCommands == null)
			mCurrentLineCommands = new CommandList<>();

		command.register(mCurrentLineCommands);
	}

	/**
	 * Registers the command in the next line command list
	 *
	 * @param command - {@link RegistrationAware} command which has to be added to the list
	 */
	protected void addNextLineCommand(RegistrationAware command)
	{
		if (mNextLineCommands == null)
			mNextLineCommands = new CommandList<>();

		command.register(mNextLineCommands);
	}

	/**
	 * True whenever a hyphen list was supplied, even an empty one.
	 */
	protected boolean hasHyphens()
	{
		if (mHyphens != null)
			return true;

		return false;
	}

	/**
	 * Container class which helps transporting input data into handler's processing methods
	 */
	protected static class InputContainer
	{
		private final StringBuilder mText;
		private CharSequence mCurrentTextItem;
		private int mAvailableSpace;
		private int mMaxBreakIndex;
		private boolean mSkipNextCompositionItems;
		private int mWordJoinerPosition;
		private SpanOffsetContext mSpanContext;
		private CharIndices mInvisibleChars;

		public InputContainer(int availableSpace)
		{
			mText = new StringBuilder();
			mWordJoinerPosition = -1;
			mAvailableSpace = availableSpace;
		}

		void appendCurrentText()
		{
			mText.append(mCurrentTextItem);
		}

		void appendText(CharSequence text)
		{
			mText.append(text);
		}

		void addToMaxBreakIndex(int increment)
		{
			mMaxBreakIndex += increment;
		}

		public int getMaxBreakIndex()
		{
			// A word joiner before the measured break caps the break there, so no break is placed
			// after it. -1 means no joiner.
			if (mWordJoinerPosition > -1 && mWordJoinerPosition < mMaxBreakIndex)
				return mWordJoinerPosition;

			return mMaxBreakIndex;
		}

		public String getText()
		{
			return mText.toString();
		}

		void ensureMaxBreakBeforeCurrentPosition()
		{
			int len = mText.length();
			// The break index is clamped to the last character of the accumulated text. Empty text
			// leaves it unchanged.
			if (mMaxBreakIndex >= len && len > 0)
				mMaxBreakIndex = len - 1;
		}

		public boolean isHyphenationAllowed()
		{
			if (mText.length() > 0)
				return true;

			return false;
		}

		public int getAvailableSpace()
		{
			return mAvailableSpace;
		}

		public void decrementAvailableSpace(int size)
		{
			mAvailableSpace -= size;
		}

		public CharSequence getCurrentTextItem()
		{
			return mCurrentTextItem;
		}

		public void setCurrentTextItem(CharSequence currentTextItem)
		{
			mCurrentTextItem = currentTextItem;
		}

		public boolean isSkipNextCompositionItems()
		{
			return mSkipNextCompositionItems;
		}

		public void setSkipNextCompositionItems()
		{
			mSkipNextCompositionItems = true;
		}

		public SpanOffsetContext getSpanContext()
		{
			return mSpanContext;
		}

		public void setSpanContext(SpanOffsetContext spanContext)
		{
			mSpanContext = spanContext;
		}

		public FontMetricsContainer getFontMetrics()
		{
			return mSpanContext.getFontMetrics();
		}

		public Span getSpan()
		{
			return mSpanContext.getSpan();
		}

		public int getWordJoinerPosition()
		{
			return mWordJoinerPosition;
		}

		public void setWordJoinerPosition(int wordJoinerPosition)
		{
			mWordJoinerPosition = wordJoinerPosition;
		}

		/**
		 * Appends to any invisible chars already held instead of replacing them.
		 */
		public void setInvisibleChars(CharIndices invisibleChars)
		{
			getInvisibleChars().addAll(invisibleChars);
		}

		protected CharIndices getInvisibleChars()
		{
			if (mInvisibleChars == null)
				mInvisibleChars = new CharIndices();

			return mInvisibleChars;
		}
	}

	/**
	 * Types of hyphenation output commands
	 */
	private enum HyphenationOutputType
	{
		/**
		 * Syllable based compound command, returned when hyphens are set on the input text and formatter symbols are
		 * rendered
		 */
		HYPHENABLE_COMPOUND_COMMAND,

		/**
		 * Hyphenable text command followed by a hyphen command, used when hyphens are set on the input text, formatter
		 * symbols are not rendered and a hyphen is needed
		 */
		HYPHENABLE_TEXT_COMMAND_AND_HYPHEN_COMMAND,

		/**
		 * Text command followed by a hyphen command, used when hyphens are not set on the input text and a hyphen is
		 * needed
		 */
		TEXT_CONTENT_COMMAND_AND_HYPHEN_COMMAND,

		/**
		 * Hyphenable text command, used when hyphens are set on the input text, formatter symbols are not rendered and
		 * no hyphen is needed
		 */
		HYPHENABLE_TEXT_COMMAND,

		/**
		 * Text command, used when hyphens are not set on the input text and no hyphen is needed
		 */
		TEXT_CONTENT_COMMAND;
	}
}
