/*
 * Leaves the script library container without a custom image: getImage returns null for every
 * container path, element and project.
 */
package de.dorrevia.mtext.workbench.common.editor.script;

import org.eclipse.core.runtime.IPath;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.wst.jsdt.core.IJavaScriptProject;
import org.eclipse.wst.jsdt.internal.ui.IJsGlobalScopeContainerInitializerExtension;

public class MTextScriptLibraryContainerUIExtension implements
		IJsGlobalScopeContainerInitializerExtension {

	public ImageDescriptor getImage(IPath containerPath, String element, IJavaScriptProject project) 
	{
		return null;
	}
}
