/*
 * Lets callers register and remove listeners for changes to a widget's value.
 */
package de.dorrevia.mtext.editor.device;

public interface IChangeNotifierWidget
{
    void addValueChangeListener(IValueChangedListener valueChangedListener);
    
    void removeValueChangeListener(IValueChangedListener valueChangedListener);
}
