/*
 * Says which language a contribution uses: the document's language or the user's.
 */
package de.dorrevia.mtext.tonic.ui.common;

public enum ContributionLanguage {
	DOCUMENTLANGUAGE, USERLANGUAGE
}
