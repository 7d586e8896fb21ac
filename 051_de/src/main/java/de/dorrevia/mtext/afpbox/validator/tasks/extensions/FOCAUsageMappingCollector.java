package de.dorrevia.mtext.afpbox.validator.tasks.extensions;

import de.dorrevia.mtext.afpbox.dom.AFPLeafNode;
import de.dorrevia.mtext.afpbox.dom.AFPNode;
import de.dorrevia.mtext.afpbox.dom.AFPObjectNode;
import de.dorrevia.mtext.afpbox.exceptions.AFPException;
import de.dorrevia.mtext.afpbox.paint.container.AFPPaintMapDataResourceUtil;
import de.dorrevia.mtext.afpbox.paint.context.AFPPaintContext;
import de.dorrevia.mtext.afpbox.paint.fontmap.AFPPaintFontMapUtil;
import de.dorrevia.mtext.afpbox.paint.fontmap.AFPPaintFontMapValue;
import de.dorrevia.mtext.afpbox.sf.parsed.AbstractMapCodedFont;
import de.dorrevia.mtext.afpbox.sf.parsed.AbstractParsedStructuredField;
import de.dorrevia.mtext.afpbox.sf.parsed.MapCodedFontFormat1;
import de.dorrevia.mtext.afpbox.sf.parsed.MapCodedFontFormat2;
import de.dorrevia.mtext.afpbox.sf.parsed.MapDataResource;
import de.dorrevia.mtext.afpbox.validator.AFPValidationContext;
import de.dorrevia.mtext.afpbox.validator.tasks.AFPValidationUtils;
import de.dorrevia.mtext.afpbox.validator.tasks.misc.ValidateMapDataResourceUsage;

import java.io.IOException;
import java.util.Collection;
import java.util.Map;

/**
 * Collects FOCA font mappings.
 */
abstract class FOCAUsageMappingCollector
{
    // attributes:
    protected final AFPValidationContext mContext;

    /**
     * Constructor.
     *
     * @param context A context.
     */
    FOCAUsageMappingCollector(AFPValidationContext context)
    {
        mContext = context;
    }

    /**
     * Collects FOCA font mappings.
     *
     * @param object         The object whose font mappings shall be collected.
     * @param context        A context.
     * @return Collection of maps of mapped fonts, keyed by local ID.
     * @throws IOException if parsing error occurs.
     */
    abstract Collection<Map<Integer, AFPPaintFontMapValue>> collect(AFPObjectNode object, AFPValidationContext context)
            throws IOException;

    /**
     * Collects all mapped fonts from the AEG - Active Environment Group - of a page or an overlay.
     *
     * @param object       A page or an overlay.
     * @param paintContext A paint context with an accumulating font mapping object.
     * @throws IOException if parsing error occurs.
     */
    void collectMappedFontsFromActiveEnvGroup(AFPObjectNode object, AFPPaintContext paintContext)
            throws IOException
    {
        // Begin Page or Begin Overlay
        if (object.getTypeID() == 0xD3A8AF || object.getTypeID() == 0xD3A8DF)
        {
            // Begin Active Environment Group
            for (AFPObjectNode aeg : AFPValidationUtils.findChildNodes(object,
                    0xD3A8C9, AFPObjectNode.class))
            {
                // Only leaf structured fields are examined. Nested object nodes inside the group
                // are not descended into.
                for (AFPNode child : aeg.getChildren())
                {
                    if (child instanceof AFPLeafNode)
                    {
                        // Mappings accumulate in the paint context's font map across all leaves
                        // and all environment groups found.
                        collectMappedFonts((AFPLeafNode)child, paintContext);
                    }
                }
            }
        }
    }

    /**
     * Collects all mapped fonts from the OEG - Object Environment Group - of a graphics or image object container.
     *
     * @param object       A graphics or image object container.
     * @param paintContext A paint context with an accumulating font mapping object.
     * @throws IOException if parsing error occurs.
     */
    void collectMappedFontsFromObjectEnvGroup(AFPObjectNode object, AFPPaintContext paintContext)
            throws IOException
    {
        // Begin Object Environment Group
        for (AFPObjectNode aeg : AFPValidationUtils.findChildNodes(object,
                0xD3A8C7, AFPObjectNode.class))
        {
            // As with the AEG, only direct leaf children of each OEG are examined.
            for (AFPNode child : aeg.getChildren())
            {
                if (child instanceof AFPLeafNode)
                {
                    collectMappedFonts((AFPLeafNode)child, paintContext);
                }
            }
        }
    }

    /**
     * Checks whether a structured field is a font mapping resource
     * (i.e. MDR, MCF1 or MCF2) and then processes it.
     *
     * @param childLeaf    A presumable font mapping resource.
     * @param paintContext Context for painting.
     * @throws IOException if parsing error occurs.
     */
    private void collectMappedFonts(AFPLeafNode childLeaf, AFPPaintContext paintContext)
            throws IOException
    {
        // Structured fields other than MCF1, MCF2 and MDR are ignored without any message.
        int typeID = childLeaf.getTypeID();
        // Map Coded Font format 1 (0xD3B18A) or format 2 (0xD3AB8A)
        if (typeID == 0xD3B18A || typeID == 0xD3AB8A)
        {
            // Process MCF

            AbstractParsedStructuredField field =
                    (typeID == 0xD3B18A) ? new MapCodedFontFormat1(childLeaf.accessor())
                            : new MapCodedFontFormat2(childLeaf.accessor());

            try
            {
                // putAll lets a later MCF replace an earlier mapping for the same local ID.
                paintContext.mFontMap.putAll(AFPPaintFontMapUtil.processMapCodedFont((AbstractMapCodedFont)field,
                        paintContext.mResourceContext));
            }
            catch (AFPException e)
            {
                // A failing MCF is logged at its own field, and collection continues with the
                // remaining fields.
                mContext.logError(childLeaf, e.getMessage());
            }
        }
        else if (typeID == 0xD3ABC3)
        {
            // Process MDR

            MapDataResource mapDataResource = new MapDataResource(childLeaf.accessor());
            try
            {
                // The MDR writes its results into the paint context directly instead of returning
                // a map.
                AFPPaintMapDataResourceUtil.processMapDataResource(mapDataResource, paintContext);
            }
            catch (AFPException e)
            {
                // A failing MDR is reported as a skipped validation part

                mContext.logValidationPartSkipped(ValidateMapDataResourceUsage.class);
            }
        }
    }
}
