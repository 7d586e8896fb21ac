package de.dorrevia.mtext.workbench.afpviewer.xdom.formatters;

/**
 * Base of the formatters: holds the text of one value as the property views and labels show it.
 */
public abstract class ValueFormatter {

    private final String mFormattedValue;

    protected ValueFormatter(String formattedValue) {
        mFormattedValue = formattedValue;
    }

    public String getFormattedValue() {
        return mFormattedValue;
    }

    @Override
    public String toString() {
        return mFormattedValue;
    }
}
