/*
 * Presents a font-position repeating group as a property node with six leaf children covering its
 * height metrics and underscore settings. It has a fixed name and no value of its own.
 * createProperties builds the children from fields of the inherited mObject, in call order.
 */
package de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.foca.sf.fontposition;

import de.dorrevia.mtext.afpbox.foca.sf.FontPosition;
import de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.ObjectAdapter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.formatters.ObjectFormatter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.formatters.PrimitiveTypeFormatter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.property.LeafProperty;

public class FNPRepeatingGroupObjectAdapter extends ObjectAdapter<FontPosition.FNPRepeatingGroup>
{
    public FNPRepeatingGroupObjectAdapter(FontPosition.FNPRepeatingGroup describedClass)
    {
        super(describedClass);
    }

    @Override
    public String getPropertyName()
    {
        return "FNP Repeating Group";
    }

    @Override
    public String getPropertyValue()
    {
        // Null is returned because the group is described only through the child properties added
        // in createProperties.
        return null;
    }

    @Override
    public void createProperties()
    {
        // The two height fields go through ObjectFormatter and the remaining four through
        // PrimitiveTypeFormatter. Each formatter constructor must accept the field's declared
        // type, so changing a field's type means choosing a matching formatter for the call to
        // compile.
        addProperty(new LeafProperty("de.dorrevia.mtext.afpbox.foca.sf.FontPosition.FNPRepeatingGroup.mLowercaseHeight",
                new ObjectFormatter(mObject.mLowercaseHeight)));
        addProperty(new LeafProperty("de.dorrevia.mtext.afpbox.foca.sf.FontPosition.FNPRepeatingGroup.mCapitalMHeight",
                new ObjectFormatter(mObject.mCapitalMHeight)));
        addProperty(new LeafProperty("de.dorrevia.mtext.afpbox.foca.sf.FontPosition.FNPRepeatingGroup.mMaxAscenderHeight",
                new PrimitiveTypeFormatter(mObject.mMaxAscenderHeight)));
        addProperty(new LeafProperty("de.dorrevia.mtext.afpbox.foca.sf.FontPosition.FNPRepeatingGroup.mMaxDescenderHeight",
                new PrimitiveTypeFormatter(mObject.mMaxDescenderHeight)));
        addProperty(new LeafProperty("de.dorrevia.mtext.afpbox.foca.sf.FontPosition.FNPRepeatingGroup.mUnderscoreWidth",
                new PrimitiveTypeFormatter(mObject.mUnderscoreWidth)));
        addProperty(new LeafProperty("de.dorrevia.mtext.afpbox.foca.sf.FontPosition.FNPRepeatingGroup.mUnderscorePosition",
                new PrimitiveTypeFormatter(mObject.mUnderscorePosition)));

    }
}
