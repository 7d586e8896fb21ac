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
 * Collects the commands for a hyphenated or force-split word into a current-line list and a
 * next-line list.
 */
public abstract class HyphenationHandler {

	/**
	 * Specifies how to process hyphenable items of compositions.
	 *
	 * <ul>
	 *     <li>HYPHENABLE_COMPOUND_COMMAND: Triggered by hyphenation formatter symbol pairs ("~")
	 *     in case of specified hyphens. Renders the text content of the compound command
	 *     segmented into syllables by creating and using a {@link CompositionContainer}.</li>
	 *     <li>HYPHENABLE_TEXT_COMMAND_AND_HYPHEN_COMMAND: Specified hyphens and no formatter
	 *     symbols. Renders the text content using a {@link TextCommand}.
	 *     Renders the hyphen at the end of the current line.</li>
	 *     <li>TEXT_CONTENT_COMMAND_AND_HYPHEN_COMMAND: No specified hyphens and no formatter
	 *     symbols. Renders the text content using a {@link TextCommand}.
	 *     Renders the hyphen at the end of the current line.</li>
	 *     <li>HYPHENABLE_TEXT_COMMAND: Specified hyphens and no formatter symbols.
	 *     Renders text content using a {@link TextCommand}.</li>
	 *     <li>TEXT_CONTENT_COMMAND: No {@see HyphenationFeature} available. 
	 *     Renders the text content of the command using a {@link TextCommand}.</li>
	 * </ul>
	 */
	private enum HyphenationOutputType {
		HYPHENABLE_COMPOUND_COMMAND,
		HYPHENABLE_TEXT_COMMAND_AND_HYPHEN_COMMAND,
		TEXT_CONTENT_COMMAND_AND_HYPHEN_COMMAND,
		HYPHENABLE_TEXT_COMMAND,
		TEXT_CONTENT_COMMAND
	}

	protected final boolean mIsRenderFormatterSymbols;

	protected final Hyphenator mHyphenator;

	protected final CommandAllocationContext mAllocationContext;

	protected CommandList<AbstractLineContributionCommand> mCurrentLineCommands;

	protected CommandList<AbstractLineContributionCommand> mNextLineCommands;

	/**
	 * Word-relative index of a word's first char.
	 */
	protected static final int WORD_INITIAL_INDEX = 0;

	private final CharIndices mHyphens;

	public HyphenationHandler(SpanOffsetContext spanContext, CommandAllocationContext allocationContext,
							  CharIndices hyphens) {
		mAllocationContext = allocationContext;
		mHyphenator = allocationContext.getHyphenator();
		mIsRenderFormatterSymbols = allocationContext.isRenderFormatterSymbols();
		// May be null; see hasHyphens.
		mHyphens = hyphens;
	}

	public abstract boolean processHyphenation(int availableSpace);

	/**
	 * Appends current text item to the container for hyphenation if hyphenation
	 * is enabled for its span.
	 */
	protected boolean evaluateInputCommand(InputContainer input) {
		// The finally block pops the pushed path even when hyphenation is disabled and the method
		// returns early.
		ContextRegistry.getInstance().push(PartInstancePath.class,
				new PartInstancePath(input.getSpanContext().getCurrentInstance()));
		try {
			// When this returns false, the text is not appended and the break index and available
			// space stay unchanged.
			if (!isHyphenationEnabledForContent(input.getSpan())) {
				return false;
			}
			updateMaxHyphenationIndex(input);
			input.appendCurrentText();
		} finally {
			ContextRegistry.getInstance().pop(PartInstancePath.class);
		}
		return true;
	}

	/**
	 * Checks if hyphenation of the word is allowed and if allowed
	 * performs hyphenation of the word by using a substring of the given word from the
	 * start till the position where the word doesn't exceed the allowed
	 * line width.
	 *
	 * @return true if hyphenation is performed and false otherwise
	 */
	protected boolean processHyphenationInput(InputContainer input) {
		boolean isHyphenationUsed = false;
		// Nothing is hyphenated until some text has been collected.
		if (input.isHyphenationAllowed()) {
			Language language = ViewPropertiesHandler.getSpanProperty(input.getSpan(),
					HyphenationSpellcheckingProperties.LANGUAGE);
			HyphenationResult hyphenationResult = useHyphenator(input.getText(), input.getMaxBreakIndex(),
					input.getAvailableSpace(), language, input.getFontMetrics());
			isHyphenationUsed = processHyphenationResult(hyphenationResult, input);
		}
		return isHyphenationUsed;
	}

