package de.dorrevia.mtext.tonic.format;

import de.dorrevia.mtext.tonic.responsive.resolve.ResponsiveRegionInfo;
import de.dorrevia.mtext.tonic.view.RegionView;

/**
 * A partial formatter for the responsive region.
 *
 */
public class PartialFormatterResponsiveRegion extends AbstractPartialFormatterRegion {
	
	/** Instance of the region info for which the version is being formatted */
	private ResponsiveRegionInfo mRegionInfo;

	protected PartialFormatterResponsiveRegion(TonicFormatter formatter,
			PartialFormatterPage parentFormatter, RegionView view,
			ResponsiveRegionInfo regionInfo) {
		super(formatter, parentFormatter, view, null);
		
		// get CCM for this region, or create a new one if there is none
		CaseCorrectionManager ccm = formatter.popCaseCorrectionManager(regionInfo.getRegionName());
		// Reuses and removes the manager stored under the responsive region name, or starts a
		// fresh one when none is stored.
		mCaseCorrectionManager = (ccm == null) ? new CaseCorrectionManager() : ccm;
		mRegionInfo = regionInfo;
	}

	/**
	 * Nothing to initialize before the content of a responsive region.
	 * @param parentFormatter
	 * 		parent formatter
	 * @return always false
	 */
	@Override
	protected boolean initContentBefore(PartialFormatterPage parentFormatter) {
		return false;
	}

	/**
	 * Returns the info that is used for this formatter
	 * @return info
	 */
	private ResponsiveRegionInfo getRegion() {
		return mRegionInfo;
	}
	
	/**
	 * Return the name of the region
	 * @return name of the region
	 */
	@Override
	public String findRegionName() {
		// The name comes from the responsive region info, as there is no Region element here.
		return getRegion().getRegionName();
	}
}
