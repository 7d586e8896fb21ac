/*
 * Compares the overlays a page includes with the overlays named in the page's mapping object, and
 * reports mismatches both ways. The validation runs on mapping nodes selected with a parent
 * identifier, and the parent is treated as the page. Included names come from parsing child leaf
 * nodes as IncludePageOverlay. Mapped names come from resource object reference FQN triplets in
 * the mapping's child leaf nodes.
 */
package de.dorrevia.mtext.afpbox.validator.tasks.misc;

import de.dorrevia.mtext.afpbox.dom.AFPLeafNode;
import de.dorrevia.mtext.afpbox.dom.AFPObjectNode;
import de.dorrevia.mtext.afpbox.sf.parsed.IncludePageOverlay;
import de.dorrevia.mtext.afpbox.triplets.parsed.AbstractParsedTriplet;
import de.dorrevia.mtext.afpbox.triplets.parsed.FQNTriplet;
import de.dorrevia.mtext.afpbox.triplets.sf.ParsedRepeatingGroupInfo;
import de.dorrevia.mtext.afpbox.triplets.sf.ParsedTripletInfo;
import de.dorrevia.mtext.afpbox.triplets.sf.SFTripletUtil;
import de.dorrevia.mtext.afpbox.validator.AFPValidation;
import de.dorrevia.mtext.afpbox.validator.AFPValidationContext;
import de.dorrevia.mtext.afpbox.validator.InjectAFPValidationContext;
import de.dorrevia.mtext.afpbox.validator.WithAFPNodes;
import de.dorrevia.mtext.afpbox.validator.tasks.AFPValidationUtils;
import de.dorrevia.mtext.afpbox.validator.tasks.Exceptions;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.stream.Collectors;

public class ValidateOverlaysMapping {

  @InjectAFPValidationContext
  private AFPValidationContext mContext;

  @AFPValidation
  public void validate(@WithAFPNodes(value = 13871305, parent = 13871279) AFPObjectNode mapping)  {

      AFPObjectNode page = mapping.getParent();

      Set<String> includedOverlays = collectIncludedOverlays(page);
      Set<String> mappedOverlays = collectMappedOverlays(mapping);

      // Included but not mapped
      Set<String> includedButNotMapped = new LinkedHashSet<>(includedOverlays);
      includedButNotMapped.removeAll(mappedOverlays);
      for (String overlayName : includedButNotMapped) {
        // Errors and the warnings below are logged on the page, not on the mapping. Their order
        // follows the iteration order of sets from Collectors.toSet, which is not specified.
        mContext.logError(page, "Overlay '%s' is not mapped", overlayName);
      }

      // Mapped but not included
      Set<String> mappedButNotIncluded = new LinkedHashSet<>(mappedOverlays);
      mappedButNotIncluded.removeAll(includedOverlays);
      for (String overlayName : mappedButNotIncluded) {
        // For example, with included {O1, O2} and mapped {O2, O3}, O1 gets an error and O3 a
        // warning.
        mContext.logWarning(page, "Overlay '%s' is mapped but not included", overlayName);
      }

  }

  private Set<String> collectIncludedOverlays(AFPObjectNode page) {

    // Repeated includes of the same overlay collapse into one name.
    return AFPValidationUtils
            .findChildNodes(page, 13873112, AFPLeafNode.class)
            .stream()
            .map(Exceptions.uncheckedFunction(
                    (AFPLeafNode includeNode) ->
                            new IncludePageOverlay(includeNode.accessor()).mOverlayName))
            .collect(Collectors.toSet());

  }

  private Set<String> collectMappedOverlays(AFPObjectNode mapping) {

    return AFPValidationUtils
            .findChildNodes(mapping, 13872088, AFPLeafNode.class)
            .stream()
            .map(Exceptions.uncheckedFunction(
                    (AFPLeafNode mapNode) -> SFTripletUtil.readAndParse(mapNode.accessor())))
            .flatMap((ParsedTripletInfo parsedTripletInfo) -> parsedTripletInfo.mRepeatingGroups.stream())
            .flatMap((ParsedRepeatingGroupInfo repeatingGroup) -> repeatingGroup.mTriplets.stream())
            .filter((AbstractParsedTriplet triplet) -> triplet instanceof FQNTriplet)
            .map((AbstractParsedTriplet triplet) -> (FQNTriplet) triplet)
            .filter((FQNTriplet fqnTriplet) -> fqnTriplet.mFQNType == FQNTriplet.FQNType.RESOURCE_OBJECT_REFERENCE)
            .map((FQNTriplet fqnTriplet) -> fqnTriplet.mValue.getName())
            .collect(Collectors.toSet());

  }

}
