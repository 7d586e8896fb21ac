package de.dorrevia.mtext.tonic.swt.controls;

import de.dorrevia.mtext.tonic.dom.style.proptypes.UnitValue;
import de.dorrevia.mtext.tonic.module.AbstractAction;
import de.dorrevia.mtext.tonic.module.Action;
import de.dorrevia.mtext.tonic.module.ActionCode;
import de.dorrevia.mtext.tonic.ui.common.UIElement;
import de.dorrevia.mtext.tonic.utils.shared.Utils;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Widget;

/**
 * Binds a UnitValueSpinner to an Action. The spinner's value is written to the action's PARAMETER
 * only through update(), which runs on arrow selection, on focus leave, and on Return in a cell
 * editor.
 */
public class UnitValueActionAdapter extends AbstractWidgetActionAdapter implements AbstractWidgetActionAdapter.ActionValueUpdater
{
	/**
	 * A factory for creating Unit Spinners.
	 */
	public static class UnitValueSpinnerWidgetFactory extends AbstractWidgetFactory
	{
		public UnitValueSpinnerWidgetFactory(Composite parent)
		{
			super(parent);
		}

		@Override
		Widget createWidget(Action action, Composite parent)
		{
			// createEntryTitle returns either the parent itself or a wrapping panel. When the
			// spinner is wrapped, it is right-aligned and the wrapper is returned.
			Composite panel = createEntryTitle(action, parent, SWT.DEFAULT);
			
			UnitValueSpinner spinner = new UnitValueSpinner(panel, SWT.BORDER,
					AbstractAction.Role.UNIT_VALUE_AND_RELATIVE == action.getRole(), true, true);
			
			GridData gd = new GridData();
			if(panel != parent)
			{
				gd.horizontalAlignment = SWT.RIGHT;
			}
			// Keeps the spinner at least 60 px wide.
			gd.minimumWidth = 60;
			spinner.setLayoutData(gd);
			
			ActionCode ac = (ActionCode)action.getActionCode();
			if(ac.getDefaultUnitForUI() != null)
			{
				spinner.setDefaultUnit(ac.getDefaultUnitForUI());
			}
			
			// The outermost widget is returned. getUnitValueSpinner finds the spinner inside it
			// again.
			return panel == parent ? spinner : panel;
		}

	}

	/**
	 * The decimal separator of the current locale, expressed as a string.
	 */
	public final static String DECIMAL_SEPARATOR = String.valueOf(((DecimalFormat)NumberFormat.getInstance())
			.getDecimalFormatSymbols().getDecimalSeparator()); 
	
	
	/**
	 * Create a new adapter for associating a Unit Spinner with an action.  
	 * @param widgetFactory used to retrieve required resources; must not be null
	 * @param action the structured that is displayed by the adapter; must not be null
	 * @param resourceAccessor Defines the current accessor to access application resources. Must not be null.
	 */
	public UnitValueActionAdapter(WidgetFactory widgetFactory, Action action, Class resourceAccessor)
	{
		super(widgetFactory, action, resourceAccessor);
		initListener();
	}
	
	void initListener()
	{
		Listener listener = new UnitSpinnerEventListener(this);
		UnitValueSpinner unitValueSpinner = getUnitValueSpinner();
		// All three event types go to one listener, which dispatches on event.type.
		unitValueSpinner.addListener(SWT.Selection, listener);
		// leaving the spinner takes over the edited text content
		unitValueSpinner.addListener(SWT.FocusOut, listener);
		unitValueSpinner.addListener(SWT.Traverse, listener);
	}
	
	@Override
	protected void widgetSelected()
	{
		// do nothing!! 
		// We do not invoke the superclass method which causes invoking the selection listener as this might be executed twice with the current UnitValueSpinner implementation...
		// In addition, the selection listener does not process the unit spinners current value but the current selection which may be different!
		
		// instead, the update() method does this. It is invoked as an action only on certain events, like focus leave or pressing enter
	}
	
	@Override
	protected void initUI()
	{
		super.initUI(); // may initially call widgetSelected() if e.g. a Button ...
		if(getWidget() != null)
		{
			// anyway, the custom stuff is initialized here
			Action action = getAction();
			// Seeds limits or the default value, then the current value, from the action. This is
			// skipped when no widget exists.
			applyValues(action.getProperty(Action.VALUES));
			applyParameter(action.getProperty(Action.PARAMETER));
		}
	}
	
