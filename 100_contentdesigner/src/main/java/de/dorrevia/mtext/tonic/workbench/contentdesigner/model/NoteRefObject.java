package de.dorrevia.mtext.tonic.workbench.contentdesigner.model;

import de.dorrevia.mtext.tonic.dom.marker.NoteRef;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.editors.ContentDesigner;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.properties.PropertyDescriptorInfo;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.properties.PropertyDescriptors;

import org.eclipse.jface.viewers.StyledString;

/**
 * Adapter for a NoteRef of MText model to provide access to properties the label provider
 * of the outline view.
 */
public class NoteRefObject extends AbstractSpanItemObject<NoteRef> {

    /**
     * Constructor.
     * 
     * @param ref the reference, that should be adapted.
     * @param parent the parent object.
     * @param containingEditor the parent content designer.
     */
    public NoteRefObject(NoteRef ref, AbstractObject parent, ContentDesigner containingEditor) {
        super(ref, parent, containingEditor);
    }

    /**
     * {@inheritDoc}.
     */
    protected PropertyDescriptorInfo[] getPropertyDescriptorInfos() {
        return PropertyDescriptors.NoteRefPropertyDescriptors.INSTANCE.getPropertyDescriptors();
    }

    /**
     * {@inheritDoc}.
     */
    public Long getGeneratedId() {
        // The generated id comes straight from the note reference.
        return getElement().getGeneratedId();
    }

    /**
     * {@inheritDoc}.
     */
    public Object getPropertyValue(Object propertyId) {
        if (PropertyDescriptors.NOTE_ID_PROPERTY.equals(propertyId)) {
            // A missing id is shown as an empty string, which also keeps getLabel free of null.
            return preventNullContent(mElement.getId());
        } else if (PropertyDescriptors.PRODUCE_HYPERLINK_PROPERTY.equals(propertyId)) {
            return getElement().getProduceHyperlink();
        } else {
            return super.getPropertyValue(propertyId);
        }
    }

    /**
     * Ensures, that the value is not null by converting it to an empty string.
     * 
     * @param value the value to check for null
     * @return the given value or an empty string, if the given value is null.
     */
    private String preventNullContent(String value) {
        return value == null ? "" : value;
    }
    
    /**
     * {@inheritDoc}.
     */
    public void applyPropertyValue(Object id, Object value) {
        if (PropertyDescriptors.NOTE_ID_PROPERTY.equals(id)) {
            // The current span is passed along with the new id, since the reference is changed
            // relative to it.
            changePropertyValue(mElement.setNoteId(value.toString(), getSpan()));
        } else if (PropertyDescriptors.PRODUCE_HYPERLINK_PROPERTY.equals(id)) {
            // The value must be a Boolean, otherwise the cast throws.
            changePropertyValue(mElement.setProduceHyperlink(((Boolean)value), getSpan()));
        } else {
            super.applyPropertyValue(id, value);
        }
    }
    
    /**
     * {@inheritDoc}.
     */
    public StyledString getLabel(boolean ignoreDirty, boolean ignoreGeneratedId) {
        // The label is the base label plus a space and the note id. With an empty id it ends in a
        // trailing space.
        StyledString displayLabel = super.getLabel(ignoreDirty, ignoreGeneratedId);
        displayLabel.append(" ");
        // This cannot be null, because getPropertyValue maps a missing note id to an empty string.
        displayLabel.append(this.getPropertyValue(PropertyDescriptors.NOTE_ID_PROPERTY).toString());
        return displayLabel;
    }
}
