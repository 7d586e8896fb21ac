package de.dorrevia.mtext.editor.ui.dialog;

public class ColumnsDialogInput extends ColumnsDialogResults
{
	private final int mEnabledButtons;

	/**
	 * Flag showing that all buttons are enabled.
	 */
	public static final int ALL_BUTTONS_ENABLED = 7;

	/**
	 * Constructor.
	 * 
	 * @param columnCount
	 * @param useOnWholeDocument
	 * @param enabledButtons bitwise-flags containing information which buttons in the dialog are enabled.
	 */
	public ColumnsDialogInput(int columnCount, int useOnWholeDocument, int enabledButtons)
	{
		super(columnCount, useOnWholeDocument);
		mEnabledButtons = enabledButtons;
	}

	/**
	 * @return bit flags containing information which buttons are enabled.
	 */
	public int getEnabledButtons()
	{
		return mEnabledButtons;
	}

	/**
	 * @param button one of the constants USE_FOR_WHOLE_DOCUMENT, USE_FROM_CURRENT_POSITION and USE_FOR_SELECTION.
	 * @return true, if the button is enabled, otherwise false.
	 */
	public boolean isButtonEnabled(int button)
	{
		// With a mask of several bits this returns true if any one of them is enabled.
		if ((mEnabledButtons & button) > 0)
			return true;

		return false;
	}
}
