/*
 * Handles control chars inside a words span. Tab and line feed flush the pending word and append a
 * tab or new-line command, a soft hyphen records a possible break position, and a word joiner
 * marks where wrapping is blocked. Consumed chars are counted rather than added to the word, and
 * flushSpecialCharsOffset later moves the span offset by that count. The words loader and the
 * position provider are shared with the caller, so call order decides which word a hyphen or
 * joiner belongs to.
 */
package de.dorrevia.mtext.tonic.format.line.loader.words;

import de.dorrevia.mtext.tonic.format.command.line.AbstractLineContributionCommand;
import de.dorrevia.mtext.tonic.format.command.line.CommandFactory;
import de.dorrevia.mtext.tonic.format.command.line.LineCommand;
import de.dorrevia.mtext.tonic.format.command.line.SoftHyphenCommand;
import de.dorrevia.mtext.tonic.format.exception.CommandLoadException;
import de.dorrevia.mtext.tonic.format.line.loader.AbstractCommandsLoader;
import de.dorrevia.mtext.tonic.format.line.loader.LoaderDependencies;
import de.dorrevia.mtext.tonic.format.line.loader.SpanOffsetContext;
import de.dorrevia.mtext.tonic.format.line.loader.SpanWordContext;
import de.dorrevia.mtext.tonic.view.proptypes.CharIndices;

public class SpecialCharsLoader extends AbstractCommandsLoader {
	private WordPositionProvider mPositionProvider;
	private final CharIndices mHyphens = new CharIndices();
	private WordsLoader mWordsLoader;
	private int mSpecialCharsCount = 0;
	private int mWordJoinerPosition = -1;

	protected SpecialCharsLoader(WordPositionProvider pPositionProvider, WordsLoader pWordsLoader, LoaderDependencies pDependencies) {
		super(pDependencies);
		mPositionProvider = pPositionProvider;
		mWordsLoader = pWordsLoader;
	}

	/**
	 * Only tab, line feed and soft hyphen are reported; carriage return and word joiner are still
	 * consumed by load but return false here.
	 */
	public boolean isSpecialChar(char evaluatedChar) {
		switch (evaluatedChar) {
			case '\t':
			case '\n':
			case '\u00ad':
				return true;
			default:
				return false;
		}
	}

	/**
	 * Returns true when the char was consumed; false means the caller treats it as ordinary text.
	 */
	public boolean load(char pCurrentChar) throws CommandLoadException {
		switch (pCurrentChar) {
			case '\t': {
				// The word is flushed first so the tab command comes after the word's commands.
				mWordsLoader.flushAvailableWord(false, true);
				add(CommandFactory.createMutableTabCommand(mWordsLoader.getSpanContext(), mWordsLoader.getSpanItemId()));
				mSpecialCharsCount++;
				return true;
			}
			case '\r':
				// Carriage return is handled like a line feed:
			case '\n': {
				// Line Feed
				mWordsLoader.flushAvailableWord(true, true);
				// Marks the word context of the last added command as ending in a forced break,
				// before the new-line command is appended.
				setForcedLineBreak();
				add(CommandFactory.createNewLineCommand(mWordsLoader.getSpanContext(), mWordsLoader.getSpanItemId()));
				mSpecialCharsCount++;
				return true;
			}
			case '\u00ad': {
				// A soft hyphen with no pending word gets its own command, visible only when
				// formatter symbols are rendered. Otherwise only its offset is recorded.
				if (!mWordsLoader.hasContent()) {
					registerHyphenCommand();
				}
				// The offset is the last span offset plus the current word length, e.g. 10 and 3
				// give 13.
				mHyphens.add(mPositionProvider.getCurrentSpanOffset(), true);
				mSpecialCharsCount++;
				return true;
			}
			case '\u2060': {
				mSpecialCharsCount++;
				// Only the first joiner since the last clearHyphens counts; later ones keep the
				// earlier position.
				if (mWordJoinerPosition < 0) {
					// Prevent word wrap on the following appended word:
					mWordJoinerPosition = mPositionProvider.getWordLength();
				}
				return true;
			}
		}
		return false;
	}

	private void registerHyphenCommand() {
		final SpanOffsetContext spanContext = mWordsLoader.getSpanContext();
		final boolean isRenderFormatterSymbols = getLineContext().getFormatterConfiguration().isRenderFormatterSymbols();
		final SoftHyphenCommand softHyphenCommand = CommandFactory.createSoftHyphenCommand(spanContext.getSpanOffset(), spanContext, mWordsLoader.getSpanItemId(), isRenderFormatterSymbols);
		softHyphenCommand.setVisible(isRenderFormatterSymbols);
		add(softHyphenCommand);
	}

	void flushSpecialCharsOffset() {
		// Each consumed special char takes one offset position, e.g. two tabs and a hyphen advance
		// the span offset by 3.
		if (mSpecialCharsCount != 0) {
			mPositionProvider.incrementSpanOffset(mSpecialCharsCount);
		}
		mSpecialCharsCount = 0;
		// The joiner position survives this call; only clearHyphens resets it.
		mHyphens.clear();
	}

	/**
	 * Returns true if some soft hyphens are in the available text that have
	 * not been added to the line.
	 * 
	 * @return True if some soft hyphens are in the available text that have not been added to the line.
	 */
	boolean hasAvailableHyphens() {
		return !mHyphens.isEmpty();
	}

	CharIndices getHyphens() {
		return mHyphens;
	}

	void clearHyphens() {
		mHyphens.clear();
		mWordJoinerPosition = -1;
	}

	int getWordJoinerPosition() {
		return mWordJoinerPosition;
	}

	private void setForcedLineBreak() {
		int cmdCount = size();
		if (cmdCount > 0) {
			// Only the last command is touched, and only when it contributes to the line and has a
			// word context; otherwise no break is recorded.
			LineCommand lastCommand = get(cmdCount - 1);
			if (lastCommand instanceof AbstractLineContributionCommand) {
				SpanOffsetContext context = ((AbstractLineContributionCommand) lastCommand).getSpanContext();
				if (context instanceof SpanWordContext) {
					((SpanWordContext) context).setForcedLineBreak(true);
				}
			}
		}
	}
}
