/*
 * A closed set of pointer shapes, each pairing a numeric ident with a display name. Because the
 * constructor is private, the thirteen public constants declared here, with idents 1 to 13, are
 * the only instances that can exist. The class defines no equals or hashCode, so two shapes match
 * only when they are the same constant object. Callers can also compare the result of getIdent
 * against the matching *_ID constant.
 */
package de.dorrevia.mtext.editor.device;

/**
 * CursorShape refers to a certain pointer icon.
 */
public class CursorShape {

    /** Name of cursor */
    protected final String mName;

    /** Unique ident of cursor shape */
    protected final int mIdent;

    /**
     * Private, so no shape beyond the predefined constants can be built. Each constant gets a
     * distinct ident, which makes getIdent a reliable key for switch statements.
     */
    private CursorShape(int ident, String name) {
        this.mName = name;
        this.mIdent = ident;
    }

    public static final int DEFAULT_CURSOR_ID = 1;

    public static final String DEFAULT_CURSOR_NAME = "DefaultCursor";

    /**
     * Every shape is declared as an id constant, a name constant and an instance built from both.
     * A new shape must follow this pattern with the next free ident (14).
     */
    public static final CursorShape DEFAULT_CURSOR = new CursorShape(
            DEFAULT_CURSOR_ID, DEFAULT_CURSOR_NAME);

    public static final int TEXT_CURSOR_ID = 2;

    public static final String TEXT_CURSOR_NAME = "TextCursor";

    public static final CursorShape TEXT_CURSOR = new CursorShape(
            TEXT_CURSOR_ID, TEXT_CURSOR_NAME);

    public static final int WAIT_CURSOR_ID = 3;

    public static final String WAIT_CURSOR_NAME = "WaitCursor";

    public static final CursorShape WAIT_CURSOR = new CursorShape(
            WAIT_CURSOR_ID, WAIT_CURSOR_NAME);

    public static final int SW_RESIZE_CURSOR_ID = 4;

    public static final String SW_RESIZE_CURSOR_NAME = "SWResizeCursor";

    public static final CursorShape SW_RESIZE_CURSOR = new CursorShape(
            SW_RESIZE_CURSOR_ID, SW_RESIZE_CURSOR_NAME);

    public static final int NW_RESIZE_CURSOR_ID = 5;

    public static final String NW_RESIZE_CURSOR_NAME = "NWResizeCursor";

    public static final CursorShape NW_RESIZE_CURSOR = new CursorShape(
            NW_RESIZE_CURSOR_ID, NW_RESIZE_CURSOR_NAME);

    public static final int SE_RESIZE_CURSOR_ID = 6;

    public static final String SE_RESIZE_CURSOR_NAME = "SEResizeCursor";

    public static final CursorShape SE_RESIZE_CURSOR = new CursorShape(
            SE_RESIZE_CURSOR_ID, SE_RESIZE_CURSOR_NAME);

    public static final int NE_RESIZE_CURSOR_ID = 7;

    public static final String NE_RESIZE_CURSOR_NAME = "NEResizeCursor";

    public static final CursorShape NE_RESIZE_CURSOR = new CursorShape(
            NE_RESIZE_CURSOR_ID, NE_RESIZE_CURSOR_NAME);

    public static final int N_RESIZE_CURSOR_ID = 8;

    public static final String N_RESIZE_CURSOR_NAME = "NResizeCursor";

    public static final CursorShape N_RESIZE_CURSOR = new CursorShape(
            N_RESIZE_CURSOR_ID, N_RESIZE_CURSOR_NAME);

    public static final int S_RESIZE_CURSOR_ID = 9;

    public static final String S_RESIZE_CURSOR_NAME = "SResizeCursor";

    public static final CursorShape S_RESIZE_CURSOR = new CursorShape(
            S_RESIZE_CURSOR_ID, S_RESIZE_CURSOR_NAME);

    public static final int E_RESIZE_CURSOR_ID = 10;

    public static final String E_RESIZE_CURSOR_NAME = "EResizeCursor";

    public static final CursorShape E_RESIZE_CURSOR = new CursorShape(
            E_RESIZE_CURSOR_ID, E_RESIZE_CURSOR_NAME);

    public static final int W_RESIZE_CURSOR_ID = 11;

    public static final String W_RESIZE_CURSOR_NAME = "WResizeCursor";

    public static final CursorShape W_RESIZE_CURSOR = new CursorShape(
            W_RESIZE_CURSOR_ID, W_RESIZE_CURSOR_NAME);

    public static final int HAND_CURSOR_ID = 12;

    public static final String HAND_CURSOR_NAME = "HandCursor";

    public static final CursorShape HAND_CURSOR = new CursorShape(
            HAND_CURSOR_ID, HAND_CURSOR_NAME);

    public static final int MOVE_CURSOR_ID = 13;

    public static final String MOVE_CURSOR_NAME = "MoveCursor";

    public static final CursorShape MOVE_CURSOR = new CursorShape(
            MOVE_CURSOR_ID, MOVE_CURSOR_NAME);


    /**
     * Returns the number that matches the shape's *_ID constant, for example 2 for TEXT_CURSOR.
     */
    public int getIdent() {
        return mIdent;
    }

    public String getName() {
        return mName;
    }

    /**
     * Prefixes the name, so TEXT_CURSOR prints as "CursorShape: TextCursor".
     */
    public String toString() {
        return "CursorShape: " + getName();
    }
}
