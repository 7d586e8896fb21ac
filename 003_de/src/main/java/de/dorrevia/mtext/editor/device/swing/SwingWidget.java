package de.dorrevia.mtext.editor.device.swing;

import de.dorrevia.mtext.editor.device.IComposite;
import de.dorrevia.mtext.editor.device.IWidget;

import java.awt.Component;

/**
 * Adapter that binds an IWidget to a Swing component. initialize must be called before
 * getComponent returns anything other than null.
 */
public class SwingWidget implements IWidget 
{
	/**	The parent IComposite */
	IComposite mParent;
	
	/** true if the control has been disposed */
	boolean mDisposed; 
	
	/** The swing Component (Handle of this adapter) */
	Component mSwingComponent;
	
	/**
	 * Create a new SwingWidget
	 * @param parent
	 */
	SwingWidget(IComposite parent)
	{
		mParent = parent;
		mDisposed = false;
	}
	
	void initialize(Component swingComponent)
	{
		mSwingComponent = swingComponent;
	}
	
	public IComposite getParent() 
	{
		return mParent;
	}

	/**
	 * Only sets the flag. The Swing component and the parent stay referenced.
	 */
	public void dispose() 
	{
		mDisposed = true;
	}

	public boolean isDisposed() {
		return mDisposed;
	}
	
	
	
	/**
	 * Get the simple Name of the implement Class
	 * @return String
	 */
	String getName()
	{
		// Takes the text after the last dot, so "a.b.SwingWidget" gives "SwingWidget". A name
		// without a package is returned unchanged.
		String className = getClass().getName();
		int index = className.lastIndexOf('.');
		if (index == -1) 
			return className;
		return className.substring(index + 1, className.length()); 
	}
	
	/**
	 * Get the name of the Control
	 * @return String
	 */
	String getNameText()
	{
		return "";
	}
	
	/** (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	public String toString () 
	{
		// After dispose, a SwingWidget prints as "SwingWidget {*Disposed*}".
		String string = "*Disposed*";
		if (!isDisposed ()) {
			string = getNameText();
		}
		return getName() + " {" + string + "}";
	}
	
	/**
	 * Get the Swing Component directly.
	 * @return Component
	 */
	public Component getComponent()
	{
		return mSwingComponent;
	}
}
