package de.dorrevia.mtext.editor.ui;

import de.dorrevia.mtext.editor.model.Document;
import de.dorrevia.mtext.editor.model.DocumentModifiedListener;

/**
 * This status line label shows the modification state of the associated document.
 */
public abstract class StatusLineModified extends StatusLineLabel implements DocumentModifiedListener
{
	// The label that indicates that the document was modified
	private static final String MODIFIED_MARK = "*";

	/**
	 * Starts unmodified, so the initial text is empty.
	 */
	private boolean mModified = false;

	/**
	 * Create a new status line modification field.
	 * 
	 * @param parent
	 *            the parent status line
	 */
	public StatusLineModified(StatusLine parent)
	{
		super(parent);

		update();
	}

	/**
	 * Set the modification state.
	 * 
	 * @param modified
	 *            <code>true</code> if the document was modified, <code>false</code>
	 *            if the document was not modified
	 */
	public void setModified(boolean modified)
	{
		// An unchanged state skips the update and the refresh.
		if (modified != this.mModified)
		{
			this.mModified = modified;
			update();
		}
	}

	protected void update()
	{
		String text = "";
		if (mModified)
		{
			text = MODIFIED_MARK;
		}
		setText(text);
	}

	public int getType()
	{
		return 3;
	}

	public void documentModified(Document document, boolean modified)
	{
		// The document argument is ignored. Any notifying document sets this state.
		setModified(modified);
	}
}
