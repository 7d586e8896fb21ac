/*
 * Style property holding a list of tab stops, with one child per Tab. changeValue, addChildValue
 * and deleteChild each build a fresh Tabs value and hand it to applyValue. changeValue passes on
 * the caller's sourceObjectPath, while add and delete build their path with StyleTreeModelUtils. A
 * new tab is placed 1 cm past the last existing position, and deleting the only tab clears the
 * property to null.
 */
package de.dorrevia.mtext.tonic.workbench.common.properties.style.model;

import de.dorrevia.mtext.tonic.dom.style.Property;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Tab;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Tabs;
import de.dorrevia.mtext.tonic.dom.style.proptypes.UnitValue;
import de.dorrevia.mtext.tonic.workbench.common.properties.style.StyleTreeModelUtils;
import de.dorrevia.mtext.tonic.workbench.common.properties.style.factories.DefaultValueFactories;

import java.util.ArrayList;
import java.util.List;

public class TabsPropertyObject extends ParentedPropertyObject<Tabs> implements ITypeListAbstractPropertyObject
{
    public TabsPropertyObject(IStyleObject parent, Property property, Tabs propertyValue)
    {
        super(parent, property, propertyValue);
    }

    @Override
    public void changeValue(PropertyValueObject child, String name, Object value, List<Integer> sourceObjectPath)
    {
        Tabs objectValue = getValue();

        List<Tab> newTabs = new ArrayList<>();

        List<PropertyValueObject> children = getChildren();
        // Child i is paired with objectValue.get(i), so the children must follow the order of the
        // tabs in the current value; only the child equal to the edited one gets the new value.
        for (int i = 0; i < children.size(); i++)
        {
            // Bei Eigenschaft der Arryliste
            if (children.get(i).equals(child))
                newTabs.add((Tab) value);
            else
                newTabs.add(objectValue.get(i));
        }
        applyValue(new Tabs(newTabs), sourceObjectPath);
    }

    @Override
    public void addChildValue()
    {

        List<Tab> newTabs = new ArrayList<>();

        Double nextPosition = null;
        Tabs value = getValue();
        if (value != null)
        {
            // Example: tabs at 2 cm and 5 cm give a nextPosition of 6.0; with no value or no tabs,
            // nextPosition stays null and the default factory receives null.
            value.sort();
            for (Tab childTab : value.getTabs())
            {
                newTabs.add(childTab);
            }
            if (!newTabs.isEmpty())
            {
                Tab lastTab = newTabs.get(newTabs.size() - 1);
                // nächste Tabulatorposition ergibt sich daraus, dass man in dem Versatz den letzten Größten Wert nimmt und 1cm weiter zählt, wenn die Liste schon nicht leer war
                nextPosition = lastTab.getPosition().getValue(UnitValue.Unit.CM) + 1.0;
            }
        }

        Tab defaultTab = DefaultValueFactories.createDefaultValue(Tab.class, nextPosition);
        newTabs.add(defaultTab);
        List<Integer> path = StyleTreeModelUtils.createPathToParentPropertyObject(this);

        // The path ends with the new tab's index, for example 2 when two tabs existed before, so
        // the change refers to the added child.
        path.add(newTabs.size() - 1);

        applyValue(new Tabs(newTabs), path);
    }

    @Override
    public void deleteChild(PropertyValueObject propertyValueObject)
    {
        List<Tab> result = new ArrayList<>();
        // Children are compared by identity here, unlike equals in changeValue, and the kept
        // values come from the child objects rather than from getValue.
        for (PropertyValueObject child : mChildren)
        {
            if (child != propertyValueObject)
                result.add((Tab) child.getValue());
        }

        List<Integer> path = StyleTreeModelUtils.createPathToParentPropertyObject(this);
        applyValue(result.isEmpty() ? null : new Tabs(result), path);
    }

    @Override
    public Object getChildDefaultValue(String name)
    {
        return null;
    }
}
