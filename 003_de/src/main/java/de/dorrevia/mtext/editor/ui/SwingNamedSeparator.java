package de.dorrevia.mtext.editor.ui;

import javax.swing.JPopupMenu;

/**
 * Popup separator carrying its own name, separate from Component.getName.
 */
public class SwingNamedSeparator extends JPopupMenu.Separator
	{
	protected final String mName;
	
	public SwingNamedSeparator(String name)
		{
		mName=name;
		}
	
	/**
	 * Returns the separator name
	 * 
	 * @return the separator name
	 */
	public String getSeparatorName()
		{
		return mName;
		}
	}
