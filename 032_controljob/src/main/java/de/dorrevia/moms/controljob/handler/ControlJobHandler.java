/*
 * Edits and splits a ControlJob in memory. A job holds a list of targets and a shared list of
 * pages, and each target's control elements include sheets whose front and back PageReferences
 * point at pages by ID. Most instance methods act on a current target held in mTarget, so
 * setTarget must run before the sheet and page lookups, inserts and counts; some other methods
 * always use target 0, and some call setTarget(0) themselves. Pages created by the insert methods
 * get fresh IDs from generatePageId and are appended to the job's page list. Splitting builds new
 * ControlJobs, each holding one target and cloned copies of only the pages its sheets reference,
 * with those pages pruned of control elements tied to other targets.
 */
package de.dorrevia.moms.controljob.handler;

import de.dorrevia.moms.controljob.model.ControlElement;
import de.dorrevia.moms.controljob.model.ControlElementsContainer;
import de.dorrevia.moms.controljob.model.ControlJob;
import de.dorrevia.moms.controljob.model.Page;
import de.dorrevia.moms.controljob.model.PageDimension;
import de.dorrevia.moms.controljob.model.PageGroupMetadata;
import de.dorrevia.moms.controljob.model.PageReference;
import de.dorrevia.moms.controljob.model.Parameter;
import de.dorrevia.moms.controljob.model.Sheet;
import de.dorrevia.moms.controljob.model.Target;
import de.dorrevia.moms.controljob.model.TargetControlElement;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ControlJobHandler {
	
	private ControlJob controlJob = null;
	/**
	 * Current target for the sheet and page methods; it is null until setTarget runs, and those
	 * methods dereference it without a check.
	 */
	private Target mTarget = null;
	/**
	 * Prefix passed to generatePageId for pages created by the insert methods, giving IDs such as
	 * GP_0 and GP_1.
	 */
	public static final String GENERATED_PAGE_ID_PREFIX = "GP_";
	
	protected ControlJobHandler(ControlJob controlJob) {
		this.controlJob = controlJob;
	}
	
	public ControlJob getControlJob() {
		return controlJob;
	}
	
	public void setControlJob(ControlJob controlJob) {
		this.controlJob = controlJob;
	}
	
	/**
	 * Looks the target up by ID; if none matches, the current target becomes null.
	 */
	public Target setTarget(String targetId) {
		mTarget = getTargetById(targetId);
		return mTarget;
	}
	
	/**
	 * List.get throws IndexOutOfBoundsException for an index outside the job's targets.
	 */
	public Target setTarget(int targetIndex) {
		mTarget = controlJob.getTargets().get(targetIndex);
		return mTarget;
	}
	
	public Target getTarget() {
		return mTarget;
	}
	
	public Target getTarget(int targetIndex) {
		return controlJob.getTargets().get(targetIndex);
	}
	
	/**
	 * Linear scan that returns the first target whose ID equals targetId, or null when none does.
	 */
	public static Target getTargetById(ControlJob controlJob, String targetId) {
		Iterator<Target> targetsIt = controlJob.getTargets().iterator();
		while (targetsIt.hasNext()) {
			Target target = targetsIt.next();
			if (target.getTargetId().equals(targetId))
				return target;
		}
		return null;
	}
	
	public Target getTargetById(String targetId) {
		return getTargetById(controlJob, targetId);
	}
	
	/**
	 * Linear scan over the job's page list that returns the first page with a matching ID or null;
	 * generatePageId relies on the null to detect free IDs.
	 */
	public static Page getPageById(ControlJob controlJob, String pageId) {
		Iterator<Page> pagesIt = controlJob.getPages().iterator();
		while (pagesIt.hasNext()) {
			Page page = pagesIt.next();
			if (page.getPageId().equals(pageId))
				return page;
		}
		return null;
	}
	
	public Page getPageById(String pageId) {
		return getPageById(controlJob, pageId);
	}
	
	public static Page getPageByRef(ControlJob controlJob, PageReference pageRef) {
		return getPageById(controlJob, pageRef.getPageId());
	}
	
	public Page getPageByRef(PageReference pageRef) {
		return getPageById(pageRef.getPageId());	
	}	
					
	/**
	 * Resolves the pageIndex-th page slot of the current target, numbered as in getTargetPageRef;
	 * returns null if the index is past the end.
	 */
	public Page getTargetPage(int pageIndex) {
		PageReference pageRef = getTargetPageRef(pageIndex);
		if (pageRef != null)
			return getPageByRef(pageRef);
		return null;
	}
				
	/**
	 * Numbers page slots in sheet order from 0. Each sheet's front slot is always counted, even if
	 * its reference is null, and its back slot only when present. Example: sheets A (front, back),
	 * B (front) and C (front, back) give 0=A front, 1=A back, 2=B front, 3=C front, 4=C back.
	 * Non-sheet control elements are skipped, and null is returned when the index is out of range.
	 */
	public PageReference getTargetPageRef(int pageIndex) {
		int index = 0;
		Iterator<ControlElement> controlElementsIt = mTarget.getControlElements().iterator();
		while (controlElementsIt.hasNext()) {
			ControlElement controlElement = controlElementsIt.next();
			if (controlElement instanceof Sheet) {
				Sheet sheet = (Sheet) controlElement;
				if (index == pageIndex)
					return sheet.getFrontPageRef();
				index++;
				
				if (sheet.getBackPageRef() != null) {
					if (index == pageIndex)
						return sheet.getBackPageRef();
					index++;
				}
			}			
		}
		return null;
	}
	
	/**
	 * The index counts only Sheet elements, so sheetIndex 1 is the second sheet even if other
	 * control elements lie between the two sheets.
	 */
	public Sheet getTargetSheet(int sheetIndex) {
		int index = 0;
		Iterator<ControlElement> controlElementsIt = mTarget.getControlElements().iterator();
		while (controlElementsIt.hasNext()) {
			ControlElement controlElement = controlElementsIt.next();
			if (controlElement instanceof Sheet) {
				if (index == sheetIndex)
					return (Sheet) controlElement;
				index++;
			}			
		}
		return null;
	}	
	
	/**
	 * Counts only Sheet elements; insertSheet and insertSheet2 compare the requested index with
	 * this count to decide between inserting and appending.
	 */
	public int getTargetSheetcount() throws ControlJobHandlerException {
		int count = 0;
		Iterator<ControlElement> controlElementsIt = mTarget.getControlElements().iterator();
		while (controlElementsIt.hasNext()) {
			ControlElement controlElement = controlElementsIt.next();
			if (controlElement instanceof Sheet) {
				count++;
			}			
		}
		return count;		
	}	
	
	public List<Sheet> getTargetSheets() {
		List<Sheet> sheets = new ArrayList<Sheet>();
		Iterator<ControlElement> controlElementsIt = mTarget.getControlElements().iterator();
		while (controlElementsIt.hasNext()) {
			ControlElement controlElement = controlElementsIt.next();
			if (controlElement instanceof Sheet) {
				sheets.add((Sheet) controlElement);
			}			
		}
		return sheets;
	}	
	
	/**
	 * Counts only non-null page references, so a sheet with a front page only adds 1 and one with
	 * both pages adds 2.
	 */
	public int getTargetPageCount() throws ControlJobHandlerException {
		int count = 0;
		Iterator<ControlElement> controlElementsIt = mTarget.getControlElements().iterator();
		while (controlElementsIt.hasNext()) {
			ControlElement controlElement = controlElementsIt.next();
			if (controlElement instanceof Sheet) {
				Sheet sheet = (Sheet) controlElement;
				if (sheet.getFrontPageRef() != null)
					count++;
				
				if (sheet.getBackPageRef() != null)
					count++;				
			}			
		}
		return count;
	}
	
	/**
	 * Returns null when the target has no metadata, no parameter list, or no parameter with that
	 * name; the first match wins.
	 */
	public Parameter getTargetMetadataParameterByName(String parameterName) {
		if (mTarget.getMetadata() != null) {
			List<Parameter> parameters = mTarget.getMetadata().getParameters();
			if (parameters != null) {
				Iterator<Parameter> parametersIt = parameters.iterator();
				while (parametersIt.hasNext()) {
					Parameter parameter = parametersIt.next();
					if (parameter.getParameter().equals(parameterName))
						return parameter;
				}
			}
		}
		return null;
	}
	
	/**
	 * Tries prefix+0, prefix+1 and so on, and returns the first ID not yet used by any page in the
	 * job; with GP_0 and GP_1 present it returns GP_2. Two calls without adding a page in between
	 * return the same ID.
	 */
	public String generatePageId(String pageIdPrefix) {
		int pageNr = 0;
		while (getPageById(pageIdPrefix+pageNr) != null)
			pageNr++;
		return pageIdPrefix+pageNr;
	}
	
	@Deprecated
	public Sheet insertSheet(int sheetIndex) throws ControlJobHandlerException {
		// Creates the front page with the default dimension and 1 as the third constructor
		// argument; insertSheet2 differs only in passing 0 there.
		Page page = new Page(generatePageId(GENERATED_PAGE_ID_PREFIX), null, 1, 0, 0, 0, PageDimension.DEFAULT, null);		
		PageReference pageRef = new PageReference(page.getPageId());
		Sheet sheet = new Sheet(pageRef);		
		// For an index within the existing sheets, the new sheet goes directly before the sheet
		// now at that index in the full control element list, which keeps non-sheet elements in
		// place; any larger index appends at the end.
		if (sheetIndex < getTargetSheetcount()) {
			int originalIndex = mTarget.getControlElements().indexOf(getTargetSheet(sheetIndex));
			mTarget.getControlElements().add(originalIndex, sheet);
		} else		
			mTarget.getControlElements().add(sheet);
		// The page must be registered in the job's page list, or the sheet's reference would
		// resolve to null in getPageById.
		controlJob.getPages().add(page);		
		return sheet;
	}
	
	public Sheet insertSheet2(int sheetIndex) throws ControlJobHandlerException {
		Page page = new Page(generatePageId(GENERATED_PAGE_ID_PREFIX), null, 0, 0, 0, 0, PageDimension.DEFAULT, null);		
		PageReference pageRef = new PageReference(page.getPageId());
		Sheet sheet = new Sheet(pageRef);		
		if (sheetIndex < getTargetSheetcount()) {
			int originalIndex = mTarget.getControlElements().indexOf(getTargetSheet(sheetIndex));
			mTarget.getControlElements().add(originalIndex, sheet);
		} else		
			mTarget.getControlElements().add(sheet);
		controlJob.getPages().add(page);		
		return sheet;
	}	
	
	/**
	 * Adds an empty sheet with no page references and creates no page, so getTargetPage returns
	 * null for its front slot until a page is attached.
	 */
	public Sheet appendSheet() {
		Sheet sheet = new Sheet();
		mTarget.getControlElements().add(sheet);
		return sheet;
	}
		
	/**
	 * Creates a new page as the back of the sheetIndex-th sheet of the current target. When a
	 * front page exists, the new page copies its paper source, output tray, dimension, page group
	 * name and turn-over edge; otherwise these stay null and the edge is 0. Throws if the sheet is
	 * missing or already has a back page.
	 */
	public Sheet insertSheetBackPage(int sheetIndex) throws ControlJobHandlerException {		
		Sheet sheet = getTargetSheet(sheetIndex);		
		if (sheet != null) {
			if (sheet.getBackPageRef() != null)
				throw new ControlJobHandlerException("Sheet with index=" + sheetIndex + " already contains a back page");
			
			String paperSource = null;
			String outputTray = null;
			PageDimension pageDimension = null;
			String pageGroupName = null;			
			int turnOverEdge;
			PageReference frontPageReference = sheet.getFrontPageRef();
			if (frontPageReference != null) {
				Page frontPage = getPageById(frontPageReference.getPageId());							
				// When the front page has no turn-over edge yet, it is filled in on the front page
				// itself: print mode 0 becomes 2, and the edge is 1 for orientation 1 and 0
				// otherwise, so both sides end up with the same edge.
				if (frontPage.getTurnOverEdge() == null) {										
					if (frontPage.getPrintMode() == 0)
						frontPage.setPrintMode(2);		
					if (frontPage.getOrientation() == 1)
						frontPage.setTurnOverEdge(1);
					else
						frontPage.setTurnOverEdge(0);
				}
				turnOverEdge = frontPage.getTurnOverEdge();
				paperSource = frontPage.getPaperSource();
				outputTray = frontPage.getOutputTray();
				pageDimension = frontPage.getPageDimension();
				pageGroupName = frontPage.getPageGroupName();
			} else
				turnOverEdge = 0;
			
			Page page = new Page(generatePageId(GENERATED_PAGE_ID_PREFIX), null, 1, 0, 0, turnOverEdge, pageDimension, pageGroupName);
			page.setPaperSource(paperSource);
			page.setOutputTray(outputTray);
			PageReference pageRef = new PageReference(page.getPageId());
			// The reference is linked and the page added in the same call, which keeps the new
			// reference resolvable.
			sheet.setBackPageRef(pageRef);
			controlJob.getPages().add(page);
			return sheet;
		}
		else
			throw new ControlJobHandlerException("Sheet with index=" + sheetIndex + " not found");
	}
	
	@Deprecated
	public Sheet insertSheetFrontPage(int sheetIndex) throws ControlJobHandlerException {		
		Sheet sheet = getTargetSheet(sheetIndex);		
		if (sheet != null) {
			if (sheet.getFrontPageRef() != null)
				throw new ControlJobHandlerException("Sheet with index=" + sheetIndex + " already contains a front page");
			
			String paperSource = null;
			String outputTray = null;
			PageDimension pageDimension = null;
			String pageGroupName = null;			
			int turnOverEdge;
			PageReference backPageReference = sheet.getBackPageRef();
			if (backPageReference != null) {
				Page backPage = getPageById(backPageReference.getPageId());
				paperSource = backPage.getPaperSource();
				outputTray = backPage.getOutputTray();
				pageGroupName = backPage.getPageGroupName();
				
				if (backPage.getTurnOverEdge() == null) {					
					if (backPage.getOrientation() == 1)
						backPage.setTurnOverEdge(1);					
					else
						backPage.setTurnOverEdge(0);			
				}
				turnOverEdge = backPage.getTurnOverEdge();
				pageDimension = backPage.getPageDimension();
			} else
				turnOverEdge = 0;
			
			Page page = new Page(generatePageId(GENERATED_PAGE_ID_PREFIX), null, 1, 0, 0, turnOverEdge, pageDimension, pageGroupName);		
			page.setPaperSource(paperSource);
			page.setOutputTray(outputTray);
			PageReference pageRef = new PageReference(page.getPageId());
			sheet.setFrontPageRef(pageRef);
			controlJob.getPages().add(page);
			return sheet;
		}
		else
			throw new ControlJobHandlerException("Sheet with index=" + sheetIndex + " not found");
	}
	
	public Sheet insertSheetFrontPage2(int sheetIndex) throws ControlJobHandlerException {		
		Sheet sheet = getTargetSheet(sheetIndex);		
		if (sheet != null) {
			if (sheet.getFrontPageRef() != null)
				throw new ControlJobHandlerException("Sheet with index=" + sheetIndex + " already contains a front page");
			
			String paperSource = null;
			String outputTray = null;
			PageDimension pageDimension = null;
			String pageGroupName = null;			
			int turnOverEdge;
			PageReference backPageReference = sheet.getBackPageRef();
			if (backPageReference != null) {
				Page backPage = getPageById(backPageReference.getPageId());
				paperSource = backPage.getPaperSource();
				outputTray = backPage.getOutputTray();
				pageGroupName = backPage.getPageGroupName();
				
				if (backPage.getTurnOverEdge() == null) {					
					if (backPage.getOrientation() == 1)
						backPage.setTurnOverEdge(1);					
					else
						backPage.setTurnOverEdge(0);			
				}
				turnOverEdge = backPage.getTurnOverEdge();
				pageDimension = backPage.getPageDimension();
			} else
				turnOverEdge = 0;
			
			// Passes 1 as the third constructor argument when the sheet already has a back page,
			// and 0 when the new page is alone on the sheet.
			Page page = new Page(generatePageId(GENERATED_PAGE_ID_PREFIX), null, backPageReference == null ? 0 : 1, 0, 0, turnOverEdge, pageDimension, pageGroupName);		
			page.setPaperSource(paperSource);
			page.setOutputTray(outputTray);
			PageReference pageRef = new PageReference(page.getPageId());
			sheet.setFrontPageRef(pageRef);
			controlJob.getPages().add(page);
			return sheet;
		}
		else
			throw new ControlJobHandlerException("Sheet with index=" + sheetIndex + " not found");
	}	
	
	/**
	 * Builds one ControlJob per target in list order; any exception, including runtime ones, is
	 * rethrown as ControlJobHandlerException carrying the cause's message.
	 */
	public List<ControlJob> splitToTargetControlJobs() throws ControlJobHandlerException {
		try {
			List<ControlJob> targetControlJobs = new ArrayList<ControlJob>();
			Iterator<Target> itTargets = controlJob.getTargets().iterator();
			while (itTargets.hasNext()) {
				Target target = itTargets.next();
				ControlJob targetControlJob = splitToTargetControlJob(target);
				targetControlJobs.add(targetControlJob);
			}
			return targetControlJobs;
		} catch (Exception e) {
			throw new ControlJobHandlerException("ControlJob splitting failed: " + e.getMessage(), e);
		}
	}
	
	/**
	 * Pages are looked up in this handler's job, not in the new one, so the target may be built
	 * elsewhere as long as its page IDs exist here; a missing ID fails the whole split.
	 */
	private ControlJob splitToTargetControlJob(Target target) throws ControlJobHandlerException {
		ControlJob targetControlJob = new ControlJob();

		Target _target = new Target(target);
		targetControlJob.getTargets().add(_target);
		
		// Maps each page ID to the set of target IDs that reference it; the pruning step uses it
		// to decide which target-bound control elements each cloned page keeps.
		Map<String, Set<String>> pageTargetIds = new HashMap<String, Set<String>>();
		Iterator<ControlElement> itControlElements = _target.getControlElements().iterator();
		
		while (itControlElements.hasNext()) {
			ControlElement controlElement = itControlElements.next();
			if (controlElement instanceof Sheet) {
				Sheet sheet = (Sheet) controlElement;
				if (sheet.getFrontPageRef() != null)
					addPageRefToTargetControlJob(sheet.getFrontPageRef(), targetControlJob, _target, pageTargetIds);
				if (sheet.getBackPageRef() != null)
					addPageRefToTargetControlJob(sheet.getBackPageRef(), targetControlJob, _target, pageTargetIds);
			}
		}
		
		// Runs after all sheets are scanned, so each page's set is complete before pruning.
		removeUnreferencedControlElements(targetControlJob, pageTargetIds);
		return targetControlJob;
	}
	
	/**
	 * Splits target 0 into one ControlJob per entry of startSheetNumbers, which are 1-based first
	 * sheet numbers in ascending order. Each subset runs to the sheet before the next start, and
	 * the last one runs to the final sheet. Example with 6 sheets and {1, 4}: subset one takes
	 * sheet indexes 0 to 2, and subset two takes 3 to 5. Also makes target 0 the current target.
	 */
	public List<ControlJob> splitToSheetSubSets(int[] startSheetNumbers) throws ControlJobHandlerException {
		setTarget(0);
		List controljobs = new ArrayList();		
		Target target1 = controlJob.getTargets().get(0);
		List<ControlElement> orignialControlElements = target1.getControlElements();
		List<Sheet> sheets = getTargetSheets();
		
		for (int i=0; i<startSheetNumbers.length; i++) {
			int startSheetIndex = startSheetNumbers[i] - 1;
			// The last subset takes the remaining sheets; any other subset takes the gap to the
			// next start number, so starts 1 and 4 give 3.
			int sheetCount = (i == startSheetNumbers.length-1) ? (sheets.size() - startSheetIndex) : (startSheetNumbers[i+1]-1 - startSheetIndex);	
			
			// create targetControljob for every subset
			List<ControlElement> targetControlElements = new ArrayList();			
			// Walks the original list so sheets keep their order; non-sheet elements are copied
			// into every subset.
			for (ControlElement controlElement : orignialControlElements) {
				if (controlElement instanceof Sheet) {												
					for (int j=startSheetIndex; j<startSheetIndex+sheetCount; j++) {
						// Identity comparison against the sheet list picks exactly the sheets
						// whose index lies in the subset's range.
						if (controlElement == sheets.get(j))
							targetControlElements.add((Sheet) controlElement);
					}
				} else	
					targetControlElements.add(controlElement);
			}						
			// A fresh target with the original ID gets the same archive information, metadata and
			// page group metadata, but only this subset's control elements.
			Target _target = new Target(target1.getTargetId());
			_target.setArchiveInformation(target1.getArchiveInformation());
			_target.setMetadata(target1.getMetadata());
			_target.setPageGroupMetadatas(target1.getPageGroupMetadatas());
			_target.setControlElements(targetControlElements);			
			ControlJob targetControljob = splitToTargetControlJob(_target);			
			controljobs.add(targetControljob);		
		}
		return controljobs;
	}
	
	/**
	 * Returns the 1-based page numbers where the page group name changes in target 0, with 1
	 * always first. Page numbers advance by two per sheet, front odd and back even, whether or not
	 * a back page exists, and absent pages are skipped without changing the current group.
	 * Example: sheet 1 with front and back in group A and sheet 2 with a front in group B gives
	 * [1, 3].
	 */
	public List<Integer> getPageGroupStartPageNos() throws ControlJobHandlerException {
		setTarget(0);
		List<Sheet> sheets = getTargetSheets();
		String currentPageGroupName = null;
		List<Integer> startPageNumbers = new ArrayList<Integer>();		
		startPageNumbers.add(1);
		
		int pageNo = 0;
		for (Sheet sheet : sheets) {
			pageNo++;
			if (sheet.getFrontPageRef() != null) {				
				Page page = getPageByRef(sheet.getFrontPageRef());
				if (!doesPageGroupNameEqual(currentPageGroupName, page.getPageGroupName())) {
					currentPageGroupName = page.getPageGroupName();
					// Page 1 is already in the list, so a change on the very first front page is
					// not added a second time.
					if (pageNo != 1)
						startPageNumbers.add(pageNo);
				}
			}
			pageNo++;
			if (sheet.getBackPageRef() != null) {				
				Page page = getPageByRef(sheet.getBackPageRef());
				if (!doesPageGroupNameEqual(currentPageGroupName, page.getPageGroupName())) {
					currentPageGroupName = page.getPageGroupName();
					startPageNumbers.add(pageNo);
				}
			}
		}
		
		return startPageNumbers;
	}
	
	/**
	 * Equality that tolerates null: two nulls are equal, and null never equals a non-null name.
	 */
	private boolean doesPageGroupNameEqual(String pageGroupName1, String pageGroupName2) {
		if (pageGroupName1 == null && pageGroupName2 == null)
			return true;
		else if (pageGroupName1 != null)
			return pageGroupName1.equals(pageGroupName2);
		else			
			return pageGroupName2.equals(pageGroupName1);
	}
	
	/**
	 * Builds each job separately from target 0 with createEmptyControljob; a controlJobCount of 0
	 * or less gives an empty list.
	 */
	public List<ControlJob> createEmptyControljobs(int controlJobCount) throws ControlJobHandlerException {
		List controljobs = new ArrayList();		
		for (int i=0; i<controlJobCount; i++) {	
			ControlJob targetControljob = createEmptyControljob();
			controljobs.add(targetControljob);
		}
		return controljobs;
	}
	
	/**
	 * Keeps only the non-sheet control elements of target 0, so the split yields a job with that
	 * target and no pages. Unlike splitToSheetSubSets, it does not set page group metadata on the
	 * new target. Also makes target 0 current.
	 */
	public ControlJob createEmptyControljob() throws ControlJobHandlerException {
		setTarget(0);				
		Target target1 = controlJob.getTargets().get(0);	
			
		List<ControlElement> targetControlElements = new ArrayList();			
		for (ControlElement controlElement : target1.getControlElements()) {
			if (!(controlElement instanceof Sheet))						
				targetControlElements.add(controlElement);			
		}						
		Target _target = new Target(target1.getTargetId());
		_target.setArchiveInformation(target1.getArchiveInformation());
		_target.setMetadata(target1.getMetadata());				
		_target.setControlElements(targetControlElements);			
		ControlJob targetControljob = splitToTargetControlJob(_target);					
		return targetControljob;
	}
	
	/**
	 * The page's owning target is the reference's own target ID when set, else the ID of the
	 * target being split. Errors, including the unknown-page case thrown here, are rethrown with
	 * the target ID added to the message.
	 */
	private void addPageRefToTargetControlJob(PageReference pageRef, ControlJob targetControlJob, Target target, Map<String, Set<String>> pageTargetIds) throws ControlJobHandlerException {
		try {			
			Page page = getPageById(pageRef.getPageId());
			if (page != null) {
				String targetId = (pageRef.getTargetId() == null) ? target.getTargetId() : pageRef.getTargetId();
				addPageToTargetControlJob(page, targetControlJob, targetId, pageTargetIds);
			} else
				throw new ControlJobHandlerException("Page Id=" + pageRef.getPageId() + " doesn't exists in current ControlJob");
		} catch (ControlJobHandlerException e) {
			throw new ControlJobHandlerException("Adding of page to ControlJob for target Id=" + target.getTargetId() + " failed: " + e.getMessage(), e);
		}
	}
	
	/**
	 * Records targetId for the page each time it is referenced, but clones the page into the new
	 * job only on first sight, so a page used by several sheets appears once.
	 */
	private void addPageToTargetControlJob(Page page, ControlJob targetControlJob, String targetId, Map<String, Set<String>> pageTargetIds) {
		Set<String> targetIds = pageTargetIds.get(page.getPageId());
		if (targetIds == null) {
			targetIds = new HashSet<String>();			
			pageTargetIds.put(page.getPageId(), targetIds);
		}
		targetIds.add(targetId);
		if (getPageById(targetControlJob, page.getPageId()) == null)
			targetControlJob.getPages().add(page.clonePage());		
	}
	
	/**
	 * Every page in targetControlJob was added through addPageToTargetControlJob, so each one has
	 * a non-null target set here.
	 */
	private void removeUnreferencedControlElements(ControlJob targetControlJob, Map<String, Set<String>> pageTargetIds) {	
		Iterator<Page> itPages = targetControlJob.getPages().iterator();
		while (itPages.hasNext()) {
			Page page = itPages.next();
			Set<String> targetIds = pageTargetIds.get(page.getPageId());
			removeUnreferencedControlElements(page.getControlElements(), targetIds);		
		}
	}
	
	private void removeUnreferencedControlElements(List<ControlElement> controlElements, Set<String> targetIds) {
		// Iterates backwards so that removing index i does not shift elements not yet visited.
		for (int i=controlElements.size()-1; i>=0; i--) {
			ControlElement controlElement = controlElements.get(i);
			// Elements with no target ID are kept on every page, and those naming a target outside
			// the page's referencing set are dropped; containers that are not dropped get pruned
			// recursively with the same set.
			if (controlElement instanceof TargetControlElement
					&& ((TargetControlElement) controlElement).getTargetId() != null
					&& !targetIds.contains(((TargetControlElement) controlElement).getTargetId())) {
				controlElements.remove(i);	
			} else if (controlElement instanceof ControlElementsContainer) {
				ControlElementsContainer controlElementsContainer = (ControlElementsContainer) controlElement;				
				removeUnreferencedControlElements(controlElementsContainer.getControlElements(), targetIds);	
			}
		}		
	}
	
	/**
	 * Removes every element of the model's Set type from the top-level control elements of target
	 * 0 and of each page in the job; Sets nested inside containers are not visited.
	 * Iterator.remove lets elements be deleted during iteration without a
	 * ConcurrentModificationException.
	 */
	public void optimizeEvaluatedTargetControlJob() throws ControlJobHandlerException {
		Iterator<ControlElement> controlElementsIt = getTarget(0).getControlElements().iterator();
		while (controlElementsIt.hasNext()) {			
			ControlElement controlElement = controlElementsIt.next();
			if (controlElement instanceof de.dorrevia.moms.controljob.model.Set) {
				controlElementsIt.remove();
			}
		}
		
		Iterator<Page> pagesIt = controlJob.getPages().iterator();
		while (pagesIt.hasNext()) {
			Page page = pagesIt.next();
			controlElementsIt = page.getControlElements().iterator();
			while (controlElementsIt.hasNext()) {			
				ControlElement controlElement = controlElementsIt.next();
				if (controlElement instanceof de.dorrevia.moms.controljob.model.Set) {
					controlElementsIt.remove();
				}
			}			
		}
	}
	
	/**
	 * Maps a 1-based page number to sheets as if every sheet had two slots: page 3 gives sheet
	 * index 1 front, and page 4 gives the same sheet's back. Unlike getTargetPage, a missing back
	 * page still uses up a number; null is returned for an empty slot.
	 */
	public Page getPage(int pageNo) {
		int sheetIndex = (pageNo-1) / 2;
		Sheet sheet = getTargetSheet(sheetIndex);
		PageReference pageReference;
		if (pageNo % 2 == 1)
			pageReference = sheet.getFrontPageRef();
		else
			pageReference = sheet.getBackPageRef();
		if (pageReference != null)
			return getPageByRef(pageReference);
		else
			return null;
	}
	
	/**
	 * Searches target 0, not the current target, and treats a null name and an empty name as the
	 * same. With create set, a missing entry is added to target 0 and returned; its name is the
	 * empty string when null was passed.
	 */
	public PageGroupMetadata getPageGroupMetadata(String pageGroupName, boolean create) {
		Target target = getTarget(0);
		if (pageGroupName == null)
			pageGroupName = "";		
		for (PageGroupMetadata pageGroupMetadata : target.getPageGroupMetadatas()) {
			String _pageGroupName = pageGroupMetadata.getPageGroupName();
			if (_pageGroupName == null)
				_pageGroupName = "";
			if (_pageGroupName.equals(pageGroupName)) {				
				return pageGroupMetadata;
			}
		}
		if (!create)
			return null;
		PageGroupMetadata pageGroupMetadata = new PageGroupMetadata();
		pageGroupMetadata.setPageGroupName(pageGroupName);
		target.getPageGroupMetadatas().add(pageGroupMetadata);
		return pageGroupMetadata;
	}
	
	/**
	 * Converts mp to whole millimetres, rounding half up. By mmToMp, 25.4 mm equals 72000 mp, so
	 * 841889.76 mp gives 297.
	 */
	public static int mpToMm(double mp) {
		return new BigDecimal((25.4 * mp / 1000) / 72).setScale(0, BigDecimal.  ROUND_HALF_UP).intValue();
		// 1/72 => 0,35277777
		// inch => 2,54 cm => 25,4mm
	}
	
	/**
	 * Inverse of mpToMm without rounding; 20 mm gives about 56692.91 mp.
	 */
	public static double mmToMp(double mm) {
		return (mm * 72 * 1000) / 25.4;
	}
	
	/**
	 * Round-trips 297, 210 and 20 mm through both conversions and prints the results, which come
	 * back as whole values such as 297.0.
	 */
	public static void main(String[] args) {
		double mp = mmToMp(297D);
		double mm = mpToMm(mp);
		System.out.println("mm: " + mm);
		
		mp = mmToMp(210D);
		mm = mpToMm(mp);
		System.out.println("mm: " + mm);
		
		mp = mmToMp(20D);
		mm = mpToMm(mp);
		System.out.println("mm: " + mm + ", mp: " + mp);
	}
}
