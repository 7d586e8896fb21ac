package de.dorrevia.mtext.editor.model;

import de.dorrevia.extension.ExtensionException;
import de.dorrevia.mtext.editor.model.prop.PropertyValues;
import de.dorrevia.mtext.format.ext.OCLEmptyBackPageHandler;
import de.dorrevia.mtext.format.ext.OCLHandler;

import java.awt.Point;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Wrapper for {@link OCLHandler} which will keep outstanding OCL commands until a page end.
 * At the page end the outstanding commands will be given to the OCLHandler.
 */
public class OCLHandlerWrapper 
{
   /**
    * Holds one buffered OCL command until the page end that sends it to the OCLHandler.
    */
   private static class OCLCommandValue 
   {
     private int mPosition;
      private String mOCLParams;
      private boolean mFromHeader;
      private List<String> mUnresolvedVariables;

      /**
       * Constructor.
       * 
       * @param position
       *          The position in document.
       * @param fromHeader
       *          Will be set to <code>true</code> if the command was generated from a page header/footer.
       * @param params
       *          The OCL command parameters
       * @param unresolvedVariables
       *          A list containing all unresolved variables which were contained in the OCL command
       */
      public OCLCommandValue(int position, boolean fromHeader, String params, List<String> unresolvedVariables) 
      {
         mFromHeader = fromHeader;
         mPosition = position;
         mOCLParams = params;
         mUnresolvedVariables = unresolvedVariables;
      }
   }

   // The PropertyValues containing the current section properties. Used to add only OCL commands
   // if a property has changed.
   private PropertyValues mCurrentSectionProperties = new PropertyValues();
   private List mOCLCommandsParams = new ArrayList();
   private DocumentSection mPageStartSection;
   private PropertyValues mPageStartSectionProperties;
   private DocumentContentBuilder mDocumentContentBuilder;
   private OCLHandler mOCLHandler;
   private int mPageEventsDisabledFrom = -1;
   /**
    * This starts as true so that PAGE_SIDE can be emitted for the first page.
    */
   private boolean mSectionChangedOnPageStart = true;

   public OCLHandlerWrapper(DocumentContentBuilder documentContentBuilder, OCLHandler oclHandler) {
      mDocumentContentBuilder = documentContentBuilder;
      mOCLHandler = oclHandler;
   }

   public void handleOCL(String commandParams, List<String> unresolvedVariables) throws ExtensionException 
   {
      // Remove escape sequence char again
      commandParams = DocumentContentBuilder.resolveSpecialChars(commandParams, mDocumentContentBuilder.getConfiguration().getLocalEncoding());
      
      // Keep for pages end.
      OCLCommandValue value = new OCLCommandValue(mDocumentContentBuilder.currentPosition() + 1, mDocumentContentBuilder.getState()
            .isInsideHeaderFooter(), commandParams, unresolvedVariables);
      // The stored position is one past the builder's current position, and pageEnded compares it
      // with the page end.
      mOCLCommandsParams.add(value);
   }

   public void pageStarted(int position, boolean isFirstMTextPage, Point nextPageSizeOverride) 
   		throws ExtensionException 
   {
      // Events at or past mPageEventsDisabledFrom are dropped; -1 means page events are never
      // disabled.
      if (mPageEventsDisabledFrom == -1 || position < mPageEventsDisabledFrom) 
      {
         mOCLHandler.pageStarted();

         // For the first page, the start section is resolved lazily from position 0 in
         // getPageStartSection.
         if (!isFirstMTextPage) 
         {
            DocumentSection pageStartSection = ((DocumentBuilderState) mDocumentContentBuilder
                  .getState()).getDocument().getSectionAtPosition(position);
            setPageStartSection(pageStartSection, nextPageSizeOverride);
         }
      }
   }

   public void pageStarted(DocumentSection section) throws ExtensionException 
   {
      mOCLHandler.pageStarted();
      setPageStartSection(section, null);
   }
   
