/*
 * Exposes one font-pattern-map repeating group as a named property node with three leaf children:
 * character box width, character box height and pattern data offset. The node has a fixed display
 * name and no value of its own. createProperties reads each field from the inherited mObject and
 * wraps it in a PrimitiveTypeFormatter.
 */
package de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.foca.sf.fontpatternsmap;

import de.dorrevia.mtext.afpbox.foca.sf.FontPatternsMap;
import de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.ObjectAdapter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.formatters.PrimitiveTypeFormatter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.property.LeafProperty;

public class FNMRepeatingGroupObjectAdapter extends ObjectAdapter<FontPatternsMap.FNMRepeatingGroup>
{
    public FNMRepeatingGroupObjectAdapter(FontPatternsMap.FNMRepeatingGroup describedClass)
    {
        super(describedClass);
    }

    @Override
    public String getPropertyName()
    {
        return "FNM Repeating Group";
    }

    @Override
    public String getPropertyValue()
    {
        return null;
    }

    @Override
    public void createProperties()
    {
        // Each key is the enclosing class, nested class and field name joined into one dotted
        // string. mObject is dereferenced directly, so it must be non-null when this runs.
        addProperty(new LeafProperty("de.dorrevia.mtext.afpbox.foca.sf.FontPatternsMap.FNMRepeatingGroup.mCharacterBoxWidth",
                new PrimitiveTypeFormatter(mObject.mCharacterBoxWidth)));
        addProperty(new LeafProperty("de.dorrevia.mtext.afpbox.foca.sf.FontPatternsMap.FNMRepeatingGroup.mCharacterBoxHeight",
                new PrimitiveTypeFormatter(mObject.mCharacterBoxHeight)));
        addProperty(new LeafProperty("de.dorrevia.mtext.afpbox.foca.sf.FontPatternsMap.FNMRepeatingGroup.mPatternDataOffset",
                new PrimitiveTypeFormatter(mObject.mPatternDataOffset)));
    }
}
