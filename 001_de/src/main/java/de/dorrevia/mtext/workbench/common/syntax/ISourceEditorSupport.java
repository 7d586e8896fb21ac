/*
 * Lets callers open an editor buffer for a described syntax element, optionally activating it, and
 * get the syntax tree provider.
 */
package de.dorrevia.mtext.workbench.common.syntax;

import de.dorrevia.mtext.workbench.common.views.SyntaxTreeProvider;

public interface ISourceEditorSupport
{
    public void openEditorBuffer(SyntaxElementDesc elementDesc, boolean activate);

	public SyntaxTreeProvider getSyntaxTreeProvider();
}
