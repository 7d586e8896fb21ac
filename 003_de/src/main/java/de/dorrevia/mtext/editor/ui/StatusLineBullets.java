package de.dorrevia.mtext.editor.ui;

import de.dorrevia.mtext.editor.model.BulletType;

/**
 * This status line label shows the bullet level of the currently selected paragraph.
 * A level of 0 or less shows nothing.
 */
public abstract class StatusLineBullets extends StatusLineLabel
{
	/**
	 * A level of 0 or below shows an empty text.
	 */
	private int mLevel = 0;
	private BulletType mBulletType = BulletType.NONE;

	/**
	 * Create a new status line bullets field.
	 * 
	 * @param parent
	 *            the parent status line
	 */
	public StatusLineBullets(StatusLine parent)
	{
		super(parent);

		update();
	}

	/**
	 * Set the current bullet level. Setting a level of 0 will hide the bullets.
	 * 
	 * @param level
	 *            the bullet level that will be shown
	 */
	public void setLevel(int level)
	{
		if (mLevel != level)
		{
			mLevel = level;
			update();
		}
	}

	/**
	 * Set the current bullet style type.
	 * 
	 * @param type
	 *            the bullet type to be shown
	 */
	public void setBulletType(BulletType type)
	{
		// Unlike setLevel, this always updates, even for an unchanged type. The shown text depends
		// only on the level.
		this.mBulletType = type;
		update();
	}

	/**
	 * Get the current bullet type.
	 * 
	 * @return the bullet type currently shown
	 */
	public BulletType getBulletType()
	{
		return mBulletType;
	}

	protected void update()
	{
		if (mLevel > 0)
		{
			// Example: level 2 shows "2".
			setText(String.valueOf(mLevel));
		}
		else
		{
			setText("");
		}
	}

	public int getType()
	{
		return 5;
	}
}
