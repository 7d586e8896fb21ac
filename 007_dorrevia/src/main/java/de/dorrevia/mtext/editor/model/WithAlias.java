/*
 * Pairs a provider variable name with an alias and renders them as "provider AS alias", or as an
 * empty string when either is null.
 */
package de.dorrevia.mtext.editor.model;

public class WithAlias {

	VariableName mProvider;
	VariableName mAlias;
	
	
	public WithAlias(VariableName provider, VariableName alias) {
		mProvider = provider;
		mAlias    = alias;
	}
	
	
	public String toString() {
		if (mProvider == null  ||  mAlias == null) return "";
		return mProvider.toOriginalMTextString() + " AS " + mAlias.toOriginalMTextString();
	}

	public String toOriginalString() {
		if (mProvider == null  ||  mAlias == null) return "";
		return mProvider.toOriginalMTextString() + " AS " + mAlias.toOriginalMTextString();
	}

	public VariableName getAlias() {
		return mAlias;
	}


	public VariableName getProvider() {
		return mProvider;
	}

	
	/**
	 * The copy shares the same provider and alias objects with this one.
	 */
	public WithAlias clone() {
		return new WithAlias(mProvider, mAlias);
	}
}