	/**
	 * Get the UnitSpinner linked with this adapter.
	 * @return the UnitSpinner
	 */
	UnitValueSpinner getUnitValueSpinner()
	{
		return findWidgetClass(getWidget(), UnitValueSpinner.class);
	}
	
	@Override
	<T extends Widget> Class<T> getWidgetClass()
	{
		return (Class<T>)UnitValueSpinner.class;
	}

	@Override
	public <T> void propertyChange(UIElement action, UIElement.Property<T> property, T oldValue, T newValue)
	{
		// update() sets the updating flag, so property changes it causes itself are ignored here
		// instead of being re-applied to the spinner.
		if(isUpdating())
		{
			// either nested property change (triggers by our first call below) or this is called to update ...
			// ... our value into the action model; in that case everything is already ok
			return;
		}
		super.propertyChange(action, property, oldValue, newValue); // implemented in super class
		
		if(Action.VALUES.equals(property))
		{
			List<Object> values = (List<Object>)newValue;
			applyValues(values);
		}
		else if(Action.PARAMETER.equals(property))
		{
			applyParameter(newValue);
		}
	}
	
	/**
	 * Sets or updates the current values of the handled UnitSpinner.
	 * 
	 * @param values the values. If values is null or has a size different than 1 or 3 nothing happens.
	 */
	@SuppressWarnings("unchecked")
	void applyValues(List<Object> values) 
	{
		if(values != null)
		{
			// Three values mean minimum, maximum and a third entry that is ignored here. One value
			// is the default auto value. Any other size, or null, changes nothing.
			if(values.size() ==3)
			{
				UnitValue minimum = (UnitValue)values.get(0);
				UnitValue maximum = (UnitValue)values.get(1);
				getUnitValueSpinner().setMinimum(minimum);
				getUnitValueSpinner().setMaximum(maximum);
			}
			else if(values.size() == 1)
			{
				UnitValue initial = (UnitValue)values.get(0);
				getUnitValueSpinner().setDefaultAutoValue(initial);
			}
		}
	}

	/**
	 * Called on selection, on focus leave and on confirming the input in a cell editor.
	 * It checks whether the currently set value of the UnitSpinner has been changed ...
	 * in comparison with the current "DOM" value of the action ("getAction().getParameter()").
	 * If so, the new value is propagated to the backing action. 
	 */
	@Override
	public void update()
	{
		// The flag is cleared in finally so a failing update does not leave later events
		// suppressed.
		beginUpdate();
		try
		{
			// change must have happen by user input
			UnitValue previousValue = (UnitValue)getAction().getParameter();
			UnitValue newValue = getUnitValueSpinner().getSelection();
			
			if(!Utils.nullEqual(newValue, getAction().getParameter()))
			{
				// value differs from the action -> propagate it
				setActionParameter(newValue);
				// however, we want to recognize this as a user change
				// we want to fire an corresponding event within this instance
				super.widgetSelected();
			}
			// Runs even when nothing changed, so a spinner that disagrees with the action is still
			// reset.
			checkInputValue(newValue, previousValue);
		}
		finally
		{
			endUpdate();
		}
	}

	/**
	 * Is overriden to delegate to {@link AbstractWidgetActionAdapter#isUpdating()}.
	 * This mechanism prohibits nested events, i.e. that an event from an adapter is handled as long as 
	 * another (or the same one) event is in process.
	 */
	@Override
	public boolean isUpdatingValue()
	{
		return isUpdating();
	}

	/**
	 * Checks whether the value of the handled UnitSpinner is valid e.g. in case of changing unit kinds (i.e. none -> length)
	 * If newValue is not in the accepted range the UnitSpinner gets an error message and previousValue has to be set to the backing model;
	 * otherwise the newValue replaces the previousValue in a unified form.
	 *   
	 * @param newValue the new value of the handled UnitSpinner or null if the input has been completely cleared
	 * @param previousValue the previous value of the handled UnitSpinner
	 */
	private void checkInputValue(UnitValue newValue, UnitValue previousValue)
	{
		// check is necessary since syntax of unit kind is not checked by the DataNode itself!

		// get value from backing property - it may not be filtered (e.g. grow > 8pt, newValue = 6pt).
		UnitValue currentValue = (UnitValue)getAction().getParameter();
		
		// A parameter that is null after clearing the input falls back to the previous value.
		if(currentValue == null)
		{
			currentValue = previousValue; // possible by manual cleaning
		}
		// When the action keeps a value other than the spinner's (for example 6pt entered but 8pt
		// kept), the spinner is reset to 8pt. Because applyParameter then makes both equal, a
		// repeated check finds nothing to do.
		if(!Utils.nullEqual(newValue, currentValue))
		{
			// hint: this also may happen if all our own smart stuff does not function as desired!
			
			getAction().setProperty(Action.PARAMETER, currentValue, false);
			
			// since applyParameter() also resets the UnitValueSpinner and fulfills the above check.
			// it also ensures that a new invocation of this method (through the action model)
			// fulfills the above check

			// applyParameter() is expensive! resets cursor in the text field (ok, only if it was completely invalid (no text)).
			applyParameter(currentValue);
		}
		
	}
	
