package de.dorrevia.mtext.editor.device;

/**
 * ISpinner uses a basic value of type Object. This is the value shown
 * in the text field.
 */
public interface ISpinner extends IControl, IChangeNotifierWidget
{
    /**
     * Gets the value.
     */
    Object getValue();
    /**
     * Sets the value.
     */
    void setValue(Object value);
    
    /**
     * Returns the next value, if existing.
     */
    Object getNextValue();
    /**
     * Returns the previous value, if existing.
     */
    Object getPreviousValue();
}
