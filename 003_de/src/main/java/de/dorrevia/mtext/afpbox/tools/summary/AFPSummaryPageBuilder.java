/*
 * Builds one summary page record per AFP page by combining each page's logical page size with the
 * print settings of the Medium Map in effect. Callers feed it events in document order: formMap
 * registers named Medium Maps, inlineMediumMap keeps an inline one for the next invocation,
 * invokeMediumMap selects the map in effect, and buildPage is called for each page. Builder state
 * carries across calls: the overall page counter, the page counter inside the current map, and the
 * sheet side implied by the previous page. Each Medium Map handler collects its structured fields,
 * checks them when closed, and later turns a page index into a PageInfo that applyMediumMapToPage
 * copies onto the page.
 */
package de.dorrevia.mtext.afpbox.tools.summary;

import de.dorrevia.mtext.afpbox.dom.AFPBoxDOMSearch;
import de.dorrevia.mtext.afpbox.dom.AFPObjectNode;
import de.dorrevia.mtext.afpbox.exceptions.AFPAssortedException;
import de.dorrevia.mtext.afpbox.exceptions.AFPDataException;
import de.dorrevia.mtext.afpbox.exceptions.AFPException;
import de.dorrevia.mtext.afpbox.internal.common.FormatUtil;
import de.dorrevia.mtext.afpbox.layout.AFPPresentationSpace;
import de.dorrevia.mtext.afpbox.layout.AFPRotation;
import de.dorrevia.mtext.afpbox.layout.AFPSheetSide;
import de.dorrevia.mtext.afpbox.layout.AFPUnitUtil;
import de.dorrevia.mtext.afpbox.obj.AFPProcessor;
import de.dorrevia.mtext.afpbox.obj.handlers.AbstractSFHandler;
import de.dorrevia.mtext.afpbox.sf.parsed.BeginMediumMap;
import de.dorrevia.mtext.afpbox.sf.parsed.InvokeMediumMap;
import de.dorrevia.mtext.afpbox.sf.parsed.MapMediumOverlay;
import de.dorrevia.mtext.afpbox.sf.parsed.MediumCopyCount;
import de.dorrevia.mtext.afpbox.sf.parsed.MediumDescriptor;
import de.dorrevia.mtext.afpbox.sf.parsed.MediumModificationControl;
import de.dorrevia.mtext.afpbox.sf.parsed.PageDescriptor;
import de.dorrevia.mtext.afpbox.sf.parsed.PageModificationControl;
import de.dorrevia.mtext.afpbox.sf.parsed.PagePositionFormat1;
import de.dorrevia.mtext.afpbox.sf.parsed.PagePositionFormat2;
import de.dorrevia.mtext.afpbox.sf.raw.accessors.StructuredFieldAccessor;
import de.dorrevia.mtext.afpbox.triplets.parsed.MeasurementUnitsTriplet;
import de.dorrevia.mtext.afpbox.triplets.parsed.ResourceObjectIncludeTriplet;

import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Helper class for building {@link AFPSummary.AFPSummaryPage} instances.
 */
public final class AFPSummaryPageBuilder {
   /**
    * Resolution passed to every unit conversion, so all derived sizes, offsets and positions are
    * expressed at 72 units per inch.
    */
   private static final int DPI_PT = 72;
   /**
    * Medium Maps registered from Form Maps, keyed by name in insertion order; the first entry is
    * the fallback when no map has been invoked.
    */
   private Map<String, MediumMapSFHandler> mMediumMapSFHandlers = new LinkedHashMap<>();
   /**
    * Name and handler of an inline Medium Map read since the last invocation; invokeMediumMap
    * clears both, so an inline map is usable only by the next invocation.
    */
   private String mInlineMediumMapName;
   private MediumMapSFHandler mInlineMediumMapSFHandler;
   /**
    * Map applied to pages; stays null until an invocation or the fallback in applyMediumMapToPage
    * sets it.
    */
   private MediumMapSFHandler mCurrentMediumMapSFHandler;
   /**
    * Zero-based counter over all built pages; it becomes both the page object index and, plus one,
    * the page number.
    */
   private int mCurrentPageIndex = 0;
   /**
    * Page index inside the current map, reset on each invocation; it picks the page position and
    * copy-count group cyclically.
    */
   private int mCurrentPageIndexInMediumMap = 0;
   /**
    * Side assigned to the next page whose page position gives no explicit side; buildPage
    * recomputes it after each page.
    */
   private AFPSheetSide mImplicitSheetSide = AFPSheetSide.FRONT;

