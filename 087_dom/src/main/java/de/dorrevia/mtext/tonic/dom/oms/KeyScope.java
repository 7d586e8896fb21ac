package de.dorrevia.mtext.tonic.dom.oms;

/**
 * Scopes of custom key values (optional key attribute 'scope').
 * Used by {@link Key#getScope()} and {@link Key#builder()}.
 */
public enum KeyScope
{
	/**
	 * Custom key value is only valid for a given page.
	 * {@link KeyScopeConverter} uses this value when no scope is given.
	 */
	PAGE,
	/**
	 * Custom key value is only valid for a given document. 
	 */
	DOCUMENT,
	/**
	 * Custom key value is only valid for a given job.
	 */
	JOB
}
