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
 * Wrapper a OCLHandler to be able to call the OCL handler in the correct order of execution during page break.
 * The assumption is, that OCLs before a page break belong to the previous page, while OCLs after a page break belong
 * to the following page. 
 */
public class OCLHandlerWrapper {
	private DocumentContentBuilder mDocumentContentBuilder;
	private OCLHandler mOCLHandler;
	
	/**
	 * Last values sent as PAGE_CONTROL commands. New section values are compared against these so
	 * that only changes are sent.
	 */
	private PropertyValues mCurrentSectionProperties = new PropertyValues();
	private DocumentSection mPageStartSection;
	private PropertyValues mPageStartSectionProperties;
	
	/**
	 * One recorded OCL call. It is held back until the page that contains its position ends.
	 */
	private static class OCLCommandValue {
		private int mPosition; // The position in the document text at which the OCL was executed
		private boolean mFromHeader;
		private String mOCLParams;
		private List<String> mUnresolvedVariables;
		
		public OCLCommandValue(int position, boolean fromHeader, String params, List<String> unresolvedVariables) {
			this.mFromHeader = fromHeader;
			this.mPosition = position;
			this.mOCLParams = params;
			this.mUnresolvedVariables = unresolvedVariables;
		}
	}

	/**
	 * Commands waiting for pageEnded. Handled entries are removed, and the rest carry over to the
	 * next page.
	 */
	private List mOCLCommandsParams = new ArrayList();

	/**
	 * Starts as true so that the page side of the first page is sent. After that it is recomputed
	 * on each setPageStartSection.
	 */
	private boolean mSectionChangedOnPageStart = true;

    
	/**
	 * -1 means page events are never suppressed. Otherwise events at or after this position are
	 * dropped.
	 */
	private int mPageEventsDisabledFrom = -1;
	
	public OCLHandlerWrapper(DocumentContentBuilder documentContentBuilder, OCLHandler oclHandler) {
		mDocumentContentBuilder = documentContentBuilder;
		mOCLHandler = oclHandler;
	}
	
	/**
	 * Only records the command. The handler receives it later, in pageEnded, once its page is
	 * known.
	 */
	public void handleOCL(String oclParams, List<String> unresolvedVariables) throws ExtensionException {
		oclParams = DocumentContentBuilder.resolveSpecialChars(oclParams, mDocumentContentBuilder.getConfiguration().getLocalEncoding());
		// The +1 places the command after the current character, and pageEnded compares it with <=
		// pageEnd. For example, position 99 is stored as 100 and is flushed by pageEnded(100).
		OCLCommandValue commandValue = new OCLCommandValue(mDocumentContentBuilder.currentPosition() + 1, mDocumentContentBuilder.getState().isInsideHeaderFooter(), oclParams, unresolvedVariables);
		
		mOCLCommandsParams.add(commandValue);
	}

	public void pageStarted(int position, boolean isFirstPage, Point pageSizeOverride) throws ExtensionException {
		if(mPageEventsDisabledFrom == -1 || position < mPageEventsDisabledFrom) {
			// The handler is notified for every page, including the first one
			mOCLHandler.pageStarted();
	        
	        if(!isFirstPage) {
	            // The first page does not need to be notified with the section at the start
				DocumentSection section = ((DocumentBuilderState)mDocumentContentBuilder.getState()).getDocument().getSectionAtPosition(position);
	        	setPageStartSection(section, pageSizeOverride);
	        }
		}
	}
	
    /**
     * Set the page start section without calling actually {@link #pageStarted(int, boolean, Point)}.
     */
	public void pageStarted(DocumentSection pageStartSection) throws ExtensionException {
	    mOCLHandler.pageStarted();
        setPageStartSection(pageStartSection, null);
	}

    public void setPageStartSection(DocumentSection pageStartSection, Point pageSizeOverride) {
        // Must be read before mPageStartSection is replaced below, so the comparison is against
        // the previous page's section.
        DocumentSection currentPageStartSection = getPageStartSection();
        mSectionChangedOnPageStart = !currentPageStartSection.equals(pageStartSection);
        
        mPageStartSectionProperties = getOCLSectionProperties(pageStartSection, pageSizeOverride); 
        mPageStartSection = pageStartSection;
    }	
	
