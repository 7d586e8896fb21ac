/*
 * Checks object containers. It gathers the object area position and descriptor from an environment
 * group child and requires a classification triplet on the container's begin field. It then hands
 * a ContainerHandler to the inherited usage iterator, which calls back for each place the
 * container is used. Inline uses go on to the base handling only when the object class permits
 * direct placement. Resource uses have their classification triplet compared with the container's,
 * and their "replace first GID name" FQN triplets matched by encoding. Placement inside a page
 * segment aborts the check.
 */
package de.dorrevia.mtext.afpbox.validator.tasks.misc;

import de.dorrevia.mtext.afpbox.dom.AFPLeafNode;
import de.dorrevia.mtext.afpbox.dom.AFPObjectNode;
import de.dorrevia.mtext.afpbox.sf.parsed.BeginObjectContainer;
import de.dorrevia.mtext.afpbox.sf.parsed.BeginResource;
import de.dorrevia.mtext.afpbox.sf.parsed.IncludeObject;
import de.dorrevia.mtext.afpbox.sf.parsed.IncludePageSegment;
import de.dorrevia.mtext.afpbox.sf.parsed.ObjectAreaDescriptor;
import de.dorrevia.mtext.afpbox.sf.parsed.ObjectAreaPosition;
import de.dorrevia.mtext.afpbox.triplets.parsed.AbstractParsedTriplet;
import de.dorrevia.mtext.afpbox.triplets.parsed.CGCSGIDTriplet;
import de.dorrevia.mtext.afpbox.triplets.parsed.FQNTriplet;
import de.dorrevia.mtext.afpbox.triplets.parsed.ObjectClassificationTriplet;
import de.dorrevia.mtext.afpbox.triplets.parsed.TripletContext;
import de.dorrevia.mtext.afpbox.triplets.sf.ParsedTripletInfo;
import de.dorrevia.mtext.afpbox.triplets.sf.SFTripletUtil;
import de.dorrevia.mtext.afpbox.validator.AFPValidation;
import de.dorrevia.mtext.afpbox.validator.AFPValidationSkippedException;
import de.dorrevia.mtext.afpbox.validator.WithAFPNodes;
import de.dorrevia.mtext.afpbox.validator.tasks.AFPValidationUtils;
import de.dorrevia.mtext.afpbox.validator.tasks.Exceptions;
import de.dorrevia.mtext.afpbox.validator.tasks.structure.ValidateObjectContainers;
import de.dorrevia.mtext.afpbox.validator.tasks.structure.ValidatePrintFiles;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Validates the usage of object containers.
 */
public class ValidateContainerObjectsUsage extends AbstractValidateObjectsUsage {

    public ValidateContainerObjectsUsage() {
        super("container object");
    }

    @Override
    @AFPValidation
    public void validateObject(@WithAFPNodes(13871250) AFPObjectNode objectNode) throws IOException {
        // Both stay null when the group or its children are absent; the null is acted on only for
        // inline uses, in checkInlinePlacementPreconditions.
        ObjectAreaPosition objectPos = null;
        ObjectAreaDescriptor objectDesc = null;

        // object area position and descriptor are taken from the object environment group
        AFPObjectNode bog = AFPValidationUtils.firstChild(objectNode, 13871303, AFPObjectNode.class);
        if (bog != null) {
            AFPLeafNode obp = AFPValidationUtils.firstChild(bog, 13872235, AFPLeafNode.class);
            objectPos = obp != null ? new ObjectAreaPosition(obp.accessor()) : null;

            AFPLeafNode obd = AFPValidationUtils.firstChild(bog, 13870699, AFPLeafNode.class);
            objectDesc = obd != null ? new ObjectAreaDescriptor(obd.accessor()) : null;
        }

        AFPObjectNode parent = objectNode.getParent();
        // Without a parent the container cannot be placed, so the check is marked skipped and
        // deferred to ValidatePrintFiles.
        if (parent == null) {
            throw new AFPValidationSkippedException(ValidatePrintFiles.class);
        }

        BeginObjectContainer container = new BeginObjectContainer(objectNode.getBegin().accessor());

        ObjectClassificationTriplet classificationTriplet = container.mObjectClassificationTriplet;
        // Without the triplet no use can be classified, so the error is logged once and no uses
        // are examined.
        if (classificationTriplet == null) {
            mContext.logError(objectNode, "Object classification triplet (X'10') not defined");
            return;
        }

        // The handler captures the values gathered above, so each callback sees the same position,
        // descriptor and triplet.
        mUsageIterator.findAll(objectNode, new ContainerHandler(objectPos, objectDesc, objectNode, classificationTriplet));
    }

