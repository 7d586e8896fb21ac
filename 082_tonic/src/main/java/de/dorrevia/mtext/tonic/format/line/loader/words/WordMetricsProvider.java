/*
 * Feeds each char's font width into the current horizontal spacing of the shared context, and can
 * replace that spacing with a fresh one.
 */
package de.dorrevia.mtext.tonic.format.line.loader.words;

import de.dorrevia.mtext.tonic.format.command.line.CommandFactory;

public class WordMetricsProvider extends AbstractWordsLoaderContextAware {
	protected WordMetricsProvider(WordsLoaderContext pContext) {
		super(pContext);
	}

	/**
	 * @param pChar
	 *        the inserted char
	 */
	void processCharMetrics(char pChar) {
		WordsLoaderContext context = getContext();
		final int charWidth = context.getFontMetrics().getCharWidth(pChar);
		// A space is only counted and its width is not added; every other char adds its width to
		// the block width.
		if (pChar == ' ') {
			context.getHorizontalSpacing().incrementSpacesCount();
		} else {
			context.getHorizontalSpacing().addBlockWidth(charWidth);
		}
	}

	/**
	 * Builds new spacing from the current font metrics, dropping the counts and widths gathered so
	 * far.
	 */
	void reinitiateSpacingOperators() {
		WordsLoaderContext context = getContext();
		context.setHorizontalSpacing(CommandFactory.createSpacingOperators(context.getFontMetrics()));
	}
}
