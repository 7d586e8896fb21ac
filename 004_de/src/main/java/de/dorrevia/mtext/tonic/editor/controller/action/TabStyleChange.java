/*
 * Replaces one tab stop of a paragraph with an edited tab carried in a grid action parameter,
 * whose key is the index of the tab to replace. The edited position is first checked against the
 * paragraph's usable width through TabsStyleChange.isInRange. The rebuilt list is then wrapped in
 * Tabs, sorted and returned as the new tabs property value.
 */
package de.dorrevia.mtext.tonic.editor.controller.action;

import de.dorrevia.mtext.tonic.dom.Par;
import de.dorrevia.mtext.tonic.dom.style.PropertyValues;
import de.dorrevia.mtext.tonic.dom.style.propgroup.AlignIndentProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.AlignIndentPropertyGroup;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Tab;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Tabs;
import de.dorrevia.mtext.tonic.ui.common.GridActionParameter;

import java.util.ArrayList;
import java.util.List;

public class TabStyleChange extends AbstractStyleChange<Tabs, AlignIndentPropertyGroup> {
    private final Par mPar;
    private final GridActionParameter mParameter;
    /**
     * A value of zero or less turns off the range check in changeTab.
     */
    private final int mParWidthMpt;

    public TabStyleChange(Par par, GridActionParameter parameter, int parWidthMpt) {
        super(AlignIndentProperties.TABS);

        mPar = par;
        mParameter = parameter;
        mParWidthMpt = parWidthMpt;
    }

    @Override
    public PropertyValues evaluateStyle() {
        return changeTab(mPar, mParameter);
    }

    private PropertyValues changeTab(Par par, GridActionParameter parameter) {
        // The parameter object must be a Tab, otherwise the cast throws ClassCastException.
        Tab edited = (Tab) parameter.getParameter();
        if ((mParWidthMpt > 0) && !TabsStyleChange.isInRange(par, mParWidthMpt, edited.getPosition().getMpt())) {
            return PropertyValues.NO_CHANGE;
        }

        Tabs tabs = par.getStyle().getTabs();
        // A key outside 0 to size minus 1 matches no entry, so the tabs are copied unchanged and
        // then sorted.
        int index = parameter.getKey();

        List<Tab> newTabs = new ArrayList<Tab>();
        for (int i = 0; i < tabs.size(); i++) {
            Tab tab = tabs.get(i);
            if (i == index) {
                newTabs.add(edited);
            } else {
                newTabs.add(tab);
            }
        }

        // Sorting puts the edited tab back in order. If the tab at index 0 moves from 1 cm to 5 cm
        // past a tab at 3 cm, the result lists 3 cm before 5 cm.
        Tabs sortedDistinctTabs = new Tabs(newTabs);
        sortedDistinctTabs.sort();
        return createPropertyValue(sortedDistinctTabs);
    }
}