	/**
	 * Splits too long word into several parts. All parts but
	 * the last one fit into the current line. The last part is moved
	 * into the next line.
	 *
	 * @param availableSpace maximum width allowed for the current line
	 */
	public void splitRoughlyLongWord(int availableSpace) {
		InputContainer input = new InputContainer(availableSpace);
		input.setCurrentTextItem(getTextForHyphenation());
		input.setSpanContext(getGeneralSpanContext()); // TODO Should the hyphenation context be used here?
		// Starts from the full available space of this fresh container.
		updateMaxHyphenationIndex(input);
		initInvisibleChars(input);

		splitRoughlyLongWord(input.getCurrentTextItem().toString(), input.getMaxBreakIndex(), input);
	}

	protected abstract void initInvisibleChars(InputContainer input);

	/**
	 * Gets commands for current line by processing
	 * text composition items.
	 *
	 * @return the commands for the current line
	 */
	public CommandList<AbstractLineContributionCommand> getCurrentLineCommands() {
		return mCurrentLineCommands;
	}

	/**
	 * Gets commands for next line by processing
	 * text composition items.
	 *
	 * @return the commands for the next line
	 */
	public CommandList<AbstractLineContributionCommand> getNextLineCommands() {
		return mNextLineCommands;
	}

	protected abstract CharSequence getTextForHyphenation();

	protected abstract SpanOffsetContext getGeneralSpanContext();

	protected boolean isHyphenationEnabledForContent(Span span) {
		SpanStyle style = span.getStyle();
		// Both hyphenation and wrapping must hold; true is passed as the fallback value for each.
		return Utils.booleanValue(style.getHyphenation(), true) &&
				Utils.booleanValue(SpanWrap.isWrapped(span.getStyle().getWrap()), true);
	}

	protected boolean processHyphenationResult(HyphenationResult hyphenationResult, InputContainer input) {
		if (hyphenationResult.isValidHyphenation()) {
			SpanOffsetContext spanContext = input.getSpanContext();
			int spanOffset = spanContext.getSpanOffset();
			String preBreakText = hyphenationResult.getPreBreak();

			addCurrentLineCommand(preBreakText, WORD_INITIAL_INDEX, spanOffset,
					hyphenationResult.isHyphenNeeded(), spanContext,
					input.getWordJoinerPosition(),
					filterAndAdjustInvisibleChars(input.getInvisibleChars(), preBreakText.length() - 1, true));

			//check if next length + hyphen length are fine, then pre-length +1
			CharIndices hyphensUntilNextLineContent = loadWordHyphensInRange(WORD_INITIAL_INDEX, preBreakText.length() + 1);
			//post after hyphen including +1, for checking next length
			int nextLineIndex = preBreakText.length() + hyphensUntilNextLineContent.size();
			int nextLineCmdOffset = spanOffset + nextLineIndex;

			addNextLineCommand(hyphenationResult.getPostBreak(), nextLineIndex,
					nextLineCmdOffset, hyphensUntilNextLineContent.size(), spanContext,
					input.getWordJoinerPosition(),
					filterAndAdjustInvisibleChars(input.getInvisibleChars(), preBreakText.length() - 1, false));
		}
		return hyphenationResult.isValidHyphenation();
	}

	/**
	 * Moves the invisible chars before or after the break into a new list.
	 *
	 * @param breakIndex as inclusive
	 */
	private CharIndices filterAndAdjustInvisibleChars(CharIndices invisibleChars, int breakIndex, boolean preBreak) {
		CharIndices result = new CharIndices();

		// Entries at or before breakIndex go to the pre-break list, and later ones go to the
		// post-break list with breakIndex passed to moveTo. Callers build the pre-break list first
		// from the same source list.
		for (int i = 0; i < invisibleChars.size(); i++) {
			int invisibleChar = invisibleChars.get(i);
			if (preBreak) {
				if (invisibleChar <= breakIndex) {
					invisibleChars.moveTo(i, result);
					i--;
				}
			} else {
				if (invisibleChar > breakIndex) {
					invisibleChars.moveTo(i, result, breakIndex);
					i--;
				}
			}
		}

		return result;
	}

