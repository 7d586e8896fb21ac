package de.dorrevia.mtext.tonic.server.oms;

import de.dorrevia.moms.controljob.model.ControlElement;
import de.dorrevia.moms.controljob.model.ControlJob;
import de.dorrevia.moms.controljob.model.PageDimension;
import de.dorrevia.moms.controljob.model.PageReference;
import de.dorrevia.moms.controljob.model.Set;
import de.dorrevia.moms.controljob.model.Sheet;
import de.dorrevia.moms.controljob.model.Target;
import de.dorrevia.moms.documentprocessor.operation.replace.ReplaceMetadata;
import de.dorrevia.mtext.tonic.dom.style.proptypes.UnitValue;
import de.dorrevia.mtext.tonic.oms.Document;
import de.dorrevia.mtext.tonic.oms.DocumentReference;
import de.dorrevia.mtext.tonic.oms.DuplexMode;
import de.dorrevia.mtext.tonic.oms.OMSInputDescriptor;
import de.dorrevia.mtext.tonic.oms.Page;
import de.dorrevia.mtext.tonic.oms.PageOrientation;
import de.dorrevia.mtext.tonic.oms.PageSide;
import de.dorrevia.mtext.tonic.oms.Parameter;
import de.dorrevia.mtext.tonic.oms.Replace;
import de.dorrevia.mtext.tonic.oms.ReplaceScope;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Builds one ControlJob from an OMSInputDescriptor. All state lives in fields and build resets
 * only the job and the page map, so use a fresh builder per build: page ids must equal list
 * position + 1.
 */
public class ControlJobBuilder {
	
	private ControlJob mControlJob;
	private Target mTarget; // Current Target
	private Sheet mSheet; // Current sheet
	private Page mPreviousPage; // Last processed Page
	private PageSide mNextPageSide; // Next Side to be used
	private DuplexMode mPreviousDuplexMode; // Current DuxplexMode
	private String mPreviousPaperSource; // Current PaperSource
	private String mPreviousOutputTray; // Current Outputtray
	private int mPageIndex = 0; // Current ControlJobPage Number
	private Map<Page, String> mPageIds; // Key: Page, Value PageId
	private boolean mDupStapleOn; // Staple DupPages
	private boolean mProcessingInternalCopies; // Flag, that identifies if we're processing special Copy Sets
	private int mNextNum = 0; // counter for instanceIds to use in Targets
	private final Map<String, Integer> mInstanceIdNums = new HashMap<>(); // map glueing targets and ControlElements together
	private String mDupPageIdPrefix = ""; // Prefix of the page ids of duplicated pages
	private final Map<de.dorrevia.moms.controljob.model.Page, List<Replace>> mAppliedReplaces = new IdentityHashMap<>(); // replaces already added per ControlJobPage


	/**
	 * Order matters: every original page is created first, then targets place them on sheets, then
	 * the copy pass looks up targets the first pass created.
	 */
	public ControlJob build(OMSInputDescriptor collection) {

		// Create ControlJob
		mControlJob = new ControlJob();

		// ... and Page - Map
		mPageIds = new HashMap<>();

		// Process Documents and add ControlJobPages
		for (Document document : collection.getDocuments()) {
			processDocument(document);
		}
		// Clear PreviousPage-State
		clearPreviousPage();

		// Process Targets
		for (de.dorrevia.mtext.tonic.oms.Target target : collection.getTargets()) {
			processTarget(collection, target);
		}

		// Process Special Targets (Copysets)
		for (de.dorrevia.mtext.tonic.oms.Target target : collection.getTargets()) {
			processTargetDupPages(collection, target);
		}


		return mControlJob;
	}

