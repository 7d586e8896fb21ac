package de.dorrevia.mtext.tonic.dom.oms;

/**
 * Output paging options (unknown, paged or pageless).
 */
public enum OutputPaging
{
	/**
	 * OutputPagingConverter reads a missing value as UNKNOWN.
	 */
	UNKNOWN,
	PAGED,
	PAGELESS
}
