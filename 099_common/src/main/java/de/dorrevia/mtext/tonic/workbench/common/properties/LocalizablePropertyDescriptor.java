/*
 * Describes a Localizable property for the property sheet: its label shows the plain value and its
 * editor is a LocalizablePropertyCellEditor bound to the project and maximum length given here.
 */
package de.dorrevia.mtext.tonic.workbench.common.properties;

import de.dorrevia.mtext.tonic.data.Localizable;

import org.eclipse.core.resources.IProject;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.views.properties.PropertyDescriptor;

public class LocalizablePropertyDescriptor extends PropertyDescriptor
{
    private final IProject mCurrentProject;

    private final int mMaxLength;
    
    public LocalizablePropertyDescriptor(Object id, String displayName, IProject currentProject, int maxLength)
    {
        super(id, displayName);
        mCurrentProject = currentProject;
        mMaxLength = maxLength;

        setLabelProvider(new LabelProvider()
        {
            @Override
            public String getText(Object element)
            {
                // Null or non-Localizable elements are shown as an empty string instead of falling
                // back to toString.
                if(element instanceof Localizable)
                    return ((Localizable)element).getValue();
                else
                    return "";
            }
        });
    }

    public IProject getProject()
    {
        return mCurrentProject;
    }

    @Override
    public CellEditor createPropertyEditor(Composite parent)
    {
        // A new editor is created on each call, each carrying the same project and length limit.
        return new LocalizablePropertyCellEditor(parent, mCurrentProject, mMaxLength);
    }
}
