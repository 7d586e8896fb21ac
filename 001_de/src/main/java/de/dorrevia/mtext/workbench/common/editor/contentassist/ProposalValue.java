/*
 * Holds a proposal value and its description, both fixed at construction.
 */
package de.dorrevia.mtext.workbench.common.editor.contentassist;

public class ProposalValue {

	private String mDescription;
	private String mValue;

	public ProposalValue(String value, String description) {
		mDescription = description;
		mValue = value;
	}

	public String getDescription() {
		return mDescription;
	}

	public String getValue() {
		return mValue;
	}

}
