/*
 * For a graphics object, collects the fonts mapped at each place it is used, and checks that fonts
 * mapped in its object environment group also appear in the active environment group of the
 * including page or overlay. The usage iterator reports inline, page segment, include-object and
 * resource uses. Each report builds fresh child paint contexts for the AEG and OEG, merges the two
 * maps with OEG entries winning, records the merged map, and runs the check. Maps are returned in
 * the order the uses were reported.
 */
package de.dorrevia.mtext.afpbox.validator.tasks.extensions;

import de.dorrevia.mtext.afpbox.dom.AFPLeafNode;
import de.dorrevia.mtext.afpbox.dom.AFPNode;
import de.dorrevia.mtext.afpbox.dom.AFPObjectNode;
import de.dorrevia.mtext.afpbox.paint.context.AFPPaintContext;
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
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

class FOCAUsageMappingCollectorForGOCA extends FOCAUsageMappingCollector {

  private final AFPObjectUsageIterator mIterator;
  private final AFPPaintContextFactory mPaintContextFactory;

  FOCAUsageMappingCollectorForGOCA(
        AFPObjectUsageIterator iterator,
        AFPValidationContext context,
        AFPPaintContextFactory paintContextFactory
  ) {
    super(context);
    mIterator = iterator;
    mPaintContextFactory = paintContextFactory;
  }

  @Override
  public Collection<Map<Integer, AFPPaintFontMapValue>> collect(
        AFPObjectNode object,
        AFPValidationContext context
  ) throws IOException {
    // BGR
    assert(object.getTypeID() == 13871291);

    // Filled by the handler callbacks during findAll, one map per reported use, so an object used
    // twice yields two maps.
    List<Map<Integer, AFPPaintFontMapValue>> occurrences = new ArrayList<>();

    mIterator.findAll(object, new AFPObjectUsageIteratorHandler() {

      @Override
      public void onInlineUse(AFPObjectNode pageOrOverlay) throws IOException {
        collectGOCAFontMappings(pageOrOverlay, object);
      }

      @Override
      public void onInlineOnPageSegmentUse(
            AFPObjectNode pageOrOverlay,
            AFPLeafNode ipsNode,
            IncludePageSegment ips,
            boolean hardPageSegment
      ) throws IOException {
        // Uses through a hard page segment are neither recorded nor checked.
        if (!hardPageSegment) {
          collectGOCAFontMappings(pageOrOverlay, ipsNode);
        }
      }

      @Override
      public void onInlineOnPageSegmentUse(
            AFPObjectNode pageOrOverlay,
            AFPLeafNode iobNode,
            IncludeObject iob
      ) throws IOException {
        collectGOCAFontMappings(pageOrOverlay, iobNode);
      }

      @Override
      public void onResourceUse(
            AFPObjectNode resource,
            AFPObjectNode pageOrOverlay,
            AFPLeafNode iobNode,
            IncludeObject iob
      ) throws IOException {
        collectGOCAFontMappings(pageOrOverlay, iobNode);
      }

      private void collectGOCAFontMappings(
            AFPObjectNode pageOrOverlay,
            AFPNode contextNode
      ) throws IOException {
        // Separate child contexts keep AEG and OEG mappings apart so they can be compared. The
        // LinkedHashMap copies freeze each result in insertion order.
        AFPPaintContext aegPaintContext = mPaintContextFactory.newChildContext();
        collectMappedFontsFromActiveEnvGroup(pageOrOverlay, aegPaintContext);

        Map<Integer, AFPPaintFontMapValue> mappedInAEG = new LinkedHashMap<>(aegPaintContext.mFontMap);

        AFPPaintContext oegPaintContext = mPaintContextFactory.newChildContext();
        collectMappedFontsFromObjectEnvGroup(object, oegPaintContext);

        Map<Integer, AFPPaintFontMapValue> mappedInOEG = new LinkedHashMap<>(oegPaintContext.mFontMap);

        // AEG entries go in first, then OEG entries, so a key present in both takes the OEG value:
        // key 1 mapped to X in the AEG and to Y in the OEG ends as Y.
        Map<Integer, AFPPaintFontMapValue> mapped = new LinkedHashMap<>();
        mapped.putAll(mappedInAEG);
        mapped.putAll(mappedInOEG);

        occurrences.add(mapped);

        checkFontsMappedInOEGAreMappedInAEG(contextNode, mappedInAEG, mappedInOEG);
      }

      private void checkFontsMappedInOEGAreMappedInAEG(
            AFPNode contextNode,
            Map<Integer, AFPPaintFontMapValue> mappedInAEG,
            Map<Integer, AFPPaintFontMapValue> mappedInOEG
      ) {
        // Fonts are compared by the typeface description of the first section's font descriptor,
        // not by map key, so an OEG font mapped under a different key in the AEG still passes.
        Function<AFPPaintFontMapValue, String> mapper = f ->
          f.mCodedFont.mSections.get(0)
            .mFont.mFontDescriptor.mTypefaceDescription;

        // The LinkedHashSet keeps OEG order for the messages and drops repeated typefaces, so each
        // missing font is logged once per use.
        Set<String> diff = mappedInOEG.values().stream()
          .map(mapper)
          .collect(Collectors.toCollection(LinkedHashSet::new));

        diff.removeAll(mappedInAEG.values().stream().map(mapper).collect(Collectors.toSet()));

        if (!diff.isEmpty()) {
          for (String font : diff) {
            // Errors go to the context passed to collect, attached to the node of the use that
            // includes the graphics object.
            context.logError(
              contextNode,
              "MCF/MDR that maps '%s' font in the graphics OEG does not have a corresponding MCF/MDR " +
                "mapping of the same font in the AEG for the page or overlay that includes the graphics object",
              font
            );
          }
        }
      }

    });

    return occurrences;
  }

}
