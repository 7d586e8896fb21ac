package de.dorrevia.mtext.editor.device;

/**
 * Text control with its own horizontal and vertical alignment, rotation and word wrap.
 */
public interface ILabel extends IControl, ITextWidget
{
    void setFocusControl(IControl control);
    
    void setHorizontalAlignment(HorizontalAlignment constant);
    
    HorizontalAlignment getHorizontalAlignment();
    
    /**
     * Alignments use the HorizontalAlignment and VerticalAlignment constant objects, not ints.
     */
    void setVerticalAlignment(VerticalAlignment constant);
    
    VerticalAlignment getVerticalAlignment();
    
    boolean isIgnoreMnemonicHint();
    
    void setIgnoreMnemonicHint(boolean ignoreMnemonicHint);
    
    /**
     * Sets an anti clockwise rotation.
     * 
     * @param angleDegrees The angle in degrees to be used. 0 = no rotation.
     */
    void setRotation(int angleDegrees);
    
    /**
     * Specifies whether the text displayed should wrap around the end of the 
     * widget.
     * 
     * @return True if words wrap at end of line, false otherwise.
     */
    boolean isWordWrap();
    
    /**
     * Sets whether the text displayed should wrap around the end of the 
     * widget.
     * 
     * @param value True to wrap text around at end of line to next line, false 
     * to not wrap around text at end of line.
     */
    void setWordWrap(boolean value);
}
