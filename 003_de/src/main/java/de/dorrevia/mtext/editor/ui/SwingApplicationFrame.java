package de.dorrevia.mtext.editor.ui;

import java.awt.Frame;

import javax.swing.ImageIcon;

/**
 * This class is used to get a Frame object that can be used for any Swing operations.
 * Swing dialogs and other operations need an owner frame by default. Not all
 * operations in Swing occur in a Swing component that can be used as owner.
 * For such cases this SwingApplicationFrame provides
 * a frame that is independent and not bound to a certain visible component.
 */
class SwingApplicationFrame
{
	// Reference counter and instance of the frame
	private static Frame mApplicationFrame = null;
	/**
	 * Counts getOwnerFrame calls not yet matched by release(). The frame lives while this is above
	 * zero.
	 */
	private static int mUsageCount = 0;

	private SwingApplicationFrame()
	{
	}

	/**
	 * Get the shared owner frame to be used in operations that need an owner frame.
	 *
	 * @param icon the new icon to be used for the frame
	 * @return a Frame that can be used as owner frame in a certain operation
	 */
	static synchronized Frame getOwnerFrame(ImageIcon icon)
	{
		if (mApplicationFrame == null)
		{
			mApplicationFrame = new Frame()
			{
				private static final long serialVersionUID = -8899574730263538201L;

				// The empty show() keeps this owner frame from ever becoming visible.
				public void show()
				{
				}

				public void dispose()
				{
					// Exceptions during disposal are swallowed, so release() still clears the
					// shared reference.
					try
					{
						getToolkit().getSystemEventQueue();
						super.dispose();
					}
					catch (Exception e)
					{
					}
				}

			};
		}
		if (icon != null)
		{
			// Each caller that passes an icon replaces the icon of the shared frame.
			mApplicationFrame.setIconImage(icon.getImage());
		}
		mUsageCount++;
		return mApplicationFrame;
	}

	/**
	 * Notify the frame class that the frame is not used anymore.
	 *
	 */
	static synchronized void release()
	{
		mUsageCount--;
		// Only the last release disposes the frame. The next getOwnerFrame call then builds a new
		// one.
		if (mUsageCount == 0)
		{
			mApplicationFrame.dispose();
			mApplicationFrame = null;
		}
	}
}