	private void processTarget(OMSInputDescriptor collection, de.dorrevia.mtext.tonic.oms.Target target) {

		// Clear PreviousPage-State
		clearPreviousPage();

		// Create Parameter Map
		Map<String, String> targetParams = new HashMap<>();

		// False when a target with the same medium and instance number already exists; job-level
		// parameters are then not applied again.
		boolean newTargetCreated = nextTarget(target);

		if (newTargetCreated) {
			// First use Job params
			fillFromParameters(targetParams, collection.getParameters());
		}

		// then replace params from Targets
		fillFromParameters(targetParams, target.getParameters());

		// Process Document References
		for (DocumentReference documentReference : target.getDocumentReferences()) {

			// Replace param from DocumentReference
			fillFromParameters(targetParams, documentReference.getParameters());

			// Process Document
			Document document = collection.getDocumentById(documentReference.getId());
			// Parameters accumulate across references, so a later reference overrides an earlier
			// one with the same name.
			processTargetDocument(document, target, false);

			// do we have Copysets ?
			// Copysets will be listet in the targetsection instead of duppages.
			if (documentReference.getInternalCopies() != null) {
				// Each internal copy places the document's pages again on this target; the flag
				// bypasses the already-in-target check, and finally resets it even on exceptions.
				for (int i = 0; i < documentReference.getInternalCopies(); i++) {
					mProcessingInternalCopies = true;
					try {
						// process the pages again as internal copies, even if they are already in the target
						processTargetDocument(document, target, false);
					}
					finally {
						//Reset flag
						mProcessingInternalCopies = false;
					}

				}

			}

		}

		// Do we have some Parameters at all ?
		if (newTargetCreated) {

			// Set Medium
			String num = mapToNum(target.getInstanceId());
			// Added only with a new target, so a reused target keeps one KW_MEDIUM and one
			// KW_TYPE_NUM.
			mTarget.getControlElements().add(new Set("KW_MEDIUM", target.getMedium()));
			mTarget.getControlElements().add(new Set("KW_TYPE_NUM", num));
		}

		// Set Target-Parameter with (new ?) Values
		for (Map.Entry<String, String> entry : targetParams.entrySet()) {
			// Search for Paramname
			Set setControlElement = findControlElement(mTarget.getControlElements(), entry.getKey());
			// An existing element takes the value as is, even empty; only newly added elements
			// turn "" into null.
			String value = entry.getValue();
			if (setControlElement != null) {
				// found, set value
				setControlElement.setValue(value);
			} else {
				// new parameter
				// prevent empty parameters
				mTarget.getControlElements()
						.add(new Set(entry.getKey(), (value != null && value.isEmpty()) ? null : value));
			}
		}

	}

	/**
	 * Returns the first Set with that parameter name, or null.
	 */
	private Set findControlElement(List<ControlElement> controlElements, String key) {
		for (ControlElement controlElement : controlElements) {
			if (controlElement instanceof Set && ((Set)controlElement).getParameter().equals(key)) {
				return (Set)controlElement;
			}
		}
		return null;
	}


	// Process Special Targets which only contains Duplicates of the Pages from the previous Target.
	private void processTargetDupPages(OMSInputDescriptor collection, de.dorrevia.mtext.tonic.oms.Target target) {

		// get targetID
		String num = mapToNum(target.getInstanceId());
		// Same id scheme as nextTarget; the first pass created a target for every instance id, so
		// a match exists.
		String targetId = target.getMedium() + "_" + num;

		// Find existing Target and add the PageReferences
		for (Target controlJobTarget : mControlJob.getTargets()) {
			if (controlJobTarget.getTargetId().equals(targetId)) {
				mTarget = controlJobTarget;
				break;
			}
		}

		// Process Documents, alle Seiten complett als Duplicate hinzufügen ...
		for (DocumentReference documentReference : target.getDocumentReferences()) {

			// Process Document
			Document document = collection.getDocumentById(documentReference.getId());

			processTargetDocument(document, target, true);

		}
	}

	/**
	 * Stable number per instance id, assigned in first-seen order: ids a, b, a give "0", "1", "0".
	 */
	private String mapToNum(String instanceId) {
		Integer num = mInstanceIdNums.get(instanceId);
        if (num == null) {
        	num = mNextNum++;
        	mInstanceIdNums.put(instanceId, num);
        }
        return Integer.toString(num);
	}

	/**
	 * Later puts override, giving precedence job < target < document reference.
	 */
	private void fillFromParameters(Map<String, String> targetParams, List<Parameter> parameters) {
		for (Parameter param : parameters) {
			targetParams.put(param.getName(), param.getValue());
		}
	}

	private boolean nextTarget(de.dorrevia.mtext.tonic.oms.Target target) {
		// Example: medium M whose instance id maps to 0 gives target id "M_0".
		String num = mapToNum(target.getInstanceId());
        // TargetId is built from the medium and the number of the instanceId
        String targetId = target.getMedium() + "_" + num;

		// Find existing Target ...
		for (Target controlJobTarget : mControlJob.getTargets()) {
			if (controlJobTarget.getTargetId().equals(targetId)) {
				mTarget = controlJobTarget;
				return false;
			}
		}
		// ... or create a new one
		mTarget = new Target();
		mTarget.setTargetId(targetId);

		mControlJob.getTargets().add(mTarget);

		return true;

	}


