/*
 * Result of analyzing one text with given parameters: suggestions, scores and a mutable validity
 * flag.
 */
package de.dorrevia.mtext.tonic.editor.speech;

import java.util.List;
import java.util.Map;

public interface TextAnalysis {

	String getText();

	Map<String, Object> getParameters();

	List<Suggestion> getSuggestions();

	List<Score> getScores();

	boolean isValid();

	void setValid(boolean valid);


}
