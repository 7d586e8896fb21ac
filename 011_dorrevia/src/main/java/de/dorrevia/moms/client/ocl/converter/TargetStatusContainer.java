/*
 * Keeps the conversion state for one target id: a Target built from that id, a sheet still being
 * filled, and settings remembered from the previous front page. Each remembered setting is stored
 * by its setter and read once through a matching getXAndReset method, which returns the value and
 * clears it. A second read with no set in between returns the cleared value: null, or false for
 * the staple flag. The same id is also passed to BasicTargetStatusContainer.
 */
package de.dorrevia.moms.client.ocl.converter;

import de.dorrevia.moms.controljob.model.Sheet;
import de.dorrevia.moms.controljob.model.Target;

public abstract class TargetStatusContainer extends BasicTargetStatusContainer {
	protected final Target target;
	private Sheet   incompleteSheet = null;
	private String  paperSourceOfPreviousFrontPage = null;
	private String  outputTrayOfPreviousFrontPage = null;
	/**
	 * This flag is a primitive, so its cleared and initial state is false rather than null.
	 */
	private boolean stapleOffSetInPreviousFrontPage;
	private Integer turnOverEdgeOfPreviousFrontPage = null;
	
	public TargetStatusContainer(String targetId) {
		super(targetId);
		target = new Target(targetId);
	}
	
	public Target getTarget() {
		return target;
	}

	public Sheet getIncompleteSheet() {
		return incompleteSheet;
	}

	public void setIncompleteSheet(Sheet incompleteSheet) {
		this.incompleteSheet = incompleteSheet;
	}
	
	/**
	 * Returns the stored flag and clears it in the same call, so the value applies to one later
	 * page only; for example, true is returned once and every later read gives false until it is
	 * set again.
	 */
	public boolean isStapleOffSetInPreviousFrontPageAndReset() {
		boolean result = stapleOffSetInPreviousFrontPage;
		stapleOffSetInPreviousFrontPage = false;
		return result;
	}

	public void setStapleOffSetInPreviousFrontPage(boolean stapleOfSetInPreviousPage) {
		this.stapleOffSetInPreviousFrontPage = stapleOfSetInPreviousPage;
	}

	public String getPaperSourceOfPreviousFrontPageAndReset() {
		String result = paperSourceOfPreviousFrontPage;
		paperSourceOfPreviousFrontPage = null;
		return result;
	}
	
	public void setPaperSourceOfPreviousFrontPage(String paperSourceOfFrontPageOfIncompleteSheet) {
		this.paperSourceOfPreviousFrontPage = paperSourceOfFrontPageOfIncompleteSheet;
	}
	
	public String getOutputTrayOfPreviousFrontPageAndReset() {
		String result = outputTrayOfPreviousFrontPage;
		outputTrayOfPreviousFrontPage = null;
		return result;
	}

	public void setOutputTrayOfPreviousFrontPage(String outputTrayOfFrontPageOfIncompleteSheet) {
		this.outputTrayOfPreviousFrontPage = outputTrayOfFrontPageOfIncompleteSheet;
	}
	
	/**
	 * Returns the boxed value as stored, which may be null, and then clears it; callers that unbox
	 * the result must handle null.
	 */
	public Integer getTurnOverEdgeOfPreviousFrontPageAndReset() {
		Integer result = turnOverEdgeOfPreviousFrontPage;
		turnOverEdgeOfPreviousFrontPage = null;
		return result;
	}

	public void setTurnOverEdgeOfPreviousFrontPage(Integer turnOverEdgeOfPreviousFrontPage) {
		this.turnOverEdgeOfPreviousFrontPage = turnOverEdgeOfPreviousFrontPage;
	}
}