	private void processTargetDocument(Document document, de.dorrevia.mtext.tonic.oms.Target target, boolean processDupPages) {

		// The prefix is cleared so regular pages use the plain original ids.
		if(!processDupPages) {
			// Prefix löschen
			mDupPageIdPrefix = "";
			// Process regular Pages
			for (Page page : document.getPages()) {
				processTargetPage(page, target);
			}
		}
		else {
			// Dup pages, insert Pages as specified in the copies - attribute of the Target ..
			// If Page already added, it will be skipped.
			// Replacestatements will be added to the corresponding pages

			Integer copies = target.getCopies();

			if(copies != null) {

				// Copies 2 on target M_0 give prefixes "Dup_No_1_TargetId_M_0_SrcPageId_" and
				// "Dup_No_2_…"; clearing the previous page makes each copy start on a new sheet.
				for(int i = 0; i < copies; i++) {

					// Copy-Number in Prefix, use targetID to avoid collisions
					mDupPageIdPrefix = "Dup_No_" + (i + 1) + "_TargetId_" + mTarget.getTargetId() + "_SrcPageId_" ;
					clearPreviousPage();
					//Process Pages
					for (Page page : document.getPages()) {
						processTargetPage(page, target);
					}
				}
			}
		}
	}

	private void processTargetPage(Page page, de.dorrevia.mtext.tonic.oms.Target target) {

		String pageId;

		// Id mit Prefix
		pageId = mDupPageIdPrefix + mPageIds.get(page);

		// Page already in Target ? Then only add the replaces.
		// Internal copies are always placed again.
		if (isPageAllreadyInTarget(pageId) && !mProcessingInternalCopies) {
			// The wanted Page is already defined on a sheet in this target.
			// Search corresponding Page ...
			if (target.getReplacements() != null && !target.getReplacements().isEmpty()) {
				// Is it an original Page ?
				de.dorrevia.moms.controljob.model.Page controlJobPage = findControlJobPage(pageId);
				if(controlJobPage != null) {
					// Do we have ORIGINAL or ALL - Statments ?
					for(Replace replace : target.getReplacements()) {
						if(ReplaceScope.ALL.equals(replace.getScope()) || ReplaceScope.ORIGINAL.equals(replace.getScope())) {
							addReplace(controlJobPage, replace);
						}
					}
				}
			}
			return;
		}

		// need a new sheet?
		if (needNewSheet(page)) {
			nextSheet();
		}

		// Store Page as former one
		storePreviousPage(page, target);

		PageSide pageSide = page.getPageSide();
		// An explicit FRONT or BACK overrides the alternation; null or NEXT keeps it.
		if (pageSide != null && pageSide != PageSide.NEXT) {
			mNextPageSide = pageSide;
		}

		// Used by both sides
		PageReference pageRef = new PageReference();
		pageRef.setPageId(pageId);


		// Place on sheet
		if (mNextPageSide == PageSide.FRONT) {
			mSheet.setFrontPageRef(pageRef);
			// Next: Back
			mNextPageSide = PageSide.BACK;
		} else {
			// After a back side the sheet is full; the null previous page forces a new sheet next
			// time.
			mSheet.setBackPageRef(pageRef);
			// Next: Front
			mNextPageSide = PageSide.FRONT;
			// clear previous page
			mPreviousPage = null;
		}
	}

	private void addReplace(de.dorrevia.moms.controljob.model.Page controlJobPage, Replace replace) {

		// A replace is added only once per page, even if the page is placed again
		List<Replace> appliedReplaces = mAppliedReplaces.computeIfAbsent(controlJobPage, k -> new ArrayList<>());
		if (appliedReplaces.contains(replace)) {
			return;
		}
		appliedReplaces.add(replace);

		String replaceToText;
		String replaceToParam;

		// Replacing with a parameter leaves the text empty and passes the parameter name instead.
		replaceToText = (replace.isReplaceToParameter()) ? "" : replace.getTo();
		replaceToParam = (replace.isReplaceToParameter()) ? replace.getTo(): null;

		// A null type is sent as ordinal 0.
		ReplaceMetadata replaceMetadata = new ReplaceMetadata(replace.getFrom(), replaceToText, (replace.getType() != null) ? replace.getType().ordinal() : 0);

		de.dorrevia.moms.controljob.model.Replace controlJobReplace = new de.dorrevia.moms.controljob.model.Replace(mTarget.getTargetId(), replaceMetadata, replaceToParam);

		controlJobPage.getControlElements().add(controlJobReplace);
	}


	private de.dorrevia.moms.controljob.model.Page findControlJobPage(String pageId) {
		for (de.dorrevia.moms.controljob.model.Page controlJobPage :	mControlJob.getPages()) {
			if(controlJobPage.getPageId().equals(pageId)) {
				return controlJobPage;
			}
		}
		return null;
	}

