/*
 * Stand-in for the colour manager type of JSDT UI (org.eclipse.wst.jsdt.ui, which no registry
 * serves): the shared colours of a script editor.
 */
package org.eclipse.wst.jsdt.ui.text;

import org.eclipse.jface.text.source.ISharedTextColors;

public interface IColorManager extends ISharedTextColors
{
}