   /**
    * <p>
    * Reads a Form Map and registers its named Medium Maps in the current context.
    * </p>
    * <p>
    * Usually this method is invoked in response to a Form Map SF.
    * </p>
    * 
    * @param processor AFPProcessor for reading the embedded structured fields
    * @throws IOException in case of any I/O error
    */
   public void formMap(AFPProcessor processor) throws IOException {
      // Register the named Medium Maps of the Form Map in the current context
      FormMapSFHandler formMapSFHandler = new FormMapSFHandler();
      // The handler registers each Medium Map found inside the Form Map; a later map with the same
      // name replaces the earlier handler.
      processor.processObject(formMapSFHandler);
   }

   /**
    * <p>
    * Reads an inline Medium Map at the current position
    * </p>
    * 
    * @param processor AFPProcessor for reading the embedded structured fields
    * @throws IOException in case of any I/O error
    */
   public void inlineMediumMap(AFPProcessor processor) throws IOException {
      // Read an inline Medium Map at the current position
      MediumMapSFHandler mediumMapSFHandler = new MediumMapSFHandler();
      processor.processObject(mediumMapSFHandler);
      // The name may be null when the map has no Begin Medium Map name; an invocation with a null
      // name then still matches it through Objects.equals.
      mInlineMediumMapName = mediumMapSFHandler.mMediumMapName;
      mInlineMediumMapSFHandler = mediumMapSFHandler;
   }

   /**
    * Invokes a (named or inline) Medium Map
    * 
    * @param accessor StructuredFieldAccessor for the Invoke Medium Map SF
    * 
    * @throws IOException in case of any I/O error
    */
   public void invokeMediumMap(StructuredFieldAccessor accessor) throws IOException {
      // Reads and processes an Invoke Medium Map SF
      InvokeMediumMap invokeMediumMap = new InvokeMediumMap(accessor);
      String mediumMapName = invokeMediumMap.mMediumMapName;
      // An inline map takes precedence over a registered map of the same name. When neither
      // exists, the current handler becomes null and the next page falls back to the first
      // registered map.
      if (Objects.equals(mediumMapName, mInlineMediumMapName)) {
         // Use the inline Medium Map
         mCurrentMediumMapSFHandler = mInlineMediumMapSFHandler;
      }
      else {
         // Or use a previously defined Medium Map
         mCurrentMediumMapSFHandler = mMediumMapSFHandlers.get(mediumMapName);
      }
      // A new map starts its page position and copy-count cycles at the first group and its first
      // page on the front side.
      mCurrentPageIndexInMediumMap = 0;
      mImplicitSheetSide = AFPSheetSide.FRONT;
      // Dropping the inline map here keeps it from being picked up by a later invocation with the
      // same name.
      mInlineMediumMapName = null;
      mInlineMediumMapSFHandler = null;
   }

