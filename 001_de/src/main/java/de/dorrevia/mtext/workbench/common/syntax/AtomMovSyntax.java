/*
 * Holds one .MOV command: an x and a y position, each with its own absolute flag, plus an optional
 * id. It renders them into a .MOV line, passing both positions through Constants.twipsToMGraf. The
 * five values are also exposed as named properties, whose setters store a value only when it
 * differs, then call modified() and updateSnippet(true) and fire an event named after that
 * property. The generic property methods dispatch by name into those setters, converting untyped
 * values through booleanValue and intValue.
 */
package de.dorrevia.mtext.workbench.common.syntax;

import de.dorrevia.mtext.editor.model.Constants;
import de.dorrevia.mtext.editor.model.MTextCommand;
import de.dorrevia.mtext.util.source.ISourceSnippet;
import de.dorrevia.mtext.util.source.ISyntaxElement;

/**
 * Represents a .MOV command.
 */
public final class AtomMovSyntax extends AtomMTextSyntax {

    /** Absolute x position */
    private boolean mAbsoluteX;

    /** LeftPosition */
    private int mPositionX;

    /** Absolute y position */
    private boolean mAbsoluteY;

    /** TopPosition */
    private int mPositionY;

    /** Id */
    private String mId;

    /**
     * Creates the AtomMovSyntax instance.
     * 
     * @param parent Parent element
     * @param snippet Snippet that refers to this syntax element
     * @param absoluteX Is x position absolute?
     * @param positionX Left position
     * @param absoluteY Is y position absolute?
     * @param positionY  Top position
     * @param id Id
     */
    public AtomMovSyntax(ISyntaxElement parent,
                         ISourceSnippet snippet,
                         boolean absoluteX,
                         int positionX,
                         boolean absoluteY,
                         int positionY,
                         String id) {
        // Registered under MTextCommand.MOV, the same command as the closing .MOV element, and
        // told apart by its own tag prefix. The fields are set without change handling.
        super(parent, snippet, MTextCommand.MOV, "AtomMovSyntax" + uniqueTagIdent());

        mAbsoluteX = absoluteX;
        mPositionX = positionX;
        mAbsoluteY = absoluteY;
        mPositionY = positionY;
        mId        = id;
    }

    /**
     * Returns the M-Text line that represents this syntax element.
     * 
     * @return M-Text line for this syntax element
     */
    String generateLine() {
        // Empty elements render as null.
        if (isEmpty()) {
            return null;
        }

        StringBuffer result = new StringBuffer();
        // The y value is written before the x value. With absoluteY true, absoluteX false and id
        // "a1", the line is .MOV A<y> <x> Id=a1, where <y> and <x> are the twipsToMGraf results.
        result.append(".MOV ");
        // An absolute axis gets the letter A directly before its number; a relative axis gets
        // nothing.
        result.append(mAbsoluteY ? "A" : "");
        result.append(Constants.twipsToMGraf(mPositionY));
        result.append(" ");
        result.append(mAbsoluteX ? "A" : "");
        result.append(Constants.twipsToMGraf(mPositionX));
        // The Id part is added only when isSet(mId) accepts the id.
        result.append(isSet(mId) ? " Id=" + mId : "");

        return result.toString();
    }

    public boolean isAbsoluteX() {
        return mAbsoluteX;
    }

    public boolean isAbsoluteXChanged(boolean absoluteX) {
        // True only when the flags differ, so setting the same absolute mode again fires nothing.
        return mAbsoluteX ^ absoluteX;
    }

    public void setAbsoluteX(boolean absoluteX) {
        if (isAbsoluteXChanged(absoluteX)) {
            mAbsoluteX = absoluteX;
            modified();
            updateSnippet(true);
            firePropertyChangeEvent(this, this, PROPERTY_ABSOLUTE_X);
        }
    }

    public int getPositionX() {
        return mPositionX;
    }

    public boolean isPositionXChanged(int positionX) {
        // Plain int comparison with no range check, so any int, negative values included, is
        // accepted and stored.
        if (mPositionX != positionX) {
            return true;
        }
        return false;
    }

    public void setPositionX(int positionX) {
        if (isPositionXChanged(positionX)) {
            // Storing first means modified(), updateSnippet(true) and the event listeners all see
            // the new position.
            mPositionX = positionX;
            modified();
            updateSnippet(true);
            firePropertyChangeEvent(this, this, PROPERTY_POSITION_X);
        }
    }

    public boolean isAbsoluteY() {
        return mAbsoluteY;
    }

