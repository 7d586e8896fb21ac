package de.dorrevia.mtext.editor.device;

/**
 * Represents a composite with special features like background image and
 * background color.
 */
public interface IPanel extends IComposite, IImage
{
    /**
     * A panel combines children, an image background and a border style.
     */
    BorderStyle getBorderStyle();
    
    void setBorderStyle(BorderStyle value);
}