	/**
	 * Only sheets of the current target are searched, both sides.
	 */
	private boolean isPageAllreadyInTarget(String pageId) {

		// Search for given page
		for (ControlElement element : mTarget.getControlElements()) {

			// sheet ?
			if (element instanceof Sheet) {
				if (((Sheet) element).getBackPageRef() != null &&
						((Sheet) element).getBackPageRef().getPageId() != null &&
						((Sheet) element).getBackPageRef().getPageId().equals(pageId)) {
					return true;
				}

				if (((Sheet) element).getFrontPageRef() != null &&
						((Sheet) element).getFrontPageRef().getPageId() != null &&
						((Sheet) element).getFrontPageRef().getPageId().equals(pageId)) {
					return true;
				}
			}
		}
		return false; // not found

	}

	private void processDocument(Document document) {

		for (Page page : document.getPages()) {
			processPage(page);
		}

	}

	private void processPage(Page page) {
		storePreviousPage(page, null);
		addControlJobPage(page);
	}


	/**
	 * Null or NEXT gives 1, FRONT 2, BACK 3; SIMPLEX is mapped to 0 by the caller.
	 */
	private int pageSideToPrintMode(PageSide pageSide) {
		if (pageSide != null) {
			switch (pageSide) {
			case NEXT:
			default:
				return 1;
			case BACK:
				return 3;
			case FRONT:
				return 2;
			}
		}
		return 1;
	}

	private void addControlJobPage(Page page) {

		// create control job page
		de.dorrevia.moms.controljob.model.Page controlJobPage = new de.dorrevia.moms.controljob.model.Page();
		mControlJob.getPages().add(controlJobPage);

		// Set page id
		String pageId = Integer.toString(mPageIndex + 1);
		controlJobPage.setPageId(pageId);

		// Remeber OMS- Page to pageId-Mapping
		mPageIds.put(page, pageId);

		// Set PageIndex
		controlJobPage.setDocumentSourcePageIndex(mPageIndex);
		mPageIndex++;

		// Set print mode
		int printMode;
		// processPage stored this page just before, so this is its own mode or the last non-null
		// one before it.
		if (mPreviousDuplexMode == DuplexMode.SIMPLEX) {
			printMode = 0;
		} else {
			printMode = pageSideToPrintMode(page.getPageSide());
		}
		controlJobPage.setPrintMode(printMode);

		// Set turn over edge
		if (mPreviousDuplexMode == DuplexMode.SIMPLEX) {
			controlJobPage.setTurnOverEdge(null);
		} else {
			// Long edge gives 0; short edge and a still-unset mode give 1.
			int turnOverEdge = mPreviousDuplexMode == DuplexMode.DUPLEX_LONG_EDGE ? 0
					: 1;
			controlJobPage.setTurnOverEdge(turnOverEdge);
		}

		// Set page dimensions
		controlJobPage.setPageDimension(new PageDimension(mpToMm(page.getPageWidth()), mpToMm(page.getPageHeight())));

		// Set orientation
		int orientation = page.getOrientation() == PageOrientation.LANDSCAPE
						? 1
						: 0;
		controlJobPage.setOrientation(orientation);

		// Set paper source and output tray
		controlJobPage.setPaperSource(mPreviousPaperSource);
		controlJobPage.setOutputTray(mPreviousOutputTray);

		// Set staple
		controlJobPage.setStaple(page.getStaple());

	}


	// Millipoints to Millimeter
	private int mpToMm(int mp) {
		// The cast truncates, so 209.99 mm becomes 209.
		return (int) UnitValue.valueOf(mp, UnitValue.Unit.MPT).getValue(UnitValue.Unit.MM);
	}

