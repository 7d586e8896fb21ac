/*
 * Compares two sets of overlay names for an environment group whose parent has the given type. The
 * first set holds names included by the parent's IPO children. The second holds names mapped by
 * RESOURCE_OBJECT_REFERENCE FQN triplets in the environment group's own children. Both are
 * collected into sets, so duplicates collapse. Names included but not mapped are logged as errors
 * on the parent, and names mapped but not included as warnings.
 */
package de.dorrevia.mtext.afpbox.validator.tasks.misc;

import de.dorrevia.mtext.afpbox.dom.AFPLeafNode;
import de.dorrevia.mtext.afpbox.dom.AFPObjectNode;
import de.dorrevia.mtext.afpbox.sf.parsed.IncludePageOverlay;
import de.dorrevia.mtext.afpbox.triplets.parsed.FQNTriplet;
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

/**
 * Checks that each included overlay (IPO) is mapped (MPO).
 */
public class ValidateOverlaysMapping {

    @InjectAFPValidationContext
    private AFPValidationContext mContext;


    @AFPValidation
    public void validate(@WithAFPNodes(value = 13871305, parent = 13871279) AFPObjectNode environmentGroup) {
        // The messages are logged on this parent node, not on the environment group.
        final AFPObjectNode page = environmentGroup.getParent();

        final Set<String> includedOverlays = collectIncludedOverlays(page);
        final Set<String> mappedOverlays = collectMappedOverlays(environmentGroup);

        // find not mapped overlays
        final Set<String> includedButNotMapped = new LinkedHashSet<>(includedOverlays);
        // Example: included {A, B} and mapped {B, C} leave {A} here, giving one error, and {C}
        // below, giving one warning.
        includedButNotMapped.removeAll(mappedOverlays);
        for (String overlayName : includedButNotMapped) {
            mContext.logError(page, "Overlay '%s' is not mapped", overlayName);
        }

        // find mapped but not included overlays
        final Set<String> mappedButNotIncluded = new LinkedHashSet<>(mappedOverlays);
        mappedButNotIncluded.removeAll(includedOverlays);
        for (String overlayName : mappedButNotIncluded) {
            mContext.logWarning(page, "Overlay '%s' is mapped but not included", overlayName);
        }
    }

    private Set<String> collectIncludedOverlays(AFPObjectNode page) {
        // Each child of this type is parsed as an IncludePageOverlay and reduced to its overlay
        // name; Exceptions.uncheckedFunction wraps the parsing lambda so it can be used inside the
        // stream.
        return AFPValidationUtils.findChildNodes(page, 13873112, AFPLeafNode.class).stream()
                .map(Exceptions.uncheckedFunction(node -> new IncludePageOverlay(node.accessor())))
                .map(i -> i.mOverlayName)
                .collect(Collectors.toSet());
    }

    private Set<String> collectMappedOverlays(AFPObjectNode environmentGroup) {
        // All triplets of all repeating groups of the mapping children are flattened, and FQN
        // triplets of any other type are ignored, so only resource-object references count as
        // mapped names.
        return AFPValidationUtils.findChildNodes(environmentGroup, 13872088, AFPLeafNode.class).stream()
                .map(Exceptions.uncheckedFunction(node -> SFTripletUtil.readAndParse(node.accessor())))
                .flatMap(info -> info.mRepeatingGroups.stream())
                .flatMap(group -> group.mTriplets.stream())
                .filter(triplet -> triplet instanceof FQNTriplet)
                .map(triplet -> (FQNTriplet) triplet)
                .filter(triplet -> triplet.mFQNType == FQNTriplet.FQNType.RESOURCE_OBJECT_REFERENCE)
                .map(triplet -> triplet.mValue.getName())
                .collect(Collectors.toSet());
    }

}
