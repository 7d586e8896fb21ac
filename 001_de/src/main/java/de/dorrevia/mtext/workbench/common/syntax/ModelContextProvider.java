/*
 * Gives model handling its project and its test document.
 */
package de.dorrevia.mtext.workbench.common.syntax;

import org.eclipse.core.resources.IProject;

public interface ModelContextProvider {

	IProject getProject();
	MTextDocumentSyntax getTestDocument();

}