   public void setPageStartSection(DocumentSection section, Point nextPageSizeOverride) 
   {
      // This must run before mPageStartSection is reassigned, or the section would be compared
      // with itself. It is never null, because the getter falls back to the section at position 0.
      DocumentSection oldPageStartSection = getPageStartSection();
      // PAGE_SIDE is re-emitted only when the page start section changes.
      mSectionChangedOnPageStart = !oldPageStartSection.equals(section);
      mPageStartSectionProperties = getOCLSectionProperties(section, nextPageSizeOverride);
      mPageStartSection = section;
   }
   
   public void updateLandscapeProperty() {
      if (mPageStartSectionProperties != null) {
         // Height 210 and width 297 give landscape true. If the properties are still null, this is
         // skipped and the lazy setup computes them later.
         mPageStartSectionProperties.setValue(DocumentSectionProperty.LANDSCAPE, mPageStartSection.getPhysicalPageHeight() < mPageStartSection.getPhysicalPageWidth());      
      }
   }
   
   private PropertyValues getOCLSectionProperties(DocumentSection section, Point nextPageSizeOverride) 
   {
      PropertyValues result = new PropertyValues();
      if (section.isLandscapeSet(true) || section.isLayoutSet()) {
        	result.setValue(DocumentSectionProperty.LANDSCAPE, section.getLandscape());
      }
      // The size override is applied after the section's own orientation and wins over it. For
      // example, x=842, y=595 gives 595 < 842, so landscape is true.
      if (nextPageSizeOverride != null) {
        	result.setValue(DocumentSectionProperty.LANDSCAPE, nextPageSizeOverride.y < nextPageSizeOverride.x);
      }
      if (section.isPaperSourceSet(true)) {
        	result.setValue(DocumentSectionProperty.PAPER_SOURCE, section.getPaperSource());
      }
      if (section.isOutputTraySet(true)) {
        	result.setValue(DocumentSectionProperty.OUTPUT_TRAY, section.getOutputTray());
      }
      if (section.isDuplexModeSet()) {
        	result.setValue(DocumentSectionProperty.DUPLEX_MODE, section.getDuplexMode());
      }
      if (section.isPageSideSet()) {
        	result.setValue(DocumentSectionProperty.PAGE_SIDE, section.getPageSide());
      }
      
      return result;
   }

   public void pageEnded(int position, boolean isLastOfAllPages) throws ExtensionException 
   {
      if (mPageEventsDisabledFrom == -1 || position < mPageEventsDisabledFrom) {
         List handledElements = new ArrayList();
         // Add OCL for the page start section properties at page end
         PropertyValues pageStartSectionProperties = getPageStartSectionProperties();
         // Page controls go to the end of the queue at this page end's position and are never from
         // a header, so the loop below sends them in this call, after any commands queued earlier.
         appendSectionPageControlsOcl(pageStartSectionProperties, position);
         
         // This is reset to an empty set, not null, so the lazy setup in
         // getPageStartSectionProperties runs only once. A page end with no setPageStartSection
         // before it then adds no page controls.
         mPageStartSectionProperties = new PropertyValues();
         
         for (final Iterator it = mOCLCommandsParams.iterator(); it.hasNext();) {
            OCLCommandValue element = (OCLCommandValue) it.next();
            // A command placed after this page end stays queued for a later page. Header/footer
            // commands and everything on the last page are flushed now, whatever their position.
            if (!isLastOfAllPages && !element.mFromHeader && element.mPosition > position) {
              continue;
            }
            handledElements.add(element);
            String params = element.mOCLParams;
            // Resolve only the variables in the params which could not be resolved before.
            final List<String> unresolvedVariables = element.mUnresolvedVariables;
            // Only the variables that could not be resolved when the command was recorded are
            // resolved now; the rest were already substituted.
            if (unresolvedVariables != null && !unresolvedVariables.isEmpty()) {
               EditSet.IResolveVariableFilter varFilter = new EditSet.IResolveVariableFilter() {
                  public boolean canResolveVariable(String varName, String arrayElementText, VariableValues variableValues) {
                     // The name is upper-cased before the lookup, so unresolvedVariables must hold
                     // upper-case names.
                     return (unresolvedVariables.contains(varName.toUpperCase()));
                  }

                  public boolean canResolveDelayedVariableNames() {
                     return true;
                  }
               };
               params = mDocumentContentBuilder.getState().preprocessResolveVariablesWithFilter(params, 
                     element.mPosition, varFilter).getResolvedLine();
            }
            mOCLHandler.handleOCL(params);
         }
         // Handled commands are removed after the loop, so the list is not changed while it is
         // being iterated. OCLCommandValue has no equals, so removal matches by identity.
         mOCLCommandsParams.removeAll(handledElements);
         
         mOCLHandler.pageEnded();
      }
   }

