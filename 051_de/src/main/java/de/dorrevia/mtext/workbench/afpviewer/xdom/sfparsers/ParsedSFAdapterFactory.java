/*
 * Turns a leaf node of the AFP document tree into an adapter object chosen by the node's numeric
 * type identifier. The single static method reads the identifier once, switches over a fixed table
 * of known values, and constructs the matching adapter around the same node. A null node, an
 * identifier missing from the table, or an IOException raised while selecting or building an
 * adapter each ends in an UnknownParsedSFAdapter, so a caller gets an adapter object whenever the
 * method returns normally. No state is kept between calls, so the method can be invoked in any
 * order and as often as needed.
 */
package de.dorrevia.mtext.workbench.afpviewer.xdom.sfparsers;

import de.dorrevia.mtext.afpbox.dom.AFPLeafNode;
import de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.sf.AbstractParsedSFAdapter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.sf.custom.TagLogicalElementAdapter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.sf.custom.UnknownParsedSFAdapter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.sf.custom.foca.FontNameMapAdapter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.sf.custom.ioca.ImageDataDescriptorAdapter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.sf.custom.ioca.ImagePictureDataAdapter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.sf.custom.ptoca.PresentationTextDataAdapter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.sf.custom.ptoca.PresentationTextDataDescriptorFormat2Adapter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.sfparsers.bcoca.sf.BarCodeDataAdapter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.sfparsers.bcoca.sf.BarCodeDataDescriptorAdapter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.sfparsers.foca.sf.BeginCodePageAdapter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.sfparsers.foca.sf.BeginCodedFontAdapter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.sfparsers.foca.sf.BeginFontAdapter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.sfparsers.foca.sf.CodePageControlAdapter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.sfparsers.foca.sf.CodePageDescriptorAdapter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.sfparsers.foca.sf.CodePageIndexAdapter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.sfparsers.foca.sf.CodedFontControlAdapter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.sfparsers.foca.sf.CodedFontIndexAdapter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.sfparsers.foca.sf.FontControlAdapter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.sfparsers.foca.sf.FontDescriptorAdapter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.sfparsers.foca.sf.FontIndexAdapter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.sfparsers.foca.sf.FontOrientationAdapter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.sfparsers.foca.sf.FontPatternsAdapter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.sfparsers.foca.sf.FontPatternsMapAdapter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.sfparsers.foca.sf.FontPositionAdapter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.sfparsers.goca.sf.GraphicsDataAdapter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.sfparsers.goca.sf.GraphicsDataDescriptorAdapter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.sfparsers.imimage.sf.BeginIMImageObjectAdapter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.sfparsers.imimage.sf.IMImageCellPositionAdapter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.sfparsers.imimage.sf.IMImageInputDescriptorAdapter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.sfparsers.imimage.sf.IMImageOutputControlAdapter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.sfparsers.imimage.sf.IMImageRasterDataAdapter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.sfparsers.ptoca.sf.PresentationTextDataDescriptorFormat1Adapter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.sfparsers.sf.parsed.BeginActiveEnvGroupAdapter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.sfparsers.sf.parsed.BeginBarCodeObjectAdapter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.sfparsers.sf.parsed.BeginDocumentAdapter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.sfparsers.sf.parsed.BeginDocumentEnvGroupAdapter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.sfparsers.sf.parsed.BeginFormMapAdapter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.sfparsers.sf.parsed.BeginGraphicsObjectAdapter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.sfparsers.sf.parsed.BeginImageObjectAdapter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.sfparsers.sf.parsed.BeginMediumMapAdapter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.sfparsers.sf.parsed.BeginNamedPageGroupAdapter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.sfparsers.sf.parsed.BeginObjectContainerAdapter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.sfparsers.sf.parsed.BeginObjectEnvGroupAdapter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.sfparsers.sf.parsed.BeginOverlayAdapter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.sfparsers.sf.parsed.BeginPageAdapter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.sfparsers.sf.parsed.BeginPageSegmentAdapter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.sfparsers.sf.parsed.BeginPresentationTextObjectAdapter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.sfparsers.sf.parsed.BeginPrintFileAdapter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.sfparsers.sf.parsed.BeginResourceAdapter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.sfparsers.sf.parsed.BeginResourceEnvGroupAdapter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.sfparsers.sf.parsed.BeginResourceGroupAdapter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.sfparsers.sf.parsed.ContainerDataDescriptorAdapter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.sfparsers.sf.parsed.IncludeObjectAdapter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.sfparsers.sf.parsed.IncludePageAdapter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.sfparsers.sf.parsed.IncludePageOverlayAdapter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.sfparsers.sf.parsed.IncludePageSegmentAdapter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.sfparsers.sf.parsed.InvokeMediumMapAdapter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.sfparsers.sf.parsed.MapBarCodeObjectAdapter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.sfparsers.sf.parsed.MapCodedFontFormat1Adapter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.sfparsers.sf.parsed.MapCodedFontFormat2Adapter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.sfparsers.sf.parsed.MapContainerDataAdapter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.sfparsers.sf.parsed.MapDataResourceAdapter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.sfparsers.sf.parsed.MapGraphicsObjectAdapter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.sfparsers.sf.parsed.MapImageObjectAdapter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.sfparsers.sf.parsed.MapMediaDestinationAdapter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.sfparsers.sf.parsed.MapMediaTypeAdapter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.sfparsers.sf.parsed.MapMediumOverlayAdapter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.sfparsers.sf.parsed.MapPageOverlayAdapter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.sfparsers.sf.parsed.MapPageSegmentAdapter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.sfparsers.sf.parsed.MediumCopyCountAdapter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.sfparsers.sf.parsed.MediumDescriptorAdapter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.sfparsers.sf.parsed.MediumFinishingControlAdapter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.sfparsers.sf.parsed.MediumModificationControlAdapter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.sfparsers.sf.parsed.NoOperationAdapter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.sfparsers.sf.parsed.ObjectAreaDescriptorAdapter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.sfparsers.sf.parsed.ObjectAreaPositionAdapter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.sfparsers.sf.parsed.PageDescriptorAdapter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.sfparsers.sf.parsed.PageModificationControlAdapter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.sfparsers.sf.parsed.PagePositionFormat1Adapter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.sfparsers.sf.parsed.PagePositionFormat2Adapter;