   /**
    * Builds an AFPSummaryPage for a Page in the current Medium Map context
    * 
    * @param pageDOM Object DOM of the page
    * @return created {@link AFPSummary.AFPSummaryPage} instance
    * 
    * @throws IOException in case of any I/O error (e.g. invalid data)
    */
   public AFPSummary.AFPSummaryPage buildPage(AFPObjectNode pageDOM) throws IOException {
      // Create a corresponding AFPSummaryPage instance
      AFPSummary.AFPSummaryPage currentPage = new AFPSummary.AFPSummaryPage();
      // Page numbers are one-based and object indexes zero-based; for the third page built, the
      // number is 3 and the index 2.
      currentPage.mPageNumber = mCurrentPageIndex + 1;
      currentPage.mPageObjectIndex = mCurrentPageIndex;
      currentPage.mName = pageDOM.getName();
      // The counter advances before validation, so a page that throws below still consumes a
      // number.
      mCurrentPageIndex++;

      // Process the Active Environment Group (0xD3A8C9) for extraction of the logical page size
      AFPObjectNode activeEnvironmentGroup = (AFPObjectNode) AFPBoxDOMSearch.findDeepFirst(pageDOM, 13871305);
      if (activeEnvironmentGroup == null) {
         throw new AFPDataException(String.format("Missing Active Environment Group on page %s", currentPage.mPageNumber));
      }
      // The handler writes the logical page size directly into currentPage; without a Page
      // Descriptor it stays null and the check below fails.
      activeEnvironmentGroup.newAFPProcessor().processObject(new SummaryActiveEnvGroupSFHandler(currentPage));
      if (currentPage.mLogicalPageSize == null) {
        throw new AFPDataException(String.format("Missing dimensions of page %s", currentPage.mPageNumber));
      }

      // Apply the current Medium Map SF handler to the current page
      applyMediumMapToPage(currentPage);
      // Detect implicit side selection for subsequent page (for Form Maps without explicit side selection)
      boolean isDuplex = (currentPage.mDuplexControl == MediumModificationControl.DuplexControl.NORMAL_DUPLEX)
            || (currentPage.mDuplexControl == MediumModificationControl.DuplexControl.TUMBLE_DUPLEX);
      // Duplex pages without an explicit side alternate: a FRONT page makes the next implicit side
      // BACK, and a BACK page makes it FRONT. Simplex pages, including those without a Medium
      // Modification Control, reset it to FRONT.
      mImplicitSheetSide = isDuplex ? ((currentPage.mSheetSide == AFPSheetSide.BACK) ? AFPSheetSide.FRONT : AFPSheetSide.BACK) : AFPSheetSide.FRONT;
      return currentPage;
   }

   /**
    * Copies the settings of the current Medium Map onto the page, or, when no map is registered at
    * all, describes the page as a simplex front side with the logical page size at the origin.
    */
   private void applyMediumMapToPage(AFPSummary.AFPSummaryPage currentPage) throws AFPException {
      // The fallback assignment persists, so later pages keep using this map until an invocation
      // replaces it.
      if ((mCurrentMediumMapSFHandler == null) && !mMediumMapSFHandlers.isEmpty()) {
         // If no Medium Map is invoked (ex. for first page), use the first defined Medium Map in the current context
         mCurrentMediumMapSFHandler = mMediumMapSFHandlers.values().iterator().next();
      }
      if (mCurrentMediumMapSFHandler != null) {
         // The post-increment hands the current index to makePageInfo and advances it for the next
         // page of the same map.
         PageInfo pageInfo = mCurrentMediumMapSFHandler.makePageInfo(mCurrentPageIndexInMediumMap++);
         currentPage.mMediumMap = mCurrentMediumMapSFHandler.mMediumMapName;
         currentPage.mSize = pageInfo.mMediumSize;
         // A zero dimension means the Medium Descriptor had no size on that axis; each axis falls
         // back separately to the logical page size.
         if (currentPage.mSize.mWidth == 0.0d) {
            currentPage.mSize.mWidth = currentPage.mLogicalPageSize.mWidth;
         }
         if (currentPage.mSize.mHeight == 0.0d) {
            currentPage.mSize.mHeight = currentPage.mLogicalPageSize.mHeight;
         }
         currentPage.mMediumOverlays = pageInfo.mMediumOverlays;
         currentPage.mMediumPreprintedFormOverlay = pageInfo.mMediumPreprintedFormOverlay;
         currentPage.mPageOverlays = pageInfo.mPageOverlays;
         currentPage.mDuplexControl = pageInfo.mDuplexControl;
         // A side chosen by the page position wins; otherwise the side implied by the previous
         // page is used.
         currentPage.mSheetSide = pageInfo.mSheetSide != null ? pageInfo.mSheetSide : mImplicitSheetSide;
         currentPage.mLogicalPagePosition = pageInfo.mPosition;
         currentPage.mMediaSource = pageInfo.mMediaSource;
      }
      else {
         // If still no Medium Map is found, use the logical page size
         currentPage.mMediumMap = null;
         currentPage.mMediumPreprintedFormOverlay = null;
         // The page size and the logical page size are the same object in this branch.
         currentPage.mSize = currentPage.mLogicalPageSize;
         currentPage.mDuplexControl = MediumModificationControl.DuplexControl.SIMPLEX;
         currentPage.mSheetSide = AFPSheetSide.FRONT;
         currentPage.mLogicalPagePosition = new AFPSummary.AFPSummaryPosition(0.0d, 0.0d, 0);
         currentPage.mMediaSource = null;
      }
   }

