/*
 * Checks that an object's area, as given by its object-area position and descriptor leaves, stays
 * inside each container that uses it. validateObject reads those two leaves from the begin-object
 * node's first child group, then hands an ObjectHandler to the injected usage iterator, which
 * calls back per use through onInlineUse, the two onInlineOnPageSegmentUse overloads (via an
 * include-page-segment or include-object leaf) and onResourceUse. Each callback finds the page
 * descriptor above the use and builds copies adjusted by the including leaf. It then has
 * AFPTransformHelper report out-of-bounds areas at ERROR severity.
 */
package de.dorrevia.mtext.afpbox.validator.tasks.misc;

import de.dorrevia.mtext.afpbox.dom.AFPLeafNode;
import de.dorrevia.mtext.afpbox.dom.AFPObjectNode;
import de.dorrevia.mtext.afpbox.sf.parsed.IncludeObject;
import de.dorrevia.mtext.afpbox.sf.parsed.IncludePageSegment;
import de.dorrevia.mtext.afpbox.sf.parsed.ObjectAreaDescriptor;
import de.dorrevia.mtext.afpbox.sf.parsed.ObjectAreaPosition;
import de.dorrevia.mtext.afpbox.sf.parsed.PageDescriptor;
import de.dorrevia.mtext.afpbox.validator.AFPValidationContext;
import de.dorrevia.mtext.afpbox.validator.AFPValidationMessage;
import de.dorrevia.mtext.afpbox.validator.AFPValidationSkippedException;
import de.dorrevia.mtext.afpbox.validator.InjectAFPHelper;
import de.dorrevia.mtext.afpbox.validator.InjectAFPValidationContext;
import de.dorrevia.mtext.afpbox.validator.tasks.AFPObjectUsageIterator;
import de.dorrevia.mtext.afpbox.validator.tasks.AFPObjectUsageIteratorHandler;
import de.dorrevia.mtext.afpbox.validator.tasks.AFPTransformHelper;
import de.dorrevia.mtext.afpbox.validator.tasks.AFPValidationUtils;
import de.dorrevia.mtext.afpbox.validator.tasks.structure.ValidateOverlays;
import de.dorrevia.mtext.afpbox.validator.tasks.structure.ValidatePages;

import java.io.IOException;

/**
 * Used as base class for classes that validate usage of objects
 * (like IPO, IOB).
 */
abstract class AbstractValidateObjectsUsage {

  /**
   * Injected fields must be set before validateObject runs, because the ObjectHandler constructor
   * passes mContext to AFPTransformHelper.
   */
  @InjectAFPValidationContext
  protected AFPValidationContext mContext;

  @InjectAFPHelper
  protected AFPObjectUsageIterator mUsageIterator;

  /**
   * Type of object, for example "IPO". Used only in error messages.
   */
  private String mObjectName;

  /**
   * @param objectName The type of the object (for example "IPO"), used only in error messages.
   */
  AbstractValidateObjectsUsage(String objectName) {
    mObjectName = objectName;
  }


  /**
   * Requires the first child group and, inside it, both the position and descriptor leaves; if any
   * is missing, the whole check is skipped through AFPValidationSkippedException rather than
   * logged as an error. The parsed position and descriptor are shared by every callback for this
   * object.
   */
  protected void validateObject(AFPObjectNode beginObject) throws IOException {
    AFPObjectNode bog = AFPValidationUtils.firstChild(beginObject, 13871303, AFPObjectNode.class);
    if (bog == null) {
      throw new AFPValidationSkippedException("Structure is not valid");
    }
    AFPLeafNode obp = AFPValidationUtils.firstChild(bog, 13872235, AFPLeafNode.class);
    if (obp == null) {
      throw new AFPValidationSkippedException("Structure is not valid");
    }
    ObjectAreaPosition objectPos = new ObjectAreaPosition(obp.accessor());
    AFPLeafNode obd = AFPValidationUtils.firstChild(bog, 13870699, AFPLeafNode.class);
    if (obd == null) {
      throw new AFPValidationSkippedException("Structure is not valid");
    }
    ObjectAreaDescriptor objectDesc = new ObjectAreaDescriptor(obd.accessor());
    mUsageIterator.findAll(beginObject, new ObjectHandler(objectPos, objectDesc, beginObject));
  }


