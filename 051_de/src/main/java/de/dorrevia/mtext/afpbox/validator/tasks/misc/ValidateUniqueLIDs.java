/*
 * For each environment group of either annotated type, collects the local IDs mapped by map coded
 * font fields in either format and by map data resource fields, then logs one error for each ID
 * that appears more than once. Font and data resource IDs share one list, so a font and a data
 * object with the same value count as a duplicate.
 */
package de.dorrevia.mtext.afpbox.validator.tasks.misc;

import de.dorrevia.mtext.afpbox.dom.AFPLeafNode;
import de.dorrevia.mtext.afpbox.dom.AFPNode;
import de.dorrevia.mtext.afpbox.dom.AFPObjectNode;
import de.dorrevia.mtext.afpbox.internal.common.ByteArrayUtil;
import de.dorrevia.mtext.afpbox.sf.parsed.AbstractMapCodedFont;
import de.dorrevia.mtext.afpbox.sf.parsed.MapCodedFontFormat1;
import de.dorrevia.mtext.afpbox.sf.parsed.MapCodedFontFormat2;
import de.dorrevia.mtext.afpbox.sf.parsed.MapDataResource;
import de.dorrevia.mtext.afpbox.validator.AFPValidation;
import de.dorrevia.mtext.afpbox.validator.AFPValidationContext;
import de.dorrevia.mtext.afpbox.validator.InjectAFPValidationContext;
import de.dorrevia.mtext.afpbox.validator.WithAFPNodes;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

public class ValidateUniqueLIDs {
    @InjectAFPValidationContext
    private AFPValidationContext mContext;

    @AFPValidation
    public void validate(@WithAFPNodes({13871305,
                        13871303}) AFPObjectNode envGroup) throws Exception {
        // Within one environment group, each LID must be mapped only once

        List<Integer> localIds = new ArrayList<>();
        // Only direct leaf children are examined. Nested object nodes and their contents are not
        // searched.
        for (AFPNode afpNode : envGroup.getChildren()) {
            if (afpNode instanceof AFPLeafNode) {
                collectMappedFonts((AFPLeafNode)afpNode, localIds::add);
            }
        }

        // Counts each ID's occurrences. For example, [1, 2, 1, 1] becomes {1=3, 2=1}, which gives
        // one error, for 1. Each duplicated ID is reported once, whatever its count.
        localIds.stream()
                .collect(Collectors.groupingBy(Function.identity(), Collectors.counting()))
                .forEach((lid,count) -> {
                    if (count > 1) {
                        mContext.logError(envGroup, "Multiple resource objects mapped to the same LID = '%s'", lid);
                    }
                });
    }

    /**
     * Leaf types other than the three handled here add nothing to the list.
     */
    private void collectMappedFonts(AFPLeafNode childLeaf, Consumer<Integer> consumer) throws IOException {
        int typeID = childLeaf.getTypeID();

        // The type ID selects which of the two coded font parsers reads the leaf. Both expose the
        // same repeating group shape.
        if (typeID == 13873546 || typeID == 13872010) {
            AbstractMapCodedFont mcf = typeID == 13873546 ? new MapCodedFontFormat1(childLeaf.accessor())
                    : new MapCodedFontFormat2(childLeaf.accessor());

            for (AbstractMapCodedFont.MCFRepeatingGroup repeatingGroup : mcf.mRepeatingGroups) {
                Integer lid = repeatingGroup.mResourceLocalID;
                // Repeating groups without a local ID are skipped and cannot cause a duplicate.
                if (lid != null) {
                    consumer.accept(lid);
                }
            }
        }
        else
        if (typeID == 13872067) {
            MapDataResource mapDataResource = new MapDataResource(childLeaf.accessor());

            for (MapDataResource.MDRRepeatingGroup repeatingGroup : mapDataResource.mRepeatingGroups) {
                if (repeatingGroup.mDataObjectInternalResourceReference != null) {
                    // Only the first byte of the internal resource reference is taken as the ID.
                    int lid = ByteArrayUtil.getByte(repeatingGroup.mDataObjectInternalResourceReference, 0);
                    consumer.accept(lid);
                }
            }
        }
    }
}
