/*
 * Wraps an EnhancedJSpinner that is either supplied or created with a lowered bevel border, and
 * forwards value queries to it. Value-change listeners receive the value's string form. For a
 * spinner created here, listeners are notified from its ChangeListener. setValue notifies them
 * directly in the remaining cases.
 */
package de.dorrevia.mtext.editor.device.swing;

import de.dorrevia.mtext.editor.device.IComposite;
import de.dorrevia.mtext.editor.device.ISpinner;
import de.dorrevia.mtext.editor.device.IValueChangedListener;

import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.JFormattedTextField;
import javax.swing.JSpinner;
import javax.swing.border.BevelBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Wrapper for the Swing JSpinner class.
 */
public class SwingSpinner extends SwingControl implements ISpinner
{
	protected EnhancedJSpinner mSpinner;
	protected ValueChangedListenerList mChangeListeners;
	/**
	 * True only when this class created the spinner and attached its ChangeListener.
	 */
	private boolean mNotifiesOnChange;

	public SwingSpinner(IComposite parent)
	{
		this(null,parent);
	}
	
	public SwingSpinner(Object createForComponent, IComposite parent)
	{
		super(createForComponent, parent);
	}

	Component getSwingComponent()
	{
		return mSpinner;
	}
	
	void initializeControls(Object createForComponent)
	{
		// A supplied component must be an EnhancedJSpinner or the cast fails. It gets no border
		// and no ChangeListener.
		if (createForComponent != null)
		{
			mSpinner = (EnhancedJSpinner) createForComponent;
		} 
		else
		{
			mSpinner = new EnhancedJSpinner();
			mSpinner.setBorder(BorderFactory.createBevelBorder(BevelBorder.LOWERED));
			mNotifiesOnChange = true;
			mSpinner.addChangeListener(new ChangeListener()
			{
				public void stateChanged(ChangeEvent e)
				{
					if(mChangeListeners!=null)
						mChangeListeners.notify(SwingSpinner.this,mSpinner.getValue().toString());
				}
			});
		}
		initialize(mSpinner);
	}

	public void addValueChangeListener(IValueChangedListener notification)
	{
		if(mChangeListeners==null)
			mChangeListeners = new ValueChangedListenerList();
		mChangeListeners.add(notification);
	}
	
	/**
	 * The list is dropped once empty, so both notification paths skip it.
	 */
	public void removeValueChangeListener(IValueChangedListener notification)
	{
		if(mChangeListeners!=null)
		{
			mChangeListeners.remove(notification);
			if(mChangeListeners.getCount()==0)
				mChangeListeners = null;
		}
	}
	
	public Object getNextValue()
	{
		return mSpinner.getNextValue();
	}
	
	public Object getPreviousValue()
	{
		return mSpinner.getPreviousValue();
	}
	
	public Object getValue()
	{
		return mSpinner.getValue();
	}
	
	/**
	 * Avoids double notification. With the ChangeListener attached, a changed value is reported by
	 * that listener. So setValue notifies itself only for an equal value, which the standard
	 * spinner models don't fire for, or when no ChangeListener exists.
	 */
	public void setValue(Object value)
	{
		Object oldValue = mSpinner.getValue();
		mSpinner.setValue(value);
		if(mChangeListeners!=null && (!mNotifiesOnChange || value.equals(oldValue)))
			mChangeListeners.notify(this,value.toString());
	}
	
	/**
	 * Focuses the editor's text field rather than the spinner so typing goes straight into it. The
	 * editor must be a JSpinner.DefaultEditor or the cast throws ClassCastException.
	 */
	public void requestFocus()
	{
		if(mSpinner!=null)
		{
			JFormattedTextField ftf = (((JSpinner.DefaultEditor)mSpinner.getEditor()).getTextField());
			if(ftf!=null)
				ftf.requestFocus();
		}
	}
}
