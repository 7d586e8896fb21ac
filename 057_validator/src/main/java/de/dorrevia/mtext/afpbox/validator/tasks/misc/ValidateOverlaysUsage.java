/*
 * Checks each IPO leaf node in two ways: its offsets must not be the retired -1 value, and the
 * referenced overlay, placed at those offsets, should stay within the page. The overlay is
 * resolved by name through a new child paint context, then its first environment-group child and
 * that group's PGD are found. The same two lookups are made on the IPO's parent page. Any missing
 * piece stops the check with an AFPValidationSkippedException, all but one naming the validator
 * that reports that problem. The parsed IPO, overlay PGD and page PGD go to AFPTransformHelper,
 * which logs bounds problems as warnings.
 */
package de.dorrevia.mtext.afpbox.validator.tasks.misc;

import de.dorrevia.mtext.afpbox.dom.AFPLeafNode;
import de.dorrevia.mtext.afpbox.dom.AFPObjectNode;
import de.dorrevia.mtext.afpbox.paint.context.AFPPaintResourceContext;
import de.dorrevia.mtext.afpbox.sf.parsed.IncludePageOverlay;
import de.dorrevia.mtext.afpbox.sf.parsed.PageDescriptor;
import de.dorrevia.mtext.afpbox.triplets.parsed.ResourceObjectTypeTriplet;
import de.dorrevia.mtext.afpbox.validator.AFPValidation;
import de.dorrevia.mtext.afpbox.validator.AFPValidationContext;
import de.dorrevia.mtext.afpbox.validator.AFPValidationMessage;
import de.dorrevia.mtext.afpbox.validator.AFPValidationSkippedException;
import de.dorrevia.mtext.afpbox.validator.InjectAFPHelper;
import de.dorrevia.mtext.afpbox.validator.InjectAFPValidationContext;
import de.dorrevia.mtext.afpbox.validator.WithAFPNodes;
import de.dorrevia.mtext.afpbox.validator.tasks.AFPPaintContextFactory;
import de.dorrevia.mtext.afpbox.validator.tasks.AFPTransformHelper;
import de.dorrevia.mtext.afpbox.validator.tasks.AFPValidationUtils;
import de.dorrevia.mtext.afpbox.validator.tasks.structure.ValidateOverlays;
import de.dorrevia.mtext.afpbox.validator.tasks.structure.ValidatePages;

import java.io.IOException;

public class ValidateOverlaysUsage {

    @InjectAFPValidationContext
    private AFPValidationContext mContext;

    @InjectAFPHelper
    private AFPPaintContextFactory mPaintContextFactory;

    @AFPValidation
    public void validate(@WithAFPNodes(13873112) AFPLeafNode ipoNode) throws IOException {
        final IncludePageOverlay parsedIpo = new IncludePageOverlay(ipoNode.accessor());

        // Either offset alone being -1 is enough; returning here keeps the bounds check from
        // running with that offset.
        if (parsedIpo.mOffsetX == -1 || parsedIpo.mOffsetY == -1) {
            mContext.logError(ipoNode, "XolOset and YolOset can not be set to X'FFFFFF'. The value X'FFFFFF' is retired, therefore the offset value (-1) is not included in the allowed range.");
            return;
        }

        // The child context is created just for this lookup, and a null result from getRawResource
        // is treated as a missing overlay resource.
        final AFPPaintResourceContext resourceContext = mPaintContextFactory.newChildContext().mResourceContext;
        final AFPObjectNode overlay = resourceContext.getRawResource(parsedIpo.mOverlayName, ResourceObjectTypeTriplet.ResourceObjectType.OVERLAY);
        if (overlay == null) {
            // missing resources are already reported by ValidateResourcesUsage
            throw new AFPValidationSkippedException(ValidateResourcesUsage.class);
        }
        final AFPObjectNode overlayBAG = AFPValidationUtils.firstChild(overlay, 13871305, AFPObjectNode.class);
        if (overlayBAG == null) {
            // invalid overlays are already reported by ValidateOverlays
            throw new AFPValidationSkippedException(ValidateOverlays.class);
        }
        final AFPLeafNode overlayPGD = AFPValidationUtils.firstChild(overlayBAG, 13870767, AFPLeafNode.class);
        if (overlayPGD == null) {
            // invalid overlays are already reported by ValidateOverlays
            throw new AFPValidationSkippedException(ValidateOverlays.class);
        }

        final AFPObjectNode page = ipoNode.getParent();
        // An IPO whose parent is not of the page type has no page descriptor to compare against,
        // so the check is skipped with a message instead of a validator class.
        if (page.getTypeID() != 13871279) {
            throw new AFPValidationSkippedException("Structure is not valid");
        }
        final AFPObjectNode pageBAG = AFPValidationUtils.firstChild(page, 13871305, AFPObjectNode.class);
        if (pageBAG == null) {
            // invalid pages are already reported by ValidatePages
            throw new AFPValidationSkippedException(ValidatePages.class);
        }
        final AFPLeafNode pagePGD = AFPValidationUtils.firstChild(pageBAG, 13870767, AFPLeafNode.class);
        // As with the page's environment group, a missing page PGD is left to ValidatePages.
        if (pagePGD == null) {
            throw new AFPValidationSkippedException(ValidatePages.class);
        }

        final PageDescriptor parsedPagePgd = new PageDescriptor(pagePGD.accessor());
        final PageDescriptor parsedOverlayPgd = new PageDescriptor(overlayPGD.accessor());

        final AFPTransformHelper transformHelper = new AFPTransformHelper(mContext, ipoNode);
        final AFPTransformHelper.OverlayHolder inner = new AFPTransformHelper.OverlayHolder(parsedIpo, parsedOverlayPgd);
        final AFPTransformHelper.OuterHolder outer = new AFPTransformHelper.OuterHolderPD(AFPTransformHelper.OuterHolderPD.PAGE, parsedPagePgd);
        // The overlay, held together with the IPO that positions it, is the inner area and the
        // page descriptor the outer one; findings are logged as warnings, not errors.
        transformHelper.validateOutOfBounds(inner, outer, AFPValidationMessage.Severity.WARNING);
    }

}
