/*
 * Binds an Action to a widget of some UI toolkit through the abstract apply methods. The
 * constructor registers the adapter as a property listener on the action. initUI pushes the
 * action's current state to the widget, and propertyChange forwards later changes of selected
 * properties. A subclass calls widgetSelected when the user triggers the widget; it performs the
 * action and then shows the resulting selection state. widgetDisposed or cleanup detaches the
 * listener again.
 */
package de.dorrevia.mtext.tonic.ui.common;

import de.dorrevia.mtext.tonic.module.AbstractAction;
import de.dorrevia.mtext.tonic.module.Action;
import de.dorrevia.mtext.tonic.utils.shared.Utils;

public abstract class AbstractActionAdapter implements PropertyChangeListener
{
	private final Action mAction;
	
	public AbstractActionAdapter(Action action)
	{
		mAction = action;
		// The listener stays on the action until widgetDisposed or cleanup removes it, so the
		// action holds a reference to this adapter until then.
		mAction.addPropertyChangeListener(this);
	}
	
	/**
	 * Does the same as cleanup; calling either one is enough to detach.
	 */
	public void widgetDisposed()
	{
		getAction().removePropertyChangeListener(this);
	}
	
	/**
	 * Null and empty strings both count as unset: TITLE is checked first, then NAME.
	 */
	protected boolean isTitleSet()
	{
		String value = mAction.getProperty(Action.TITLE);
		if (value != null && value.length() > 0)
			return true;
		value = mAction.getProperty(Action.NAME);
		return value != null && value.length() > 0;
	}
	
	protected void initUI()
	{
		// Only a hidden action calls applyVisible, and only with false, so a visible action leaves
		// the widget's visibility untouched.
		if (! mAction.isVisible())
			applyVisible(false);
		
		String name = resolveName();
		if (name != null)
			applyName(name);
		
		String description = mAction.getProperty(Action.DESCRIPTION);
		if (description != null)
			applyDescription(description);
		
		Boolean permanentlyDisabled = mAction.getProperty(AbstractAction.PERMANENTLY_DISABLED);
		// PERMANENTLY_DISABLED set to TRUE forces FALSE whatever ENABLED holds; otherwise ENABLED
		// is used as is. If ENABLED is null, applyEnabled is skipped.
		Boolean enabled = permanentlyDisabled == Boolean.TRUE ? Boolean.FALSE : mAction.getProperty(AbstractAction.ENABLED);
		if (enabled != null)
			applyEnabled(enabled);
		
		Boolean selected = mAction.getProperty(AbstractAction.SELECTED);
		if (selected != null)
			applySelected(selected);
		
		Object parameter = mAction.getProperty(Action.PARAMETER);
		if (parameter != null)
			applyParameter(parameter);
		
		Boolean readOnly = mAction.getProperty(Action.READ_ONLY);
		if (readOnly != null)
			applyReadOnly(readOnly);
	}
	
	/**
	 * Prefers TITLE and falls back to UIElement.NAME; a null result makes initUI leave the
	 * widget's name alone.
	 */
	protected String resolveName()
	{
		String name = mAction.getProperty(Action.TITLE);
		if (name == null)
			name = mAction.getProperty(UIElement.NAME);
		return name;
	}
	
	protected void cleanup()
	{
		mAction.removePropertyChangeListener(this);
	}
	
	@Override
	public <T> void propertyChange(UIElement action, UIElement.Property<T> property,
			T oldValue, T newValue)
	{
		// Only these properties are forwarded after initUI. Changes to PARAMETER or NAME are
		// not forwarded. ENABLED and PERMANENTLY_DISABLED both re-apply the enabled state, with
		// PERMANENTLY_DISABLED overriding ENABLED as in initUI. The other Boolean properties must
		// not change to null, because unboxing into the primitive apply methods would throw.
		if (Action.TITLE.equals(property))
			applyName((String) newValue);
		else if (AbstractAction.ENABLED.equals(property) || AbstractAction.PERMANENTLY_DISABLED.equals(property))
			applyEnabled(!Boolean.TRUE.equals(mAction.getProperty(AbstractAction.PERMANENTLY_DISABLED)) && mAction.isEnabled());
		else if (AbstractAction.SELECTED.equals(property))
			applySelected((Boolean) newValue);
		else if (UIElement.VISIBLE.equals(property))
			applyVisible((Boolean) newValue);
		else if (Action.DESCRIPTION.equals(property))
			applyDescription((String) newValue);
		else if (Action.READ_ONLY.equals(property))
			applyReadOnly((Boolean) newValue);
	}

	/**
	 * initUI calls each apply method only for a non-null property value, and calls applyVisible
	 * only to hide.
	 */
	protected abstract void applyName(String name);
	protected abstract void applyDescription(String description);
	protected abstract void applyEnabled(boolean enabled);
	protected abstract void applySelected(boolean selected);
	protected abstract void applyVisible(boolean visible);
	protected abstract void applyParameter(Object parameter);
	protected abstract void applyReadOnly(boolean readOnly);
	
	protected boolean isSelected()
	{
		return Utils.booleanValue(mAction.getProperty(AbstractAction.SELECTED), false);
	}
	
	/**
	 * SELECTED is read back after perform so the widget shows any selection change the action
	 * made; an unset SELECTED is applied as false.
	 */
	protected void widgetSelected()
	{
		mAction.perform();
		applySelected(isSelected());
	}
	
	/**
	 * The default-selection event is handled exactly like a plain selection.
	 */
	protected void widgetDefaultSelected()
	{
		widgetSelected();
	}
	
	public Action getAction()
	{
		return mAction;
	}
}
