package de.dorrevia.mtext.workbench.afpviewer.afp.search;

import java.util.Locale;

/**
 * Plain option holder; pattern and page text are normalized with the same instance, so both follow
 * these flags.
 */
public final class AFPSearchConfig {

	/** Defines some locale config used to manipulate the search result. */
	public Locale mLocale = Locale.getDefault();

	/** Indicates if the search should ignore case. */
	public boolean mIgnoreCase = true;

	/** Indicates if the search should ignore accents. */
	public boolean mIgnoreAccents = true;

	/** Indicates if the search should collapse hyphenations to one glyph. */
	public boolean mCollapseHyphenation = true;

	/** Default threshold used to find whitespaces. */
	public double mSpaceThreshold = 0.4;

}
