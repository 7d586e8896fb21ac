package de.dorrevia.mtext.fop.render.pdf;

import de.dorrevia.mtext.editor.model.DuplexMode;
import de.dorrevia.mtext.editor.model.OutputControl;
import de.dorrevia.mtext.editor.model.PageSide;
import de.dorrevia.mtext.format.render.OutputControlProcessor;
import de.dorrevia.mtext.util.debug.Debug;

import java.util.Map;

import org.apache.fop.pdf.vt.CIP4OutputControl;
import org.apache.fop.pdf.vt.CIP4Sides;
import org.apache.fop.pdf.vt.PaperSourceMapping;

/**
 * {@link CIP4OutputControl} factory that helps to convert MTEXT output control data to PDF/VT output control data.
 */
public final class CIP4OutputControlFactory
{
	private final OutputControlProcessor mOutputControlProcessor;
	private final Map<String, PaperSourceMapping> mPaperSources;
	private boolean mPageSideBlankPages = false;
	private boolean mSimplexBlankPages = false;

	/**
	 * Creates a new factory.
	 * 
	 * @param outputControlProcessor  the current {@link OutputControlProcessor}.
	 * @param paperSources  the configured paper sources.
	 * @param pageSideBlankPages  <code>true</code> to insert a blank page if the page side has changed.
	 * @param simplexBlankPages  <code>true</code> to insert a blank page when switching to the next sheet and the duplex mode should change to a simplex mode.
	 */
	public CIP4OutputControlFactory(OutputControlProcessor outputControlProcessor, Map<String, PaperSourceMapping> paperSources, boolean pageSideBlankPages, boolean simplexBlankPages)
	{
		this.mOutputControlProcessor = outputControlProcessor;
		this.mPaperSources = paperSources;
		this.mPageSideBlankPages = pageSideBlankPages;
		this.mSimplexBlankPages = simplexBlankPages;
	}
	
	/**
	 * Both controls are adjusted through their setters before wrapping; the wrapper keeps these
	 * same objects and reads them on every call.
	 */
	public CIP4OutputControl makeForRegularPage()
	{
		final OutputControl implicit = mOutputControlProcessor.getImplicit();
		final OutputControl resolved = mOutputControlProcessor.getResolved();
		replaceDuplexModeAndPageSideIfRequired(implicit);
		replaceDuplexModeAndPageSideIfRequired(resolved);
		return new CIP4OutputControlImpl(mOutputControlProcessor.isNewSheet(), implicit, resolved);
	}

	/**
	 * A blank page is always created with isNewSheet false, so getOutputPageSide returns NEXT for
	 * it. The resolved control still supplies duplex mode, copies, collation and paper source.
	 */
	public CIP4OutputControl makeForBlankPage(PageSide pageSide)
	{
		final OutputControl implicit = mOutputControlProcessor.getImplicit();
		OutputControl resolved = mOutputControlProcessor.getResolved();
		replaceDuplexModeAndPageSideIfRequired(implicit);
		replaceDuplexModeAndPageSideIfRequired(resolved);
		
		// A null pageSide makes this enum switch throw NullPointerException before any case is
		// reached.
		switch (pageSide)
		{
			case FRONT:
				// Switch to the next sheet of the current resolved output control but use the implicit page side.
				resolved.setPageSide(implicit.getPageSide());
				break;
			case BACK:
				// Switch to the next sheet using the current implicit output control.
				// The resolved output control contains settings for the blank page that were set by the user.
				// The user didn't want these settings hence they should be ignored and so overwritten with the implicit data.
				resolved = implicit;
				break;
			default:
				// The implicit value is always explicit.
				// The resolved value can only be explicit and as a part of a break statement.
				// So the page side value must be explicit for a blank page.
				throw new IllegalArgumentException("Page side must be explicit here.");
		}
		return new CIP4OutputControlImpl(false, implicit, resolved);
	}

	/**
	 * With simplex blank pages on, any mode that is neither duplex nor semi-duplex becomes
	 * DUPLEX_LONG_EDGE. With page side blank pages on, the page side is always forced to NEXT. The
	 * two settings are independent, and the given object is changed in place.
	 */
	private void replaceDuplexModeAndPageSideIfRequired(OutputControl outputControl)
	{
		if (mSimplexBlankPages)
		{
			if (!DuplexMode.isDuplex(outputControl.getDuplexMode()) && !DuplexMode.isSemiDuplex(outputControl.getDuplexMode()))
			{
				outputControl.setDuplexMode(DuplexMode.DUPLEX_LONG_EDGE);
			}
		}
		if (mPageSideBlankPages)
		{
			outputControl.setPageSide(PageSide.NEXT);
		}
	}
	
	/**
	 * Holds references, not snapshots: every getter reads the current state of the OutputControl
	 * objects.
	 */
	private final class CIP4OutputControlImpl implements CIP4OutputControl
	{
		private final boolean mIsNewSheet;
		private final OutputControl mImplicit;
		private final OutputControl mResolved;
		
		private CIP4OutputControlImpl(boolean isNewSheet, OutputControl implicit, OutputControl resolved)
		{
			this.mIsNewSheet = isNewSheet;
			this.mImplicit = implicit;
			this.mResolved = resolved;
		}
		
