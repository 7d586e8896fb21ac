/*
 * Sets default-scope values on the JavaScript tooling's core preference node, so semantic
 * validation is on and missing optional semicolons go unreported unless a user stores other
 * values.
 */
package de.dorrevia.mtext.workbench.common.editor.script;

import org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer;
import org.eclipse.core.runtime.preferences.DefaultScope;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;

public class JavaScriptDefaultPreferenceInitializer extends AbstractPreferenceInitializer 
{
	@SuppressWarnings("restriction")
	public void initializeDefaultPreferences()
	{
        // Default scope only, so values saved in instance or project scope still take precedence.
        IEclipsePreferences node = new DefaultScope().getNode("org.eclipse.wst.jsdt.core");
        
        node.put("semanticValidation", "enabled");
        
        // Don't report missing semicolons
        node.put("org.eclipse.wst.jsdt.core.compiler.problem.optionalSemicolon", "ignore");
	}
}
