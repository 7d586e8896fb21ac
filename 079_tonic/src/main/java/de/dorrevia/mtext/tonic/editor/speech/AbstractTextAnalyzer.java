/*
 * Holds the listeners for a text analyzer and gives subclasses one fire method per callback. Each
 * fire method calls every registered listener in the order it was added, on the caller's thread.
 */
package de.dorrevia.mtext.tonic.editor.speech;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public abstract class AbstractTextAnalyzer implements TextAnalyzer {

	/**
	 * Duplicates are kept. A listener added twice is called twice per event, and one
	 * removeListener call drops only one of the entries.
	 */
	private final List<TextAnalysisPendingRequestListener> mListeners = new ArrayList<>();


	@Override
	public void addListener(TextAnalysisPendingRequestListener listener) {
		mListeners.add(listener);
	}

	@Override
	public void removeListener(TextAnalysisPendingRequestListener listener) {
		mListeners.remove(listener);
	}

	protected void fireTextAnalysisPerformed(TextAnalysis analysis) {
		mListeners.forEach(listener -> listener.textAnalysisPerformed(analysis));
	}

	/**
	 * Passes the text and parameters of the request that failed, because on failure there is no
	 * TextAnalysis to hand over.
	 */
	protected void fireTextAnalysisFailed(String text, Map<String, Object> parameters, Throwable reason) {
		mListeners.forEach(listener -> listener.textAnalysisFailed(text, parameters, reason));
	}

	protected void fireSuggestionIgnoreChanged(Suggestion suggestion) {
		mListeners.forEach(listener -> listener.suggestionIgnoreChanged(suggestion));
	}

	protected void fireSuggestionIgnoreChangeFailed(Suggestion suggestion, Throwable reason) {
		mListeners.forEach(listener -> listener.suggestionIgnoreChangeFailed(suggestion, reason));
	}
}
