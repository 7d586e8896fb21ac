package de.dorrevia.mtext.editor.device;

/**
 * Represents a control that has/displays some text.
 */
public interface ITextWidget
{
    /**
     * Text shown by the widget. setText replaces it, and its overload takes an extra flag.
     */
    String getText();
    
    /**
     * Sets a new text.
     */
    void setText(String value);
    
    void setText(String value, boolean beriteText);
}
