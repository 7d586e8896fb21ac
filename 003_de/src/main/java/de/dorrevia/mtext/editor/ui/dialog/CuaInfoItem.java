/*
 * Mutable holder for one row of a CUA table: name, label, extra parameter, command and visibility,
 * filled through the full constructor or the setters; the no-argument constructor leaves every
 * field null.
 */
package de.dorrevia.mtext.editor.ui.dialog;

/**
 * Represents an item of the CUA tables (name, label, extraParam, mTextCommand, visibility).
 */
public class CuaInfoItem {
	private String mName;
	private String mLabel;
	private String mExtraParam;
	private String mMTextCommand;
	/**
	 * Boxed so it can be null when unset; isVisible returns it unchanged, so unboxing it into a
	 * boolean throws NullPointerException when null.
	 */
	private Boolean mVisible;

	public CuaInfoItem() {
	}

	public CuaInfoItem(String name, String label, String extraParam, String textCommand, Boolean visible) {
		mName = name;
		mLabel = label;
		mExtraParam = extraParam;
		mMTextCommand = textCommand;
		mVisible = visible;
	}

	public String getExtraParam() {
		return mExtraParam;
	}

	public void setExtraParam(String extraParam) {
		mExtraParam = extraParam;
	}

	public String getLabel() {
		return mLabel;
	}

	public void setLabel(String label) {
		mLabel = label;
	}

	public String getMTextCommand() {
		return mMTextCommand;
	}

	public void setMTextCommand(String textCommand) {
		mMTextCommand = textCommand;
	}

	public String getName() {
		return mName;
	}

	public void setName(String name) {
		mName = name;
	}

	public Boolean isVisible() {
		return mVisible;
	}

	public void setVisible(Boolean visible) {
		mVisible = visible;
	}
}
