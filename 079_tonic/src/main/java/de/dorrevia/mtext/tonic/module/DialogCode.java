/*
 * Enumerates dialog codes. getSimpleClassName returns the literal DialogCode that
 * DialogCodeConverter matches as the type, and getEnumName returns the constant name that the
 * converter passes to valueOf. Renaming a constant therefore makes old stored values fail to
 * decode.
 */
package de.dorrevia.mtext.tonic.module;

public enum DialogCode implements Code {

    INFO,
    ERROR,
    HTML_ERROR,

    FIND_REPLACE,
    LOGIN,
    SAVE,
    SAVE_AS,
    CONFIRM_REPLACE,

    CONCURRENT_MODIFICATION,

    INSERT_ATTACHMENT,
    INSERT_IMAGE,
    INSERT_SYMBOL,
    INSERT_DATA,
    SELECT_DATA,
    INSERT_DOCUMENT_PART,
    INSERT_TABLE,

    PRINTED,
    CONFIRM_DELETE,
    ACCESSIBILITY,
    SHORTCUT,
    CONFIRM_DELETE_FAVOURITES,
    CONFIRM_DELETE_FAVOURITES_FOLDER,
    SPELLCHECK,
    CONTENTHUB_AUTH_ERROR;

    @Override
    public String getSimpleClassName() {
        return "DialogCode";
    }

    @Override
    public String getEnumName() {
        return name();
    }
}