import java.io.IOException;

/**
 * Holds no fields and only the static lookup below; nothing in it needs an instance, and each call
 * builds a fresh adapter rather than caching one per type.
 */
public class ParsedSFAdapterFactory
{
    /**
     * Gets its result in one pass: read the type identifier, match it against the case labels, and
     * construct that adapter with the original node. Each return is a newly constructed object, so
     * the result is never null, but two calls for the same node yield two distinct adapters.
     * Unchecked exceptions from getTypeID or from a constructor are not caught and reach the
     * caller.
     */
    public static AbstractParsedSFAdapter getAdapter(AFPLeafNode leafNode)
    {
        // Checked before the switch because calling getTypeID on a null reference would throw
        // NullPointerException; instead the unknown adapter is built with null, which keeps the
        // non-null return contract.
        if (leafNode == null)
            return new UnknownParsedSFAdapter(null);

        // Only IOException is handled here; any other exception thrown by getTypeID or an adapter
        // constructor propagates out of the method unchanged.
        try
        {
            // keyed by the three-byte structured field identifier of the node
            switch (leafNode.getTypeID())
            {
                // Case labels are kept in ascending numeric order so a new identifier can be
                // placed by value; Java rejects duplicate labels at compile time, so each
                // identifier can select only one adapter. To support a new type, add a case here
                // that returns an adapter extending AbstractParsedSFAdapter, or the method will
                // not compile.
                case 13864071 :
                    return new CodePageIndexAdapter(leafNode);
                case 13864073 :
                    return new FontIndexAdapter(leafNode);
                case 13864074 :
                    return new CodedFontIndexAdapter(leafNode);
                case 13869192 :
                    return new MediumFinishingControlAdapter(leafNode);
                case 13869200 :
                    return new TagLogicalElementAdapter(leafNode);
                case 13869704 :
                    return new MediumCopyCountAdapter(leafNode);
                case 13869705 :
                    return new FontPatternsMapAdapter(leafNode);
                // Neighbouring identifiers do not imply related adapters: this run mixes object
                // area, image input, code page, medium, font and container descriptors, with
                // 13870727, 13870728 and 13870729 going to the code page, medium and font
                // descriptor adapters in turn.
                case 13870699 :
                    return new ObjectAreaDescriptorAdapter(leafNode);
                case 13870715 :
                    return new IMImageInputDescriptorAdapter(leafNode);
                case 13870727 :
                    return new CodePageDescriptorAdapter(leafNode);
                case 13870728 :
                    return new MediumDescriptorAdapter(leafNode);
                case 13870729 :
                    return new FontDescriptorAdapter(leafNode);
                case 13870738 :
                    return new ContainerDataDescriptorAdapter(leafNode);
                // Format 1 of the presentation text descriptor has its own identifier; Format 2 is
                // matched separately at 13873563 and uses an adapter from a different package, so
                // changing one case does not affect the other.
                case 13870747 :
                    return new PresentationTextDataDescriptorFormat1Adapter(leafNode);
                case 13870767 :
                    return new PageDescriptorAdapter(leafNode);
                case 13870779 :
                    return new GraphicsDataDescriptorAdapter(leafNode);
                case 13870827 :
                    return new BarCodeDataDescriptorAdapter(leafNode);
                case 13870843 :
                    return new ImageDataDescriptorAdapter(leafNode);
                // 13870971 through 13871023 select control adapters for image output, code page,
                // medium modification, font, coded font and page modification.
                case 13870971 :
                    return new IMImageOutputControlAdapter(leafNode);
                case 13870983 :
                    return new CodePageControlAdapter(leafNode);
                case 13870984 :
                    return new MediumModificationControlAdapter(leafNode);
                case 13870985 :
                    return new FontControlAdapter(leafNode);
                case 13870986 :
                    return new CodedFontControlAdapter(leafNode);
                case 13871023 :
                    return new PageModificationControlAdapter(leafNode);
                // From here to 13871355 every label returns a Begin adapter; the classes come from
                // the imimage, foca and sf.parsed packages, so the import list must carry each one
                // when a case is added.
                case 13871199 :
                    return new BeginPageSegmentAdapter(leafNode);
                case 13871227 :
                    return new BeginIMImageObjectAdapter(leafNode);
                case 13871239 :
                    return new BeginCodePageAdapter(leafNode);
                case 13871241 :
                    return new BeginFontAdapter(leafNode);
                case 13871242 :
                    return new BeginCodedFontAdapter(leafNode);
                case 13871250 :
                    return new BeginObjectContainerAdapter(leafNode);
                case 13871259 :
                    return new BeginPresentationTextObjectAdapter(leafNode);
                case 13871269 :
                    return new BeginPrintFileAdapter(leafNode);
                case 13871272 :
                    return new BeginDocumentAdapter(leafNode);
                case 13871277 :
                    return new BeginNamedPageGroupAdapter(leafNode);
                // For instance, a node whose getTypeID returns 13871279 passes over all earlier
                // labels and leaves the method here with a BeginPageAdapter wrapping that same
                // node.
                case 13871279 :
                    return new BeginPageAdapter(leafNode);
                case 13871291 :
                    return new BeginGraphicsObjectAdapter(leafNode);
                case 13871300 :
                    return new BeginDocumentEnvGroupAdapter(leafNode);
                case 13871302 :
                    return new BeginResourceGroupAdapter(leafNode);
                case 13871303 :
                    return new BeginObjectEnvGroupAdapter(leafNode);
                case 13871305 :
                    return new BeginActiveEnvGroupAdapter(leafNode);
                case 13871308 :
                    return new BeginMediumMapAdapter(leafNode);
                case 13871309 :
                    return new BeginFormMapAdapter(leafNode);
                case 13871310 :
                    return new BeginResourceAdapter(leafNode);
                case 13871321 :
                    return new BeginResourceEnvGroupAdapter(leafNode);
                case 13871327 :
                    return new BeginOverlayAdapter(leafNode);
                case 13871339 :
                    return new BeginBarCodeObjectAdapter(leafNode);
                case 13871355 :
                    return new BeginImageObjectAdapter(leafNode);
                // Map and invoke adapters follow up to 13872123; FontNameMapAdapter at 13872009
                // comes from the custom foca package rather than sfparsers, unlike its neighbours.
                case 13872008 :
                    return new MapMediaTypeAdapter(leafNode);
                case 13872009 :
                    return new FontNameMapAdapter(leafNode);
                // Format 2 of the coded font map is matched here while Format 1 is matched much
                // later at 13873546; each format needs its own label and neither falls back to the
                // other.
                case 13872010 :
                    return new MapCodedFontFormat2Adapter(leafNode);
                case 13872018 :
                    return new MapContainerDataAdapter(leafNode);
                case 13872059 :
                    return new MapGraphicsObjectAdapter(leafNode);
                case 13872067 :
                    return new MapDataResourceAdapter(leafNode);
                case 13872076 :
                    return new InvokeMediumMapAdapter(leafNode);
                case 13872077 :
                    return new MapMediaDestinationAdapter(leafNode);
                case 13872088 :
                    return new MapPageOverlayAdapter(leafNode);
                case 13872107 :
                    return new MapBarCodeObjectAdapter(leafNode);
                case 13872123 :
                    return new MapImageObjectAdapter(leafNode);
                // 13872235 to 13872303 select position adapters for object area, image cell, font
                // and page position Format 1; page position Format 2 is matched apart at 13873583.
                case 13872235 :
                    return new ObjectAreaPositionAdapter(leafNode);
                case 13872251 :
                    return new IMImageCellPositionAdapter(leafNode);
                case 13872265 :
                    return new FontPositionAdapter(leafNode);
                case 13872303 :
                    return new PagePositionFormat1Adapter(leafNode);
                case 13872777 :
                    return new FontOrientationAdapter(leafNode);
                // 13872991 to 13873112 cover the include adapters for page segment, page, object
                // and page overlay.
                case 13872991 :
                    return new IncludePageSegmentAdapter(leafNode);
                case 13873071 :
                    return new IncludePageAdapter(leafNode);
                case 13873091 :
                    return new IncludeObjectAdapter(leafNode);
                case 13873112 :
                    return new IncludePageOverlayAdapter(leafNode);
                case 13873503 :
                    return new MapPageSegmentAdapter(leafNode);
                case 13873546 :
                    return new MapCodedFontFormat1Adapter(leafNode);
                case 13873563 :
                    return new PresentationTextDataDescriptorFormat2Adapter(leafNode);
                case 13873583 :
                    return new PagePositionFormat2Adapter(leafNode);
                case 13873631 :
                    return new MapMediumOverlayAdapter(leafNode);
                // The largest identifiers, from 13889147 up, select the data adapters for image
                // raster, font patterns, presentation text, graphics, bar code and image picture,
                // with the no-operation adapter among them.
                case 13889147 :
                    return new IMImageRasterDataAdapter(leafNode);
                case 13889161 :
                    return new FontPatternsAdapter(leafNode);
                case 13889179 :
                    return new PresentationTextDataAdapter(leafNode);
                case 13889211 :
                    return new GraphicsDataAdapter(leafNode);
                case 13889259 :
                    return new BarCodeDataAdapter(leafNode);
                // A no-operation node still receives a dedicated adapter instead of reaching the
                // default branch, so it is not wrapped in UnknownParsedSFAdapter.
                case 13889262 :
                    return new NoOperationAdapter(leafNode);
                case 13889275 :
                    return new ImagePictureDataAdapter(leafNode);
                // Any identifier without a label lands here, for example 13871280, which lies
                // between the labels 13871279 and 13871291; the node is passed through so the
                // unknown adapter still holds it, unlike the null case above.
                default :
                    return new UnknownParsedSFAdapter(leafNode);
            }
        }
        catch (IOException ioEx)
        {
            // Built exactly like the default branch, so an IOException and an unlisted identifier
            // yield the same kind of result and the exception itself is dropped; a caller that
            // needs the cause cannot get it from this return value.
            return new UnknownParsedSFAdapter(leafNode);
        }
    }
}
