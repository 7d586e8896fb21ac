/*
 * Keeps a UI control in step with an Action by listening to its property changes and forwarding
 * each one to an abstract apply method that subclasses implement for their own control. The
 * constructor registers the listener, initUI pushes the action's current state into the control
 * once, and propertyChange forwards later changes. Control events come back through
 * widgetSelected, which performs the action and re-reads its selection. The listener must be
 * removed through widgetDisposed or cleanup when the control goes away.
 */
package de.dorrevia.mtext.tonic.ui.common;

import de.dorrevia.mtext.tonic.module.AbstractAction;
import de.dorrevia.mtext.tonic.module.Action;
import de.dorrevia.mtext.tonic.utils.shared.Utils;

/**
 * base class for adapting actions to controls
 */
public abstract class AbstractActionAdapter implements PropertyChangeListener
{
    private final Action mAction;

    public AbstractActionAdapter(Action action)
    {
        mAction = action;

        // Registering here means a subclass receives change callbacks from construction on, even
        // before initUI has pushed the initial state.
        mAction.addPropertyChangeListener(this);
    }

    public void widgetDisposed()
    {
        getAction().removePropertyChangeListener(this);
    }

    /**
     * A title or name counts only when it is non-null and non-empty; an empty TITLE falls through
     * to the NAME check.
     */
    protected boolean isTitleSet()
    {
        String value = mAction.getProperty(Action.TITLE);

        if (value != null && value.length() > 0)
        {
            return true;
        }

        value = mAction.getProperty(Action.NAME);

        if (value != null && value.length() > 0)
        {
            return true;
        }

        return false;
    }

    protected void initUI()
    {
        // Visibility is only pushed when it is false, so a visible action leaves the control's own
        // default untouched.
        if (!mAction.isVisible())
        {
            applyVisible(false);
        }

        String name = resolveName();

        if (name != null ) {
            applyName(name);
        }

        String description = mAction.getProperty(Action.DESCRIPTION);

        if (description != null)
        {
            applyDescription(description);
        }

        Boolean permanentlyDisabled = mAction.getProperty(AbstractAction.PERMANENTLY_DISABLED);

        // Permanent disablement overrides the ENABLED property: PERMANENTLY_DISABLED TRUE with
        // ENABLED TRUE gives applyEnabled(false).
        Boolean enabled = permanentlyDisabled == Boolean.TRUE ? Boolean.FALSE : mAction.getProperty(AbstractAction.ENABLED);

        if (enabled != null)
        {
            applyEnabled(enabled);
        }

        Boolean selected = mAction.getProperty(AbstractAction.SELECTED);

        if (selected != null)
        {
            applySelected(selected);
        }

        // The parameter is applied only here; propertyChange does not forward later PARAMETER
        // changes.
        Object parameter = mAction.getProperty(Action.PARAMETER);

        if (parameter != null)
        {
            applyParameter(parameter);
        }

        Boolean readOnly = mAction.getProperty(Action.READ_ONLY);

        if (readOnly != null ) {
            applyReadOnly(readOnly);
        }
    }

    /**
     *
     * @return resolved name (if any) or null
     */
    protected String resolveName() {
        // TITLE wins over NAME; an empty but non-null TITLE is still returned and does not fall
        // back.
        String name = mAction.getProperty(Action.TITLE);

        if (name == null)
        {
            name = mAction.getProperty(UIElement.NAME);
        }
        
        return name;
    }

    protected void cleanup()
    {
        mAction.removePropertyChangeListener(this);
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> void propertyChange(UIElement action, UIElement.Property<T> property, T oldValue, T newValue)
    {
        // Only TITLE changes reach applyName, so a later NAME change is not shown; properties not
        // listed here are ignored.
        if (Action.TITLE.equals(property))
        {
            applyName((String) newValue);
        }
        else if (AbstractAction.ENABLED.equals(property))
        {
            // Re-checks permanent disablement on each ENABLED change, so ENABLED becoming true
            // still gives false while PERMANENTLY_DISABLED is TRUE.
            applyEnabled(!Boolean.TRUE.equals(mAction.getProperty(AbstractAction.PERMANENTLY_DISABLED)) && (Boolean) newValue);
        }
        else if (AbstractAction.SELECTED.equals(property))
        {
            applySelected((Boolean) newValue);
        }
        else if (UIElement.VISIBLE.equals(property))
        {
            applyVisible((Boolean) newValue);
        }
        else if (Action.DESCRIPTION.equals(property))
        {
            applyDescription((String) newValue);
        }
        else if (Action.READ_ONLY.equals(property))
        {
            applyReadOnly((Boolean) newValue);
        }
    }

    protected abstract void applyName(String text);

    protected abstract void applyDescription(String text);

    protected abstract void applyEnabled(boolean enabled);

    protected abstract void applySelected(boolean selected);

    protected abstract void applyVisible(boolean visible);

    protected abstract void applyParameter(Object parameter);

    protected abstract void applyReadOnly(boolean readOnly);

    protected boolean isSelected()
    {
        // A missing SELECTED value counts as false.
        return Utils.booleanValue(mAction.getProperty(AbstractAction.SELECTED), false);
    }

    protected void widgetSelected()
    {
        mAction.perform();

        // Re-reads SELECTED after perform so the control shows whatever selection state the action
        // holds once it has run.
        applySelected(isSelected());
    }

    protected void widgetDefaultSelected()
    {
        // A default selection, such as a double-click or Enter, behaves exactly like a plain
        // selection.
        widgetSelected();
    }

    public Action getAction()
    {
        return mAction;
    }
}