   /**
    * Makes a {@link AFPSummary.AFPSummaryPosition} instance from an AffineTransform
    * 
    * @param transform AffineTransform defining the position and orientation
    * @return created AFPSummaryPosition instance
    */
   private static AFPSummary.AFPSummaryPosition makeAFPSummaryPosition(AffineTransform transform) {
      // Derives degrees from the transform matrix with atan2, so results lie between -180 and 180.
      // A 90 degree rotation gives atan2(1, 0) = 90, while 270 degrees yields -90.
      int rotation = (int) Math.round(Math.toDegrees(Math.atan2(transform.getShearY(), transform.getScaleX())));
      return new AFPSummary.AFPSummaryPosition(transform.getTranslateX(), transform.getTranslateY(), rotation);
   }

   /**
    * Collects the Medium Maps of a Form Map into the builder's registry; it is an inner class
    * because it writes to the outer map.
    */
   private class FormMapSFHandler extends AbstractSFHandler {

      @Override
      public void onStructuredField(int typeID, AFPProcessor processor) throws IOException {
         // Begin Medium Map (0xD3A8CC)
         if (typeID == 13871308) {
            handleMediumMap(processor);
         }
      }

      private void handleMediumMap(AFPProcessor processor) throws IOException {
         MediumMapSFHandler mediumMapSFHandler = new MediumMapSFHandler();
         processor.processObject(mediumMapSFHandler);
         // Unnamed Medium Maps are read and validated but not registered, so no invocation can
         // select them.
         if (mediumMapSFHandler.mMediumMapName != null) {
            AFPSummaryPageBuilder.this.mMediumMapSFHandlers.put(mediumMapSFHandler.mMediumMapName, mediumMapSFHandler);
         }
      }
   }

   /**
    * Gathers the structured fields of one Medium Map and, after validation on close, derives
    * per-page print settings from them. Maps are keyed by the control IDs and local IDs that other
    * fields refer to.
    */
   private static class MediumMapSFHandler extends AbstractSFHandler {
      public String mMediumMapName;
      private MediumDescriptor mMediumDescriptor;
      private List<PagePositionFormat2.PGPRepeatingGroup> mPGPRepeatingGroups;
      private MediumCopyCount mMediumCopyCount;
      /**
       * Translates Medium Modification Control overlay local IDs into overlay names; a repeated
       * local ID keeps the last name.
       */
      private final Map<Integer, String> mMapLocalIDToMediumMapOverlay = new LinkedHashMap<>();
      /**
       * Controls with a duplicate ID replace earlier ones, so the last definition of an ID wins.
       */
      private final Map<Integer, MediumModificationControl> mMediumModificationControls = new LinkedHashMap<>();
      private final Map<Integer, PageModificationControl> mPageModificationControls = new LinkedHashMap<>();

      @Override
      public void onStructuredField(int typeID, AFPProcessor processor) throws IOException {
         // Dispatches on the structured field type ID; fields of any other type are ignored.
         switch (typeID) {
            case 13870984:
               handleMediumModificationControl(processor);
               break;
            case 13871023:
               handlePageModificationControl(processor);
               break;
            case 13872303:
               handlePagePositionFormat1(processor);
               break;
            case 13873583:
               handlePagePositionFormat2(processor);
               break;
            case 13870728:
               handleMediumDescriptor(processor);
               break;
            case 13869704:
               handleMediumCopyCount(processor);
               break;
            case 13871308:
               handleBeginMediumMap(processor);
               break;
            case 13873631:
               handleMapMediumOverlay(processor);
               break;
            default:
               break;
         }
      }

