/*
 * Registers the built-in script library as a global scope container identified by the fixed
 * CONTAINER_ID path, with its files supplied by the MTextLibraryLocation singleton and one
 * declared super type for its script types.
 */
package de.dorrevia.mtext.workbench.common.editor.script;

import de.dorrevia.mtext.workbench.common.Messages;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.wst.jsdt.core.IJavaScriptProject;
import org.eclipse.wst.jsdt.core.IJsGlobalScopeContainer;
import org.eclipse.wst.jsdt.core.JsGlobalScopeContainerInitializer;
import org.eclipse.wst.jsdt.core.compiler.libraries.LibraryLocation;

public class MTextBuiltInLibraryContainerInitializer extends JsGlobalScopeContainerInitializer
	implements IJsGlobalScopeContainer
{
public static final String CONTAINER_ID = "de.dorrevia.mtext.workbench.common.MTextBuiltInScriptLibrary";

private static final String LIBRARY_DESCRIPTION = 
		Messages.getString("MTextBuiltInLibraryDescription");

public static final String MTEXT_BUILTIN_LIBRARY_SUPER_TYPE = "DataNode";

public MTextBuiltInLibraryContainerInitializer()
{
	super();
}

/*
 * (non-Javadoc)
 * @see org.eclipse.wst.jsdt.core.JsGlobalScopeContainerInitializer
 */
public LibraryLocation getLibraryLocation() 
{
	// The first call builds the singleton, which copies the bundled library files into the plugin
	// state area; later calls reuse it.
	return MTextLibraryLocation.getInstance();
}

public String getDescription() 
{
	return LIBRARY_DESCRIPTION;
}

/*
 * (non-Javadoc)
 * @see org.eclipse.wst.jsdt.core.JsGlobalScopeContainerInitializer
 */
public String getDescription(IPath containerPath, IJavaScriptProject project) 
{
	// Returns the last path segment, or null for a null or empty path; the project is not used.
	// CONTAINER_ID has no slash, so its path has one segment and the result is the whole ID.
	String result = null;
	
	if ((containerPath != null) && ! containerPath.isEmpty()) {
		result = containerPath.lastSegment();
	}
	
	return result;
}

public int getKind() { return 3; }

public IPath getPath()
{
	return new Path(CONTAINER_ID);
}

public String[] containerSuperTypes()
{
	return new String[] { MTEXT_BUILTIN_LIBRARY_SUPER_TYPE };
}

}
