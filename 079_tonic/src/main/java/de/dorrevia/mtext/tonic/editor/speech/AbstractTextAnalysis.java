/*
 * Keeps the analyzed text and its parameters exactly as given, plus a validity flag that starts
 * true. Subclasses supply the suggestions and scores.
 */
package de.dorrevia.mtext.tonic.editor.speech;

import java.util.Map;

public abstract class AbstractTextAnalysis implements TextAnalysis {

	private final String mText;
	private final Map<String, Object> mParameters;
	/**
	 * Stays true until setValid(false) is called; nothing in this class clears it on its own.
	 */
	private boolean mValid = true;


	protected AbstractTextAnalysis(String text, Map<String, Object> parameters) {
		mText = text;
		mParameters = parameters;
	}


	@Override
	public String getText() {
		return mText;
	}

	@Override
	public Map<String, Object> getParameters() {
		return mParameters;
	}

	@Override
	public boolean isValid() {
		return mValid;
	}

	@Override
	public void setValid(boolean valid) {
		mValid = valid;
	}
}
