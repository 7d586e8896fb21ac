package de.dorrevia.mtext.workbench.common.property;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ComboBoxCellEditor;
import org.eclipse.jface.viewers.ICellEditorValidator;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.views.properties.PropertyDescriptor;

/**
 * A {@code PropertyDescriptor} which uses an implementation of the
 * {@code ComboBoxCellEditor}, which supports images.
 * 
 */
public abstract class AbstractComboPropertyDescriptor extends PropertyDescriptor {
    protected final String[] mLabels;
    protected final Image[] mImages;
    private boolean mReadOnly = true;
    private boolean mPropertyReadOnly;

    /**
     * Creates an descriptor with labels only.
     * 
     * @param id
     *            the property id
     * @param displayName
     *            the property display name
     * @param labels
     *            the labels to be shown in the combo box
     */
    public AbstractComboPropertyDescriptor(final Object id, final String displayName, final String[] labels) {
        this(id, displayName, labels, null);
    }

    /**
     * Creates an descriptor with labels and images, which are shown in the combo box
     * 
     * @param id
     *            the property id
     * @param displayName
     *            the property display name
     * @param labels
     *            the labels to be shown in the combo box
     * @param images
     *            the images to be shown in the combo box
     */
    public AbstractComboPropertyDescriptor(final Object id, final String displayName, final String[] labels,
            final Image[] images) {
        super(id, displayName);

        mLabels = labels;
        mImages = images;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public CellEditor createPropertyEditor(final Composite parent) {
        // When the whole property is read-only no cell editor is created, so the value can be
        // shown but not edited.
        if (isPropertyReadOnly()) {
            return null;
        }

        // A read-only combo lets the user pick only from mLabels. SWT.NONE also allows typed text.
        final int style = mReadOnly ? SWT.READ_ONLY : SWT.NONE;
        final CellEditor editor;
        // The plain ComboBoxCellEditor is used only when there are no images and the combo is
        // read-only. Images or free text need the IconTextComboCellEditor.
        if (mImages == null && mReadOnly) {
            editor = new ComboBoxCellEditor(parent, mLabels, style);
        } else {
            editor = new IconTextComboCellEditor(parent, mLabels, mImages, style);
        }

        final ICellEditorValidator validator = getValidator();
        if (validator != null) {
            editor.setValidator(validator);
        }

        return editor;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ILabelProvider getLabelProvider() {
        // An explicitly set label provider always wins over the default below.
        if (isLabelProviderSet()) {
            return super.getLabelProvider();
        }

        // Only a read-only combo stores an index that must be mapped back to a label and image. An
        // editable combo stores the typed text, which a plain LabelProvider shows as is.
        return mReadOnly ? new IconTextComboBoxLabelProvider(mLabels, mImages) : new LabelProvider();
    }

    /**
     * Return whether the combobox field is no editable.
     * 
     * @return {@code true} if the combobox is readonly
     */
    public boolean isReadOnly() {
        return mReadOnly;
    }

    /**
     * Sets whether the combo box field is editable.
     * 
     * @param readOnly
     *            {@code true} sets the field not editable
     */
    public void setReadOnly(final boolean readOnly) {
        mReadOnly = readOnly;
    }

    /**
     * Checks whether the property is not editable at all.
     * 
     * @return {@code true} if the property value isn't editable
     */
    public boolean isPropertyReadOnly() {
        return mPropertyReadOnly;
    }

    /**
     * Sets whether the property is not editable at all.
     * 
     * @param value
     *            {@code true} if the property value shouldn't be editable
     */
    public void setPropertyReadOnly(final boolean value) {
        mPropertyReadOnly = value;
    }
}
