package de.dorrevia.mtext.tonic.charts.loader;

/**
 * Class combining a value with an associated label.
 */
public class ValueLabel {
    /** Value. */
    private final double mValue;

    /** Label. */
    private final String mLabel;

    /**
     * Constructor.
     *
     * @param value the value
     * @param label the label
     */
    public ValueLabel(final double value, final String label) {
        // Both fields are final and set only here, so an instance never changes after
        // construction.
        mValue = value;
        mLabel = label;
    }

    /**
     * Return the value.
     *
     * @return value as double
     */
    public double getValue() {
        return mValue;
    }

    /**
     * Return the label.
     *
     * @return label
     */
    public String getLabel() {
        return mLabel;
    }
}
