package de.dorrevia.mtext.tonic.data.format;

import com.google.gwt.i18n.shared.impl.cldr.DateTimeFormatInfoImpl_pt_PT;

/**
 * European Portuguese date format info. It keeps the patterns of the library's pt_PT data
 * unchanged; no override is known for this locale.
 */
public class DateTimeFormatInfoImpl_pt_PT_fix extends DateTimeFormatInfoImpl_pt_PT {
}
