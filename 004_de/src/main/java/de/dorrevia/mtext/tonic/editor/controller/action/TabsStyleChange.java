/*
 * Adds a tab stop to a paragraph's tabs or removes one, and returns the new list as the tabs
 * property value. Index -1 selects adding; the adding constructor takes either a given tab or
 * null, and null means a new tab is placed after the last one. isInRange is also used by
 * TabStyleChange and accepts positions from zero up to the paragraph width minus its left and
 * right indents.
 */
package de.dorrevia.mtext.tonic.editor.controller.action;

import de.dorrevia.mtext.tonic.dom.Par;
import de.dorrevia.mtext.tonic.dom.style.PropertyValues;
import de.dorrevia.mtext.tonic.dom.style.propgroup.AlignIndentProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.AlignIndentPropertyGroup;
import de.dorrevia.mtext.tonic.dom.style.proptypes.PropertiesFactory;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Tab;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Tabs;
import de.dorrevia.mtext.tonic.dom.style.proptypes.UnitValue;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class TabsStyleChange extends AbstractStyleChange<Tabs, AlignIndentPropertyGroup> {

    private final Par mPar;
    /**
     * -1 means add mTab; any other value is the position in the list of the tab to remove.
     */
    private final int mIndex;
    private final Tab mTab;
    private final int mParWidthMpt;

    public TabsStyleChange(Par par, Tab tab, int parWidthMpt) {
        this(par, -1, tab, parWidthMpt);
    }

    public TabsStyleChange(Par par, int index) {
        // removeTab never reads the width, so Integer.MAX_VALUE only fills the field.
        this(par, index, null, Integer.MAX_VALUE);
    }

    private TabsStyleChange(Par par, int index, Tab tab, int parWidthMpt) {
        super(AlignIndentProperties.TABS);

        mPar = par;
        mIndex = index;
        mTab = tab;
        mParWidthMpt = parWidthMpt;
    }

    @Override
    public PropertyValues evaluateStyle() {
        return mIndex == -1 ? addTab(mPar, mTab) : removeTab(mPar, mIndex);
    }

    private PropertyValues addTab(Par par, Tab tab) {
        // With a null tab this check is skipped, and the generated tab is checked after
        // createNextTab instead.
        if ((tab != null) && !isInRange(mPar, mParWidthMpt, tab.getPosition().getMpt())) {
            return PropertyValues.NO_CHANGE;
        }

        Tabs existing = par.getStyle().getTabs();
        List<Tab> newTabs = new ArrayList<Tab>();
        Tab newTab = null;
        // With no existing tabs, the factory default tab is used without any range check.
        if ((existing == null) || existing.isEmpty()) {
            newTab = tab == null ? PropertiesFactory.createDefaultTab() : tab;
        } else {
            // Sorting first makes the last entry the furthest tab for createNextTab and decides
            // which tab addDistinctTabs keeps at a shared position.
            existing.sort();
            addDistinctTabs(existing, newTabs);
            if (tab == null) {
                newTab = createNextTab(existing);
                if (!isInRange(mPar, mParWidthMpt, newTab.getPosition().getMpt())) {
                    return PropertyValues.NO_CHANGE;
                }
            } else if (containsTabOnPosition(existing, tab.getPosition())) {
                return PropertyValues.NO_CHANGE;
            } else {
                newTab = tab;
            }
        }
        newTabs.add(newTab);
        Tabs tabs = new Tabs(newTabs);
        // Only a given tab needs re-sorting. A generated tab always lies after the last sorted
        // tab, and the default tab is alone in the list.
        if (newTab == tab) {
            tabs.sort();
        }
        return createPropertyValue(tabs);
    }

    /**
     * Example: a width of 170000 mpt with a left indent of 20000 and a right indent of 10000 gives
     * a maximum of 140000. A position of 140000 passes, while 140001 and any negative position
     * fail.
     */
    static boolean isInRange(Par par, int parWidthMpt, int positionMpt) {
        if (positionMpt < 0) {
            return false;
        }
        int max = getMaxTabPos(par, parWidthMpt);
        if (positionMpt <= max) {
            return true;
        }
        return false;
    }

    private static int getMaxTabPos(Par par, int parWidthMpt) {
        UnitValue leftIndent = par.getStyle().getLeftIndent();
        UnitValue rightIndent = par.getStyle().getRightIndent();
        // A null indent counts as zero.
        int max = parWidthMpt -
                (leftIndent == null ? 0 : leftIndent.getMpt()) -
                (rightIndent == null ? 0 : rightIndent.getMpt());
        return max;
    }

    private static void addDistinctTabs(Tabs existing, List<Tab> newTabs) {
        // The first tab seen at each position wins; later tabs with an equal position are dropped.
        Set<UnitValue> occupiedPositions = new HashSet<UnitValue>();
        for (Tab tab : existing) {
            if (!occupiedPositions.contains(tab.getPosition())) {
                occupiedPositions.add(tab.getPosition());
                newTabs.add(tab);
            }
        }
    }

    /**
     * Proposes a default-type tab 1 cm after the last tab. If max is not beyond that, it falls
     * back to maxPos, 1000 mpt short of max, as long as that still lies after the last tab.
     * Otherwise the 1 cm step is kept, and addTab rejects it unless it lands exactly on max.
     */
    private Tab createNextTab(Tabs existing) {
        Tab lastTab = existing.get(existing.size() - 1);
        Tab defaultTab = PropertiesFactory.createDefaultTab();

        int max = getMaxTabPos(mPar, mParWidthMpt);
        // The round trip through cm stores max minus 1000 mpt as a centimetre-based value.
        UnitValue maxPos = UnitValue.valueOf(
                UnitValue.valueOf(max - 1000, UnitValue.Unit.MPT).getValue(UnitValue.Unit.CM),
                UnitValue.Unit.CM
        );

        UnitValue lastTabPos = lastTab.getPosition();
        UnitValue nextPos = UnitValue.valueOf(lastTabPos.getValue(UnitValue.Unit.CM) + 1.0, UnitValue.Unit.CM);

        // one centimetre after the last tab, clamped to just before the maximum position
        return new Tab(
                (max > nextPos.getMpt()) || (maxPos.getMpt() <= lastTabPos.getMpt()) ? nextPos : maxPos,
                defaultTab.getTabType(),
                defaultTab.getUnderlineStyle()
        );
    }

    private static boolean containsTabOnPosition(Tabs tabs, UnitValue position) {
        for (Tab tab : tabs) {
            if (tab.getPosition().equals(position)) {
                return true;
            }
        }
        return false;
    }

    private PropertyValues removeTab(Par par, int index) {
        Tabs tabs = par.getStyle().getTabs();
        // Null or empty tabs give no change; an index past the end removes nothing but still
        // yields a new tabs value.
        if ((tabs == null) || (tabs.size() == 0)) {
            return PropertyValues.NO_CHANGE;
        }
        List<Tab> newTabs = new ArrayList<Tab>();
        for (int i = 0; i < tabs.size(); i++) {
            Tab tab = tabs.get(i);
            if (i != index) {
                newTabs.add(tab);
            }
        }
        return createPropertyValue(PropertiesFactory.createTabs(newTabs));
    }
}
