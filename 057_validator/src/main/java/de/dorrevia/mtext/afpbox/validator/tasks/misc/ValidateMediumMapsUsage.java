/*
 * Checks medium maps in two ways. First, every medium map found from the root must have a
 * non-empty name, and that name must be unique. Second, each Invoke Medium Map must resolve either
 * to a medium map immediately before it among its siblings, or else to one known to the resource
 * group helper. A name mismatch with the preceding medium map is only a warning, and the external
 * lookup then decides.
 */
package de.dorrevia.mtext.afpbox.validator.tasks.misc;

import de.dorrevia.mtext.afpbox.dom.AFPLeafNode;
import de.dorrevia.mtext.afpbox.dom.AFPNode;
import de.dorrevia.mtext.afpbox.dom.AFPObjectNode;
import de.dorrevia.mtext.afpbox.internal.common.FormatUtil;
import de.dorrevia.mtext.afpbox.sf.parsed.InvokeMediumMap;
import de.dorrevia.mtext.afpbox.validator.AFPValidation;
import de.dorrevia.mtext.afpbox.validator.AFPValidationContext;
import de.dorrevia.mtext.afpbox.validator.InjectAFPHelper;
import de.dorrevia.mtext.afpbox.validator.InjectAFPRootNode;
import de.dorrevia.mtext.afpbox.validator.InjectAFPValidationContext;
import de.dorrevia.mtext.afpbox.validator.WithAFPNodes;
import de.dorrevia.mtext.afpbox.validator.tasks.AFPResourceGroupHelper;
import de.dorrevia.mtext.afpbox.validator.tasks.AFPValidationUtils;

import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

/**
 * Validates the usage of medium maps.
 */
public class ValidateMediumMapsUsage {

    @InjectAFPValidationContext
    private AFPValidationContext mContext;

    @InjectAFPHelper
    private AFPResourceGroupHelper mResourceGroupHelper;

    @AFPValidation
    public void validateNames(@InjectAFPRootNode AFPObjectNode root) throws IOException {
        // The set records each name on first sight, so with maps named A, B, A only the third gets
        // the duplicate error.
        Set<String> mediumMaps = new LinkedHashSet<>();
        for (AFPObjectNode mediumMap : AFPValidationUtils.findObjectNodes(mContext, root, 13871308)) {
            String name = mediumMap.getName();
            if (name == null || name.isEmpty()) {
                mContext.logError(mediumMap, "%s does not have a name", AFPValidationUtils.typeAsString(13871308));
                // An unnamed map is not added to the set, so it cannot cause a later duplicate
                // error.
                continue;
            }

            if (!mediumMaps.add(name)) {
                mContext.logError(mediumMap, "%s with the name '%s' already exists",
                        AFPValidationUtils.typeAsString(13871308), name);
            }
        }
    }

    @AFPValidation
    public void validateInvokeMediumMaps(@WithAFPNodes(13872076) AFPLeafNode invokeMediumMapNode) throws IOException {
        InvokeMediumMap invokeMediumMap = new InvokeMediumMap(invokeMediumMapNode.accessor());
        String name = invokeMediumMap.mMediumMapName;
        // Any false result, including a name mismatch, falls through to the external lookup, so
        // one invoke can get both a warning and an error.
        if (!doValidateInternalMediumMapReference(invokeMediumMapNode, name)) {
            doValidateExternalMediumMap(invokeMediumMapNode, name);
        }
    }

    /**
     * Returns true only when the sibling directly before the invoke node has the medium map type
     * ID used in validateNames and a matching name.
     */
    private boolean doValidateInternalMediumMapReference(AFPLeafNode invokeMediumMapNode, String referencedName) throws IOException {
        AFPObjectNode parent = invokeMediumMapNode.getParent();
        List<AFPNode> siblings = parent.getChildren();
        int mediumMapIndex = siblings.indexOf(invokeMediumMapNode);

        // no preceding node => medium map is an external resource
        if (mediumMapIndex == 0) {
            return false;
        }

        AFPNode internalMediumMapCandidate = siblings.get(mediumMapIndex - 1);
        // Only the immediate predecessor counts; a medium map two siblings back is treated as
        // external.
        if (internalMediumMapCandidate.getTypeID() != 13871308) {
            return false;
        }

        AFPObjectNode internalMediumMapNode = (AFPObjectNode)internalMediumMapCandidate;
        String internalMediumMapName = internalMediumMapNode.getName();
        //noinspection SimplifiableIfStatement
        if (Objects.equals(internalMediumMapName, referencedName)) {
            return true;
        }

        mContext.logWarning(invokeMediumMapNode, "Internal medium map found but the name does not match. Referenced name: %s, internal medium map name: %s.",
                FormatUtil.formatString(referencedName), FormatUtil.formatString(internalMediumMapName));
        return false;
    }

    private void doValidateExternalMediumMap(AFPLeafNode invokeMediumMapNode, String referencedName) {
        // A null result from the helper means no medium map with that name is known.
        if (mResourceGroupHelper.getMediumMap(referencedName) == null) {
            mContext.logError(invokeMediumMapNode, "Medium map %s not found.", FormatUtil.formatString(referencedName));
        }
    }
}
