/*
 * Detects whether closing a cell editor in the style tree changed the edited property's value. The
 * value is read just before deactivation and again just after, and the two are compared. The
 * activation callbacks do nothing.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.properties.style;

import de.dorrevia.mtext.tonic.workbench.common.properties.style.model.AbstractPropertyObject;

import org.eclipse.jface.viewers.ColumnViewerEditorActivationEvent;
import org.eclipse.jface.viewers.ColumnViewerEditorActivationListener;
import org.eclipse.jface.viewers.ColumnViewerEditorDeactivationEvent;
import org.eclipse.jface.viewers.ViewerCell;

/**
 * Class to recognize a modification of a value of the Style View.
 */
public class StylePropertyEditorActivationListener extends ColumnViewerEditorActivationListener
{

    private Object mOldValue;

    /**
     * Holds the outcome of the last compared deactivation; other event types leave it unchanged.
     */
    public boolean mValueChanged = false;

    @Override
    public void beforeEditorDeactivated(ColumnViewerEditorDeactivationEvent event)
    {
        Object source = event.getSource();

        // Remember the value before the editor is deactivated
        mOldValue = getValue(source);

    }

    @Override
    public void afterEditorDeactivated(ColumnViewerEditorDeactivationEvent event)
    {
        // Values are compared only for deactivation event type 2; any other type leaves the flag
        // as it was.
        if (event.eventType == 2)
        {
            Object value = getValue(event.getSource());

            // The values are equal when both are null or equal() holds. For example, old "10pt"
            // and new "12pt" give true, while null and null give false.
            mValueChanged = (value != null && !value.equals(mOldValue)) || (value == null && mOldValue != value);
        }
    }

    @Override
    public void beforeEditorActivated(ColumnViewerEditorActivationEvent event)
    {
    }

    @Override
    public void afterEditorActivated(ColumnViewerEditorActivationEvent event)
    {
    }

    private Object getValue(Object source)
    {
        // Yields null unless the source is a cell whose element is a property object, so such
        // cells compare as unchanged.
        if (source instanceof ViewerCell)
        {
            Object element = ((ViewerCell) source).getElement();

            if (element instanceof AbstractPropertyObject)
            {
                Object value = ((AbstractPropertyObject) element).getValue();

                return value;
            }
        }
        return null;
    }

    public boolean isValueChanged()
    {
        return mValueChanged;
    }

}
