/*
 * For a graphics object, walks every usage that the usage iterator reports and, for each handled
 * usage, builds a font map keyed by local ID from the fonts mapped in the Active Environment Group
 * of the including page or overlay plus those mapped in the object's own Object Environment Group.
 * The anonymous handler shares the occurrences list and the enclosing object with collect, and
 * appends one map per usage in the order the callbacks arrive. Each usage also checks that every
 * typeface mapped in the OEG is mapped in that AEG, and logs an error against the including node
 * if it is not.
 */
package de.dorrevia.mtext.afpbox.validator.tasks.extensions;

import de.dorrevia.mtext.afpbox.dom.AFPLeafNode;
import de.dorrevia.mtext.afpbox.dom.AFPNode;
import de.dorrevia.mtext.afpbox.dom.AFPObjectNode;
import de.dorrevia.mtext.afpbox.paint.context.AFPPaintContext;
import de.dorrevia.mtext.afpbox.paint.foca.codedfont.AFPPaintCodedFont;
import de.dorrevia.mtext.afpbox.paint.fontmap.AFPPaintFontMapValue;
import de.dorrevia.mtext.afpbox.sf.parsed.IncludeObject;
import de.dorrevia.mtext.afpbox.sf.parsed.IncludePageSegment;
import de.dorrevia.mtext.afpbox.validator.AFPValidationContext;
import de.dorrevia.mtext.afpbox.validator.tasks.AFPObjectUsageIterator;
import de.dorrevia.mtext.afpbox.validator.tasks.AFPObjectUsageIteratorHandler;
import de.dorrevia.mtext.afpbox.validator.tasks.AFPPaintContextFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * Collects FOCA font mappings for GOCA.
 */
class FOCAUsageMappingCollectorForGOCA extends FOCAUsageMappingCollector
{
    // attributes:
    private final AFPObjectUsageIterator mIterator;
    /**
     * Supplies the paint contexts whose mFontMap the inherited collectMappedFonts methods fill for
     * each usage.
     */
    private final AFPPaintContextFactory mPaintContextFactory;

    /**
     * Constructor.
     *
     * @param iterator            Iterator over the usages of an object.
     * @param context             A context.
     * @param paintContextFactory Factory for paint contexts.
     */
    FOCAUsageMappingCollectorForGOCA(AFPObjectUsageIterator iterator,
                                     AFPValidationContext context,
                                     AFPPaintContextFactory paintContextFactory)
    {
        super(context);
        mIterator = iterator;
        mPaintContextFactory = paintContextFactory;
    }

    /**
     * Collects FOCA font mappings.
     *
     * @param object         The graphics object whose font mappings shall be collected.
     * @param context        A context.
     * @return Collection of maps of mapped fonts, one per usage of the object, keyed by local ID.
     * @throws IOException if parsing error occurs.
     */
    @Override
    public Collection<Map<Integer, AFPPaintFontMapValue>> collect(AFPObjectNode object, AFPValidationContext context)
            throws IOException
    {
        // Begin Graphics Object
        assert object.getTypeID() == 0xD3A8BB;

        // Appended to by the handler below, one entry per handled usage; usages inside hard page
        // segments add nothing, so this can hold fewer maps than there are usages.
        ArrayList<Map<Integer, AFPPaintFontMapValue>> occurrences = new ArrayList<>();

        mIterator.findAll(object, new AFPObjectUsageIteratorHandler()
        {
            @Override
            public void onInlineUse(AFPObjectNode pageOrOverlay) throws IOException
            {
                collectGOCAFontMappings(pageOrOverlay, object);
            }

            @Override
            public void onInlineOnPageSegmentUse(AFPObjectNode pageOrOverlay, AFPLeafNode ipsNode,
                                                 IncludePageSegment ips, boolean hardPageSegment)
                    throws IOException
            {
                // Usages inside hard page segments are ignored: no map is added and no
                // OEG-versus-AEG check is run for them.
                if (!hardPageSegment)
                {
                    // The IPS node, not the graphics object, becomes the node that errors for this
                    // usage are logged against.
                    collectGOCAFontMappings(pageOrOverlay, ipsNode);
                }
            }

            @Override
            public void onInlineOnPageSegmentUse(AFPObjectNode pageOrOverlay, AFPLeafNode iobNode, IncludeObject iob) throws IOException
            {
                collectGOCAFontMappings(pageOrOverlay, iobNode);
            }

            @Override
            public void onResourceUse(AFPObjectNode resource, AFPObjectNode pageOrOverlay, AFPLeafNode iobNode,
                                      IncludeObject iob)
                    throws IOException
            {
                collectGOCAFontMappings(pageOrOverlay, iobNode);
            }

            private void collectGOCAFontMappings(AFPObjectNode pageOrOverlay, AFPNode contextNode) throws IOException
            {
                // AEG and OEG are collected into separate contexts so that each set of mappings
                // can be read on its own for the check below.
                AFPPaintContext paintContext1 = mPaintContextFactory.newChildContext();
                collectMappedFontsFromActiveEnvGroup(pageOrOverlay, paintContext1);
                Map<Integer, AFPPaintFontMapValue> mappedInAEG =
                        new LinkedHashMap<>(paintContext1.mFontMap);

                AFPPaintContext paintContext2 = mPaintContextFactory.newChildContext();
                collectMappedFontsFromObjectEnvGroup(object, paintContext2);
                Map<Integer, AFPPaintFontMapValue> mappedInOEG =
                        new LinkedHashMap<>(paintContext2.mFontMap);

                // The OEG entries are put after the AEG entries, so they win on a shared local ID:
                // if the AEG maps ID 1 to font A and the OEG maps ID 1 to font B, the merged map
                // holds 1 to B.
                Map<Integer, AFPPaintFontMapValue> mapped = new LinkedHashMap<>();
                mapped.putAll(mappedInAEG);
                mapped.putAll(mappedInOEG);

                occurrences.add(mapped);

                checkFontsMappedInOEGAreMappedInAEG(contextNode, mappedInAEG, mappedInOEG);
            }

            private void checkFontsMappedInOEGAreMappedInAEG(AFPNode contextNode,
                                                             Map<Integer, AFPPaintFontMapValue> mappedInAEG,
                                                             Map<Integer, AFPPaintFontMapValue> mappedInOEG)
            {
                // Fonts mapped in OEG shall be mapped in the AEG that contains the GOCA object

                Function<AFPPaintFontMapValue, String> mapper = f ->
                        f.mCodedFont.mSections.get(0).mFont.mFontDescriptor.mTypefaceDescription;
                // Fonts are compared by the typeface description of their first coded-font
                // section, not by local ID, so an OEG font mapped under a different ID in the AEG
                // still counts as matched. The LinkedHashSet keeps the OEG order and reports each
                // typeface only once.
                Set<String> diff = mappedInOEG.values().stream().map(mapper)
                    .collect(Collectors.toCollection(LinkedHashSet::new));
                diff.removeAll(mappedInAEG.values().stream().map(mapper)
                    .collect(Collectors.toSet()));

                if (!diff.isEmpty())
                {
                    for (String font : diff)
                    {
                        // Logs through the context passed to collect, once per unmatched typeface.
                        context.logError(contextNode,
                                "MCF/MDR that maps '%s' font in the graphics OEG does not have a corresponding MCF/MDR mapping of the same font " +
                                "in the AEG for the page or overlay that includes the graphics object",
                                font);
                    }
                }
            }
        });

        // Holds one merged map per handled usage; it is empty if the handler never collected.
        return occurrences;
    }
}