		/**
		 * {@inheritDoc}
		 */
		public boolean isCollate()
		{
			// A null collate value counts as false.
			return Boolean.TRUE.equals(mResolved.getCollate());
		}
	
		/**
		 * {@inheritDoc}
		 */
		public int getPageCopies()
		{
			final Integer numCopies = mResolved.getNumCopies();
			// A null copy count means one copy.
			return numCopies == null ? 1 : numCopies.intValue();
		}
		
		/**
		 * {@inheritDoc}
		 */
		public OutputControlPageSide getOutputPageSide()
		{
			final PageSide implicitPageSide = mImplicit.getPageSide();
			final PageSide resolvedPageSide = mResolved.getPageSide();
		
			if (!mIsNewSheet)
			{
				// It means the instruction set doesn't contain an explicit output control instruction.
				// Thus we can't give the RIP any hints that a new sheet has to be started.
				// We must simply leave the page side as it is. So we would use NEXT here.
				return OutputControlPageSide.NEXT;
			}
			
			// Enums are compared by identity. Only a matching FRONT side qualifies, so BACK on
			// both sides still reaches the switch and starts a new back side.
			if (implicitPageSide == resolvedPageSide && resolvedPageSide == PageSide.FRONT && mImplicit.getDuplexMode() == mResolved.getDuplexMode())
			{
				// The page side and the duplex mode doesn't need to change.
				// So simply use NEXT. 
				return OutputControlPageSide.NEXT;
			}
			
			// A null resolved page side throws NullPointerException here, not the
			// IllegalStateException below.
			switch (resolvedPageSide)
			{
				case FRONT:
					// It's not possible to specify the page side when using NEXT mode combined with some duplex mode
					// so start a new sheet as front or back side.
					return OutputControlPageSide.NEW_SHEET_FRONT;
				case BACK:
					return OutputControlPageSide.NEW_SHEET_BACK;
				case NEXT:
					return OutputControlPageSide.NEXT;
			}
			throw new IllegalStateException("Corrupted code: Unexpected page side value: " + resolvedPageSide);
		}
		
		/**
		 * {@inheritDoc}
		 */
		public CIP4Sides getPageDuplexMode()
		{
			final DuplexMode duplexMode = mResolved.getDuplexMode();
			if (duplexMode == null)
				return CIP4Sides.OneSided;
			switch (duplexMode)
			{
				case SIMPLEX:
					return CIP4Sides.OneSided;
				case DUPLEX_LONG_EDGE:
				case SEMI_DUPLEX_LONG_EDGE:
					return CIP4Sides.TwoSidedHeadToHead;
				case DUPLEX_SHORT_EDGE:
				case SEMI_DUPLEX_SHORT_EDGE:
					return CIP4Sides.TwoSidedHeadToFoot;
				default:
					throw new IllegalArgumentException("Unexpected DuplexMode value " + duplexMode);
			}
		}
		
		/**
		 * {@inheritDoc}
		 */
		public String getMediaQuality()
		{
			final PaperSourceMapping paperSource = getPaperSource();
			// With no mapping and no default entry, the raw paper source name is returned, which
			// may be null.
			if (paperSource == null)
			{
				final String name = mResolved.getPaperSource();
				Debug.message("PDF/VT: Paper source '" + name + "\" not found in the configuration. Paper source name will be used \"as is\".", 3);
				return name;
			}
			return paperSource.getValue("CIP4_MediaQuality");
		}
	
		/**
		 * Looks up the exact name first, then falls back to the entry stored under the null key. A
		 * null name looks up the null key directly and logs nothing.
		 */
		private PaperSourceMapping getPaperSource()
		{
			final String name = mResolved.getPaperSource();
			PaperSourceMapping paperSource = mPaperSources.get(name);
			if (paperSource == null && name != null)
			{
				paperSource = mPaperSources.get(null);
				if (paperSource != null)
				{
					Debug.message("PDF/VT: Paper source '" + name + "\" not found in the configuration. Using the default '" + paperSource.getName() + "' instead.", 3);
				}
			}
			return paperSource;
		}
		
		/**
		 * {@inheritDoc}
		 */
		public Boolean getMediaQualityDetailBoolean(String name)
		{
			final String value = getMediaQualityDetailString(name);
			// Boolean.valueOf yields true only for "true" in any letter case; every other string
			// gives false.
			return value == null ? null : Boolean.valueOf(value);
		}
		
		/**
		 * {@inheritDoc}
		 */
		public Double getMediaQualityDetailNumber(String name)
		{
			final String value = getMediaQualityDetailString(name);
			try
			{
				// A non-null value implies that a mapping was found, so getPaperSource in the
				// handler returns that same mapping.
				return value == null ? null : Double.valueOf(value);
			}
			catch (NumberFormatException e)
			{
				final PaperSourceMapping paperSource = getPaperSource();
				Debug.message("Invalid PDF/VT paper source mapping. Paper source '" + paperSource.getName() + "' value of '" + name + "' must be a number but is '" + value + "' instead.", 2);
				return null;
			}
		}
		
		/**
		 * {@inheritDoc}
		 */
		public String getMediaQualityDetailString(String name)
		{
			final PaperSourceMapping paperSource = getPaperSource();
			return paperSource == null ? null : paperSource.getValue(name);
		}
	}
}
