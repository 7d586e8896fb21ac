package de.dorrevia.mtext.datasplitting;

/**
 * A single rule definition for the data splitting header.
 *
 */
public class DataSplittingHeaderRule {
    private String mXPath;

    /**
     * Stores the XPath exactly as given; null is accepted, and toString then returns null.
     */
    public DataSplittingHeaderRule(String xPath) {
        mXPath = xPath;
    }

    /**
     * Returns the XPath expression associated with this rule.
     *
     * @return The XPath expression
     *
     */
    public String getXPath() {
        return mXPath;
    }

    public void setXPath(String xPath) {
        mXPath = xPath;
    }

    @Override
    public String toString() {
        return mXPath;
    }
}
