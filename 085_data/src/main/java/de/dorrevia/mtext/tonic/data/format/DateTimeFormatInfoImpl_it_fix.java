package de.dorrevia.mtext.tonic.data.format;

import com.google.gwt.i18n.shared.impl.cldr.DateTimeFormatInfoImpl_it;

/**
 * Italian date format info with its own medium date pattern.
 */
public class DateTimeFormatInfoImpl_it_fix extends DateTimeFormatInfoImpl_it {
	// Override
	public String dateFormatMedium() {
		// Medium dates show an abbreviated month name between hyphens, then the full year.
		return "dd-MMM-y";
	}
}