	/**
	 * Adds word part corresponding to the current line into the line.
	 *
	 * @param text                      the word part corresponding to the current line
	 * @param initialIndex              position of the word part beginning in the word
	 * @param wordStartFromFormatting   offset of the created command
	 * @param isHyphenationResult       if true, then hyphenation is used and hyphen character is inserted
	 *                                  at the end of current text
	 */
	protected void addCurrentLineCommand(String text, int initialIndex, int wordStartFromFormatting,
										 boolean isHyphenationResult, SpanOffsetContext spanContext,
										 int wordJoinerPosition, CharIndices invisibleChars) {
		CharIndices hyphens = loadWordHyphensInRange(initialIndex, text.length());
		HyphenationOutputType outputType = chooseHyphenationOutputType(hyphens, isHyphenationResult);

		wordJoinerPosition = computeWordJoinerPosition(text, initialIndex, wordJoinerPosition, hyphens);

		addCurrentLineCommand(createCommandFrom(text, wordStartFromFormatting, wordJoinerPosition, hyphens,
				outputType, spanContext, invisibleChars));
	}

	private int computeWordJoinerPosition(String text, int initialIndex, int wordJoinerPosition, CharIndices hyphens) {
		// The valid range runs from the part's start to its end plus its hyphen count, both ends
		// inclusive. For example, start 4, length 3 and one hyphen accept 4..8, so 6 becomes 2 and
		// 9 becomes -1. Since only start indices of 0 or more are passed here, an input of -1
		// stays -1.
		if (wordJoinerPosition < initialIndex || wordJoinerPosition > initialIndex + text.length() + hyphens.size()) {
			wordJoinerPosition = -1;
		} else {
			wordJoinerPosition -= initialIndex;
		}
		return wordJoinerPosition;
	}

	/**
	 * Adds word part corresponding to the next line into the line.
	 *
	 * @param text                       the word part corresponding to the next line
	 * @param initialIndex               position of the word part beginning in the word
	 * @param wordStartFromFormatting    offset of the created command
	 * @param currentLineHyphensSize     size of hyphens list that is put to the current line
	 */
	protected void addNextLineCommand(String text, int initialIndex, int wordStartFromFormatting, int
			currentLineHyphensSize, SpanOffsetContext spanContext, int wordJoinerPosition, CharIndices invisibleChars) {
		// The command offset minus the span offset minus the hyphens counted before the break
		// gives the word index of the post-break text. For example, span offset 10, pre-break
		// length 3 and one hyphen give an offset of 14, so 14 - 10 - 1 = 3.
		int nextLineHyphensInitialIndex = wordStartFromFormatting - spanContext.getSpanOffset() - currentLineHyphensSize;
		CharIndices hyphens = loadWordHyphensInRange(nextLineHyphensInitialIndex, text.length());

		// Next-line text never gets a trailing hyphen command.
		HyphenationOutputType outputType = chooseHyphenationOutputType(hyphens, false);
		wordJoinerPosition = computeWordJoinerPosition(text, initialIndex, wordJoinerPosition, hyphens);
		addNextLineCommand(createCommandFrom(text, wordStartFromFormatting, wordJoinerPosition, hyphens,
				outputType, spanContext, invisibleChars));
	}

	protected void updateMaxHyphenationIndex(InputContainer input) {
		int widthSum = 0;
		int maxHyphenationIndex = 0;
		CharSequence text = input.getCurrentTextItem();
		FontMetricsContainer metrics = input.getFontMetrics();
		for (; maxHyphenationIndex < text.length(); maxHyphenationIndex++) {
			int charWidth = metrics.getCharWidth(text.charAt(maxHyphenationIndex));
			// The comparison is >=, so a char that would exactly fill the remaining space counts
			// as not fitting. For example, 10 points and chars of width 3 admit three chars (9
			// points), leaving 1. The first char that does not fit stops the following composition
			// items too.
			if (widthSum + charWidth >= input.getAvailableSpace()) {
				input.setSkipNextCompositionItems();
				break;
			}
			widthSum += charWidth;
		}
		// The break index accumulates across text items, while the space left shrinks by the width
		// used.
		input.addToMaxBreakIndex(maxHyphenationIndex);
		input.decrementAvailableSpace(widthSum);
	}

