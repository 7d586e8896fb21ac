/*
 * Contract for services that analyze text with parameters and mark or unmark suggestions as
 * ignored, each step able to throw TextAnalyzerException.
 */
package de.dorrevia.mtext.tonic.editor.speech;

import java.util.Map;

public interface TextAnalyzer {

	TextAnalysis analyze(String text, Map<String, Object> parameters)
			throws TextAnalyzerException;

	void ignore(Suggestion suggestion) throws TextAnalyzerException;
	
	void revertIgnore(Suggestion suggestion) throws TextAnalyzerException;

	void addListener(TextAnalysisPendingRequestListener listener);

	void removeListener(TextAnalysisPendingRequestListener listener);

	/**
	 * Receives analysis results and failures, and ignore changes and their failures, as
	 * AbstractTextAnalyzer's fire methods deliver them.
	 */
	public interface TextAnalysisPendingRequestListener {

		void textAnalysisPerformed(TextAnalysis analysis);

		void textAnalysisFailed(String text, Map<String, Object> parameters, Throwable reason);
		
		void suggestionIgnoreChanged(Suggestion suggestion);
		
		void suggestionIgnoreChangeFailed(Suggestion suggestion, Throwable reason);
	}
}
