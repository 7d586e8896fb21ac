/*
 * Syntax element that carries an id, can generate one on request, and names the base used for
 * generated ids.
 */
package de.dorrevia.mtext.workbench.common.syntax;

import de.dorrevia.mtext.util.source.ISyntaxElement;

public interface IIdentifiableSyntax extends ISyntaxElement
{
	public String getId(boolean forceGenerate);
	public void setId(String id);
	public String getGeneratedIdBase();
}
