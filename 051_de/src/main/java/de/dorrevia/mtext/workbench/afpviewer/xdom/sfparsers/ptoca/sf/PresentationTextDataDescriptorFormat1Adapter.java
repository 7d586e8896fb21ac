/*
 * Parses an AFP leaf node as a PresentationTextDataDescriptorFormat1 and exposes six of its fields
 * as leaf properties. The constructor parses the node once through getParser and hands the result
 * to the superclass. createProperties later reads the parsed values through the inherited
 * mParsedSF, so it only formats values that were already read.
 */
package de.dorrevia.mtext.workbench.afpviewer.xdom.sfparsers.ptoca.sf;

import de.dorrevia.mtext.afpbox.dom.AFPLeafNode;
import de.dorrevia.mtext.afpbox.ptoca.sf.PresentationTextDataDescriptorFormat1;
import de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.sf.AbstractParsedSFAdapter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.factories.context.StructuredFieldAccessorFactory;
import de.dorrevia.mtext.workbench.afpviewer.xdom.formatters.EnumFormatter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.formatters.PrimitiveTypeFormatter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.property.LeafProperty;

import java.io.IOException;

public class PresentationTextDataDescriptorFormat1Adapter extends AbstractParsedSFAdapter<PresentationTextDataDescriptorFormat1>
{
    public PresentationTextDataDescriptorFormat1Adapter(AFPLeafNode leafNode) throws IOException
    {
        // getParser is static because it runs inside the super call, before the instance exists.
        // If building the accessor or parsing throws an IOException, construction ends and no
        // adapter is made.
        super(getParser(leafNode));
    }

    private static PresentationTextDataDescriptorFormat1 getParser(AFPLeafNode leafNode) throws IOException
    {
        return new PresentationTextDataDescriptorFormat1(
            new StructuredFieldAccessorFactory().build(leafNode));
    }

    @Override
    public void createProperties()
    {
        // Each key is the parser class's full name plus a field name, for example
        // "de.dorrevia.mtext.afpbox.ptoca.sf.PresentationTextDataDescriptorFormat1.mUnitBaseX", so
        // moving or renaming that class changes all six keys.
        addProperty(new LeafProperty(PresentationTextDataDescriptorFormat1.class.getName() + ".mUnitBaseX",
            new EnumFormatter(mParsedSF.mUnitBaseX)));
        addProperty(new LeafProperty(PresentationTextDataDescriptorFormat1.class.getName() + ".mUnitBaseY",
            new EnumFormatter(mParsedSF.mUnitBaseY)));
        // The two unit bases above use EnumFormatter, while the unit counts and extents from here
        // on use PrimitiveTypeFormatter.
        addProperty(new LeafProperty(PresentationTextDataDescriptorFormat1.class.getName() + ".mUnitsPerUnitBaseX",
            new PrimitiveTypeFormatter(mParsedSF.mUnitsPerUnitBaseX)));
        addProperty(new LeafProperty(PresentationTextDataDescriptorFormat1.class.getName() + ".mUnitsPerUnitBaseY",
            new PrimitiveTypeFormatter(mParsedSF.mUnitsPerUnitBaseY)));
        addProperty(new LeafProperty(PresentationTextDataDescriptorFormat1.class.getName() + ".mExtentX",
            new PrimitiveTypeFormatter(mParsedSF.mExtentX)));
        addProperty(new LeafProperty(PresentationTextDataDescriptorFormat1.class.getName() + ".mExtentY",
            new PrimitiveTypeFormatter(mParsedSF.mExtentY)));
    }
}