	/**
	 * Divides word into two parts using a hyphenator with word-specific hyphenation rules.
	 *
	 * @param wordForHyphenation  word, which should be divided into hyphenation parts
	 * @param maxBreakIndex       as much characters as max width of the line allows
	 * @param availableSpace      width to the end of the line for the given word
	 * @param fontMetrics         width metrics
	 *
	 * @return word, divided by hyphenator
	 */
	private HyphenationResult useHyphenator(String wordForHyphenation, int maxBreakIndex,
											int availableSpace, Language language, FontMetricsContainer fontMetrics) {
		HyphenationResult result = HyphenationResult.NO_HYPHENATION;
		if (mHyphenator.isHyphenable(language, wordForHyphenation, maxBreakIndex, mHyphens)) {
			int newMaxBreakIndex = decrementBreakIndexByCharsAmountCorrespondingToHyphenWidth(
					wordForHyphenation, maxBreakIndex, availableSpace, fontMetrics);
			// An unchanged index was already confirmed hyphenable above, so only a shifted index
			// is checked again.
			if (newMaxBreakIndex == maxBreakIndex
					|| mHyphenator.isHyphenable(language, wordForHyphenation, newMaxBreakIndex, mHyphens)) {
				result = mHyphenator.hyphenate(language, wordForHyphenation, newMaxBreakIndex, mHyphens);
			}
		}

		return result;
	}

	/**
	 * Emulates hyphen insertion to the correct moment of the hyphenation
	 * by decrementing the break index by so many symbols of the hyphenation
	 * part for which there are still available point of its width.
	 *
	 * @param wordForHyphenation  word, which should be divided into hyphenation parts
	 * @param initialBreakIndex   break index before the hyphen width is taken into account
	 * @param availableSpace      width to the end of the line for the given word
	 * @param fontMetrics         width metrics
	 *
	 * @return maximum break index
	 */
	private int decrementBreakIndexByCharsAmountCorrespondingToHyphenWidth(String wordForHyphenation,
																		   int initialBreakIndex, int availableSpace,
																		   FontMetricsContainer fontMetrics) {
		// Starts from the width left after the chars up to the break and steps back one char at a
		// time until that width can hold a soft hyphen, or index 0 is reached. For example, hyphen
		// width 4, 1 point left and chars of width 2: two steps give 1 + 2 + 2 = 5, so the index
		// drops by 2. If the space left already fits the hyphen, the index is unchanged.
		int hyphenWidth = fontMetrics.getCharWidth('\u00ad');
		int charsWidthCorrespondingToHyphenChar = availableSpace;
		int decrementedBreakIndex = initialBreakIndex;
		while (decrementedBreakIndex > 0 && charsWidthCorrespondingToHyphenChar < hyphenWidth) {
			char ch = wordForHyphenation.charAt(--decrementedBreakIndex);
			charsWidthCorrespondingToHyphenChar += fontMetrics.getCharWidth(ch);
		}
		return decrementedBreakIndex;
	}

	/**
	 * Splits too long word into several parts. All parts but
	 * the last one fit into the current line. The last part is moved
	 * into the next line.
	 *
	 * @param maxBreakIndex maximum position of the word's part, which still
	 *                      fits into the current line
	 * @param input         input container containing information for hyphenation
	**/
	protected void splitRoughlyLongWord(String tooLongWord, int maxBreakIndex, InputContainer input) {
		String firstPart = tooLongWord.substring(WORD_INITIAL_INDEX, maxBreakIndex);
		String secondPart = tooLongWord.substring(maxBreakIndex);
		SpanOffsetContext spanContext = input.getSpanContext();
		int spanOffset = spanContext.getSpanOffset();

		// If nothing fits on the current line, neither the current-line command nor the next-line
		// command is added.
		if (firstPart.isEmpty()) {
			return;
		}

		addCurrentLineCommand(firstPart, WORD_INITIAL_INDEX, spanOffset, false,
				spanContext, input.getWordJoinerPosition(),
				filterAndAdjustInvisibleChars(input.getInvisibleChars(), firstPart.length() - 1, true));
		int hyphensSizeUntilNextLineContent = loadWordHyphensInRange(WORD_INITIAL_INDEX, maxBreakIndex).size();
		// The next-line offset skips the hyphens inside the first part, the same way the
		// hyphenation path does.
		int nextLineCommandOffset = spanOffset + maxBreakIndex + hyphensSizeUntilNextLineContent;
		addNextLineCommand(secondPart, firstPart.length() + hyphensSizeUntilNextLineContent,
				nextLineCommandOffset, hyphensSizeUntilNextLineContent, spanContext, input.getWordJoinerPosition(),
				filterAndAdjustInvisibleChars(input.getInvisibleChars(), firstPart.length() - 1, false));
	}