      private void handleBeginMediumMap(AFPProcessor processor) throws IOException {
         BeginMediumMap beginMediumMap = new BeginMediumMap(processor);
         mMediumMapName = beginMediumMap.mName;
      }

      private void handleMapMediumOverlay(AFPProcessor processor) throws IOException {
         MapMediumOverlay mapMediumOverlay = new MapMediumOverlay(processor);
         for (MapMediumOverlay.MapMediumOverlayRepeatingGroup repeatingGroup : mapMediumOverlay.mRepeatingGroups) {
            // Fills the local ID lookup used later to resolve medium and preprinted form overlays.
            mMapLocalIDToMediumMapOverlay.put(repeatingGroup.mLocalID, repeatingGroup.mOverlayName);
         }
      }

      private void handlePagePositionFormat1(AFPProcessor processor) throws IOException {
         PagePositionFormat1 pagePosition = new PagePositionFormat1(processor);
         // Normalize format 1 to a single format 2 repeating group
         PagePositionFormat2.PGPRepeatingGroup repeatingGroup = new PagePositionFormat2.PGPRepeatingGroup(pagePosition.mOffsetX, pagePosition.mOffsetY, AFPRotation.ROTATION_0, null, 0, null);
         // Whichever page position field comes last replaces any earlier one.
         mPGPRepeatingGroups = Collections.singletonList(repeatingGroup);
      }

      private void handlePagePositionFormat2(AFPProcessor processor) throws IOException {
         PagePositionFormat2 pagePosition = new PagePositionFormat2(processor);
         mPGPRepeatingGroups = pagePosition.mRepeatingGroups;
      }

      private void handleMediumDescriptor(AFPProcessor processor) throws IOException {
         mMediumDescriptor = new MediumDescriptor(processor);
      }

      private void handleMediumCopyCount(AFPProcessor processor) throws IOException {
         mMediumCopyCount = new MediumCopyCount(processor);
      }

      private void handleMediumModificationControl(AFPProcessor processor) throws IOException {
         MediumModificationControl mediumModificationControl = new MediumModificationControl(processor);
         int mediumModificationControlID = mediumModificationControl.mMediumModificationControlID;
         mMediumModificationControls.put(mediumModificationControlID, mediumModificationControl);
      }

      private void handlePageModificationControl(AFPProcessor processor) throws IOException {
         PageModificationControl pageModificationControl = new PageModificationControl(processor);
         int pageModificationControlID = pageModificationControl.mPageModificationControlID;
         mPageModificationControls.put(pageModificationControlID, pageModificationControl);
      }

      @Override
      public void close() throws IOException {
         // Validation runs when the handler is closed, so an incomplete map fails before it can be
         // registered or used.
         validate();
      }

      private void validate() throws AFPException {
         // The page position, descriptor and copy count are required because makePageInfo reads
         // them unconditionally and divides indexes by their group counts.
         if ((mPGPRepeatingGroups == null) || (mMediumDescriptor == null) || (mMediumCopyCount == null)) {
            throw new AFPDataException(String.format("Invalid Medium Map %s: Missing mandatory structured field.", FormatUtil.formatString(mMediumMapName)));
         }
         // An empty list would make the modulo in makePageInfo divide by zero, so it is rejected
         // here.
         if (mPGPRepeatingGroups.size() == 0) {
            throw new AFPDataException(String.format("Invalid Medium Map %s: No page positions defined.", FormatUtil.formatString(mMediumMapName)));
         }
         if (mMediumCopyCount.mRepeatingGroups.size() == 0) {
            throw new AFPDataException(String.format("Invalid Medium Map %s: No medium copies defined.", FormatUtil.formatString(mMediumMapName)));
         }
      }

