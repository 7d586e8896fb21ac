package de.dorrevia.mtext.tonic.dom;

import de.dorrevia.mtext.tonic.serialize.annotations.Attribute;

/**
 * Represents a template comment.
 */
public class Comment {

    private final CommentType mType;

    private final String mValue;

    private final CommentPriority mPriority;

    /**
     * Creates a new instance.
     * @param value    the value (null is transformed into empty string)
     * @param type     the type (null is transformed into {@link CommentType#COMMENT})
     * @param priority the priority (null is transformed into {@link CommentPriority#NORMAL})
     */
    public Comment(String value, CommentType type, CommentPriority priority) {
        // Nulls are replaced here, so no getter ever returns null. The defaults are the values the
        // enums report as null.
        this.mValue = (value == null) ? "" : value;
        this.mType = type == null ? CommentType.COMMENT : type;
        this.mPriority = priority == null ? CommentPriority.NORMAL : priority;
    }

    /**
     * Returns the value.
     * @return the value that is never null
     */
    public String getValue() {
        return mValue;
    }

    /**
     * Returns the type.
     * @return the type that is never null, default is {@link CommentType#COMMENT}
     */
    @Attribute
    public CommentType getType() {
        return mType;
    }

    /** Returns the priority.
     * @return the priority that is never null, default is {@link CommentPriority#NORMAL}
     */
    @Attribute
    public CommentPriority getPriority() {
        return mPriority;
    }
}
