/*
 * Stand-in for the script context of JSDT debug UI's content assist (org.eclipse.wst.jsdt.debug.ui,
 * which no registry serves): the script (type root) in which proposals are computed.
 */
package org.eclipse.wst.jsdt.debug.internal.ui.source.contentassist;

import org.eclipse.wst.jsdt.core.ITypeRoot;

public class ScriptContext
{
    private final ITypeRoot fRoot;

    /**
     * @param root the script, may be null
     * @param position the offset at which code is inserted; proposals here are computed at the
     *            caret, so it is not kept
     */
    public ScriptContext(ITypeRoot root, int position)
    {
        fRoot = root;
    }

    public ITypeRoot getJavaScriptRoot()
    {
        return fRoot;
    }
}
