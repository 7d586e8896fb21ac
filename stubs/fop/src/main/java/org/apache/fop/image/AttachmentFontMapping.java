package org.apache.fop.image;

/*
 * Stand-in for a type of the modified FOP build that this program was made with. No public FOP
 * release holds it; it carries only the members the program calls.
 */
public enum AttachmentFontMapping {
    /** A font of an attachment that the destination lacks is replaced by a similar one. */
    LENIENT,
    /** A font of an attachment that the destination lacks is an error. */
    STRICT;

    public static AttachmentFontMapping getDefault() {
        return LENIENT;
    }

    /** Returns whether the mapping is STRICT; null counts as the default. */
    public static boolean isStrict(AttachmentFontMapping mapping) {
        return (mapping == null ? getDefault() : mapping) == STRICT;
    }
}
