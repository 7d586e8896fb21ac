package de.dorrevia.mtext.editor.ui;

/**
 * Internal store for properties of editor/menu actions.
 */
public class EditorActionProperties {
	private final boolean mVisible;
	private final String mLabel;
	private final String mDescription;
	/**
	 * Character rather than char, so null can mean there is no mnemonic.
	 */
	private final Character mMnemonic;
	private final ExecuteProcedureActionData mActionData;
	
	/**
	 * Constructor
	 * @param visible		action visible in menus?
	 * @param label			label text
	 * @param description	description text
	 * @param mnemonic		mnemonic keystroke
	 * @param actionData	additional description of action/procedure to be executed (may be null)
	 */
	EditorActionProperties(boolean visible, String label, String description, Character mnemonic, ExecuteProcedureActionData actionData) {
		// All fields are final, so the properties never change after construction.
		mVisible = visible;
		mLabel = label;
		mDescription = description;
		mMnemonic = mnemonic;
		mActionData = actionData;
	}
	
	/**
	 * Get label text.
	 * @return label text
	 */
	String getLabel() {
		return mLabel;
	}
	
	/**
	 * Is action visible or should it not be available in any menu?
	 * @return true if visible
	 */
	boolean isVisible() {
		return mVisible;
	}
	
	/**
	 * Get description text.
	 * @return description text
	 */
	String getDescription() {
		return mDescription;
	}
	
	/**
	 * Get mnemonic keystroke.
	 * @return mnemonic keystroke, may be null
	 */
	Character getMnemonic() {
		return mMnemonic;
	}
	
	/**
	 * Get additional description of action/procedure to be executed
	 * @return additional description (may be null)
	 */
	public ExecuteProcedureActionData getActionData() {
		return mActionData;
	}
}
