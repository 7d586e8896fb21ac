/*
 * Marker selection type for the content designer that adds nothing to JFace's ISelection.
 */
package de.dorrevia.mtext.tonic.workbench.uicontributiondesigner.editors;

import org.eclipse.jface.viewers.ISelection;

public interface IContentDesignerSelection extends ISelection {
}
