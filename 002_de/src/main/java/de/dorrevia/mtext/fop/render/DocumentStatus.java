/*
 * Holds the print settings for part of a document, namely copies, duplex mode, paper source,
 * output tray and page side, and decides whether a new set of settings differs from this one.
 * Paper source and output tray arrive as logical names and become selectors through the two
 * mappers, which default to ones built on the same handler. equals and hashCode cover only the
 * five settings, not the handler or the mappers.
 */
package de.dorrevia.mtext.fop.render;

import de.dorrevia.fop.render.UnsupportedValueException;
import de.dorrevia.mtext.editor.model.DuplexMode;
import de.dorrevia.mtext.editor.model.OutputControl;
import de.dorrevia.mtext.editor.model.PageSide;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.fop.render.intermediate.IFDocumentHandler;

public class DocumentStatus {

	private static final Log log = LogFactory.getLog(DocumentStatus.class);

	private PaperSourceMapper mPaperSourceMapper;
	private OutputTrayMapper mOutputTrayMapper;

	private Integer mNumCopies = null;
	private DuplexMode mDuplexMode = null;

	private String mPaperSource = null;
	private Integer mOutputTray = null;
	private PageSide mPageSide = null;

	private final IFDocumentHandler mHandler;

	/**
	 * Leaves all five settings null.
	 */
	public DocumentStatus(IFDocumentHandler handler) {
		mHandler = handler;
		mPaperSourceMapper = new PaperSourceMapper(handler);
		mOutputTrayMapper = new OutputTrayMapper(handler);
	}

	public DocumentStatus(IFDocumentHandler handler, PaperSourceMapper paperSourceMapper, OutputTrayMapper outputTrayMapper, OutputControl outputControl)
			throws OutOfRangeException, UnsupportedValueException {

		// The handler is set first because the mapper setters build their defaults from it when
		// given null.
		mHandler = handler;
		setPaperSourceMapper(paperSourceMapper);
		setOutputTrayMapper(outputTrayMapper);

		setDuplexMode(outputControl.getDuplexMode());

		// A non-empty name that neither the printer nor the configuration resolves throws
		// UnsupportedValueException and aborts construction.
		setPaperSourceByMapper(outputControl.getPaperSource());
		setPageSide(outputControl.getPageSide());
		setOutputTrayByMapper(outputControl.getOutputTray());
		setNumberOfCopies(outputControl.getDocumentNumCopies());

		// A non-null page-level count overrides the document-level one: document 2 with page 5
		// leaves 5 copies, while document 2 with page null leaves 2.
		Integer pageCopies = outputControl.getNumCopies();
		if (pageCopies != null) setNumberOfCopies(pageCopies);
	}

	public final DocumentStatus setPaperSourceMapper(PaperSourceMapper paperSourceMapper) {
		if (paperSourceMapper == null) paperSourceMapper = new PaperSourceMapper(mHandler);
		this.mPaperSourceMapper = paperSourceMapper;
		return this;
	}

	public final DocumentStatus setOutputTrayMapper(OutputTrayMapper outputTrayMapper) {
		if (outputTrayMapper == null) outputTrayMapper = new OutputTrayMapper(mHandler);
		this.mOutputTrayMapper = outputTrayMapper;
		return this;
	}

	public final Integer getNumberOfCopies() {
		return mNumCopies;
	}

	/**
	 * Null clears the count without a check; otherwise a value outside 1 to
	 * getMaxNumberOfCopies(), say 0 or 100 with a maximum of 99, throws and keeps the old count.
	 */
	public DocumentStatus setNumberOfCopies(Integer numberOfCopies) throws OutOfRangeException {
		if (numberOfCopies != null) {
			int value = numberOfCopies;
			int maxCopies = getMaxNumberOfCopies();
			if (value < 1 || value > maxCopies) {
				throw new de.dorrevia.mtext.fop.render.OutOfRangeException("Number of Copies", value, 1, maxCopies);
			}
		}
		log.trace("setNumberOfCopies " + numberOfCopies);
		this.mNumCopies = numberOfCopies;
		return this;
	}

	/**
	 * Subclasses may override this to lower the upper bound that setNumberOfCopies checks against.
	 */
	protected int getMaxNumberOfCopies() {
		return Integer.MAX_VALUE;
	}

	public final String getPaperSource() {
		return mPaperSource;
	}

	public PaperSourceMapper getPaperSourceMapper() {
		return mPaperSourceMapper;
	}

	public DocumentStatus setPaperSource(String paperSource) {
		log.trace("setPaperSource " + paperSource);
		this.mPaperSource = paperSource;
		return this;
	}

	/**
	 * Null and empty names still reach the mapper, so a configured default can apply; if nothing
	 * resolves, they leave the current value alone instead of throwing.
	 */
	public DocumentStatus setPaperSourceByMapper(String paperSource) throws UnsupportedValueException {
		String paperSourceName = mPaperSourceMapper.getPaperSource(paperSource);
		if (paperSourceName == null) {
			if (paperSource != null && !"".equals(paperSource)) throw new UnsupportedValueException("Paper source '" + paperSource
					+ "' not found in configuration.");
			return this;
		}

		return setPaperSource(paperSourceName);
	}