    public boolean isAbsoluteYChanged(boolean absoluteY) {
        return mAbsoluteY ^ absoluteY;
    }

    public void setAbsoluteY(boolean absoluteY) {
        if (isAbsoluteYChanged(absoluteY)) {
            mAbsoluteY = absoluteY;
            modified();
            updateSnippet(true);
            firePropertyChangeEvent(this, this, PROPERTY_ABSOLUTE_Y);
        }
    }

    public int getPositionY() {
        return mPositionY;
    }

    public boolean isPositionYChanged(int positionY) {
        if (mPositionY != positionY) {
            return true;
        }
        return false;
    }

    public void setPositionY(int positionY) {
        if (isPositionYChanged(positionY)) {
            mPositionY = positionY;
            modified();
            updateSnippet(true);
            firePropertyChangeEvent(this, this, PROPERTY_POSITION_Y);
        }
    }

    public String getId() {
        return mId;
    }

    public boolean isIdChanged(String id) {
        // Null-aware: null to null is unchanged, and for a non-null stored id String.equals
        // decides. That returns false for a null argument, so clearing an id counts as a change.
        if ((mId == null && id != null) ||
            (mId != null && !mId.equals(id))) {
            return true;
        }
        return false;
    }

    public void setId(String id) {
        if (isIdChanged(id)) {
            mId = id;
            modified();
            updateSnippet(true);
            firePropertyChangeEvent(this, this, PROPERTY_ID);
        }
    }

    boolean isGlobalValue() {
        return false;
    }

    public Object getPropertyValue(final String propertyName) {

        if (PROPERTY_ABSOLUTE_X.equals(propertyName)) {
            return toObject(isAbsoluteX());
        }

        if (PROPERTY_POSITION_X.equals(propertyName)) {
            return toObject(getPositionX());
        }

        if (PROPERTY_ABSOLUTE_Y.equals(propertyName)) {
            return toObject(isAbsoluteY());
        }

        if (PROPERTY_POSITION_Y.equals(propertyName)) {
            return toObject(getPositionY());
        }

        if (PROPERTY_ID.equals(propertyName)) {
            return toObject(getId());
        }

        return null;
    }

    public void setPropertyValue(final String propertyName, final Object value) {

        if (PROPERTY_ABSOLUTE_X.equals(propertyName)) {
            setAbsoluteX(booleanValue(value));
        }

        if (PROPERTY_POSITION_X.equals(propertyName)) {
            // intValue turns the untyped value into the int the setter takes; the two flags go
            // through booleanValue, and only the id is cast directly.
            setPositionX(intValue(value));
        }

        if (PROPERTY_ABSOLUTE_Y.equals(propertyName)) {
            setAbsoluteY(booleanValue(value));
        }

        if (PROPERTY_POSITION_Y.equals(propertyName)) {
            setPositionY(intValue(value));
        }

        if (PROPERTY_ID.equals(propertyName)) {
            // A name that matches no branch is ignored, just as getPropertyValue returns null for
            // it.
            setId((String)value);
        }
    }

    // Property constants
    private static final String PROPERTY_ABSOLUTE_X = "absoluteX";
    private static final String PROPERTY_POSITION_X = "positionX";
    private static final String PROPERTY_ABSOLUTE_Y = "absoluteY";
    private static final String PROPERTY_POSITION_Y = "positionY";
    /**
     * These keys double as the event names passed to firePropertyChangeEvent.
     */
    private static final String PROPERTY_ID         = "id";

    // Static property information
    private static final String[] PROPERTY_NAMES = { PROPERTY_ABSOLUTE_X,
                                                     PROPERTY_POSITION_X,
                                                     PROPERTY_ABSOLUTE_Y,
                                                     PROPERTY_POSITION_Y,
                                                     PROPERTY_ID };

    /**
     * Five null categories, aligned by index with PROPERTY_NAMES and PROPERTY_CLASSES, where each
     * axis has its boolean flag directly followed by its int position.
     */
    private static final String[] PROPERTY_CATEGORIES = new String[5];

    private static final Class[] PROPERTY_CLASSES = { boolean.class, 
                                                      int.class,
                                                      boolean.class,
                                                      int.class,
                                                      String.class };

    public String[] getPropertyNames() {
        // Returns the shared static array itself rather than a copy.
        return PROPERTY_NAMES;
    }

    public Class[] getPropertyClasses() {
        return PROPERTY_CLASSES;
    }

    public String[] getPropertyCategories() {
        return PROPERTY_CATEGORIES;
    }
}
