package de.dorrevia.license;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The postal address of a licensee as it will be part of the license file: one string a line.
 *
 */
public class Address {

    private final List<String> mLines;

    /**
     * Create a new instance.
     * 
     * @param lines The address lines in order. Must not be null, may be empty.
     */
    public Address(List<String> lines) {
        mLines = new ArrayList<String>(lines);
    }

    /**
     * Get the address lines in the order given to the constructor.
     */
    public List<String> getLines() {
        return Collections.unmodifiableList(mLines);
    }

    @Override
    public String toString() {
        StringBuilder result = new StringBuilder();
        result.append("    Address:\n");
        for (String line : mLines) {
            License.info(result, 8, "Line", line);
        }
        return result.toString();
    }

    @Override
    public int hashCode() {
        return mLines.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null || getClass() != obj.getClass())
            return false;
        return mLines.equals(((Address)obj).mLines);
    }

}
