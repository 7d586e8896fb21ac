/*
 * Reuses the preview tab's layout and its reading and writing of launch attributes, changing only
 * the group title, the document label and the tab name to create-document texts, and names
 * DOCUMENT_DATA_BINDING as the one supported resource type.
 */
package de.dorrevia.mtext.workbench.debug.ui;

import de.dorrevia.mtext.workbench.common.WorkbenchResourceType;
import de.dorrevia.mtext.workbench.debug.Messages;

public class CreateDocumentConfigTab extends PreviewDocumentConfigTab
{

    protected WorkbenchResourceType[] getSupportedResourceType()
    {
        return new WorkbenchResourceType[] { WorkbenchResourceType.DOCUMENT_DATA_BINDING, };
    }

    @Override
    protected String getUseDocumentTitle()
    {
        return Messages.getString("CreateDocumentConfigTab.USE_DOCUMENT_TITLE"); //$NON-NLS-1$
    }

    @Override
    protected String getDocumentTitle()
    {
        return Messages.getString("CreateDocumentConfigTab.DOCUMENT_TITLE"); //$NON-NLS-1$
    }

	public String getName()
	{
		return Messages.getString("CreateDocumentConfigTab.CREATE_DOCUMENT_TAB"); //$NON-NLS-1$
	}

}
