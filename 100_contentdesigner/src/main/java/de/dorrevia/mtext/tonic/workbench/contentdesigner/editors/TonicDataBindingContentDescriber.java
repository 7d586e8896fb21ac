/*
 * Accepts a data binding only when its template's file name resolves to the tonic template
 * resource type; a null template or any other type is INVALID.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.editors;

import de.dorrevia.mtext.resource.ResourceType;
import de.dorrevia.mtext.workbench.datamapping.editors.AbstractDataBindingContentDescriber;

import org.eclipse.core.resources.IFile;

public class TonicDataBindingContentDescriber
    extends AbstractDataBindingContentDescriber
{
    @Override
    protected int checkTemplate(IFile template)
    {
        if (template != null)
        {
            ResourceType type = ResourceType.fromFilename(template.getName());
            return ResourceType.TONIC_TEMPLATE.equals(type) ? VALID : INVALID;
        }
        return INVALID;
    }
}
