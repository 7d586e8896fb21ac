package de.dorrevia.mtext.tonic.workbench.contentdesigner.model;

import de.dorrevia.mtext.tonic.dom.marker.Note;
import de.dorrevia.mtext.tonic.dom.marker.NoteType;
import de.dorrevia.mtext.tonic.dom.operation.Operation;
import de.dorrevia.mtext.tonic.dom.style.NoteStyle;
import de.dorrevia.mtext.tonic.dom.style.Style;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.editors.ContentDesigner;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.properties.PropertyDescriptorInfo;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.properties.PropertyDescriptors;

/**
 * Adapter for a Note of MText model to provide access to properties the label provider
 * of the outline view.
 */
public class NoteObject extends NonLeafContentElementObject<Note> {

    /**
     * Constructor.
     * 
     * @param note the note, that should be adapted.
     * @param parent the parent object.
     * @param containingEditor the parent content designer.
     */
    public NoteObject(Note note, AbstractObject parent, ContentDesigner containingEditor) {
        super(note, parent, containingEditor);
    }

    /**
     * {@inheritDoc}.
     */
    public Class<? extends Style> getStyleClass() {
        return NoteStyle.class;
    }

    /**
     * {@inheritDoc}.
     */
    protected PropertyDescriptorInfo[] getPropertyDescriptorInfos() {
        return PropertyDescriptors.NotePropertyDescriptors.INSTANCE.getPropertyDescriptors();
    }

    /**
     * {@inheritDoc}.
     */
    public Object getPropertyValue(Object propertyId) {
        if (PropertyDescriptors.NOTE_ID_PROPERTY.equals(propertyId)) {
            // A missing id is shown as an empty string.
            return preventNullContent(mElement.getId());
        } else if (PropertyDescriptors.NOTE_TYPE_PROPERTY.equals(propertyId)) {
            // The type is shown as its enum ordinal, or -1 when none is set. Reordering the
            // NoteType constants changes which type an index means.
            return getNoteTypeIndex(getElement().getType());
        } else {
            return super.getPropertyValue(propertyId);
        }
    }

    /**
     * {@inheritDoc}.
     */
    public void applyPropertyValue(Object id, Object value) {
        if (PropertyDescriptors.NOTE_ID_PROPERTY.equals(id)) {
            changePropertyValue(modifyNoteId(value.toString()));
        } else if (PropertyDescriptors.NOTE_TYPE_PROPERTY.equals(id)) {
            // The value is parsed as an integer index. For example, "2" maps to
            // NoteType.values()[2], and a negative index clears the type. An index at or above the
            // number of types throws.
            changePropertyValue(mElement.setType(getNoteTypeFromIndex(Integer.valueOf(value.toString()))));
        } else {
            super.applyPropertyValue(id, value);
        }
    }

    /**
     * Returns the index of a note type.
     * 
     * @param type the type to get the index.
     * @return the index of the given type or -1 if the given type is null.
     */
    private int getNoteTypeIndex(NoteType type) {
        // Inverse of getNoteTypeFromIndex: null maps to -1, any other type to its ordinal.
        if (type != null) {
            return type.ordinal();
        } else {
            return -1;
        }
    }

    /**
     * Returns the note type for a given index.
     * 
     * @param index the index value to get the type.
     * @return the note type or null if index < 0.
     */
    private NoteType getNoteTypeFromIndex(int index) {
        // There is no upper bound check, so the index must come from getNoteTypeIndex or the same
        // ordinal list.
        return index < 0 ? null : NoteType.values()[index];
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
     * Modifies the unique note id.
     * 
     * @param newId the new note id.
     * @return the applied operations for undo and redo.
     */
    private Operation modifyNoteId(String newId) {
        // The returned operation is what changePropertyValue records for undo and redo.
        return getElement().setId(newId);
    }
}
