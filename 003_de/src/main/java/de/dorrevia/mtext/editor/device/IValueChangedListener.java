package de.dorrevia.mtext.editor.device;

public interface IValueChangedListener
{
    /**
     * Called before a change is applied.
     */
    boolean beforeChange(IWidget widget, String text, int startPosition, int endPosition, String newText);
    
    /**
     * Gets the resulting text, while beforeChange gets the old text, the replaced range and the
     * new text.
     */
    void valueChanged(IWidget widget, String text);
}