	public final Integer getOutputTray() {
		return mOutputTray;
	}

	public DocumentStatus setOutputTray(Integer outputTray) {
		log.trace("setOutputTray " + outputTray);
		this.mOutputTray = outputTray;
		return this;
	}

	public final DocumentStatus setOutputTrayByMapper(String outputTray) throws UnsupportedValueException {
		String outputTrayName = mOutputTrayMapper.getOutputTray(outputTray);
		if (outputTrayName == null) {
			if (outputTray != null && !"".equals(outputTray)) throw new UnsupportedValueException("Output tray '" + outputTray
					+ "' not found in configuration.");
			return this;
		}

		// The mapped value must be a decimal integer, since Integer.valueOf throws
		// NumberFormatException otherwise; a mapping to "3" stores 3.
		return setOutputTray(Integer.valueOf(outputTrayName));
	}

	public final PageSide getPageSide() {
		return mPageSide;
	}

	public final DocumentStatus setPageSide(PageSide pageSide) {
		log.trace("setPageSide " + pageSide);
		this.mPageSide = pageSide;
		return this;
	}

	public final DuplexMode getDuplexMode() {
		return mDuplexMode;
	}

	public DocumentStatus setDuplexMode(DuplexMode duplexMode) {
		log.trace("setDuplexMode " + duplexMode);
		this.mDuplexMode = duplexMode;
		return this;
	}

	public final boolean isDuplex() {
		return (mDuplexMode != null && mDuplexMode != DuplexMode.SIMPLEX);
	}

	protected boolean checkEqual(Object left, Object right) {
		return left == null ? right == null : left.equals(right);
	}

	/**
	 * A null right side means the new status leaves that setting open, so it never counts as a
	 * change; otherwise null-safe equality decides.
	 */
	public boolean checkChanged(Object left, Object right) {
		if (right == null) return false;

		return !checkEqual(left, right);
	}

	public boolean equals(Object other) {
		if (!(other instanceof DocumentStatus)) return false;
		DocumentStatus second = (DocumentStatus) other;

		if (!checkEqual(getNumberOfCopies(), second.getNumberOfCopies())) return false;
		if (!checkEqual(getDuplexMode(), second.getDuplexMode())) return false;
		if (!checkEqual(getOutputTray(), second.getOutputTray())) return false;
		if (!checkEqual(getPaperSource(), second.getPaperSource())) return false;
		if (!checkEqual(getPageSide(), second.getPageSide())) return false;

		return true;
	}

	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((mDuplexMode == null) ? 0 : mDuplexMode.hashCode());
		result = prime * result + ((mNumCopies == null) ? 0 : mNumCopies.hashCode());
		result = prime * result + ((mOutputTray == null) ? 0 : mOutputTray.hashCode());
		result = prime * result + ((mPageSide == null) ? 0 : mPageSide.hashCode());
		result = prime * result + ((mPaperSource == null) ? 0 : mPaperSource.hashCode());
		return result;
	}

	/**
	 * Always false while this status is not duplex. From no side, any given side is a change; from
	 * NEXT, anything but NEXT is a change; from any other side, the result is true exactly when
	 * both sides are equal.
	 */
	public boolean checkPageSideChanged(PageSide left, PageSide right) {
		if (!isDuplex()) return false; // no change in simplex mode

		if (left == null) return (right != null);
		if (left == PageSide.NEXT) return (right != PageSide.NEXT);
		return (left == right);
	}

	/**
	 * Checks copies, duplex, tray, paper source and page side in that order and stops at the first
	 * change; the page side check uses this status's duplex mode, not the new one.
	 */
	public boolean statusChanged(DocumentStatus newStatus) {
		if (null == newStatus) return false;

		if (checkChanged(getNumberOfCopies(), newStatus.getNumberOfCopies())) return true;
		if (checkChanged(getDuplexMode(), newStatus.getDuplexMode())) return true;
		if (checkChanged(getOutputTray(), newStatus.getOutputTray())) return true;
		if (checkChanged(getPaperSource(), newStatus.getPaperSource())) return true;
		if (checkPageSideChanged(getPageSide(), newStatus.getPageSide())) return true;

		return false;
	}

	/**
	 * Unset values print as null, e.g. "copy=2 paperSource=null duplex=null outputTray=null
	 * pageSide=null".
	 */
	public String toString() {
		StringBuilder result = new StringBuilder();

		result.append("copy=");
		result.append(getNumberOfCopies());
		result.append(" paperSource=");
		result.append(getPaperSource());
		result.append(" duplex=");
		result.append(getDuplexMode());
		result.append(" outputTray=");
		result.append(getOutputTray());
		result.append(" pageSide=");
		result.append(getPageSide());

		return result.toString();
	}
}