   /**
    * Adds PAGE_CONTROL OCL commands for the passed section properties which have changed
    * compared to the currently active values.
    * @param pageStartSectionProperties
    *        The section properties to use
    * @param position
    *        The position for the added commands
    */
   void appendSectionPageControlsOcl(PropertyValues pageStartSectionProperties, int position)
   {
      // Landscape is set on page start so we have to compare to the currently active values and setup 
      // the OCL
      Boolean isLandscape = (Boolean) pageStartSectionProperties.getValue(DocumentSectionProperty.LANDSCAPE);
      // A command is added only when the value differs from the last one emitted.
      // mCurrentSectionProperties keeps that value across pages, so an unchanged setting is not
      // repeated on each page.
      if (pageStartSectionProperties.isSet(DocumentSectionProperty.LANDSCAPE) && isLandscape != null
            && (!mCurrentSectionProperties.isSet(DocumentSectionProperty.LANDSCAPE) || !isLandscape
                  .equals(mCurrentSectionProperties.getValue(DocumentSectionProperty.LANDSCAPE)))) {
         
         String orientation;
         if (isLandscape.booleanValue()) {
            orientation = "LANDSCAPE";
         } else {
            orientation = "PORTRAIT";
         }
         
         OCLCommandValue value = new OCLCommandValue(position, false, "PAGE_CONTROL ORIENTATION=" + orientation, Collections.EMPTY_LIST);
         mOCLCommandsParams.add(value);
         mCurrentSectionProperties.setValue(DocumentSectionProperty.LANDSCAPE, isLandscape);
         
      }
      String paperSource = (String) pageStartSectionProperties.getValue(DocumentSectionProperty.PAPER_SOURCE);
      if (pageStartSectionProperties.isSet(DocumentSectionProperty.PAPER_SOURCE) && paperSource != null
            && (!mCurrentSectionProperties.isSet(DocumentSectionProperty.PAPER_SOURCE) || !paperSource
                  .equals(mCurrentSectionProperties.getValue(DocumentSectionProperty.PAPER_SOURCE))))
      {
         OCLCommandValue value = new OCLCommandValue(position, false, "PAGE_CONTROL PAPER_SOURCE=" + paperSource.toString(), Collections.EMPTY_LIST);
         mOCLCommandsParams.add(value);
         mCurrentSectionProperties.setValue(DocumentSectionProperty.PAPER_SOURCE, paperSource);
      }
      String outputTray = (String) pageStartSectionProperties.getValue(DocumentSectionProperty.OUTPUT_TRAY);
      if (pageStartSectionProperties.isSet(DocumentSectionProperty.OUTPUT_TRAY) && outputTray != null
            && (!mCurrentSectionProperties.isSet(DocumentSectionProperty.OUTPUT_TRAY) || !outputTray
                  .equals(mCurrentSectionProperties.getValue(DocumentSectionProperty.OUTPUT_TRAY))))
      {
         OCLCommandValue value = new OCLCommandValue(position, false, "PAGE_CONTROL OUTPUT_TRAY=" + outputTray.toString(), Collections.EMPTY_LIST);
         mOCLCommandsParams.add(value);
         mCurrentSectionProperties.setValue(DocumentSectionProperty.OUTPUT_TRAY, outputTray);
      }

      DuplexMode duplexMode = (DuplexMode) pageStartSectionProperties.getValue(DocumentSectionProperty.DUPLEX_MODE);
      if (pageStartSectionProperties.isSet(DocumentSectionProperty.DUPLEX_MODE) && duplexMode != null
            && (!mCurrentSectionProperties.isSet(DocumentSectionProperty.DUPLEX_MODE) || !duplexMode
                  .equals(mCurrentSectionProperties.getValue(DocumentSectionProperty.DUPLEX_MODE))))
      {
         OCLCommandValue value = new OCLCommandValue(position, false, "PAGE_CONTROL DUPLEX_MODE=" + duplexMode.toString(), Collections.EMPTY_LIST);
         mOCLCommandsParams.add(value);
         mCurrentSectionProperties.setValue(DocumentSectionProperty.DUPLEX_MODE, duplexMode);
      }
      
      PageSide pageSide = (PageSide) pageStartSectionProperties.getValue(DocumentSectionProperty.PAGE_SIDE);
      // Unlike the other properties, PAGE_SIDE is not compared with the last emitted value. It is
      // sent whenever the section changed at page start; on the first page the flag's initial true
      // applies.
      if (pageStartSectionProperties.isSet(DocumentSectionProperty.PAGE_SIDE) && pageSide != null
            && mSectionChangedOnPageStart) {
         OCLCommandValue value = new OCLCommandValue(position, false, "PAGE_CONTROL PAGE_SIDE=" + pageSide.toString(), Collections.EMPTY_LIST);
         mOCLCommandsParams.add(value);
         mCurrentSectionProperties.setValue(DocumentSectionProperty.PAGE_SIDE, pageSide);
      }
   }