	/**
	 * Does nothing until properties exist. It overrides any explicit orientation: height < width
	 * gives landscape, and a square page gives portrait.
	 */
	public void updateLandscapeProperty() {
	    if(mPageStartSectionProperties != null) {
	        // Adjust the orientation according to the physical page size of the page start section
	        mPageStartSectionProperties.setValue(DocumentSectionProperty.LANDSCAPE, 
	                mPageStartSection.getPhysicalPageHeight() < mPageStartSection.getPhysicalPageWidth());
	    }
	}
	
	/**
	 * Only explicitly set properties are included, so unset ones never produce a PAGE_CONTROL
	 * command.
	 */
	private PropertyValues getOCLSectionProperties(DocumentSection section, Point pageSizeOverride) {
		PropertyValues props = new PropertyValues();
		
		// The orientation is reported if it is set explicitly or via the layout;
		// a page size override determines the orientation itself
		if(section.isLandscapeSet(true) || section.isLayoutSet()) {
			props.setValue(DocumentSectionProperty.LANDSCAPE, section.getLandscape());
		}
		// Applied after the section orientation so that the override wins. For example, x=842 and
		// y=595 give landscape.
		if(pageSizeOverride != null) {
			props.setValue(DocumentSectionProperty.LANDSCAPE, pageSizeOverride.y < pageSizeOverride.x);
		}			
		
		if(section.isPaperSourceSet(true)) {
			props.setValue(DocumentSectionProperty.PAPER_SOURCE, section.getPaperSource());
		}
		if(section.isOutputTraySet(true)) {
			props.setValue(DocumentSectionProperty.OUTPUT_TRAY, section.getOutputTray());
		}
		if(section.isDuplexModeSet()) {
			props.setValue(DocumentSectionProperty.DUPLEX_MODE, section.getDuplexMode());
		}
		if(section.isPageSideSet()) {
			props.setValue(DocumentSectionProperty.PAGE_SIDE, section.getPageSide());
		}
		return props;
	}

	/**
	 * Page controls are appended after the commands already recorded, so the handler gets them
	 * last. Their position is pageEnd, so they are always flushed on this page.
	 */
	public void pageEnded(int pageEnd, boolean forceFlush) throws ExtensionException {
	    if(mPageEventsDisabledFrom == -1 || pageEnd < mPageEventsDisabledFrom) {
	    	List handledElements = new ArrayList();
	 	    
	 	    PropertyValues pageStartProperties = getPageStartSectionProperties();
	 	    appendSectionPageControlsOcl(pageStartProperties, pageEnd);
	
	 	    // An empty instance, not null, so the lazy getter does not recompute. Without a
	 	    // setPageStartSection before the next pageEnded, no controls are sent.
	 	    mPageStartSectionProperties = new PropertyValues();
	
	 	    Iterator it = mOCLCommandsParams.iterator();
	 	    while(it.hasNext()) {
	 	        OCLCommandValue command = (OCLCommandValue)it.next();
	 	        
	 	        // forceFlush means it is the last page. In this case any recorded OCL
	 	        // will still belong to this page instead of the next page.
	 	        // The section page controls are recorded at the page end position, so they
	 	        // always belong to the ending page.
	 	        
	 	        if(forceFlush // Print all
	 	                || command.mFromHeader // Have to notify header and footer always before page end was called
	 	                || command.mPosition <= pageEnd) { // The order of the execution and call of the script handler is preserved it this case
	 	            handledElements.add(command);
	 	            
	 	            String oclParams = command.mOCLParams;
	 	            final List unresolvedVariables = command.mUnresolvedVariables;
	 	            // Null or empty means nothing is left to resolve, and the parameters are
	 	            // passed as recorded.
	 	            if(unresolvedVariables != null && !unresolvedVariables.isEmpty()) {
	                    // The text still contains unresolved variables.
	                    // Resolve only the variables that were still unresolved when the OCL was recorded.
	                    EditSet.IResolveVariableFilter resolveFilter = new EditSet.IResolveVariableFilter() {
	                        @Override
	                        public boolean canResolveVariable(String varName, String varIndex, VariableValues values) {
	                            // Names are compared upper-cased, so the recorded list must hold
	                            // upper-case names.
	                            return unresolvedVariables.contains(varName.toUpperCase());
	                        }
	
	                        @Override
	                        public boolean canResolveDelayedVariableNames() {
	                            // Delayed variables are resolved as well
	                            return true;
	                        }	                    
	                    };
	                    // Variables are resolved at the command's recorded position, not at the
	                    // page end.
	                    oclParams = mDocumentContentBuilder.getState().preprocessResolveVariablesWithFilter(oclParams, command.mPosition, resolveFilter).getResolvedLine();
	 	            }
	 	            
	 	            mOCLHandler.handleOCL(oclParams);
	 	        }
	 	    }
	 	    // Removed after the loop rather than during it. Unhandled commands stay for the next
	 	    // page.
	 	    mOCLCommandsParams.removeAll(handledElements);
	 	    // Called only after all commands of this page have reached the handler.
	 	    mOCLHandler.pageEnded();
	    }
	}

