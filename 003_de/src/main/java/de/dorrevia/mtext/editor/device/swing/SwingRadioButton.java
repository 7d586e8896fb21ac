package de.dorrevia.mtext.editor.device.swing;

import de.dorrevia.mtext.editor.device.IComposite;
import de.dorrevia.mtext.editor.device.IRadioButton;

import java.util.HashMap;

import javax.swing.ButtonGroup;
import javax.swing.JRadioButton;

public class SwingRadioButton extends SwingAbstractToggleButton implements IRadioButton
{
	private static HashMap mGroups = new HashMap();
	
	/**
	 * All radio buttons with the same parent control share one ButtonGroup, created on first use,
	 * so selecting one deselects its siblings.
	 */
	private ButtonGroup getButtonGroup()
	{
		ButtonGroup result = (ButtonGroup)mGroups.get(mParentControl);
		if(result==null)
		{
			result = new ButtonGroup();
			mGroups.put(mParentControl,result);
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
	
	void initializeControls(Object createForComponent)
	{
		// A supplied component must be a JRadioButton.
		if(createForComponent!=null)
			mButton = (JRadioButton)createForComponent; 
		else
			mButton = new JRadioButton();
		initialize(mButton);
		getButtonGroup().add(mButton);
	}
}
