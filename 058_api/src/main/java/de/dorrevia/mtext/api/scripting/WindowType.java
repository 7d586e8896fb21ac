package de.dorrevia.mtext.api.scripting;

/** 
 * Enumeration of types of windows.
 */
public enum WindowType
{
    /** The window is a mText editor window. */
    EDITOR,

    /** The window is a mText preview window. */
    PREVIEW,

    /** The window is a mText document list window. */
    DOCUMENT_LIST;
}