   /**
    * Notifies the {@link OCLHandler} about the start of the document.
    */
   public void documentStarted() throws ExtensionException {
     mOCLHandler.documentStarted();
   }

   /**
    * Notifies the {@link OCLHandler} about the end of the document.
    */
   public void documentEnded() throws ExtensionException {
     mOCLHandler.documentEnded();
   }

   /**
    * Sets a new {@link DocumentContentBuilder}
    */
   public void setDocumentContentBuilder(DocumentContentBuilder documentContentBuilder) {
     mDocumentContentBuilder = documentContentBuilder;
   }

   private DocumentSection getPageStartSection() {
     if (mPageStartSection == null) {
       mPageStartSection = ((DocumentBuilderState) mDocumentContentBuilder.getState())
             .getDocument().getSectionAtPosition(0);
     }
     return mPageStartSection;
   }

   /**
    * @return Returns the section properties for the page start
    */
   public PropertyValues getPageStartSectionProperties() {
      // The first page has no setPageStartSection call, so its properties come from the first
      // section and its first page size override.
      if (mPageStartSectionProperties == null) {
         mPageStartSectionProperties = getOCLSectionProperties(getPageStartSection(), getPageStartSection().getFirstPageSizeOverride());
      }
      return mPageStartSectionProperties;
   }

   /**
    * Notifies the OCLHandler that the current page will have an empty back page.
    */
   public void willHaveEmptyBackPage() {
     // Handlers that do not implement OCLEmptyBackPageHandler do not receive this notice.
     if (mOCLHandler instanceof OCLEmptyBackPageHandler) {
       ((OCLEmptyBackPageHandler) mOCLHandler).willHaveEmptyBackPage();
     }
   }

   /**
    * Sets the position where the page events should no longer be sent.
    * 
    * @param pageStartDisabled
    *        The position from which page events are disabled
    */
   public void setPageEventsDisabledFrom(int pageStartDisabled) {
     mPageEventsDisabledFrom = pageStartDisabled;
   }

   /**
    * @return the position where page events can no longer be sent.
    */
   public int getPageEventsDisabledFrom() {
     return mPageEventsDisabledFrom;
   }
}
