package de.dorrevia.mtext.tonic.dom.style;

import de.dorrevia.mtext.tonic.responsive.MediaQuery;
import de.dorrevia.mtext.tonic.serialize.context.Context;

/**
 * Context for media queries and related style conditions.
 */
public interface MediaQueryContext extends Context {

	/**
	 * Returns true if the media query matches.
	 * @param mediaQuery	Media query to be checked
	 * @return true if media query is passed.
	 */
	boolean match(MediaQuery mediaQuery, MediaQuery style);

	/**
	 * Stores the match information for the specified style and media queries.
	 */
	void storeMatch(AbstractStyle abstractStyle, MediaQuery mediaQuery, MediaQuery style);
}