      /**
       * Computes the settings for the given page of this map. Sizes and offsets are converted from
       * Medium Descriptor units at 72 per inch, and the page position and copy-count groups are
       * chosen cyclically by pageIndex.
       */
      public PageInfo makePageInfo(int pageIndex) throws AFPException {
         double unitSizeX = AFPUnitUtil.unitSizePixels(mMediumDescriptor.mUnitBaseX, mMediumDescriptor.mUnitsPerUnitBaseX, DPI_PT);
         double unitSizeY = AFPUnitUtil.unitSizePixels(mMediumDescriptor.mUnitBaseY, mMediumDescriptor.mUnitsPerUnitBaseY, DPI_PT);
         // Groups repeat cyclically; with two page positions, page index 3 uses group 1 and page
         // index 4 uses group 0.
         PagePositionFormat2.PGPRepeatingGroup pgpRepeatingGroup = mPGPRepeatingGroups.get(pageIndex % mPGPRepeatingGroups.size());
         PageInfo pageInfo = new PageInfo();
         // A missing size gives 0.0, which applyMediumMapToPage replaces with the logical page
         // size.
         pageInfo.mMediumSize = new AFPSummary.AFPSummaryDimension((mMediumDescriptor.mSizeX != null) ? mMediumDescriptor.mSizeX.intValue() * unitSizeX : 0.0d, (mMediumDescriptor.mSizeY != null) ? mMediumDescriptor.mSizeY.intValue() * unitSizeY : 0.0d);
         MediumModificationControl mediumModificationControl = getMediumModificationControl(pageIndex);
         pageInfo.mMediumOverlays = resolveMediumOverlays(mediumModificationControl);
         pageInfo.mMediumPreprintedFormOverlay = resolveMediumPreprintedFormOverlay(mediumModificationControl);
         // The logical page transform is a translation to the converted page offset followed by
         // the page orientation. Page overlays are placed relative to it, and its matrix also
         // yields the logical page position.
         AffineTransform pageTransform = AffineTransform.getTranslateInstance(pgpRepeatingGroup.mOffsetX * unitSizeX, pgpRepeatingGroup.mOffsetY * unitSizeY);
         if (pgpRepeatingGroup.mPageOrientation != null) {
            pageTransform.rotate(pgpRepeatingGroup.mPageOrientation.toRadians());
         }
         pageInfo.mPageOverlays = resolvePageOverlays(pgpRepeatingGroup.mPageModificationControlID, pageTransform);
         if (mediumModificationControl != null) {
            pageInfo.mDuplexControl = mediumModificationControl.mDuplexControl;
         }
         // Null here means no explicit side, which lets applyMediumMapToPage use the alternating
         // implicit side.
         pageInfo.mSheetSide = (pgpRepeatingGroup.mSheetSideAndPartition != null) ? pgpRepeatingGroup.mSheetSideAndPartition.mSheetSide : null;
         pageInfo.mPosition = AFPSummaryPageBuilder.makeAFPSummaryPosition(pageTransform);
         // Without a Medium Modification Control, the defaults of PageInfo remain: simplex and no
         // media source.
         if (mediumModificationControl != null) {
            pageInfo.mMediaSource = mediumModificationControl.mMediaSourceSelector;
         }
         return pageInfo;
      }

      private MediumModificationControl getMediumModificationControl(int pageIndex) throws AFPException {
         List<MediumCopyCount.MCCRepeatingGroup> mccRepeatingGroups = mMediumCopyCount.mRepeatingGroups;
         // Copy-count groups cycle like page positions; with three groups, page index 5 uses group
         // 2.
         MediumCopyCount.MCCRepeatingGroup mccRepeatingGroup = mccRepeatingGroups.get(pageIndex % mccRepeatingGroups.size());
         int id = mccRepeatingGroup.mMediumModificationControlID;
         // ID 0 means the copy group references no Medium Modification Control, so the page gets
         // no medium overlays, no preprinted form overlay and simplex.
         if (id == 0) {
            return null;
         }
         MediumModificationControl mediumModificationControl = mMediumModificationControls.get(id);
         if (mediumModificationControl == null) {
            throw new AFPDataException(String.format("Missing Medium Modification Control with ID %s", id));
         }
         // Only one-up output or an absent N-up setting is accepted; any other N-up value aborts
         // with AFPAssortedException.
         if ((mediumModificationControl.mNUpFormatControl != null) && (mediumModificationControl.mNUpFormatControl != MediumModificationControl.NUpFormatControl.NUP_1)) {
            throw new AFPAssortedException("N-up is not supported.");
         }
         return mediumModificationControl;
      }