	/**
	 * Helper method for setting the ActionAdapters value into the backing action model.
	 * @param unitValue the value to set
	 */
	void setActionParameter(UnitValue unitValue)
	{
		getAction().setProperty(Action.PARAMETER, unitValue);		
	}
	
	/**
	 * Sets the unit type and the selection of the handled UnitSpinner to the given value.
	 */
	@Override
	protected void applyParameter(Object value)
	{
		// The unit type is set first, then the selection. The value must be a UnitValue or null.
		getUnitValueSpinner().setUnitValueType((UnitValue)value);
		getUnitValueSpinner().setSelection((UnitValue)value);
	}
	
	@Override
	protected void applyEnabled(boolean value)
	{
		super.applyEnabled(value);
		getUnitValueSpinner().setEnabled(value);
	}
	
	/**
	 * Converts a unit value String which contains the decimal separator of the current locale
	 * into a unit value String which contains a '.' as a decimal separator
	 * @param unitValue the value to convert
	 * @return the converted value
	 */
	public static String delocalize(String unitValue)
	{
		// The separator is fixed from the default locale when the class loads. Every occurrence is
		// replaced. Example with a comma separator: "1,5cm" becomes "1.5cm".
		if(DECIMAL_SEPARATOR.equals(".") == false)
		{
			return unitValue.replace(DECIMAL_SEPARATOR, ".");
		}
		else
		{
			return unitValue;
		}
	}

	/**
	 * Converts a unit value String which contains a '.' as a decimal separator
	 * into a unit value String which contains the decimal separator of the current locale
	 * @param unitValue the value to convert
	 * @return the converted value
	 */
	public static String localize(String unitValue)
	{
		// Inverse of delocalize. With a comma separator, "1.5cm" becomes "1,5cm".
		if(DECIMAL_SEPARATOR.equals(".") == false)
		{
			return unitValue.replace(".", DECIMAL_SEPARATOR);
		}
		else
		{
			return unitValue;
		}
	}
	
	public static class UnitSpinnerEventListener
		extends DefaultControlEventListener
	{
		UnitSpinnerEventListener(ActionValueUpdater updater)
		{
			super(updater);
		}
		
		@Override
		public void handleEvent(Event event)
		{
			switch(event.type)
			{
				case SWT.FocusOut: // the unit spinner has been left
				{
					// Skipped while an update is running, so focus changes caused by the update do
					// not re-enter it.
					if(mUpdater.isUpdatingValue() == false) // no nested handling while an update is in process
					{
						// this is only a workaround: the unit management ensures that the unit (LengthValues only - angle values may be problematic)
						// of the actual value does not change  					
						UnitValueSpinner spinner = (UnitValueSpinner)event.widget;
						// Applies the typed text first so that update() reads the edited value
						// rather than the last selection.
						spinner.handleInputChange(false);
						// the following works but only in combination with the workaround above!
						// the combined workaround is bad. it should be only one - just the current one or no one at all
						mUpdater.update();
					}
					break;
				}
				case SWT.Selection: // arrow buttons of the unit spinner have been pressed!
				{
					// Not guarded here. update() itself wraps its work in begin/end update.
					mUpdater.update();
					break;
				}
				case SWT.Traverse: // input in the cell editor is confirmed or cancelled
				{
					UnitValueSpinner spinner = (UnitValueSpinner)event.widget;
					// Traversal is handled only inside a cell editor. Return commits and then
					// closes, Escape closes without committing, and other traversal kinds are
					// ignored.
					if(spinner.isInCellEditor())
					{
						switch(event.detail)
						{
							case SWT.TRAVERSE_RETURN:
							case SWT.TRAVERSE_ESCAPE:
							{
								if(event.detail == SWT.TRAVERSE_RETURN)
								{
									mUpdater.update();
								}
								event.widget.dispose(); // close the cell editor
								break;
							}
						}
					}
					break;
				}
			}
		}
	}
}
