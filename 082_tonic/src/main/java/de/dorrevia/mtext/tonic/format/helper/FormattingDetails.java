/*
 * Tracks the page and region state of a formatting run. There are three page counters. The
 * document counter starts at 1 and is only ever set from outside. The section counter and the
 * logical document counter move together. The logical counter is also saved and restored on a
 * stack as nested logical documents start and end. Layout, page type and region, whose size is
 * adjusted by margin, border and padding, are held alongside, and createNextPageNumbers copies the
 * counters into a PageNumbers value.
 */
package de.dorrevia.mtext.tonic.format.helper;

import de.dorrevia.mtext.tonic.dom.style.proptypes.PageLayout;
import de.dorrevia.mtext.tonic.dom.style.proptypes.PageType;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Region;
import de.dorrevia.mtext.tonic.format.border.BoundariesAware;
import de.dorrevia.mtext.tonic.view.propgroup.PageNumbers;
import de.dorrevia.mtext.tonic.view.proptypes.Orientation;
import de.dorrevia.mtext.tonic.view.proptypes.Point;

import java.util.Stack;

/**
 * Provides details of the current formatting like page number and position of current content area.
 */
public class FormattingDetails {

	private int mDocumentPageCounter = 1;
	private int mLogicalDocumentPageCounter;
	/**
	 * The bottom entry is the root document with a null id, pushed by the constructor. Each
	 * startLogicalDocument pushes one entry and each endLogicalDocument pops one.
	 */
	private Stack<LogicalDocument> mLogicalDocuments = new Stack<LogicalDocument>();
	private int mSectionPageCounter;

	private PageLayout mCurrentPageLayout;
	private String mCurrentRegionName;
	private Point mCurrentRegionSize;
	private PageType mCurrentPageType;
	private Point mOriginalCurrentRegionSize;
	private boolean mSectionPageNumberContinues;
	private String mLogicalSectionId;
	private Region mRegion;

	public FormattingDetails() {
		// root logical document without ID
		mLogicalDocuments.push(new LogicalDocument(null, mLogicalDocumentPageCounter));
	}

	public int getDocumentPageNumber() {
		return mDocumentPageCounter;
	}

	public void setDocumentPageNumber(int n) {
		mDocumentPageCounter = n;
	}

	/**
	 * Moves the section and logical counters together; decrementSectionPageCounter undoes exactly
	 * one call.
	 */
	public void incrementSectionPageCounter() {
		mSectionPageCounter++;
		mLogicalDocumentPageCounter++;
	}

	public void decrementSectionPageCounter() {
		mSectionPageCounter--;
		mLogicalDocumentPageCounter--;
	}

	public int getSectionPageNumber() {
		return mSectionPageCounter;
	}

	public int getLogicalDocumentPageNumber() {
		return mLogicalDocumentPageCounter;
	}

	public boolean isSectionPageNumberContinues() {
		return mSectionPageNumberContinues;
	}

	/**
	 * Sets the section counter to the given first page and counts one more logical page. The
	 * section id is kept while numbering continues: after section A (continues false) and section
	 * B (continues true), the id stays A. The first section sets the id even when it continues.
	 */
	public void newSectionStart(int firstPageNumber, boolean pageNumberContinues, String sectionId) {
		mSectionPageCounter = firstPageNumber;
		mLogicalDocumentPageCounter++;
		mSectionPageNumberContinues = pageNumberContinues;
		if (!pageNumberContinues || mLogicalSectionId == null) {
			mLogicalSectionId = sectionId;
		}
	}

	/**
	 * Saves the running logical counter in the parent entry and starts the child at 0. Example:
	 * the root is at 5, X starts, and two increments give 2; endLogicalDocument then restores 5
	 * and returns the root's null id. Calls must pair, because ending the root empties the stack
	 * and peek then throws EmptyStackException.
	 */
	public void startLogicalDocument(String id) {
		mLogicalDocuments.peek().setPageCounter(mLogicalDocumentPageCounter);
		mLogicalDocumentPageCounter = 0;
		mLogicalDocuments.push(new LogicalDocument(id, 0));
	}

	/**
	 * Returns the ID of the logical document to which the end belongs.
	 * 
	 * @return the ID of the logical document to which the end belongs.
	 */
	public String endLogicalDocument() {
		mLogicalDocuments.pop();
		mLogicalDocumentPageCounter = mLogicalDocuments.peek().getPageCounter();
		return mLogicalDocuments.peek().getId();
	}

	public PageNumbers createNextPageNumbers() {

		return new PageNumbers(getDocumentPageNumber(), getLogicalDocumentPageNumber(), getLogicalDocumentId(), getSectionPageNumber(),
				mLogicalSectionId);
	}

	public String getLogicalDocumentId() {
		return mLogicalDocuments == null ? null : mLogicalDocuments.peek().getId();
	}

	public PageLayout getCurrentPageLayout() {
		return mCurrentPageLayout;
	}

	public void setCurrentPageLayout(PageLayout currentPageLayout) {
		if (currentPageLayout != null) {
			mCurrentPageLayout = currentPageLayout;
		}
	}

	public Point getRegionSize() {
		return mCurrentRegionSize;
	}

	public Point getOriginalRegionSize() {
		return mOriginalCurrentRegionSize;
	}

	/**
	 * Translates the region size by the value's horizontal and vertical MBP.
	 * popMarginBorderPadding uses the negated amounts, so each push needs a pop with the same
	 * value. The original size is left untouched.
	 */
	public void pushMarginBorderPadding(BoundariesAware value) {
		if (mCurrentRegionSize != null) {
			int h = value.getMBPIn(Orientation.HORIZONTAL);
			int v = value.getMBPIn(Orientation.VERTICAL);
			if (h != 0 || v != 0) {
				mCurrentRegionSize = mCurrentRegionSize.translate(h, v);
			}
		}
	}

	public void popMarginBorderPadding(BoundariesAware value) {
		if (mCurrentRegionSize != null) {
			int h = value.getMBPIn(Orientation.HORIZONTAL);
			int v = value.getMBPIn(Orientation.VERTICAL);
			if (h != 0 || v != 0) {
				mCurrentRegionSize = mCurrentRegionSize.translate(-h, -v);
			}
		}
	}

	public String getCurrentRegionName() {
		return mCurrentRegionName;
	}

	/**
	 * Sets both the current and the original size, which discards any margin, border and padding
	 * adjustments pushed earlier.
	 */
	public void setRegion(String regionName, Point regionSize, Region region) {
		mCurrentRegionName = regionName;
		mCurrentRegionSize = regionSize;
		mOriginalCurrentRegionSize = regionSize;
		mRegion = region;
	}

	public void setCurrentPageType(PageType type) {
		mCurrentPageType = type;
	}

	public PageType getCurrentPageType() {
		return mCurrentPageType;
	}

	private static class LogicalDocument {
		private final String mId;
		private int mPageCounter;

		public LogicalDocument(String id, int pageCounter) {
			mId = id;
			mPageCounter = pageCounter;
		}

		int getPageCounter() {
			return mPageCounter;
		}

		void setPageCounter(int pageCounter) {
			mPageCounter = pageCounter;
		}

		String getId() {
			return mId;
		}
	}

	public Region getCurrentRegion() {
		return mRegion;
	}
}
