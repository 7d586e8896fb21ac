package de.dorrevia.mtext.editor.ui;

import de.dorrevia.mtext.editor.model.ParagraphIndents;

interface Mark
{
    int getPosition();
    /**
     * Sets mark position.
     * @param position absolute or relative mark position.
     * @param linSecState relative to line section state, relative to text section state or -1 for absolute position.
     * @return true on success, false on invalid mark position.
     */
    boolean setPosition(int position, int linSecState);
    int getRelativePosition();
    /**
     * Unlike the two-argument overload, this returns no success flag, so an invalid position
     * cannot be detected by the caller.
     */
    void setPosition(int position);
    /**
     * Return result from <code>duplicateIndentation</code> function.
     * @param type one of INDENT_RESULT_LEFT, INDENT_RESULT_SOURCELEFT, INDENT_RESULT_RIGHT
     * @param position position where marks left indentation is applied (or -1).
     * @param length length of marks left indentation content (or -1).
     * @param indents resulting mark indents.
     */
    void setResultIndents(int type, int position, int length, ParagraphIndents indents);
    /**
     * Separates positions relative to a section from absolute ones; see the -1 case of
     * setPosition(int, int).
     */
    public boolean isRelativeToSection();
}