    /**
     * Holds the container's classification triplet so that every usage callback can apply the same
     * object-class and FQN rules.
     */
    protected class ContainerHandler extends ObjectHandler {
        private final ObjectClassificationTriplet mClassificationTriplet;

        public ContainerHandler(ObjectAreaPosition objectPos, ObjectAreaDescriptor objectDesc, AFPObjectNode objectNode,
                                ObjectClassificationTriplet classificationTriplet) {
            super(objectPos, objectDesc, objectNode);
            mClassificationTriplet = classificationTriplet;
        }

        @Override
        public void onInlineUse(AFPObjectNode pageOrOverlay) throws IOException {
            // When this returns false, an error has already been logged and the base inline
            // handling is skipped; a missing position or descriptor throws instead.
            if (ValidateContainerObjectsUsage.this.checkInlinePlacementPreconditions(mObjectNode,
                    mClassificationTriplet, mObjectPos, mObjectDesc)) {
                super.onInlineUse(pageOrOverlay);
            }
        }

        @Override
        public void onResource(AFPObjectNode resourceNode, BeginResource resource) throws IOException {
            if (resource.mObjectClassificationTriplet == null) {
                // this is checked by another task
                throw new AFPValidationSkippedException(ValidateResourcesUsage.class);
            }

            // Both checks always run, so a classification mismatch does not hide FQN problems on
            // the same resource.
            compareClassificationTriplets(resourceNode, resource, mClassificationTriplet);
            checkFQNTriplets(mObjectNode, resourceNode, mClassificationTriplet);
        }

        @Override
        public void onInlineOnPageSegment(AFPObjectNode pageSegmentNode) {
            throw new AFPValidationSkippedException("Structure is not valid");
        }

        @Override
        public void onInlineOnPageSegmentUse(AFPObjectNode pageOrOverlay, AFPLeafNode iobNode, IncludeObject iob) {
            // Both page-segment use callbacks throw unconditionally.
            throw new IllegalStateException();
        }

        @Override
        public void onInlineOnPageSegmentUse(AFPObjectNode pageOrOverlay, AFPLeafNode ipsNode, IncludePageSegment ips,
                                             boolean hardPageSegment) {
            throw new IllegalStateException();
        }
    }

    private void compareClassificationTriplets(AFPObjectNode resourceNode, BeginResource resource,
                                               ObjectClassificationTriplet classificationTriplet) {
        // The resource triplet is non-null here because onResource skips resources without one
        // before calling this.
        if (!classificationTriplet.equals(resource.mObjectClassificationTriplet)) {
            mContext.logError(resourceNode, "Resource Object classification triplet (X'10') differs from container Object classification triplet");
        }
    }

