package de.dorrevia.mtext.editor.device;

/**
 * Spinner with minimum and maximum values.
 */
public interface INumericSpinner extends ISpinner
{
    /**
     * The bounds are typed Comparable, not as a specific numeric type.
     */
    Comparable getMinimum();
    Comparable getMaximum();
    
    void setMinimum(Comparable minValue);
    void setMaximum(Comparable maxValue);
}
