package de.dorrevia.mtext.editor.device;

/**
 * Interface type for a memo entry field.
 */
public interface IMemoField extends IEditField
{
    /**
     * Maximum number of lines. getLines returns the current lines as IStrings.
     */
    int getMaxLines();
    
    void setMaxLines(int maxLines);
    
    /**
     * Returns the lines of the memo field.
     * 
     * @return The lines of the memo field
     */
    IStrings getLines();
    
    /**
     * Specifies whether a memo text can consist of multiple variables.
     * 
     * @param flag If true, a memo text can consist of multiple variables. 
     */
    void setVariablePerLine(boolean flag);
}