  /**
   * Holds the object's own position and descriptor for all its uses, plus one AFPTransformHelper
   * built for the begin-object node. Callbacks never modify mObjectPos or mObjectDesc and work on
   * copies instead, so one include's overrides cannot leak into the next use.
   */
  protected class ObjectHandler implements AFPObjectUsageIteratorHandler {
    protected AFPObjectNode mObjectNode;
    protected ObjectAreaPosition mObjectPos;
    protected ObjectAreaDescriptor mObjectDesc;
    protected AFPTransformHelper mTransformHelper;


    /**
     * The constructor also initializes a new instance of AFPTransformHelper
     */
    protected ObjectHandler(ObjectAreaPosition objectPos, ObjectAreaDescriptor objectDesc, AFPObjectNode objectNode) {
      mObjectPos = objectPos;
      mObjectDesc = objectDesc;
      mObjectNode = objectNode;
      mTransformHelper = new AFPTransformHelper(mContext, objectNode);
    }


    @Override
    public void onInlineUse(AFPObjectNode pageOrOverlay) throws IOException {
      // For a direct use without a page descriptor, this throws a skip naming ValidatePages for
      // type ID 13871279 and ValidateOverlays otherwise; the other callbacks log the skip and
      // continue instead.
      PageDescriptor pageDescriptor = AFPValidationUtils.findPageDescriptor(pageOrOverlay);
      if (pageDescriptor == null) {
        throw new AFPValidationSkippedException(pageOrOverlay.getTypeID() == 13871279 ? ValidatePages.class : ValidateOverlays.class);
      }
      AFPTransformHelper.InnerHolder inner = new AFPTransformHelper.ObjectHolder(mObjectName, mObjectPos, mObjectDesc);
      // The same type-ID test picks PAGE or OVERLAY as the outer container label.
      String type = pageOrOverlay.getTypeID() == 13871279 ? AFPTransformHelper.OuterHolderPD.PAGE : AFPTransformHelper.OuterHolderPD.OVERLAY;
      AFPTransformHelper.OuterHolder outer = new AFPTransformHelper.OuterHolderPD(type, pageDescriptor);
      mTransformHelper.validateOutOfBounds(inner, outer, AFPValidationMessage.Severity.ERROR);
    }

    @Override
    public void onInlineOnPageSegmentUse(AFPObjectNode pageOrOverlay, AFPLeafNode ipsNode, IncludePageSegment ips, boolean hardPageSegment) throws IOException {
      // The descriptor is looked up from the include leaf's parent, not from pageOrOverlay.
      PageDescriptor pageDescriptor = AFPValidationUtils.findPageDescriptor(ipsNode.getParent());
      if (pageDescriptor == null) {
        mContext.logValidationPartSkipped(pageOrOverlay.getTypeID() == 13871279 ? ValidatePages.class : ValidateOverlays.class);
      } else {
        // crop shrinks the available size by the include's offsets. Example: a 1000 by 800
        // descriptor with X offset 100 and no Y offset becomes 900 by 800.
        pageDescriptor = crop(pageDescriptor, ips);
        validate(mObjectPos, mObjectDesc, pageDescriptor, mTransformHelper, AFPTransformHelper.OuterHolderPD.PAGE_SEGMENT);
      }
    }

    @Override
    public void onInlineOnPageSegmentUse(AFPObjectNode pageOrOverlay, AFPLeafNode iobNode, IncludeObject iob) throws IOException {
      PageDescriptor pageDescriptor = AFPValidationUtils.findPageDescriptor(iobNode.getParent());
      if (pageDescriptor == null) {
        mContext.logValidationPartSkipped(pageOrOverlay.getTypeID() == 13871279 ? ValidatePages.class : ValidateOverlays.class);
      } else {
        // Copies of the position, object descriptor and page descriptor take the include leaf's
        // values where it sets them; if no size triplet exists even after that, no bounds check is
        // possible, so only an error is logged.
        ObjectAreaPosition overriddenPosition = override(mObjectPos, iob);
        ObjectAreaDescriptor overriddenObjectDesc = override(mObjectDesc, iob);
        PageDescriptor overriddenPageDesc = override(pageDescriptor, iob);
        if (overriddenObjectDesc.mObjectAreaSizeTriplet == null) {
          mContext.logError(iobNode, "Object area size triplet is not specified");
        } else {
          validate(overriddenPosition, overriddenObjectDesc, overriddenPageDesc, mTransformHelper, AFPTransformHelper.OuterHolderPD.PAGE_SEGMENT);
        }
      }
    }


