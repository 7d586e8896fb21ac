/*
 * Adapts a JThreeStateCheckBox to IThreeStateCheckBox, either wrapping a supplied component or
 * creating a borderless, transparent one, and turns its "stateChanged" property changes into
 * clickPerformed calls; getState and setState forward to the component.
 */
package de.dorrevia.mtext.editor.device.swing;

import de.dorrevia.mtext.editor.device.CheckBoxState;
import de.dorrevia.mtext.editor.device.IComposite;
import de.dorrevia.mtext.editor.device.IThreeStateCheckBox;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

public class SwingThreeStateCheckBox extends SwingAbstractToggleButton
	implements IThreeStateCheckBox
{
	public SwingThreeStateCheckBox(IComposite parent)
	{
		this(null, parent);
	}
	
	public SwingThreeStateCheckBox(Object createForComponent, IComposite parent)
	{
		super(createForComponent, parent);
	}	
	
	@Override
	void initializeControls(Object createForComponent)
	{
		// A supplied component must be a JThreeStateCheckBox, and its border and opacity are left
		// as they are.
		if (createForComponent != null)
			mButton = (JThreeStateCheckBox)createForComponent;
		else
		{
			mButton = new JThreeStateCheckBox();
			mButton.setBorderPainted(false);
			mButton.setOpaque(false);
		}
		initialize(mButton);
		mButton.addPropertyChangeListener(new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent evt) 
			{
				// Only the property named "stateChanged" counts as a click; every other property
				// change is ignored.
				if ("stateChanged".equals(evt.getPropertyName()))
					clickPerformed();
			}
		});
	}
	
	/**
	 * Get the selection State
	 * @return CheckBoxState
	 */
	public CheckBoxState getState()
	{
		return ((JThreeStateCheckBox)mButton).getState();
	}
	
	/**
	 * Set the selection State
	 * 
	 * @param state the new state
	 */
	public void setState(CheckBoxState state)
	{
		((JThreeStateCheckBox)mButton).setState(state);
	}
}
