/*
 * Base class holding one WordsLoaderContext, fixed at construction, for subclasses such as
 * WordMetricsProvider to read.
 */
package de.dorrevia.mtext.tonic.format.line.loader.words;

public class AbstractWordsLoaderContextAware {

	protected final WordsLoaderContext mContext;

	protected AbstractWordsLoaderContextAware(final WordsLoaderContext pContext) {
		mContext = pContext;
	}

	public WordsLoaderContext getContext() {
		return mContext;
	}
}
