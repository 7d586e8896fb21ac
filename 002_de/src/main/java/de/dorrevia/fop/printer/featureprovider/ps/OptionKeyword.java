package de.dorrevia.fop.printer.featureprovider.ps;

/**
 * One option of a printer feature in a PPD: its option keyword, the translation string shown to
 * the user (after "/", may be empty) and the PostScript code that selects it.
 */
public class OptionKeyword {

	private final String mData;

	private final String mTranslation;

	private final String mInvocation;

	public OptionKeyword(String data, String translation, String invocation) {
		mData = data;
		mTranslation = translation;
		mInvocation = invocation;
	}

	public String getData() {
		return mData;
	}

	public String getTranslation() {
		return mTranslation;
	}

	public String getInvocation() {
		return mInvocation;
	}
}
