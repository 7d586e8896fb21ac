/*
 * Creates or wraps a JRadioButton and adds it to a ButtonGroup shared by all radio buttons with
 * the same parent control, so selecting one deselects its siblings. The groups sit in a static
 * WeakHashMap keyed by that parent, and each group is held only through a WeakReference. A new
 * group is made when none is stored or the stored one has been collected.
 */
package de.dorrevia.mtext.editor.device.swing;

import de.dorrevia.mtext.editor.device.IComposite;
import de.dorrevia.mtext.editor.device.IRadioButton;

import java.lang.ref.WeakReference;
import java.util.WeakHashMap;

import javax.swing.ButtonGroup;
import javax.swing.JRadioButton;

public class SwingRadioButton extends SwingAbstractToggleButton implements IRadioButton
{
	private static WeakHashMap mGroups = new WeakHashMap();
	
	private ButtonGroup getButtonGroup()
	{
		// The key is the parent control field inherited from the superclass.
		WeakReference ref = (WeakReference)mGroups.get(mParentControl);
		ButtonGroup result = ref==null ? null : (ButtonGroup)ref.get();
		if(result==null)
		{
			result = new ButtonGroup();
			mGroups.put(mParentControl,new WeakReference(result));
		}
		return result;
	}
	
	public SwingRadioButton(IComposite parent)
	{
		this(null,parent);
	}
	
	public SwingRadioButton(Object createForComponent,IComposite parent)
	{
		super(createForComponent,parent);
	}
	
	/**
	 * A supplied component must be a JRadioButton or the cast fails. Either way the button joins
	 * its parent's group after initialize.
	 */
	void initializeControls(Object createForComponent)
	{
		if(createForComponent!=null)
			mButton = (JRadioButton)createForComponent; 
		else
			mButton = new JRadioButton();
		initialize(mButton);
		getButtonGroup().add(mButton);
	}
}
