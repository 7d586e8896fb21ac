package de.dorrevia.mtext.workbench.common.property;

import org.eclipse.core.resources.IFile;

/**
 * The value of a form field event property while it is edited: the handler text together with the
 * edited file, the form field and the id of the event property (e.g. "ON_CLICK_PROPERTY"), which
 * the cell editor needs to create and open the event's script.
 */
public class FormFieldEventValue {
    private final String mValue;
    private final IFile mEditedFile;
    private final IAbstractFormFieldObject mModel;
    private final String mEventId;

    public FormFieldEventValue(final String value, final IFile editedFile, final IAbstractFormFieldObject model,
            final String eventId) {
        mValue = value;
        mEditedFile = editedFile;
        mModel = model;
        mEventId = eventId;
    }

    /**
     * Returns the handler text, e.g. "mtx:scripts/a.js"; empty when the event has none.
     */
    public String getValue() {
        return mValue;
    }

    public IFile getEditedFile() {
        return mEditedFile;
    }

    public IAbstractFormFieldObject getModel() {
        return mModel;
    }

    public String getEventId() {
        return mEventId;
    }

    @Override
    public String toString() {
        return mValue;
    }
}