    @Override
    public void onResourceUse(AFPObjectNode resource, AFPObjectNode pageOrOverlay, AFPLeafNode iobNode, IncludeObject iob) throws IOException {
      PageDescriptor pageDescriptor = AFPValidationUtils.findPageDescriptor(iobNode.getParent());
      if (pageDescriptor == null) {
        mContext.logValidationPartSkipped("Structure is not valid");
        return;
      }
      ObjectAreaPosition overriddenPos = override(mObjectPos, iob);
      ObjectAreaDescriptor overriddenObjectDesc = override(mObjectDesc, iob);
      PageDescriptor overriddenPageDesc = override(pageDescriptor, iob);
      if (overriddenObjectDesc.mObjectAreaSizeTriplet == null) {
        mContext.logError(iobNode, "Object area size triplet is not defined");
        return;
      }
      // A missing classification triplet for this object type is logged, but the bounds check
      // below still runs.
      if (iob.mObjectType == IncludeObject.ObjectType.OTHER_OBJECT_DATA) {
        if (iob.mObjectClassificationTriplet == null) {
          mContext.logError(iobNode, "Object classification triplet (X'10') not defined");
        }
      }

      // The outer label follows the include leaf's parent type ID; any other parent type skips the
      // check.
      switch (iobNode.getParent().getTypeID()) {
      case 13871279:
        validate(overriddenPos, overriddenObjectDesc, overriddenPageDesc, mTransformHelper, AFPTransformHelper.OuterHolderPD.PAGE);
        break;
      case 13871327:
        validate(overriddenPos, overriddenObjectDesc, overriddenPageDesc, mTransformHelper, AFPTransformHelper.OuterHolderPD.OVERLAY);
        break;
      default:
        mContext.logValidationPartSkipped("Structure is not valid");
      }
    }
  }


  /**
   * Wraps the object and the container descriptor in the helper's holder types and reports any
   * out-of-bounds result at ERROR severity; outerContainerType is one of the OuterHolderPD
   * constants.
   */
  protected void validate(ObjectAreaPosition objectPos, ObjectAreaDescriptor objectDesc, PageDescriptor pageDescriptor, AFPTransformHelper transformHelper, String outerContainerType) throws IOException {
    AFPTransformHelper.InnerHolder inner = new AFPTransformHelper.ObjectHolder(mObjectName, objectPos, objectDesc);
    AFPTransformHelper.OuterHolder outer = new AFPTransformHelper.OuterHolderPD(outerContainerType, pageDescriptor);
    transformHelper.validateOutOfBounds(inner, outer, AFPValidationMessage.Severity.ERROR);
  }


  /**
   * Starts from a copy, so mObjectPos is never altered. Each of the four area offset and rotation
   * fields is replaced only when the include leaf sets it, while the identifier and object offsets
   * stay as copied.
   */
  private ObjectAreaPosition override(ObjectAreaPosition objectPos, IncludeObject includeObject) {
    ObjectAreaPosition overridden = copy(objectPos);
    if (includeObject.mObjectAreaOffsetX != null) {
      overridden.mObjectAreaOffsetX = includeObject.mObjectAreaOffsetX;
    }
    if (includeObject.mObjectAreaOffsetY != null) {
      overridden.mObjectAreaOffsetY = includeObject.mObjectAreaOffsetY;
    }
    if (includeObject.mObjectAreaRotationX != null) {
      overridden.mObjectAreaRotationX = includeObject.mObjectAreaRotationX;
    }
    if (includeObject.mObjectAreaRotationY != null) {
      overridden.mObjectAreaRotationY = includeObject.mObjectAreaRotationY;
    }
    return overridden;
  }

  /**
   * Only the size and measurement-units triplets can be overridden; the colour and
   * descriptor-position triplets are kept from the object descriptor.
   */
  private ObjectAreaDescriptor override(ObjectAreaDescriptor objectDesc, IncludeObject includeObject) {
    ObjectAreaDescriptor overridden = copy(objectDesc);
    if (includeObject.mObjectAreaSizeTriplet != null) {
      overridden.mObjectAreaSizeTriplet = includeObject.mObjectAreaSizeTriplet;
    }
    if (includeObject.mMeasurementUnitsTriplet != null) {
      overridden.mMeasurementUnitsTriplet = includeObject.mMeasurementUnitsTriplet;
    }
    return overridden;
  }