      private List<AFPSummary.AFPSummaryOverlay> resolveMediumOverlays(MediumModificationControl mediumModificationControl) throws AFPDataException {
         List<AFPSummary.AFPSummaryOverlay> mediumOverlays = new ArrayList<>();
         if (mediumModificationControl != null) {
            // Every referenced local ID must be mapped by a Map Medium Overlay field of this map;
            // one missing ID fails the whole page. Medium overlays get a default position.
            for (Integer overlayID : mediumModificationControl.mMediumOverlayLocalIDs) {
               String mediumOverlayName = mMapLocalIDToMediumMapOverlay.get(overlayID);
               if (mediumOverlayName == null) {
                  throw new AFPDataException(String.format("Missing Medium Map with localID %s", overlayID));
               }
               mediumOverlays.add(new AFPSummary.AFPSummaryOverlay(mediumOverlayName, new AFPSummary.AFPSummaryPosition()));
            }
            return mediumOverlays;
         }
         return mediumOverlays;
      }

      private AFPSummary.AFPSummaryOverlay resolveMediumPreprintedFormOverlay(MediumModificationControl mediumModificationControl) throws AFPDataException {
         // The preprinted form overlay is optional and resolved through the same local ID lookup
         // as the medium overlays.
         if ((mediumModificationControl != null) && (mediumModificationControl.mMediumPreprintedFormOverlayLocalID != null)) {
            int overlayID = mediumModificationControl.mMediumPreprintedFormOverlayLocalID;
            String mediumOverlayName = mMapLocalIDToMediumMapOverlay.get(overlayID);
            if (mediumOverlayName == null) {
               throw new AFPDataException(String.format("Missing Medium Map with localID %s", overlayID));
            }
            return new AFPSummary.AFPSummaryOverlay(mediumOverlayName, new AFPSummary.AFPSummaryPosition());
         }
         return null;
      }

      /**
       * Returns one summary overlay per include triplet of the applicable Page Modification
       * Controls, positioned by the logical page transform combined with each control's units and
       * the triplet's offset and rotation.
       */
      private List<AFPSummary.AFPSummaryOverlay> resolvePageOverlays(Integer pageModificationControlID, AffineTransform logicalPageTransform) throws AFPException {
         Collection<PageModificationControl> pageModificationControls = resolvePageModificationControls(pageModificationControlID);
         List<AFPSummary.AFPSummaryOverlay> pageOverlays = new ArrayList<>();
         for (PageModificationControl pageModificationControl : pageModificationControls) {
            AffineTransform pmcTransform = makePMCTransform(logicalPageTransform, pageModificationControl);
            List<ResourceObjectIncludeTriplet> resourceObjectIncludeTriplets = pageModificationControl.mResourceObjectIncludeTriplets;
            for (ResourceObjectIncludeTriplet resourceObjectIncludeTriplet : resourceObjectIncludeTriplets) {
               // Each overlay position is the include triplet's offset and rotation, placed within
               // the page and converted to the summary unit.
               AffineTransform overlayTransform = new AffineTransform(pmcTransform);
               // Triplet offsets are in the units set by makePMCTransform, and the rotation is
               // applied about the translated origin.
               overlayTransform.translate(resourceObjectIncludeTriplet.mOffsetX, resourceObjectIncludeTriplet.mOffsetY);
               if (resourceObjectIncludeTriplet.mRotation != null) {
                  overlayTransform.rotate(resourceObjectIncludeTriplet.mRotation.toRadians());
               }
               AFPSummary.AFPSummaryPosition overlayPosition = AFPSummaryPageBuilder.makeAFPSummaryPosition(overlayTransform);
               pageOverlays.add(new AFPSummary.AFPSummaryOverlay(resourceObjectIncludeTriplet.mObjectName, overlayPosition));
            }
         }
         return pageOverlays;
      }