	private HyphenationOutputType chooseHyphenationOutputType(CharIndices hyphens,
															  boolean isHyphenationResultInCurrentLine) {
		// When formatter symbols are rendered and hyphens exist, the compound type is chosen even
		// for a hyphenation result, so no separate hyphen command is added.
		if (mIsRenderFormatterSymbols && CharIndices.isNotEmpty(hyphens)) {
			return HyphenationOutputType.HYPHENABLE_COMPOUND_COMMAND;
		} else if (CharIndices.isNotEmpty(hyphens)) {
			if (isHyphenationResultInCurrentLine) {
				return HyphenationOutputType.HYPHENABLE_TEXT_COMMAND_AND_HYPHEN_COMMAND;
			} else {
				return HyphenationOutputType.HYPHENABLE_TEXT_COMMAND;
			}
		} else if (isHyphenationResultInCurrentLine) {
			return HyphenationOutputType.TEXT_CONTENT_COMMAND_AND_HYPHEN_COMMAND;
		} else {
			return HyphenationOutputType.TEXT_CONTENT_COMMAND;
		}
	}

	/**
	 * Creates a command corresponding to the given text.
	 *
	 * @param text                      text for which the command is created
	 * @param currentWordIndex          offset of the created text command
	 * @param wordJoinerPosition        position of "~" in the word, in chars
	 * @param hyphens                   sorted list of the word's hyphenation positions
	 * @param outputType                type of created command and given parameters
	 * @param spanContext               {@link SpanOffsetContext} containing information about the
	 *                                  containing span over the attribute
	 * @return created command
	 */
	private RegistrationAware createCommandFrom(String text, int currentWordIndex, int wordJoinerPosition,
												CharIndices hyphens, HyphenationOutputType outputType,
												SpanOffsetContext spanContext, CharIndices invisibleChars) {
		RegistrationAware result;
		switch (outputType) {
			case HYPHENABLE_COMPOUND_COMMAND:
				// The compound container does not receive the word joiner position or the
				// invisible chars.
				CompositionContainer container = new CompositionContainer();
				CommandUtil.addSyllablesBasedOn(container, spanContext, text,
						hyphens, getDataElement(), getCommandSpanItemId());
				result = container;
				break;
			case HYPHENABLE_TEXT_COMMAND_AND_HYPHEN_COMMAND:
			case TEXT_CONTENT_COMMAND_AND_HYPHEN_COMMAND:
				CompositionContainer target = new CompositionContainer();
				TextCommand textCommand;
				if (CharIndices.isNotEmpty(hyphens)) {
					textCommand = CommandFactory.createHyphenableTextCommandFrom(text, currentWordIndex,
							spanContext, hyphens, getDataElement(), getCommandSpanItemId());
					target.add(textCommand);
				} else {
					textCommand = CommandFactory.createTextCommandFrom(text, currentWordIndex,
							spanContext, getDataElement(), getCommandSpanItemId());
					target.add(textCommand);
				}

				textCommand.setWordJoinerPosition(wordJoinerPosition);
				textCommand.getInvisibleChars().addAll(invisibleChars);

				// The hyphen command sits after the text plus its hyphens, counted from the span
				// offset rather than from currentWordIndex.
				int hyphenOffset = spanContext.getSpanOffset() + text.length() + hyphens.size();
				target.add(CommandFactory.createHyphenCommand(hyphenOffset, spanContext, getCommandSpanItemId()));
				result = target;
				break;
			case HYPHENABLE_TEXT_COMMAND:
				textCommand = CommandFactory.createHyphenableTextCommandFrom(text,
						currentWordIndex, spanContext, hyphens,
						getDataElement(), getCommandSpanItemId());
				textCommand.setWordJoinerPosition(wordJoinerPosition);
				textCommand.getInvisibleChars().addAll(invisibleChars);
				result = textCommand;
				break;
			case TEXT_CONTENT_COMMAND:
			default:
				textCommand = CommandFactory.createTextCommandFrom(text,
						currentWordIndex, spanContext, getDataElement(), getCommandSpanItemId());
				textCommand.setWordJoinerPosition(wordJoinerPosition);
				textCommand.getInvisibleChars().addAll(invisibleChars);
				result = textCommand;
				break;
		}
		return result;
	}

	protected abstract Data getDataElement();

	protected abstract int getCommandSpanItemId();

