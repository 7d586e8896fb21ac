package de.dorrevia.mtext.format.render;

import de.dorrevia.mtext.editor.model.DuplexMode;
import de.dorrevia.mtext.editor.model.OutputControl;
import de.dorrevia.mtext.editor.model.PageSide;

/**
 * OutputControlProcessor implements functionality for keeping track of the
 * current output control information, based on the output control inherited
 * from the parent document plus explicitly overriding the part of the output
 * control during document processing 
 */
public class OutputControlProcessor 
{
	// represents output control inherited from parent document or default output control
	private OutputControl mImplicit = new OutputControl();
	
	// represents output control commands found within the document
	private OutputControl mOverride = new OutputControl();
	
	// represents the resulting, finally output processed output control
	private OutputControl mResolved = new OutputControl();
	
	// marker to memorize, that a new sheet has to be started for implicit output control
	private boolean mIsImplicitNewSheet = true;
	
	// marker to memorize, that a new sheet has to be started for overridden output control
	private boolean mIsOverrideNewSheet = true;
	
	public OutputControlProcessor() {
		// The implicit page side is always FRONT or BACK, which doNextImplicitPageSide relies on.
		// Both new-sheet flags start true, so the first page opens a sheet.
		mImplicit.setPageSide(PageSide.FRONT);
		updateResolved();
	}
	
	/*******************************************************************************************
	 * interface methods to be called by the document handler
	 */
	
	/**
	 * called if a subdocument is to be put onto a new output sheet.
	 */
	void requireNewSheet() {

		// in any case, we request a new sheet
		mIsOverrideNewSheet = true;
		
		// if the override output control is not already a explicit front or back page-side,
		// adjust it to open new front page-side
		if (!isPageSideExplicit(mOverride.getPageSide())) {
			mOverride.setPageSide(PageSide.FRONT);
		}
		
		updateResolved();
	}
	
	/**
	 * called for each output control part present within a document.
	 * Not available, if document is not handled by interpreter.
	 */
	void addOverride(OutputControl outputControl) {
		
		// simply merge the information
		mergeOutputControls(mOverride, outputControl);
		
		if (mOverride.getPageSide() == PageSide.FRONT) {
			mIsOverrideNewSheet = true;
		}
				
		// a difference between implicit and overriding means, that we should now use
		// a new sheet, except for the case, that a front/back pageside has been explicitly
		// set in override (indicating that a user wants to have them written onto same sheet).
		if (!isPageSideExplicit(mOverride.getPageSide())) {
			// A null override field counts as "not changed". Document copies, collate and
			// description are not compared here.
			if (
				!isLeftNullOrEquals(mOverride.getDuplexMode(), mImplicit.getDuplexMode()) || 
				!isLeftNullOrEquals(mOverride.getNumCopies(), mImplicit.getNumCopies()) ||
				!isLeftNullOrEquals(mOverride.getOutputTray(), mImplicit.getOutputTray()) ||
				!isLeftNullOrEquals(mOverride.getPaperSource(), mImplicit.getPaperSource())) 
			{
				// obviously a difference in implicit and override
				mIsOverrideNewSheet = true;
			}
			
			if (mImplicit.getPageSide() == PageSide.FRONT) {
				mIsOverrideNewSheet = true;
			}

			if (mIsOverrideNewSheet) {
				mOverride.setPageSide(PageSide.FRONT);
			}
		}
		
		updateResolved();
	}

	/**
	 * called, if start of a block starts a new page. Not available if document is
	 * not handled by interpreter.
	 */
	void nextPage() {
		
		// now it is necessary to give override and implicit output control infos as well
		// as the marker for implicit page size
		mImplicit = new OutputControl(mResolved);
		// The flag must be cleared before the page side is advanced, because advancing may set it
		// again.
		mIsImplicitNewSheet = false;
		doNextImplicitPageSide();
		mImplicit.setDescription(null);
		mOverride = new OutputControl();
		mIsOverrideNewSheet = false;
		updateResolved();
	}
	
	/*******************************************************************************************
	 * interface methods for getting output control state
	 */
	
	/**
	 *  Indicates, that the current image should be stored on a new sheet,
	 *  either because of overridden output control or because of implicit
	 *  output control.
	 *  
	 */
	public boolean isNewSheet() {
		return mIsImplicitNewSheet || mIsOverrideNewSheet;
	}
	
	/**
	 * returns copy of implicit output control
	 */
	public OutputControl getImplicit() {
		return new OutputControl(mImplicit);
	}
	