      private Collection<PageModificationControl> resolvePageModificationControls(Integer id) throws AFPException {
         // A page position without a control ID applies every defined Page Modification Control,
         // in definition order; with none defined, the page has no page overlays.
         if (id == null) {
            return mPageModificationControls.values();
         }
         PageModificationControl pageModificationControl = mPageModificationControls.get(id);
         if (pageModificationControl == null) {
            throw new AFPDataException(String.format("Missing Page Modification Control with ID %s", id));
         }
         // With an explicit ID, only that control applies, and an undefined ID is a data error.
         return Collections.singletonList(pageModificationControl);
      }

      /**
       * Returns a new transform, so the overlay loop can modify it without changing the logical
       * page transform.
       */
      private AffineTransform makePMCTransform(AffineTransform logicalPageTransform, PageModificationControl pageModificationControl) throws AFPException {
         MeasurementUnitsTriplet measurementUnitsTriplet = pageModificationControl.mMeasurementUnitsTriplet;
         // With a measurement units triplet, the presentation space scales offsets from those
         // units at 72 per inch. Without one, the triplet offsets below are applied unscaled.
         if (measurementUnitsTriplet != null) {
            // Create presentation space from measurement units
            AFPPresentationSpace presentationSpace = new AFPPresentationSpace();
            presentationSpace.mUnitBaseX = measurementUnitsTriplet.mUnitBaseX;
            presentationSpace.mUnitBaseY = measurementUnitsTriplet.mUnitBaseY;
            presentationSpace.mUnitsPerUnitBaseX = measurementUnitsTriplet.mUnitsPerUnitBaseX;
            presentationSpace.mUnitsPerUnitBaseY = measurementUnitsTriplet.mUnitsPerUnitBaseY;
            return presentationSpace.getAffineTransform(logicalPageTransform, DPI_PT);
         }
         else {
            return new AffineTransform(logicalPageTransform);
         }
      }
   }

   /**
    * Carries one page's settings from makePageInfo to applyMediumMapToPage.
    */
   private static final class PageInfo {
      public AFPSummary.AFPSummaryDimension mMediumSize;
      public List<AFPSummary.AFPSummaryOverlay> mMediumOverlays = new ArrayList<>();
      public AFPSummary.AFPSummaryOverlay mMediumPreprintedFormOverlay = null;
      public List<AFPSummary.AFPSummaryOverlay> mPageOverlays = new ArrayList<>();
      /**
       * Stays simplex unless a Medium Modification Control supplies a duplex setting.
       */
      public MediumModificationControl.DuplexControl mDuplexControl = MediumModificationControl.DuplexControl.SIMPLEX;
      /**
       * makePageInfo always overwrites this, possibly with null, so the FRONT default does not
       * reach the page.
       */
      public AFPSheetSide mSheetSide = AFPSheetSide.FRONT;
      public AFPSummary.AFPSummaryPosition mPosition;
      public Integer mMediaSource = null;
   }

   /**
    * SFHandler for extraction of the logical page size from an Active Environment Group.
    */
   private static class SummaryActiveEnvGroupSFHandler extends AbstractSFHandler {
      /**
       * The page being built; the handler stores the logical page size into it.
       */
      private final AFPSummary.AFPSummaryPage mCurrentPage;

      public SummaryActiveEnvGroupSFHandler(AFPSummary.AFPSummaryPage currentPage) {
         mCurrentPage = currentPage;
      }

      @Override
      public void onStructuredField(int typeID, AFPProcessor processor) throws IOException {
         // Page Descriptor (0xD3A6AF)
         if (typeID == 13870767) {
            PageDescriptor pageDescriptor = new PageDescriptor(processor);
            AFPPresentationSpace presentationSpace = pageDescriptor.toAFPPresentationSpace();
            // The clip rectangle is transformed by an identity transform at 72 per inch, so its
            // bounds give the logical page width and height without offset or rotation.
            Rectangle2D bounds = presentationSpace.getTransformedClipRect(new AffineTransform(), DPI_PT).getBounds2D();
            // With more than one Page Descriptor, the last one sets the size.
            mCurrentPage.mLogicalPageSize = new AFPSummary.AFPSummaryDimension(bounds.getWidth(), bounds.getHeight());
         }
      }
   }
}
