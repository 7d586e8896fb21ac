/*
 * Labels template rows. The text is the title, or, when the title is null or empty, the resource
 * name without its last extension. A non-empty description is appended after " - ". For example,
 * no title, name "invoice.v2.xml" and description "Monthly" give "invoice.v2 - Monthly".
 * IResourceInfo rows get the template icon; other elements fall back to LabelProvider.
 */
package de.dorrevia.mtext.workbench.searchtree.modeltree;

import de.dorrevia.mtext.editor.model.IResourceInfo;
import de.dorrevia.mtext.workbench.searchtree.SearchTreePlugin;

import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Image;

/**
 * Table label provider for the template viewer used by {@link SearchTreeResultPanel}.
 */
public class SearchTreeResultTableLabelProvider extends LabelProvider
{
    /**
     * Plugin-relative path that is resolved through SearchTreePlugin.getImage.
     */
    private final static String TEMPLATE_ICON = "icons/documentTemplate.gif"; //$NON-NLS-1$

    public String getText(Object element)
    {
        if (element instanceof IResourceInfo)
        {
            IResourceInfo resourceInfo = (IResourceInfo)element;
            StringBuilder result = new StringBuilder();

            String title = resourceInfo.getTitle();
            if (title != null && title.length() > 0)
            {
                result.append(title);
            }
            else
            {
                String resourceName = resourceInfo.getResourceName();
                // lastIndexOf strips only the final extension; a name such as ".x" gives idx 0 and
                // therefore an empty label part.
                int idx = resourceName.lastIndexOf("."); //$NON-NLS-1$
                if (idx > -1)
                {
                    result.append(resourceName.substring(0, idx));
                }
                else
                {
                    result.append(resourceName);
                }
            }

            String description = resourceInfo.getDescription();
            if (description != null && description.length() > 0)
            {
                result.append(" - ");
                result.append(description);
            }
            return result.toString();
        }

        // Any element that is not an IResourceInfo gets LabelProvider's default text.
        return super.getText(element);
    }

    public Image getImage(Object element)
    {
        if (element instanceof IResourceInfo)
        {
            return SearchTreePlugin.getImage(TEMPLATE_ICON);
        }

        return super.getImage(element);
    }
}
