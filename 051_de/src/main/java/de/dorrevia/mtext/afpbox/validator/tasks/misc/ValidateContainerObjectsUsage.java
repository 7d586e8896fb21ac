/*
 * Checks how an object container is used by the pages, overlays and resources that refer to it.
 * validateObject reads an optional area position and descriptor from one first child node, then
 * requires a parent node and a classification triplet on the begin field. It then hands a
 * ContainerHandler to the shared usage iterator. The handler checks inline placement against the
 * object class. For resources it compares classification triplets and "Replace first GID name" FQN
 * triplets with their charsets. Cases belonging to other validations end in
 * AFPValidationSkippedException naming that validation.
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
 * Validates the usage of object containers. Among other things, makes sure that:
 * <ul>
 * <li>Container object classification triplet should be the same as the classification triplet of corresponding begin resource</li>
 * <li>If Begin Object Container contains "Replace first GID name" FQN triplet, it should be also included in Begin Resource with the same encoding</li>
 * <li>Only containers of presentation object classes are placed directly on a page/overlay</li>
 * </ul>
 */
public class ValidateContainerObjectsUsage extends AbstractValidateObjectsUsage {
   public ValidateContainerObjectsUsage() {
      // Passes the description the base class uses for this kind of object.
      super("container object");
   }

   @Override
   @AFPValidation
   public void validateObject(@WithAFPNodes(13871250) AFPObjectNode objectNode) throws IOException {
      ObjectAreaPosition objectPos = null;
      ObjectAreaDescriptor objectDesc = null;
      // Position and descriptor stay null if this child or either leaf is missing; that only
      // matters at inline use, where checkInlinePlacementPreconditions throws.
      AFPObjectNode bog = AFPValidationUtils.firstChild(objectNode, 13871303, AFPObjectNode.class);
      if(bog != null) {
         AFPLeafNode obp = AFPValidationUtils.firstChild(bog, 13872235, AFPLeafNode.class);
         objectPos = obp != null ? new ObjectAreaPosition(obp.accessor()) : null;
         AFPLeafNode obd = AFPValidationUtils.firstChild(bog, 13870699, AFPLeafNode.class);
         objectDesc = obd != null ? new ObjectAreaDescriptor(obd.accessor()) : null;
      }
      AFPObjectNode parent = objectNode.getParent();
      if(parent == null) {
         // the Begin Object Container has to be included in Begin - End Print File
         throw new AFPValidationSkippedException(ValidatePrintFiles.class);
      }
      BeginObjectContainer container = new BeginObjectContainer(objectNode.getBegin().accessor());
      ObjectClassificationTriplet classificationTriplet = container.mObjectClassificationTriplet;
      // Without the triplet none of the usage checks can run, so one error is logged and the
      // iterator is never started.
      if(classificationTriplet == null) {
         mContext.logError(objectNode, "Object classification triplet (X'10') not defined");
         return;
      }
      // The iterator calls back into the handler's overrides below for each use it finds.
      mUsageIterator.findAll(objectNode, new ContainerHandler(objectPos, objectDesc, objectNode, classificationTriplet));
   }

   /**
    *  Checks that Object classification triplet (X'10') is the same as the one defined in container. 
    */
   private void compareClassificationTriplets(AFPObjectNode resourceNode, BeginResource resource, ObjectClassificationTriplet classificationTriplet) {
      // Relies on the triplet's equals; a null resource triplet counts as different, though
      // onResource skips that case before calling here.
      if(!classificationTriplet.equals(resource.mObjectClassificationTriplet)) {
         mContext.logError(resourceNode, "Resource Object classification triplet (X'10') differs from container Object classification triplet");
      }
   }

   /**
    * Checks that a "Replace first GID name" FQN triplet of the container is also defined in the resource with the same code page.
    */
   private void checkFQNTriplets(AFPObjectNode objectNode, AFPObjectNode resourceNode, ObjectClassificationTriplet classificationTriplet) throws IOException {
      // The UTF-16BE charset check applies only to data object fonts and the C-MOCA class; the
      // presence check on the resource applies to every class.
      boolean checkCharset = ResourceUtils.isDataObjectFont(classificationTriplet) || ResourceUtils.isCmocaResource(classificationTriplet);
      iterateOverFQNTriplets(objectNode, (triplet, tripletCharset) -> {
         if(triplet.mFQNType == FQNTriplet.FQNType.REPLACE_FIRST_GID_NAME) {
            if(!triplet.mValue.equals(FQNTriplet.FQNValue.PLACEHOLDER_REPLACE_FIRST_GID_NAME)) {
               throw new AssertionError();
            }
            if(checkCharset && !tripletCharset.equals(StandardCharsets.UTF_16BE)) {
               mContext.logError(objectNode, "Fully Qualified Name triplet of data object font should be encoded with UTF-16BE, but was %s", tripletCharset);
            }
            // Holders are needed because the inner lambda cannot assign local variables of this
            // lambda.
            AtomicBoolean found = new AtomicBoolean();
            AtomicBoolean sameCharset = new AtomicBoolean();
            iterateOverFQNTriplets(resourceNode, (resourceTriplet, resourceTripletCharset) -> {
               if(resourceTriplet.mFQNType == FQNTriplet.FQNType.REPLACE_FIRST_GID_NAME) {
                  if(!resourceTriplet.mValue.equals(FQNTriplet.FQNValue.PLACEHOLDER_REPLACE_FIRST_GID_NAME)) {
                     throw new AssertionError();
                  }
                  // A matching triplet in the resource is enough for it to count as found.
                  found.set(true);
                  // If the resource has several such triplets, the last one decides the charset
                  // result; Objects.equals also accepts two null charsets as equal.
                  sameCharset.set(Objects.equals(tripletCharset, resourceTripletCharset));
               }
            });
            // A missing triplet and a differing charset are separate errors, both reported on the
            // resource node.
            if(found.get()) {
               if(!sameCharset.get()) {
                  mContext.logError(resourceNode, "The code page of \"Replace first GID name\" FQN triplet should be the same as those in the Begin Object Container");
               }
            } else {
               mContext.logError(resourceNode, "If the Begin Object Container contains \"Replace first GID name\" FQN triplet, it should be also included in Begin Resource with the same encoding, but is missing");
            }
         }
      });
   }

