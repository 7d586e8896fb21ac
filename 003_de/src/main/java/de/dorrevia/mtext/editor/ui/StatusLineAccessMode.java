package de.dorrevia.mtext.editor.ui;

/**
 * This status line label shows the access mode of the associated document.
 */
public abstract class StatusLineAccessMode extends StatusLineLabel
{
	// The possible access modes
	public static final int MODE_READ_ONLY = 0;
	public static final int MODE_WRITABLE = 1;

	// The name used for different access modes
	private final String MODE_NAME_READ_ONLY;
	private final String MODE_NAME_WRITABLE;

	/**
	 * Starts read-only, so a new label shows the read-only name until setMode changes it.
	 */
	private int mMode = MODE_READ_ONLY;

	/**
	 * Create a new status line access mode field.
	 * 
	 * @param parent
	 *            the parent status line
	 * @param localizator
	 *            the Localizator to be used to localize names
	 */
	public StatusLineAccessMode(StatusLine parent, Localizator localizator)
	{
		super(parent);

		// Both names must be assigned before the update() below, which reads them.
		MODE_NAME_READ_ONLY = localizator.getString("MODE_READ_ONLY_LABEL");
		MODE_NAME_WRITABLE = localizator.getString("MODE_WRITABLE_LABEL");

		update();
	}

	/**
	 * Set the access mode to be displayed.
	 * 
	 * @param mode
	 *            the access mode to be displayed
	 */
	public void setMode(int mode)
	{
		// Setting the same mode again is ignored, so there is no extra text update or refresh.
		if (mMode != mode)
		{
			mMode = mode;
			update();
		}
	}

	protected void update()
	{
		switch (mMode)
		{
			case MODE_READ_ONLY:
				setText(MODE_NAME_READ_ONLY);
				break;

			case MODE_WRITABLE:
				setText(MODE_NAME_WRITABLE);
				break;

			// Any value other than the two mode constants is shown as writable.
			default:
				setText(MODE_NAME_WRITABLE);
		}
	}

	public int getType()
	{
		// Type code that differs from those of the other status line labels.
		return 6;
	}
}
