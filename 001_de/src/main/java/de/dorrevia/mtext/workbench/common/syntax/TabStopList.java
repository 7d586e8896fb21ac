package de.dorrevia.mtext.workbench.common.syntax;

import de.dorrevia.mtext.editor.model.TabStop;

import java.util.ArrayList;
import java.util.List;

/**
 * The tab stops of a paragraph or style (property "Tabs" of .PAR and .STYLE). The list is copied,
 * so it does not change once created.
 */
public class TabStopList {
    private final List<TabStop> mTabs;

    public TabStopList(final List<TabStop> tabs) {
        mTabs = new ArrayList<TabStop>(tabs);
    }

    /**
     * Returns the number of tab stops.
     */
    public int getCount() {
        return mTabs.size();
    }

    /**
     * Returns the tab stop at the index.
     */
    public TabStop get(final int index) {
        return mTabs.get(index);
    }

    /**
     * Returns the MText form of the list as the parser reads it: the tab stops in brackets,
     * separated by commas, e.g. "(<2cm,>10cm)".
     */
    @Override
    public String toString() {
        final StringBuilder result = new StringBuilder("(");
        for (int i = 0; i < mTabs.size(); i++) {
            if (i > 0) {
                result.append(',');
            }
            result.append(mTabs.get(i).toMTextString());
        }
        return result.append(')').toString();
    }

    @Override
    public int hashCode() {
        return mTabs.hashCode();
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        return mTabs.equals(((TabStopList) obj).mTabs);
    }
}
