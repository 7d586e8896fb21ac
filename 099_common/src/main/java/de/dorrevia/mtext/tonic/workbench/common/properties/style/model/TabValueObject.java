/*
 * Child node for a single Tab, whose own children are named Position, TabType and UnderlineStyle.
 * changeValue builds a new Tab from the current one, replacing only the part whose name was
 * edited, and passes it with the source path to applyValue. getChildDefaultValue reads the same
 * three parts from the default Tab.
 */
package de.dorrevia.mtext.tonic.workbench.common.properties.style.model;

import de.dorrevia.mtext.tonic.dom.style.proptypes.Tab;
import de.dorrevia.mtext.tonic.dom.style.proptypes.TabType;
import de.dorrevia.mtext.tonic.dom.style.proptypes.UnderlineStyle;
import de.dorrevia.mtext.tonic.dom.style.proptypes.UnitValue;

import java.util.List;

public class TabValueObject extends ParentedPropertyValueObject<Tab>
{
    public TabValueObject(PropertyValueObjectParent parent, Tab value, String name)
    {
        super(parent, value, name);
    }

    @Override
    public void changeValue(PropertyValueObject child, String name, Object value, List<Integer> sourceObjectPath)
    {
        Tab objectValue = getValue();

        // When the name matches none of the three parts, every part is copied from the current
        // Tab, so applyValue still receives a new, equal Tab.
        UnitValue position = name.equals("Position") ? (UnitValue) value : objectValue.getPosition();
        TabType tabType = name.equals("TabType") ? (TabType) value : objectValue.getTabType();
        UnderlineStyle underlineStyle =
                name.equals("UnderlineStyle") ? (UnderlineStyle) value : objectValue.getUnderlineStyle();

        applyValue(new Tab(position, tabType, underlineStyle), sourceObjectPath);
    }

    @Override
    public Object getChildDefaultValue(String name)
    {
        Tab defaultTab = getDefaultValue();

        if (name.equals("Position"))
            return defaultTab.getPosition();
        else if (name.equals("TabType"))
            return defaultTab.getTabType();
        else if (name.equals("UnderlineStyle"))
            return defaultTab.getUnderlineStyle();

        // Names other than the three parts have no default.
        return null;
    }
}