	private void storePreviousPage(Page page, de.dorrevia.mtext.tonic.oms.Target target) {

		// Without target (initial page processing) no replaces are added
		if(target != null) {
			// Wee need the orig Page, maybe add replace(s) ...
			de.dorrevia.moms.controljob.model.Page controlJobPage = mControlJob.getPages().get(Integer.parseInt(mPageIds.get(page)) - 1);

			// Copy ControlJobPage and append replaces
			// Set Prefix --> this indicates the Dup page
			if(mDupPageIdPrefix != null && !mDupPageIdPrefix.isEmpty()) {
				// The original stays unchanged; the clone carries the original's replaces until
				// cleared below.
				controlJobPage = controlJobPage.clonePage();
				controlJobPage.setDuplicate(true);
				controlJobPage.setPageId(mDupPageIdPrefix  + controlJobPage.getPageId());
				// set staple state based on preceding page
				checkDupStaple(page, controlJobPage);

				// Only Replacestatements for this target allowed.
				clearReplaceControlElements(controlJobPage);

				// One difference to normal Page: Only apply ALL or COPIES - Replaces
				for(Replace replace : target.getReplacements()) {
					if(ReplaceScope.ALL.equals(replace.getScope()) || ReplaceScope.COPIES.equals(replace.getScope())) {
						addReplace(controlJobPage, replace);
					}
				}

				// Attach to ControlJob
				mControlJob.getPages().add(controlJobPage);
			}
			else {

				// Only append ALL or ORIGINAL - Replaces to the orig pages ...
				for(Replace replace : target.getReplacements()) {
					if(ReplaceScope.ALL.equals(replace.getScope()) || ReplaceScope.ORIGINAL.equals(replace.getScope())) {
						addReplace(controlJobPage, replace);
					}
				}
			}
		}

		// Overwrite if set
		mPreviousPage = page;
		// Null attributes inherit the last value set in this run.
		if (mPreviousPage.getDuplexMode() != null) {
			mPreviousDuplexMode = mPreviousPage.getDuplexMode();
		}
		if (mPreviousPage.getPaperSource() != null) {
			mPreviousPaperSource = mPreviousPage.getPaperSource();
		}
		if (mPreviousPage.getOutputTray() != null) {
			mPreviousOutputTray = mPreviousPage.getOutputTray();
		}


	}

	// Set staple state based on preceding pages
	private void checkDupStaple(Page page, de.dorrevia.moms.controljob.model.Page controlJobPage) {
		// mDupStapleOn tracks an open staple run across copied pages: the first stapled page gets
		// 1, pages inside get 0, and the run ends with 2 on a page stapled 2 or on the first
		// unstapled page.
		if (page.isStapled()){
			if (mDupStapleOn) {
				if (page.getStaple()==2){
					controlJobPage.setStaple(2);
					mDupStapleOn=false;
				}
				else {
					controlJobPage.setStaple(0);
					mDupStapleOn=true;
				}
			}
			else {
				controlJobPage.setStaple(1);
				mDupStapleOn=true;
			}
		}
		else {
			if (mDupStapleOn) {
				controlJobPage.setStaple(2);
			}
			else  {
				controlJobPage.setStaple(0);
			}
			mDupStapleOn=false;
		}

	}


	/**
	 * Drops only replaces of the current target; replaces of other targets are kept.
	 */
	private void clearReplaceControlElements(de.dorrevia.moms.controljob.model.Page controlJobPage) {
		// filter for allowed replaces ..
		List<ControlElement> toAdd = new ArrayList<>();
		for( ControlElement controlElement : controlJobPage.getControlElements()) {
			// Check Replace and Target..
			if (controlElement instanceof de.dorrevia.moms.controljob.model.Replace) {
				if(((de.dorrevia.moms.controljob.model.Replace) controlElement).getTargetId().equals(
						mTarget.getTargetId())) {
					continue;
				}
			}
			toAdd.add(controlElement);
		}
		// Overwrite controlelements of controlJobPage with new ones
		controlJobPage.getControlElements().clear();
		controlJobPage.getControlElements().addAll(toAdd);

	}

	private void clearPreviousPage() {
		mPreviousPage = null;
		mPreviousDuplexMode = null;
		mPreviousPaperSource = null;
		mPreviousOutputTray = null;
	}

	private boolean needNewSheet(Page page) {
		if (mPreviousPage == null) {
			return true;
		}

		if (page.getDuplexMode() == DuplexMode.SIMPLEX) {
			return true;
		}

		if (page.getPageWidth() != mPreviousPage.getPageWidth()) {
			return true;
		}

		if (page.getPageHeight() != mPreviousPage.getPageHeight()) {
			return true;
		}

		PageSide pageSide = page.getPageSide();
		// An explicit side that differs from the expected one cannot share the current sheet.
		if (pageSide != null && pageSide != PageSide.NEXT && pageSide != mNextPageSide) {
			return true;
		}

		if (isChanged(page.getDuplexMode(), mPreviousDuplexMode)) {
			return true;
		}

		if (isChanged(page.getPaperSource(), mPreviousPaperSource)) {
			return true;
		}

		if (isChanged(page.getOutputTray(), mPreviousOutputTray)) {
			return true;
		}

		return false;

	}

	/**
	 * A null value means "inherit", never a change.
	 */
	private <T> boolean isChanged(T value, T previous) {
		return (value != null && !value.equals(previous));
	}

	/**
	 * The sheet is appended to the current target and filled from the front.
	 */
	private void nextSheet() {
		mSheet = new Sheet();
		mTarget.getControlElements().add(mSheet);

		// Next: Front
		mNextPageSide = PageSide.FRONT;
	}

}
