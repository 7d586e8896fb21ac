package de.dorrevia.mtext.editor.device;

/**
 * Specifies the constants used for the form layout.
 */
public interface IFormLayout
{
    /**
     * Attachment kinds go to dstAnchor, and the edge constants TOP to RIGHT go to srcAnchor and
     * otherAnchor.
     */
    final int ATTACH_NONE = 0;
    final int ATTACH_FORM = 1;
    final int ATTACH_COMPONENT = 2;
    
    final int ATTACH_OPPOSITE_COMPONENT = 3;
    
    final int ATTACH_CENTER = 4;
    
    final int TOP = 0;
    final int LEFT = 1;
    final int BOTTOM = 2;
    final int RIGHT = 3;
}