	/**
	 * returns copy of override output control
	 */
	public OutputControl getOverride() {
		return new OutputControl(mOverride);
	}

	/**
	 * returns copy of resulting output control
	 */
	public OutputControl getResolved() {
		return new OutputControl(mResolved);
	}
	
	/**
	 * returns front or back page-side to use for a blank page, that has to be
	 * inserted in order to match implicit page-side to override page-side.
	 * Returns null if not blank page has to be created.
	 */
	public PageSide getBlankPageRequired() {
		// Example: implicit BACK with resolved FRONT returns BACK, meaning a blank back side must
		// fill the current sheet first.
		if (
			(mImplicit.getPageSide() != mResolved.getPageSide()) ||
			(!mIsImplicitNewSheet && mIsOverrideNewSheet)) 
		{
			return mImplicit.getPageSide();
		}
		else {
			return null;
		}
	}

	/**
	 * notifies the oc processor, that changing the duplex mode directly after the current
	 * page does not prevent the pagenumber from getting correct values.
	 */
	public void duplexModeUpdated() {
		// The next page-side step uses the implicit duplex mode, so this makes the new mode take
		// effect at once.
		mImplicit.setDuplexMode(mResolved.getDuplexMode());
	}

	/**
	 * this method has to be called, after a blank page has been generated
	 * for adjusting the inner states of this class.
	 */
	public void blankPageGenerated() {
		doNextImplicitPageSide();
		updateResolved();
	}

	/*******************************************************************************************
	 * helper methods
	 */
	
	/**
	 * update the final output control values from implicit and override
	 * settings.
	 */
	private void updateResolved() {
		
		// implicit always has values, so I just create an copy from it...
		mResolved = new OutputControl(mImplicit);
		if (mOverride == null) {
			return;
		}
		
		// ... and update it by its override values
		mergeOutputControls(mResolved, mOverride);
		// A non-explicit override page side never reaches the resolved control.
		if (!isPageSideExplicit(mResolved.getPageSide())) {
			mResolved.setPageSide(mImplicit.getPageSide());
		}
	}
	
	/**
	 * this method computes the next implicit page side from the current implicit
	 * value and the current duplex mode. So calling this method before changing 
	 * the implicit output maybe lets this method fail.
	 */
	private void doNextImplicitPageSide() {
		
		// Simplex, or no duplex mode, puts every page on a new sheet and leaves the side
		// unchanged. In duplex, FRONT goes to BACK on the same sheet, and BACK goes to FRONT on a
		// new sheet.
		if (mImplicit.getDuplexMode() == null || mImplicit.getDuplexMode() == DuplexMode.SIMPLEX) {
			mIsImplicitNewSheet = true;
		}
		else {
			switch (mImplicit.getPageSide()) {
				case FRONT:
					mImplicit.setPageSide(PageSide.BACK);
					break;
				case BACK:
					mIsImplicitNewSheet = true;
					mImplicit.setPageSide(PageSide.FRONT);
					break;
				default:
					throw new IllegalStateException("Only front or back page-side can be set here...");
			}
		}
	}
	
	/**
	 * simple merge function for output control objects.
	 */
	private static void mergeOutputControls(OutputControl dst, OutputControl src) {
		if (src.getOutputTray() != null) {
			dst.setOutputTray(src.getOutputTray());
		}
		if (src.getPaperSource() != null) {
			dst.setPaperSource(src.getPaperSource());
		}
		if (src.getDuplexMode() != null) {
			dst.setDuplexMode(src.getDuplexMode());
		}
		if (isPageSideExplicit(src.getPageSide())) {
			dst.setPageSide(src.getPageSide());
		}
		if (src.getDocumentNumCopies() != null) {
			dst.setDocumentNumCopies(src.getDocumentNumCopies());
		}
		if (src.getNumCopies() != null) {
			dst.setNumCopies(src.getNumCopies());
		}
		if (src.getCollate() != null) {
			dst.setCollate(src.getCollate());
		}
		if (src.getDescription() != null) {
			dst.setDescription(src.getDescription());
		}
	}
	
	/**
	 * Auxiliary function to check, that either left is null or that both are not null
	 * and equal.
	 */
	private static boolean isLeftNullOrEquals(Object left, Object right) {
		// Two nulls also count as equal.
		if (left == null) {
			return true;
		}
		return left.equals(right);
	}

	/**
	 * returns true, if given pageside, defines an explicit sheet page-side (so front or back)
	 */
	private static boolean isPageSideExplicit(PageSide pageSide) {
		return (pageSide == PageSide.FRONT || pageSide == PageSide.BACK);
	}	
}
