/*
 * Result type that holds the file matches collected by a DescriptionSearchQuery.
 */
package de.dorrevia.mtext.workbench.common.dialogs;

import org.eclipse.search.internal.ui.text.FileSearchResult;

public class DescriptionSearchResult extends FileSearchResult
{

    public DescriptionSearchResult(DescriptionSearchQuery job)
    {
        super(job);
    }
}
