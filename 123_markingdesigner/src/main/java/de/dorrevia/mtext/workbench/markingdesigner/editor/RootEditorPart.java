// written from its callers
package de.dorrevia.mtext.workbench.markingdesigner.editor;

import org.eclipse.gef.editparts.ScalableFreeformRootEditPart;

/**
 * Root edit part of the designer viewer; scalable, so it carries the editor's zoom manager.
 */
public class RootEditorPart extends ScalableFreeformRootEditPart
{
}