	/**
	 * Records PAGE_CONTROL OCL commands for the section properties that changed compared to the
	 * last recorded values.
	 */
	void appendSectionPageControlsOcl(PropertyValues props, int position) {
		Boolean landscape = props.getValue(DocumentSectionProperty.LANDSCAPE);
		// A property that was never sent is sent unconditionally; after that, only a different
		// value is sent. For example, LANDSCAPE true, true, false over three pages sends commands
		// on the first and third pages only.
		if(props.isSet(DocumentSectionProperty.LANDSCAPE) && landscape != null) {
			if(!mCurrentSectionProperties.isSet(DocumentSectionProperty.LANDSCAPE) ) {
				// Initial section orientation
				// ignore last printed value
			} else {
				if(landscape.equals(mCurrentSectionProperties.getValue(DocumentSectionProperty.LANDSCAPE))) {
					// Not changed value
					landscape = null;
				}
			}
			if(landscape != null) {
				String orientation = landscape.booleanValue() ? "LANDSCAPE" : "PORTRAIT";
				OCLCommandValue commandValue = new OCLCommandValue(position, false, "PAGE_CONTROL " + 
					"ORIENTATION=" + orientation, Collections.EMPTY_LIST);
				mOCLCommandsParams.add(commandValue);
				mCurrentSectionProperties.setValue(DocumentSectionProperty.LANDSCAPE, landscape);
			}
		}

		String paperSource = props.getValue(DocumentSectionProperty.PAPER_SOURCE);
			if(props.isSet(DocumentSectionProperty.PAPER_SOURCE) && paperSource != null) { 
				if(!mCurrentSectionProperties.isSet(DocumentSectionProperty.PAPER_SOURCE)) {
					// Initial paper source
				} else {
					if(paperSource.equals(mCurrentSectionProperties.getValue(DocumentSectionProperty.PAPER_SOURCE))) {
						// Not changed value
						paperSource = null;
					}
				}
				if(paperSource != null) {
					OCLCommandValue commandValue = new OCLCommandValue(position, false, "PAGE_CONTROL " + 
						"PAPER_SOURCE=" + paperSource.toString(), Collections.EMPTY_LIST);
					mOCLCommandsParams.add(commandValue);
					mCurrentSectionProperties.setValue(DocumentSectionProperty.PAPER_SOURCE, paperSource);
				}
			}

		String outputTray = props.getValue(DocumentSectionProperty.OUTPUT_TRAY);
		if(props.isSet(DocumentSectionProperty.OUTPUT_TRAY) && outputTray != null) {
			if(!mCurrentSectionProperties.isSet(DocumentSectionProperty.OUTPUT_TRAY)) {
				// Initial output tray
			} else {
				if(outputTray.equals(mCurrentSectionProperties.getValue(DocumentSectionProperty.OUTPUT_TRAY))) {
					// Not changed value
					outputTray = null;
				}
			}
			if(outputTray != null) {
				OCLCommandValue commandValue = new OCLCommandValue(position, false, "PAGE_CONTROL " + 
					"OUTPUT_TRAY=" + outputTray.toString(), Collections.EMPTY_LIST);
				mOCLCommandsParams.add(commandValue);
				mCurrentSectionProperties.setValue(DocumentSectionProperty.OUTPUT_TRAY, outputTray);
			}
		}

		DuplexMode duplexMode = props.getValue(DocumentSectionProperty.DUPLEX_MODE);
		if(props.isSet(DocumentSectionProperty.DUPLEX_MODE) && duplexMode != null) {
			if(!mCurrentSectionProperties.isSet(DocumentSectionProperty.DUPLEX_MODE)) {
				// Initial duplex mode
			} else {
				if(duplexMode.equals(mCurrentSectionProperties.getValue(DocumentSectionProperty.DUPLEX_MODE))) {
					// Not changed value
					duplexMode = null;
				}
			}
			if(duplexMode != null) {
				OCLCommandValue commandValue = new OCLCommandValue(position, false, "PAGE_CONTROL " + 
					"DUPLEX_MODE=" + duplexMode.toString(), Collections.EMPTY_LIST);
				mOCLCommandsParams.add(commandValue);
				mCurrentSectionProperties.setValue(DocumentSectionProperty.DUPLEX_MODE, duplexMode);
			}
		}

		PageSide pageSide = props.getValue(DocumentSectionProperty.PAGE_SIDE);
		// Page side ignores the last sent value. It is sent on every page whose start section
		// differs from the previous one.
		if(props.isSet(DocumentSectionProperty.PAGE_SIDE) && pageSide != null) {
			// If page side is set, it is not relevant, if the page side has changed or not, it is
			// always sent when the section changed on page start.
			if(mSectionChangedOnPageStart) {
				OCLCommandValue commandValue = new OCLCommandValue(position, false, "PAGE_CONTROL " + 
						"PAGE_SIDE=" + pageSide.toString(), Collections.EMPTY_LIST);
				mOCLCommandsParams.add(commandValue);
				mCurrentSectionProperties.setValue(DocumentSectionProperty.PAGE_SIDE, pageSide);
			}
		}
	}

