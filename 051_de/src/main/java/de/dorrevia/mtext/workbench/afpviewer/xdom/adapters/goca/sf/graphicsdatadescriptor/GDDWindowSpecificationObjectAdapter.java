/*
 * Shows the window specification of a graphics data descriptor as a property node with nine leaf
 * children: flags, unit base, units per unit base in X and Y, image resolution and the four window
 * edges. It has a fixed name and no value of its own. createProperties reads each field from the
 * inherited mObject, using EnumFormatter for the unit base and PrimitiveTypeFormatter for every
 * other field.
 */
package de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.goca.sf.graphicsdatadescriptor;

import de.dorrevia.mtext.afpbox.goca.sf.GraphicsDataDescriptor;
import de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.ObjectAdapter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.formatters.EnumFormatter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.formatters.PrimitiveTypeFormatter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.property.LeafProperty;

public class GDDWindowSpecificationObjectAdapter extends ObjectAdapter<GraphicsDataDescriptor.GDDWindowSpecification>
{
    public GDDWindowSpecificationObjectAdapter(GraphicsDataDescriptor.GDDWindowSpecification describedClass)
    {
        super(describedClass);
    }

    @Override
    public String getPropertyName()
    {
        return "GDD Window Specification";
    }

    @Override
    public String getPropertyValue()
    {
        // Null is returned because the window specification has no single summary value; its data
        // appears only in the children.
        return null;
    }

    @Override
    public void createProperties()
    {
        addProperty(new LeafProperty("de.dorrevia.mtext.afpbox.goca.sf.GraphicsDataDescriptor.GDDWindowSpecification.mFlags",
                new PrimitiveTypeFormatter(mObject.mFlags)));
        // Unit base is the only field routed through EnumFormatter. That formatter must accept the
        // field's declared type for this call to compile.
        addProperty(new LeafProperty("de.dorrevia.mtext.afpbox.goca.sf.GraphicsDataDescriptor.GDDWindowSpecification.mUnitBase",
                new EnumFormatter(mObject.mUnitBase)));
        addProperty(new LeafProperty("de.dorrevia.mtext.afpbox.goca.sf.GraphicsDataDescriptor.GDDWindowSpecification.mUnitsPerUnitBaseX",
                new PrimitiveTypeFormatter(mObject.mUnitsPerUnitBaseX)));
        addProperty(new LeafProperty("de.dorrevia.mtext.afpbox.goca.sf.GraphicsDataDescriptor.GDDWindowSpecification.mUnitsPerUnitBaseY",
                new PrimitiveTypeFormatter(mObject.mUnitsPerUnitBaseY)));
        addProperty(new LeafProperty("de.dorrevia.mtext.afpbox.goca.sf.GraphicsDataDescriptor.GDDWindowSpecification.mImageResolutionXY",
                new PrimitiveTypeFormatter(mObject.mImageResolutionXY)));
        // The window edges are added in the order left, right, bottom, top. mObject is
        // dereferenced on each line, so it must be non-null before createProperties runs.
        addProperty(new LeafProperty("de.dorrevia.mtext.afpbox.goca.sf.GraphicsDataDescriptor.GDDWindowSpecification.mWindowLeft",
                new PrimitiveTypeFormatter(mObject.mWindowLeft)));
        addProperty(new LeafProperty("de.dorrevia.mtext.afpbox.goca.sf.GraphicsDataDescriptor.GDDWindowSpecification.mWindowRight",
                new PrimitiveTypeFormatter(mObject.mWindowRight)));
        addProperty(new LeafProperty("de.dorrevia.mtext.afpbox.goca.sf.GraphicsDataDescriptor.GDDWindowSpecification.mWindowBottom",
                new PrimitiveTypeFormatter(mObject.mWindowBottom)));
        addProperty(new LeafProperty("de.dorrevia.mtext.afpbox.goca.sf.GraphicsDataDescriptor.GDDWindowSpecification.mWindowTop",
                new PrimitiveTypeFormatter(mObject.mWindowTop)));
    }
}
