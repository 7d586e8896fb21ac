package de.dorrevia.mtext.api;

/**
 * A single line of document content. The text returned by toString() is not a copy and must not be
 * modified.
 */
public interface DocumentLine
{
	/**
	 * Return the content of this document line.
	 * 
	 * <dl><dt><b>Special cases</b>:</dt>
	 * <dd>The returned text is not copied, i.e. for performance reasons you should
	 *     <em>never modify</em> the returned object.</dd>
	 * <dd>If the implementation does not store contents as String, then a new
	 *     string has to be constructed from the internal representation. It is up
	 *     to the subclass implementation to cache these strings (which is recommended)
	 *     and immediately return a second call to toString().</dd></dl>
	 * 
	 * @return a string containing the content of this document line.
	 **/
	public String toString();
}
