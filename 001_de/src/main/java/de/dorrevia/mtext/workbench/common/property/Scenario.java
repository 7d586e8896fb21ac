/*
 * Holds a named scenario with an editable display label and a serial initial index. Two scenarios
 * are equal exactly when their names match, so changing the label or the index never disturbs
 * hash-based lookups or map keys.
 */
package de.dorrevia.mtext.workbench.common.property;

import de.dorrevia.mtext.util.StringUtilities;

public class Scenario {

    private final String mName;
    private String mLabel;
    /**
     * Starts at 0 until setSerialInitialIndex is called and plays no part in equality.
     */
    private int mSerialInitialIndex;

    public Scenario(String name) {
        this(name, name);
    }

    public Scenario(String name, String label) {
        mName = name;
        // A label that StringUtilities.isEmpty reports as empty is replaced by the name, so the
        // label always has a value to show.
        if (StringUtilities.isEmpty(label)) {
            label = name;
        }
        mLabel = label;
    }

    public String getName() {
        return mName;
    }

    public String getLabel() {
        return mLabel;
    }

    public void setLabel(String label) {
        mLabel = label;
    }

    @Override
    public int hashCode() {
        return mName.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof Scenario)) {
            return false;
        }
        Scenario scenario = (Scenario) obj;
        return mName.equals(scenario.getName());
    }

    @Override
    public String toString() {
        return "Scenario" + " (" + mName + ", label: " + mLabel + ")";
    }

    public int getSerialInitialIndex() {
        return mSerialInitialIndex;
    }

    public void setSerialInitialIndex(int serialInitialIndex) {
        mSerialInitialIndex = serialInitialIndex;
    }

}
