/*
 * Exposes a style's localizable title as a property, editable through
 * LocalizablePropertyCellEditor for the given project only when the instance was created editable.
 * Committed titles are handed to the parent's changeStyleTitle.
 */
package de.dorrevia.mtext.tonic.workbench.common.properties.style.model;

import de.dorrevia.mtext.tonic.data.Localizable;
import de.dorrevia.mtext.tonic.workbench.common.properties.LocalizablePropertyCellEditor;

import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.swt.widgets.Composite;

/**
 * PropertyObject implementation for a style title.
 */
public class AdditionalTitlePropertyObject extends AdditionalPropertyObject<IStyleStyleObject, Localizable> implements
        IPropertyObject {
    private boolean mEditable;
    /**
     * Passed to the title editor; not used when the title is read-only.
     */
    private IProject mProject;

    public AdditionalTitlePropertyObject(final IStyleStyleObject parent, final String name, final Localizable value,
            final IProject project, final boolean editable) {
        super(parent, name, value);
        mEditable = editable;
        mProject = project;
    }

    @Override
    protected CellEditor constructCellEditor(final Composite parent) {
        if (mEditable) {
            return new LocalizablePropertyCellEditor(parent, mProject);
        }
        // No editor is returned for a read-only title.
        return null;
    }

    @SuppressWarnings("rawtypes")
    @Override
    protected void applyValue(final Localizable value, final List sourceObjectPath) {
        // The source object path is ignored.
        getParent().changeStyleTitle(value);
    }
}