  /**
   * Subtracts the include's X and Y offsets from the copied size, treating a null offset as 0.
   */
  private PageDescriptor crop(PageDescriptor pageDescriptor, IncludePageSegment ips) {
    PageDescriptor copy = copy(pageDescriptor);
    copy.mSizeX -= (ips.mOffsetX != null) ? ips.mOffsetX.intValue() : 0;
    copy.mSizeY -= (ips.mOffsetY != null) ? ips.mOffsetY.intValue() : 0;
    return copy;
  }

  /**
   * Only the units change and the size stays from the page descriptor. It reads the same
   * measurement-units triplet that override applies to the object descriptor, so when the include
   * sets units, both descriptors receive them.
   */
  private PageDescriptor override(PageDescriptor pageDescriptor, IncludeObject includeObject) {
    PageDescriptor copy = copy(pageDescriptor);
    if (includeObject.mMeasurementUnitsTriplet != null) {
      copy.mUnitBaseX = includeObject.mMeasurementUnitsTriplet.mUnitBaseX;
      copy.mUnitBaseY = includeObject.mMeasurementUnitsTriplet.mUnitBaseY;
      copy.mUnitsPerUnitBaseX = includeObject.mMeasurementUnitsTriplet.mUnitsPerUnitBaseX;
      copy.mUnitsPerUnitBaseY = includeObject.mMeasurementUnitsTriplet.mUnitsPerUnitBaseY;
    }
    return copy;
  }

  /**
   * Field-by-field copy: a null source yields a default-constructed instance, and any field not
   * assigned here keeps that default.
   */
  private PageDescriptor copy(PageDescriptor pageDescriptor) {
    PageDescriptor copy = new PageDescriptor();
    if (pageDescriptor != null) {
      copy.mUnitsPerUnitBaseX = pageDescriptor.mUnitsPerUnitBaseX;
      copy.mUnitsPerUnitBaseY = pageDescriptor.mUnitsPerUnitBaseY;
      copy.mUnitBaseX = pageDescriptor.mUnitBaseX;
      copy.mUnitBaseY = pageDescriptor.mUnitBaseY;
      copy.mSizeX = pageDescriptor.mSizeX;
      copy.mSizeY = pageDescriptor.mSizeY;
    }
    return copy;
  }

  /**
   * Triplets are copied by reference, so the copy shares them with the source; the override
   * methods only replace these references and never mutate the triplets.
   */
  private ObjectAreaDescriptor copy(ObjectAreaDescriptor objectPos) {
    ObjectAreaDescriptor copy = new ObjectAreaDescriptor();
    if (objectPos != null) {
      copy.mObjectAreaSizeTriplet = objectPos.mObjectAreaSizeTriplet;
      copy.mMeasurementUnitsTriplet = objectPos.mMeasurementUnitsTriplet;
      copy.mColorSpecificationTriplet = objectPos.mColorSpecificationTriplet;
      copy.mDescriptorPositionTriplet = objectPos.mDescriptorPositionTriplet;
    }
    return copy;
  }

  private ObjectAreaPosition copy(ObjectAreaPosition objectPos) {
    ObjectAreaPosition objectPosInPageSegment = new ObjectAreaPosition();
    if (objectPos != null) {
      objectPosInPageSegment.mIdentifier = objectPos.mIdentifier;
      objectPosInPageSegment.mReferenceCoordinateSystem = objectPos.mReferenceCoordinateSystem;
      objectPosInPageSegment.mObjectOffsetX = objectPos.mObjectOffsetX;
      objectPosInPageSegment.mObjectOffsetY = objectPos.mObjectOffsetY;
      objectPosInPageSegment.mObjectAreaOffsetX = objectPos.mObjectAreaOffsetX;
      objectPosInPageSegment.mObjectAreaOffsetY = objectPos.mObjectAreaOffsetY;
      objectPosInPageSegment.mObjectRotationX = objectPos.mObjectRotationX;
      objectPosInPageSegment.mObjectRotationY = objectPos.mObjectRotationY;
      objectPosInPageSegment.mObjectAreaRotationX = objectPos.mObjectAreaRotationX;
      objectPosInPageSegment.mObjectAreaRotationY = objectPos.mObjectAreaRotationY;
    }
    return objectPosInPageSegment;
  }
}
