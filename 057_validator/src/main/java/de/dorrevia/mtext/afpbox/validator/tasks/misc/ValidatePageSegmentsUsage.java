/*
 * Checks that page segments placed on a page or overlay stay inside that page's or overlay's
 * extent, for Include Page Segment fields and for Include Object fields whose object type is a
 * page segment. Each handler parses the field and looks the segment up through the resource
 * context of a fresh child paint context. It then climbs to the parent Begin Page or Begin Overlay
 * and finds its Page Descriptor. The segment placement and the page size go to
 * AFPTransformHelper.validateOutOfBounds as an error-level check. When a prerequisite is absent,
 * the handler throws AFPValidationSkippedException with a reason text or with the validation class
 * it is attributed to.
 */
package de.dorrevia.mtext.afpbox.validator.tasks.misc;

import de.dorrevia.mtext.afpbox.dom.AFPLeafNode;
import de.dorrevia.mtext.afpbox.dom.AFPObjectNode;
import de.dorrevia.mtext.afpbox.sf.parsed.IncludeObject;
import de.dorrevia.mtext.afpbox.sf.parsed.IncludePageSegment;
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

public class ValidatePageSegmentsUsage
{
	@InjectAFPValidationContext
	private AFPValidationContext mContext;

	@InjectAFPHelper
	private AFPPaintContextFactory mPaintContextFactory;

	@AFPValidation
	public void validateIncludePageSegment(
			@WithAFPNodes(0xd3af5f) // Include Page Segment
			AFPLeafNode ips)
		throws IOException
	{
		IncludePageSegment parsedIps = new IncludePageSegment(ips.accessor());

		// Both offsets must be non-null to check bounds; if either is null, the else branch
		// reports the retired X'FFFFFF' offset as an error and does no bounds check.
		if ((parsedIps.mOffsetX != null) && (parsedIps.mOffsetY != null))
		{
			AFPObjectNode resource =
					mPaintContextFactory.newChildContext().mResourceContext.getRawResource(
							parsedIps.mPageSegmentName,
							ResourceObjectTypeTriplet.ResourceObjectType.PAGE_SEGMENT);

			// An unresolved page segment ends this check as a skip attributed to
			// ValidateResourcesUsage, not as a bounds error.
			if (resource == null)
				throw new AFPValidationSkippedException(ValidateResourcesUsage.class);

			// The include must sit directly under a Begin Page or Begin Overlay, because the page
			// size is read from that parent's environment group.
			AFPObjectNode pageOrOverlay = ips.getParent();

			// 0xd3a8af: Begin Page, 0xd3a8df: Begin Overlay
			if ((pageOrOverlay.getTypeID() != 0xd3a8af) &&
					(pageOrOverlay.getTypeID() != 0xd3a8df))
			{
				throw new AFPValidationSkippedException("Structure is not valid");
			}

			// This flag picks both the class a missing-descriptor skip is attributed to and the
			// outer holder label used in messages.
			boolean page =
					(pageOrOverlay.getTypeID() == 0xd3a8af);

			// The Page Descriptor is reached in two steps: the first Begin Active Environment
			// Group under the page or overlay, then the first Page Descriptor under that group.
			AFPObjectNode pageBAG =
					AFPValidationUtils.firstChild(
							pageOrOverlay,
							0xd3a8c9, // Begin Active Environment Group
							AFPObjectNode.class);

			if (pageBAG == null)
			{
				throw new AFPValidationSkippedException(
						page ? ValidatePages.class : ValidateOverlays.class);
			}

			AFPLeafNode pagePGD =
					AFPValidationUtils.firstChild(
							pageBAG,
							0xd3a6af, // Page Descriptor
							AFPLeafNode.class);

			if (pagePGD == null)
			{
				throw new AFPValidationSkippedException(
						page ? ValidatePages.class : ValidateOverlays.class);
			}

			PageDescriptor parsedPagePgd = new PageDescriptor(pagePGD.accessor());

			// The helper is built on the include field node, and the IPS holder supplies the
			// segment offsets parsed above.
			AFPTransformHelper transformHelper = new AFPTransformHelper(mContext, ips);
			AFPTransformHelper.InnerHolder inner =
					new AFPTransformHelper.PageSegmentHolderIPS(parsedIps);
			String outerType = page
					? AFPTransformHelper.OuterHolderPD.PAGE
					: AFPTransformHelper.OuterHolderPD.OVERLAY;
			AFPTransformHelper.OuterHolder outer =
					new AFPTransformHelper.OuterHolderPD(outerType, parsedPagePgd);
			transformHelper.validateOutOfBounds(inner, outer, AFPValidationMessage.Severity.ERROR);
		}
		else
		{
			mContext.logError(
					ips, "XpsOset and YpsOset can not be set to X'FFFFFF'."
							+ " The value X'FFFFFF' is retired, therefore the offset value (-1)"
							+ " is not included in the allowed range.");
		}
	}

	@AFPValidation
	public void validateIncludeObject(
			@WithAFPNodes(0xd3afc3) // Include Object
			AFPLeafNode iob)
		throws Exception
	{
		// Only includes whose object type is a page segment are checked; any other object type
		// returns without a message.
		IncludeObject includeObject = new IncludeObject(iob.accessor());

		if (includeObject.mObjectType == IncludeObject.ObjectType.PAGE_SEGMENT)
		{
			AFPObjectNode resource =
					mPaintContextFactory.newChildContext().mResourceContext.getRawResource(
							includeObject.mObjectName,
							ResourceObjectTypeTriplet.ResourceObjectType.PAGE_SEGMENT);

			if (resource == null)
				throw new AFPValidationSkippedException(ValidateResourcesUsage.class);

			AFPObjectNode pageOrOverlay = iob.getParent();

			// 0xd3a8af: Begin Page, 0xd3a8df: Begin Overlay
			if ((pageOrOverlay.getTypeID() != 0xd3a8af) &&
					(pageOrOverlay.getTypeID() != 0xd3a8df))
			{
				throw new AFPValidationSkippedException("Structure is not valid");
			}

			boolean page =
					(pageOrOverlay.getTypeID() == 0xd3a8af);

			// Unlike the IPS path, the descriptor is found through the findPageDescriptor utility
			// rather than by walking the environment group here.
			PageDescriptor pageDescriptor = AFPValidationUtils.findPageDescriptor(pageOrOverlay);

			if (pageDescriptor == null)
			{
				throw new AFPValidationSkippedException(
						page ? ValidatePages.class : ValidateOverlays.class);
			}

			AFPTransformHelper transformHelper = new AFPTransformHelper(mContext, iob);
			// Rotation is disabled for the IOB path, while the IPS path leaves the helper's
			// rotation setting unchanged.
			transformHelper.setRotationAllowed(false);
			AFPTransformHelper.InnerHolder inner =
					new AFPTransformHelper.PageSegmentHolderIOB(includeObject);
			String outerType = page
					? AFPTransformHelper.OuterHolderPD.PAGE
					: AFPTransformHelper.OuterHolderPD.OVERLAY;
			AFPTransformHelper.OuterHolder outer =
					new AFPTransformHelper.OuterHolderPD(outerType, pageDescriptor);
			transformHelper.validateOutOfBounds(inner, outer, AFPValidationMessage.Severity.ERROR);
		}
	}
}