	/**
	 * Gets the sorted list of the indexes of hyphens,
	 * which are placed between first and last characters of the attribute's
	 * syllable.
	 *
	 * @param initialIndexOfInterest    index of the syllable's first character
	 * @param syllableLength            number of the syllable's characters including hyphens
	 *
	 * @return the list of the indexes of hyphens
	 */
	protected CharIndices loadWordHyphensInRange(int initialIndexOfInterest, int syllableLength) {
		// TODO: Hyphens being null integrate into CharIndices loading
		if (mHyphens == null) {
			// A null hyphen list and an empty one both produce no hyphens here; hasHyphens tells
			// them apart.
			return CharIndices.EMPTY;
		}
		CharIndices loadedHyphens = new CharIndices();
		for (int i = 0; i < mHyphens.size(); i++) {
			int hyphenIndex = mHyphens.get(i);
			// Both bounds are exclusive, so a hyphen at the first index or at start + length is
			// left out. Results are relative to the start. For example, hyphens {2, 5, 7} with
			// start 2 and length 5 yield {3}.
			if (initialIndexOfInterest < hyphenIndex && hyphenIndex < initialIndexOfInterest + syllableLength) {
				loadedHyphens.add(hyphenIndex - initialIndexOfInterest, true);
			}
		}
		return loadedHyphens;
	}

	protected void addCurrentLineCommand(RegistrationAware command) {
		// The lists are created on first use, so the getters return null until a command has been
		// added.
		if (mCurrentLineCommands == null) {
			mCurrentLineCommands = new CommandList<>();
		}
		command.register(mCurrentLineCommands);
	}

	protected void addNextLineCommand(RegistrationAware command) {
		if (mNextLineCommands == null) {
			mNextLineCommands = new CommandList<>();
		}
		command.register(mNextLineCommands);
	}

	protected boolean hasHyphens() {
		return mHyphens != null;
	}

	protected static class InputContainer {
		private final StringBuilder mText = new StringBuilder();
		private CharSequence mCurrentTextItem;
		private int mAvailableSpace;
		private int mMaxBreakIndex;
		private boolean mSkipNextCompositionItems;
		private int mWordJoinerPosition = -1;
		private SpanOffsetContext mSpanContext;
		private CharIndices mInvisibleChars;

		public InputContainer(int availableSpace) {
			mAvailableSpace = availableSpace;
		}

		void appendCurrentText() {
			mText.append(mCurrentTextItem);
		}

		void appendText(CharSequence text) {
			mText.append(text);
		}

		void addToMaxBreakIndex(int increment) {
			mMaxBreakIndex += increment;
		}

		public int getMaxBreakIndex() {
			// -1 means no word joiner.
			if (mWordJoinerPosition > -1 && mWordJoinerPosition < mMaxBreakIndex) {
				return mWordJoinerPosition; // an earlier word joiner limits the break index
			}
			return mMaxBreakIndex;
		}

		public String getText() {
			return mText.toString();
		}

		/**
		 * Keeps the max break index before the end of the collected text.
		 */
		void ensureMaxBreakBeforeCurrentPosition() {
			final int len = mText.length();
			// Keeps at least one collected char after the break. For example, length 5 with a max
			// of 7 becomes 4; empty text is left unchanged.
			if (mMaxBreakIndex >= len && len > 0) {
				mMaxBreakIndex = len - 1;
			}
		}

		public boolean isHyphenationAllowed() {
			return mText.length() > 0;
		}

		public int getAvailableSpace() {
			return mAvailableSpace;
		}

		public void decrementAvailableSpace(int size) {
			mAvailableSpace -= size;
		}

		public CharSequence getCurrentTextItem() {
			return mCurrentTextItem;
		}

		public void setCurrentTextItem(CharSequence currentTextItem) {
			mCurrentTextItem = currentTextItem;
		}

		public boolean isSkipNextCompositionItems() {
			return mSkipNextCompositionItems;
		}

		public void setSkipNextCompositionItems() {
			mSkipNextCompositionItems = true;
		}

		public SpanOffsetContext getSpanContext() {
			return mSpanContext;
		}

		public void setSpanContext(SpanOffsetContext spanContext) {
			mSpanContext = spanContext;
		}

		public FontMetricsContainer getFontMetrics() {
			return mSpanContext.getFontMetrics();
		}

		public Span getSpan() {
			return mSpanContext.getSpan();
		}

		public int getWordJoinerPosition() {
			return mWordJoinerPosition;
		}

		public void setWordJoinerPosition(int wordJoinerPosition) {
			mWordJoinerPosition = wordJoinerPosition;
		}

		public void setInvisibleChars(CharIndices invisibleChars) {
			// Appends to any chars already held instead of replacing them.
			getInvisibleChars().addAll(invisibleChars);
		}

		protected CharIndices getInvisibleChars() {
			if (mInvisibleChars == null) {
				mInvisibleChars = new CharIndices();
			}
			return mInvisibleChars;
		}
	}
}