   /**
    * Tracks the charset in effect for each FQN triplet. It starts from the parent triplet context,
    * and each CGCSGID triplet changes it for the triplets that follow. Example: for FQN A, CGCSGID
    * UTF-16BE, FQN B, A gets the parent charset and B gets UTF-16BE.
    */
   private void iterateOverFQNTriplets(AFPObjectNode node, Exceptions.ThrowableBiConsumer<FQNTriplet, Charset> tripletConsumer) throws IOException {
      TripletContext parentTripletContext = node.getParentTripletContext();
      Charset currentCharset = parentTripletContext.mCharset;
      ParsedTripletInfo tripletInfo = SFTripletUtil.readAndParse(node.getBegin().accessor());
      for(AbstractParsedTriplet triplet : tripletInfo.mTriplets) {
         if(triplet instanceof CGCSGIDTriplet) {
            currentCharset = ((CGCSGIDTriplet) triplet).mCharset;
         } else if(triplet instanceof FQNTriplet) {
            tripletConsumer.accept((FQNTriplet) triplet, currentCharset);
         }
      }
   }

   /**
    * Checks whether the container may be placed on a page. Validation is skipped if the object area position or descriptor is missing.
    */
   private boolean checkInlinePlacementPreconditions(AFPObjectNode objectNode, ObjectClassificationTriplet classificationTriplet, ObjectAreaPosition objectPos, ObjectAreaDescriptor objectDesc) {
      if(objectPos == null || objectDesc == null) {
         // reported during ValidateObjectContainers
         throw new AFPValidationSkippedException(ValidateObjectContainers.class);
      }
      // Returns true only for the two presentation classes, logs one error and returns false for
      // the four non-presentation classes, and throws for any other class.
      switch(classificationTriplet.mObjectClass) {
         case TIME_INVARIANT_PAGINATED_PRESENTATION:
         case TIME_VARIANT_PRESENTATION_OBJECT:
            return true;
            
         case EXECUTABLE_PROGRAM:
         case SETUP_FILE:
         case SECONDARY_RESOURCE:
         case DATA_OBJECT_FONT: {
            mContext.logError(objectNode, "Object container of type %s can not be placed directly on a page/overlay", classificationTriplet.mObjectClass);
            return false;
         }
         default:
            throw new AssertionError("Unknown object class");
      }

   }

   /**
    * Adds container checks to the base object handler, keeping the container's classification
    * triplet for them.
    */
   protected class ContainerHandler extends ObjectHandler {
      private final ObjectClassificationTriplet mClassificationTriplet;

      public ContainerHandler(ObjectAreaPosition objectPos, ObjectAreaDescriptor objectDesc, AFPObjectNode objectNode, ObjectClassificationTriplet classificationTriplet) {
         super(objectPos, objectDesc, objectNode);
         mClassificationTriplet = classificationTriplet;
      }

      @Override
      public void onInlineUse(AFPObjectNode pageOrOverlay) throws IOException {
         // The base inline-use checks run only when the object class may be placed on a page.
         if(checkInlinePlacementPreconditions(mObjectNode, mClassificationTriplet, mObjectPos, mObjectDesc)) {
            super.onInlineUse(pageOrOverlay);
         }
      }

      @Override
      public void onResource(AFPObjectNode resourceNode, BeginResource resource) throws IOException {
         if(resource.mObjectClassificationTriplet == null) {
            // handled during resource validation
            throw new AFPValidationSkippedException(ValidateResourcesUsage.class);
         }
         // Both checks run for every resource reached; a failed comparison does not stop the FQN
         // check.
         compareClassificationTriplets(resourceNode, resource, mClassificationTriplet);
         checkFQNTriplets(mObjectNode, resourceNode, mClassificationTriplet);
      }

      @Override
      public void onInlineOnPageSegment(AFPObjectNode pageSegmentNode) {
         // according to the structure the container can not be placed on a page segment
         throw new AFPValidationSkippedException("Structure is not valid");
      }

      /**
       * Both page segment use callbacks throw IllegalStateException, treating this as a case that
       * onInlineOnPageSegment should already have ended.
       */
      @Override
      public void onInlineOnPageSegmentUse(AFPObjectNode pageOrOverlay, AFPLeafNode iobNode, IncludeObject iob) {
         throw new IllegalStateException();
      }

      @Override
      public void onInlineOnPageSegmentUse(AFPObjectNode pageOrOverlay, AFPLeafNode ipsNode, IncludePageSegment ips, boolean hardPageSegment) {
         throw new IllegalStateException();
      }
   }
}