    /**
     * For every "replace first GID name" FQN triplet on the container's begin field, this checks
     * its encoding for data object fonts and CMOCA resources. It then scans the resource's begin
     * field for the same kind of triplet and compares the two encodings. The resource scan is
     * repeated for each matching container triplet.
     */
    private void checkFQNTriplets(AFPObjectNode objectNode, AFPObjectNode resourceNode, ObjectClassificationTriplet classificationTriplet) throws IOException {
        // check FQN triplet in OCT
        boolean checkCharset = ResourceUtils.isDataObjectFont(classificationTriplet) || ResourceUtils.isCmocaResource(classificationTriplet);
        iterateOverFQNTriplets(objectNode, (triplet, tripletCharset) -> {
            // Other FQN types are ignored by this check.
            if (triplet.mFQNType == FQNTriplet.FQNType.REPLACE_FIRST_GID_NAME) {
                // For this type the parsed value is expected to be the placeholder; any other
                // value raises AssertionError and ends the check.
                if (!triplet.mValue.equals(FQNTriplet.FQNValue.PLACEHOLDER_REPLACE_FIRST_GID_NAME)) {
                    throw new AssertionError();
                }

                // data object fonts and CMOCA resources must be encoded with UTF-16BE
                if (checkCharset && !tripletCharset.equals(StandardCharsets.UTF_16BE)) {
                    mContext.logError(objectNode, "Fully Qualified Name triplet of data object font should be encoded with UTF-16BE, but was %s",
                            tripletCharset);
                }

                // Since Java closures can not write to local variables, use AtomicBoolean (instead of boolean ) here
                AtomicBoolean found = new AtomicBoolean();
                AtomicBoolean sameCharset = new AtomicBoolean();
                // If the resource holds several such triplets, the last one decides both flags.
                iterateOverFQNTriplets(resourceNode, (resourceTriplet, resourceTripletCharset) -> {
                    if (resourceTriplet.mFQNType == FQNTriplet.FQNType.REPLACE_FIRST_GID_NAME) {
                        if (!resourceTriplet.mValue.equals(FQNTriplet.FQNValue.PLACEHOLDER_REPLACE_FIRST_GID_NAME)) {
                            throw new AssertionError();
                        }

                        found.set(true);
                        sameCharset.set(Objects.equals(tripletCharset, resourceTripletCharset));
                    }
                });

                // Example: a container triplet read under UTF-16BE and a resource triplet read
                // under another CGCSGID charset give the code page error; a resource with no such
                // triplet gives the "missing" error instead.
                if (found.get()) {
                    if (!sameCharset.get()) {
                        mContext.logError(resourceNode, "The code page of \"Replace first GID name\" FQN triplet should be the same" +
                                " as those in the Begin Object Container");
                    }
                } else {
                    mContext.logError(resourceNode, "If the Begin Object Container contains \"Replace first GID name\" FQN triplet" +
                            ", it should be also included in Begin Resource with the same encoding, but is missing");
                }
            }
        });
    }

    /**
     * Feeds every FQN triplet of the node's begin field to the consumer, each paired with the
     * charset in force at its position. Exceptions thrown by the consumer propagate out of the
     * loop.
     */
    private void iterateOverFQNTriplets(AFPObjectNode node,
                                        Exceptions.ThrowableBiConsumer<FQNTriplet, Charset> tripletConsumer) throws IOException {
        TripletContext parentTripletContext = node.getParentTripletContext();
        // The starting charset is inherited from the parent's triplet context, so an FQN triplet
        // that comes before any CGCSGID triplet uses it.
        Charset currentCharset = parentTripletContext.mCharset;

        // a CGCSGID triplet changes the charset of the FQN triplets that follow it
        ParsedTripletInfo tripletInfo = SFTripletUtil.readAndParse(node.getBegin().accessor());
        // Order matters: for the triplets [FQN a, CGCSGID UTF-16BE, FQN b], a is reported with the
        // parent charset and b with UTF-16BE. Triplets of other kinds are skipped.
        for (AbstractParsedTriplet triplet : tripletInfo.mTriplets) {
            if (triplet instanceof CGCSGIDTriplet) {
                currentCharset = ((CGCSGIDTriplet)triplet).mCharset;
            } else if (triplet instanceof FQNTriplet) {
                tripletConsumer.accept((FQNTriplet)triplet, currentCharset);
            }
        }
    }

    /**
     * A missing position or descriptor is checked before the object class and skips the check in
     * favour of ValidateObjectContainers. Only the two presentation classes return true.
     */
    private boolean checkInlinePlacementPreconditions(AFPObjectNode objectNode,
                                                      ObjectClassificationTriplet classificationTriplet,
                                                      ObjectAreaPosition objectPos,
                                                      ObjectAreaDescriptor objectDesc) {
        if (objectPos == null || objectDesc == null) {
            throw new AFPValidationSkippedException(ValidateObjectContainers.class);
        }

        switch (classificationTriplet.mObjectClass) {
            case TIME_INVARIANT_PAGINATED_PRESENTATION:
            case TIME_VARIANT_PRESENTATION_OBJECT:
                return true;
            case EXECUTABLE_PROGRAM:
            case SETUP_FILE:
            case SECONDARY_RESOURCE:
            // These four classes log an error naming the class and return false; any class not
            // listed reaches the AssertionError.
            case DATA_OBJECT_FONT:
                mContext.logError(objectNode, "Object container of type %s can not be placed directly" +
                        " on a page/overlay", classificationTriplet.mObjectClass);
                return false;

            default:
                throw new AssertionError("Unknown object class");
        }
    }
}
