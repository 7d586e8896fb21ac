/*
 * Reports a data binding as VALID only when its template file's name maps to the TEMPLATE resource
 * type; a null template or any other type gives INVALID.
 */
package de.dorrevia.mtext.workbench.templatedesigner.editor;

import de.dorrevia.mtext.resource.ResourceType;
import de.dorrevia.mtext.workbench.datamapping.editors.AbstractDataBindingContentDescriber;

import org.eclipse.core.resources.IFile;

public class DataBindingContentDescriber extends AbstractDataBindingContentDescriber
{
	protected int checkTemplate(IFile template)
    {
		if (template!=null)
		{
			// check whether we have a template
			ResourceType type=ResourceType.fromFilename(template.getName());
			if (ResourceType.TEMPLATE.equals(type))
				return VALID;
		}
		return INVALID;
    }
}
