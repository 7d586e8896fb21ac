/*
 * Finds local ids that are used more than once among the map fields directly under a group node of
 * two type ids. validate passes each leaf child to collectMappedFonts, which parses either
 * map-coded-font format or a map data resource and feeds every id it finds to one list. The ids
 * are then counted. Child object nodes are not inspected.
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

  @InjectAFPValidationContext private AFPValidationContext mContext;

  @AFPValidation
  public void validate(@WithAFPNodes({13871305, 13871303})
      AFPObjectNode envGroup) throws Exception {
    // A list rather than a set, so repeated ids survive until they are counted.
    List<Integer> localIds = new ArrayList<>();
    for (AFPNode afpNode : envGroup.getChildren()) {
      if (afpNode instanceof AFPLeafNode) {
        collectMappedFonts((AFPLeafNode) afpNode, localIds::add);
      }
    }

    // For example, ids [1, 2, 1, 1] count to {1=3, 2=1}, giving one error for id 1 however often
    // it repeats.
    localIds.stream()
        .collect(Collectors.groupingBy(Function.identity(), Collectors.counting()))
        .forEach((lid, c) -> {
          if (c > 1) {
            mContext.logError(envGroup, "Multiple resource objects mapped to the same LID = '%s'", lid);
          }
        });
  }

  private void collectMappedFonts(AFPLeafNode childLeaf, Consumer<Integer> consumer)
      throws IOException {
    int typeID = childLeaf.getTypeID();
    // Both type ids share the repeating-group layout of AbstractMapCodedFont. The first id is
    // parsed as format 1 and the other as format 2.
    if (typeID == 13873546 || typeID == 13872010) {

      for (AbstractMapCodedFont.MCFRepeatingGroup repeatingGroup :
          (typeID == 13873546
                  ? new MapCodedFontFormat1(childLeaf.accessor())
                  : new MapCodedFontFormat2(childLeaf.accessor()))
              .mRepeatingGroups) {

        Integer lid = repeatingGroup.mResourceLocalID;
        // Repeating groups without a local id are skipped.
        if (lid != null) {
          consumer.accept(lid);
        }
      }

    } else if (typeID == 13872067) {
      MapDataResource mapDataResource = new MapDataResource(childLeaf.accessor());

      for (MapDataResource.MDRRepeatingGroup repeatingGroup : mapDataResource.mRepeatingGroups) {
        if (repeatingGroup.mDataObjectInternalResourceReference != null) {
          // Only the first byte of the internal resource reference is used as the id. Ids from map
          // data resources and from font maps share one list, so they can collide with each other.
          int lid = ByteArrayUtil.getByte(repeatingGroup.mDataObjectInternalResourceReference, 0);
          consumer.accept(lid);
        }
      }
    }
  }
}
