package de.dorrevia.mtext.datasplitting;

/**
 * A single rule definition for the data splitting model.
 *
 */
public class DataSplittingXPathRule {
    /**
     * The XPath expression
     */
    private String mXPath;

    public DataSplittingXPathRule(String xPath) {
        mXPath = xPath;
    }

    /**
     * Returns the XPath expression associated with this rule.
     *
     * @return The XPath expression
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

    /**
     * Equality and hash use only the XPath text, so rules with the same expression collapse in
     * sets. A null XPath makes hashCode throw, and makes equals throw when the other rule's XPath
     * is null.
     */
    @Override
    public int hashCode() {
        return mXPath.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof DataSplittingXPathRule)) {
            return false;
        }
        return ((DataSplittingXPathRule) obj).mXPath.equals(mXPath);
    }
}
