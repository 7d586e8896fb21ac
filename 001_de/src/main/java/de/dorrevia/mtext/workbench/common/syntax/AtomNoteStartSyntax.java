package de.dorrevia.mtext.workbench.common.syntax;

import de.dorrevia.mtext.editor.model.MTextCommand;
import de.dorrevia.mtext.editor.model.NoteType;
import de.dorrevia.mtext.util.source.ISourceSnippet;
import de.dorrevia.mtext.util.source.ISyntaxElement;

/**
 * Atom .NOTE START tag syntax element
 */
public final class AtomNoteStartSyntax extends AtomMTextSyntax {

    /**
     * Constructor with parent, source snippet and tag properties.
     */
    public AtomNoteStartSyntax(ISyntaxElement parent, ISourceSnippet snippet, NoteType type, String number, String id) {
        // This shares MTextCommand.NOTE with the end tag. The class name and uniqueTagIdent() keep
        // each start tag's identifier distinct.
        super(parent, snippet, MTextCommand.NOTE, "AtomNoteStartSyntax" + uniqueTagIdent());

        mType = type;
        mNumber = number;
        mId = id;
    }

    /**
     * Generate .NOTE START tag.
     */
    @Override
    String generateLine() {
        if (isEmpty())
            return null;

        StringBuffer result = new StringBuffer();

        // The properties follow the trailing space in the fixed order type, number, id. id goes
        // through the appendProperty overload with an extra true argument, unlike type and number.
        result.append(".NOTE START ");
        appendProperty(result, "type", mType);
        appendProperty(result, "number", mNumber);
        appendProperty(result, true, "id", mId);

        return result.toString();
    }

    /**
     * Returns note type
     * 
     * @return type
     */
    public NoteType getType() {
        return mType;
    }

    /**
     * Returns whether type is new or the same as old.
     * 
     * @param type new type value
     * @return true; if type is changed
     */
    public boolean isTypeChanged(NoteType type) {
        // This is a null-safe comparison. Null against null is unchanged, and null against a value
        // is changed in both directions.
        if ((mType == null && type != null) || (mType != null && ! mType.equals(type)))
            return true;
        else
            return false;
    }

    /**
     * Change note type. When note type is changed, the source snippet is
     * updated and all listeners are notified.
     * 
     * @param type new type
     */
    public void setType(NoteType type) {
        // The field is set before modified(), updateSnippet and the event, so all of them see the
        // new type. Setting the same value again does nothing.
        if (isTypeChanged(type)) {
            mType = type;
            modified();
            updateSnippet(true);
            firePropertyChangeEvent(this, this, "type");
        }
    }
    
    /**
     * Returns number property.
     * 
     * @return number
     */
    public String getNumber() {
        return mNumber;
    }

    /**
     * Returns whether number is changed.
     * 
     * @param number new number
     * @return true; when number is changed
     */
    public boolean isNumberChanged(String number) {
        // These are the same null-safe rules as for type. Strings are compared with equals, so
        // equal content counts as unchanged.
        if ((mNumber == null && number != null) || (mNumber != null && ! mNumber.equals(number)))
            return true;
        else
            return false;
    }
    
    /**
     * Changes number property. When number property is changed, the source snippet is
     * updated and all listeners are notified.
     * 
     * @param number new number value
     */
    public void setNumber(String number) {
        if (isNumberChanged(number)) {
            mNumber = number;
            modified();
            updateSnippet(true);
            firePropertyChangeEvent(this, this, "number");
        }
    }

    /**
     * Returns ID property.
     * 
     * @return ID
     */
    public String getId() {
        return mId;
    }
   
    /**
     * Returns whether ID is changed.
     * 
     * @param id new ID
     * @return true if ID is changed
     */
    public boolean isIdChanged(String id) {
        // A null ID and a non-null ID always count as different.
        if ((mId == null && id != null) || (mId != null && ! mId.equals(id)))
            return true;
        else
            return false;
    }
    
    /**
     * Changes ID property. When ID property is changed, the source snippet is
     * updated and all listeners are notified.
     * 
     * @param id new ID value
     */
    public void setId(String id) {
        if (isIdChanged(id)) {
            mId = id;
            modified();
            updateSnippet(true);
            firePropertyChangeEvent(this, this, "id");
        }
    }

    /**
     * Returns false (.NOTE START tag cannot be used as global command).
     */
    @Override
    boolean isGlobalValue() {
        return false;
    }

    /**
     * Returns internal properties for property sheets.
     */
    @Override
    public Object getPropertyValue(String propertyName) {
        if ("type".equals(propertyName))
            return toObject(getType());
        if ("number".equals(propertyName))
            return toObject(getNumber());
        if ("id".equals(propertyName))
            return toObject(getId());
        // Unknown property names return null.
        return null;
    }

    /**
     * Default processing of set property calls.
     */
    @Override
    public void setPropertyValue(String propertyName, Object value) {
        // Each cast throws ClassCastException on a wrong value type. Null values are passed
        // through to the setters.
        if ("type".equals(propertyName))
            setType((NoteType) value);
        if ("number".equals(propertyName))
            setNumber((String) value);
        if ("id".equals(propertyName))
            setId((String) value);
    }

    /**
     * These arrays are index-aligned with one another and with the property strings used in the
     * getters, setters and events.
     */
    private static final String[] PROPERTY_NAMES = {
        "type",
        "number",
        "id",
    };
    private static final String[] PROPERTY_CATEGORIES = {
        null,
        null,
        null,
    };
    private static final Class[] PROPERTY_CLASSES = {
        NoteType.class,
        String.class,
        String.class,
    };
    
    @Override
    public String[] getPropertyNames() {
        return PROPERTY_NAMES;
    }

    @Override
    public Class[] getPropertyClasses() {
        return PROPERTY_CLASSES;
    }

    @Override
    public String[] getPropertyCategories() {
        return PROPERTY_CATEGORIES;
    }

    /**
     * Note type.
     */
    private NoteType mType;
    
    /**
     * Note number.
     */
    private String mNumber;
    
    /**
     * Note ID.
     */
    private String mId;
}