	public void documentStarted() throws ExtensionException {
		mOCLHandler.documentStarted();
	}

	public void documentEnded() throws ExtensionException {
		mOCLHandler.documentEnded();
	}

	public void setDocumentContentBuilder(DocumentContentBuilder documentContentBuilder) {
		mDocumentContentBuilder = documentContentBuilder;
	}

    /**
     * The section at the start of the current page, initially the section at position 0.
     */
    private DocumentSection getPageStartSection() {
        // Lazily set to the first page's start section.
        if(mPageStartSection == null) {
            mPageStartSection = ((DocumentBuilderState)mDocumentContentBuilder.getState()).getDocument().getSectionAtPosition(0);                   
        }
        return mPageStartSection;
    }

	public PropertyValues getPageStartSectionProperties() {
	    // Computed only while null, meaning before the first pageEnded or setPageStartSection. It
	    // uses the section's first-page size override.
	    if(mPageStartSectionProperties == null) {
	        DocumentSection section = getPageStartSection();
	        mPageStartSectionProperties = getOCLSectionProperties(section, section.getFirstPageSizeOverride());
	    }
		return mPageStartSectionProperties;
	}

	public void willHaveEmptyBackPage() {
		// Handlers not implementing OCLEmptyBackPageHandler are not notified.
		if(mOCLHandler instanceof OCLEmptyBackPageHandler) {
			((OCLEmptyBackPageHandler)mOCLHandler).willHaveEmptyBackPage();
		}
	}

	/**
	 * Pass -1 to re-enable page events for all positions.
	 */
	public void setPageEventsDisabledFrom(int pageStartDisabled) {
		mPageEventsDisabledFrom = pageStartDisabled;
	}
	
	public int getPageEventsDisabledFrom() {
	    return mPageEventsDisabledFrom;		
	}
}
