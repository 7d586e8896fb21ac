/*
 * Lays out the current default drawing settings of a graphics data descriptor as one property node
 * with twenty-two leaf children. The node carries a fixed name and no value. createProperties
 * walks the mix, line, character, marker, pattern and arc settings in that order, reading each one
 * straight from the inherited mObject. Settings are wrapped either in EnumFormatter or in
 * ObjectFormatter.
 */
package de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.goca.sf.graphicsdatadescriptor;

import de.dorrevia.mtext.afpbox.goca.sf.GraphicsDataDescriptor;
import de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.ObjectAdapter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.formatters.EnumFormatter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.formatters.ObjectFormatter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.property.LeafProperty;

public class GDDCurrentDefaultsObjectAdapter extends ObjectAdapter<GraphicsDataDescriptor.GDDCurrentDefaults>
{
    public GDDCurrentDefaultsObjectAdapter(GraphicsDataDescriptor.GDDCurrentDefaults describedClass)
    {
        super(describedClass);
    }

    @Override
    public String getPropertyName()
    {
        return "GDD Current Defaults";
    }

    @Override
    public String getPropertyValue()
    {
        // No single value summarises the defaults, so null is returned and the content is exposed
        // only through the children.
        return null;
    }

    @Override
    public void createProperties()
    {
        // Properties are added in call order. Each key is the full dotted path of the nested class
        // plus the field name. The compiler does not tie this string to the field, so renaming a
        // field leaves its key unchanged unless it is edited by hand.
        addProperty(new LeafProperty("de.dorrevia.mtext.afpbox.goca.sf.GraphicsDataDescriptor.GDDCurrentDefaults.mForegroundMix",
                new EnumFormatter(mObject.mForegroundMix)));
        addProperty(new LeafProperty("de.dorrevia.mtext.afpbox.goca.sf.GraphicsDataDescriptor.GDDCurrentDefaults.mBackgroundMix",
                new EnumFormatter(mObject.mBackgroundMix)));
        addProperty(new LeafProperty("de.dorrevia.mtext.afpbox.goca.sf.GraphicsDataDescriptor.GDDCurrentDefaults.mLineType",
                new EnumFormatter(mObject.mLineType)));
        // Line width uses ObjectFormatter, unlike the EnumFormatter settings around it. The
        // formatter chosen must accept the field's declared type for the call to compile.
        addProperty(new LeafProperty("de.dorrevia.mtext.afpbox.goca.sf.GraphicsDataDescriptor.GDDCurrentDefaults.mLineWidth",
                new ObjectFormatter(mObject.mLineWidth)));
        addProperty(new LeafProperty("de.dorrevia.mtext.afpbox.goca.sf.GraphicsDataDescriptor.GDDCurrentDefaults.mLineEnd",
                new EnumFormatter(mObject.mLineEnd)));
        addProperty(new LeafProperty("de.dorrevia.mtext.afpbox.goca.sf.GraphicsDataDescriptor.GDDCurrentDefaults.mLineJoin",
                new EnumFormatter(mObject.mLineJoin)));
        // Normal line width is added after line join rather than next to line width. Inserting a
        // new setting anywhere shifts the position of every later child.
        addProperty(new LeafProperty("de.dorrevia.mtext.afpbox.goca.sf.GraphicsDataDescriptor.GDDCurrentDefaults.mNormalLineWidth",
                new ObjectFormatter(mObject.mNormalLineWidth)));
        // The character settings mix formatters: angle, cell, set and shear use ObjectFormatter,
        // while direction and precision use EnumFormatter.
        addProperty(new LeafProperty("de.dorrevia.mtext.afpbox.goca.sf.GraphicsDataDescriptor.GDDCurrentDefaults.mCharacterAngle",
                new ObjectFormatter(mObject.mCharacterAngle)));
        addProperty(new LeafProperty("de.dorrevia.mtext.afpbox.goca.sf.GraphicsDataDescriptor.GDDCurrentDefaults.mCharacterCell",
                new ObjectFormatter(mObject.mCharacterCell)));
        addProperty(new LeafProperty("de.dorrevia.mtext.afpbox.goca.sf.GraphicsDataDescriptor.GDDCurrentDefaults.mCharacterDirection",
                new EnumFormatter(mObject.mCharacterDirection)));
        addProperty(new LeafProperty("de.dorrevia.mtext.afpbox.goca.sf.GraphicsDataDescriptor.GDDCurrentDefaults.mCharacterPrecision",
                new EnumFormatter(mObject.mCharacterPrecision)));
        addProperty(new LeafProperty("de.dorrevia.mtext.afpbox.goca.sf.GraphicsDataDescriptor.GDDCurrentDefaults.mCharacterSet",
                new ObjectFormatter(mObject.mCharacterSet)));
        addProperty(new LeafProperty("de.dorrevia.mtext.afpbox.goca.sf.GraphicsDataDescriptor.GDDCurrentDefaults.mCharacterShear",
                new ObjectFormatter(mObject.mCharacterShear)));
        addProperty(new LeafProperty("de.dorrevia.mtext.afpbox.goca.sf.GraphicsDataDescriptor.GDDCurrentDefaults.mMarkerPrecision",
                new EnumFormatter(mObject.mMarkerPrecision)));
        addProperty(new LeafProperty("de.dorrevia.mtext.afpbox.goca.sf.GraphicsDataDescriptor.GDDCurrentDefaults.mMarkerSet",
                new ObjectFormatter(mObject.mMarkerSet)));
        addProperty(new LeafProperty("de.dorrevia.mtext.afpbox.goca.sf.GraphicsDataDescriptor.GDDCurrentDefaults.mMarkerSymbol",
                new ObjectFormatter(mObject.mMarkerSymbol)));
        addProperty(new LeafProperty("de.dorrevia.mtext.afpbox.goca.sf.GraphicsDataDescriptor.GDDCurrentDefaults.mPatternSet",
                new ObjectFormatter(mObject.mPatternSet)));
        addProperty(new LeafProperty("de.dorrevia.mtext.afpbox.goca.sf.GraphicsDataDescriptor.GDDCurrentDefaults.mPatternSymbol",
                new ObjectFormatter(mObject.mPatternSymbol)));
        // The arc parameters come last and are added in the order major X, minor Y, minor X, major
        // Y.
        addProperty(new LeafProperty("de.dorrevia.mtext.afpbox.goca.sf.GraphicsDataDescriptor.GDDCurrentDefaults.mArcMajorX",
                new ObjectFormatter(mObject.mArcMajorX)));
        addProperty(new LeafProperty("de.dorrevia.mtext.afpbox.goca.sf.GraphicsDataDescriptor.GDDCurrentDefaults.mArcMinorY",
                new ObjectFormatter(mObject.mArcMinorY)));
        addProperty(new LeafProperty("de.dorrevia.mtext.afpbox.goca.sf.GraphicsDataDescriptor.GDDCurrentDefaults.mArcMinorX",
                new ObjectFormatter(mObject.mArcMinorX)));
        addProperty(new LeafProperty("de.dorrevia.mtext.afpbox.goca.sf.GraphicsDataDescriptor.GDDCurrentDefaults.mArcMajorY",
                new ObjectFormatter(mObject.mArcMajorY)));
    }
}
